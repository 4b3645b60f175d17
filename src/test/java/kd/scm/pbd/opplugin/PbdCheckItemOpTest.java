/*
 * Checks the check item save and submit operations against a cleared in-memory store, using record
 * builders and an error formatter shared from PbdRecordOpsTest. Save is expected to store new
 * items with status C, and submit validates items of assessment method "1" row by row while
 * letting other items through.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.scm.pbd.opplugin.PbdRecordOpsTest.errors;
import static kd.scm.pbd.opplugin.PbdRecordOpsTest.rec;
import static kd.scm.pbd.opplugin.PbdRecordOpsTest.rows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PbdCheckItemOpTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * New items carry status A, so the test can see save replace it.
     */
    private static DynamicObject checkItem(String number) {
        DynamicObject item = new DynamicObject("pbd_checkitem");
        item.set("number", number);
        item.set("status", "A");
        return item;
    }

    @Test
    void saveStoresEachCheckItemWithStatusC() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "pbd_checkitem",
                new DynamicObject[]{checkItem("CI-01"), checkItem("CI-02")}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(2, result.getSuccessPkIds().size());
        // Loading the items back from the store shows they were persisted, not only reported as
        // successes.
        DynamicObject[] stored = BusinessDataServiceHelper.load("pbd_checkitem", "status", null);
        assertEquals(2, stored.length);
        for (DynamicObject item : stored) {
            assertEquals("C", item.getString("status"));
        }
    }

    /**
     * Builds a scoring entry row with the given weight and score standard sub-rows; the weight may
     * be a number or text.
     */
    private static DynamicObject scoring(Object weight, DynamicObject... standards) {
        return rec("entryentity", "isscore", true, "weight", weight, "subentryentity", standards);
    }

    @Test
    void submitOfMethodOneNeedsRowsStandardsAndFullWeight() {
        OperationResult result = PbdRecordOpsTest.run("submit", "pbd_checkitem",
                rec("pbd_checkitem", "id", 1L, "assessmentmethod", "1"),
                rec("pbd_checkitem", "id", 2L, "assessmentmethod", "1", "entryentity", rows(rec("entryentity", "isscore", false), scoring(100))),
                rec("pbd_checkitem", "id", 3L, "assessmentmethod", "1", "entryentity", rows(scoring(50, rec("s")), scoring(30, rec("s")))),
                rec("pbd_checkitem", "id", 4L, "assessmentmethod", "1", "entryentity", rows(scoring("60.00", rec("s")), scoring(40, rec("s")))),
                rec("pbd_checkitem", "id", 5L, "assessmentmethod", "2"));

        // Item 1 has no rows; item 2's second row scores with weight 100 but has no standards,
        // while its non-scoring first row needs none; item 3 weighs 50 + 30 = 80. Each expected
        // error gives the item id, then the message, in id order.
        assertEquals(List.of("1 请输入关联指标。", "2 第2行是参与算分的指标，必须设置得分标准，请调整后重试。",
                "3 权重之和不等于100%，无法保存，请调整后重试。"), errors(result));
        // Item 4 passes with "60.00" + 40 = 100, and item 5 uses method "2" and needs no rows; the
        // failures do not hold back the other items in the same call.
        assertEquals(List.of(4L, 5L), result.getSuccessPkIds());
    }
}
