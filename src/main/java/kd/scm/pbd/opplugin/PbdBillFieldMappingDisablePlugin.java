/*
 * Disabling a bill field mapping sets isenable to false on each selected record and saves them all
 * inside the operation transaction.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PbdBillFieldMappingDisablePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isenable");
        e.getFieldKeys().add("targetobj");
        e.getFieldKeys().add("sourcebill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            data.set("isenable", false);
        }
        // All records are saved in one call, after every flag has been set.
        SaveServiceHelper.save(datas);
    }
}
