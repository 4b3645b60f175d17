/*
 * Checks check-item records on submit, but only when the header assessment method equals the
 * index-scoring value. Such a record must have at least one entry row. Every row marked for
 * scoring that has a positive weight needs at least one standard-score sub-entry row. The weights
 * of all scored rows must add up to exactly 100. Each failure is attached to its own record, so
 * one record can collect several messages.
 */
package kd.scm.pbd.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;

public class PbdCheckItemSubmitValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Asks for the entry collection, its weight and isscore fields, and the header method to
        // be loaded, because validate reads all of them.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("entryentity");
        preparePropertys.add("entryentity.weight");
        preparePropertys.add("assessmentmethod");
        preparePropertys.add("entryentity.isscore");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            DynamicObjectCollection indexRows = obj.getDynamicObjectCollection("entryentity");
            // 统计赋值标准的权重和
            boolean hasweight = false;
            String assessmentmethod = obj.getString("assessmentmethod");
            // Only index scoring is checked; any other assessment method passes with no errors.
            if (PbdAssessmentMethodEnum.INDEX_SCORING.getVal().equals(assessmentmethod)) {
                // 卡控必须录明细
                if (indexRows == null || indexRows.size() == 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请输入关联指标。","PbdCheckItemSubmitValidator_0", "scm-pbd-opplugin", new Object[0]));
                    // Skips the rest of the checks for this record, so an empty entry gives only
                    // this one message and no weight-sum error.
                    continue;
                }
                BigDecimal sumWeight = BigDecimal.ZERO;
                int index = 0;
                for (DynamicObject row : indexRows) {
                    // Incremented before the isscore skip, so the number matches the 1-based row
                    // position among all rows. The third row reports as row 3 even when rows 1 and
                    // 2 are not scored.
                    index++;
                    boolean isscore = row.getBoolean("isscore");
                    if (!isscore) {
                        continue;
                    }
                    // Set for any scored row, even one with zero weight, so a single zero-weight
                    // scored row still triggers the sum check below.
                    hasweight = true;
                    BigDecimal weight = row.getBigDecimal("weight");
                    if (weight == null) {
                        // A blank weight counts as zero, so it adds nothing to the sum and never
                        // needs score ranges.
                        weight = BigDecimal.ZERO;
                    }
                    sumWeight = sumWeight.add(weight);
                    // Only a strictly positive weight needs score ranges; a scored row with weight
                    // 0 skips this check.
                    if (BigDecimal.ZERO.compareTo(weight) < 0 && PbdAssessmentMethodEnum.INDEX_SCORING.getVal().equals(obj.getString("assessmentmethod"))) {
                        // 参与算分的指标，必须录标准得分值范围
                        DynamicObjectCollection subentry = row.getDynamicObjectCollection("subentryentity");
                        // Each such row reports its own message with its row number, so two bad
                        // rows give two errors.
                        if (subentry.size() == 0) {
                            this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行是参与算分的指标，必须设置得分标准，请调整后重试。","PbdCheckItemSubmitValidator_3", "scm-pbd-opplugin", new Object[0]), index));
                        }
                    }
                }
                // 计算方式为指标算分，需要校验指标权重合是否满足
                if (hasweight) {
                    // compareTo ignores scale, so 100 and 100.00 both pass. For example, scored
                    // weights 40 and 50 sum to 90 and fail.
                    if (sumWeight.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) != 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("权重之和不等于100%，无法保存，请调整后重试。","PbdCheckItemSubmitValidator_1", "scm-pbd-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
