package kd.scm.pbd.business.monitor.model;

/**
 * 检查项评估方式
 */
public enum PbdAssessmentMethodEnum {

    INDEX_SCORING("1"),
    RULE_COMBINATION("2");

    private final String val;

    PbdAssessmentMethodEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
