/*
 * Upgrade hook, run before an SQL script, that aligns each data channel's enable flag with the
 * connecterp application parameter. It first reads the parameter through ParamUtil. If that
 * throws, it falls back to querying the system parameter tables directly in getParamBySql, which
 * depends on getInfoFromDB for the parameter id and root org. It then enables channels whose
 * connect value matches and disables the rest. On a RuntimeException it logs the error and throws
 * KDBizException carrying the message. On success it returns a result whose level is "warning".
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.ParamUtil;

/**
 * 更新协同渠道的启用字段
 */
public final class PbdUpdateMultiJointChannelPlugin implements IUpgradeService {

    private static final Log logger =
            LogFactory.getLog(PbdUpdateMultiJointChannelPlugin.class);

    @Override

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set up front and is kept on a successful result as well.
        result.setEl("warning");
        StringBuilder processInfo = new StringBuilder();
        try {

            // 获取连接哪个系统
            Object connectErp = null;
            try {
                // Same app id and key that PbdChannelUpdateParamOp writes when a channel is saved.
                connectErp = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
            } catch (Exception e) {
                connectErp = getParamBySql();
            }

            // With no parameter value nothing is enabled; the disable statement below still runs,
            // as its comment explains.
            if (connectErp != null) {
                // 将集成渠道引用参数对应的集成渠道，设置为启用状态
                DB.execute(new DBRoute("scm"),
                        "update t_pur_scdatachannel set fisdefault='1' where fconnecterp = ?",
                        new Object[]{connectErp});
            }

            // This also runs when connectErp is null, but a comparison with NULL is never true in
            // SQL, so no channel is disabled in that case.
            DB.execute(new DBRoute("scm"),
                    "update t_pur_scdatachannel set fisdefault='0' where fconnecterp <> ?",
                    new Object[]{connectErp});

            result.setSuccess(true);
            // processInfo is still empty here, so the log is just this fixed message.
            result.setLog(processInfo.append("End Add qualification whether to enable the configuration\n!\n")
                    .toString());
            return result;
        } catch (RuntimeException runtimeException) {
            result.setErrorInfo(processInfo.append(runtimeException.getMessage()).toString());
            result.setSuccess(false);
            logger.error("Add qualification whether to enable the configuration exception!\n",
                    runtimeException);
            // On failure the result object is not returned; its error info travels in the thrown
            // exception instead.
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * 当找不到参数时，直接进SQL去查
     *
     * @return connecterp字段对应的参数值
     */
    private Object getParamBySql() {
        // 获取参数开关ID
        final String paramIdSql = "SELECT FID FROM T_BAS_SYSPARACONSOLE WHERE FAPPID=? AND FENABLED='1'";
        // 获取顶级的平台组织ID
        final String orgsql = "SELECT FORGID FROM T_ORG_STRUCTURE WHERE FPARENTID=0 AND FVIEWID=15";

        // 根据参数ID和顶级平台组织ID，查询参数数据
        final String findsql = "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID='15' AND FPARAMID=?";
        // All three lookups run on the sys route, while the channel updates above use scm.
        DBRoute route = new DBRoute("sys");

        // 获取参数开关ID
        Object paramId = getInfoFromDB(route, paramIdSql, "eae607fb000143ac");
        // 获取平台组织ID
        Object orgId = getInfoFromDB(route, orgsql, null);

        // A missing root org, or one read back as "0", is replaced by the fixed org id 100000L.
        if (orgId == null || "0".equals(orgId)) {
            orgId = 100000L;
        }
        // If paramId is null it is bound as NULL, the FPARAMID comparison never matches, and the
        // method falls through to return null.
        try (DataSet data = DB.queryDataSet(this.getClass()
                .getName(), route, findsql, new Object[]{orgId, paramId})) {
            for (Row row : data) {
                // 参数数据，JSON序列化
                String paramData = row.getString(0);
                // Blank rows and rows without connecterp are skipped, so the first row that has a
                // non-null value wins.
                if (StringUtils.isNotBlank(paramData)) {
                    // FDATA holds a JSON object; it is read as an untyped map and only the
                    // connecterp entry is used.
                    Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
                            .fromJsonString(paramData, Map.class);
                    Object connectErp = paramMap.get("connecterp");
                    if (connectErp != null) {
                        // 返回参数值
                        return connectErp;
                    }
                }
            }
        }
        // 未获取到参数
        return null;
    }

    /**
     * 从数据库获取信息
     *
     * @param route 数据库路由
     * @param sql   查询语句
     * @param appId AppId
     * @return id的值
     */
    private Object getInfoFromDB(DBRoute route, String sql, String appId) {
        // Blank appId means the query has no placeholders, so null is passed as the parameter
        // array.
        try (DataSet data = DB.queryDataSet(this.getClass()
                .getName(), route, sql, StringUtils.isBlank(appId) ? null : new Object[]{appId})) {
            Object tempId = null;
            for (Row row : data) {
                // Keeps overwriting, so the value from the last row is returned; an empty result
                // yields null.
                tempId = row.get(0);
            }
            return tempId;
        }
    }
}
