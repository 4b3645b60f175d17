// Stand-in for the platform: the metadata of a warn schedule.
package kd.bos.metadata.earlywarn.warnschedule;

public class WarnScheduleMetadata {

    private final WarnSchedule warnSchedule;

    public WarnScheduleMetadata(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }
}
