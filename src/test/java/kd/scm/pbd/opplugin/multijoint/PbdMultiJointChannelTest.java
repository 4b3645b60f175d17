/*
 * Exercises the multi-joint channels. Saving pbd_scdatachannel records writes the connecterp and
 * iscblink parameters for app APP. The upgrade plugin rewrites t_pur_scdatachannel.fisdefault so
 * that the channels matching the connected system become the default ones. The connected system is
 * read from the parameter service, or from the parameter tables when the service is unavailable.
 * Each test empties the store and three tables, then seeds two channel rows.
 */
package kd.scm.pbd.opplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.scm.pbd.opplugin.PbdLinkTriggerUpgradeTest.rec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.ParamUtil;

class PbdMultiJointChannelTest {

    /**
     * The app id under which the channel parameters are stored and read.
     */
    private static final String APP = "eae607fb000143ac";
    private static final DBRoute ROUTE = new DBRoute("scm");

    @BeforeEach
    void clear() {
        Store.clear();
        for (String table : new String[]{"t_pur_scdatachannel", "t_bas_sysparaconsole", "t_bas_sysparameter"}) {
            DB.execute(ROUTE, "delete from " + table);
        }
        // Seeds channel 1 (eas) as not default and channel 2 (k3cloud) as default, so an upgrade
        // that swaps them shows in the result.
        DB.execute(ROUTE, "insert into t_pur_scdatachannel (fid, fconnecterp, fisdefault) values (1, ?, '0'), (2, ?, '1')",
                new Object[]{"eas", "k3cloud"});
    }

    /**
     * Runs the upgrade once, then renders the channel rows in fid order as "erp=flag;", for
     * example "eas=1;k3cloud=0;".
     */
    private static String defaults() {
        new PbdUpdateMultiJointChannelPlugin().beforeExecuteSqlWithResult("1", "1", "scm", "");
        String text = "";
        for (Row row : DB.queryDataSet("t", ROUTE, "select fconnecterp, fisdefault from t_pur_scdatachannel order by fid", null)) {
            text += row.getString(0) + "=" + row.getString(1) + ";";
        }
        return text;
    }

    @Test
    void channelSaveStoresParametersOfEnabledChannels() {
        Store.save(rec("isc_database_link", "id", 900L, "number", "SCM-ERP"), rec("isc_data_source", "id", 800L, "dblink", 900L),
                rec("jt", "id", 20L, "jointsystemtype", "xkcloud"), rec("jt", "id", 21L, "jointsystemtype", "eas"));
        // The default channel has type 20 and its data source given as a record with id 800; the
        // second channel gives data source 800 as a bare id. The option passed is null.
        assertTrue(OperationServiceHelper.executeOperate("save", "pbd_scdatachannel", new DynamicObject[]{
                rec("pbd_scdatachannel", "isdefault", true, "jointchanneltype", 20L, "iscdatasource", rec("", "id", 800L)),
                rec("pbd_scdatachannel", "isdefault", false, "jointchanneltype", 21L, "iscdatasource", 800L)}, null).isSuccess());

        assertEquals("k3cloud", ParamUtil.getParamObj(APP, "connecterp"));
        // iscblink resolves data source 800 to its dblink 900, whose number is SCM-ERP.
        assertEquals("SCM-ERP", ((DynamicObject) ParamUtil.getParamObj(APP, "iscblink")).getString("number"));
    }

    @Test
    void upgradeEnablesChannelsOfTheConnectedSystem() {
        // The connected system is eas, so the upgrade makes channel 1 default and clears channel
        // 2, the reverse of the seeded flags.
        Store.save(rec(SystemParamServiceHelper.ENTITY, "id", APP, "connecterp", "eas"));
        assertEquals("eas=1;k3cloud=0;", defaults());
    }

    @Test
    void upgradeReadsParameterTablesWhenTheServiceFails() {
        // The same "connecterp":"eas" value is placed only in the console and parameter tables,
        // keyed by console row P1 for APP.
        DB.execute(ROUTE, "insert into t_bas_sysparaconsole (fid, fappid, fenabled) values ('P1', ?, '1')", new Object[]{APP});
        DB.execute(ROUTE, "insert into t_bas_sysparameter (fid, forgid, fviewtypeid, fparamid, fdata) values (1, 100000, '15', 'P1', ?)",
                new Object[]{"{\"connecterp\":\"eas\"}"});
        // The property is cleared in finally, so later tests get a working parameter service even
        // when the assertion fails.
        System.setProperty("kd.param.unavailable", "true");
        try {
            assertEquals("eas=1;k3cloud=0;", defaults());
        } finally {
            System.clearProperty("kd.param.unavailable");
        }
    }
}
