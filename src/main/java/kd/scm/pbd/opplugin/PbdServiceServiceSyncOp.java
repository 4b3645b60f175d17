/*
 * Keeps pbd_service_rule_config in step with service bills at the end of the transaction. On
 * "save", it deletes config rows whose billid is among the saved bills but whose id matches no
 * primary key in the bills' apiassosettingentity entries. On "delete", it deletes every config row
 * of the deleted bills. Other operation keys change nothing.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 服务规则配置数据同步操作插件
 */
public class PbdServiceServiceSyncOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A call with no entities does nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(8);
        for (DynamicObject dyn : dataEntities) {
            billIds.add(dyn.getPkValue());
        }
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "save":
                // 1、删除服务单据编号存在，服务分录中不存在的数据
                QFilter qf = new QFilter("billid", "in", billIds);
                // 排除当前单据服务分录中仍存在的数据
                List<Object> entryIds = new ArrayList<>(8);
                for (DynamicObject dyn : dataEntities) {
                    // A bill without the entry property, or with empty entries, adds no ids to
                    // keep.
                    if (dyn.containsProperty("apiassosettingentity")) {
                        DynamicObjectCollection apiassosettingentitys =
                                dyn.getDynamicObjectCollection("apiassosettingentity");
                        if (!CollectionUtils.isEmpty(apiassosettingentitys)) {
                            for (DynamicObject dy : apiassosettingentitys) {
                                entryIds.add(dy.getPkValue());
                            }
                        }
                    }
                }
                // Example: bill 10 has entries 1 and 2, and config rows 1, 2 and 3 carry billid
                // 10, so only row 3 is selected for deletion.
                qf.and("id", "not in", entryIds);
                String selectProp = "id,billid";
                List<Object> pkIds = new ArrayList<>(8);
                DynamicObjectCollection col =
                        QueryServiceHelper.query("pbd_service_rule_config", selectProp, new QFilter[] {qf});
                // When no config row is stale, the method returns without deleting.
                if (col == null || col.size() == 0) {
                    return;
                }
                for (DynamicObject dyn : col) {
                    pkIds.add(dyn.get("id"));
                }
                if (!CollectionUtils.isEmpty(pkIds)) {
                    QFilter qfdelete = new QFilter("id", "in", pkIds);
                    DeleteServiceHelper.delete("pbd_service_rule_config", new QFilter[] {qfdelete});
                }
                break;
            case "delete":
                // 2、删除服务单据编号存在的数据
                if (!CollectionUtils.isEmpty(billIds)) {
                    // Removes all config rows of the deleted bills, whatever their ids.
                    QFilter qfdelete = new QFilter("billid", "in", billIds);
                    DeleteServiceHelper.delete("pbd_service_rule_config", new QFilter[] {qfdelete});
                }
                break;
            default:
                break;
        }

    }
}
