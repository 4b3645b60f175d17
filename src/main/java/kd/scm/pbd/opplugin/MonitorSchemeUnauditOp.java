/*
 * Unauditing monitoring schemes first runs the "disable" operation of pbd_monitor_scheme on the
 * same records. This makes the disable cleanup of dynamic plugin bindings and warning schedules
 * happen before the unaudit transaction.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * @description: 监控方案反审核，执行禁用操作（删除动态插件，禁用预警方案）
 */
public class MonitorSchemeUnauditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("opentry");
        e.getFieldKeys().add("opentry.operation");
        e.getFieldKeys().add("bizobject");
        e.getFieldKeys().add("bizobject.number");
        e.getFieldKeys().add("monitortype");
        e.getFieldKeys().add("warnscheduleid");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The option values are strings, because String.valueOf gives "true" and "false". The
        // result of the nested disable goes to CommonUtil.check before unaudit continues.
        final OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("disable",
                "pbd_monitor_scheme", e.getDataEntities(), option));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
