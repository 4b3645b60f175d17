package kd.scm.common.helper.businesstracking.domain;

/**
 * The entry-level link config of a bill relation, read from JSON.
 */
public class BillRelationParam {

    private String sourceEntry;
    private String targetEntry;

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public void setTargetEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }
}
