// Stand-in for the host platform: the log factory.
package kd.bos.logging;

public final class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
