package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.ResourceHandle;
import com.ralnoro.analytics.ph.common.exp.exec.ParseTreeExecutionContext;
import com.ralnoro.analytics.ph.common.jaxb.JDBCLibraryResource;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceTypes;
import com.ralnoro.analytics.ph.common.util.SASDSTimeZoneCache;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.cache.CacheFactory;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionHandle;
import com.ralnoro.rtdm.implementation.resource.Resource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * TableAccessManager encapsulates access to database tables or other data sources.
 */

public class TableAccessManager {

    private static final Logger _logger = Logger.getLogger(TableAccessManager.class);

    /**
     * Column list separator in RTDM form; createSelectColumnsClause takes either separator.
     */
    static final String RTDM_COLUMNS_CLAUSE_SEPARATOR = ";";

    /**
     * Column list separator for SQL select lists.
     */
    static final String SQL_COLUMNS_CLAUSE_SEPARATOR = ",";

    private final TableCacheJDBCLoader _jdbcLoader;

    private final TimeZone _defaultTimeZone;

    /**
     * Create a new TableAccessManager for interacting with the specified Cache.
     * 
     * @param cacheFactory
     *        a CacheFactory that supplies the Cache instance.
     * @param defaultTimeZoneId
     *        default time zone id - any date values read from a datastore with no time zone
     *        information are assumed to be in UTC unless a time zone ID is given for this value.
     */
    public TableAccessManager(CacheFactory cacheFactory, String defaultTimeZoneId) {

        // The cache is fetched from the factory once, at construction.
        this(cacheFactory.getCache(), defaultTimeZoneId);

    }

    public TableAccessManager(Cache cache) {
        // With no zone id given, dates without zone information are read as UTC.
        this(cache, "UTC");
    }

    /**
     * Create a new TableAccessManager for interacting with the specified Cache.
     * 
     * @param cache
     *        cache to interact with.
     * @param defaultTimeZoneId
     *        default time zone id - any date values read from a datastore with no time zone
     *        information are assumed to be in UTC unless a time zone ID is given for this value.
     */
    public TableAccessManager(Cache cache, String defaultTimeZoneId) {

        // An unknown or unparsable zone id does not fail construction. It is logged and UTC is
        // used instead.
        final TimeZone tz = SASDSTimeZoneCache.find(defaultTimeZoneId);

        if (tz == null) {
            _logger.error("Unable to parse timezone id for database access: "
                    + defaultTimeZoneId
                    + ". Using UTC.");

            _defaultTimeZone = SASDSTimeZoneCache.utc();
        } else {
            _defaultTimeZone = tz;
        }

        // Must follow the time zone choice, because the loader is given the resolved zone, never
        // the raw id.
        _jdbcLoader = new TableCacheJDBCLoader(_defaultTimeZone);

    }

    public void initialize() {

    }

    public void shutdown() {

        _logger.info("TableAccessManager shutting down.");

        _logger.info("TableAccessManager shutdown complete.");
    }

    /**
     * Returns the names of the columns for the specified RTDMTable.
     * 
     * @param table
     *        RTDMTable to get names from
     * @return List of names of columns in the table, in the same order as they appear (indexed from
     *         0) in the table.
     */
    static List<String> getColumnNames(RTDMTable table) {

        // The result is a new list, so changes to it do not change the table's columns.
        final List<String> retVal = new ArrayList<String>();

        final List<RTDMTable.Column> columns = table.getColumns();

        for (RTDMTable.Column curCol : columns) {
            retVal.add(curCol.getName());
        }

        return retVal;

    }

    /**
     * Create the string for the columns in the database select statement.
     */
    public static String createSelectColumnsClause(RTDMTable inTable, String separator) {

        // Names come out in the table's column order, so the clause lines up with column indexes
        // 0..n-1.
        final List<String> columnNames = TableAccessManager.getColumnNames(inTable);

        final StringBuffer buf = new StringBuffer();
        boolean bFirst = true;

        // Each separator is followed by one space. For columns a, b, c and separator "," the
        // result is "a, b, c". A table with no columns gives an empty string.
        for (String curName : columnNames) {
            if (!bFirst) {
                buf.append(separator + " ");
            }

            buf.append(curName);
            bFirst = false;
        }

        return buf.toString();
    }

