package kd.scm.common.helper.multisystemjoint.business;

import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.entity.MultiDataHandleConfig;
import kd.scm.common.helper.multisystemjoint.entity.MultiJointStoreDataHandleMessageInfo;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;

public class MultiJointFailTaskHelper {

    public static void batchExecuteTask(Set<MultiJointStoreDataHandleMessageInfo> messageInfos) {
        for (MultiJointStoreDataHandleMessageInfo messageInfo : messageInfos) {
            MultiDataHandleConfig config = messageInfo.getMultiDataHandleConfig();
            // A config without execution form and operation is one of the other kind.
            if (config == null || StringUtils.isBlank(config.getExecuteInterface())
                    || StringUtils.isBlank(config.getOperateKey())) {
                continue;
            }
            ScDataHandleTaskHelper.executeTask(messageInfo.getId(), config.getExecuteInterface(), config.getOperateKey(),
                    messageInfo.getMultiParamArgs() == null ? null : messageInfo.getMultiParamArgs().getPkIds());
        }
    }
}
