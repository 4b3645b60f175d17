package kd.scm.common.helper.apiconnector.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the API metadata cache.
 */
public class ApiMetaManager {

    private static final Map<String, Object> API_META_CACHE = new ConcurrentHashMap<>();

    public static void clearAllCache() {
        API_META_CACHE.clear();
    }
}