    /**
     * Select rows from the specified database table into the specified RTDMTable.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the datastore resource to use as the default to get a database connection.
     * @param libraryResourceName
     *        name of the library resource that is defined in the
     *        ActivityManagementConfiguration/Resources section of the RTDM project (a null
     *        name uses the default connection and schema).
     * @param tableName
     *        name of the database table (with Schema prefix, if desired).
     * @param resultTable
     *        the RTDMTable to append results to (columns should be defined before call - rows will
     *        be appended).
     * @param whereClause
     *        RTDM expression language where Clause (pass null to select all rows).
     * @throws RTDMException
     *         if there is a problem with the execution of this operation.
     */
    public void select(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String tableName, RTDMTable resultTable, String whereClause) {

        // A null where clause means no filter, and no parse-tree context is created for it.
        final WhereClauseJDBC wcWrapper = (null == whereClause) ? null : new WhereClauseJDBC(
                context, tableName, whereClause);

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        // Stays null when there is no where clause. The loader receives null for both the wrapper
        // and this context.
        ParseTreeExecutionContext parserExecCxt = null;
        if (null != wcWrapper) {
            parserExecCxt = new ParseTreeExecutionContext(wcWrapper.getCompileContext()
                    .getSymbolTable(), context.getEventInfo(), _logger);
        }

        String dbLibName = getDBLibName(context.getRTDMObjectFactory().getCache(), libraryResourceName);
        // Retry loop: each pass takes a connection from rContext, and the loop ends only by
        // returning a result or by handleException throwing. Whether a failure is retried or
        // rethrown is decided by the resource context, not here.
        while (true) {
            try {
                Connection conn = rContext.getConnection();

                // The where clause, its execution context and the schema name are built once,
                // outside the loop, so every retry reuses the same compiled clause and schema.
                _jdbcLoader.select(conn, dbLibName, tableName, resultTable, wcWrapper, parserExecCxt, null);

                // Closed before returning so the connection is released even when the result table
                // is large. The finally block closes it again.
                rContext.closeConnection();
                return;
            } catch (SQLException ex) {
                // The error is passed to the resource context; if it returns instead of throwing,
                // the loop starts again on a new connection.
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                // Runs on every pass, so a failed attempt's connection is closed before the next
                // getConnection. On success it runs right after the explicit close, so
                // closeConnection must accept a second call on an already-closed context.
                rContext.closeConnection();
            }
        }
    }

