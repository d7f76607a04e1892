/*
 * Stand-in for the host platform's query filter (kd.bos): "property operator value", with further
 * filters joined by and/or (left to right). The property may be a dotted path through entries and
 * references ("entryentity.status", "creator.number"). Operators: =, !=, <>, >, >=, <, <=, in,
 * not in, like, is null, is not null.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Joined filters: {"AND" or "OR", QFilter}, in the order joined. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** How the stand-in's DataStore turns property paths and values into SQL. */
    public interface Columns {
        /** The column expression of a property path. */
        String column(String property);

        /** A value as the JDBC parameter for that property. */
        Object param(String property, Object value);
    }

    /** The filter as a SQL condition, adding its parameters to params. */
    public String toSql(Columns columns, List<Object> params) {
        String column = columns.column(property);
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String sql;
        switch (op) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
                if (value == null) {
                    sql = column + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                } else {
                    params.add(columns.param(property, value));
                    sql = column + " " + ("!=".equals(op) ? "<>" : op.toUpperCase(Locale.ROOT)) + " ?";
                }
                break;
            case "in":
            case "not in":
                List<Object> list = new ArrayList<>();
                if (value instanceof Collection) {
                    list.addAll((Collection<?>) value);
                } else if (value != null && value.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(value); i++) {
                        list.add(Array.get(value, i));
                    }
                } else {
                    list.add(value);
                }
                if (list.isEmpty()) {
                    sql = "in".equals(op) ? "1=0" : "1=1";
                    break;
                }
                StringBuilder marks = new StringBuilder();
                for (Object item : list) {
                    params.add(columns.param(property, item));
                    marks.append(marks.length() == 0 ? "?" : ",?");
                }
                sql = column + ("in".equals(op) ? " IN (" : " NOT IN (") + marks + ")";
                break;
            case "is null":
                sql = column + " IS NULL";
                break;
            case "is not null":
                sql = column + " IS NOT NULL";
                break;
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
        for (Object[] join : joined) {
            sql = "(" + sql + " " + join[0] + " " + ((QFilter) join[1]).toSql(columns, params) + ")";
        }
        return sql;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] join : joined) {
            text.insert(0, "(").append(" ").append(join[0]).append(" ").append(join[1]).append(")");
        }
        return text.toString();
    }
}
