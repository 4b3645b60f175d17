/*
 * Exercises the monitor scheme operations against an in-memory store: submit weighing check items,
 * enable and disable binding plug-ins and switching warn schedules and their jobs, plus unaudit
 * and delete. Each test starts from a fresh store holding two form metadata records, a disabled
 * warn schedule 801 with jobs 901 and 902, and job 903 pointing at schedule 803, which has no
 * record unless a test saves one. Helpers build schemes directly in the store, run operations by
 * id and read binds back by form number.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class MonitorSchemeOpTest {

    private static final String SCHEME = "pbd_monitor_scheme";

    @BeforeEach
    void setUp() {
        // Clearing first keeps records from other tests out of counts such as the number of stored
        // plug-ins.
        Store.clear();
        save("bos_formmeta", 501L, "number", "pur_order");
        save("bos_formmeta", 502L, "number", "pur_receipt");
        save("bos_warnschedule", 801L, "enable", "0");
        save("sch_job", 901L, "warnschedule", 801L, "status", "0");
        save("sch_job", 902L, "warnschedule", 801L, "status", "0");
        save("sch_job", 903L, "warnschedule", 803L, "status", "0");
    }

    /**
     * The pairs alternate field name and value, so an odd count fails on the missing value.
     */
    private static DynamicObject save(String entity, long id, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    private static DynamicObject scheme(long id, String type, String bizObject, String... ops) {
        DynamicObject biz = new DynamicObject("bos_entityobject");
        // The business object's id is derived from its number, so two schemes on "pur_order"
        // reference the same id.
        biz.set("id", bizObject.hashCode());
        biz.set("number", bizObject);
        DynamicObject scheme = save(SCHEME, id, "monitortype", type, "bizobject", biz, "status", "C", "enable", "1");
        // Each control row names one watched operation; a blank name is kept as it is, so tests
        // can check that it is skipped.
        for (String op : ops) {
            DynamicObject row = new DynamicObject("ctrlentry");
            row.set("operation", op);
            scheme.getDynamicObjectCollection("ctrlentry").add(row);
        }
        Store.save(scheme);
        return scheme;
    }

    private static void timed(long id, String bizObject, String warnScheduleId) {
        // Type "2" schemes have no operation rows and point at a warn schedule by its id written
        // as text.
        DynamicObject scheme = scheme(id, "2", bizObject);
        scheme.set("warnscheduleid", warnScheduleId);
        Store.save(scheme);
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, SCHEME, ids, OperateOption.create());
    }

    private static DynamicObjectCollection binds(String formNumber) {
        return QueryServiceHelper.query("bos_dynpluginbind", "id,operationkey,dynplugin.interfacetype",
                new QFilter("objecttype.number", "=", formNumber).toArray());
    }

    private static String stored(String entity, Object id, String field) {
        return Store.find(entity, id).getString(field);
    }

    private static DynamicObject scored(long id, Object... rows) {
        // Scored schemes start in status A with risk level score 5, and the row arguments
        // alternate check item id and weight.
        DynamicObject scheme = save(SCHEME, id, "status", "A", "risklevelscore", 5L);
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = new DynamicObject("entryentity");
            row.set("checkitem", rows[i]);
            row.set("weight", rows[i + 1]);
            scheme.getDynamicObjectCollection("entryentity").add(row);
        }
        Store.save(scheme);
        return scheme;
    }

    @Test
    void submitSetsStatusBWhenCountedWeightsMakeHundred() {
        // The weights total 150, yet submit is expected to pass: only item 11 has assessment
        // method "1" and the scheme's score 5, and its "100.00" equals 100 despite the decimals.
        save("pbd_checkitem", 11L, "assessmentmethod", "1", "risklevelscore", 5L);
        save("pbd_checkitem", 12L, "assessmentmethod", "2", "risklevelscore", 5L);
        save("pbd_checkitem", 13L, "assessmentmethod", "1", "risklevelscore", 6L);
        scored(1L, 11L, "100.00", 12L, "30", 13L, "20");

        OperationResult result = run("submit", 1L);

        assertTrue(result.isSuccess());
        assertEquals("B", stored(SCHEME, 1L, "status"));
    }

    @Test
    void submitRejectsSchemeWithoutRowsOrWithWrongWeightSum() {
        save("pbd_checkitem", 11L, "assessmentmethod", "1", "risklevelscore", 5L);
        save("pbd_checkitem", 12L, "assessmentmethod", "2", "risklevelscore", 5L);
        // Scheme 1 has no rows at all; scheme 2's only method-"1" row weighs 70, short of 100.
        save(SCHEME, 1L, "status", "A");
        scored(2L, 11L, "70", 12L, "30");

        OperationResult result = run("submit", 1L, 2L);

        assertFalse(result.isSuccess());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
        // Messages come in id order, one per rejected scheme, and neither scheme leaves status A.
        assertEquals(List.of("请输入检查项。", "检查项权重之和应为100，请重新输入。"), messages);
        assertEquals("A", stored(SCHEME, 1L, "status"));
        assertEquals("A", stored(SCHEME, 2L, "status"));
    }

    @Test
    void enableCreatesPluginsAndBindsOnceAndEnablesWarnSchedule() {
        // The blank third operation must not produce a bind.
        scheme(1L, "1", "pur_order", "audit", "submit", " ");
        scheme(2L, "1", "pur_order", "audit");
        timed(3L, "pur_order", "801");
        // Scheme 4 points at schedule 803, which has no record, so job 903 stays off.
        timed(4L, "pur_order", "803");

        // Running enable twice and finding the same counts both times shows that plug-ins and
        // binds are created only once.
        for (int i = 0; i < 2; i++) {
            assertTrue(run("enable", 1L, 2L, 3L, 4L).isSuccess());
            assertEquals(8, Store.load("bos_dynplugin", null).size());
            DynamicObjectCollection binds = binds("pur_order");
            // two type "4" plug-ins for each of audit and submit, the six others once without a key
            assertEquals(10, binds.size());
            for (DynamicObject bind : binds) {
                boolean op = "4".equals(bind.getString("dynplugin.interfacetype"));
                assertEquals(op, bind.getString("operationkey") != null);
            }
        }
        // Only the schedule named by an enabled timed scheme, and that schedule's own jobs, are
        // switched on.
        assertEquals("1", stored("bos_warnschedule", 801L, "enable"));
        assertEquals("1", stored("sch_job", 901L, "status"));
        assertEquals("1", stored("sch_job", 902L, "status"));
        assertEquals("0", stored("sch_job", 903L, "status"));
    }

    @Test
    void disableRemovesBindsOfUnwatchedObjectsAndDisablesWarnSchedule() {
        scheme(1L, "1", "pur_order", "audit");
        scheme(2L, "1", "pur_order", "save");
        scheme(3L, "1", "pur_receipt", "audit");
        timed(4L, "pur_order", "801");
        run("enable", 1L, 2L, 3L, 4L);
        // A plug-in and bind unrelated to monitor schemes, bound to pur_receipt's form metadata
        // 502, must survive the disable.
        save("bos_dynplugin", 700L, "number", "other.Plugin");
        save("bos_dynpluginbind", 701L, "dynplugin", 700L, "objecttype", 502L);

        OperationResult result = run("disable", 1L, 3L, 4L);

        assertTrue(result.isSuccess());
        // Scheme 2 still watches pur_order through save, so all binds for that form stay.
        assertEquals(10, binds("pur_order").size());
        DynamicObjectCollection left = binds("pur_receipt");
        assertEquals(1, left.size());
        assertEquals(701L, left.get(0).getLong("id"));
        assertEquals("0", stored("bos_warnschedule", 801L, "enable"));
        assertEquals("0", stored("sch_job", 901L, "status"));
        assertEquals("0", stored(SCHEME, 1L, "enable"));
    }

    @Test
    void disableKeepsBindsOnlyForAnotherEnabledAuditedRealTimeScheme() {
        scheme(1L, "1", "pur_order", "audit");
        scheme(2L, "1", "pur_receipt", "audit");
        run("enable", 1L, 2L);
        // Scheme 5 has status B, scheme 6 is disabled and scheme 7 is timed, so none of them keeps
        // the binds alive.
        save(SCHEME, 5L, "monitortype", "1", "bizobject", Store.find(SCHEME, 1L).get("bizobject"), "status", "B", "enable", "1");
        save(SCHEME, 6L, "monitortype", "1", "bizobject", Store.find(SCHEME, 2L).get("bizobject"), "status", "C", "enable", "0");
        save(SCHEME, 7L, "monitortype", "2", "bizobject", Store.find(SCHEME, 2L).get("bizobject"), "status", "C", "enable", "1");

        assertTrue(run("disable", 1L, 2L).isSuccess());

        assertTrue(binds("pur_order").isEmpty());
        assertTrue(binds("pur_receipt").isEmpty());
    }

    @Test
    void unauditDisablesThenSetsStatusA() {
        scheme(1L, "1", "pur_order", "audit");
        timed(2L, "pur_order", "801");
        run("enable", 1L, 2L);

        // Unaudit disables first, so binds, the schedule and its jobs are switched off before the
        // status returns to A.
        OperationResult result = run("unaudit", 1L, 2L);

        assertTrue(result.isSuccess());
        assertTrue(binds("pur_order").isEmpty());
        assertEquals("0", stored("bos_warnschedule", 801L, "enable"));
        assertEquals("0", stored("sch_job", 902L, "status"));
        for (long id : new long[]{1L, 2L}) {
            assertEquals("A", stored(SCHEME, id, "status"));
            assertEquals("0", stored(SCHEME, id, "enable"));
        }
    }

    @Test
    void deleteRemovesSharedWarnScheduleAndItsJobs() {
        // Schedule 804 and its job 904 belong to no scheme and must be left untouched.
        save("bos_warnschedule", 803L, "enable", "1");
        save("bos_warnschedule", 804L, "enable", "1");
        save("sch_job", 904L, "warnschedule", 804L, "status", "1");
        timed(1L, "pur_order", "801");
        // Schemes 1 and 2 share schedule 801, so deleting both removes it once together with jobs
        // 901 and 902, while scheme 3 removes 803 with job 903.
        timed(2L, "pur_order", "801");
        timed(3L, "pur_receipt", "803");

        OperationResult result = run("delete", 1L, 2L, 3L);

        assertTrue(result.isSuccess());
        assertNull(Store.find("bos_warnschedule", 801L));
        assertNull(Store.find("bos_warnschedule", 803L));
        assertEquals(List.of("904"), Store.load("sch_job", null).stream()
                .map(job -> String.valueOf(job.getPkValue())).collect(Collectors.toList()));
        assertNull(Store.find(SCHEME, 1L));
        assertEquals("1", stored("bos_warnschedule", 804L, "enable"));
    }
}
