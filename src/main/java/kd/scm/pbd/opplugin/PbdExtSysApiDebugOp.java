/*
 * Flips the isdebug flag of each entity inside the operation transaction, after clearing all
 * cached API metadata.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.helper.apiconnector.api.ApiMetaManager;

public class PbdExtSysApiDebugOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isdebug");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The cache is cleared once per operation, before any flag changes, however many entities
        // are toggled.
        ApiMetaManager.clearAllCache();
        // 切换调试状态
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("isdebug", !dyn.getBoolean("isdebug"));
        }
    }
}
