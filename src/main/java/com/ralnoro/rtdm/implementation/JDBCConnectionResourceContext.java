package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionHandle;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * One operation's use of a JDBC connection resource. A connection comes from the first pool of
 * the resource; where that connection breaks, or its pool cannot give one, the pool is reset and
 * the operation may retry on the next pool.
 */
public class JDBCConnectionResourceContext {

    private static final Logger _logger = Logger.getLogger(JDBCConnectionResourceContext.class);

    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    private final JDBCConnectionHandle _handle;
    private JDBCConnectionPool.PoolData _poolData = null;
    private Connection _connection = null;
    private boolean _poolFailed = false;

    /**
     * @param handle the handle of the JDBC connection resource
     */
    public JDBCConnectionResourceContext(JDBCConnectionHandle handle) {
        _handle = handle;
    }

    /**
     * @param handle the handle of the JDBC connection resource
     * @param context the activity that the operation runs for
     */
    public JDBCConnectionResourceContext(JDBCConnectionHandle handle, ActivityExecutionContext context) {
        this(handle);
    }

    /**
     * @return a connection from the first pool of the resource
     * @throws SQLException where that pool cannot give one
     * @throws RTDMException where the resource has no pool in service
     */
    public Connection getConnection() throws SQLException {
        _poolData = null;
        _poolFailed = false;
        final JDBCConnectionPool.PoolData poolData = _handle.getConnectionPool().getConnectionPools().get(0);
        _poolData = poolData;
        try {
            _connection = poolData.getDataSource().getConnection();
        } catch (SQLException e) {
            _poolFailed = true;
            throw e;
        } catch (RuntimeException e) {
            _poolFailed = true;
            throw new SQLException("No connection from " + poolData.getServerURL(), e);
        }
        return _connection;
    }

    /**
     * Closes the connection, if one is open; a second call does nothing.
     */
    public void closeConnection() {
        if (_connection != null) {
            try {
                _connection.close();
            } catch (SQLException e) {
                _logger.debug("Exception closing connection. Continuing", e); //$NON-NLS-1$
            }
            _connection = null;
        }
    }

    /**
     * Returns where the failure was the connection's or its pool's, after resetting that pool, so
     * that the caller retries on the next pool.
     *
     * @throws RTDMException otherwise
     */
    public void handleException(SQLException ex) {
        if (!resetFailedPool()) {
            throw new RTDMException(ex);
        }
    }

    /**
     * Returns where the failure was the connection's or its pool's, after resetting that pool, so
     * that the caller retries on the next pool.
     *
     * @throws RTDMException the failure, otherwise
     */
    public void handleException(RTDMException ex) {
        if (!resetFailedPool()) {
            throw ex;
        }
    }

    private boolean resetFailedPool() {
        if (_poolData == null) {
            return false;
        }
        boolean broken = _poolFailed;
        if (!broken) {
            try {
                broken = _connection == null || _connection.isClosed() || !_connection.isValid(VALIDATION_TIMEOUT_SECONDS);
            } catch (SQLException e) {
                broken = true;
            }
        }
        if (!broken) {
            return false;
        }
        _logger.warn("Connection to " + _poolData.getServerURL() + " failed. Retrying on the next server URL."); //$NON-NLS-1$
        closeConnection();
        _handle.getConnectionPool().resetConnectionPool(_poolData);
        _poolData = null;
        return true;
    }
}
