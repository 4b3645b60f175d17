package kd.scm.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads app parameters of the root organization.
 */
public class ParamUtil {

    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        return value == null ? null : String.valueOf(value);
    }

    public static Object getParamObj(String appId, String key) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setAppId(appId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
