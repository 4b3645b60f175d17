package kd.scm.pbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pbd.opplugin.validator.PbdAptitudeMustInputValidator;

/**
 * 供应商模板提交操作插件：校验资质分录
 */
public class PbdSupplierTplSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * The aptitude entry key, also used as the prefix for its field paths.
     */
    private static final String ENTRY_APTITUDE = "entry_aptitude";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry and its companytype and aptitudetype1 fields are loaded for every submitted
        // template.
        e.getFieldKeys().add(ENTRY_APTITUDE);
        e.getFieldKeys().add(ENTRY_APTITUDE + "." + "companytype");
        e.getFieldKeys().add(ENTRY_APTITUDE + "." + "aptitudetype1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // PbdAptitudeMustInputValidator checks each submitted template before the submit goes on.
        e.addValidator(new PbdAptitudeMustInputValidator());
    }

}
