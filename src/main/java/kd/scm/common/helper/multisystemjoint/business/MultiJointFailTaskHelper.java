package kd.scm.common.helper.multisystemjoint.business;

import java.util.Set;

import kd.scm.common.helper.multisystemjoint.entity.MultiJointStoreDataHandleMessageInfo;

public class MultiJointFailTaskHelper {

    public static void batchExecuteTask(Set<MultiJointStoreDataHandleMessageInfo> messageInfos) {
    }
}
