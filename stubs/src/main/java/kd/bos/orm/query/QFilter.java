/*
 * Stand-in for the host platform's query filter: "=", "in" (one value, an object array or a
 * primitive array) and ">=" (dates, numbers), compared loosely as DynamicObject reads.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean matches(DynamicObject row) {
        Object field = row.get(property);
        switch (cp) {
        case "=":
            return same(field, value);
        case "in":
            if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    if (same(field, Array.get(value, i))) {
                        return true;
                    }
                }
                return false;
            }
            return same(field, value);
        case ">=":
            return field != null && number(field) >= number(value);
        default:
            // The platform's filter also takes operators such as "<", "<>" and "like"; in this
            // stub each of those throws.
            throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /**
     * Booleans compare as "1" and "0", dates as their milliseconds, whole numbers as their digits.
     */
    static String loose(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        return String.valueOf(value);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && loose(a).equals(loose(b));
    }

    private static double number(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(String.valueOf(value));
    }
}
