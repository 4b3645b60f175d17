/*
 * Covers save, submit, audit, confirm, enable, disable, debug, delete and savetomock on many pbd
 * entities. Each is checked by the validation messages it reports and by what ends up in the
 * Store. Records are built with rec and rows, run takes either records or primary keys, and errors
 * renders each reported problem as "pk message". values reads one field from every stored record
 * of an entity. The Store is emptied before each test, so every seeded record comes from the test
 * itself.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PbdRecordOpsTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /** A record from name/value pairs; an array of records becomes an entry collection. */
    static DynamicObject rec(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof DynamicObject[]) {
                for (DynamicObject row : (DynamicObject[]) kv[i + 1]) {
                    row.setParent(obj);
                    obj.getDynamicObjectCollection((String) kv[i]).add(row);
                }
            } else {
                obj.set((String) kv[i], kv[i + 1]);
            }
        }
        return obj;
    }

    /**
     * Wraps rows in an array so that rec, receiving it as one value, adds them as entry rows
     * instead of setting a plain field.
     */
    static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    /**
     * Data may be records or bare primary keys, as the disable, debug and delete calls show; an
     * empty operate option is always passed.
     */
    static OperationResult run(String op, String entity, Object... data) {
        return OperationServiceHelper.executeOperate(op, entity, data, OperateOption.create());
    }

    /**
     * Lists every error and validation info as its primary key, a space and its message, in
     * reported order.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getPkValue() + " " + info.getMessage()).toList();
    }

    /**
     * Loads every stored record of the entity with no filter and returns the field's values in
     * load order, which the tests compare as lists.
     */
    static List<Object> values(String entity, String field) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, field, null)).map(obj -> obj.get(field)).toList();
    }

    @Test
    void riskLevelScoreSaveRejectsRangesStartingAboveZero() {
        // Record 1's lowest bound is 5, not 0, so it is rejected; record 2 includes 0 and is
        // accepted even though its bounds are listed out of order.
        OperationResult result = run("save", "pbd_risklevelscore",
                rec("pbd_risklevelscore", "id", 1L, "entryentity", rows(rec("e", "valuefrom", 10), rec("e", "valuefrom", 5))),
                rec("pbd_risklevelscore", "id", 2L, "status", "A", "entryentity", rows(rec("e", "valuefrom", 50), rec("e", "valuefrom", 0))));

        assertEquals(List.of("1 得分范围覆盖不完整，请重新设置。"), errors(result));
        // Only record 2 is stored, and its status A is expected to become C.
        assertEquals(List.of("C"), values("pbd_risklevelscore", "status"));
    }

    @Test
    void billFieldMappingEnableThenDisable() {
        // Enable flips isenable from false to true; disable is then given just the primary key 1.
        run("enable", "pbd_billfieldmapping", rec("pbd_billfieldmapping", "id", 1L, "isenable", false));
        assertEquals(List.of(true), values("pbd_billfieldmapping", "isenable"));
        run("disable", "pbd_billfieldmapping", 1L);
        assertEquals(List.of(false), values("pbd_billfieldmapping", "isenable"));
    }

    @Test
    void apiLogSaveToMockMakesOneMockRecordPerLog() {
        // The first log holds its API as a record with id 7, the second as the bare id 8; both end
        // up as extsysapi_id.
        run("savetomock", "pbd_apilog",
                rec("pbd_apilog", "extsysapi", rec("", "id", 7L), "params", "params1", "result", "result1", "params_tag", "params_tag1", "result_tag", "result_tag1"),
                rec("pbd_apilog", "extsysapi", 8L, "params", "params2", "result", "result2", "params_tag", "params_tag2", "result_tag", "result_tag2"));

        assertEquals(List.of(7L, 8L), values("pbd_apimockdata", "extsysapi_id"));
        for (String field : new String[]{"params", "result", "params_tag", "result_tag"}) {
            // field + 1 builds the expected text, such as params1, so each mock record copies all
            // four fields of its own log.
            assertEquals(List.of(field + 1, field + 2), values("pbd_apimockdata", field));
        }
    }

    @Test
    void extSysApiDebugFlipsAndFlipsBack() {
        Store.save(rec("pbd_extsysapi", "id", 1L, "isdebug", false), rec("pbd_extsysapi", "id", 2L, "isdebug", true));
        // Debug inverts isdebug per record, so a second run restores the seeded values.
        run("debug", "pbd_extsysapi", 1L, 2L);
        assertEquals(List.of(true, false), values("pbd_extsysapi", "isdebug"));
        run("debug", "pbd_extsysapi", 1L, 2L);
        assertEquals(List.of(false, true), values("pbd_extsysapi", "isdebug"));
    }

    @Test
    void indicatorSaveChecksNumberFormat() {
        // a1_b starts with a letter and passes; 1ab starts with a digit and a-b contains a hyphen,
        // and both get the same message.
        OperationResult result = run("save", "pbd_indicator", rec("pbd_indicator", "id", 1L, "number", "a1_b"),
                rec("pbd_indicator", "id", 2L, "number", "1ab"), rec("pbd_indicator", "id", 3L, "number", "a-b"));

        String message = "指标编码必须以英文字符开头，后续可包含英文字符和下划线。";
        assertEquals(List.of("2 " + message, "3 " + message), errors(result));
        assertEquals(List.of("a1_b"), values("pbd_indicator", "number"));
    }

    @Test
    void dimensionSaveNeedsEntryRows() {
        // Record 1 has a single empty entry row, which is enough; record 2 has none.
        OperationResult result = run("save", "pbd_dimension", rec("pbd_dimension", "id", 1L, "entryentity", rows(rec("e"))),
                rec("pbd_dimension", "id", 2L));

        assertEquals(List.of("2 请至少维护一行分录。"), errors(result));
        assertEquals(List.of(1L), values("pbd_dimension", "id"));
    }

    /**
     * Confirms setting 1 with the given restriction and one entry per address id, returning its
     * errors.
     */
    private static List<String> confirmRegions(String restriction, long... addresses) {
        DynamicObject setting = rec("pbd_goodsregionsetting", "id", 1L, "regionrestriction", restriction);
        for (long address : addresses) {
            setting.getDynamicObjectCollection("entryentity").addNew().set("address", address);
        }
        return errors(run("confirm", "pbd_goodsregionsetting", setting));
    }

    @Test
    void goodsRegionConfirmChecksRepeatsLeavesAndNesting() {
        Object[] regions = {1L, "001", 1, 2L, "001.01", 2, 3L, "001.01.02", 3, 4L, "001.01.02.03", 4, 5L, "00123.01.05", 3, 7L, "002", 1, 8L, "001.01.021", 3};
        for (int i = 0; i < regions.length; i += 3) {
            Store.save(rec("bd_admindivision", "id", regions[i], "longnumber", regions[i + 1], "level", regions[i + 2]));
        }

        // Under restriction 2, address 2 chosen twice is a repeat.
        assertEquals(List.of("1 存在重复区域，请重新选择。"), confirmRegions("2", 2, 7, 2));
        // Both 4 and 5 are expected to be rejected as last-level addresses.
        assertEquals(List.of("1 不支持选择末级地址，请重新选择。"), confirmRegions("2", 4));
        assertEquals(List.of("1 不支持选择末级地址，请重新选择。"), confirmRegions("2", 5));
        // 1 and its descendant 3 are mutually exclusive.
        assertEquals(List.of("1 存在区域互斥，请重新选择。"), confirmRegions("2", 1, 3));
        // 3 and 8 pass: 001.01.021 begins with the text 001.01.02 but is not below it in the
        // dotted path.
        assertEquals(List.of(), confirmRegions("2", 3, 8));
        // Under restriction 1 the same kinds of repeat and leaf choices raise nothing.
        assertEquals(List.of(), confirmRegions("1", 1, 1, 4));
        // Each setting is checked on its own: only setting 12, with restriction 2, reports the
        // leaf address.
        assertEquals(List.of("12 不支持选择末级地址，请重新选择。"), errors(run("confirm", "pbd_goodsregionsetting",
                rec("pbd_goodsregionsetting", "id", 11L, "regionrestriction", "1", "entryentity", rows(rec("e", "address", 4L))),
                rec("pbd_goodsregionsetting", "id", 12L, "regionrestriction", "2", "entryentity", rows(rec("e", "address", 4L))))));
    }

    /**
     * Source entry row whose source entity is a reference by id, holding the given target rows.
     */
    private static DynamicObject link(String source, DynamicObject... targets) {
        return rec("entryentity", "sourceentity", rec("", "id", source), "targetentryentity", targets);
    }

    /**
     * Target row with its seq, a target entity referenced by id and the link config text.
     */
    private static DynamicObject target(int seq, String entity, String config) {
        return rec("t", "seq", seq, "targetentity", rec("", "id", entity), "executelinkconfig", config);
    }

    @Test
    void billRelationSaveChecksEachSourceRow() {
        String ok = "{\"sourceEntry\":\"a\",\"targetEntry\":\"b\"}";
        // Entry-level matching: po's targets carry both sourceEntry and targetEntry, while pr's
        // first target lacks targetEntry, its second has no config and only its third is complete.
        DynamicObject byEntry = rec("pbd_billrelation", "id", 1L, "isentrydim", true, "entryentity", rows(
                link("po", target(1, "pr", ok), target(2, "po", ok)),
                link("pr", target(1, "a", "{\"sourceEntry\":\"a\"}"), target(2, "b", ""), target(3, "c", ok))));
        // Without isentrydim, an empty config is accepted.
        DynamicObject byBill = rec("pbd_billrelation", "id", 2L, "entryentity", rows(link("po", target(1, "pr", ""))));

        OperationResult result = run("save", "pbd_billrelation", byEntry, byBill);

        // Record 1 gets an error naming po followed by a line separator and a rule error listing
        // 1、2; only record 2 is stored.
        assertEquals(List.of("1 po" + System.lineSeparator(),
                "1 以下行的配置不满足按照行匹配规则，请重新配置规则或者取消“是否分录匹配”。1、2"), errors(result));
        assertEquals(List.of(2L), values("pbd_billrelation", "id"));
    }

    @Test
    void supplierTplSubmitReportsIncompleteAptitudeRows() {
        // Rows 2 and 3 of template 1 miss the company type or the aptitude type; template 2's only
        // row is complete.
        OperationResult result = run("submit", "pbd_suppliertpl",
                rec("pbd_suppliertpl", "id", 1L, "entry_aptitude", rows(rec("a", "companytype", "1", "aptitudetype1", "A1"),
                        rec("a", "companytype", "", "aptitudetype1", "A2"), rec("a", "companytype", "2"))),
                rec("pbd_suppliertpl", "id", 2L, "entry_aptitude", rows(rec("a", "companytype", "1", "aptitudetype1", "A1"))));

        // One message per template lists all bad rows joined by 、, and only template 2 is
        // submitted, reaching status B.
        assertEquals(List.of("1 资质分录第2、3行的公司类型、资质类型为必录项，请录入。"), errors(result));
        assertEquals(List.of("B"), values("pbd_suppliertpl", "status"));
    }

    @Test
    void serviceSaveDropsStaleRuleConfigsAndDeleteDropsAll() {
        // id / 10 gives the owning bill: 11, 12 and 13 belong to service 1, 21 to service 2, 31 to
        // service 3.
        for (long id : new long[]{11, 12, 13, 21, 31}) {
            Store.save(rec("pbd_service_rule_config", "id", id, "billid", id / 10));
        }
        DynamicObject service = rec("pbd_service", "id", 1L, "apiassosettingentity", rows(rec("s", "id", 11L), rec("s", "id", 13L)));

        // Service 1 keeps only its entry ids 11 and 13, so config 12 is dropped; service 2 has no
        // entries, so 21 goes too; 31 belongs to neither saved service.
        run("save", "pbd_service", service, rec("pbd_service", "id", 2L));
        assertEquals(List.of(11L, 13L, 31L), values("pbd_service_rule_config", "id"));
        // Deleting services 1 and 2 removes their remaining configs and leaves 31.
        run("delete", "pbd_service", 1L, 2L);
        assertEquals(List.of(31L), values("pbd_service_rule_config", "id"));
    }

    private static DynamicObject market(long id, String priceModel, String source, String status, DynamicObject... markets) {
        return rec("pbd_commodity_market", "id", id, "number", "CM-" + id, "price_model", priceModel, "datasource", source, "status", status,
                "marketentry", markets);
    }

    @Test
    void commodityMarketSubmitNeedsMarketsAndOneRecordPerPriceModelAndSource() {
        // Stored market 1 is mysteel with price model 1 in status B; market 2 is smm with price
        // model 1 in status A.
        Store.save(market(1, "1", "mysteel", "B", rec("m")), market(2, "1", "smm", "A", rec("m")));

        // 3 repeats market 1's model and source; 4 uses model 2 without market rows; 5 repeats
        // market 2's model and source; market 1 is resubmitted as itself.
        OperationResult result = run("submit", "pbd_commodity_market", market(3, "1", "mysteel", "A", rec("m")),
                market(4, "2", "mysteel", "A"), market(5, "1", "smm", "A", rec("m")), market(1, "1", "mysteel", "B", rec("m")));

        // 3 is rejected under the source's display name and 4 for lacking markets; 5 passes
        // although record 2 shares its model and source, and resubmitted 1 does not clash with
        // itself.
        assertEquals(List.of("3 '我的钢铁网'已存在市场配置信息，请在原单据上修改", "4 请配置所需市场数据"), errors(result));
        assertEquals(List.of(5L, 1L), result.getSuccessPkIds());
    }

    /**
     * Builds a material rule in status B whose material is a reference holding the number and the
     * name Mat plus that number, with the given mapping rows.
     */
    private static DynamicObject material(long id, String materialNumber, String source, DynamicObject... mapping) {
        return rec("pbd_commodity_material", "id", id, "number", "CMM-" + id, "status", "B", "datasource", source,
                "material", rec("bd_material", "number", materialNumber, "name", "Mat " + materialNumber), "material_mapping", mapping);
    }

    @Test
    void commodityMaterialSubmitChecksRequiredFieldsAndDuplicates() {
        DynamicObject map = rec("m", "category", 1L, "category_value", 2L);
        // Stored rule 1 already covers MAT-1 from mysteel.
        Store.save(material(1, "MAT-1", "mysteel", map));

        // 2 repeats rule 1; 3 has no material number, an empty source and no mapping; 4 uses MAT-1
        // from smm.
        OperationResult result = run("submit", "pbd_commodity_material", material(2, "MAT-1", "mysteel", map),
                material(3, null, ""), material(4, "MAT-1", "smm", map));

        // 2 is reported by material name; 3 gets the mapping, number and source errors in that
        // order; only 4 succeeds, its source being different.
        assertEquals(List.of("2 物料Mat MAT-1已维护映射规则，请在原单据上修改", "3 请选择匹配项和匹配值", "3 物料编号不能为空",
                "3 数据源不能为空"), errors(result));
        assertEquals(List.of(4L), result.getSuccessPkIds());
    }

    /**
     * Mapping row whose category and value are references identified by number.
     */
    private static DynamicObject mapping(String category, String value) {
        return rec("m", "category", rec("c", "number", category), "category_value", rec("v", "number", value));
    }

    @Test
    void commodityMaterialAuditSetsMatchingIndexCodes() {
        // Index 601 is mysteel RED L, 602 is mysteel RED M, and 603 is smm RED L.
        Store.save(rec("pbd_commodity_index", "id", 601L, "source_name", "mysteel", "color", "RED", "size", "L"),
                rec("pbd_commodity_index", "id", 602L, "source_name", "mysteel", "color", "RED", "size", "M"),
                rec("pbd_commodity_index", "id", 603L, "source_name", "smm", "color", "RED", "size", "L"));
        DynamicObject unmatched = material(2, "MAT-2", "smm", mapping("Color", "BLUE"));
        DynamicObject unmapped = material(3, "MAT-3", "smm");
        // Both smm rules start with index code 603 already present.
        unmatched.getDynamicObjectCollection("material_index_codes").addNew().set("indexcode", 603L);
        unmapped.getDynamicObjectCollection("material_index_codes").addNew().set("indexcode", 603L);

        // Rule 1 maps Color RED and Size L for mysteel, which only 601 meets; 602 differs in size
        // and 603 in source.
        assertTrue(run("audit", "pbd_commodity_material", material(1, "MAT-1", "mysteel", mapping("Color", "RED"), mapping("Size", "L")),
                unmatched, unmapped).isSuccess());

        String codes = "id,status,material_index_codes.indexcode";
        // All three reach status C: rule 1 gets 601, the unmatched rule loses 603 to an empty
        // code, and the rule without mappings keeps 603.
        assertEquals(List.of("1C601", "2Cnull", "3C603"), QueryServiceHelper.query("pbd_commodity_material", codes, null).stream()
                .map(row -> row.getString("id") + row.getString("status") + row.getString("material_index_codes.indexcode")).toList());
    }
}
