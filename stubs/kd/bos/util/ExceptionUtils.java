// Stand-in for the host platform: exception helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
