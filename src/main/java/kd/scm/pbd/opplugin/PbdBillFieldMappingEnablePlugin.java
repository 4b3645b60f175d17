/*
 * Marks each bill field mapping handled by this enable operation as enabled and saves it directly.
 * The fields are requested first so they arrive loaded on the entities. The transaction hook then
 * sets isenable to true on every entity and writes them all in one batch.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 字段映射 启用服务端插件
 */
public class PbdBillFieldMappingEnablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isenable");
        e.getFieldKeys().add("targetobj");
        e.getFieldKeys().add("sourcebill");
        e.getFieldKeys().add("pbd_billfieldmapping");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            data.set("isenable",true);
        }
        SaveServiceHelper.save(datas);
    }

}
