/*
 * Checks the qualification entry rows of each data entity and reports every row whose company type
 * or qualification type is blank, in a single message per entity.
 */
package kd.scm.pbd.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 资质分录必录校验：公司类型和资质类型
 */
public class PbdAptitudeMustInputValidator extends AbstractValidator {

    private static final String ENTRY_APTITUDE = "entry_aptitude";

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObjectCollection rows = extendedDataEntity.getDataEntity().getDynamicObjectCollection(ENTRY_APTITUDE);
            // Row numbers are 1-based and joined with '、', e.g. rows 2 and 5 give "2、5".
            StringBuilder rowNumbers = new StringBuilder();
            int index = 0;
            for (DynamicObject row : rows) {
                index++;
                // A row fails when either field is blank, not only when both are.
                if (StringUtils.isBlank(row.getString("companytype")) || StringUtils.isBlank(row.getString("aptitudetype1"))) {
                    if (rowNumbers.length() > 0) {
                        rowNumbers.append('、');
                    }
                    rowNumbers.append(index);
                }
            }
            // An entity with no rows, or with all rows complete, gets no message.
            if (rowNumbers.length() > 0) {
                // The localized template is looked up by key and resource group, and its {0} is
                // filled with the joined row list.
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("资质分录第{0}行的公司类型、资质类型为必录项，请录入。",
                        "PbdAptitudeMustInputValidator_0", "scm-pbd-opplugin", new Object[0]), rowNumbers.toString()));
            }
        }
    }
}
