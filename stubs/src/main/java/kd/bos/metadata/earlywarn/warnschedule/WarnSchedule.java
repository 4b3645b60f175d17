// Stand-in for the platform: a warn schedule, over its bos_warnschedule record.
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.dataentity.entity.DynamicObject;

public class WarnSchedule {

    private final DynamicObject record;

    public WarnSchedule(DynamicObject record) {
        this.record = record;
    }

    public DynamicObject getRecord() {
        return record;
    }

    public void setEnable(boolean enable) {
        record.set("enable", enable ? "1" : "0");
    }
}
