package com.ralnoro.analytics.ph.common.util;

import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the time zones that the server has looked up by id, so each is built once.
 */
public final class SASDSTimeZoneCache {

    private static final Set<String> _knownIds = Set.of(TimeZone.getAvailableIDs());
    private static final Map<String, TimeZone> _zones = new ConcurrentHashMap<String, TimeZone>();
    private static final TimeZone _utc = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

    private SASDSTimeZoneCache() {
    }

    /**
     * @param id a time zone id such as "America/New_York"
     * @return the time zone, or null where the id is unknown; callers must not change it
     */
    public static TimeZone find(String id) {
        if (id == null || !_knownIds.contains(id)) {
            return null;
        }
        return _zones.computeIfAbsent(id, TimeZone::getTimeZone);
    }

    /**
     * @return the shared UTC time zone; callers must not change it
     */
    public static TimeZone utc() {
        return _utc;
    }

    /**
     * @return a UTC time zone of the caller's own
     */
    public static TimeZone utcClone() {
        return (TimeZone) _utc.clone();
    }
}
