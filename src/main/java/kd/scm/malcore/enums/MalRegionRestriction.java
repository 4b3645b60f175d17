package kd.scm.malcore.enums;

/**
 * 区域限制
 */
public enum MalRegionRestriction {

    ALL_REGIONS("1"),
    SPECIFIED_REGIONS("2");

    private final String val;

    MalRegionRestriction(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
