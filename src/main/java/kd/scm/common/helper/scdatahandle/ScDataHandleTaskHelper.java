package kd.scm.common.helper.scdatahandle;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfig;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

public class ScDataHandleTaskHelper {

    private static final String STATE_SUCCESS = "1";
    private static final String STATE_FAIL = "0";

    public static void batchExecuteTask(Set<ScStoreDataHandleMessageInfo> messageInfos) {
        for (ScStoreDataHandleMessageInfo messageInfo : messageInfos) {
            ScDataHandleConfig config = messageInfo.getScDataHandleConfig();
            // A config without entity and operation is one of the other kind.
            if (config == null || StringUtils.isBlank(config.getEntityKey()) || StringUtils.isBlank(config.getOperateKey())) {
                continue;
            }
            executeTask(messageInfo.getId(), config.getEntityKey(), config.getOperateKey(),
                    messageInfo.getScDataHandleArgs() == null ? null : messageInfo.getScDataHandleArgs().getPkIds());
        }
    }

    /**
     * Runs the operation on the records and writes the outcome to the data log.
     */
    public static void executeTask(String scDataLogId, String entityKey, String operateKey, List<Long> pkIds) {
        String error;
        try {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityKey,
                    pkIds == null ? new Object[0] : pkIds.toArray(), OperateOption.create());
            error = result.isSuccess() ? null : result.getAllErrorOrValidateInfo().stream()
                    .map(OperateErrorInfo::getMessage).collect(Collectors.joining("；"));
        } catch (RuntimeException e) {
            error = String.valueOf(e);
        }
        DynamicObject scDataLog = BusinessDataServiceHelper.loadSingle(scDataLogId, "pbd_scdatalog");
        if (scDataLog == null) {
            return;
        }
        scDataLog.set("state", error == null ? STATE_SUCCESS : STATE_FAIL);
        scDataLog.set("errormsg", error);
        SaveServiceHelper.save(new DynamicObject[]{scDataLog});
    }
}
