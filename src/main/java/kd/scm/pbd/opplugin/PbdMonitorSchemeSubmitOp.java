/*
 * On submit of a monitoring scheme, loads the id and bizobject.id fields and registers
 * PbdMonitorSchemeSubmitValidator, so each submitted scheme passes that validator before the
 * operation goes on.
 */
package kd.scm.pbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pbd.opplugin.validator.PbdMonitorSchemeSubmitValidator;

public class PbdMonitorSchemeSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("bizobject.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new PbdMonitorSchemeSubmitValidator());
    }
}
