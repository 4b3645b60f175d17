/*
 * Rejects any record whose entryentity collection is empty and adds one localized message for each
 * such record. preparePropertys makes sure that collection is loaded before validate reads it.
 */
package kd.scm.pbd.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PbdDimEntryNotEmptyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("entryentity");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObjectCollection entryCol =
                    extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // Other records in the batch are still checked after a failure.
            if(entryCol.isEmpty()) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请至少维护一行分录。",
                        "PbdDimEntryNotEmptyValidator_0", "scm-pbd-opplugin", new Object[0]));
            }
        }
    }
}
