package kd.ai.aicc.core;

import kd.bos.dlock.DLock;

public class DistributeLocker {
    private DistributeLocker() {

    }

    /**
     * Ownership is the cache flag "1", not the DLock, which closes on return. Returns false at
     * once if the flag exists or the DLock is busy. The flag is read again under the DLock, so of
     * two callers that both saw it empty only the first sets it. Only releaseLock clears the flag.
     */
    public static boolean lock(String key) {
        String lockFlag = CacheHelper.getString(key);
        if (lockFlag == null) {
            try (DLock dLock = DLock.create(key)) {
                if (dLock.tryLock() && CacheHelper.getString(key) == null) {
                    CacheHelper.putString(key, "1");
                    return true;
                }
            }
        }
        return false;
    }

    public static void releaseLock(String key) {
        CacheHelper.removeKey(key);
    }

}
