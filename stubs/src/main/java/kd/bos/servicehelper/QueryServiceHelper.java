/*
 * Stand-in for the host platform's query service over the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, Object pk) {
        Map<Long, DynamicObject> rows = BusinessDataServiceHelper.table(entityName);
        synchronized (rows) {
            return rows.containsKey(Long.valueOf(pk.toString()));
        }
    }
}
