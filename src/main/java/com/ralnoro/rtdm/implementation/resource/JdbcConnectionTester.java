/*
 * Checks that a JDBC connection resource can actually be reached by building a throwaway DBCP pool
 * for each URL in its space-separated server URL, borrowing one connection from it and logging the
 * database and driver details. test() drives the work: it loads the driver class, then for each
 * URL wires a timed connection factory, a configured object pool and a statement pool factory
 * together through PoolableConnectionFactory. Connection attempts run on the shared executor so a
 * hung driver is abandoned after the resource's timeout. Each pool is closed before the next URL
 * is tried, and the first URL that fails stops the run with an RTDMException.
 */
package com.ralnoro.rtdm.implementation.resource;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.PoolingControlsType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class JdbcConnectionTester {
    private static final Logger _logger = Logger.getLogger(JdbcConnectionTester.class);

    private final JDBCConnectionResource _metadata;
    private final ExecutorService _executor;

    public JdbcConnectionTester(final JDBCConnectionResource metadata, final ExecutorService executor) {
        super();
        _metadata = metadata;
        _executor = executor;
    }

    /**
     * Splits on single spaces only; runs of spaces yield no empty tokens, so "jdbc:a  jdbc:b"
     * gives two URLs and an empty or all-space string gives an empty list, which test() reports as
     * a malformed URL.
     */
    private List<String> parseUrls(final String compositeUrl) {
        final List<String> retVal = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(compositeUrl, " ");
        while (st.hasMoreTokens()) {
            retVal.add(st.nextToken());
        }

        return retVal;
    }

    /**
     * The pool starts with no object factory; PoolableConnectionFactory attaches itself later.
     * Only settings marked as set override the pool defaults, and a null control leaves every
     * default in place.
     */
    private GenericObjectPool createConfiguredConnectionPool(final PoolingControlsType control) {
        final GenericObjectPool retVal = new GenericObjectPool(null);
        if (control != null) {
            if (control.isSetLifo()) {
                retVal.setLifo(control.isLifo());
            }
            if (control.isSetMaxActive()) {
                retVal.setMaxActive(control.getMaxActive());
            }
            if (control.isSetMaxIdle()) {
                retVal.setMaxIdle(control.getMaxIdle());
            }
            if (control.isSetMaxWait()) {
                retVal.setMaxWait(control.getMaxWait());
            }
            if (control.isSetMinEvictableIdleTimeMillis()) {
                retVal.setMinEvictableIdleTimeMillis(control.getMinEvictableIdleTimeMillis());
            }
            if (control.isSetMinIdle()) {
                retVal.setMinIdle(control.getMinIdle());
            }
            if (control.isSetNumTestsPerEvictionRun()) {
                retVal.setNumTestsPerEvictionRun(control.getNumTestsPerEvictionRun());
            }
            if (control.isSetTestOnBorrow()) {
                retVal.setTestOnBorrow(control.isTestOnBorrow());
            }
            if (control.isSetTestOnReturn()) {
                retVal.setTestOnReturn(control.isTestOnReturn());
            }
            if (control.isSetTestWhileIdle()) {
                retVal.setTestWhileIdle(control.isTestWhileIdle());
            }
            if (control.isSetTimeBetweenEvictionRunsMillis()) {
                retVal.setTimeBetweenEvictionRunsMillis(control.getTimeBetweenEvictionRunsMillis());
            }
            if (control.isSetWhenExhaustedAction()) {
                retVal.setWhenExhaustedAction(control.getWhenExhaustedAction());
            }
            if (control.isSetSoftMinEvictableIdleTimeMillis()) {
                retVal.setSoftMinEvictableIdleTimeMillis(control.getSoftMinEvictableIdleTimeMillis());
            }
        }
        return retVal;
    }

    /**
     * Mirrors the connection pool settings for prepared statement pools, except that maxTotal is
     * copied here and the soft minimum idle time is not. A null control yields a factory with the
     * default keyed-pool configuration.
     */
    private GenericKeyedObjectPoolFactory createStatementPoolFactory(final PoolingControlsType control) {
        final GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        if (control != null) {
            if (control.isSetLifo()) {
                config.lifo = control.isLifo();
            }
            if (control.isSetMaxActive()) {
                config.maxActive = control.getMaxActive();
            }
            if (control.isSetMaxIdle()) {
                config.maxIdle = control.getMaxIdle();
            }
            if (control.isSetMaxWait()) {
                config.maxWait = control.getMaxWait();
            }
            if (control.isSetMaxTotal()) {
                config.maxTotal = control.getMaxTotal();
            }
            if (control.isSetMinEvictableIdleTimeMillis()) {
                config.minEvictableIdleTimeMillis = control.getMinEvictableIdleTimeMillis();
            }
            if (control.isSetMinIdle()) {
                config.minIdle = control.getMinIdle();
            }
            if (control.isSetNumTestsPerEvictionRun()) {
                config.numTestsPerEvictionRun = control.getNumTestsPerEvictionRun();
            }
            if (control.isSetTestOnBorrow()) {
                config.testOnBorrow = control.isTestOnBorrow();
            }
            if (control.isSetTestOnReturn()) {
                config.testOnReturn = control.isTestOnReturn();
            }
            if (control.isSetTestWhileIdle()) {
                config.testWhileIdle = control.isTestWhileIdle();
            }
            if (control.isSetTimeBetweenEvictionRunsMillis()) {
                config.timeBetweenEvictionRunsMillis = control.getTimeBetweenEvictionRunsMillis();
            }
            if (control.isSetWhenExhaustedAction()) {
                config.whenExhaustedAction = control.getWhenExhaustedAction();
            }
        }
        return new GenericKeyedObjectPoolFactory(null, config);
    }

    /**
     * Returns a DriverManager-based factory whose connection attempts are bounded by
     * timeoutMilliseconds; the resource name and URL are only used in error messages.
     */
    private ConnectionFactory createConnectionFactory(final String resourceName, final String serverURL,
            final Properties props, final long timeoutMilliseconds) {
        return new DriverManagerConnectionFactory(serverURL, props) {

            // The Callable below is nested inside an anonymous class, which has no name to write
            // Outer.super.createConnection(), so this bridge exposes the inherited method to it.
            private Connection superCreateConnection() throws SQLException {
                return super.createConnection();
            }

            @Override
            public Connection createConnection() throws SQLException {
                final Callable<Connection> task = new Callable<Connection>() {
                    @Override
                    public Connection call() throws SQLException {
                        final Connection conn = superCreateConnection();
                        // A connection that comes after the timeout has cancelled this task is closed.
                        if (conn != null && Thread.currentThread().isInterrupted()) {
                            conn.close();
                        }
                        return conn;
                    }
                };

                // The driver call runs on the executor thread while this thread waits; with a 5000
                // ms timeout, a driver that has not answered after 5000 ms produces the
                // TimeoutException branch.
                final Future<Connection> future = _executor.submit(task);
                try {
                    return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
                } catch (final InterruptedException e) {
                    throw new RTDMException("Could not connect to resource " + resourceName + " using url "
                            + serverURL, e);
                } catch (final ExecutionException e) {
                    // Unwraps the executor's wrapper so the driver's own SQLException becomes the
                    // cause.
                    throw new RTDMException("Could not connect to resource " + resourceName + " using url "
                            + serverURL, e.getCause());
                } catch (final TimeoutException e) {
                    throw new RTDMException("Could not connect to resource " + resourceName + " using url "
                            + serverURL + " in " + timeoutMilliseconds + " ms", e);
                } finally {
                    // Interrupts the worker if it is still blocked after a timeout or interrupt;
                    // on success the task is already done and cancelling has no effect, so the
                    // returned connection stays open.
                    future.cancel(true);
                }
            }
        };
    }

    /**
     * Wires the three pieces together: the pool uses the timed factory to create connections,
     * validates them with "Select 1", hands them out read-write with auto-commit on, and uses the
     * statement pool factory for prepared statements.
     */
    private GenericObjectPool createConnectionPool(final ConnectionFactory connectionFactory,
            final GenericObjectPool connectionPool, final GenericKeyedObjectPoolFactory statementPoolFactory) {

        // the constructor registers itself as the pool's object factory
        new PoolableConnectionFactory(connectionFactory, connectionPool, statementPoolFactory, "Select 1", false, true);
        return connectionPool;
    }

    public void test() throws RTDMException {
        final String name = _metadata.getName();
        final String driverClassName = _metadata.getDetails().getDriverClassName();
        final String serverURL = _metadata.getDetails().getServerURL();
        final Properties props =
                JDBCConnectionPool.getDriverManagerConnectionProperties(_metadata.getDetails().getUser(), _metadata
                        .getDetails().getPassword(), _metadata.getDetails().getConOpts());
        final PoolingControlsType cPControls = _metadata.getDetails().getConnectionPoolControls();
        final PoolingControlsType sPControls = _metadata.getDetails().getStatementPoolControls();
        // This timeout applies to each single connection attempt, not to the whole test across all
        // URLs.
        final long timeoutMilliseconds = _metadata.getConnectionTimeoutInMilliseconds();

        try {
            // Loading the class lets the driver register itself with DriverManager before any
            // factory asks it for a connection.
            Class.forName(driverClassName);
            final List<String> urls = parseUrls(serverURL);
            if (urls.size() == 0) {
                throw new RTDMException("Could not connect to using JDBC Connection resource " + name
                        + " with malformed URL:\"" + serverURL + "\"");
            }
            // Every URL gets a fresh pool and factory, so settings or failures from one URL never
            // carry over to the next.
            for (String url : urls) {
                final ConnectionFactory connectionFactory = createConnectionFactory(name, url, props, timeoutMilliseconds);
                final GenericObjectPool pool =
                        createConnectionPool(connectionFactory, createConfiguredConnectionPool(cPControls),
                                createStatementPoolFactory(sPControls));
                try {
                    final PoolingDataSource pds = new PoolingDataSource(pool);
                    pds.setAccessToUnderlyingConnectionAllowed(true);
                    // Borrowing makes the pool create a connection through the timed factory, so
                    // connection failures and timeouts surface here.
                    final Connection connection = pds.getConnection();
                    try {
                        final DatabaseMetaData metadata = connection.getMetaData();
                        final StringBuilder sb = new StringBuilder();
                        sb.append("Jdbc driver information for resource: ");
                        sb.append(name);
                        sb.append("\n\tDatabase Product Name: ");
                        sb.append(metadata.getDatabaseProductName());
                        sb.append("\n\tDatabase Product Version: ");
                        sb.append(metadata.getDatabaseProductVersion());
                        sb.append("\n\tJDBC Driver Name: ");
                        sb.append(metadata.getDriverName());
                        sb.append("\n\tJDBC Driver Version: ");
                        sb.append(metadata.getDriverVersion());
                        _logger.info(sb.toString());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Closing returns the connection to the pool rather than closing it at the
                        // driver; the pool.close() in the finally block below releases it.
                        connection.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } catch (final SQLException e) {
                    throw new RTDMException("Could not connect to using JDBC Connection resource " + name + " URL:"
                            + url, e);
                } finally {
                    try {
                        pool.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (final ClassNotFoundException e) {
            throw new RTDMException("Could not load driver class for JDBC Connection resource " + name, e);
        }
    }

    public void close() throws RTDMException {

    }

}
