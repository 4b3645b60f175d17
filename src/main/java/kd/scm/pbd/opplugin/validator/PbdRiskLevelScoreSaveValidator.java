/*
 * Checks on save that each risk level score's entry rows start their score ranges at or below
 * zero, by finding the smallest valuefrom across the rows; only that lower bound is examined.
 */
package kd.scm.pbd.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PbdRiskLevelScoreSaveValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("entryentity.valuefrom");
        preparePropertys.add("entryentity.valueto");
        return preparePropertys;
    }

    public void validate() {
        // The sentinel is reset for each record, so one record's rows never affect another
        // record's minimum.
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // 分录中最小的起始分值必须不大于0，否则得分范围未覆盖完整
            BigDecimal minFromvalue = new BigDecimal("99999.00");
            DynamicObject bill = rowDataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (minFromvalue.compareTo(entry.getBigDecimal("valuefrom")) > 0)
                    minFromvalue = entry.getBigDecimal("valuefrom");
            }
            // With no rows the sentinel 99999.00 remains and the record fails; rows starting at 10
            // and 60 give a minimum of 10 and fail, while 0 and 60 or -5 and 60 pass.
            if (BigDecimal.ZERO.compareTo(minFromvalue) < 0)
                addErrorMessage(rowDataEntity, ResManager.loadKDString("得分范围覆盖不完整，请重新设置。", "PbdRiskLevelScoreSaveValidator_0", "scm-pbd-opplugin"));
        }
    }
}
