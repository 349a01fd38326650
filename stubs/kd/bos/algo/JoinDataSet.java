// Stand-in for the host platform: an inner join of two data sets, built by on/select and run by finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final ListDataSet left;
    private final ListDataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(ListDataSet left, ListDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /**
     * This stub builds only an inner join, comparing keys in memory by their string form, and a
     * null left key never matches; the host's join also takes a join type.
     */
    public DataSet finish() {
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            for (Object[] r : right.rows()) {
                boolean match = true;
                for (String[] k : keys) {
                    Object lv = l[left.indexOf(k[0])];
                    Object rv = r[right.indexOf(k[1])];
                    match &= lv != null && Objects.equals(String.valueOf(lv), String.valueOf(rv));
                }
                if (match) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < leftFields.length; i++) {
                        row[i] = l[left.indexOf(leftFields[i])];
                    }
                    for (int i = 0; i < rightFields.length; i++) {
                        row[leftFields.length + i] = r[right.indexOf(rightFields[i])];
                    }
                    out.add(row);
                }
            }
        }
        return new ListDataSet(names, out);
    }
}
