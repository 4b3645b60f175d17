/*
 * After the save transaction, turns the saved channels into application parameter values and
 * writes them in one call at the root parameter org. onPreparePropertys loads the enable flag, the
 * linked channel's system type and the data source so that endOperationTransaction can read them.
 * Every entity writes into one shared map, so when several channels are saved together, later
 * entities overwrite keys set by earlier ones. A RuntimeException from the save is passed to
 * saveWarnData and not rethrown, so the operation itself still completes.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

/**
 * 保存数据通道，修改参数
 */
public final class PbdChannelUpdateParamOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 启用
        e.getFieldKeys().add("isdefault");

        // 关联的集成渠道
        e.getFieldKeys().add("jointchanneltype");
        // C端数据源
        e.getFieldKeys().add("iscdatasource");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();

        // 获取参数
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        // This app id and the connecterp key match what PbdUpdateMultiJointChannelPlugin reads
        // back during upgrade.
        appParam.setAppId("eae607fb000143ac");

        // 参数值
        Map<String, Object> params = new HashMap<>(2);

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject iscDataSource = dynamicObject.getDynamicObject("iscdatasource");
            // 如果存在C端数据源，修改数据库链接
            if (iscDataSource != null) {
                DynamicObject dbLink = iscDataSource.getDynamicObject("dblink");

                // 是否启用
                boolean enable = dynamicObject.getBoolean("isdefault");
                // The continue also skips the connecterp mapping below, so a disabled channel with
                // a data source changes neither key, while a channel without a data source sets
                // connecterp whether enabled or not.
                if (!enable) {
                    continue;
                }
                // The referenced data source may arrive without its dblink filled in, so the full
                // record is reloaded from cache by primary key before giving up.
                if (dbLink == null) {
                    // 重新加载C端数据源
                    iscDataSource = BusinessDataServiceHelper
                            .loadSingleFromCache(iscDataSource.getPkValue(), "isc_data_source");
                    dbLink = iscDataSource.getDynamicObject("dblink");
                }

                // When no link exists even after reloading, iscblink is still put, as null, so the
                // saved parameter is cleared rather than left at an older link.
                if (dbLink != null) {
                    // 加载C端数据库链接
                    params.put("iscblink", BusinessDataServiceHelper.loadSingleFromCache(dbLink.getPkValue(), "isc_database_link"));
                } else {
                    // 将数据库链接参数置空
                    params.put("iscblink", null);
                }
            }

            // 要保存的参数
            String jointSystemType = dynamicObject.getString("jointchanneltype.jointsystemtype");
            // Only these four types map to a value; for example "xkcloud" is stored as "k3cloud",
            // and any other or null type leaves connecterp as set by an earlier entity, or absent.
            if ("self".equals(jointSystemType)) {
                // 关联自身的集成渠道，ERP设置为0
                params.put("connecterp", "0");
            } else if ("eas".equals(jointSystemType)) {
                params.put("connecterp", "eas");
            } else if ("xkcloud".equals(jointSystemType)) {
                params.put("connecterp", "k3cloud");
            } else if ("ierp".equals(jointSystemType)) {
                params.put("connecterp", "ierp");
            }

        }

        try {
            // Runs even when the map is empty, for example when every saved channel was skipped.
            SystemParamServiceHelper.saveAppParameter(appParam, params);
        } catch (RuntimeException r) {
            SRMStoreExceptionTraceHelper.saveWarnData(r);
        }

    }
}
