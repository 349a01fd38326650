package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** List helpers. */
public class ListUtil {

    /** A new list of the elements of source that are not in remove (by equals), in source order. */
    public static <T> List<T> removeAll(List<T> source, List<T> remove) {
        Set<T> removeSet = new HashSet<>(remove);
        List<T> result = new ArrayList<>(source.size());
        for (T one : source) {
            if (!removeSet.contains(one)) {
                result.add(one);
            }
        }
        return result;
    }

    /** The source split in order into n parts whose sizes differ by at most one. */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size() / n;
        int rest = source.size() % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + size + (i < rest ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }
}
