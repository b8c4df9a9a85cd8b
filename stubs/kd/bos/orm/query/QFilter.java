// Stand-in for the host platform's QFilter: a condition on a property (with conditions joined by and) that turns
// into a WHERE clause; toString() is its SQL text with the values written in.
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityProperty;
import kd.bos.entity.MainEntityType;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter[] recombine() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter(property, cp, value));
        for (QFilter filter : ands) {
            list.addAll(Arrays.asList(filter.recombine()));
        }
        return list.toArray(new QFilter[0]);
    }

    public String toSql(MainEntityType type, List<Object> params) {
        EntityProperty p = type == null ? null : type.getProperty(property);
        String column = p == null ? property : p.getAlias();
        StringBuilder sql = new StringBuilder();
        if (cp.endsWith("in")) {
            Collection<?> values = values();
            if (values.isEmpty()) {
                sql.append(cp.startsWith("not") ? "1 = 1" : "1 = 0");
            } else {
                sql.append(column).append(' ').append(cp).append(" (")
                        .append(values.stream().map(v -> "?").collect(Collectors.joining(","))).append(')');
                for (Object v : values) {
                    params.add(p == null ? v : p.convert(v));
                }
            }
        } else if (cp.startsWith("is")) {
            sql.append(column).append(' ').append(cp);
        } else {
            sql.append(column).append(' ').append(cp).append(" ?");
            params.add(p == null ? value : p.convert(value));
        }
        for (QFilter filter : ands) {
            sql.append(" and ").append(filter.toSql(type, params));
        }
        return sql.toString();
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static String literal(Object v) {
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new Timestamp(((Date) v).getTime());
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(property).append(' ').append(cp);
        if (cp.endsWith("in")) {
            sql.append(" (").append(values().stream().map(QFilter::literal).collect(Collectors.joining(","))).append(')');
        } else if (!cp.startsWith("is")) {
            sql.append(' ').append(literal(value));
        }
        for (QFilter filter : ands) {
            sql.append(" and ").append(filter);
        }
        return sql.toString();
    }
}
