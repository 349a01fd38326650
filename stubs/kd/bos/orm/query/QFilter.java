// Stand-in for the host platform: a query condition on entity property paths, and/or chained in place.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.ORM;

/**
 * Holds either a property/operator/value condition or a raw expression with its parameters, and
 * chains and/or parts onto itself in place, so and() and or() return the same changed filter.
 * toSql folds the parts left to right into nested parentheses, maps property paths through the
 * caller's column function and appends values to the caller's list in placeholder order. An empty
 * in-list becomes 1 = 0 (not in: 1 = 1), and = or != against null becomes IS NULL or IS NOT NULL.
 */
public class QFilter {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*");
    private String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expression, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
        this.params = params;
    }

    /** A condition written as SQL over property paths, e.g. "number = ?" or "1 = 1". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, null, expression, params);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The and/or parts chained onto this filter; recursive: also those chained onto them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest n : nests) {
            result.add(n);
            if (recursive) {
                result.addAll(n.filter.getNests(true));
            }
        }
        return result;
    }

    /**
     * The SQL of this filter, its and/or parts folded left to right; columns maps a property path
     * to its column (null: not a property), params gets the values.
     */
    public String toSql(Function<String, String> columns, List<Object> params) {
        String sql = "(" + condition(columns, params) + ")";
        for (QFilterNest n : nests) {
            sql = "(" + sql + " " + n.op + " " + n.filter.toSql(columns, params) + ")";
        }
        return sql;
    }

    private String condition(Function<String, String> columns, List<Object> out) {
        if (expression != null) {
            StringBuilder sb = new StringBuilder();
            Matcher m = TOKEN.matcher(expression);
            while (m.find()) {
                String col = m.group().startsWith("'") ? null : columns.apply(m.group());
                m.appendReplacement(sb, Matcher.quoteReplacement(col == null ? m.group() : col));
            }
            m.appendTail(sb);
            out.addAll(Arrays.asList(params == null ? new Object[0] : params));
            return sb.toString();
        }
        String col = property.matches("\\d+") ? property : columns.apply(property);
        if (col == null) {
            throw new IllegalArgumentException("Unknown property in filter: " + property);
        }
        String op = cp.trim().toLowerCase(Locale.ROOT);
        if (op.endsWith("in")) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            if (values.isEmpty()) {
                return op.startsWith("not") ? "1 = 1" : "1 = 0";
            }
            values.forEach(v -> out.add(ORM.toDbValue(v)));
            return col + (op.startsWith("not") ? " NOT IN (" : " IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (op.startsWith("is")) {
            return col + " " + op.toUpperCase(Locale.ROOT);
        }
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        out.add(ORM.toDbValue(value));
        return col + " " + ("!=".equals(op) ? "<>" : op.toUpperCase(Locale.ROOT)) + " ?";
    }

    @Override
    public String toString() {
        String s = expression != null ? expression : property + " " + cp + " " + value;
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
