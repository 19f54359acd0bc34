package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The exception's message, or its stack trace when it has none.
     */
    public static String wrapExceptionErrorInfo(Throwable e) {
        String msg = e.getMessage();
        return msg == null || msg.isEmpty() ? getStackTrace(e) : msg;
    }
}
