package com.ralnoro.rtdm.implementation.cache;

import com.ralnoro.analytics.ph.common.jaxb.RefreshJDBCConnections;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionPool;
import com.ralnoro.rtdm.implementation.resource.Resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the server's system resources by name.
 */
public class Cache {

    private static final Logger _logger = Logger.getLogger(Cache.class);

    private final Map<String, Resource> _resources = new ConcurrentHashMap<String, Resource>();
    private JDBCConnectionPool.RefreshJDBCConnectionsCmd _lastRefresh = null;

    /**
     * Adds a resource from its metadata, in place of one of the same name, which is released. A
     * JDBC connection resource starts its connection pool.
     *
     * @param metadata the resource's metadata
     */
    public void addResource(SystemResourceDefinitionType metadata) {
        final Resource old = _resources.put(metadata.getName(), new Resource(metadata));
        if (old != null) {
            old.release();
        }
        _logger.debug("Added resource " + metadata.getName()); //$NON-NLS-1$
    }

    /**
     * @param name a resource name
     * @return the resource, or null where there is none of that name
     */
    public Resource getResource(String name) {
        return name == null ? null : _resources.get(name);
    }

    /**
     * Hands a Refresh JDBC Connections command to the pool of every JDBC connection resource.
     *
     * @param metadata the command: a resource name or a connection type
     */
    public synchronized void refreshJDBCConnections(RefreshJDBCConnections metadata) {
        _lastRefresh = new JDBCConnectionPool.RefreshJDBCConnectionsCmd(_lastRefresh, metadata);
        for (Resource resource : _resources.values()) {
            if (resource.getConnectionPool() != null) {
                resource.getConnectionPool().executeCommand(_lastRefresh);
            }
        }
    }

    /**
     * Releases every resource and empties the cache.
     */
    public void release() {
        for (Resource resource : _resources.values()) {
            resource.release();
        }
        _resources.clear();
    }
}
