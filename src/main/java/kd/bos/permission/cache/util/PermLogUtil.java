package kd.bos.permission.cache.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Numbers of permission log entries: "PL", the time to the second and a running sequence. */
public class PermLogUtil {
    private static final AtomicLong SEQ = new AtomicLong();

    public static String getPermLogFnumber() {
        return "PL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", SEQ.incrementAndGet() % 1000000);
    }

    public static String[] getPermLogFnumbers(int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getPermLogFnumber();
        }
        return numbers;
    }
}
