// Stand-in for the platform: dynamic plug-ins and their binds as records in the store
// (bos_dynplugin, bos_dynpluginbind referencing bos_dynplugin and bos_formmeta).
package kd.bos.servicehelper.dynplugin;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;

public class DynamicPluginServiceHelper {

    private static final String PLUGIN = "bos_dynplugin";
    private static final String BIND = "bos_dynpluginbind";

    public static List<Object> loadDynPluginID(DynPlugin dynPlugin) {
        return ids(PLUGIN, new QFilter("number", "=", dynPlugin.getClassName())
                .and("interfacetype", "=", dynPlugin.getInterfacetype())
                .and("eventmethod", "=", dynPlugin.getEventmethod())
                .and("codetype", "=", dynPlugin.getCodeType())
                .and("client", "=", dynPlugin.getClient()));
    }

    public static ApiResult saveDynPlugin(DynPlugin dynPlugin) {
        DynamicObject obj = new DynamicObject(PLUGIN);
        obj.set("id", dynPlugin.getFid());
        obj.set("number", dynPlugin.getClassName());
        obj.set("interfacetype", dynPlugin.getInterfacetype());
        obj.set("eventmethod", dynPlugin.getEventmethod());
        obj.set("codetype", dynPlugin.getCodeType());
        obj.set("client", dynPlugin.getClient());
        Store.save(obj);
        return ApiResult.success(obj.getPkValue());
    }

    public static List<Object> loadDynPluginBindID(DynPluginBind bind) {
        return ids(BIND, new QFilter("dynplugin", "=", bind.getDynpluginId())
                .and("objecttype", "=", bind.getObjecttype())
                .and("operationkey", "=", bind.getOperationkey()));
    }

    public static ApiResult saveDynPluginBind(DynPluginBind bind) {
        DynamicObject obj = new DynamicObject(BIND);
        obj.set("id", bind.getFid());
        obj.set("dynplugin", Store.reference(PLUGIN, bind.getDynpluginId()));
        obj.set("objecttype", bind.getObjecttype() == null ? null : Store.reference("bos_formmeta", bind.getObjecttype()));
        obj.set("operationkey", bind.getOperationkey());
        Store.save(obj);
        return ApiResult.success(obj.getPkValue());
    }

    public static void deleteDynPluginBind(long id) {
        Store.delete(BIND, id);
    }

    private static List<Object> ids(String entity, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Store.load(entity, filter.toArray())) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
