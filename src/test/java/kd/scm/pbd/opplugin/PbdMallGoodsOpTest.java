/*
 * Checks two saves. The pbd_mallgoods save maps each goods record's e-commerce unit, category
 * number and brand name to local records through per-platform mapping tables. The
 * pbd_mallgoodsstatus save derives a mall status from product audits and an app parameter. Tests
 * seed the Store with putMappings or saveStatuses, run the save through OperationServiceHelper and
 * query the results with load and one. Every test starts from an empty Store, and
 * skipOptionsSkipOnlyWhenTrue clears and reseeds it again midway.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class PbdMallGoodsOpTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    private static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /**
     * Loads all records of the entity whose field equals value; the filter field doubles as the
     * selected property.
     */
    private static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, field, new QFilter(field, "=", value).toArray());
    }

    /**
     * Fails the test, naming entity and filter, unless exactly one record matches.
     */
    private static DynamicObject one(String entity, String field, Object value) {
        DynamicObject[] found = load(entity, field, value);
        assertEquals(1, found.length, entity + " " + field + "=" + value);
        return found[0];
    }

    /**
     * Builds goods G0, G1, ... from source/unit pairs; categories and brands alternate by index,
     * so G0 and G2 get C0 and B0, G1 and G3 get C1 and B1, and an unpaired trailing argument is
     * dropped by the integer division.
     */
    private static DynamicObject[] goods(String... sourceAndUnit) {
        DynamicObject[] goods = new DynamicObject[sourceAndUnit.length / 2];
        for (int i = 0; i < goods.length; i++) {
            goods[i] = record("pbd_mallgoods", "number", "G" + i, "source", sourceAndUnit[2 * i],
                "ecunit", sourceAndUnit[2 * i + 1], "categorynumber", "C" + i % 2, "brandname", "B" + i % 2);
        }
        return goods;
    }

    /**
     * Copies each map entry into an operate variable, so Map.of() means a save with no variables.
     */
    private static OperationResult saveGoods(DynamicObject[] goods, Map<String, String> options) {
        OperateOption option = OperateOption.create();
        options.forEach(option::setVariableValue);
        return OperationServiceHelper.executeOperate("save", "pbd_mallgoods", goods, option);
    }

    /**
     * JD maps unit bag to measure unit 501 named box and leaves crate with unit 0; JD maps only
     * category C0 (group 611) and brand B1 (brand 711); brand B0 is mapped only for TM.
     */
    private static void putMappings() {
        Store.save(record("bd_measureunits", "id", 501L, "name", "box"),
            record("pmm_unitmapping", "id", 511L, "platform", "JD", "ecunit", "bag", "unit", 501L),
            record("pmm_unitmapping", "id", 512L, "platform", "JD", "ecunit", "crate", "unit", 0L),
            record("pmm_categorymapping", "id", 601L, "platform", "JD", "categorynumber", "C0", "group", 611L),
            record("pmm_brandmapping", "id", 701L, "platform", "JD", "brandname", "B1", "brand", 711L),
            record("pmm_brandmapping", "id", 702L, "platform", "TM", "brandname", "B0", "brand", 712L));
    }

    @Test
    void goodsSaveMapsUnitsCategoriesAndBrands() {
        putMappings();
        // G0 and G1 use box, which has no mapping but matches unit 501 by name; G2 uses mapped
        // bag; G3 uses crate, whose mapping has no unit.
        DynamicObject[] goods = goods("JD", "box", "JD", "box", "JD", "bag", "JD", "crate");
        OperationResult result = saveGoods(goods, Map.of());

        assertTrue(result.isSuccess());
        assertEquals(4, result.getSuccessPkIds().size());
        // A new JD mapping for box is expected, pointing at 501 with mappingresult 1.
        DynamicObject newBoxMapping = one("pmm_unitmapping", "ecunit", "box");
        assertEquals(501L, newBoxMapping.getLong("unit"));
        assertEquals("1", newBoxMapping.getString("mappingresult"));
        // For crate, a measure unit of that name is created and the existing mapping 512 is filled
        // in rather than duplicated.
        long crateId = one("bd_measureunits", "name", "crate").getLong("id");
        DynamicObject crateMapping = one("pmm_unitmapping", "ecunit", "crate");
        assertEquals(512L, crateMapping.getLong("id"));
        assertEquals(crateId, crateMapping.getLong("unit"));
        assertEquals("1", crateMapping.getString("mappingresult"));
        // Expected per goods: box, box and bag resolve to 501 and crate to the new unit; group 611
        // only for C0; brand 711 only for B1, since B0 has a TM mapping but none for JD.
        long[] units = {501L, 501L, 501L, crateId};
        long[] groups = {611L, 0L, 611L, 0L};
        long[] brands = {0L, 711L, 0L, 711L};
        for (int i = 0; i < goods.length; i++) {
            DynamicObject stored = one("pbd_mallgoods", "id", goods[i].getPkValue());
            assertEquals(units[i], stored.getLong("unitid"), "unit of G" + i);
            assertEquals(groups[i], stored.getLong("group"), "group of G" + i);
            assertEquals(brands[i], stored.getLong("brandid"), "brand of G" + i);
        }
        // Unmatched category C1 gets a new JD mapping row with mappingresult 2.
        DynamicObject unmappedCategory = one("pmm_categorymapping", "categorynumber", "C1");
        assertEquals("JD", unmappedCategory.getString("platform"));
        assertEquals("2", unmappedCategory.getString("mappingresult"));
        // B0 now has two mappings: the seeded TM row and a new JD row.
        assertEquals(2, load("pmm_brandmapping", "brandname", "B0").length);
        // The JD unit mappings are bag, crate and one new box row, so the two box goods share a
        // single mapping.
        assertEquals(3, load("pmm_unitmapping", "platform", "JD").length);
    }

    @Test
    void goodsOfTwoPlatformsFailTogether() {
        // G0 comes from JD and G1 from TM; the save fails as a whole, writing neither goods nor
        // the box mapping.
        OperationResult result = saveGoods(goods("JD", "box", "TM", "box"), Map.of());

        assertFalse(result.isSuccess());
        assertEquals(0, load("pbd_mallgoods", "number", "G0").length);
        assertEquals(0, load("pmm_unitmapping", "ecunit", "box").length);
    }

    @Test
    void skipOptionsSkipOnlyWhenTrue() {
        putMappings();
        DynamicObject[] goods = goods("JD", "box", "JD", "pallet");
        // TRUE and true both switch off their mapping step, while yes leaves unit mapping on.
        assertTrue(saveGoods(goods, Map.of("skip_category_mapping", "TRUE", "skip_brand_mapping", "true",
            "skip_unit_mapping", "yes")).isSuccess());
        // Unit mapping still ran: G0's box resolves to 501 and the unknown pallet gets a new
        // measure unit.
        assertEquals(501L, one("pbd_mallgoods", "number", "G0").getLong("unitid"));
        assertEquals(1, load("bd_measureunits", "name", "pallet").length);
        // Category and brand steps were skipped, so the seeded C0 and B1 mappings are not applied
        // and no C1 mapping is added, leaving only the seeded JD row.
        assertEquals(0L, one("pbd_mallgoods", "number", "G0").getLong("group"));
        assertEquals(0L, one("pbd_mallgoods", "number", "G1").getLong("brandid"));
        assertEquals(1, load("pmm_categorymapping", "platform", "JD").length);

        Store.clear();
        putMappings();
        // Second round on a freshly seeded Store: skipping units leaves unitid 0 and creates
        // neither the pallet unit nor a box mapping, while category mapping still gives 611.
        assertTrue(saveGoods(goods("JD", "box", "JD", "pallet"), Map.of("skip_unit_mapping", "true")).isSuccess());
        assertEquals(0L, one("pbd_mallgoods", "number", "G0").getLong("unitid"));
        assertEquals(0, load("bd_measureunits", "name", "pallet").length);
        assertEquals(0, load("pmm_unitmapping", "ecunit", "box").length);
        assertEquals(611L, one("pbd_mallgoods", "number", "G0").getLong("group"));
    }

    /**
     * Builds a product audit header with billstatus, biztype and audit date plus one entry per
     * goods id, each given the header as parent.
     */
    private static DynamicObject audit(String billstatus, String biztype, String auditdate, long... goodsIds) {
        DynamicObject audit = record("pmm_ecprodaudit", "billstatus", billstatus, "biztype", biztype,
            "auditdate", auditdate);
        DynamicObjectCollection entries = audit.getDynamicObjectCollection("entryentity");
        for (long goodsId : goodsIds) {
            DynamicObject entry = record("entryentity", "goods", goodsId);
            entry.setParent(audit);
            entries.add(entry);
        }
        return audit;
    }

    /**
     * Seeds goods 11 to 14. Audits in billstatus C with biztype 1 cover 11, 12 and 13; 12 also has
     * a later C audit with biztype 2 and a still later B audit, and 14 has none. Rule logs 31 and
     * 32 are in status A for goods 12 and 13, and 33 is in B for 13. Bills S11 to S14 are then
     * saved, S11 with ecstatus 0 and the rest with 1.
     */
    private static OperationResult saveStatuses() {
        for (long id = 11; id <= 14; id++) {
            Store.save(record("pbd_mallgoods", "id", id, "number", "G" + id));
        }
        Store.save(audit("C", "1", "2024-01-01", 11L, 12L), audit("C", "2", "2024-02-01", 12L),
            audit("B", "1", "2024-03-01", 12L), audit("C", "1", "2024-01-15", 13L),
            record("pmm_goodsrulelog", "id", 31L, "goodsid", 12L, "dealstatus", "A"),
            record("pmm_goodsrulelog", "id", 32L, "goodsid", 13L, "dealstatus", "A"),
            record("pmm_goodsrulelog", "id", 33L, "goodsid", 13L, "dealstatus", "B"));
        DynamicObject[] bills = new DynamicObject[4];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = record("pbd_mallgoodsstatus", "number", "S" + (11 + i), "mallgoods", 11L + i,
                "ecstatus", i == 0 ? "0" : "1");
        }
        return OperationServiceHelper.executeOperate("save", "pbd_mallgoodsstatus", bills, OperateOption.create());
    }

    @Test
    void statusSaveDerivesMallStatusLinksGoodsAndVoidsLogs() {
        // Sets the app parameter mallstatus_eq_ecstatus to true for the app id given here.
        AppParam appParam = new AppParam();
        appParam.setAppId("UUPIH+47DAK");
        SystemParamServiceHelper.saveAppParameter(appParam, Map.of("mallstatus_eq_ecstatus", true));
        OperationResult result = saveStatuses();

        assertTrue(result.isSuccess());
        // Expected mall status: S11 0 as its ecstatus; S12 0 despite ecstatus 1; S13 1; S14, with
        // no audit, 1 as its ecstatus.
        String[] mallstatus = {"0", "0", "1", "1"};
        for (int i = 0; i < mallstatus.length; i++) {
            DynamicObject bill = one("pbd_mallgoodsstatus", "number", "S" + (11 + i));
            assertEquals(mallstatus[i], bill.getString("mallstatus"), "bill S" + (11 + i));
            // Each goods record gets its own status bill as statusinfo.
            assertEquals(bill.getPkValue(), one("pbd_mallgoods", "id", 11L + i).get("statusinfo.id"));
        }
        // Logs 31 and 32, both in status A, move to C with a remark; 31 of goods 12 contains 下架
        // and 32 of goods 13 contains 调整.
        DynamicObject delisted = one("pmm_goodsrulelog", "id", 31L);
        DynamicObject adjusted = one("pmm_goodsrulelog", "id", 32L);
        assertEquals("C", delisted.getString("dealstatus"));
        assertEquals("C", adjusted.getString("dealstatus"));
        assertTrue(delisted.getString("remark").contains("下架"));
        assertTrue(adjusted.getString("remark").contains("调整"));
        // Log 33 was already B and stays unchanged.
        assertEquals("B", one("pmm_goodsrulelog", "id", 33L).getString("dealstatus"));
    }

    @Test
    void statusWithoutAuditIsOffSaleWhenParameterUnset() {
        // Without the parameter, S14 with no audit gets 0 although its ecstatus is 1, while
        // audited S13 still gets 1.
        assertTrue(saveStatuses().isSuccess());
        assertEquals("0", one("pbd_mallgoodsstatus", "number", "S14").getString("mallstatus"));
        assertEquals("1", one("pbd_mallgoodsstatus", "number", "S13").getString("mallstatus"));
    }
}
