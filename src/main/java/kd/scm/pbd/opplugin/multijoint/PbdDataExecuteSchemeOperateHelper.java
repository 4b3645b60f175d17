/*
 * For saved data execute schemes of the operation-event type, registers the named plug-in class as
 * a dynamic plug-in and binds it to the scheme's form and operation key. Registrations and binds
 * are looked up first and saved only when missing, so saving the same schemes again adds nothing.
 * A failed save throws a KDBizException with the service message and ends the loop, while
 * registrations and binds already saved for earlier schemes stay.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mservice.result.ApiResult;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;

/**
 * 数据执行方案保存后的操作业务规则
 */
public class PbdDataExecuteSchemeOperateHelper {

    public static void assembleOpBizRule(DynamicObject[] dataEntities) {
        for (DynamicObject scheme : dataEntities) {
            String executePlugin = scheme.getString("executeplugin");
            // Only an operation-event scheme with a plug-in is bound to its form's operation.
            if (!"operateevent".equals(scheme.getString("executetype")) || StringUtils.isBlank(executePlugin)) {
                continue;
            }
            DynPlugin dynPlugin = new DynPlugin();
            dynPlugin.setInterfacetype("4");
            dynPlugin.setClassName(executePlugin);
            dynPlugin.setCodeType("0");
            dynPlugin.setClient("1");
            // The lookup matches on the plug-in settings just filled in, and when several match,
            // the first id is reused.
            List<Object> dynPluginIds = DynamicPluginServiceHelper.loadDynPluginID(dynPlugin);
            if (dynPluginIds.isEmpty()) {
                // A new registration's id comes back in the result data and must be set before the
                // bind can reference it.
                dynPlugin.setFid((Long) check(DynamicPluginServiceHelper.saveDynPlugin(dynPlugin)).getData());
            } else {
                dynPlugin.setFid((Long) dynPluginIds.get(0));
            }

            DynPluginBind dynPluginBind = new DynPluginBind();
            dynPluginBind.setDynpluginId(dynPlugin.getFid());
            dynPluginBind.setObjecttype(scheme.getString("executeinterface"));
            dynPluginBind.setOperationkey(scheme.getString("operatekey"));
            // A bind is saved only when none exists for this plug-in, form and operation, so
            // repeated saves never duplicate it.
            if (DynamicPluginServiceHelper.loadDynPluginBindID(dynPluginBind).isEmpty()) {
                check(DynamicPluginServiceHelper.saveDynPluginBind(dynPluginBind));
            }
        }
    }

    private static ApiResult check(ApiResult result) {
        // Turns a failed service result into an exception carrying the service's message.
        if (!result.isStatus()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
