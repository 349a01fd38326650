// Stand-in for the host platform: the organisation module's small helpers (lists, dates).
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;

public class Utils {
    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /** The start of the day days from today. */
    public static Date getDate(int days) {
        return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The open end date of a validity period. */
    public static Date getEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
