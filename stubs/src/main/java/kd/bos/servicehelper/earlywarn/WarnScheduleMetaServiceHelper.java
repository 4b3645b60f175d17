// Stand-in for the platform: warn schedules as bos_warnschedule records; their jobs are the
// sch_job records whose warnschedule references them.
package kd.bos.servicehelper.earlywarn;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.earlywarn.warnschedule.WarnSchedule;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;

public class WarnScheduleMetaServiceHelper {

    public static WarnScheduleMetadata loadMetaById(String id, boolean fromCache) {
        // fromCache is ignored and every call reads the store, where the platform may answer from
        // its cache.
        DynamicObject stored = Store.find("bos_warnschedule", id);
        return stored == null ? null : new WarnScheduleMetadata(new WarnSchedule(Store.copy(stored)));
    }

    public static DynamicObjectCollection getJobInfosBy(List<String> warnScheduleIds) {
        DynamicObjectCollection jobs = new DynamicObjectCollection("sch_job", null);
        jobs.addAll(Store.load("sch_job", new QFilter("warnschedule", "in", warnScheduleIds).toArray()));
        return jobs;
    }

    public static void delete(List<String> warnScheduleIds) {
        for (String id : warnScheduleIds) {
            Store.delete("bos_warnschedule", id);
        }
    }
}
