/*
 * Stand-in for the host platform's thread pool factory.
 */
package kd.bos.threads;

public class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size, String appId) {
        return new ThreadPool(name, size);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        return new ThreadPool(name, maxSize);
    }
}
