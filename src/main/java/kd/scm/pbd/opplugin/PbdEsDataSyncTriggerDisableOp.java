/*
 * Removes the sync mechanism behind each trigger before the disable operation's own transaction
 * runs. cancel branches on trigger_type. For auto triggers, the linked schedule and then the
 * linked job are disabled and saved, their duplicate records with the same number are deleted, and
 * the scheduler is told to stop them. For event triggers, the event subscriptions and then the
 * events whose numbers derive from the trigger's events string are deleted. All nested saves and
 * deletes use the option from getOperationOption, and the deletion steps catch their errors
 * (KDBizException for events and subscriptions, any Exception for duplicate jobs and schedules)
 * and log them as warnings.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 触发器停用操作插件
 */
public final class PbdEsDataSyncTriggerDisableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PbdEsDataSyncTriggerDisableOp.class.getName());

    /**
     * 触发器类型
     */
    private static final String TRIGGER_TYPE = "trigger_type";
    /**
     * 事件
     */
    private static final String TYPE_EVENT = "event";
    /**
     * 自动
     */
    private static final String TYPE_AUTO = "auto";
    /**
     * 定时器基础配置表名
     */
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
    /**
     * 状态
     */
    private static final String STATUS = "status";
    /**
     * 任务
     */
    private static final String ENTITY_SCH_JOB = "sch_job";
    /**
     * 后缀
     */
    private static final String SUFFIX_ES = ".es";
    /**
     * 任务定义
     */
    private static final String JOB_DEFINE = "job_define";
    /**
     * 事件
     */
    private static final String EVT_EVENT = "evt_event";
    /**
     * 事件订阅
     */
    private static final String EVT_SUBSCRIPTION = "evt_subscription";

    /**
     * 添加初始化字段，预防加载插件取不到字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are read later: trigger_type by cancel, job_define and job_schedule by the
        // disable methods, and esconfig with events to build the event numbers.
        e.getFieldKeys().add(TRIGGER_TYPE);
        e.getFieldKeys().add("event");
        e.getFieldKeys().add("job_define");
        e.getFieldKeys().add("job_schedule");
        e.getFieldKeys().add("interval");
        e.getFieldKeys().add("schedule");
        e.getFieldKeys().add("expired_time");
        e.getFieldKeys().add("exe_job_user");
        e.getFieldKeys().add("validated_time");
        e.getFieldKeys().add("esconfig");
        e.getFieldKeys().add("events");
        e.getFieldKeys().add("handler");
    }

    /**
     * 开始事务
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

    /**
     * 执行操作事务前取消触发器
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Cleanup happens in this hook, so the schedule, job or events are handled before the
        // operation's transaction begins.
        cancel(e.getDataEntities());
    }

    /**
     * 取消
     * @param triggers 触发器
     */
    private void cancel(DynamicObject[] triggers) {
        // A trigger whose type is neither auto nor event is left untouched.
        for (DynamicObject trigger : triggers) {
            if (TYPE_AUTO.equals(trigger.get(TRIGGER_TYPE))) {
                // 定时任务取消
                disableJobSchedule(trigger);
            } else if (TYPE_EVENT.equals(trigger.get(TRIGGER_TYPE))) {
                // 事件取消
                detachEvents(trigger);
            }
        }
    }

    /**
     * 取消事件和他的订阅
     * @param trigger 触发器
     */
    private void detachEvents(DynamicObject trigger) {
        // Subscriptions are deleted first, then events; both steps look up their records with the
        // same derived number list.
        deleteEventSubscription(trigger);
        deleteEvent(trigger);
    }

    /**
     * 删除事件
     * @param trigger 触发器
     */
    private void deleteEvent(DynamicObject trigger) {
        // Events are matched on numberview against the derived numbers; only ids are loaded
        // because the ids are all the delete needs.
        List<String> eventNumberViewList = getEventNumberViewAndSubscriptionNumberList(trigger);
        // 先查出来所有的自定义事件配置
        Map<Object, DynamicObject> idToEventDynMap = BusinessDataServiceHelper
                .loadFromCache(EVT_EVENT, "id",
                        new QFilter[] { new QFilter("numberview", "in", eventNumberViewList) });
        log.info("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.deleteEvent.eventNumberViewList:"
                + eventNumberViewList);
        // 批量删除
        try {
            // A KDBizException from the delete check is logged and swallowed, so an event that
            // cannot be deleted does not stop the disable.
            CommonUtil.check(OperationServiceHelper.executeOperate("delete", EVT_EVENT,
                    idToEventDynMap.keySet().toArray(new Object[0]), getOperationOption()));
        } catch (KDBizException e) {
            // 删除事件配置允许报错
            log.warn("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.deleteEvent:"
                    + ExceptionUtil.getStackTrace(e));
        }
    }

    /**
     * 删除事件订阅
     * @param trigger 触发器
     */
    private void deleteEventSubscription(DynamicObject trigger) {
        // The same derived numbers are used here, but they are matched on the subscription's
        // number field instead of numberview.
        List<String> eventSubscriptionNumberList = getEventNumberViewAndSubscriptionNumberList(trigger);
        // 先查出来所有的事件订阅
        Map<Object, DynamicObject> idToSubscriptionDynMap = BusinessDataServiceHelper.
                loadFromCache(EVT_SUBSCRIPTION, "id",
                new QFilter[] { new QFilter("number", "in", eventSubscriptionNumberList) });
        log.info("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.deleteEventSubscription.idToSubscriptionDynMap.keySet():" + idToSubscriptionDynMap.keySet());
        // 批量删除
        try {
            // As with events, a KDBizException while deleting subscriptions only produces a
            // warning.
            CommonUtil.check(OperationServiceHelper.executeOperate(
                    "delete", EVT_SUBSCRIPTION,
                    idToSubscriptionDynMap.keySet().toArray(new Object[0]), getOperationOption()));
        } catch (KDBizException e) {
            // 删除事件订阅允许报错
            log.warn("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.deleteEventSubscription:" + ExceptionUtil.getStackTrace(e));
        }
    }

    /**
     * 获取事件编码list
     * @param trigger 触发器
     * @return  事件编码list
     */
    private List<String> getEventNumberViewAndSubscriptionNumberList(DynamicObject trigger) {
        // esconfig and its indexentity must be set; if either is null, a NullPointerException is
        // thrown on the following lines.
        DynamicObject esConfigDyn = trigger.getDynamicObject("esconfig");
        DynamicObject indexEntityDyn = esConfigDyn.getDynamicObject("indexentity");
        String indexEntityKey = indexEntityDyn.getString("number");
        String events = trigger.getString("events");
        List<String> eventNumberList = new ArrayList<>();
        // Blank pieces from empty or doubled commas are skipped. For example, index entity number
        // idx with events "save,,audit" gives [idx.save.es, idx.audit.es].
        for (String event : events.split(",")) {
            if (StringUtils.isNotBlank(event)) {
                eventNumberList.add(indexEntityKey + "." + event + SUFFIX_ES);
            }
        }
        return eventNumberList;
    }

    /**
     * 禁用任务和定时器
     * @param trigger 触发器
     */
    private void disableJobSchedule(DynamicObject trigger) {
        // Repeats the auto check made in cancel, so a call for any other type does nothing. The
        // schedule is handled before the job.
        if (TYPE_AUTO.equals(trigger.get(TRIGGER_TYPE))) {
            // 禁用并删除定时器
            disableAndDeleteSchedule(trigger);
            //禁用并删除任务
            disableAndDeleteJob(trigger);
        }
    }

    /**
     * 禁用并删除任务
     * @param trigger 触发器
     * @return  任务定义引用实体
     */
    private DynamicObject disableAndDeleteJob(DynamicObject trigger) {
        // A trigger with no linked job has nothing to disable and returns null.
        DynamicObject job = trigger.getDynamicObject(JOB_DEFINE);
        if (job == null) {
            return null;
        }
        // The job is reloaded from sch_job by its key, so number and classname, which are used
        // below, are available.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getPkValue(), ENTITY_SCH_JOB);
        // 停用任务，停用
        obj.set(STATUS, "0");
        // Status, runmode and runorder are all set to "0" and saved before the scheduler is asked
        // to disable the job.
        obj.set("runmode", "0");
        obj.set("runorder", "0");
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB,
                new DynamicObject[] { obj }, getOperationOption()));
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // 停用定时任务
        scheduleManager.disableJob((String) job.getPkValue());
        // 删除同编码的其他任务记录
        QFilter filter = new QFilter("number", "=", obj.getString("number")).and("classname", "=", obj.getString("classname"));

        // Collects the ids of other job records that share this job's number and classname; these
        // copies are removed below.
        Set<Object> ids = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet(
                RequestContext.get().getTraceId(),
                ENTITY_SCH_JOB, "id", filter.toArray(), null);
        // The DataSet is an open result set, so it is closed in finally even if iteration throws.
        try {
            for (Row row : ds) {
                if (!row.getString("id").equals(obj.get("id"))) {
                    ids.add(row.get("id"));
                }
            }
        } finally {
            if (Objects.nonNull(ds)) {
                ds.close();
            }
        }
        // 删除关联业务数据表，这里删除失败不影响流程，使用trycatch
        try {
            // For the duplicate jobs, referencing import tasks, trace records and error-job rows
            // are deleted first. Each duplicate is then disabled in the scheduler before its
            // record is deleted. Any exception in these steps is only logged.
            if (!ids.isEmpty()) {
                DeleteServiceHelper.delete("bos_importtask",
                        new QFilter[] { new QFilter("job.id", "in", ids) });
                DeleteServiceHelper.delete("sch_tasktracerecord",
                        new QFilter[] { new QFilter("jobid.id", "in", ids) });
                DeleteServiceHelper.delete("sch_errorjob",
                        new QFilter[] { new QFilter("fjobid.id", "in", ids) });

                for (Object id : ids) {
                    scheduleManager.disableJob(String.valueOf(id));
                }
                CommonUtil.check(OperationServiceHelper.executeOperate("delete", ENTITY_SCH_JOB,
                        ids.toArray(new Object[0]), getOperationOption()));
            }
        } catch (Exception e) {
            log.warn("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.disableAndDeleteJob:" + ExceptionUtil.getStackTrace(e));
        }

        // Returns the reloaded, disabled job; disableJobSchedule ignores the return value.
        return obj;
    }

    /**
     * 禁用并删除定时器
     * @param trigger 触发器
     * @return  定时器定义引用实体
     */
    private DynamicObject disableAndDeleteSchedule(DynamicObject trigger) {
        DynamicObject schedule = trigger.getDynamicObject("job_schedule");
        // A trigger with no linked schedule skips this step and returns null.
        if (schedule == null) {
            return null;
        }
        // 停用定时箱，停用该定时任务
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(schedule.getPkValue(),
                ENTITY_SCH_SCHEDULE);
        // The schedule is saved with status 0 and a localized warning as its name before the
        // scheduler disables it by key.
        obj.set(STATUS, "0");
        obj.set("name", ResManager.loadKDString("此任务由SRM后台创建，严禁人工启用，否则后果自负。", "PbdEsDataSyncTriggerDisableOp_0",
                "scm-pbd-opplugin"));
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE,
                new DynamicObject[] { obj }, getOperationOption()));
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // 停用定时箱
        scheduleManager.disableSchedule((String) schedule.getPkValue());
        // 删除定时箱记录
        QFilter filter = new QFilter("number", "=", obj.getString("number"));

        // Collects other schedule records with the same number, comparing ids as strings so the
        // kept schedule is excluded.
        Set<Object> ids = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet(
                RequestContext.get().getTraceId(),
                ENTITY_SCH_SCHEDULE, "id",
                filter.toArray(), null);
        try {
            for (Row row : ds) {
                if (!row.getString("id").equals(obj.getString("id"))) {
                    ids.add(row.get("id"));
                }
            }
        } finally {
            if (Objects.nonNull(ds)) {
                ds.close();
            }
        }
        // 这里删除失败不影响流程，使用trycatch
        try {
            // Trace records that point at the duplicate schedules go first, then each duplicate is
            // disabled before the records are deleted. An exception here is logged and the disable
            // continues.
            if (!ids.isEmpty()) {
                DeleteServiceHelper.delete("sch_tasktracerecord",
                        new QFilter[] { new QFilter("scheduleid.id", "in", ids) });
                //清除定时箱之前需要停用
                for (Object id : ids) {
                    scheduleManager.disableSchedule(String.valueOf(id));
                }
                CommonUtil.check(OperationServiceHelper.executeOperate("delete", ENTITY_SCH_SCHEDULE,
                        ids.toArray(new Object[0]), getOperationOption()));
            }
        } catch (Exception e) {
            log.warn("kd.scm.pbd.opplugin.PbdEsDataSyncTriggerDisableOp.disableAndDeleteSchedule:" + ExceptionUtil.getStackTrace(e));
        }

        // Returns the reloaded, disabled schedule; the caller does not use it.
        return obj;
    }

    /**
     * 获取操作选项
     * @return 操作选项
     */
    private OperateOption getOperationOption() {
        // A fresh option is built for every nested call. Its variables turn on ignoreValidation
        // and ishasright for the save and delete operations it is passed to.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        return option;
    }
}
