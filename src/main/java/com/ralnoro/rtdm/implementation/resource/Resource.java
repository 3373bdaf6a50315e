package com.ralnoro.rtdm.implementation.resource;

import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceTypes;

/**
 * A system resource in the cache. A JDBC connection resource owns the connection pool that it
 * starts.
 */
public class Resource {

    private final SystemResourceDefinitionType _metadata;
    private final JDBCConnectionPool _connectionPool;

    /**
     * @param metadata the resource's metadata; a JDBC connection resource's pool is started here
     */
    public Resource(SystemResourceDefinitionType metadata) {
        _metadata = metadata;
        _connectionPool = metadata.getType() == SystemResourceTypes.JDBC_CONNECTION_RESOURCE
                ? new JDBCConnectionPool((JDBCConnectionResource) metadata) : null;
    }

    /**
     * @return the resource's metadata
     */
    public SystemResourceDefinitionType getMetadata() {
        return _metadata;
    }

    /**
     * @return the connection pool of a JDBC connection resource, or null
     */
    public JDBCConnectionPool getConnectionPool() {
        return _connectionPool;
    }

    /**
     * Ends the resource's connection pool, if it has one.
     */
    public void release() {
        if (_connectionPool != null) {
            _connectionPool.release();
        }
    }
}
