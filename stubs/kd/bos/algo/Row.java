// Stand-in for the host platform: one row of a DataSet, fields by name (case-insensitive) or index.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;

public interface Row {
    Object get(String field);

    Object get(int index);

    default String getString(String field) {
        return toStr(get(field));
    }

    default Long getLong(String field) {
        return toLong(get(field));
    }

    default Long getLong(int index) {
        return toLong(get(index));
    }

    default Integer getInteger(String field) {
        Long v = toLong(get(field));
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : toBool(v);
    }

    // The value conversions the host applies when a typed getter reads a stored value.
    static String toStr(Object v) {
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
