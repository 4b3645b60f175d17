/*
 * Before a connection config is saved, each row is checked against enabled service programmes that
 * reference it, and one hit cancels the whole save unless the "ignorecheck" variable is present.
 * Each row that has a platform then gets an integration link numbered "SCM-" plus its own number,
 * created or updated with the platform's connection format, host and credentials. After the link
 * saves, a data source with the same number is created or updated and pointed at it. Its key is
 * written back to the row's syssource field and the row's client id, secret and token are blanked.
 * Every row gets the current tenant id.
 */
package kd.scm.pbd.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pbd.common.constant.PbdTYCContants;
import kd.scm.pbd.common.enums.DigitalCreditPlatformEnum;

/**
 * 工商信息配置-连接配置页面保存插件
 */
public class PbdDigitalCreditLinkSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Shared by setCancel and doOperationByIds, which log failures here instead of throwing.
     */
    private static Log log = LogFactory.getLog(PbdDigitalCreditLinkSaveOp.class);

    /* 集成云连接实体 */
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    /**
     * Credential fields on the config row; buildLinkDy copies them onto the link, and
     * updateIscDatabaseLink blanks the first three once both integration records have saved.
     */
    private static final String CLIENTID = "clientid";
    private static final String CLIENTSECRET = "clientsecret";
    private static final String TOKEN = "token";
    private static final String PUBLICKEY = "publickey";
    private static final String JINGWEIPUBLICKEY = "jingweipublickey";
    /**
     * The link and data source entities are both looked up by the same number, "SCM-" plus the
     * config number, so one config maps to one record of each.
     */
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String PLATFORM = "platform";
    /**
     * Filled from the request context for every saved row, with or without a platform.
     */
    private static final String TENANTID = "tenantid";

    /**
     * Registers every field read later so the operation loads it onto each data entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("syssource");
        fieldKeys.add("tenantid");
        fieldKeys.add("id");
        fieldKeys.add("user");
        fieldKeys.add("platform");
        fieldKeys.add(CLIENTID);
        fieldKeys.add(CLIENTSECRET);
        fieldKeys.add(TOKEN);
        fieldKeys.add(PUBLICKEY);
        fieldKeys.add(JINGWEIPUBLICKEY);
    }

    /**
     * Guards the save before its transaction opens; other operation keys pass through untouched.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equalsIgnoreCase(operationKey)) {
            // Only the variable's presence counts, not its value; when present, references are
            // still queried but their result is ignored.
            boolean ignorecheck = getOption().containsVariable("ignorecheck");
            // 如果已经被可用的业务调用方案引用，则不让修改对应配置
            for (DynamicObject data : args.getDataEntities()) {
                Object linkpkValue = data.getPkValue();
                // For a row with key 100 this matches pbd_service_programme records where enable =
                // "1" and link = 100.
                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and("link", "=", linkpkValue);
                DynamicObject[] dataEntitys = BusinessDataServiceHelper.load("pbd_service_programme", "id,name", new QFilter[]{qFilter});
                if (dataEntitys != null && dataEntitys.length > 0 && !ignorecheck) {
                    String msg = ResManager.loadKDString("连接配置已经被可用的业务调用方案引用，请先禁用再修改。",
                            "PbdDigitalCreditLinkSaveOp_5", "scm-pbd-opplugin", new Object[0]);
                    args.setCancelMessage(msg);
                    args.setCancel(true);
                    return;
                }
            }
            // 更新关联的集成云配置
            for (DynamicObject data : args.getDataEntities()) {
                this.handleBeforeSave(data, args);
            }
        }
    }

    /**
     * <p>Title: handleBeforeSave</p>
     * <p> Description: 处理保存前操作 </p>
     *
     * @param data :
     * @param args :
     */
    private void handleBeforeSave(DynamicObject data, BeforeOperationArgs args) {
        // Without a platform no integration records are touched and only the tenant id is set.
        DynamicObject platform = data.getDynamicObject(PLATFORM);
        if (platform != null) {
            updateIscDatabaseLink(data, args, platform);
        }
        // 数据保存时默认租户ID
        data.set(TENANTID, RequestContext.getOrCreate().getTenantId());
    }

    /**
     * <p>Title: updateIscDatabaseLink</p>
     * <p> Description: 保存集成云连接配置、集成云数据源</p>
     *
     * @param data     :
     * @param args     :
     * @param platform :
     */
    public void updateIscDatabaseLink(DynamicObject data, BeforeOperationArgs args, DynamicObject platform) {
        // 保存
        OperateOption option = OperateOption.create();
        // 设置数据权限校验
        option.setVariableValue("ishasright", String.valueOf(true));
        // Both variables go with every enable, refresh and save call below, because the same
        // option object is passed through.
        option.setVariableValue("isStrict", String.valueOf(false));

        String linkNumber = data.getString("number");
        String name = data.getString("name");
        // For a config numbered "A01" both integration records use "SCM-A01".
        final String iscNumber = "SCM-" + linkNumber;

        QFilter filter = new QFilter("number", "=", iscNumber);
        // Looking up by number makes a repeated save update the same link instead of adding a
        // second one.
        DynamicObject linkDyo = BusinessDataServiceHelper.loadSingle(ISC_DATABASE_LINK,
                "number,name,appid,tenant,appsecret, "
                        + "appsecret_new, dum_link, database_type,server_ip,http_protocal,max_tps,isv,user, password, newpwd,attr_e1,attr5", new QFilter[]{filter});
        // Kept so that a later data source failure deletes only a link this call created.
        boolean linkCreated = linkDyo == null;
        try {
            // The defaults apply only on creation; an existing link keeps its status, protocol,
            // tps, isv and create time.
            if (linkDyo == null) {
                linkDyo = BusinessDataServiceHelper.newDynamicObject(ISC_DATABASE_LINK);
                // 初始新增默认值
                linkDyo.set("number", iscNumber);
                linkDyo.set("name", name);
                linkDyo.set("status", "C");
                linkDyo.set("enable", "1");
                linkDyo.set("http_protocal", "https");
                linkDyo.set("max_tps", PbdTYCContants.max_tps);
                linkDyo.set("isv", "kingdee.SCM");
                linkDyo.set("createtime", DateUtil.string2date("2099-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss"));
            }
            // Runs on update too, so the format and host are reset from the platform on every
            // save.
            initLinkByPlatform(platform, linkDyo);
            // This can enable and refresh the connection type even if the save is cancelled later,
            // since that happens before the link is saved.
            DynamicObject iscConnectionType = getAndEnableConnectionType(option, platform);
            this.buildLinkDy(linkDyo, data, name, iscNumber, iscConnectionType, platform);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("保存集成云连接配置异常，请联系管理员。", "PbdDigitalCreditLinkSaveOp_7", "scm-pbd-opplugin", new Object[0]);
            setCancel(args, e.getMessage(), msg);
            return;
        }
        // The link is saved first because the data source stores the link's key in dblink.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ISC_DATABASE_LINK, new DynamicObject[]{linkDyo}, option);
        if (!saveResult.isSuccess()) {
            String msg = ResManager.loadKDString("保存集成云连接配置异常，请联系管理员。", "PbdDigitalCreditLinkSaveOp_7", "scm-pbd-opplugin", new Object[0]);
            // The detail text from the failed save is appended to the localized message by
            // setCancel.
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
            setCancel(args, errorInfoDetails, msg);
            return;
        }
        QFilter database = new QFilter("number", "=", iscNumber);
        DynamicObject databaseDyo = BusinessDataServiceHelper.loadSingle(ISC_DATA_SOURCE,
                "id,dblink, connection_type, number, name,isv, remark,status,enable", new QFilter[]{database});
        if (databaseDyo == null) {
            databaseDyo = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_SOURCE);
        }
        // Fills the data source from the saved link, whether it was loaded or new.
        this.buildDataBaseDy(linkDyo, saveResult, databaseDyo);
        OperationResult databaseSaveResult = OperationServiceHelper.executeOperate("save", ISC_DATA_SOURCE, new DynamicObject[]{databaseDyo}, option);
        if (!databaseSaveResult.isSuccess()) {
            // If the data source save fails, a link created here is deleted by its key; a loaded
            // link is kept.
            if (linkCreated) {
                // Deletion goes by the link's own key from the object, not by the save result's
                // key list.
                DeleteServiceHelper.delete(linkDyo.getDataEntityType(), new Object[]{linkDyo.getPkValue()});
            }
            String msg = ResManager.loadKDString("保存集成云数据源异常，请联系管理员。", "PbdDigitalCreditLinkSaveOp_9", "scm-pbd-opplugin", new Object[0]);
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(databaseSaveResult.getAllErrorOrValidateInfo());
            setCancel(args, errorInfoDetails, msg);
            return;
        }
        // The key reported by the save is preferred; the object's own key is the fallback when the
        // list is empty.
        List<Object> sysSourceSuccPkIds = databaseSaveResult.getSuccessPkIds();
        if (!CollectionUtils.isEmpty(sysSourceSuccPkIds)) {
            data.set("syssource", sysSourceSuccPkIds.get(0));
        } else {
            data.set("syssource", databaseDyo.getPkValue());
        }
        /**
         * 处理完集成云连接、数据源后，原连接的字段置为空
         */
        data.set(CLIENTID, "");
        // Reached only when both saves succeed, so after any cancel the row keeps its credentials;
        // both public key fields are never cleared.
        data.set(CLIENTSECRET, "");
        data.set(TOKEN, "");
    }

    /**
     * <p>Title: initLinkByPlatform</p>
     * <p> Description: 根据数字云征对接平台初始配置 </p>
     *
     * @param platform : 数字云征对接平台
     * @param linkDyo  : 连接配置
     */
    private void initLinkByPlatform(DynamicObject platform, DynamicObject linkDyo) {
        // 根据平台获取对应的集成云连接配置
        String platformSystype = platform.getString("systype");
        // The platform's systype is turned into an enum code and each known code sets a fixed
        // format and host; any other code becomes the format itself and server_ip keeps its old
        // value.
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)) {
            // 连接格式
            linkDyo.set("database_type", "TianYanCha");
            // 地址
            linkDyo.set("server_ip", "open.api.tianyancha.com");
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)) {
            // 连接格式
            linkDyo.set("database_type", "KD_TYC_MONITOR");
            // 地址
            linkDyo.set("server_ip", "pro.tianyancha.com");
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_KDCLOUD.getCode().equals(defaultLinkNumber)) {
            // 连接格式
            linkDyo.set("database_type", "KD_KingdeeCloud");
            // 地址
            linkDyo.set("server_ip", "bj2-api.kingdee.com");
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)) {
            // 连接格式
            linkDyo.set("database_type", "QiChaCha");
            // 地址
            linkDyo.set("server_ip", "api.qichacha.com");
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QIXINBAO.getCode().equals(defaultLinkNumber)) {
            // 连接格式
            linkDyo.set("database_type", "QiXinBao");
            // 地址
            linkDyo.set("server_ip", "api.qixin.com");
        } else {
            // For an unknown code this is also the value buildDataBaseDy copies into
            // connection_type.
            linkDyo.set("database_type", defaultLinkNumber);
        }
    }

    /**
     * <p>Title: setCancel</p>
     * <p> Description: 取消操作并报错</p>
     *
     * @param args     :
     * @param errorMsg :
     * @param msg      :
     */
    private void setCancel(BeforeOperationArgs args, String errorMsg, String msg) {
        // The detail follows the localized message with no separator, both in the log and in the
        // cancel message.
        log.info("@@@kd.scm.pbd.formplugin.digitalcredit.PbdDigitalCreditLinkPlugin.updateIscDatabaseLink:" + msg + errorMsg);
        args.setCancelMessage(msg + errorMsg);
        args.setCancel(true);
    }

    /**
     * <p>Title: buildDataBaseDy</p>
     * <p> Description: 构建集成云数据源对象 </p>
     *
     * @param linkDyo      :
     * @param saveResult   :
     * @param databaseDyo :
     */
    private void buildDataBaseDy(DynamicObject linkDyo, OperationResult saveResult, DynamicObject databaseDyo) {
        // The key the link save reported, or the link's own key when none was reported.
        Object pkValue = getSuccessLinkId(linkDyo, saveResult);
        // 设置必录字段值
        databaseDyo.set("dblink", pkValue);
        String number = linkDyo.getString("number");
        // The suffix test reads the link number, which comes from the config's own number, so the
        // fixed id is set only when that number ends in one of these format names; otherwise the
        // id stays as loaded or as new.
        if (number.endsWith("KD_KingdeeCloud")) {
            databaseDyo.set("id", PbdTYCContants.database_id_kd_cloud);
        } else if (number.endsWith("QiChaCha")) {
            databaseDyo.set("id", PbdTYCContants.database_id_qichacha);
        } else if (number.endsWith("QiXinBao")) {
            databaseDyo.set("id", PbdTYCContants.database_id_qixinbao);
        } else if (number.endsWith("TianYanCha")) {
            databaseDyo.set("id", PbdTYCContants.database_id_tyc);
        } else if (number.endsWith("TYC_MONITOR")) {
            databaseDyo.set("id", PbdTYCContants.database_id_tycmonitor);
        }
        // Copies the format set by initLinkByPlatform, so link and data source always share a
        // connection type.
        databaseDyo.set("connection_type", linkDyo.get("database_type"));
        databaseDyo.set("number", linkDyo.get("number"));
        databaseDyo.set("name", linkDyo.get("name"));
        // Status, enable flag, isv and remark are reset on every save, even for a loaded data
        // source.
        databaseDyo.set("status", "C");
        databaseDyo.set("enable", "1");
        databaseDyo.set("isv", "kingdee.SCM");
        databaseDyo.set("remark", ResManager.loadKDString("供应商协同云自动生成。", "PbdDigitalCreditLinkSaveOp_8", "scm-pbd-opplugin", new Object[0]));
    }

    /**
     * <p>Title: buildLinkDy</p>
     * <p> Description: 构建集成云连接配置对象 </p>
     *
     * @param linkDyo               :
     * @param data                  :
     * @param name                  :
     * @param iscNumber             :
     * @param iscConnectionType     :
     * @param platform              :
     */
    private void buildLinkDy(DynamicObject linkDyo, DynamicObject data, String name, String iscNumber, DynamicObject iscConnectionType,
                             DynamicObject platform) throws Exception {
        // 连接实体
        if (iscConnectionType != null) {
            // When no connection type was found, dum_link keeps whatever value the link already
            // had.
            linkDyo.set("dum_link", iscConnectionType.getPkValue());
        }
        // 客户ID
        String appid = data.getString(CLIENTID);
        // 客户密钥
        String appsecret = data.getString(CLIENTSECRET);
        // token
        String appsecret_new = data.getString(TOKEN);
        // 登录的管理员账号
        String user = data.getString("user");
        // The same code mapping as initLinkByPlatform decides which link fields get the
        // credentials.
        String platformSystype = platform.getString("systype");
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();
        // For this one platform the client id goes into tenant rather than appid.
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)) {
            if (StringUtils.isNotBlank(appid)) {
                linkDyo.set("tenant", appid);
            }
        } else {
            if (StringUtils.isNotBlank(appid)) {
                linkDyo.set("appid", appid);
            }
        }
        // Each credential is written only when it is not blank, so a blank field on the row keeps
        // the link's stored value.
        if (StringUtils.isNotBlank(user)) {
            linkDyo.set("user", user);
        }
        // For these two platforms the secret and token go straight into link fields.
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber) ||
                DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)) {
            if (StringUtils.isNotBlank(appsecret)) {
                linkDyo.set("appsecret", appsecret);
            }
            if (StringUtils.isNotBlank(appsecret_new)) {
                linkDyo.set("appsecret_new", appsecret_new);
            }
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)) {
            // For this platform the id and secret go into one JSON map; with only an id of "a" it
            // becomes {"key":"a"}.
            Map<String, Object> configData = new HashMap<>(8);
            if (StringUtils.isNotBlank(appid)) {
                configData.put("key", appid);
            }
            if (StringUtils.isNotBlank(appsecret)) {
                configData.put("secretkey", appsecret);
            }
            //如果有自定义参数，保存
            if (!CollectionUtils.isEmpty(configData)) {
                String jsonstr = JacksonJsonUtil.toJSON(configData);
                linkDyo.set("attr_e1", jsonstr);
                linkDyo.set("attr5", "@#" + "is_custom_page");  //表示自定义认证信息需要自己处理
            }
        } else {
            // All other platforms use client_id and client_secret as keys, and the token is not
            // stored.
            Map<String, Object> configData = new HashMap<>(8);
            if (StringUtils.isNotBlank(appid)) {
                configData.put("client_id", appid);
            }
            if (StringUtils.isNotBlank(appsecret)) {
                configData.put("client_secret", appsecret);
            }
            //如果有自定义参数，保存
            if (!CollectionUtils.isEmpty(configData)) {
                String jsonstr = JacksonJsonUtil.toJSON(configData);
                linkDyo.set("attr_e1", jsonstr);
                linkDyo.set("attr5", "@#" + "is_custom_page");  //表示自定义认证信息需要自己处理
            }
        }
        // 客户公钥
        String publickey = data.getString(PUBLICKEY);
        if (StringUtils.isNotBlank(publickey)) {

        }
        // 景卫公钥
        String jingweiPublickey = data.getString(JINGWEIPUBLICKEY);
        if (StringUtils.isNotBlank(jingweiPublickey)) {

        }

        // A blank name keeps the link's existing name.
        if (StringUtils.isNotBlank(name)) {
            linkDyo.set("name", name);
        }
    }

    /**
     * <p>Title: getAndEnableConnectionType</p>
     * <p> Description: 获取并启用连接实体</p>
     *
     * @param option          :
     * @param platform :
     * @return:kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getAndEnableConnectionType(OperateOption option, DynamicObject platform) {
        DynamicObject iscConnectionType = null;
        // Used only when the platform's code is none of the five known ones.
        String platformNumber = platform.getString("number");
        String platformSystype = platform.getString("systype");
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();
        // Maps the platform code to a connection type number; any other code falls back to the
        // platform's own number.
        String number = "";
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)) {
            number = "TianYanCha";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)) {
            number = "KD_TYC_MONITOR";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_KDCLOUD.getCode().equals(defaultLinkNumber)) {
            number = "KD_KingdeeCloud";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)) {
            number = "QiChaCha";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QIXINBAO.getCode().equals(defaultLinkNumber)) {
            number = "QiXinBao";
        } else {
            number = platformNumber;
        }
        QFilter qf = new QFilter("number", "=", number);
        // When several types share the number, only the first loaded one is used.
        DynamicObject[] load = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "id,name,enable", new QFilter[]{qf});
        if (load != null && load.length > 0) {
            iscConnectionType = load[0];
            String connectTypeId = (String) iscConnectionType.getPkValue();
            boolean enable = iscConnectionType.getBoolean("enable");
            // 未启用，则需要启用
            if (!enable) {
                this.doOperationByIds(ISC_CONNECTION_TYPE, "enable", new Object[]{connectTypeId}, option);
                this.doOperationByIds(ISC_CONNECTION_TYPE, "refresh_env", new Object[]{connectTypeId}, option);
            }
        }
        return iscConnectionType;
    }

    /**
     * <p>Title: doOperationByIds</p>
     * <p> Description: 执行单据操作</p>
     *
     * @param entity :
     * @param opKey  :
     * @param ids    :
     * @param option :
     * @return
     */
    public OperationResult doOperationByIds(String entity, String opKey, Object[] ids, OperateOption option) {
        // Failures are logged and not thrown, so callers must check the returned result
        // themselves; a null result is returned without logging.
        OperationResult opResult = OperationServiceHelper.executeOperate(opKey, entity, ids, option);
        if (null != opResult && !opResult.isSuccess()) {
            String err = ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo());
            log.info("PbdDigitalCreditLinkSaveOp.doOperationByIds执行操作：" + opKey + "异常，异常原因：" + err);
        }
        return opResult;
    }

    /**
     * <p>Title: getSuccessLinkId</p>
     * <p> Description: 获取保存成功的连接配置id </p>
     *
     * @param linkDyo    :
     * @param saveResult :
     * @return:Object
     */
    private Object getSuccessLinkId(DynamicObject linkDyo, OperationResult saveResult) {
        // The first successful key wins; with an empty list the link's own key is used.
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Object pkValue = linkDyo.getPkValue();
        if (!CollectionUtils.isEmpty(successPkIds)) {
            pkValue = successPkIds.get(0);
        }
        return pkValue;
    }
}
