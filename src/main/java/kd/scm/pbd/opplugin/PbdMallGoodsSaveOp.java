/*
 * Saves mall goods and maps each goods' e-commerce unit name to a measurement unit. Inside the
 * transaction, unitMapping collects the distinct non-blank ecunit values, unless the
 * skip_unit_mapping option is true. doUnitMapping then looks them up in pmm_unitmapping (keyed by
 * source and unit name) and among base measurement units by name, sets unitid_id on each goods,
 * and creates pmm_unitmapping rows for pairs it has not seen. After the transaction, category,
 * brand and unit mapping helpers run, and each one is skipped when its own option is true.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.PbdMallGoodsServiceHelper;
import kd.scm.pbd.opplugin.validator.PbdMallGoodsSaveValidator;

/**
 * 电商商品保存。
 */
public final class PbdMallGoodsSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PbdMallGoodsSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ecunit");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("brandname");
        e.getFieldKeys().add("categorynumber");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("brandid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PbdMallGoodsSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // Mapping runs when the option is absent or holds any value other than a case-insensitive
        // "true"; only "true" skips it.
        if (!this.getOption().containsVariable("skip_unit_mapping") || !Boolean.parseBoolean(
            this.getOption().getVariableValue("skip_unit_mapping"))) {
            //保存前单位映射
            unitMapping(e.getDataEntities());
        }
    }

    private void unitMapping(DynamicObject[] dataEntities) {
        Set<String> ecUnitNames = new HashSet<>(16);
        String name;
        // Only the first entity's type is checked: a batch starting with pbd_mallgoods is mapped
        // as a whole. An empty array still reaches doUnitMapping with an empty name set.
        if (dataEntities.length > 0) {
            name = dataEntities[0].getDataEntityType().getName();
            if (!"pbd_mallgoods".equals(name)) {
                return;
            }
        }
        for (final DynamicObject goods : dataEntities) {
            if (!StringUtils.isBlank(goods.getString("ecunit"))) {
                ecUnitNames.add(goods.getString("ecunit"));
            }
        }
        doUnitMapping(dataEntities, ecUnitNames);
    }

    /**
     * The static lock serializes calls across all instances in one JVM. The pmm_unitmapping cache
     * is cleared before the lookups run.
     */
    private static synchronized void doUnitMapping(final DynamicObject[] dataEntities, Set<String> ecUnitNames) {
        BusinessDataServiceHelper
            .removeCache(ORM.create().newDynamicObject("pmm_unitmapping").getDynamicObjectType());
        // Keys in unitMappingMap have the form platform_ecunit, while bdUnitMap is keyed by the
        // unit name alone.
        Map<String, Long> unitMappingMap = getUnitMappingMap(ecUnitNames);
        Map<String, Long> bdUnitMap = PbdMallGoodsServiceHelper.getBdMeasureUnitsMap(ecUnitNames);
        String key;
        String platform;
        String ecunit;
        DynamicObject unitMappingInfo;
        List<DynamicObject> addUnitMappings = new ArrayList<>(16);
        Set<String> addUnitMappingKeys = new HashSet<>();
        log.info("$$$startunitMapping");
        log.info("unitMappingMap=" + SerializationUtils.toJsonString(unitMappingMap));
        log.info("bdUnitMap=" + SerializationUtils.toJsonString(bdUnitMap));
        for (final DynamicObject goods : dataEntities) {
            platform = goods.getString("source");
            ecunit = goods.getString("ecunit");
            if (!StringUtils.isBlank(ecunit)) {
                log.info("ecunit=" + ecunit);
                // For example, source s1 with ecunit box gives the key s1_box, the same form that
                // getUnitMappingMap builds.
                key = platform + "_" + ecunit;
                // 取不到单位映射信息
                if (null == unitMappingMap.get(key)) {
                    if (null != bdUnitMap.get(ecunit)) {
                        goods.set("unitid_id", bdUnitMap.get(ecunit));
                        log.info("unitid_id=" + bdUnitMap.get(ecunit));
                    }
                    if (addUnitMappingKeys.add(key)) {
                        unitMappingInfo = newUnitMappingInfo(goods);
                        // A new row starts with mappingresult "2" from newUnitMappingInfo. It
                        // becomes "1", with its unit filled, when a base unit of that name was
                        // found.
                        if (null != bdUnitMap.get(ecunit)) {
                            unitMappingInfo.set("unit", bdUnitMap.get(ecunit));
                            unitMappingInfo.set("mappingresult", "1");
                        }
                        addUnitMappings.add(unitMappingInfo);
                    }
                } else {
                    // A stored unit of 0 (a row without a unit) falls back to the base unit by
                    // name. Otherwise the mapped unit id is used.
                    long unitId = unitMappingMap.get(key);
                    if (0L == unitId) {
                        if (null != bdUnitMap.get(ecunit)) {
                            goods.set("unitid_id", bdUnitMap.get(ecunit));
                            log.info("unitid_id=" + bdUnitMap.get(ecunit));
                        }
                    } else {
                        goods.set("unitid_id", unitId);
                        log.info("unitid_id=" + unitId);
                    }
                }
            }
        }
        // All queued mapping rows are saved in one batch, and only if any were queued.
        if (addUnitMappings.size() > 0) {
            SaveServiceHelper.save(addUnitMappings.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The new row copies ecunit and source from the goods, is enabled with status C, and records
     * the current user and time as creator and modifier.
     */
    private static DynamicObject newUnitMappingInfo(final DynamicObject goods) {
        DynamicObject unitMappingInfo = ORM.create().newDynamicObject("pmm_unitmapping");
        unitMappingInfo.set("ecunit",
            goods.getString("ecunit"));
        unitMappingInfo.set("platform",
            goods.getString("source"));
        // 系统默认使用ecunit作为名称
        unitMappingInfo.set("name",
            goods.getString("ecunit"));
        unitMappingInfo.set("mappingresult", "2");
        unitMappingInfo.set("creator", RequestContext.get().getCurrUserId());
        unitMappingInfo.set("modifier", RequestContext.get().getCurrUserId());
        unitMappingInfo.set("createtime", TimeServiceHelper.now());
        unitMappingInfo.set("modifytime", TimeServiceHelper.now());
        unitMappingInfo.set("enable", "1");
        unitMappingInfo.set("status", "C");
        return unitMappingInfo;
    }

    /**
     * If several rows share a platform and ecunit, the one read last overwrites the earlier ones
     * in the map.
     */
    private static Map<String, Long> getUnitMappingMap(Set<String> ecUnitNames) {
        Map<String, Long> unitMappingMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("ecunit", "in", ecUnitNames);
        DynamicObjectCollection unitMappingRows = QueryServiceHelper.query("pmm_unitmapping",
            "ecunit,platform,unit",
            qFilter.toArray());
        for (DynamicObject row : unitMappingRows) {
            unitMappingMap.put(
                row.getString("platform") + "_" + row
                    .getString("ecunit"),
                row.getLong("unit"));
        }
        return unitMappingMap;
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // Each post-save mapping has its own skip option. skip_unit_mapping also controls the
        // pre-save unit mapping in beginOperationTransaction.
        if (!this.getOption().containsVariable("skip_category_mapping") || !Boolean.parseBoolean(
            this.getOption().getVariableValue("skip_category_mapping"))) {
            PbdMallGoodsServiceHelper.categoryMapping(e.getDataEntities());
        }
        if (!this.getOption().containsVariable("skip_brand_mapping") || !Boolean.parseBoolean(
            this.getOption().getVariableValue("skip_brand_mapping"))) {
            PbdMallGoodsServiceHelper.brandMapping(e.getDataEntities());
        }
        if (!this.getOption().containsVariable("skip_unit_mapping") || !Boolean.parseBoolean(
            this.getOption().getVariableValue("skip_unit_mapping"))) {
            PbdMallGoodsServiceHelper.unitAutoCreateAndMapping(e.getDataEntities());
        }
    }
}