    /**
     * Select rows from the database using a passthrough SQL statement into the specified
     * RTDMTable. Passthrough statements allow you to use non-standard SQL supported by
     * the target database and do not support parameter interpretation or automated SQL code
     * compilation.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the JDBCConnectionResource to use to get a database connection.
     * @param libraryResourceName
     *        name of library resource that defines the connection to use (may be null to use the
     *        default connection resource).
     * @param sqlStatement
     *        the passthrough SQL command string.
     * @param sqlParameters
     *        the SQL parameters to include with the execution of the passthrough statement
     * @param resultTable
     *        the RTDMTable to append results to (columns should be defined before call - rows will
     *        be appended).
     * @throws RTDMException
     *         if there is a problem with the execution of this operation.
     */
    public void selectPassthrough(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String sqlStatement, RTDMTable sqlParameters,
            RTDMTable resultTable) {

        // Passthrough calls take no table name or where clause, so no schema or clause is resolved
        // before the retry loop.
        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                // The statement is sent as given, with sqlParameters; rows are appended to
                // resultTable, whose columns must already be defined.
                _jdbcLoader.selectPassthrough(conn, sqlStatement, sqlParameters, resultTable);

                rContext.closeConnection();
                return;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Updates rows in the specified database table.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the database connection resource.
     * @param libraryResourceName
     *        name of the library resource that is defined in the
     *        ActivityManagementConfiguration/Resources section of the RTDM project (a null
     *        name uses the default connection and schema).
     * @param tableName
     *        name of the database table (with Schema prefix, if desired) to update.
     * @param updateTable
     *        an RTDMTable containing values of the columns of a single row to update in the table
     *        (must set to null all columns to be set to NULL), or null to leave all columns
     *        unchanged.
     * @param incrementTable
     *        an RTDMTable containing values of the columns of a single row to increment in the
     *        table (must set to null all columns to not be incremented), or null to not increment
     *        any columns.
     * @param whereClause
     *        RTDM expression language where Clause (pass null to select all rows).
     * @return number of rows changed.
     */
    public int update(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String tableName, RTDMTable updateTable,
            RTDMTable incrementTable, String whereClause) {

        final WhereClauseJDBC wcWrapper = (null == whereClause) ? null : new WhereClauseJDBC(
                context, tableName, whereClause);

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        // Created only for a compiled where clause, from that clause's symbol table and the
        // current event data.
        ParseTreeExecutionContext parserExecCxt = null;
        if (null != wcWrapper) {
            parserExecCxt = new ParseTreeExecutionContext(wcWrapper.getCompileContext()
                    .getSymbolTable(), context.getEventInfo(), _logger);
        }

        String dbLibName = getDBLibName(context.getRTDMObjectFactory().getCache(), libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                int retVal = _jdbcLoader.update(conn, dbLibName, tableName,
                        updateTable, incrementTable, wcWrapper, parserExecCxt);

                rContext.closeConnection();
                return retVal;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Update rows in the specified database or datastore using a passthrough SQL statement. Passthrough statements
     * allow you to use non-standard SQL supported by the target database or datastore and do not support parameter
     * interpretation or automated SQL code compilation.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the database resource to use to get a database connection.
     * @param libraryResourceName
     *        name of library resource that defines the connection to use (may be null to use the default
     *        connection resource).
     * @param sqlStatement
     *        the passthrough DB or datastore-specific command string.
     * @param sqlParameters
     *        the SQL parameters to include with the execution of the passthrough statement
     * @throws RTDMException
     *         if there is a problem with the execution of this operation.
     */
    public int updatePassthrough(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String sqlStatement, RTDMTable sqlParameters) {

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        getDBLibName(context.getRTDMObjectFactory().getCache(), libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                int retVal = _jdbcLoader.updatePassthrough(conn, sqlStatement, sqlParameters);

                rContext.closeConnection();
                return retVal;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Inserts rows into the specified database table.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the database connection resource.
     * @param libraryResourceName
     *        name of the library resource that is defined in the
     *        ActivityManagementConfiguration/Resources section of the RTDM project (a null
     *        name uses the default connection and schema).
     * @param tableName
     *        name of the database table (with Schema prefix, if desired) to update.
     * @param valueTable
     *        an RTDMTable containing values of the columns of a single row to insert into the table
     *        (must set to null all columns to be set to NULL).
     * @return number of rows inserted.
     */
    public int insert(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String tableName, RTDMTable valueTable) {

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        // Schema lookup and the retry loop are shared with the context-free insert overload
        // through dbInsert.
        return dbInsert(rContext, context.getRTDMObjectFactory(), libraryResourceName, tableName, valueTable);
    }

    /**
     * Inserts rows into the specified database table without an activity execution context.
     * 
     * @param factory
     *        rtdm object factory for this operation.
     * @param defaultConnectionResourceName
     *        name of the database connection resource.
     * @param libraryResourceName
     *        name of the library resource that is defined in the
     *        ActivityManagementConfiguration/Resources section of the RTDM project (a null
     *        name uses the default connection and schema).
     * @param tableName
     *        name of the database table (with Schema prefix, if desired) to update.
     * @param valueTable
     *        an RTDMTable containing values of the columns of a single row to insert into the table
     *        (must set to null all columns to be set to NULL).
     * @return number of rows inserted.
     */
    public int insert(RTDMObjectFactory factory,
            String defaultConnectionResourceName, String libraryResourceName,
            String tableName, RTDMTable valueTable) {

        final JDBCConnectionHandle connHandle = getConnectionHandle(factory, defaultConnectionResourceName, libraryResourceName);
        // No activity execution context is available here, so the resource context is built from
        // the handle alone.
        final JDBCConnectionResourceContext rContext = new JDBCConnectionResourceContext(connHandle);
        return dbInsert(rContext, factory, libraryResourceName, tableName, valueTable);

    }

    /**
     * Shared by both insert overloads. The schema name is resolved once from the factory's cache
     * before the retry loop starts.
     */
    private int dbInsert(JDBCConnectionResourceContext rContext, RTDMObjectFactory rtdmObjectFactory,
            String libraryResourceName, String tableName, RTDMTable valueTable) {

        // Resolved from the same library name used for the connection. If that library is not
        // found, the connection falls back to the default while the schema is the raw library
        // name.
        String dbLibName = getDBLibName(rtdmObjectFactory.getCache(), libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                int nRowsUpdated = _jdbcLoader.insert(conn, dbLibName, tableName, valueTable);

                rContext.closeConnection();
                return nRowsUpdated;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Insert rows in the specified database or datastore using a passthrough SQL statement. Passthrough statements
     * allow you to use non-standard SQL supported by the target database or datastore and do not support parameter
     * interpretation or automated SQL code compilation.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the resource to use to get a database connection.
     * @param libraryResourceName
     *        name of library resource that defines the connection to use (may be null to use the default
     *        connection resource).
     * @param sqlStatement
     *        the passthrough command string in DB or datastore-specific language.
     * @param sqlParameters
     *        the SQL parameters to include with the execution of the passthrough statement
     * @throws RTDMException
     *         if there is a problem with the execution of this operation.
     */
    public int insertPassthrough(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String sqlStatement, RTDMTable sqlParameters) {

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                // Returns the count reported by the loader for the passthrough statement.
                int retVal = _jdbcLoader.insertPassthrough(conn, sqlStatement, sqlParameters);

                rContext.closeConnection();
                return retVal;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Deletes rows from the specified database table.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the database connection resource.
     * @param libraryResourceName
     *        name of the library resource that is defined in the
     *        ActivityManagementConfiguration/Resources section of the RTDM project (a null
     *        name uses the default connection and schema).
     * @param tableName
     *        name of the database table (with Schema prefix, if desired) to update.
     * @param whereClause
     *        RTDM expression language where Clause for rows to be deleted (pass null to
     *        delete all rows).
     * @return number of rows deleted.
     */
    public int delete(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String tableName, String whereClause) {

        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context,
                defaultConnectionResourceName, libraryResourceName);

        String dbLibName = getDBLibName(context.getRTDMObjectFactory().getCache(), libraryResourceName);

        while (true) {
            try {
                // Unlike select and update, the where clause is compiled inside the loop. Each
                // retry rebuilds it, and an RTDMException from compiling it goes through
                // handleException like a database error.
                final WhereClauseJDBC wcWrapper = (null == whereClause) ? null : new WhereClauseJDBC(
                        context, tableName, whereClause);
                final ParseTreeExecutionContext parserExecCxt = (null == wcWrapper) ? null : new ParseTreeExecutionContext(
                        wcWrapper.getCompileContext().getSymbolTable(), context.getEventInfo(), _logger);

                final Connection conn = rContext.getConnection();

                int retVal = _jdbcLoader.delete(conn, dbLibName, tableName, wcWrapper, parserExecCxt);

                rContext.closeConnection();
                return retVal;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }
    }

    /**
     * Delete rows from the database using a passthrough SQL statement.
     * Passthrough statements allow you to use non-standard SQL
     * supported by the target database and do not support parameter
     * interpretation or automated SQL code compilation.
     * 
     * @param context
     *        rtdm execution context for this operation.
     * @param defaultConnectionResourceName
     *        name of the JDBCConnectionResource to use to get a database connection.
     * @param libraryResourceName
     *        name of library resource that defines the connection to use (may be null to use the
     *        default connection resource).
     * @param sqlStatement
     *        the passthrough SQL command string.
     * @param sqlParameters
     *        the SQL parameters to include with the execution of the passthrough statement.
     * @throws RTDMException
     *         if there is a problem with the execution of this operation.
     */
    public int deletePassthrough(ActivityExecutionContext context, String defaultConnectionResourceName,
            String libraryResourceName, String sqlStatement, RTDMTable sqlParameters) {

        // Same connection choice as the other operations: the library's connection resource if it
        // resolves, otherwise the default.
        final JDBCConnectionResourceContext rContext = getConnectionResourceContext(context, defaultConnectionResourceName, libraryResourceName);

        while (true) {
            try {
                final Connection conn = rContext.getConnection();

                int retVal = _jdbcLoader.deletePassthrough(conn, sqlStatement, sqlParameters);

                rContext.closeConnection();
                return retVal;
            } catch (SQLException ex) {
                rContext.handleException(ex);
            } catch (RTDMException ex) {
                rContext.handleException(ex);
            } finally {
                rContext.closeConnection();
            }
        }

    }

    /**
     * Returns null both when the resource is absent and when it is not a library resource. Callers
     * then fall back to the default connection, or use the raw name as the schema.
     */
    private JDBCLibraryResource getLibraryResourceMetadata(Cache distributedCache, String libraryResourceName) {
        Resource resource = distributedCache.getResource(libraryResourceName);
        if (null == resource) {
            _logger.trace("JDBC Library Resource \"" + libraryResourceName + "\" not found");
            return null;
        } else {
            SystemResourceDefinitionType resourceXML = resource.getMetadata();
            // Only metadata of type LIBRARY_RESOURCE is cast. Any other resource type with this
            // name is treated the same as a missing one and yields null.
            if (resourceXML.getType() == SystemResourceTypes.LIBRARY_RESOURCE) {
                return (JDBCLibraryResource) resourceXML;
            } else {
                _logger.trace("JDBC Library Resource \"" + libraryResourceName + "\" not found");
                return null;
            }
        }

    }

    private String getDBLibName(Cache distributedCache, String libraryResourceName) {
        // If no library resource with this name is found, the name itself is used as the schema or
        // catalog. Null stays null, which selects the default schema.
        String dbLibName = libraryResourceName;
        if (null != libraryResourceName) {
            JDBCLibraryResource libraryResource = getLibraryResourceMetadata(distributedCache, libraryResourceName);
            if (null != libraryResource) {
                // The schema or catalog comes from the library resource metadata, not from the
                // resource name.
                dbLibName = libraryResource.getLibraryName();
                _logger.trace("Using database Schema/Catalog \"" + dbLibName + "\" from Library Resource \"" + libraryResourceName + "\"");
            } else {
                _logger.trace("Using database Schema/Catalog \"" + dbLibName + "\"");
            }
        } else {
            _logger.trace("Using default database Schema/Catalog");
        }
        return dbLibName;
    }

    private JDBCConnectionResourceContext getConnectionResourceContext(ActivityExecutionContext context,
            String defaultConnectionResourceName, String libraryResourceName) {
        RTDMObjectFactory rtdmObjectFactory = context.getRTDMObjectFactory();
        JDBCConnectionHandle hConn = getConnectionHandle(rtdmObjectFactory, defaultConnectionResourceName, libraryResourceName);
        // The resource context is tied to this activity execution context, and its handleException
        // decides whether the operation is retried.
        return new JDBCConnectionResourceContext(hConn, context);
    }

    private JDBCConnectionHandle getConnectionHandle(RTDMObjectFactory rtdmObjectFactory, String connectionResourceName) {
        // A null handle fails the instanceof test too, so an unknown name also ends in an
        // RTDMException rather than a NullPointerException later.
        ResourceHandle rh = rtdmObjectFactory.resourceAcquire(connectionResourceName);
        if (!(rh instanceof JDBCConnectionHandle)) {
            throw new RTDMException("Resource " + connectionResourceName + " is not a JDBCConnectionResource");
        }
        return (JDBCConnectionHandle) rh;
    }

    private JDBCConnectionHandle getConnectionHandle(RTDMObjectFactory rtdmObjectFactory,
            String defaultConnectionResourceName, String libraryResourceName) {
        // The connection resource is resolved in this order. A null library name uses the default.
        // A library name that does not resolve to a library resource also falls back to the
        // default. Otherwise the library's own connection resource is used.
        String connectionResourceName = null;
        if (null == libraryResourceName) {
            connectionResourceName = defaultConnectionResourceName;
        } else {
            JDBCLibraryResource libraryResource = getLibraryResourceMetadata(rtdmObjectFactory.getCache(), libraryResourceName);
            if (null == libraryResource) {
                connectionResourceName = defaultConnectionResourceName;
            } else {
                connectionResourceName = libraryResource.getJDBCConnectionResourceName();
            }
        }

        return getConnectionHandle(rtdmObjectFactory, connectionResourceName);
    }

}
