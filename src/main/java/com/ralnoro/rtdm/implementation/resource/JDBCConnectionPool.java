package com.ralnoro.rtdm.implementation.resource;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionDetailsType;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionTarget;
import com.ralnoro.analytics.ph.common.jaxb.PoolingControlsType;
import com.ralnoro.analytics.ph.common.jaxb.RefreshJDBCConnections;
import com.ralnoro.analytics.ph.common.util.RDMCipher;
import com.ralnoro.rtdm.implementation.CacheCommand;
import com.ralnoro.rtdm.implementation.CacheCommandReceiver;
import com.ralnoro.rtdm.implementation.resource.dbcp.DSPoolableConnectionFactory;
import com.ralnoro.util.SasPasswordEncodingException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * This is a thin wrapper around a connection pool that reuses
 * connections using the Apache Commons DBCP implementation. The actual types
 * returned by the pool supply the proper close() methods for returning connections
 * to the pool.
 * 
 */
public class JDBCConnectionPool extends CacheCommandReceiver<JDBCConnectionPool.RefreshJDBCConnectionsCmd> {

	private final static Logger _logger = Logger.getLogger(JDBCConnectionPool.class); //$NON-NLS-1$

	private final JDBCConnectionResource _metadata;
	private final JDBCConnectionTarget _type;
	private final List<String> _server_URL_list;
	/**
	 * Shared by the validator loop, its validation connection attempts and the closing of removed
	 * pools.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	//
	//This gets changed when the refresh JDBC Cache command sets it to null and later creates it.
	private JDBCConnectionValidator _conn_validator;
	
	private List<PoolData> _list_of_pools;
	
	// lock shared by all threads
	private final ReentrantLock _list_of_pools_lock = new ReentrantLock();
	
	/**
	 * Used to fetch the metadata used to configure this pool.
	 */
	public JDBCConnectionResource getMetadata(){
	    return _metadata;
	}

	/**
	 * This little data structure is used to keep the metadata about each data source
	 * being used.
	 *
	 */
    public static class PoolData {
        private final long _createTime = System.currentTimeMillis();
        private final GenericObjectPool _connection_pool;
        private final DataSource _data_source;
        private final String _server_URL;
        private final JDBCConnectionTarget _type;
        private final AtomicLong _mostActive = new AtomicLong(0);
        
        private PoolData ( GenericObjectPool connectionPool, DataSource dataSource, String serverURL ){
            _connection_pool = connectionPool;
            _data_source = dataSource;
            _server_URL = serverURL;
            // Each pool works out its own type from its own URL, using the same case-insensitive
            // test as the constructor.
            if ( _server_URL.toLowerCase().contains("jdbc:sastkts")){ //$NON-NLS-1$
                _type = JDBCConnectionTarget.FED_SERVER_CONNECTION;
            } else {
                _type = JDBCConnectionTarget.GENERAL_IO_CONNECTION;
            }
        }
        /**
         * Each time the connection pool dishes out an active connection, we want to record the
         * value in order to keep statistics about how the pool is used. This method will
         * wrap the underlying pool with a data source that does the update.
         */
        public DataSource getDataSource(){
            // A new wrapper is returned on each call. Every method delegates unchanged; only the
            // two getConnection methods also record the peak active count.
            return new DataSource(){
                final DataSource _delegate = _data_source;
                @Override
                public PrintWriter getLogWriter() throws SQLException {
                    return _delegate.getLogWriter();
                }

                @Override
                public <T> T unwrap(Class<T> iface) throws SQLException {
                    return _delegate.unwrap(iface);
                }

                @Override
                public void setLogWriter(PrintWriter out) throws SQLException {
                    _delegate.setLogWriter(out);
                }

                @Override
                public boolean isWrapperFor(Class<?> iface) throws SQLException {
                    return _delegate.isWrapperFor(iface);
                }

                @Override
                public void setLoginTimeout(int seconds) throws SQLException {
                    _delegate.setLoginTimeout(seconds);
                }

                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        return _delegate.getConnection();
                    } finally {
                        // This runs in finally, so the peak is updated even when getConnection
                        // throws. Example: previous peak 2, now 3 active gives a peak of 3.
                        long active = _connection_pool.getNumActive();
                        _mostActive.accumulateAndGet(active, Math::max);
                    }
                }

