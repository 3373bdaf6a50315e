package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.common.ResourceHandle;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.engine.FlowExecutionInterface;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionHandle;
import com.ralnoro.rtdm.implementation.resource.Resource;

/**
 * Hands out the server's cache, the handles of its resources and its deployed flows.
 */
public class RTDMObjectFactory {

    private final Cache _cache;

    /**
     * @param cache the server's cache
     */
    public RTDMObjectFactory(Cache cache) {
        _cache = cache;
    }

    /**
     * @return the server's cache
     */
    public Cache getCache() {
        return _cache;
    }

    /**
     * @param name a resource name
     * @return the handle of the JDBC connection resource of that name, or null where there is
     *         none or the resource is of another kind
     */
    public ResourceHandle resourceAcquire(String name) {
        final Resource resource = _cache.getResource(name);
        if (resource == null || resource.getConnectionPool() == null) {
            return null;
        }
        return new JDBCConnectionHandle(resource.getConnectionPool());
    }

    /**
     * @param eventName an event's name
     * @return the flow deployed for the event, or null
     */
    public FlowExecutionInterface getFlowByEventName(String eventName) {
        return _cache.getFlow(eventName);
    }
}
