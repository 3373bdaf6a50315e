package com.ralnoro.rtdm.implementation.cache;

/**
 * Supplies the server's cache.
 */
public class CacheFactory {

    private final Cache _cache = new Cache();

    /**
     * @return the cache, the same on every call
     */
    public Cache getCache() {
        return _cache;
    }
}
