package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;

public class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    public static void saveWarnData(Throwable throwable) {
        log.warn(ExceptionUtil.getStackTrace(throwable));
    }
}
