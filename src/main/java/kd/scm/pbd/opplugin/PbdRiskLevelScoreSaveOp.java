/*
 * On save, sets the status of every record to "C" inside the transaction, whatever its earlier
 * value, so it is written that way. The status, createorg and ctrlstrategy fields are loaded so
 * they are available to the operation.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class PbdRiskLevelScoreSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("ctrlstrategy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            // The value is overwritten even when status already holds "C".
            bill.set("status", "C");
        }
    }
}
