/*
 * Enabling monitoring schemes connects them to the platform. For real-time schemes (type "1"), the
 * non-blank operation keys of each control entry are grouped by business object number, eight
 * dynamic plugin definitions are made to exist, and each plugin is bound to every such business
 * object. For scheduled schemes (type "2"), the linked warning schedule is switched on and its job
 * is synced. getOrCreateDynPlugins must run before binding, because each binding takes the plugin
 * id returned by the save. A failed plugin or binding save throws KDBizException, which stops the
 * operation.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.earlywarn.kit.JobKit;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * @description: 监控方案启用，如果是定时监控，启用预警方案
 */
public class MonitorSchemeEnableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MonitorSchemeEnableOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bizobject");
        e.getFieldKeys().add("bizobject.number");
        e.getFieldKeys().add("bizobject.id");
        e.getFieldKeys().add("ctrlentry");
        e.getFieldKeys().add("ctrlentry.operation");
        e.getFieldKeys().add("monitortype");
        e.getFieldKeys().add("warnscheduleid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Maps a business object number to its operation keys. The list can hold the same key
        // twice when two schemes on one object both name it, and such duplicates are filtered out
        // before saving.
        final Map<String, List<String>> bizObjectNumber2OpKeysMap = new HashMap<>(e.getDataEntities().length << 1);
        final Set<String> warnScheduleIdSet = new HashSet<>(e.getDataEntities().length << 1);

        for (DynamicObject obj : e.getDataEntities()) {
            final DynamicObject bizObjectDyn = obj.getDynamicObject("bizobject");
            if (bizObjectDyn == null) {
                continue;
            }

            // A type "1" scheme contributes only operation keys. A blank operation is ignored, and
            // an object whose entries are all blank gets no map entry at all.
            if ("1".equals(obj.getString("monitortype"))) {
                final DynamicObjectCollection ctrlEntries = obj.getDynamicObjectCollection("ctrlentry");
                for (DynamicObject ctrlEntry : ctrlEntries) {
                    final String operation = ctrlEntry.getString("operation");
                    if (StringUtils.isNotBlank(operation)) {
                        final List<String> opKeys = bizObjectNumber2OpKeysMap.computeIfAbsent(bizObjectDyn.getString("number"), key -> new ArrayList<>());
                        opKeys.add(operation);
                    }
                }
            }

            if ("2".equals(obj.getString("monitortype"))) {
                warnScheduleIdSet.add(obj.getString("warnscheduleid"));
            }
        }

        if (!bizObjectNumber2OpKeysMap.isEmpty()) {
            // Runs only when at least one real-time scheme had an operation key; otherwise no
            // plugin is created or bound.
            List<DynPlugin> dynPlugins = getOrCreateDynPlugins();
            bindDynPluginsIfNotExist(dynPlugins, bizObjectNumber2OpKeysMap);
        }

        if (!warnScheduleIdSet.isEmpty()) {
            log.info("定时监控启动:" + warnScheduleIdSet);
            for (String warnScheduleId : warnScheduleIdSet) {
                // The second argument is false. A schedule whose metadata is not found is skipped
                // without error; for a found one, the enable flag is set and JobKit.sync is called
                // with the metadata.
                final WarnScheduleMetadata meta = WarnScheduleMetaServiceHelper.loadMetaById(warnScheduleId, false);
                if (meta != null) {
                    meta.getWarnSchedule().setEnable(true);
                    JobKit.sync(meta);
                }
            }
        }
    }

    /**
     * Turns the map into bindings and saves them. Form metadata ids are fetched once by number, so
     * each binding's object type is the form id, not the number. A number with no matching form
     * leaves the object type null. For interface type "4", one binding is built per operation key;
     * the other types get one binding with no key. Example: object X with keys [save, submit]
     * gives 2 plugins × 2 keys plus 6 keyless bindings, 10 in all.
     */
    private void bindDynPluginsIfNotExist(final List<DynPlugin> dynPlugins, final Map<String, List<String>> bizObjectNumber2OpKeysMap) {
        List<DynPluginBind> dynPluginBindList = new ArrayList<>();

        // 加载单据元数据
        final Map<Object, DynamicObject> formMetaDynMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
                new QFilter[]{new QFilter("number", "in", bizObjectNumber2OpKeysMap.keySet().toArray())});

        Map<String, String> formMetaNumber2IdMap = new HashMap<>(bizObjectNumber2OpKeysMap.size() << 1);
        for (DynamicObject formMetaDyn : formMetaDynMap.values()) {
            formMetaNumber2IdMap.put(formMetaDyn.getString("number"), formMetaDyn.getString("id"));
        }

        // 根据bizobject和operation构造dynpluginbind对象
        for (Map.Entry<String, List<String>> entry : bizObjectNumber2OpKeysMap.entrySet()) {
            String bizObjectNumber = entry.getKey();
            List<String> opKeys = entry.getValue();
            for (DynPlugin dynPlugin : dynPlugins) {
                if ("4".equals(dynPlugin.getInterfacetype())) {
                    for (String opKey : opKeys) {
                        DynPluginBind dynPluginBind = createDynPluginBind(dynPlugin, formMetaNumber2IdMap.get(bizObjectNumber), opKey);
                        dynPluginBindList.add(dynPluginBind);
                    }
                } else {
                    DynPluginBind dynPluginBind = createDynPluginBind(dynPlugin, formMetaNumber2IdMap.get(bizObjectNumber), null);
                    dynPluginBindList.add(dynPluginBind);
                }
            }
        }

        if (!dynPluginBindList.isEmpty()) {
            // Each triple of plugin id, object type and operation key is saved only once. The
            // first failed save throws, so later bindings in the list are not attempted.
            Set<String> dedupKeys = new HashSet<>(dynPluginBindList.size() << 1);
            for (DynPluginBind dynPluginBind : dynPluginBindList) {
                String dedupKey = buildDynPluginBindDedupKey(dynPluginBind);
                if (!dedupKeys.add(dedupKey)) {
                    continue;
                }
                ApiResult result = DynamicPluginServiceHelper.saveDynPluginBind(dynPluginBind);
                if (!result.isStatus()) {
                    throw new KDBizException(ResManager.loadKDString("方案启用时后台保存动态插件绑定失败：{0}。", "MonitorSchemeEnableOp_0", "scm-pbd-opplugin", result.getMessage()));
                }
            }
        }
    }

    /**
     * Joins plugin id, object type and operation key with '|', using "" for null. For example,
     * plugin 100, form 200 and key save give "100|200|save", and a keyless binding gives
     * "100|200|".
     */
    private static String buildDynPluginBindDedupKey(final DynPluginBind dynPluginBind) {
        return String.valueOf(dynPluginBind.getDynpluginId()) + '|'
                + (dynPluginBind.getObjecttype() == null ? "" : dynPluginBind.getObjecttype()) + '|'
                + (dynPluginBind.getOperationkey() == null ? "" : dynPluginBind.getOperationkey());
    }

    /**
     * If a bind with the same object, plugin and operation key already exists, its id is reused so
     * the save updates it instead of adding a duplicate.
     */
    private static DynPluginBind createDynPluginBind(final DynPlugin dynPlugin, final String formMetaId, final String operationKey) {
        final DynPluginBind dynPluginBind = new DynPluginBind();

        // 业务对象
        dynPluginBind.setObjecttype(formMetaId);
        // 动态插件ID
        dynPluginBind.setDynpluginId(dynPlugin.getFid());
        // 操作键
        if (operationKey != null) {
            dynPluginBind.setOperationkey(operationKey);
        }

        final List<Object> dynPluginBindIDs = DynamicPluginServiceHelper.loadDynPluginBindID(dynPluginBind);
        if (!dynPluginBindIDs.isEmpty()) {
            // Only the first matching id is used. It is read through String.valueOf and
            // Long.parseLong, so it works whether the id comes back as a number or as text.
            dynPluginBind.setFid(Long.parseLong(String.valueOf(dynPluginBindIDs.get(0))));
        }
        return dynPluginBind;
    }

    /**
     * Saves each of the eight definitions and replaces its fid with the id in the save result,
     * which the bindings need. The first failed save throws KDBizException, and the remaining
     * plugins are not saved.
     */
    private List<DynPlugin> getOrCreateDynPlugins() {
        final List<DynPlugin> dynPlugins = getDynPlugins();
        for (DynPlugin dynPlugin : dynPlugins) {
            ApiResult result = DynamicPluginServiceHelper.saveDynPlugin(dynPlugin);
            if (!result.isStatus()) {
                throw new KDBizException(ResManager.loadKDString("方案启用时后台创建操作触发动态插件失败：{0}。", "MonitorSchemeEnableOp_1", "scm-pbd-opplugin", result.getMessage()));
            }
            dynPlugin.setFid((Long) result.getData());
        }
        return dynPlugins;
    }

    /**
     * Builds a fixed set of eight definitions. Two are of type "4" on MonitorOpDynPlugin, two of
     * type "2" on MonitorBillDynPlugin and four of type "3" on MonitorListDynPlugin, each tied to
     * one event method. Only the type "4" ones are later bound per operation key.
     */
    private List<DynPlugin> getDynPlugins() {
        DynPlugin onAddValidatorsPlugin = createDynPlugin(
                "4",
                "onAddValidators",
                "kd.bos.ext.scm.dynplugin.MonitorOpDynPlugin");

        DynPlugin onPreparePropertysPlugin = createDynPlugin(
                "4",
                "onPreparePropertys",
                "kd.bos.ext.scm.dynplugin.MonitorOpDynPlugin");

        DynPlugin afterBindDataPlugin = createDynPlugin(
                "2",
                "afterBindData",
                "kd.bos.ext.scm.dynplugin.MonitorBillDynPlugin");

        DynPlugin afterDoOperationPlugin = createDynPlugin(
                "2",
                "afterDoOperation",
                "kd.bos.ext.scm.dynplugin.MonitorBillDynPlugin");

        DynPlugin beforeCreateListColumnsPlugin = createDynPlugin(
                "3",
                "beforeCreateListColumns",
                "kd.bos.ext.scm.dynplugin.MonitorListDynPlugin");

        DynPlugin beforeCreateListDataProviderPlugin = createDynPlugin(
                "3",
                "beforeCreateListDataProvider",
                "kd.bos.ext.scm.dynplugin.MonitorListDynPlugin");

        DynPlugin billListGetEntityTypePlugin = createDynPlugin(
                "3",
                "billListGetEntityType",
                "kd.bos.ext.scm.dynplugin.MonitorListDynPlugin");

        DynPlugin billListHyperLinkClickPlugin = createDynPlugin(
                "3",
                "billListHyperLinkClick",
                "kd.bos.ext.scm.dynplugin.MonitorListDynPlugin");

        return Arrays.asList(
                onAddValidatorsPlugin,
                onPreparePropertysPlugin,
                afterBindDataPlugin,
                afterDoOperationPlugin,
                beforeCreateListColumnsPlugin,
                beforeCreateListDataProviderPlugin,
                billListGetEntityTypePlugin,
                billListHyperLinkClickPlugin);
    }

    /**
     * Describes a plugin by interface type, event method and class name, with code type "0" and
     * client "1". If loadDynPluginID finds a match, its first id is preset as fid, so the save in
     * getOrCreateDynPlugins carries that id.
     */
    private DynPlugin createDynPlugin(final String interfaceType, final String eventMethod, final String className) {
        DynPlugin dynPlugin = new DynPlugin();
        // 接口类型
        dynPlugin.setInterfacetype(interfaceType);
        // 事件方法
        dynPlugin.setEventmethod(eventMethod);
        // 类名
        dynPlugin.setClassName(className);
        // 代码类型
        dynPlugin.setCodeType("0");
        // 客户端
        dynPlugin.setClient("1");

        List<Object> dynPluginIDs = DynamicPluginServiceHelper.loadDynPluginID(dynPlugin);
        if (!dynPluginIDs.isEmpty()) {
            dynPlugin.setFid((Long) dynPluginIDs.get(0));
        }
        return dynPlugin;
    }

}
