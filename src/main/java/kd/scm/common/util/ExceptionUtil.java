package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {

    /**
     * The messages of the error infos, one per line; an empty or missing list gives "".
     */
    public static String getErrorInfoDetails(List<OperateErrorInfo> errorInfos) {
        if (errorInfos == null) {
            return "";
        }
        StringBuilder details = new StringBuilder();
        for (OperateErrorInfo errorInfo : errorInfos) {
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(errorInfo.getMessage());
        }
        return details.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
