/*
 * Copies each selected service log into a new pbd_apimockdata record. The API reference, request
 * params, result and both tag fields are carried over, and all copies are saved in one batch
 * inside the operation's transaction.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 服务日志保存到模拟数据操作
 */
public class PbdApiLogSaveToMockOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("extsysapi");
        e.getFieldKeys().add("params");
        e.getFieldKeys().add("result");
        e.getFieldKeys().add("params_tag");
        e.getFieldKeys().add("result_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // One mock record is made per log, so n logs give n new records; the logs themselves are
        // not changed.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> mockDataDyns = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject mockDataDyn = BusinessDataServiceHelper.newDynamicObject("pbd_apimockdata");
            // The API reference is copied by its id, which comes from the extsysapi field loaded
            // above.
            mockDataDyn.set("extsysapi_id", dataEntity.getLong("extsysapi_id"));
            mockDataDyn.set("params", dataEntity.getString("params"));
            mockDataDyn.set("result", dataEntity.getString("result"));
            mockDataDyn.set("params_tag", dataEntity.getString("params_tag"));
            mockDataDyn.set("result_tag", dataEntity.getString("result_tag"));
            mockDataDyns.add(mockDataDyn);
        }

        SaveServiceHelper.save(mockDataDyns.toArray(new DynamicObject[0]));
    }
}
