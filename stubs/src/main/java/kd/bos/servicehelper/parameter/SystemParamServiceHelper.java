// Stand-in for the platform: app parameters as one bos_appparameter record per app id. With the
// system property kd.param.unavailable=true reading them throws, as when the service is not up.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;

public class SystemParamServiceHelper {

    public static final String ENTITY = "bos_appparameter";

    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        DynamicObject stored = Store.find(ENTITY, appParam.getAppId());
        DynamicObject record = stored == null ? new DynamicObject(ENTITY) : Store.copy(stored);
        record.set("id", appParam.getAppId());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            record.set(param.getKey(), param.getValue());
        }
        Store.save(record);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        if (Boolean.getBoolean("kd.param.unavailable")) {
            throw new KDBizException("parameter service unavailable");
        }
        DynamicObject stored = Store.find(ENTITY, appParam.getAppId());
        return stored == null ? null : stored.get(key);
    }
}
