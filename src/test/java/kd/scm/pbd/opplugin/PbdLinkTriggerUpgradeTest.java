/*
 * Exercises the save of pbd_digitalcredit_link, the disable of pbd_esdatasynctrigger and
 * PbdUpdateparamconfigPlugin, using the Store plus the scm database route. Each test seeds records
 * with rec and runs the operation through OperationServiceHelper. It then reads results back
 * either as semicolon-joined field values with vals or as per-entity key sets with ids. clear runs
 * before every test, so seeded records and entertype rows never carry over between tests.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PbdLinkTriggerUpgradeTest {
    /**
     * Entity of the integration links that a credit-link save creates or updates, each numbered
     * SCM- plus the credit link's number.
     */
    private static final String LINK = "isc_database_link";
    /**
     * Route used both for the direct SQL here and for the upgrade plugin's scm database.
     */
    private static final DBRoute SCM = new DBRoute("scm");

    @BeforeEach
    void clear() {
        // The Store and the entertype table are both emptied, because upgradeFlag's result depends
        // on whether that table has rows.
        Store.clear();
        DB.execute(SCM, "delete from t_pur_entertype");
    }

    /**
     * Builds an unsaved record from alternating field/value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    public static DynamicObject rec(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /**
     * Joins the listed fields of the record whose number matches, each followed by a semicolon:
     * keys "a,b" give "va;vb;". A null field adds the text null, as SCM-M's appid shows.
     */
    private static String vals(String entity, String number, String keys) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        String text = "";
        for (String key : keys.split(",")) {
            text += obj.getString(key) + ";";
        }
        return text;
    }

    /**
     * Saves every given link in one operation, so one failing link can stop the whole batch, as
     * linkSaveCancelsWhenReferencedUnlessIgnorecheck expects.
     */
    private static OperationResult save(OperateOption option, DynamicObject... links) {
        return OperationServiceHelper.executeOperate("save", "pbd_digitalcredit_link", links, option);
    }

    /**
     * All links share the credentials cid, sec and tok, so the assertions can tell which target
     * field each one lands in; a null id leaves the key for the save to assign.
     */
    private static DynamicObject link(Object id, String number, long platform) {
        return rec("pbd_digitalcredit_link", "id", id, "number", number, "platform", platform,
                "clientid", "cid", "clientsecret", "sec", "token", "tok");
    }

    @Test
    void linkSaveWritesIntegrationLinkAndDataSource() {
        // Platforms 11, 13 and 14 carry systype 1, 3 and 4; the connection type numbered
        // TianYanCha starts disabled.
        Store.save(rec("isc_connection_type", "id", "ct1", "number", "TianYanCha", "enable", "0"),
                rec("p", "id", 11L, "systype", "1"), rec("p", "id", 13L, "systype", "3"), rec("p", "id", 14L, "systype", "4"));
        assertTrue(save(null, link(501L, "TianYanCha", 11L), link(null, "L02", 14L), link(null, "KD_KingdeeCloud", 13L)).isSuccess());

        // The systype-1 link gets a fixed server host, clientid as appid, clientsecret as
        // appsecret, token as appsecret_new and the matching connection type's id as dum_link.
        assertEquals("open.api.tianyancha.com;cid;sec;tok;ct1;", vals(LINK, "SCM-TianYanCha", "server_ip,appid,appsecret,appsecret_new,dum_link"));
        // The systype-4 link instead stores the client secret and client id as a JSON object in
        // attr_e1.
        assertEquals("{\"secretkey\":\"sec\",\"key\":\"cid\"};", vals(LINK, "SCM-L02", "attr_e1"));
        // Saving also enables the referenced connection type, turning 0 into 1.
        assertEquals("1;", vals("isc_connection_type", "TianYanCha", "enable"));
        // The data source points at the new integration link's id and names its connection type by
        // number.
        assertEquals(vals(LINK, "SCM-TianYanCha", "id") + "TianYanCha;", vals("isc_data_source", "SCM-TianYanCha", "dblink,connection_type"));
        assertEquals("1000001;1000003;", vals("isc_data_source", "SCM-TianYanCha", "id") + vals("isc_data_source", "SCM-KD_KingdeeCloud", "id"));
        for (String number : new String[]{"TianYanCha", "L02", "KD_KingdeeCloud"}) {
            // Each credit link ends with the data source id as syssource and tenant as tenantid;
            // clientid and token become empty strings, since a null would read back as null.
            assertEquals(vals("isc_data_source", "SCM-" + number, "id") + ";;tenant;", vals("pbd_digitalcredit_link", number, "syssource,clientid,token,tenantid"));
        }
    }

    @Test
    void linkSaveCancelsWhenReferencedUnlessIgnorecheck() {
        // An enabled service programme references link 502, while 501 is unreferenced.
        Store.save(rec("p", "id", 11L, "systype", "1"),
                rec("pbd_service_programme", "id", 70L, "enable", "1", "link", 502L));
        // Both links fail together: the message starts with the reference warning and no
        // integration link entity exists in the Store, not even for 501.
        assertTrue(save(null, link(501L, "L01", 11L), link(502L, "L02", 11L)).getMessage().startsWith("连接配置已经被可用的业务调用方案引用"));
        assertNull(Store.all().get(LINK));

        OperateOption ignore = OperateOption.create();
        // With the ignorecheck variable present, even set to false, the test expects the
        // referenced link to save.
        ignore.setVariableValue("ignorecheck", "false");
        assertTrue(save(ignore, link(502L, "L02", 11L)).isSuccess());
    }

    @Test
    void linkSaveOfMonitorAndOtherPlatformsAndExistingLink() {
        // Integration link SCM-M already exists with id 900 and enable 0; platform 16 has systype
        // 6 and shares the number PX with connection type ctx.
        Store.save(rec("isc_connection_type", "id", "ctx", "number", "PX", "enable", "0"),
                rec("p", "id", 12L, "systype", "2"), rec("p", "id", 16L, "number", "PX", "systype", "6"),
                rec("isc_database_link", "id", 900L, "number", "SCM-M", "enable", "0"));
        assertTrue(save(null, link(null, "M", 12L), link(null, "X", 16L)).isSuccess());

        // The systype-2 save reuses record 900 instead of adding one, keeps enable at 0, puts
        // clientid into tenant, leaves appid null and uses a different host than the systype-1
        // case.
        assertEquals("900;0;cid;null;pro.tianyancha.com;", vals(LINK, "SCM-M", "id,enable,tenant,appid,server_ip"));
        // A systype-6 platform yields database type Other and the connection type whose number
        // equals the platform's number.
        assertEquals("Other;ctx;", vals(LINK, "SCM-X", "database_type,dum_link"));
    }

    @Test
    void triggerDisableStopsAutoJobsAndDropsEvents() {
        // Schedules s1 and s2 share number S and jobs j1 to j3 share number J; j2 runs the same
        // class a.T as j1 and owns import task 1, while j3 runs b.T.
        Store.save(rec("sch_schedule", "id", "s1", "number", "S"), rec("sch_schedule", "id", "s2", "number", "S"),
                rec("sch_job", "id", "j1", "number", "J", "classname", "a.T"), rec("sch_job", "id", "j2", "number", "J", "classname", "a.T"),
                rec("sch_job", "id", "j3", "number", "J", "classname", "b.T"), rec("bos_importtask", "id", 1L, "job", "j2"),
                rec("idx", "id", 40L, "number", "abc"), rec("pbd_esconfig", "id", 30L, "indexentity", 40L),
                rec("evt_subscription", "id", 50L, "number", "abc.save.es"), rec("evt_subscription", "id", 51L, "number", "abc.submit.es"),
                rec("evt_event", "id", 60L, "numberview", "abc.audit.es"), rec("evt_event", "id", 61L, "numberview", "x.save.es"));
        // Trigger 1 is automatic and owns job j1 and schedule s1; trigger 2 listens for save and
        // audit on esconfig 30, whose index entity 40 has number abc.
        assertTrue(OperationServiceHelper.executeOperate("disable", "pbd_esdatasynctrigger", new DynamicObject[]{
                rec("pbd_esdatasynctrigger", "id", 1L, "trigger_type", "auto", "job_define", "j1", "job_schedule", "s1"),
                rec("pbd_esdatasynctrigger", "id", 2L, "trigger_type", "event", "esconfig", 30L, "events", "save,audit")}, null).isSuccess());

        // The trigger's own job survives but is stopped with status 0.
        assertEquals("0;a.T;", vals("sch_job", "J", "status,classname"));
        // Its schedule is stopped too and given a fixed name prefix.
        assertTrue(vals("sch_schedule", "S", "status,name").startsWith("0;此任务由SRM后台创建"));
        // Expected survivors: s1, j1 and j3, no import task, subscription 51 (submit is not
        // listed) and event 61 (other index); s2, j2 with its task, abc.save.es and abc.audit.es
        // are gone.
        assertEquals("[s1][j1, j3][][51][61]", ids("sch_schedule", "sch_job", "bos_importtask", "evt_subscription", "evt_event"));
    }

    /**
     * Concatenates the key set of each entity's stored records, so an entity present with no
     * records prints []; an entity absent from Store.all() makes get return null and keySet throw.
     */
    private static String ids(String... entities) {
        String text = "";
        for (String entity : entities) {
            text += Store.all().get(entity).keySet();
        }
        return text;
    }

    @Test
    void paramconfigUpgradeWritesOneRowFromEnterTypes() {
        // With no entertype rows the plugin writes enableNewQualification with Y.
        assertEquals("enableNewQualificationY", upgradeFlag());
        DB.execute(SCM, "insert into t_pur_entertype (fid) values (?)", new Object[]{1L});
        // Once a row exists the key reads N and the table holds just that one row, so the rerun
        // replaces the earlier value rather than adding a second.
        assertEquals("enableNewQualificationN", upgradeFlag());
    }

    /**
     * Runs the upgrade plugin for the scm route and concatenates every key and value in
     * t_pur_updateparamconfig, row by row.
     */
    private static String upgradeFlag() {
        assertTrue(new PbdUpdateparamconfigPlugin().beforeExecuteSqlWithResult("1", "1", "scm", "").isSuccess());
        String values = "";
        for (Row row : DB.queryDataSet("t", SCM, "select fparamkey, fparamvalue from t_pur_updateparamconfig", null)) {
            values += row.getString(0) + row.getString(1);
        }
        return values;
    }
}
