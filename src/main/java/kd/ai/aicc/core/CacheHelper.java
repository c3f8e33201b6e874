/*
 * Static access to the one app cache named by Constant.APPCACHE_KEY, holding task callback entries
 * and the cached token with its expiry.
 */
package kd.ai.aicc.core;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class CacheHelper {
	private CacheHelper() {}

    private static final IAppCache appCache = AppCache.get(Constant.APPCACHE_KEY);

	public static IAppCache getAppCache() {
		return appCache;
	}
	
	public static void removeKey(String key) {
		appCache.remove(key);
	}

	public static void putString(String key, String value) {
		appCache.put(key, value);
	}

	public static String getString(String key) {
        return appCache.get(key, String.class);
	}

	public static void putInt(String key, int value) {
		appCache.put(key, value);
	}

    public static int getInt(String key) {
        Integer val = appCache.get(key, Integer.class);
        // A missing key reads as 0, the same as a stored 0.
        if(val == null)
        	return 0;
        else
        	return val.intValue();
    }
}
