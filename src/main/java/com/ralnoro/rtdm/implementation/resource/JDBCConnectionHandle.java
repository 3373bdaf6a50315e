package com.ralnoro.rtdm.implementation.resource;

import com.ralnoro.analytics.ph.common.ResourceHandle;

/**
 * The handle of a JDBC connection resource, over its connection pool.
 */
public class JDBCConnectionHandle implements ResourceHandle {

    private final JDBCConnectionPool _connectionPool;

    /**
     * @param connectionPool the resource's pool
     */
    public JDBCConnectionHandle(JDBCConnectionPool connectionPool) {
        _connectionPool = connectionPool;
    }

    /**
     * @return the resource's pool
     */
    public JDBCConnectionPool getConnectionPool() {
        return _connectionPool;
    }
}
