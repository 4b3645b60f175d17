/*
 * Prepares supplier cost data before the save transaction. It loads each bill's own tree-row
 * values and source links along with the tree-row definitions of its linked cost model, then
 * passes all bills together to PbdSupCostQuotationService.processData. Any exception from that
 * call is logged and cancels the save with the exception's message.
 */
package kd.scm.pbd.opplugin.costmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.business.PbdSupCostQuotationService;

/**
 * @Description 供应商成本数据采集表保存
 */
public class PbdCostquoBillSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PbdCostquoBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the cost model's row definitions (type, key, formulas, defaults, supplier
        // requirement) together with the bill's own row values and source-bill fields, for use by
        // the service call below.
        e.getFieldKeys().add("originalid");
        e.getFieldKeys().add("costmodel.id");

        e.getFieldKeys().add("costmodel.treeentryentity.id");
        e.getFieldKeys().add("costmodel.treeentryentity.itemtype");
        e.getFieldKeys().add("costmodel.treeentryentity.key");
        e.getFieldKeys().add("costmodel.treeentryentity.bizobject");
        e.getFieldKeys().add("costmodel.treeentryentity.defaultvalue");
        e.getFieldKeys().add("costmodel.treeentryentity.valueclas");
        e.getFieldKeys().add("costmodel.treeentryentity.calformula");
        e.getFieldKeys().add("costmodel.treeentryentity.calformula_tag");
        e.getFieldKeys().add("costmodel.treeentryentity.supplierrequire");
        e.getFieldKeys().add("treeentryentity.costitem");
        e.getFieldKeys().add("treeentryentity.key");
        e.getFieldKeys().add("treeentryentity.value");
        e.getFieldKeys().add("treeentryentity.isleaf");
        e.getFieldKeys().add("treeentryentity.serialnumber");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbilltype");

        e.getFieldKeys().add("price");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        try {
            // All bills are processed in one call, so an exception cancels the save for every bill
            // in the batch.
            PbdSupCostQuotationService.processData(dataEntities);
        } catch (Exception ee) {
            // The full stack trace goes to the log, while the user sees only the message, which
            // may be null.
            log.error(ee.toString(), ee);
            e.setCancel(true);
            e.setCancelMessage(ee.getMessage());
        }
    }

    private void checkData() {
    }
}
