package kd.scm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    /**
     * Throws a KDBizException with the error details, or the result message when there are none,
     * if the operation did not succeed.
     */
    public static void check(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        String message = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
        if (StringUtils.isBlank(message)) {
            message = result.getMessage();
        }
        throw new KDBizException(message);
    }
}
