/*
 * Keeps integer counters in the shared cache and changes them under a distributed lock on the same
 * key. add reads, sums and writes while holding that lock; if the lock is not obtained within 3000
 * ms it throws DISTRIBUTECOUNT_ERROR. reset removes the key.
 */
package kd.ai.aicc.core;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class DistributeCounter {

    private DistributeCounter() {
    }

    public static void reset(String key) {
        CacheHelper.removeKey(key);
    }

    public static int getValue(String key) {
        return CacheHelper.getInt(key);
    }

    public static int addOne(String key) {
        return add(key, 1);
    }

    public static int subOne(String key) {
        return add(key, -1);
    }

    public static int add(String key, int value) {
        try (DLock dLock = DLock.create(key)) {
            if (dLock.fastMode().tryLock(3000)) {
                int currentValue = getValue(key);
                int sum = currentValue + value;
                // Example: a stored value of 2 with add(key, -1) writes and returns 1. The int sum
                // wraps around on overflow.
                CacheHelper.putInt(key, sum);
                return sum;
            }
        }
        throw new KDBizException(Constant.DISTRIBUTECOUNT_ERROR);
    }


}
