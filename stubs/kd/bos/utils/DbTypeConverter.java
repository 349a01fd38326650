// Stand-in for the host platform: converts a value to the Java type of a database column type (java.sql.Types).
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    /** The value as the column type holds it; a value that does not convert is returned as it is. */
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                case Types.VARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
