package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        DynamicObject[] stored = BusinessDataServiceHelper.load("pbd_checkitem", "status", null);
        assertEquals(2, stored.length);
        for (DynamicObject item : stored) {
            assertEquals("C", item.getString("status"));
        }
    }
}
