/*
 * Stand-in for the host platform's data row: named fields read with loose conversion (Boolean true
 * and "1" are alike, a Long reads as a String and back). "x.id" reads the id stored under "x".
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /**
     * A copy of the row's fields, so that changing one leaves the other as it is.
     */
    public DynamicObject(DynamicObject row) {
        this(row.entityName);
        values.putAll(row.values);
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The fields set on this row, in the order they were set.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith(".id")) {
            return values.get(name.substring(0, name.length() - 3));
        }
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }
}
