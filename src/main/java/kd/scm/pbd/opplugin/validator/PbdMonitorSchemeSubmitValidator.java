/*
 * Checks monitor schemes on submit: each scheme needs at least one check item row, and when the
 * scheme has a risk level score set, the weights of the counted rows must total exactly 100.
 * Errors are added per scheme, so the other schemes in the batch are still validated.
 */
package kd.scm.pbd.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;

/**
 * 监控方案提交校验器
 */
public class PbdMonitorSchemeSubmitValidator extends AbstractValidator {

    /**
     * Declares the header, entry and check item fields read in validate so they are loaded before
     * validation runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("bizobject");
        preparePropertys.add("monitortype");
        preparePropertys.add("assessmentmethod");
        preparePropertys.add("entryentity");
        preparePropertys.add("entryentity.weight");
        preparePropertys.add("risklevelscore_id");
        preparePropertys.add("checkitem");
        preparePropertys.add("checkitem.risklevelscore");
        preparePropertys.add("checkitem.assessmentmethod");
        return preparePropertys;
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            DynamicObjectCollection checkitemRows = dyn.getDynamicObjectCollection("entryentity");
            if (checkitemRows == null || checkitemRows.isEmpty()) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("请输入检查项。", "PbdMonitorSchemeSubmitValidator_1",
                                "scm-pbd-opplugin"));
                // With no rows there is nothing to weigh, so the weight check is skipped for this
                // scheme.
                continue;
            }
            long riskLevelScoreId = dyn.getLong("risklevelscore_id");
            // A zero id means no risk level score is set on the scheme, and then weights are not
            // checked at all.
            if (riskLevelScoreId != 0) {
                // 仅累计非规则组合、且与方案风险等级评分一致的检查项权重
                BigDecimal sumWeight = BigDecimal.ZERO;
                for (DynamicObject checkitemRow : checkitemRows) {
                    DynamicObject checkItemDyn = checkitemRow.getDynamicObject("checkitem");
                    if (checkItemDyn == null) {
                        continue;
                    }
                    if (PbdAssessmentMethodEnum.RULE_COMBINATION.getVal().equals(checkItemDyn.getString("assessmentmethod"))) {
                        continue;
                    }
                    // Rows whose check item belongs to a different risk level score do not count
                    // toward the total.
                    if (riskLevelScoreId != checkItemDyn.getLong("risklevelscore_id")) {
                        continue;
                    }
                    BigDecimal weight = checkitemRow.getBigDecimal("weight");
                    sumWeight = sumWeight.add(weight);
                }
                // The target is 100, and compareTo ignores scale, so 100.00 passes; for example,
                // matching rows weighted 60 and 40 plus a rule combination row of 20 sum to 100
                // and pass.
                if (sumWeight.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) != 0) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("检查项权重之和应为100，请重新输入。",
                                    "PbdMonitorSchemeSubmitValidator_2", "scm-pbd-opplugin"));
                }
            }
        }
    }
}
