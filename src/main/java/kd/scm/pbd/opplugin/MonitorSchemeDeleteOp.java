/*
 * When scheme records are deleted, this collects the warning schedule ids of the ones with monitor
 * type "2" (scheduled monitoring). It then removes the matching schedule metadata and their jobs
 * before the delete transaction starts. A record without a business object is skipped, whatever
 * its type.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.earlywarn.kit.JobKit;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * @description: 监控方案删除，如果是定时监控，删除预警方案
 */
public class MonitorSchemeDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MonitorSchemeDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that the checks below read, such as monitortype and warnscheduleid, to
        // those loaded for the operation.
        e.getFieldKeys().add("opentry");
        e.getFieldKeys().add("opentry.operation");
        e.getFieldKeys().add("bizobject");
        e.getFieldKeys().add("bizobject.number");
        e.getFieldKeys().add("monitortype");
        e.getFieldKeys().add("warnscheduleid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // A set is used so that two schemes sharing one schedule id delete it only once. Its
        // initial capacity is twice the entity count, for example 10 for 5 entities.
        final Set<String> warnScheduleIdSet = new HashSet<>(e.getDataEntities().length << 1);
        for (DynamicObject obj : e.getDataEntities()) {
            final DynamicObject bizObjectDyn = obj.getDynamicObject("bizobject");
            if (bizObjectDyn == null) {
                continue;
            }

            if ("2".equals(obj.getString("monitortype"))) {
                warnScheduleIdSet.add(obj.getString("warnscheduleid"));
            }
        }

        if (!warnScheduleIdSet.isEmpty()) {
            log.info("删除预警方案：" + warnScheduleIdSet);
            List<String> warnScheduleIds = new ArrayList<>(warnScheduleIdSet);
            // The job records are looked up while the schedules still exist. Then the schedules
            // are deleted and the fetched jobs are removed in one batch.
            DynamicObjectCollection jobInfos = WarnScheduleMetaServiceHelper.getJobInfosBy(warnScheduleIds);
            WarnScheduleMetaServiceHelper.delete(warnScheduleIds);
            JobKit.deleteBatch(jobInfos);
        }
    }
}