                @Override
                public Connection getConnection(String username, String password) throws SQLException {
                    try {
                        return _delegate.getConnection(username, password);
                    } finally {
                        long active = _connection_pool.getNumActive();
                        _mostActive.accumulateAndGet(active, Math::max);
                    }
                }

                @Override
                public int getLoginTimeout() throws SQLException {
                    return _delegate.getLoginTimeout();
                }

                @Override
                public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
                    return _delegate.getParentLogger();
                }
            };
        }
        
        public String getServerURL(){
            return _server_URL;
        }

        
        public GenericObjectPool getConnectionPool()
        {
            return _connection_pool;
        }
    
        /**
         * 
         *
         * @return The time this pool was created in milliseconds since 1/1/1970.
         */
        public long getCreateTime()
        {
            return _createTime;
        }
    
        /**
         * 
         *
         * @return The most number of active connections of this pool since creation.
         */
        public long getMostActive()
        {
            return _mostActive.get();
        }
    }
    
    
	public static class RefreshJDBCConnectionsCmd extends CacheCommand {

		private static final long serialVersionUID = 1L;
		
		private final RefreshJDBCConnections _metadata;

		public RefreshJDBCConnectionsCmd(RefreshJDBCConnectionsCmd oldCmd, RefreshJDBCConnections metadata){
			super(oldCmd);
			_metadata = metadata;
		}
		
		public RefreshJDBCConnections getMetadata(){
			return _metadata;
		}
	}

	public JDBCConnectionPool(JDBCConnectionResource metadata) throws RTDMException {
		_metadata = metadata;
        // Only the details form of the metadata is supported. JNDI, or metadata with neither form,
        // is rejected.
        if ( _metadata.isSetJNDI() ){
            //at present jndi has no implementation
            throw new RDMAssertionException("Unsupported JDBC Connection metadata type \'JNDI\'"); //$NON-NLS-1$
        }
		if ( _metadata.isSetDetails() ){
		    final JDBCConnectionDetailsType detailsMeta = metadata.getDetails();
		    try {
                // Loading the driver class lets DriverManager find the driver when pools connect.
                Class.forName(detailsMeta.getDriverClassName());
            } catch (ClassNotFoundException e) {
                throw new RTDMException(e);
            }
		    // The target type comes from the first URL text. Any occurrence of "jdbc:sastkts", in
		    // any case, makes it a federated server connection.
		    if ( detailsMeta.getServerURL().toLowerCase().contains("jdbc:sastkts") ) //$NON-NLS-1$
	            _type = JDBCConnectionTarget.FED_SERVER_CONNECTION;
	        else
	            _type = JDBCConnectionTarget.GENERAL_IO_CONNECTION;

		    //
		    // By storing the list and cloning it here any changes made to the xml will be ignored unless
		    // new metadata is installed.
		    //
		    _server_URL_list = new ArrayList<String>();
		    StringTokenizer st = new StringTokenizer(detailsMeta.getServerURL()," ");
            while(st.hasMoreTokens()) {
                _server_URL_list.add(st.nextToken());
            }
            
            //
            // Before returning from the constructor, we need to use the JDBCConnectionValidator object
            // and call its call method. It is a Callable<Integer> and when constructing it with list
            // of host names as constructor argument, the call method is going to check all of the 
            // host names in the list and create a connection pool of valid connections. If any 
            // of them are invalid, it will add them to the queue of connections to retry.
            //
            _list_of_pools = new ArrayList<PoolData>();
            _conn_validator = new JDBCConnectionValidator(_server_URL_list);
            // The validator implements both Runnable and Callable, so the cast picks the submit
            // overload. Here the Callable form is used because it returns a Future the constructor
            // can wait on.
            Future<Integer> result = _executor.submit((Callable<Integer>) _conn_validator);
            try {
                // Block until the first validation pass has finished, so the constructor returns
                // only after every listed URL has been tried once. A failure in that pass becomes
                // an RTDMException, but the finally block still starts the retry loop.
                result.get();
            } catch (InterruptedException e) {
                throw new RTDMException(e);
            } catch (ExecutionException e) {
                // Unwrap the cause so the caller sees the validator's own exception rather than
                // the executor's wrapper.
                throw new RTDMException(e.getCause());
            } finally {
                //
                // The call() method returns after one pass, so the run() method is submitted to keep
                // retrying invalid server URLs on another thread.
                //
                _executor.submit((Runnable) _conn_validator);
            }		    
		} else {
            throw new RDMAssertionException("Unrecognized JDBC Connection metadata type"); //$NON-NLS-1$
        }
	}
	

    /**
     * Closes all connection pools of this resource and starts a new validator
     * that recreates them.
     *
     * @throws RTDMException 
     */
    public void resetPool() throws RTDMException
    {
        // The lock keeps the validator and the list swapped together: no pool is added or reset
        // through the old validator meanwhile.
        _list_of_pools_lock.lock();
        try {
            if ( null != _conn_validator ){
            
                //--
                //
                // first shutdown the JDBCConnectionValidator - we will simply
                // create a new one once the current pool of connections is closed.
                //
                //--
                _conn_validator.shutdown();
                // Clearing the field before release ensures no closer is queued through the old
                // validator while pools are swapped.
                _conn_validator = null;
            }
            //
            // The next step is to swap _list_of_pools with a new, empty list
            // and synchronously close all the old pools.
            //
            List<PoolData> old_list_of_pools = _list_of_pools;
            // Swap in an empty list before closing the old pools. Until the new validator validates a
            // URL, getConnectionPools throws instead of handing out closing pools.
            _list_of_pools = new ArrayList<PoolData>();
            release(old_list_of_pools);

            //
            // Next we create a new JDBCConnectionValidator and slam it on the 
            // thread pool.
            //
            _conn_validator = new JDBCConnectionValidator(_server_URL_list);
            // execute starts run() in the background, so resetPool returns before any pool exists.
            // This differs from the constructor, which waits for one pass.
            _executor.execute(_conn_validator);
        } finally {
            _list_of_pools_lock.unlock();
        }
    }
	
	@Override
	protected void _executeCommand(RefreshJDBCConnectionsCmd command) {
		final RefreshJDBCConnections cmdMetadata = command.getMetadata();
		// A resource name, when given, takes priority. The type is consulted only when no name is
		// set, and then it must be present.
		if ( cmdMetadata.isSetConnectionResourceName() ){
			if ( getName().equals(cmdMetadata.getConnectionResourceName()) ){
				if (_logger.isDebugEnabled())
					_logger.debug("Resetting JDBCConnectionPool for resource \"" + getName() +"\".");  //$NON-NLS-1$//$NON-NLS-2$
				resetPool();
			}
		} else {
			if (cmdMetadata.isSetType() == false)
				throw new RTDMException("Either connectionResourceName or type must be specified for Refresh JDBC Connections command."); //$NON-NLS-1$
			// The command's type is compared with this resource's type, which was derived from its
			// server URL.
			if ( cmdMetadata.getType() == _type){
				if (_logger.isDebugEnabled())
					_logger.debug("Resetting JDBCConnectionPool for resource \"" + getName() +"\".");  //$NON-NLS-1$//$NON-NLS-2$
				resetPool();
			}
		}
	}
	
	public String getName(){
		return _metadata.getName();
	}
	
	public JDBCConnectionTarget getType(){
		return _type;
	}

    public void resetConnectionPool(PoolData oldConnectionPool)
            throws RTDMException {
        boolean found = false;
        JDBCConnectionValidator validator = null;
        // The unlocked check skips the lock when the pool is already gone. The check under the
        // lock makes sure only one caller sees found as true, so the pool is closed and re-queued
        // once.
        if ( _list_of_pools.contains(oldConnectionPool ) ) {
            _list_of_pools_lock.lock();
            try {
                if ( _list_of_pools.contains(oldConnectionPool )) {
                    // Create a new array list and append to that.
                    // Use the new array list to make sure there's no path that can get a simultaneous
                    // modification in the array list.
                    if ( _logger.isDebugEnabled() )
                        _logger.debug("Starting reset of Connection Pool for Resource "+ _metadata.getName()+" Server URL " +  oldConnectionPool._server_URL);
                    // Copy before removing. A caller still holding the list returned by
                    // getConnectionPools keeps an unchanged list; only the new list lacks the
                    // removed pool.
                    _list_of_pools = new ArrayList<PoolData>(_list_of_pools);
                    _list_of_pools.remove(oldConnectionPool);
                    found = true;
                    validator = _conn_validator;
                }
            } finally {
                _list_of_pools_lock.unlock();
            }
        }
        if ( found ) {
            // The close runs on the executor so the caller does not wait on it. The closer also
            // puts the URL back on the validator's queue, so the next 30-second pass retries it.
            _executor.execute(validator.new InvalidPoolCloser(oldConnectionPool));
            if ( _logger.isInfoEnabled() ) 
                _logger.info("Finished reset of Connection Pool for Resource "+ _metadata.getName()+" Server URL " +  oldConnectionPool._server_URL);
        }
    }
	
    /**
     * Returns the list of connection pools for this JDBC Connection Resource.
     *
     * @return a list of pool data for this JDBC Connection Resource.
     */
    public List<PoolData> getConnectionPools(){
        // Null means release() has run; empty means no URL has validated yet or a reset is in
        // progress. Both throw rather than return.
        if ( null == _list_of_pools || _list_of_pools.size() == 0 ) {
         throw new RTDMException("JDBC Connection Pool for Resource "+ _metadata.getName() + " is not initialized and cannot be used.");   
        }
        return _list_of_pools;
    }


	/**
	 * Calls close on all the data sources used by this pool.
	 */
	public void release(){
	    _logger.debug("JDBC Connection Pool for Resource " + _metadata.getName()  + " shutting down."); //$NON-NLS-1$ $NON-NLS-2$
	    // The shutdown flag, executor shutdown and pool closing happen in that order. Executor
	    // shutdown does not interrupt the validator, so its loop ends after its current sleep.
	    // Afterwards the list is null and getConnectionPools throws.
	    _conn_validator.shutdown();
	    _executor.shutdown();
	    release(_list_of_pools);
	    _list_of_pools = null;
	    _logger.info("JDBCConnectionPool for Resource " + _metadata.getName() + " shutdown complete.");
	}
	
    private static void release(List<PoolData> poolData)
    {
        // A null list is accepted because release() sets the field to null.
        if ( null == poolData )
            return;
        try {
            for (PoolData conn_pool : poolData) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Starting to close pool for Server URL " + conn_pool._server_URL);
                }
                conn_pool._connection_pool.close(); // close a pool
                if (_logger.isInfoEnabled()) {
                    _logger.info("Finished closing pool " + conn_pool._server_URL);
                }
            }
        } catch (Exception e) {
            _logger.debug("Exception closing poolData. Continuing",e);   
        }
    }
    
    /**
     * Create an Apache DBCP connection pool for the specified metadata and server URL.
     *
     * @return the connection pool data.
     */
    private static PoolData createConnectionPool(JDBCConnectionResource metadata, JDBCConnectionTarget type, String serverURL) {
        final JDBCConnectionDetailsType detailsMeta = metadata.getDetails();

        //
        //  Now create a pooler for the server URL.
        //
        GenericKeyedObjectPool.Config stmtPoolCfg = new GenericKeyedObjectPool.Config();
        // The pool is created with no object factory, and nothing in this method sets one
        // directly. That is why the DSPoolableConnectionFactory below is constructed even though
        // its result is not kept. It uses "Select 1" as the validation query, with read-only off
        // and auto-commit on.
        GenericObjectPool connectionPool = new GenericObjectPool(null);
        ConnectionFactory connectionFactory = new ThreadedDriverManagerConnectionFactory(serverURL, 
                getDriverManagerConnectionProperties(detailsMeta.getUser(),detailsMeta.getPassword(),detailsMeta.getConOpts()),
                metadata.getName(), metadata.getConnectionTimeoutInMilliseconds());

        // Tune before building the statement pool factory, because GenericKeyedObjectPoolFactory
        // copies the Config values when it is constructed.
        tunePools(connectionPool, stmtPoolCfg, detailsMeta);
        
        GenericKeyedObjectPoolFactory stmtPoolFactory = new GenericKeyedObjectPoolFactory(null, stmtPoolCfg);
        if ( _logger.isTraceEnabled() )
            _logger.trace("Creating connection pool for " + serverURL);// $NON-NLS-1$
        new DSPoolableConnectionFactory(connectionFactory, connectionPool, stmtPoolFactory, 
            "Select 1",
            false, //readOnly
            true); //autoCommit
        PoolingDataSource ds = new PoolingDataSource(connectionPool);
        // Lets callers reach the driver's own connection behind the pool wrapper.
        ds.setAccessToUnderlyingConnectionAllowed(true);

        return new PoolData(connectionPool,ds,serverURL);
    }
	
	/**
	 * Overrides the standard DBCP ConnectionFactory implementation with a wrapper that
	 * runs the connection creating in a thread pool. This allows us to set a timeout
	 * on the creating of a connection.
	 */
    private static class ThreadedDriverManagerConnectionFactory extends DriverManagerConnectionFactory {
        /**
         * Each server URL's pool gets its own factory, and so its own executor for connection
         * attempts.
         */
        private final ExecutorService _executor = Executors.newCachedThreadPool();
        private final String _resourceName;
        private final long _connectionCreateTimeoutInMilliseconds;
    
        ThreadedDriverManagerConnectionFactory(String serverURL, Properties props, String resourceName, long connectionCreateTimeoutInMilliseconds) {
            super(serverURL,props);
            _resourceName = resourceName;
            _connectionCreateTimeoutInMilliseconds = connectionCreateTimeoutInMilliseconds;
        }
        
        @Override
        public Connection createConnection() throws SQLException {
            // Connection creation runs on this factory's executor and is bounded by the resource's
            // connection timeout. On failure or timeout it yields null, not an SQLException.
            return createConnectionOnThread(_executor,new ConnectionCreator(),_resourceName,_connectionCreateTimeoutInMilliseconds);
        }

        private class ConnectionCreator implements Callable<Connection> {
            @Override
            public Connection call() throws SQLException {
                // The real DriverManager connect runs on the executor thread.
                final Connection conn = ThreadedDriverManagerConnectionFactory.super.createConnection();
                // A connection that comes after its caller has cancelled the attempt is closed.
                if ( conn != null && Thread.currentThread().isInterrupted() ) {
                    conn.close();
                    return null;
                }
                return conn;
            }
        }
    }
	
	/**
	 * Get connection properties as a DBCP driver manager property array.
	 * 
	 * The password is decrypted before it is passed into the DriverManager 
	 * to make the connection. This should happen once at pool creation time.
	 * 
	 * @param user
	 * @param password
	 * @param connectionOptions - optional argument. Use null when it is not present.
	 */
	public static Properties getDriverManagerConnectionProperties(String user, String password, String connectionOptions) {
		try {
			// The metadata holds the password encrypted. It is decrypted here, and a decoding
			// failure becomes an RTDMException.
			password = RDMCipher.decrypt(password);
		} catch (SasPasswordEncodingException e) {
			throw new RTDMException(e);
		}
		Properties props = new Properties();
		props.put("user",user); //$NON-NLS-1$
		props.put("password",password); //$NON-NLS-1$
		// constring is added only when connection options are given; otherwise the property is
		// absent.
		if ( connectionOptions != null ) props.put("constring", connectionOptions); //$NON-NLS-1$
		return props;
	}
	
	/**
	 * Used to convert the metadata variables for pooling into the properties required to
	 * set them.
	 * 
	 * @param cPool
	 * @param sPool
	 * @param md
	 */
	private static void tunePools(GenericObjectPool cPool, GenericKeyedObjectPool.Config sPool, JDBCConnectionDetailsType md ) {
		// Each setting is applied only when the metadata sets it; otherwise the pool library's
		// default stays.
		PoolingControlsType rcp = null;
		PoolingControlsType rsp = null;
		if ( md.isSetConnectionPoolControls()) rcp = md.getConnectionPoolControls();
		if ( md.isSetStatementPoolControls()) rsp = md.getStatementPoolControls();
		
		if ( rcp != null && rcp.isSetLifo()) cPool.setLifo(rcp.isLifo());
		if ( rsp != null && rsp.isSetLifo()) sPool.lifo = rsp.isLifo();

		if ( rcp != null && rcp.isSetMaxActive()) cPool.setMaxActive(rcp.getMaxActive());
		if ( rsp != null && rsp.isSetMaxActive()) sPool.maxActive = rsp.getMaxActive();

		if ( rcp != null && rcp.isSetMaxIdle()) cPool.setMaxIdle(rcp.getMaxIdle());
		if ( rsp != null && rsp.isSetMaxIdle()) sPool.maxIdle = rsp.getMaxIdle();

		if ( rcp != null && rcp.isSetMaxWait()) cPool.setMaxWait(rcp.getMaxWait());
		if ( rsp != null && rsp.isSetMaxWait()) sPool.maxWait = rsp.getMaxWait();

		// Only the statement pool gets maxTotal, because GenericObjectPool has no such setting
		// here.
		if ( rsp != null && rsp.isSetMaxTotal()) sPool.maxTotal = rsp.getMaxTotal();

		if ( rcp != null && rcp.isSetMinEvictableIdleTimeMillis()) cPool.setMinEvictableIdleTimeMillis(rcp.getMinEvictableIdleTimeMillis());
		if ( rsp != null && rsp.isSetMinEvictableIdleTimeMillis()) sPool.minEvictableIdleTimeMillis = rsp.getMinEvictableIdleTimeMillis();

		if ( rcp != null && rcp.isSetMinIdle()) cPool.setMinIdle(rcp.getMinIdle());
		if ( rsp != null && rsp.isSetMinIdle()) sPool.minIdle = rsp.getMinIdle();

		if ( rcp != null && rcp.isSetNumTestsPerEvictionRun()) cPool.setNumTestsPerEvictionRun(rcp.getNumTestsPerEvictionRun());
		if ( rsp != null && rsp.isSetNumTestsPerEvictionRun()) sPool.numTestsPerEvictionRun = rsp.getNumTestsPerEvictionRun();

		if ( rcp != null && rcp.isSetTestOnBorrow()) cPool.setTestOnBorrow(rcp.isTestOnBorrow());
		if ( rsp != null && rsp.isSetTestOnBorrow()) sPool.testOnBorrow = rsp.isTestOnBorrow();

		if ( rcp != null && rcp.isSetTestOnReturn()) cPool.setTestOnReturn(rcp.isTestOnReturn());
		if ( rsp != null && rsp.isSetTestOnReturn()) sPool.testOnReturn = rsp.isTestOnReturn();

		if ( rcp != null && rcp.isSetTestWhileIdle()) cPool.setTestWhileIdle(rcp.isTestWhileIdle());
		if ( rsp != null && rsp.isSetTestWhileIdle()) sPool.testWhileIdle = rsp.isTestWhileIdle();

		if ( rcp != null && rcp.isSetTimeBetweenEvictionRunsMillis()) cPool.setTimeBetweenEvictionRunsMillis(rcp.getTimeBetweenEvictionRunsMillis());
		if ( rsp != null && rsp.isSetTimeBetweenEvictionRunsMillis()) sPool.timeBetweenEvictionRunsMillis = rsp.getTimeBetweenEvictionRunsMillis();

		if ( rcp != null && rcp.isSetWhenExhaustedAction()) cPool.setWhenExhaustedAction(rcp.getWhenExhaustedAction());
		if ( rsp != null && rsp.isSetWhenExhaustedAction()) sPool.whenExhaustedAction = rsp.getWhenExhaustedAction();

		// softMinEvictableIdleTimeMillis is applied to the connection pool only.
		if ( rcp != null && rcp.isSetSoftMinEvictableIdleTimeMillis()) cPool.setSoftMinEvictableIdleTimeMillis(rcp.getSoftMinEvictableIdleTimeMillis());
	}

  
  private static class  JDBCConnectionCreator implements Callable<Connection> {
       private final PoolData _poolData;
       private final boolean _validate;

       JDBCConnectionCreator(PoolData poolData, boolean validate) {
           _poolData = poolData;
           _validate = validate;
       }
       
       /**
        * The statement is closed even when the query throws.
        */
       private void validateConnectionWithSelectOne(Connection connection) throws SQLException {
           Statement stm = connection.createStatement();
           try {
               stm.execute("Select 1"); //$NON-NLS-1$
           } finally {
               stm.close();
           }
       }

       @Override
       public Connection call() throws SQLException {
           Connection conn = null;
           try {
               // Going through the wrapping DataSource keeps the pool's peak active count up to
               // date.
               conn = _poolData.getDataSource().getConnection();
               // Only the first connection on a new pool is validated. A null connection counts as
               // a validation failure. Teradata and Netezza URLs are checked with a query; other
               // drivers use isValid with a 5-second limit.
               if ( _validate ){
                   if ( conn == null ) 
                       throw new SQLException("Connection failed to validate."); //$NON-NLS-1$
                   
                   //
                   //  Teradata and Netezza connections are validated with a "select 1" query,
                   //  all other drivers with isValid.
                   //
                   if(_poolData.getServerURL().toLowerCase().startsWith("jdbc:teradata")){ //$NON-NLS-1$
                       validateConnectionWithSelectOne(conn);
                   } else if(_poolData.getServerURL().toLowerCase().startsWith("jdbc:netezza")){ //$NON-NLS-1$
                       validateConnectionWithSelectOne(conn);
                   } else if(!conn.isValid(5)){ //this will timeout in 5seconds, if not valid
                       throw new SQLException("Connection failed to validate."); //$NON-NLS-1$
                   }
               }
               // The caller has cancelled the attempt, so the connection goes back to its pool.
               if ( Thread.currentThread().isInterrupted() )
                   throw new SQLException("Connection came after its timeout."); //$NON-NLS-1$
           } catch (SQLException e) {
               _logger.error("Could not access JDBC connection: "+_poolData.getServerURL(),e); //$NON-NLS-1$
               if ( conn != null ){
                   try {
                       conn.close();
                   } catch (SQLException e1){
                       _logger.debug("Exception when closing connection. Continuing",e1); //$NON-NLS-1$
                   }
               }
               // The failed connection is closed before the rethrow, so it does not stay checked
               // out of the pool.
               throw e;
           }
           
           return conn;
       }
   }

   private static Connection createConnectionOnThread(ExecutorService executor, Callable<Connection> connectionCreator, String resourceName, long connectionCreateTimeoutInMilliseconds){
       final Future<Connection> futureData =  executor.submit(connectionCreator);
       try {
           // Any interruption, failure or timeout ends in a null return instead of an exception.
           // Callers treat null as "no connection".
           return futureData.get(connectionCreateTimeoutInMilliseconds, TimeUnit.MILLISECONDS);
       } catch (InterruptedException e) {
           _logger.debug("Exception occurred while attempting to establish connection for Resource " + resourceName,e);  //$NON-NLS-1$
       } catch (ExecutionException e) {
           _logger.debug("Exception occurred while attempting to establish connection for Resource " + resourceName,e);  //$NON-NLS-1$
       } catch (TimeoutException e) {
           _logger.debug("Timeout occurred after " + connectionCreateTimeoutInMilliseconds + " milliseconds while attempting to establish connection for Resource " + resourceName,e);  //$NON-NLS-1$//$NON-NLS-2$
       } finally {
           // An attempt that is still running is interrupted; the connection creators close a
           // connection that it opens all the same.
           futureData.cancel(true);
       }
       return null;
   }
	
   //
   // This Runnable object is constructed with a list of server URL's
   // that are to be checked. When the object's call() or run() method are called
   // the queue is emptied of it's contents and all servers are tried to establish
   // a connection. If the servers are reachable, they will be added to the 
   // _list_of_pools list in the enclosing JDBCConnectionPool object.
   // Servers that are unreachable are re-queued by the call() method.
   // The call() method then returns and the run() method will call it again in 30 seconds 
   // optimistically trying to bind to more servers.
   //
	private class JDBCConnectionValidator implements Runnable, Callable<Integer> {
	    
	    /**
	     * 30000 ms means a retry pass every 30 seconds.
	     */
	    private final int _retryIntervalInMilliseconds = 30000;
	    private final ConcurrentLinkedQueue<String> _invalid_connections = new ConcurrentLinkedQueue<String>();
	    private volatile boolean _shut_down = false;
	    
	    public JDBCConnectionValidator(List<String> invalidURLList){
	        for ( String serverURL : invalidURLList ) {
	            _invalid_connections.add(serverURL);
	        }
	    }
	    
	    @Override
	    public void run() {
            // The flag is checked only between passes, so a shutdown takes effect after the
            // current pass and up to 30 seconds of sleep, unless the thread is interrupted.
            while ( ! _shut_down ){
                call();
	            try {
	                Thread.sleep( _retryIntervalInMilliseconds );
	            } catch (InterruptedException e) {
                    _logger.debug("JDBCConnectionValidator interrupted.",e); //$NON-NLS-1$
                    _shut_down = true;
	            } 
	        }
            _logger.info("JDBCConnectionValidator shutdown complete."); //$NON-NLS-1$
	    }
	    
        @Override
        public Integer call() {
            // URLs that fail in this pass are kept aside and queued again only after the loop.
            // Re-adding them inside the loop would keep the while loop retrying them within the
            // same pass.
            List<String> still_invalid = new ArrayList<String>();
            while ( ! _invalid_connections.isEmpty() ){
                final String currentURL = _invalid_connections.remove();
                _logger.trace("Checking Resource " + _metadata.getName()+" Server URL " +  currentURL);
                // Each attempt builds a fresh pool. If validation fails the pool is closed at once
                // and only the URL is kept for the next pass.
                final PoolData poolData = createConnectionPool(_metadata, _type, currentURL);
                final JDBCConnectionCreator validatedConnCreator = new JDBCConnectionCreator(poolData,true);
                // A null result means the connection failed, validation threw, the thread was
                // interrupted, or the resource's connection timeout passed.
                Connection conn = createConnectionOnThread(_executor,validatedConnCreator,_metadata.getName(), _metadata.getConnectionTimeoutInMilliseconds());
                if ( null == conn ){
                    _logger.info("Resource " + _metadata.getName()+" Server URL " +  currentURL  + " is out of service");
                    still_invalid.add(currentURL);
                    try {
                        poolData._connection_pool.close();
                    } catch (Exception e1) {
                        _logger.debug("Closing connection pool in pool data. Still invalid.",e1); //$NON-NLS-1$
                    }
                } else {
                    final List<Connection> createdConnections = new ArrayList<Connection>();
                    createdConnections.add(conn);
                    try {
                        final JDBCConnectionCreator unvalidatedConnCreator = new JDBCConnectionCreator(poolData,false);
                        // Warm the new pool up to minIdle. The count starts at 1 because the
                        // validated connection already counts. With minIdle 5 there are 4 more
                        // unvalidated attempts, 5 connections in all; with minIdle 0 or 1 there
                        // are none. The first null result stops the warm-up.
                        for ( int i = 1; i < poolData._connection_pool.getMinIdle(); i++){
                            conn = createConnectionOnThread(_executor,unvalidatedConnCreator,_metadata.getName(), _metadata.getConnectionTimeoutInMilliseconds());
                            if ( null == conn ) break;
                            createdConnections.add(conn);
                        }
                    } finally {
                        // Closing a pooled connection hands it back to its pool as idle, so the
                        // warm-up connections stay open for later borrowers.
                        for ( Connection currentConnection : createdConnections ) {
                            try {
                                currentConnection.close();
                            } catch (SQLException e) {
                                _logger.debug("Closing current connection in pool data. Still invalid.",e); //$NON-NLS-1$
                            }
                        }
                    }
                    // A pool becomes visible to getConnectionPools only after one connection on it
                    // has validated. It is added to a copy, under the lock, as resetConnectionPool
                    // removes; a validator that was shut down meanwhile closes it instead.
                    _list_of_pools_lock.lock();
                    try {
                        if ( _shut_down ) {
                            release(Collections.singletonList(poolData));
                        } else {
                            _list_of_pools = new ArrayList<PoolData>(_list_of_pools);
                            _list_of_pools.add(poolData);
                        }
                    } finally {
                        _list_of_pools_lock.unlock();
                    }
                    if (_logger.isInfoEnabled()){
                        if (_metadata.getDetails().getConOpts()==null) {
                            _logger.info("Resource " + _metadata.getName()+" Server URL " +  currentURL  + " is in service"); //$NON-NLS-1$
                        } else {
                            _logger.info("Resource " + _metadata.getName()+" Server URL " +  currentURL  + " " + _metadata.getDetails().getConOpts() + " is in service"); //$NON-NLS-1$
                        }
                    }
                }
  	        }
	         for ( String server_url : still_invalid ) {
                 _invalid_connections.add(server_url);
	         }
	        
	        // The value is always 0. The constructor only waits for the pass to complete.
	        return 0;
        }
        
        /**
         * Messages this object to terminate.
         */
        public void shutdown(){
            _logger.info("JDBCConnectionValidator shutdown flag set."); //$NON-NLS-1$
            // Only sets the flag. A pass already running finishes first.
            _shut_down = true;
        }
        
        private class InvalidPoolCloser implements Runnable{

            private final PoolData _invalid_pool;
            
            public InvalidPoolCloser(PoolData invalid_pool) {
                _invalid_pool = invalid_pool;
            }
            
            @Override
            public void run() {
                try {
                    _invalid_pool._connection_pool.close();
                } catch (Exception e) {
                    _logger.debug("Exception closing invalid connection pool. Continuing...",e); //$NON-NLS-1$
                }
                // The URL goes back on the queue after the close, so the running validator retries
                // it in its next pass.
                _invalid_connections.add(_invalid_pool.getServerURL());
                _logger.info("Resource " + _metadata.getName() + " Server URL " + _invalid_pool.getServerURL()+  " is out of service"); //$NON-NLS-1$
            }
        }
	}

}
