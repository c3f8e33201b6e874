/*
 * Stand-in for the host platform's database id generator: unique ids for this JVM.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private DB() {
    }

    public static long genLongId(String table) {
        return NEXT_ID.incrementAndGet();
    }
}
