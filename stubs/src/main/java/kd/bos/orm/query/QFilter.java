package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's query filter. Values are compared as text, numbers as numbers,
 * booleans as 1/0 and references by id. A filter on an entry field matches an object when one of
 * its rows matches, and a query row by that row.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** {Boolean and, QFilter}, applied left to right */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {false, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether the object, or its entry row when one is given, matches.
     */
    public boolean test(DynamicObject obj, String entry, DynamicObject row) {
        boolean matched = false;
        for (Object candidate : values(obj, property, entry, row)) {
            matched |= matches(candidate);
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, entry, row);
            matched = (Boolean) nest[0] ? matched && other : matched || other;
        }
        return matched;
    }

    /**
     * The values of the path: of the given row for a field of that entry, of every row for a field
     * of another entry.
     */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : obj.get(path.substring(0, dot));
        if (!(head instanceof DynamicObjectCollection)) {
            return Collections.singletonList(obj.get(path));
        }
        String rest = path.substring(dot + 1);
        if (row != null && path.substring(0, dot).equals(entry)) {
            return Collections.singletonList(row.get(rest));
        }
        List<Object> values = new ArrayList<>();
        for (DynamicObject each : (DynamicObjectCollection) head) {
            values.add(each.get(rest));
        }
        return values;
    }

    private boolean matches(Object fieldValue) {
        switch (cp) {
            case "=":
                return compare(fieldValue, value) == 0;
            case "!=":
            case "<>":
                return compare(fieldValue, value) != 0;
            case ">":
                return fieldValue != null && compare(fieldValue, value) > 0;
            case "<":
                return fieldValue != null && compare(fieldValue, value) < 0;
            case ">=":
                return fieldValue != null && compare(fieldValue, value) >= 0;
            case "<=":
                return fieldValue != null && compare(fieldValue, value) <= 0;
            case "in":
                return items().stream().anyMatch(item -> compare(fieldValue, item) == 0);
            case "not in":
                return items().stream().noneMatch(item -> compare(fieldValue, item) == 0);
            // Any other compare type throws here, including like, which the platform's filter
            // accepts.
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /**
     * Compares two values as the store does; null sorts first.
     */
    public static int compare(Object a, Object b) {
        Object na = normalize(a);
        Object nb = normalize(b);
        if (na == null || nb == null) {
            return na == nb ? 0 : na == null ? -1 : 1;
        }
        if (na instanceof BigDecimal && nb instanceof BigDecimal) {
            return ((BigDecimal) na).compareTo((BigDecimal) nb);
        }
        return text(na).compareTo(text(nb));
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        try {
            return value instanceof Number || text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
