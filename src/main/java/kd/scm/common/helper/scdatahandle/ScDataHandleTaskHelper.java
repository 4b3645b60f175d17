package kd.scm.common.helper.scdatahandle;

import java.util.Set;

import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

public class ScDataHandleTaskHelper {

    public static void batchExecuteTask(Set<ScStoreDataHandleMessageInfo> messageInfos) {
    }
}
