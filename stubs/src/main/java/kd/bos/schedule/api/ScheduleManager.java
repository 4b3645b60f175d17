// Stand-in for the platform's scheduler: stopping a job or schedule sets its record's status to 0.
package kd.bos.schedule.api;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ScheduleManager {

    public void disableJob(String jobId) {
        disable("sch_job", jobId);
    }

    public void disableSchedule(String scheduleId) {
        disable("sch_schedule", scheduleId);
    }

    private static void disable(String entity, String id) {
        DynamicObject stored = Store.find(entity, id);
        if (stored != null) {
            DynamicObject copy = Store.copy(stored);
            copy.set("status", "0");
            Store.save(copy);
        }
    }
}
