/*
 * Exercises the cost model's save, submit and audit operations and the quotation bill's save.
 * savedModel builds a five-row tree, lets each test alter it, saves it and reloads it, so later
 * operations start from what save stored and computed. The submit tests push one fault at a time
 * through a fresh model, each expected to fail with its own message and leave status "A". The
 * quotation tests build a bill from a saved model and check the values its formulas give.
 */
package kd.scm.pbd.opplugin.costmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pbd.common.utils.SpreadUtils;

class PbdCostModelOpTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Every call gets a fresh default option, so no variables carry over between operations.
     */
    private static OperationResult run(String op, String entity, DynamicObject... records) {
        return OperationServiceHelper.executeOperate(op, entity, records, OperateOption.create());
    }

    /**
     * pid holds the parent row's id, 0 for a top-level row. The cost item gets the row id plus
     * 1000, so row 3's is 1003. calformula_tag wraps the formula as {"expression":...} and stays
     * null when there is no formula.
     */
    private static DynamicObject row(DynamicObject parent, long id, long pid, String key, String name, String itemtype, String formula) {
        DynamicObject row = parent.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("key", key);
        DynamicObject costitem = new DynamicObject("pbd_costitem");
        costitem.set("id", id + 1000);
        costitem.set("name", name);
        row.set("costitem", costitem);
        row.set("itemtype", itemtype);
        row.set("calformula", formula);
        row.set("calformula_tag", formula == null ? null : "{\"expression\":\"" + formula + "\"}");
        return row;
    }

    /** Levels 1,2,2,1,1: direct cost over material and labour, a fee formula and the total. */
    private static DynamicObject savedModel(Consumer<DynamicObject> change) {
        DynamicObject model = new DynamicObject("pbd_costmodel");
        model.set("name", "CM");
        model.set("version", "001");
        model.set("status", "A");
        row(model, 1L, 0L, "k_direct", "Direct", "1", null);
        row(model, 2L, 1L, "k_mat", "Material", "1", null).set("supplierrequire", true);
        row(model, 3L, 1L, "k_lab", "Labour", "1", null).set("defaultvalue", new BigDecimal("20"));
        row(model, 4L, 0L, "k_fee", "Fee", "9", "(k_mat+k_lab)*0.1");
        row(model, 5L, 0L, "k_total", "Total", "11", "k_mat+k_lab+k_fee");
        // The change runs before save, and save must still succeed, so every fault case is a model
        // that saves fine and fails only later.
        change.accept(model);
        assertTrue(run("save", "pbd_costmodel", model).isSuccess());
        // Returns the stored copy, which holds the fields save filled in (originalid, depth,
        // serial numbers, template), not the object that was built.
        return BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pbd_costmodel");
    }

    @Test
    void saveNumbersTheTreeAndBuildsTheTemplate() {
        DynamicObject model = savedModel(m -> { });

        // On a first version the original id is the record's own id.
        assertEquals(model.getLong("id"), model.getLong("originalid"));
        // Depth 2 comes from rows 2 and 3 under row 1. The four leaves are rows 2, 3, 4 and 5,
        // since only row 1 has children.
        assertEquals(2, model.getInt("maxdepth"));
        assertEquals(4, model.getInt("leafcount"));
        DynamicObjectCollection rows = model.getDynamicObjectCollection("treeentryentity");
        // Top-level rows are numbered in order 1, 2, 3, and the children of row 1 get 1.1 and 1.2.
        String[] serials = {"1", "1.1", "1.2", "2", "3"};
        for (int i = 0; i < serials.length; i++) {
            assertEquals(serials[i], rows.get(i).getString("serialnumber"));
            assertEquals(i != 0, rows.get(i).getBoolean("isleaf"));
        }
        // The template is kept as text beginning "base64"; SpreadUtils.toJsonObject turns it back
        // into JSON, which must hold the cost item names.
        assertTrue(model.getString("spreadjson_tag").startsWith("base64"));
        assertTrue(model.getBoolean("isautospread"));
        String json = SpreadUtils.toJsonObject(model.getString("spreadjson_tag")).toJSONString();
        assertTrue(json.contains("\"Labour\"") && json.contains("\"Total\""));
    }

    @Test
    void submitStopsEachFaultAndPassesAValidModel() {
        // In order: the total row (itemtype "11") becomes a plain item, leaving no total; the fee
        // row also becomes a total, giving two; the fee's formula is emptied; the total's
        // expression names k_gone, a key no row has; the total's expression names k_direct, the
        // parent of the material and labour rows.
        List<Consumer<DynamicObject>> faults = List.of(
                m -> rows(m).get(4).set("itemtype", "1"),
                m -> rows(m).get(3).set("itemtype", "11"),
                m -> rows(m).get(3).set("calformula", ""),
                m -> rows(m).get(4).set("calformula_tag", "{\"expression\":\"k_mat+k_gone\"}"),
                m -> rows(m).get(4).set("calformula_tag", "{\"expression\":\"k_direct+k_fee\"}"));
        String[] messages = {"未设置成本项目总计", "存在多条项目总计", "请按要求填写Fee", "Total项目的公式设置包含已删除节点", "Total项目的公式设置包含非末级节点"};
        // Each fault gets its own freshly saved model. Only the first error's message is checked,
        // by substring, and the stored status must still be "A" after the failed submit.
        for (int i = 0; i < messages.length; i++) {
            DynamicObject model = savedModel(faults.get(i));
            OperationResult result = run("submit", "pbd_costmodel", model);
            assertFalse(result.isSuccess());
            assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains(messages[i]));
            assertEquals("A", BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pbd_costmodel").getString("status"));
        }
        // The unaltered model is the control: its submit passes and moves the status to "B".
        DynamicObject model = savedModel(m -> { });
        assertTrue(run("submit", "pbd_costmodel", model).isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pbd_costmodel").getString("status"));
    }

    private static DynamicObjectCollection rows(DynamicObject model) {
        return model.getDynamicObjectCollection("treeentryentity");
    }

    @Test
    void submitChecksAHandSetTemplateAgainstTheTree() {
        // With automatic template building off, submit compares the saved template with the tree.
        // The first submit passes because save built that template from this same tree.
        DynamicObject model = savedModel(m -> { });
        model.set("isautospread", false);
        assertTrue(run("submit", "pbd_costmodel", model).isSuccess());

        // Renaming Labour's cost item, in memory only, makes the tree disagree with the template,
        // so the next submit of the same object fails with a message about the quote template.
        rows(model).get(2).getDynamicObject("costitem").set("name", "Labour and tools");
        OperationResult result = run("submit", "pbd_costmodel", model);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("报价模板"));
    }

    @Test
    void auditMakesTheVersionLatestAndDemotesTheEarlierOne() {
        // Two groups by originalid: group 1 has versions 1 (latest) and 2, and group 3 has 3
        // (version 001) and 4 (version 002, latest). They are stored with Store.save directly, so
        // no tree or template is needed.
        DynamicObject first = version(1L, "001", 1L, true);
        DynamicObject second = version(2L, "002", 1L, false);
        DynamicObject otherLatest = version(4L, "002", 3L, true);
        DynamicObject otherFirst = version(3L, "001", 3L, false);
        // Auditing 2 demotes 1. Auditing 3 makes it latest while 4 keeps its flag too, as the last
        // assertion checks.
        Store.save(first, second, otherLatest, otherFirst);

        assertTrue(run("audit", "pbd_costmodel", second, otherFirst).isSuccess());

        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "pbd_costmodel").getBoolean("islatest"));
        assertTrue(BusinessDataServiceHelper.loadSingle(2L, "pbd_costmodel").getBoolean("islatest"));
        assertTrue(BusinessDataServiceHelper.loadSingle(3L, "pbd_costmodel").getBoolean("islatest"));
        assertTrue(BusinessDataServiceHelper.loadSingle(4L, "pbd_costmodel").getBoolean("islatest"));
    }

    private static DynamicObject version(long id, String version, long originalid, boolean latest) {
        DynamicObject model = new DynamicObject("pbd_costmodel");
        model.set("id", id);
        model.set("version", version);
        model.set("originalid", originalid);
        model.set("islatest", latest);
        return model;
    }

    /**
     * Builds an unsaved bill with one row per model row, copying key and cost item. costmodel
     * holds the model's id rather than the record.
     */
    private static DynamicObject bill(DynamicObject model, String... values) {
        DynamicObject bill = new DynamicObject("pbd_costquobill");
        bill.set("costmodel", model.getPkValue());
        for (DynamicObject modelRow : rows(model)) {
            DynamicObject row = rows(bill).addNew();
            row.set("key", modelRow.getString("key"));
            row.set("costitem", modelRow.getDynamicObject("costitem"));
            // The index is that of the row just added, so values must give one entry per model
            // row, in row order, or the array index runs past its end.
            row.set("value", values[rows(bill).size() - 1]);
        }
        return bill;
    }

    @Test
    void quotationSaveComputesTheBillFromItsModel() {
        // A sixth plain row, Origin, is added so the bill can carry a text value beside the
        // numbers.
        DynamicObject model = savedModel(m -> row(m, 6L, 0L, "k_origin", "Origin", "1", null));
        // Material is 100. Labour is left empty so its default 20 applies, fee is typed as 999 but
        // must be recomputed, total is left empty and Origin holds text.
        DynamicObject bill = bill(model, null, "100", null, "999", null, "Foshan");

        assertTrue(run("save", "pbd_costquobill", bill).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pbd_costquobill");
        // Fee is (100+20)*0.1 = 12, and price is 12+120 = 132, matching the total's formula
        // k_mat+k_lab+k_fee. compareTo is used because the computed scale may differ.
        BigDecimal fee = new BigDecimal("120").multiply(new BigDecimal("0.1"));
        assertEquals(0, new BigDecimal("20").compareTo(rows(stored).get(2).getBigDecimal("value")));
        assertEquals(0, fee.compareTo(rows(stored).get(3).getBigDecimal("value")));
        assertEquals(0, fee.add(new BigDecimal("120")).compareTo(stored.getBigDecimal("price")));
        assertEquals("Foshan", rows(stored).get(5).getString("value"));
    }

    @Test
    void quotationSaveStopsOnAMissingRequiredValueOrABadFormula() {
        DynamicObject model = savedModel(m -> { });
        // Material is required from the supplier (supplierrequire) but left empty, so the message
        // must name it; labour is given as 30.
        OperationResult result = run("save", "pbd_costquobill", bill(model, null, null, "30", null, null));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("Material"));

        // The fee expression ends on an operator, so computing it fails even though both inputs,
        // 100 and 20, are given.
        DynamicObject badModel = savedModel(m -> rows(m).get(3).set("calformula_tag", "{\"expression\":\"(k_mat+k_lab)*\"}"));
        result = run("save", "pbd_costquobill", bill(badModel, null, "100", "20", null, null));
        assertFalse(result.isSuccess());
        assertFalse(result.getMessage().isEmpty());
        // Neither failed save left a bill behind.
        assertTrue(BusinessDataServiceHelper.load("pbd_costquobill", "id", null).length == 0);
    }
}
