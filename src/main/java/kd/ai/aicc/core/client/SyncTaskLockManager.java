/*
 * Keeps one single-count latch per task id in a concurrent map. genTaskLatch registers a fresh
 * latch, and release removes it and counts it down, which wakes the waiting thread.
 */
package kd.ai.aicc.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class SyncTaskLockManager {
    private SyncTaskLockManager() {

    }

    private static final Map<Long, CountDownLatch> taskLockMap = new ConcurrentHashMap<>();


    public static CountDownLatch genTaskLatch(long taskId){
        CountDownLatch latch = new CountDownLatch(1);
        // A second call for the same id replaces the earlier latch.
        taskLockMap.put(taskId, latch);
        return latch;
    }


    public static void release(long taskId){
        CountDownLatch latch = taskLockMap.remove(taskId);
        // An unknown or already released id is ignored.
        if (latch != null){
            latch.countDown();
        }
    }
}
