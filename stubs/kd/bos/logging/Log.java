// Stand-in for the host platform: the log, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void warn(Throwable t) {
        log(Level.WARNING, String.valueOf(t), t);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    /** Fills each {} with the next argument; a Throwable among the arguments is logged with its trace. */
    private void log(Level level, String msg, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            if (arg instanceof Throwable && thrown == null) {
                thrown = (Throwable) arg;
                continue;
            }
            int at = msg == null ? -1 : msg.indexOf("{}", from);
            if (at < 0) {
                continue;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        if (msg != null) {
            sb.append(msg.substring(from));
        }
        logger.logp(level, logger.getName(), null, sb.toString(), thrown);
    }
}
