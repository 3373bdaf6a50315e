package com.ralnoro.rtdm.implementation.resource.dbcp;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * The poolable connection factory of a JDBC connection resource's pools. Constructing it makes it
 * the object factory of the given connection pool.
 */
public class DSPoolableConnectionFactory extends PoolableConnectionFactory {

    /**
     * @param connFactory makes the physical connections
     * @param pool the connection pool that this factory serves
     * @param stmtPoolFactory makes each connection's statement pool
     * @param validationQuery the query that validates a connection
     * @param defaultReadOnly the read-only state of new connections
     * @param defaultAutoCommit the auto-commit state of new connections
     */
    public DSPoolableConnectionFactory(ConnectionFactory connFactory, ObjectPool pool,
            KeyedObjectPoolFactory stmtPoolFactory, String validationQuery, boolean defaultReadOnly,
            boolean defaultAutoCommit) {
        super(connFactory, pool, stmtPoolFactory, validationQuery, defaultReadOnly, defaultAutoCommit);
    }
}
