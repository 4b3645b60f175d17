/*
 * Upgrade step run before the SQL file. It writes the enableNewQualification row of
 * t_pur_updateparamconfig under a fixed FID. The value is "Y" when t_pur_entertype has no rows and
 * "N" when it has any. Deleting that FID before inserting means a rerun leaves one row. Any
 * exception is logged and rethrown as a KDBizException.
 */
package kd.scm.pbd.opplugin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PbdUpdateparamconfigPlugin implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PbdUpdateparamconfigPlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is "warning" even when the step succeeds.
        result.setEl("warning");
        StringBuilder processInfo = new StringBuilder();
        try {
            result.setLog("begin to upgrade inquiry entry materialname info!\n");
            boolean upgradeResult = upgrade(dbKey);
            // Success is the boolean returned by DB.execute for the insert.
            result.setSuccess(upgradeResult);
            result.setLog(processInfo.append("End Add qualification whether to enable the configuration\n!\n").toString());
        } catch (Exception e) {
            // The error info holds the exception message, and the rethrow makes the upgrade step
            // fail.
            result.setErrorInfo(processInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            logger.error("Add qualification whether to enable the configuration exception!\n", e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    private boolean upgrade(String dbKey) {

        // Only whether the query returns rows matters. try-with-resources closes the DataSet on
        // every path.
        try (DataSet rows = queryDataSet(new DBRoute(dbKey), "select fid from t_pur_entertype")) {
            String paramname=ResManager.loadKDString("是否启用新资质信息？", "PbdUpdateparamconfigPlugin_0", "scm-pbd-opplugin");
            String parammsg = ResManager.loadKDString("启用新资质信息", "PbdUpdateparamconfigPlugin_1", "scm-pbd-opplugin");

            String sql;
            Object[] params;
            // With no rows the value is "Y"; otherwise it is "N". The localized texts are bound
            // the same way in both branches.
            if (rows.isEmpty()) {
                sql = "INSERT INTO t_pur_updateparamconfig(FID,FPARAMMSG,FPARAMKEY,FPARAMVALUE,FPARAMNAME) VALUES (1452949051870974976,?,'enableNewQualification','Y',?)";
                params = new Object[] {paramname, parammsg};
            } else {
                sql = "INSERT INTO t_pur_updateparamconfig(FID,FPARAMMSG,FPARAMKEY,FPARAMVALUE,FPARAMNAME) VALUES (1452949051870974976,?,'enableNewQualification','N',?)";
                params = new Object[] {paramname, parammsg};
            }
            // Removing the fixed FID first keeps the insert from clashing with a row left by an
            // earlier run.
            DB.execute(new DBRoute(dbKey), "DELETE FROM t_pur_updateparamconfig WHERE FID = 1452949051870974976");
            return DB.execute(new DBRoute(dbKey), sql, params);
        }
    }

    private DataSet queryDataSet(DBRoute dbRoute, String sql) {
        // The query runs with no bind parameters on the given route.
        return DB.queryDataSet("PbdUpdateparamconfigPlugin.beforeExecuteSqlWithResult", dbRoute, sql, null);
    }
}
