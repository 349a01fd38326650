// Stand-in for the host platform: a DataSet over rows held in memory.
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListDataSet implements DataSet {
    private final String[] fieldNames;
    private final List<Object[]> rows;
    private final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int pos;

    public ListDataSet(String[] fieldNames, List<Object[]> rows) {
        this.fieldNames = fieldNames;
        this.rows = rows;
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            index.put(fieldNames[i], i);
        }
    }

    @Override
    public String[] getFieldNames() {
        return fieldNames;
    }

    List<Object[]> rows() {
        return rows;
    }

    int indexOf(String field) {
        Integer i = index.get(field);
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in the data set");
        }
        return i;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(pos++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[indexOf(field)];
            }

            @Override
            public Object get(int i) {
                return values[i];
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet other) {
        // Only another ListDataSet can be joined in this stub, and any other DataSet fails the
        // cast; the host joins any DataSet.
        return new JoinDataSet(this, (ListDataSet) other);
    }

    @Override
    public void close() {
    }
}
