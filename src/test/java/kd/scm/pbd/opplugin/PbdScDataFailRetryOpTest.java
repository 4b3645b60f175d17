/*
 * Exercises the "retry" operation on pbd_scdatalog failure logs. Each log names a target in its
 * config JSON (entityKey or executeInterface plus operateKey) and the records to run in its params
 * JSON (pkIds). The test seeds pbd_checkitem records in status "A" and runs retry over four logs
 * at once. It then reads the stored check items and logs back to check each item's status and each
 * log's state and errormsg.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PbdScDataFailRetryOpTest {

    /**
     * The store is static and shared by every test, so without clearing it records saved by an
     * earlier test would still be found here.
     */
    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Saves a check item in status "A"; only the status is asserted afterwards, and the assessment
     * method is what separates item 13 from the others.
     */
    private static void checkItem(long id, String assessmentMethod) {
        DynamicObject item = new DynamicObject("pbd_checkitem");
        item.set("id", id);
        item.set("status", "A");
        item.set("assessmentmethod", assessmentMethod);
        Store.save(item);
    }

    /**
     * The log is built in failed state "0" and is not stored first; it reaches the store only
     * through the retry operation itself.
     */
    private static DynamicObject failLog(long id, String config, String params) {
        DynamicObject log = new DynamicObject("pbd_scdatalog");
        log.set("id", id);
        log.set("state", "0");
        log.set("config_tag", config);
        log.set("params_tag", params);
        return log;
    }

    /**
     * Reads the persisted record by id, so the assertions see what the operation saved rather than
     * the in-memory objects passed to it.
     */
    private static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void retryRunsEachRecordByItsOwnKindAndWritesTheOutcome() {
        // Items 11, 12 and 14 use assessment method "2" and item 13 uses "1". That one difference
        // is why log 1002 fails while log 1004, with the same config, succeeds.
        checkItem(11L, "2");
        checkItem(12L, "2");
        checkItem(13L, "1");
        checkItem(14L, "2");
        // Names the target with executeInterface instead of entityKey; logs 1002 and 1004 share
        // this config.
        String multiSubmit = "{\"executeInterface\":\"pbd_checkitem\",\"operateKey\":\"submit\"}";
        // Log 1001 saves 11 and 12 in one run, 1002 and 1004 submit 13 and 14 one per log, and
        // 1003 carries a config that is not valid JSON.
        DynamicObject[] logs = {
                failLog(1001L, "{\"entityKey\":\"pbd_checkitem\",\"operateKey\":\"save\"}", "{\"pkIds\":[11,12]}"),
                failLog(1002L, multiSubmit, "{\"pkIds\":[13]}"),
                failLog(1003L, "{entityKey:", "{\"pkIds\":[12]}"),
                failLog(1004L, multiSubmit, "{\"pkIds\":[14]}")};

        OperationResult result = OperationServiceHelper.executeOperate("retry", "pbd_scdatalog", logs,
                OperateOption.create());

        // The whole operation reports success even though two logs stay failed, because each
        // record's outcome is written to its own log, not to the result.
        assertTrue(result.isSuccess());
        assertEquals("C", stored("pbd_checkitem", 11L).getString("status"));
        assertEquals("C", stored("pbd_checkitem", 12L).getString("status"));
        // the data handle helper passes over the joint config: 13 is not run as its own submit
        assertEquals("A", stored("pbd_checkitem", 13L).getString("status"));
        assertEquals("B", stored("pbd_checkitem", 14L).getString("status"));

        // A log that succeeds moves to state "1" and keeps no error message.
        assertEquals("1", stored("pbd_scdatalog", 1001L).getString("state"));
        assertNull(stored("pbd_scdatalog", 1001L).getString("errormsg"));
        assertEquals("0", stored("pbd_scdatalog", 1002L).getString("state"));
        assertEquals("请输入关联指标。", stored("pbd_scdatalog", 1002L).getString("errormsg"));
        // The unreadable config leaves the log failed without an errormsg property at all, unlike
        // 1002, which records the submit's message.
        assertEquals("0", stored("pbd_scdatalog", 1003L).getString("state"));
        assertFalse(stored("pbd_scdatalog", 1003L).containsProperty("errormsg"));
        assertEquals("1", stored("pbd_scdatalog", 1004L).getString("state"));
    }
}
