package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** SQL helpers. */
public class SqlUtil {

    /** The placeholders of an IN list ("?,?,?") for the values, which are appended to params. */
    public static String wrapInParam(Collection<?> values, List<Object> params) {
        params.addAll(values);
        return values.stream().map(v -> "?").collect(Collectors.joining(","));
    }

    /** How many batches of batchSize the total takes. */
    public static int getBatchCount(int batchSize, int total) {
        return (total + batchSize - 1) / batchSize;
    }
}
