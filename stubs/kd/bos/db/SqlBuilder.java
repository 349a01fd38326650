// Stand-in for the host platform: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** {@code field IN (?, ...)}; an empty list gives a false condition. */
    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(' ').append("1=0");
            return this;
        }
        sql.append(' ').append(field).append(" IN (");
        sql.append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
