/*
 * Stand-in for the host platform's save service over the in-memory store: save inserts (a row
 * without an id gets DB.genLongId), update merges the fields set on each object into the stored
 * row of its id.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj.getLong("id") == 0L) {
                obj.set("id", DB.genLongId(obj.getEntityName()));
            }
            DynamicObject row = new DynamicObject(obj);
            Map<Long, DynamicObject> rows = BusinessDataServiceHelper.table(obj.getEntityName());
            synchronized (rows) {
                rows.put(obj.getLong("id"), row);
            }
        }
    }

    public static void update(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            Map<Long, DynamicObject> rows = BusinessDataServiceHelper.table(obj.getEntityName());
            synchronized (rows) {
                DynamicObject row = rows.get(obj.getLong("id"));
                if (row != null) {
                    row.getValues().putAll(obj.getValues());
                }
            }
        }
    }
}
