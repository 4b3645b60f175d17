// Stand-in for the platform: stores a warn schedule and gives its jobs its enable state
// (sch_job status 1 or 0); deletes jobs.
package kd.bos.designer.earlywarn.kit;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;

public class JobKit {

    public static void sync(WarnScheduleMetadata meta) {
        DynamicObject schedule = meta.getWarnSchedule().getRecord();
        Store.save(schedule);
        for (DynamicObject job : Store.load("sch_job", new QFilter("warnschedule", "=", schedule.getPkValue()).toArray())) {
            job.set("status", schedule.getString("enable"));
            Store.save(job);
        }
    }

    public static void deleteBatch(DynamicObjectCollection jobs) {
        for (DynamicObject job : jobs) {
            Store.delete("sch_job", job.getPkValue());
        }
    }
}
