package kd.scm.pbd.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电商商品映射
 */
public class PbdMallGoodsServiceHelper {

    public static Map<String, Long> getBdMeasureUnitsMap(Set<String> unitNames) {
        Map<String, Long> unitMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunits", "id,name",
            new QFilter("name", "in", unitNames).toArray())) {
            unitMap.put(row.getString("name"), row.getLong("id"));
        }
        return unitMap;
    }

    public static void categoryMapping(DynamicObject[] goods) {
        mapping(goods, "pmm_categorymapping", "categorynumber", "group", "group");
    }

    public static void brandMapping(DynamicObject[] goods) {
        mapping(goods, "pmm_brandmapping", "brandname", "brand", "brandid");
    }

    /**
     * 按平台和电商值取映射：有映射值的取映射值，没有映射记录的新增一条未映射记录
     */
    private static void mapping(DynamicObject[] goods, String mappingEntity, String ecField, String mappedField,
        String goodsField) {
        List<String> ecValues = new ArrayList<>(goods.length);
        for (DynamicObject info : goods) {
            if (!StringUtils.isBlank(info.getString(ecField))) {
                ecValues.add(info.getString(ecField));
            }
        }
        if (ecValues.isEmpty()) {
            return;
        }
        Map<String, Long> mappingMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(mappingEntity, "platform," + ecField + "," + mappedField,
            new QFilter(ecField, "in", ecValues).toArray())) {
            mappingMap.put(row.getString("platform") + "_" + row.getString(ecField), row.getLong(mappedField));
        }
        List<DynamicObject> addMappings = new ArrayList<>(16);
        List<DynamicObject> changedGoods = new ArrayList<>(16);
        for (DynamicObject info : goods) {
            String ecValue = info.getString(ecField);
            if (StringUtils.isBlank(ecValue)) {
                continue;
            }
            String key = info.getString("source") + "_" + ecValue;
            Long mappedId = mappingMap.get(key);
            if (null == mappedId) {
                DynamicObject mappingInfo = ORM.create().newDynamicObject(mappingEntity);
                mappingInfo.set("platform", info.getString("source"));
                mappingInfo.set(ecField, ecValue);
                mappingInfo.set("name", ecValue);
                mappingInfo.set("mappingresult", "2");
                mappingInfo.set("enable", "1");
                mappingInfo.set("status", "C");
                addMappings.add(mappingInfo);
                mappingMap.put(key, 0L);
            } else if (0L != mappedId && mappedId != info.getLong(goodsField)) {
                info.set(goodsField + "_id", mappedId);
                changedGoods.add(info);
            }
        }
        if (addMappings.size() > 0) {
            SaveServiceHelper.save(addMappings.toArray(new DynamicObject[0]));
        }
        if (changedGoods.size() > 0) {
            SaveServiceHelper.save(changedGoods.toArray(new DynamicObject[0]));
        }
    }

    public static void unitAutoCreateAndMapping(DynamicObject[] goods) {
        Map<String, List<DynamicObject>> unitName2Goods = new HashMap<>(16);
        for (DynamicObject info : goods) {
            String ecunit = info.getString("ecunit");
            if (!StringUtils.isBlank(ecunit) && 0L == info.getLong("unitid")) {
                unitName2Goods.computeIfAbsent(ecunit, k -> new ArrayList<>()).add(info);
            }
        }
        if (unitName2Goods.isEmpty()) {
            return;
        }
        List<DynamicObject> units = new ArrayList<>(unitName2Goods.size());
        for (String ecunit : unitName2Goods.keySet()) {
            DynamicObject unit = ORM.create().newDynamicObject("bd_measureunits");
            unit.set("number", ecunit);
            unit.set("name", ecunit);
            unit.set("enable", "1");
            unit.set("status", "C");
            units.add(unit);
        }
        List<DynamicObject> changedGoods = new ArrayList<>(16);
        Map<String, Long> platformUnitIdMap = new HashMap<>(16);
        for (DynamicObject unit : SaveServiceHelper.save(units.toArray(new DynamicObject[0]))) {
            for (DynamicObject info : unitName2Goods.get(unit.getString("name"))) {
                info.set("unitid_id", unit.getLong("id"));
                changedGoods.add(info);
                platformUnitIdMap.put(info.getString("source") + "_" + unit.getString("name"), unit.getLong("id"));
            }
        }
        List<DynamicObject> unitMappings = new ArrayList<>(16);
        for (DynamicObject mappingInfo : BusinessDataServiceHelper.load("pmm_unitmapping", "ecunit,platform,unit,mappingresult",
            new QFilter("ecunit", "in", unitName2Goods.keySet()).toArray())) {
            Long unitId = platformUnitIdMap.get(mappingInfo.getString("platform") + "_" + mappingInfo.getString("ecunit"));
            if (null != unitId) {
                mappingInfo.set("unit", unitId);
                mappingInfo.set("mappingresult", "1");
                unitMappings.add(mappingInfo);
            }
        }
        if (unitMappings.size() > 0) {
            SaveServiceHelper.save(unitMappings.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(changedGoods.toArray(new DynamicObject[0]));
    }
}
