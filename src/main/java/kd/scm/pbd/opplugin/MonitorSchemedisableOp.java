/*
 * Disabling monitoring schemes removes what enabling set up. Real-time schemes (type "1") supply
 * their business object numbers and ids. Numbers that another enabled, audited real-time scheme
 * still uses are dropped, and for the rest every binding of the three monitor plugin classes to
 * that object is deleted. Scheduled schemes (type "2") get their warning schedule switched off and
 * their job synced. Schemes without a business object are skipped.
 */
package kd.scm.pbd.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.earlywarn.kit.JobKit;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * @description: 监控方案禁用，删除动态插件，禁用预警方案，如果存在启用的方案，则不进入
 */
public class MonitorSchemedisableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MonitorSchemedisableOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("opentry");
        e.getFieldKeys().add("opentry.operation");
        e.getFieldKeys().add("bizobject");
        e.getFieldKeys().add("bizobject.number");
        e.getFieldKeys().add("monitortype");
        e.getFieldKeys().add("warnscheduleid");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Ids of the schemes being disabled. They are kept out of the search for other active
        // schemes, so a record never counts as still using its own object.
        Set<Long> ids = new HashSet<>(e.getDataEntities().length);
        final Set<String> bizObjectNumberSet = new HashSet<>(e.getDataEntities().length << 1);
        final Set<String> warnScheduleIdSet = new HashSet<>(e.getDataEntities().length << 1);

        for (DynamicObject obj : e.getDataEntities()) {
            final DynamicObject bizObjectDyn = obj.getDynamicObject("bizobject");
            if (bizObjectDyn == null) {
                continue;
            }

            if ("1".equals(obj.getString("monitortype"))) {
                bizObjectNumberSet.add(bizObjectDyn.getString("number"));
                ids.add(obj.getLong("id"));
            }

            if ("2".equals(obj.getString("monitortype"))) {
                warnScheduleIdSet.add(obj.getString("warnscheduleid"));
            }
        }

        if (!ids.isEmpty()) {
            // Other schemes count only if they are enabled ("1"), have status "C" and are of type
            // "1". For example, disabling scheme 10 on bill X while scheme 11 on X stays enabled
            // removes X from the set, and X's bindings are kept.
            final QFilter filter = new QFilter("bizobject.number", "in", bizObjectNumberSet)
                    .and("id", "not in", ids)
                    .and("enable", "=", "1")
                    .and("monitortype", "=", "1")
                    .and("status", "=", "C");

            final String selectFields = "bizobject.id,bizobject.number,monitortype";

            // 查询除了自身以外是否有实时监控方案启用
            final Map<Object, DynamicObject> id2SchemeDynMap = BusinessDataServiceHelper.loadFromCache("pbd_monitor_scheme",
                    selectFields, filter.toArray());
            final Set<String> otherBizObjectNumbers = new HashSet<>(64);
            for (DynamicObject dyn : id2SchemeDynMap.values()) {
                final DynamicObject bizObjectDyn = dyn.getDynamicObject("bizobject");
                if (bizObjectDyn == null) {
                    continue;
                }
                if ("1".equals(dyn.getString("monitortype"))) {
                    otherBizObjectNumbers.add(bizObjectDyn.getString("number"));
                }
            }
            bizObjectNumberSet.removeAll(otherBizObjectNumbers);

            if (!bizObjectNumberSet.isEmpty()) {
                log.info("禁用删除动态插件：" + bizObjectNumberSet);

                // Matches bindings against all the plugin numbers listed in
                // getDynPluginClassNames, so the three plugin classes are unbound together,
                // whatever operation key each binding has.
                QFilter deleteFilter = new QFilter("dynplugin.number", "in", getDynPluginClassNames())
                        .and("objecttype.number", "in", bizObjectNumberSet);

                log.info("禁用删除动态插件绑定：" + deleteFilter);
                final DynamicObjectCollection dynPluginBindDynCol = QueryServiceHelper.query("bos_dynpluginbind",
                        "id", deleteFilter.toArray());
                for (DynamicObject dyn : dynPluginBindDynCol) {
                    DynamicPluginServiceHelper.deleteDynPluginBind(dyn.getLong("id"));
                }
            }
        }

        if (!warnScheduleIdSet.isEmpty()) {
            log.info("禁用预警方案：" + warnScheduleIdSet);
            for (String warnScheduleId : warnScheduleIdSet) {
                // A schedule id without metadata is skipped. Otherwise the enable flag is cleared
                // and JobKit.sync is called with the metadata.
                final WarnScheduleMetadata meta = WarnScheduleMetaServiceHelper.loadMetaById(warnScheduleId, false);
                if (meta != null) {
                    meta.getWarnSchedule().setEnable(false);
                    JobKit.sync(meta);
                }
            }
        }
    }

    /**
     * The class names compared with the plugin number in the binding filter. They are the same
     * classes that the enable operation registers as plugins.
     */
    private static List<String> getDynPluginClassNames() {
        return Arrays.asList(
                "kd.bos.ext.scm.dynplugin.MonitorOpDynPlugin",
                "kd.bos.ext.scm.dynplugin.MonitorBillDynPlugin",
                "kd.bos.ext.scm.dynplugin.MonitorListDynPlugin"
        );
    }

}
