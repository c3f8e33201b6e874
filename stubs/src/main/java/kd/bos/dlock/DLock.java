/*
 * Stand-in for the host platform's distributed lock: one lock a key across the JVM. close frees
 * it when this object holds it.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {
    /**
     * Keys map to semaphores held in this JVM only, so unlike the platform's distributed lock this
     * one keeps out no other process or server.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore lock;
    private boolean held;

    private DLock(Semaphore lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new Semaphore(1)));
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        held = held || lock.tryAcquire();
        return held;
    }

    public boolean tryLock(long millis) {
        try {
            held = held || lock.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    @Override
    public void close() {
        if (held) {
            held = false;
            lock.release();
        }
    }
}
