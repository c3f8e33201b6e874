/*
 * Stand-in for the host platform's data service: an in-memory store of rows per entity name.
 * Loads return copies of the stored rows that match every filter.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    private BusinessDataServiceHelper() {
    }

    /**
     * The stored rows of an entity by id; callers hold the lock of the returned map while they use
     * it.
     */
    public static synchronized Map<Long, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String properties) {
        Map<Long, DynamicObject> rows = table(entityName);
        synchronized (rows) {
            DynamicObject row = rows.get(Long.valueOf(pk.toString()));
            return row == null ? null : new DynamicObject(row);
        }
    }

    public static DynamicObject loadSingle(String entityName, String properties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, properties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject[] load(String entityName, String properties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        Map<Long, DynamicObject> rows = table(entityName);
        synchronized (rows) {
            for (DynamicObject row : rows.values()) {
                boolean matches = true;
                for (QFilter filter : filters) {
                    matches = matches && filter.matches(row);
                }
                if (matches) {
                    found.add(new DynamicObject(row));
                }
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * Sorted ascending by the orderBy field, then cut to top rows.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static DynamicObject[] load(String entityName, String properties, QFilter[] filters, String orderBy,
            int top) {
        DynamicObject[] rows = load(entityName, properties, filters);
        Arrays.sort(rows, Comparator.comparing(row -> (Comparable) row.get(orderBy),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return Arrays.copyOf(rows, Math.min(top, rows.length));
    }
}
