/*
 * Runs a flow once for every row of a database table and can store each row's reply and the
 * collected hit counts and latencies in other tables. batchRun checks its arguments, turns library
 * names into JDBC connections and schemas through the cache, and builds one reusable event from
 * the flow's request mappings. It then loops over the input rows, refilling that event, calling
 * the engine and inserting a result row. Counters, timestamps and the error flag live in fields,
 * which each run resets and which getBatchStatus reads to report an initializing, running,
 * complete or failed job. A finally block records the end time, optionally releases the engine,
 * posts completion to a monitor URL and closes whatever connections were opened.
 */
package com.ralnoro.rtdm.implementation.batch;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.BatchJobStateType;
import com.ralnoro.analytics.ph.common.jaxb.BatchRecordingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchThreadingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchTimeZoneOverride;
import com.ralnoro.analytics.ph.common.jaxb.DataType;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.analytics.ph.common.jaxb.DateTime;
import com.ralnoro.analytics.ph.common.jaxb.EventResponseType;
import com.ralnoro.analytics.ph.common.jaxb.EventType;
import com.ralnoro.analytics.ph.common.jaxb.EventVariableToProcessVariableMapType;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;
import com.ralnoro.analytics.ph.common.jaxb.HeaderType;
import com.ralnoro.analytics.ph.common.jaxb.HitCounterTypes;
import com.ralnoro.analytics.ph.common.jaxb.Int;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionDetailsType;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.JDBCLibraryResource;
import com.ralnoro.analytics.ph.common.jaxb.ObjectFactory;
import com.ralnoro.analytics.ph.common.jaxb.ParameterDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceTypes;
import com.ralnoro.analytics.ph.common.jaxb.VariableDefinitionType;
import com.ralnoro.analytics.ph.common.util.RDMCipher;
import com.ralnoro.analytics.ph.common.util.SASDSTimeZoneCache;
import com.ralnoro.analytics.ph.common.util.TimeUtilities;
import com.ralnoro.rtdm.batch.BatchExecutor;
import com.ralnoro.rtdm.batch.BatchStatus;
import com.ralnoro.rtdm.implementation.Engine;
import com.ralnoro.rtdm.implementation.RTDMObjectFactory;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.engine.FlowExecutionInterface;
import com.ralnoro.rtdm.implementation.resource.Resource;
import com.ralnoro.rtdm.implementation.statistics.StatisticsManager;
import com.ralnoro.tap.controller.batch.BatchCompletionNotifierFactory;
import com.ralnoro.tap.controller.monitor.SystemStatistics;
import com.ralnoro.util.SasPasswordEncodingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Holds the state of one job at a time: each batchRun call overwrites the job id, counters and
 * statistics, so getBatchStatus can only answer for the most recent job.
 */
public class EngineBatchDriver implements BatchExecutor {
	//
	// Static data members
	//
	private static final Logger _logger = Logger.getLogger(EngineBatchDriver.class);

	//
	// Instance data members
	//
	private boolean _releaseEngineOnCompletion = false;
	/**
	 * When true, enableCounters clears and fully samples the statistics manager before the row
	 * loop, and getStatistics asks it for node counts as well.
	 */
	private boolean _useNodeCounts = true;
	/**
	 * Must be non-zero for a run to start; getBatchStatus answers only for a positive id equal to
	 * this one.
	 */
	private long _jobId;
	/**
	 * The start time is set at the beginning of the run and the end time in its finally block; a
	 * non-null end time is what getBatchStatus treats as completion.
	 */
	private Timestamp _startTime, _endTime;
	/**
	 * A null URL means no completion notice is posted.
	 */
	private String _monitorURL;
	private Engine _engine = null;
	private ObjectFactory _jaxbFactory = null;
	private double _elapsedSeconds = 0.0;
	/**
	 * The total comes from SELECT COUNT(*) on the input table. The completed count grows for every
	 * row the engine was called for, whether it succeeded or not, so it includes the error count.
	 */
	private int _totalCount = 0, _completedCount = 0, _errorCount = 0;
	/**
	 * Filled only after the row loop ends; getBatchStatus reads it when building the completed
	 * status.
	 */
	private SystemStatistics _systemStatistics = null;
	/**
	 * Set by the run's catch-all handler and by the library lookup helpers; getBatchStatus checks
	 * it before anything else.
	 */
	private boolean _fatalError = false;
	private String _errorMessage = null;
	/**
	 * Cleared when the output library or table argument is null or empty; rows are still executed,
	 * but no results are inserted.
	 */
	private boolean _writeResults = true;
	/**
	 * Cleared when the statistics library or table argument is null or empty; statistics are still
	 * gathered, but not inserted.
	 */
	private boolean _writeStats = true;


	//
	// Constructors
	//
	public EngineBatchDriver(Engine engine){
		// The engine supplies the object factory and cache, executes each event and may be
		// released after the run.
		_engine = engine;
		_jobId = 0;
		_startTime = null;
		_endTime = null;
		_monitorURL = null;
		// Creates the event, header, body and typed data objects that make up the request
		// template.
		_jaxbFactory = new ObjectFactory();
	}

	/**
	 * When true, the engine is released in batchRun's finally block, so it happens after failed
	 * runs too.
	 */
	public boolean isReleaseEngineOnCompletion() {
		return _releaseEngineOnCompletion;
	}

	public void setReleaseEngineOnCompletion(boolean releaseEngineOnCompletion) {
		this._releaseEngineOnCompletion = releaseEngineOnCompletion;
	}

	@Override
	public boolean isUseNodeCounts() {
		return _useNodeCounts;
	}

	@Override
	public void setUseNodeCounts(boolean useNodeCounts) {
		this._useNodeCounts = useNodeCounts;
	}

	//
	// Public methods
	//
	/**
	 * 1. Resolve input and output libraries, open database connections and read table metadata
	 * 2. Build an event template from the request mappings of the flow for the event
	 * 3. Read input data, execute flow and output result (same order as input data), log job stats
	 * 4.	(Throughout 3: handle any processing errors, keep count of how many errors/successes, write error message) 
	 * 5. Close database connections and finish
	 * 
	 * Assumptions:
	 *   Failures that prevent processing of input data are caught and reported to the client 
	 *   through the status method as a fatal error.
	 *   
	 *   After step 3, client uses status method to retrieve results as a final step in the process. 
	 */
	@Override
	public void batchRun(long jobId, String monitorURL, String eventName, 
			String inLibrary, String inTable, 
			String outLibrary, String outTable, 
			String statsLibrary, String statsTable, 
			BatchRecordingType recordingOptions, 
			BatchThreadingType threadingOptions, 
			BatchTimeZoneOverride timeZoneOptions, String timeZoneColumnOrId) throws RTDMException {
		
		// Reused for several messages: the list of missing arguments, the trace line of request
		// and response values, and warnings.
		String msg;
		
		// The argument dump is only built when trace logging is on, so normal runs pay nothing for
		// it.
		if(_logger.isTraceEnabled()){
			StringBuilder sb = new StringBuilder();
			sb.append("Job:").append(jobId).append('\n');
			sb.append("Event name:").append(eventName).append('\n');
			sb.append("InLibrary:").append(inLibrary).append('\n');
			sb.append("InTable:").append(inTable).append('\n');
			sb.append("OutLibrary:").append(outLibrary).append('\n');
			sb.append("OutTable:").append(outTable).append('\n');
			sb.append("StatsLibrary:").append(statsLibrary).append('\n');
			sb.append("StatsTable:").append(statsTable).append('\n');
			sb.append("Recording Options:").append(recordingOptions).append('\n');
			sb.append("TimeZone Options:").append(timeZoneOptions).append('\n');
			sb.append("TimeZone Column or Id:").append(timeZoneColumnOrId).append('\n');
			_logger.trace("Executing batch " + sb.toString());
		}	
		
		//
		// Initialize local variables and data members from arguments
		//
		String resultsResource = null;
		// The results and statistics resource and schema names stay null while their write flag is
		// false; later code only uses them under that flag.
		String resultsSchema = null;
		String statsResource = null;
		String statsSchema = null;

		// Connections and statements are declared outside the try blocks so the outer finally can
		// close whichever ones were actually opened.
		Connection transConnection = null;
		PreparedStatement transStmt = null;

		Connection resultsConnection = null;
		PreparedStatement resultsStmt = null;

		Connection statsConnection = null;
		PreparedStatement statsStmt = null;

		// Built from the request mappings as the select list for the input query.
		String columnsClause = null;
		Statement clearStmt = null;
		
		// At most one of these is set: the zone id for a GLOBAL override, or the column name for a
		// COLUMN override; with the column override, tzId is filled per row instead.
		String tzId = null;
		String tzColumnName = null;
		
		// Every reported field is reset so a reused driver does not report the counts, statistics
		// or error of a previous job.
		_jobId = jobId;
		_monitorURL = monitorURL;
		_fatalError = false;
		_errorMessage = null;
		_totalCount = 0;
		_completedCount = 0;
		_errorCount = 0;
		_elapsedSeconds = 0.0;
		_endTime = null;
		_systemStatistics = null;
		_writeResults = true;
		_writeStats = true;

		// The outer try only pairs with the cleanup finally. The inner try catches every
		// Exception, so failures end as the fatal flag rather than leaving batchRun.
		try{
			try {
				//
				// Job start
				//
				_startTime = new Timestamp(System.currentTimeMillis());
				if(_logger.isTraceEnabled()){
					_logger.trace("Batch job " + _jobId + " started for event " + eventName + " at " 
							+ _startTime.toString());
				}
			
				//Check args for completeness
				boolean terminate  = false;
				// All missing required arguments are collected before failing; for example, a null
				// eventName and an empty inTable give "eventName; inTable; " in the message.
				msg = "\nThe following required arguments are missing: ";
				if(eventName == null || eventName.isEmpty()) {
					msg = msg + "eventName; "; 
					terminate = true;
				}				
				if(inLibrary == null || inLibrary.isEmpty()) {
					msg = msg + "inLibrary; "; 
					terminate = true;
				}				
				if(inTable == null || inTable.isEmpty()) {
					msg = msg + "inTable; ";
					terminate = true;
				}				
				//Output and statistics library and table args are optional
				if(outLibrary == null || outLibrary.isEmpty()) {
					// Persisting needs both a library and a table, so either one missing turns
					// writing off rather than failing the job; the statistics flag follows the
					// same rule.
					_writeResults = false;
				}				
				if(outTable == null || outTable.isEmpty()) {
					_writeResults = false;
				}				
				if(statsLibrary == null || statsLibrary.isEmpty()) {
					_writeStats = false;
				}				
				if(statsTable == null || statsTable.isEmpty()) {
					_writeStats = false;
				}				
				if (terminate == true){
					_errorMessage = msg + "\nTerminating batch job ";
					if(eventName != null && !eventName.isEmpty())
						_errorMessage += "for event: " + eventName;
					else 
						_errorMessage += "for missing event.";
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
				// Zero is rejected because getBatchStatus answers only for positive ids, so a job
				// with id 0 could never be queried.
				if(_jobId == 0) {
					_errorMessage = "A unique non-zero job ID must be set before each batch run. ";
					_errorMessage += "Terminating batch job for event: " + eventName;
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
				if (_writeResults == false) {
					_logger.info("Results LIBRARY.TABLE not specified.  Results will be generated but not persisted.");
				}
				if (_writeStats == false) {
					_logger.info("Statistics LIBRARY.TABLE not specified.  Statistics will be collected but not persisted.");
				}
				if (_logger.isTraceEnabled()){
					_logger.trace("All required arguments are present.");
				}
				
				// Get the RTDM factory 
				RTDMObjectFactory factory = _engine.getRTDMObjectFactory();
	
				//
				// Assume all input and output library names are defined as JDBC libs.  
				// Use the libs to find default resources (connections) and actual DB schema names
				//
				String transactionResource,  transactionSchema;
				// Each library is looked up in the cache to get its connection resource name and
				// the schema used to qualify table names; the output and statistics libraries are
				// only resolved when their flag is set.
				try {
					transactionResource = getDefaultResourceName(factory, inLibrary);
					transactionSchema = getDBSchemaName(factory, inLibrary);
					
					if (_writeResults == true) {
						resultsResource = getDefaultResourceName(factory, outLibrary);
						resultsSchema = getDBSchemaName(factory, outLibrary);
					}
					
					if (_writeStats == true) {
						statsResource = getDefaultResourceName(factory, statsLibrary);
						statsSchema = getDBSchemaName(factory, statsLibrary);
					}
	
				} catch (RTDMException e) {
					// The helper has already logged the cause and set the fatal flag; the message
					// is extended with the event name and rethrown.
					_errorMessage = e.getMessage();
					_errorMessage += "Terminating batch job for event: " + eventName;
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
	
				//
				// DB connections for transactions / results / statistics
				//
				try {
					// Connections open in the order input, results, statistics; a failure stops
					// the later ones, and the finally block closes the ones already open.
					transConnection = getJDBCConnectionForResource(factory, transactionResource);
					if(_logger.isTraceEnabled()) {
						_logger.trace("JDBC connection for input table successfully established.");
					}
				} catch (SQLException e) {
					_errorMessage = "Error creating JDBC connection for input table.";
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}
				if (_writeResults == true) {
					try {
						resultsConnection = getJDBCConnectionForResource(factory, resultsResource);
						if(_logger.isTraceEnabled()) {
							_logger.trace("JDBC connection for results table successfully established.");
						}
					} catch (SQLException e) {
						_errorMessage = "Error creating JDBC connection for results table.";
						_logger.error(_errorMessage, e);
						throw new RTDMException(_errorMessage, e);
					}
				}
				if (_writeStats == true) {
					try {
						statsConnection = getJDBCConnectionForResource(factory, statsResource);
						if(_logger.isTraceEnabled()) {
							_logger.trace("JDBC connection for statistics table successfully established.");
						}
					} catch (SQLException e) {
						_errorMessage = "Error creating JDBC connection for statistics table.";
						_logger.error(_errorMessage, e);
						throw new RTDMException(_errorMessage, e);
					}
				}
	
				// Table names are used as SQL identifiers, so each one must name an existing table
				try {
					// hasTable matches the bare table name case-insensitively across all schemas;
					// the schema-specific check is done later through getColumns.
					if (!hasTable(transConnection, inTable)) {
						_errorMessage = transactionSchema + "." + inTable + " does not exist.  " +
								"Please check spelling and case of schema and table name parameters (some databases are case sensitive).";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
					if (_writeResults == true && !hasTable(resultsConnection, outTable)) {
						_errorMessage = resultsSchema + "." + outTable + " does not exist.  " +
								"Please check spelling and case of schema and table name parameters (some databases are case sensitive).";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
					if (_writeStats == true && !hasTable(statsConnection, statsTable)) {
						_errorMessage = statsSchema + "." + statsTable + " does not exist.  " +
								"Please check spelling and case of schema and table name parameters (some databases are case sensitive).";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
				} catch (SQLException e) {
					_errorMessage = "Error reading table metadata.";
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}

				// If requested, delete existing records from output and stats tables
				try {
	
					// OVERWRITE empties the results and statistics tables before the run. A SQL
					// failure here is only logged, so the run goes on and appends to whatever rows
					// remain.
					if (recordingOptions != null && recordingOptions == BatchRecordingType.OVERWRITE) {
						String SQL;
						if (_writeResults == true) {
							SQL = "DELETE FROM " + resultsSchema + "." + outTable;
							if (_logger.isDebugEnabled()) {
								_logger.debug("Executing SQL to delete results:" + SQL);
							}
							// clearStmt is reused for both deletes, and each use is closed in its
							// own finally before the variable is reassigned.
							clearStmt = resultsConnection.createStatement();
							try {
								int rowsDeleted = clearStmt.executeUpdate(SQL);
	
								if (_logger.isTraceEnabled()) {
									_logger.trace("Deleted " + rowsDeleted + " records from " + resultsSchema + "." + outTable + " due to OVERWRITE option.");
								}
							} finally {
								clearStmt.close();
							}
						}
	
						if (_writeStats == true) {
							SQL = "DELETE FROM " + statsSchema + "." + statsTable;
							if (_logger.isDebugEnabled()) {
								_logger.debug("Executing SQL to delete statistics:" + SQL);
							}
							clearStmt = statsConnection.createStatement();
							try {
								int rowsDeleted = clearStmt.executeUpdate(SQL);
	
								if (_logger.isTraceEnabled()) {
									_logger.trace("Deleted " + rowsDeleted + " records from " + statsSchema + "." + statsTable + " due to OVERWRITE option.");
								}
							} finally {
								clearStmt.close();
							}
						}
					}
				} catch (SQLException e) {
					_logger.warn("Errors encountered while deleting records from output tables prior to batch run. Continuing...", e);
				}
				
				
				//
				// Configure time zone overrides as specified
				//
				if(timeZoneOptions != null && timeZoneOptions == BatchTimeZoneOverride.GLOBAL){
					// Global time zone override
					tzId = timeZoneColumnOrId;
					// With a GLOBAL override, the argument is one zone id applied to every row, so
					// it must be present.
					if(tzId == null){
						_errorMessage = "Global time zone override specified with missing time zone identifier.";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
					if(_logger.isTraceEnabled()) {
						msg = "Global client time zone override set with time zone identifier: " + tzId;
						_logger.trace(msg);
					}
				}
				if(timeZoneOptions != null && timeZoneOptions == BatchTimeZoneOverride.COLUMN){
					// Time zone column override
					tzColumnName = timeZoneColumnOrId;
					// With a COLUMN override, the argument names an input column whose value gives
					// each row's zone; its existence is checked after the input metadata is read.
					if(tzColumnName == null){
						_errorMessage = "Time zone column override specified with missing column name.";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
					if(_logger.isTraceEnabled()) {
						msg = "Client time zone override set with time zone column name: " + tzColumnName;
						_logger.trace(msg);
					}
				}
				
				//
				// Get input data column metadata for input table
				//
				boolean tableExists = false;  // Flag for if the configured table exists in the configured library and schema
				// Keys are uppercased column names so that lookups by event variable name ignore
				// case; values are java.sql.Types codes.
				HashMap<String,Integer> columnNamesTypes = new HashMap<String,Integer>();
				try {
					DatabaseMetaData meta = transConnection.getMetaData();
					// Unlike hasTable, this lookup is limited to the resolved schema and passes
					// the table name as given; if no columns come back, the run stops with the
					// "does not exist" error.
					ResultSet columns = meta.getColumns(null, transactionSchema, inTable, null); 
					
					while(columns.next()) { 
						columnNamesTypes.put(columns.getString("COLUMN_NAME").toUpperCase(), columns.getInt("DATA_TYPE"));
						tableExists = true;
					} 
					columns.close();
				} catch (SQLException e) {
					_errorMessage = "Error reading input transactions table metadata."; 
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}
				if (tableExists == false) {
					_errorMessage = transactionSchema + "." + inTable + " does not exist.  " +
							"Please check spelling and case of schema and table name parameters (some databases are case sensitive).";
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
				// The time zone column must be one of the input columns, compared ignoring case.
				if (tzColumnName != null && !columnNamesTypes.containsKey(tzColumnName.toUpperCase())) {
					_errorMessage = "Time zone column " + tzColumnName + " does not exist in " + transactionSchema + "." + inTable + ".";
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
				
				//Get metadata for output data if required
				tableExists = false;
				// Used twice: to choose which reply variables go into the insert statement, and to
				// skip response fields that have no column.
				HashMap<String,Integer> outColumnNamesTypes = new HashMap<String,Integer>();
				if (_writeResults == true) {
					try {
						DatabaseMetaData meta = resultsConnection.getMetaData();
						ResultSet columns = meta.getColumns(null, resultsSchema, outTable, null); 
						
						while(columns.next()) { 
							outColumnNamesTypes.put(columns.getString("COLUMN_NAME").toUpperCase(), columns.getInt("DATA_TYPE"));
							tableExists = true;
						} 
						columns.close();
					} catch (SQLException e) {
						_errorMessage = "Error reading results table metadata."; 
						_logger.error(_errorMessage, e);
						throw new RTDMException(_errorMessage, e);
					}
					if (tableExists == false) {
						_errorMessage = resultsSchema + "." + outTable + " does not exist.  " +
								"Please check spelling and case of schema and table name parameters (some databases are case sensitive).";
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
				}
				
				//
				// Get active flow by event name
				//
				FlowExecutionInterface iFlow = factory.getFlowByEventName(eventName);
				// A null result means no active flow is bound to the event name; the run cannot
				// continue without one.
				if(iFlow == null){
					_errorMessage = "No active flow exists for event name: " + eventName;
					_logger.error(_errorMessage);
					throw new RTDMException(_errorMessage);
				}
				
				// SQL type codes of the output columns in insert order; they let a failed row bind
				// typed nulls for exactly the same placeholders.
				List<Integer> usedColumnTypes = new ArrayList<Integer>();
				//
				// Initialize the event from metadata for flow
				//
				EventType event;
				List<DataType> requestData;
				
				try {
					//Dynamically build a template for the event.  It uses
					//the correlation ID as the header identity, and the
					//bound process variables as the request mappings
					event = this._jaxbFactory.createEventType();
					// This one event object is reused for every row; identity and zone are
					// placeholders that the loop overwrites before each execution.
					HeaderType header = this._jaxbFactory.createHeaderType();
					header.setIdentity("Batch Execution");
					header.setClientTimeZoneID("GMT");
					event.setHeader(header);
					event.setName(eventName);
					event.setBody(this._jaxbFactory.createBody());
					FlowDefinition flow = iFlow.getFlowMetadata();
					// Flow metadata is needed for both the process variable types and the request
					// mappings.
					if(flow == null){
						_errorMessage = "No active flow exists for event name: " + eventName;
						_logger.error(_errorMessage);
						throw new RTDMException(_errorMessage);
					}
					
					// Get a hashmap of the process variables from the flow
					HashMap<String, VariableDefinitionType> processVarNamesTypes = new HashMap<String, VariableDefinitionType>();
					// Process variables are indexed by name so each mapping's callee can be
					// resolved to its declared type.
					List<VariableDefinitionType> processVariables = flow.getProcessVariables();
					for (VariableDefinitionType varEntry : processVariables) {
						processVarNamesTypes.put (varEntry.getName(), varEntry);
					}
					
					//Find bound process variables in the flow that are defined in the transaction table.
					//Build columnsClause to retrieve only the necessary variables
					columnsClause = " correlation_id";
					if (tzColumnName != null) {  //  Append time zone column to query if used
						columnsClause += ", " + tzColumnName;
					}
					requestData = event.getBody().getData();
					List <EventVariableToProcessVariableMapType> map = flow.getRequestMappings();
					// Every request mapping adds a data item to the body even when the input table
					// lacks that column, so the flow always receives each mapped variable, null if
					// unavailable.
					for(EventVariableToProcessVariableMapType mapEntry : map){
						String eventVarName = mapEntry.getCaller();
						String processVarName = mapEntry.getCallee();
						DataType data = this._jaxbFactory.createDataType();
						data.setName(eventVarName);
						
						//Check if a column in the transaction table is mapped to this event variable
						if (columnNamesTypes.containsKey(eventVarName.toUpperCase()) == true) {
							columnsClause += ", " + eventVarName;
						} else {
							msg = "Missing transaction table column for event variable " + eventVarName;
							_logger.trace(msg);
						}

						// Get the process variable that this event variable maps to, create a
						// data classification of the same type
						VariableDefinitionType var = processVarNamesTypes.get(processVarName);
						// The typed child created here is what the isSet checks in the row loop
						// rely on. A type outside these five leaves no child, so the loop neither
						// fills nor resets that item.
						if(var.getType() == DataTypes.BOOLEAN){
							com.ralnoro.analytics.ph.common.jaxb.Boolean val = this._jaxbFactory.createBoolean();
							data.setBoolean(val);
						}else if(var.getType() == DataTypes.DATETIME){
							DateTime val = this._jaxbFactory.createDateTime();
							data.setDateTime(val);
						}else if(var.getType() == DataTypes.FLOAT){
							com.ralnoro.analytics.ph.common.jaxb.Float val = this._jaxbFactory.createFloat();
							data.setFloat(val);
						}else if(var.getType() == DataTypes.INT){
							Int val = this._jaxbFactory.createInt();
							data.setInt(val);
						}else if(var.getType() == DataTypes.STRING){
							com.ralnoro.analytics.ph.common.jaxb.String val = this._jaxbFactory.createString();
							data.setString(val);
						}
						requestData.add(data);
					}
				} catch (RTDMException e) {
					_errorMessage = "Error received while configuring event object: ";
					_errorMessage +=  e.getMessage();
					_errorMessage +=  "Terminating batch job " + _jobId + " for event: '" + eventName + "'";
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}
				
				
				//
				// Prepare results insert SQL. 
				// We have previously created a map of all the entries in the output table.
				// We will loop through the response variables, and then check if each of 
				// the response variables is in the table.  Only add to the SQL if the names match
				//
				String SQL;
				if (_writeResults == true) {
					// Reply variables are taken in their declared order; only those whose name
					// matches an output column (ignoring case) are added to the column list and to
					// usedColumnTypes.
					List<ParameterDefinitionType> replyVars = iFlow.getEventMetadata().getReplyMessage().getVariables();
					boolean noMatches = true;  // Flag if no outputs map to table columns
					int nHooks = 0;
					// The three fixed leading columns are the job id, correlation id and status
					// code, bound first for every row.
					SQL = "INSERT INTO " + resultsSchema + "." + outTable
							+ " (batch_job_id, correlation_id, status_cd, ";
					boolean firstVar = true;
					for (ParameterDefinitionType replyData : replyVars) {
						if (outColumnNamesTypes.containsKey(replyData.getName().toUpperCase()) == true) {
							usedColumnTypes.add(outColumnNamesTypes.get(replyData.getName().toUpperCase()));
							noMatches = false;
							nHooks++;
							if (firstVar == true) {
								SQL += replyData.getName();
								firstVar = false;
							} else {
								SQL += (", " + replyData.getName());					
							}
						}
			
					}

					// The insert would be useless without at least one reply column, so this
					// aborts the job.
					if (noMatches == true) {
						_errorMessage = "Results table has no columns that match the output data";
						throw new RTDMException(_errorMessage);
					}
					SQL += ") VALUES (";
					firstVar = true;
					// The first iteration emits four placeholders, for the three fixed columns
					// plus the first reply column, and each later one adds one. For example,
					// nHooks = 2 gives five placeholders (3 + 2).
					for (int i = 0; i < nHooks; i++) {
						if (firstVar == true) {
							SQL += " ?, ?, ?, ?";
							firstVar = false;
						} else {
							SQL += ", ?";
						}
					}
					SQL +=")";
					if(_logger.isDebugEnabled()) {
						_logger.debug("Preparing statement for inserting results: " + SQL);
					}
					resultsStmt = resultsConnection.prepareStatement(SQL);	
				}
				//
				// Now that we have created the event, calculate the total count for transactions to be executed
				// Prepare SQL statement to read input transactions
				//
				ResultSet rs;
				try {
					// The row count is read before processing so getBatchStatus can report
					// progress against a known total; this statement is closed before transStmt is
					// reused for the main query.
					SQL = "SELECT COUNT(*) FROM " + transactionSchema + "." + inTable;
					if(_logger.isDebugEnabled()) {
						_logger.debug("Preparing statement for reading input transaction count: " + SQL);
					}
					transStmt = transConnection.prepareStatement(SQL);
					try {
						rs = transStmt.executeQuery();
						try {
							rs.next();
							_totalCount = rs.getInt(1);
						} finally {
							rs.close();
						}
					} finally {
						transStmt.close();
					}
					
					// Only the mapped columns are selected. The result set stays open through the
					// whole loop, and its statement is closed in the finally block.
					SQL = "SELECT" + columnsClause + " FROM " + transactionSchema + "." + inTable;
					if(_logger.isDebugEnabled()) {
						_logger.debug("Preparing statement for reading input transactions: " + SQL);
					}
					transStmt = transConnection.prepareStatement(SQL);

					rs = transStmt.executeQuery();					
				} catch (SQLException e) {
					_errorMessage = "SQLException received while reading input transactions table: ";
					_errorMessage +=  e.getMessage();
					_errorMessage += "Make sure transaction table column 1 is of type string and named 'correlation_id' and that the remaining column names and types match the event request variables.\n";
					_errorMessage +=  "Terminating batch job " + _jobId + " for event: '" + eventName + "'";
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}
				
				// A failure to reset counters is not fatal, although the statistics may then
				// include hits from before the job.
				try {
					enableCounters();
				} catch (RTDMException e) {
					_logger.warn("Errors encountered while enabling hit counts and performance data prior to job execution. Continuing...", e);
				}

				//
				// Read input transactions, execute flow and persist key response fields
				//
				try {
					EventResponseType response = null;
					String correlation_id = null;
					// Main loop to read input transactions
					while (rs.next()) {
						if(_logger.isTraceEnabled()) {
							msg = "REQUEST:";
						}
						// Columns are read by name. The correlation id becomes both the event
						// identity and the key of the result row.
						correlation_id = rs.getString("correlation_id");
						if (tzColumnName != null) {  // Take the time zone identifier from the row
							// With a column override the zone is taken fresh from each row; with
							// GLOBAL, tzId keeps the argument's value for every row.
							tzId = rs.getString(tzColumnName);
						}
						// Set new values for the columns present in the transaction table 
						for (DataType currData : requestData) {
							// The items in requestData belong to the event body, so setting their
							// values here changes the event that is executed.
							if (columnNamesTypes.containsKey(currData.getName().toUpperCase())) {
								if(currData.isSetBoolean()){
									boolean val = rs.getBoolean(currData.getName());
									// getBoolean returns false for SQL NULL, so wasNull is needed
									// to pass a real null rather than false; the float and int
									// branches do the same.
									if(rs.wasNull()){
										currData.getBoolean().setVal(null);
									} else {
										currData.getBoolean().setVal(val);
									}
									if(_logger.isTraceEnabled()) {
										msg += currData.getName() + ": " + currData.getBoolean().isVal() + "; " ;
									}
								}else if(currData.isSetFloat()){
									double val = rs.getDouble(currData.getName());
									if(rs.wasNull()){
										currData.getFloat().setVal(null);
									} else {
										currData.getFloat().setVal(val);
									}
									if(_logger.isTraceEnabled()) {
										msg += currData.getName() + ": " + currData.getFloat().getVal() + "; " ;
									}
								}else if(currData.isSetString()){
									// getString already returns null for SQL NULL, so no wasNull
									// check is needed.
									currData.getString().setVal(rs.getString(currData.getName()));
									if(_logger.isTraceEnabled()) {
										msg += currData.getName() + ": " + currData.getString().getVal() + "; " ;
									}
								}else if(currData.isSetInt()){
									long val = rs.getLong(currData.getName());
									if(rs.wasNull()){
										currData.getInt().setVal(null);
									} else {
										currData.getInt().setVal(val);
									}
									if(_logger.isTraceEnabled()) {
										msg += currData.getName() + ": " + currData.getInt().getVal() + "; " ;
									}
								}else if(currData.isSetDateTime()){
									// The timestamp is read with a UTC calendar before converting,
									// so the stored value is interpreted as UTC whatever the JVM's
									// default zone.
									GregorianCalendar cal = new GregorianCalendar(SASDSTimeZoneCache.utcClone());
									Timestamp ts = rs.getTimestamp(currData.getName(), cal);
									if (null != ts) {
										currData.getDateTime().setVal(TimeUtilities.fromTimestamp(ts));
										if(_logger.isTraceEnabled()) {
											msg += currData.getName() + ": " + currData.getDateTime().getVal() + "; " ;
										}
									} else {
										// Row numbers in messages start at 1 and use the completed
										// count before this row is counted, so the first row
										// reports 1.
										int row = _completedCount +  1;
										if(_logger.isTraceEnabled()) {
											_logger.trace("Null timestamp encountered in the input data for transaction at row " + row + " of " + transactionSchema + "." + inTable);
										}
										currData.getDateTime().setVal(null);										
									}
								}
							} else { //  Process variables not specified in the transaction table will have their values reset to null
								// Variables with no input column are set to null on every row,
								// matching the null a missing column would give.
								if(currData.isSetBoolean()){
									currData.getBoolean().setVal(null);
								}else if(currData.isSetFloat()){
									currData.getFloat().setVal(null);
								}else if(currData.isSetString()){
									currData.getString().setVal(null);
								}else if(currData.isSetInt()){
									currData.getInt().setVal(null);
								}else if(currData.isSetDateTime()){
									currData.getDateTime().setVal(null);
								}
								if(_logger.isTraceEnabled()) {
									msg += currData.getName() + ": Missing from transaction table, set to null; " ;
								}
							}
						}
						if(_logger.isTraceEnabled()) {
							_logger.trace(msg);
						}
						try {
							// Reset before executing, so a thrown exception leaves a null response
							// and the result branch below writes an ERROR row.
							response = null;
							event.getHeader().setIdentity(correlation_id);
							// A row whose zone is null runs in GMT, not in the previous row's
							// zone.
							if(tzId != null) {
								event.getHeader().setClientTimeZoneID(tzId);
							} else {
								event.getHeader().setClientTimeZoneID("GMT");
							}
							// A null response and a thrown RTDMException both count as errors, and
							// the finally block counts the row as completed in both cases.
							response = _engine.execute(event);
							if(response == null) {
								int row = _completedCount + 1;
								_errorCount++;
								_logger.warn("Encountered error executing transaction at row " + row + " of " + transactionSchema + "." + inTable);
								_logger.warn("Engine returned null response but did not throw an exception");
							}
						} catch (RTDMException ex) {
							int row = _completedCount + 1;
							_errorCount++;
							_logger.warn("Encountered error executing transaction at row " + row + " of " + transactionSchema + "." + inTable, ex);
						} finally {
							_completedCount++;
						}

						//
						// Insert (key) response data into output table
						//
						if (_writeResults == true) {
							// Values are bound in the order the response lists them, so they line
							// up with the column list only while the response fields come in the
							// same order as the reply variables.
							if(response != null) {
								List<DataType> responseData = response.getBody().getData();
								if(_logger.isTraceEnabled()) {
									msg = "RESPONSE:";
								}
		
								int ndx = 1;
								resultsStmt.clearParameters();
								// The job id is bound as a string, which matches the text written
								// to the statistics table.
								resultsStmt.setString(ndx++, String.valueOf(_jobId));
								resultsStmt.setString(ndx++, correlation_id);
								resultsStmt.setString(ndx++, "OK");
		
								for (DataType currData : responseData) {
									if (outColumnNamesTypes.containsKey(currData.getName().toUpperCase())) {
										if(currData.isSetBoolean()){
											Boolean val = currData.getBoolean().isVal();
											if(val != null){
												resultsStmt.setBoolean(ndx++, val.booleanValue());
											}else{
												resultsStmt.setNull(ndx++, Types.TINYINT);
											}
											if(_logger.isTraceEnabled()) {
												msg += currData.getName() + ": " + val + "; " ;
											}
										}else if(currData.isSetFloat()){
											Double val = currData.getFloat().getVal();
											if(val != null){
												resultsStmt.setDouble(ndx++, val.doubleValue());
											}else{
												resultsStmt.setNull(ndx++, Types.DOUBLE);
											}
											if(_logger.isTraceEnabled()) {
												msg += currData.getName() + ": " + val + "; " ;
											}
										}else if(currData.isSetString()){
											String val = currData.getString().getVal();
											if(val != null){
												resultsStmt.setString(ndx++, val);
											}else{
												resultsStmt.setNull(ndx++, Types.VARCHAR);
											}
											if(_logger.isTraceEnabled()) {
												msg += currData.getName() + ": " + val + "; " ;
											}
										}else if(currData.isSetInt()){
											Long val = currData.getInt().getVal();
											if(val != null){
												resultsStmt.setLong(ndx++, val.longValue());
											}else{
												resultsStmt.setNull(ndx++, Types.BIGINT);
											}
											if(_logger.isTraceEnabled()) {
												msg += currData.getName() + ": " + val + "; " ;
											}
										}else if(currData.isSetDateTime()){
											XMLGregorianCalendar val = currData.getDateTime().getVal();
											if(val != null){
												GregorianCalendar cal = val.toGregorianCalendar(SASDSTimeZoneCache.utcClone(), null, null);
												resultsStmt.setTimestamp(ndx++, TimeUtilities.toTimestamp(val), cal);
											}else{
												resultsStmt.setNull(ndx++, Types.TIMESTAMP);
											}
											if(_logger.isTraceEnabled()) {
												msg += currData.getName() + ": " + val + "; " ;
											}
										} else {
											//Response is either nested type or table, these aren't supported
											_errorMessage = "SASDS Array and Table data types are not supported for batch processing. Terminating batch job for event " + eventName;
											// This RTDMException is not a SQLException, so it
											// passes the handler below and ends the whole job
											// through the catch-all as a fatal error.
											_logger.error(_errorMessage);
											throw new RTDMException(_errorMessage);
										}
									}
								}
								if(_logger.isInfoEnabled()) {
									_logger.trace(msg);
								}
								// One insert per row, executed right away, so rows written before
								// a later failure stay in the table.
								resultsStmt.executeUpdate();
							} else {  //if (response == null)
								// A failed row still gets a result row: status ERROR and a typed
								// null for each reply column, using the same number of
								// placeholders as an OK row.
								int ndx = 1;
								resultsStmt.clearParameters();
								resultsStmt.setString(ndx++, String.valueOf(_jobId));
								resultsStmt.setString(ndx++, correlation_id);
								resultsStmt.setString(ndx++, "ERROR");
								//generate nulls for the data fields
								for (Integer type: usedColumnTypes) {
									resultsStmt.setNull(ndx++, type.intValue());
								}
								resultsStmt.executeUpdate();
							}  // else-block; (response == null)
						}  // if block (_writeResults)
					}  // while loop

				} catch (SQLException e) {
					// Any SQL failure while reading rows or inserting results stops the entire job
					// and is reported as fatal.
					_errorMessage = "SQLException received while writing to results table: ";
					_errorMessage +=  e.getMessage();
					_errorMessage += "\nVerify first column is of type string and named 'batch_job_id,' second column is of type string and named 'correlation_id,' and third column is of type string and named 'status_cd.' \nRemaining columns must match event reply variable names and types.";
					_errorMessage +=  "\nTerminating batch job " + _jobId + " for event: '" + eventName + "'";
					_logger.error(_errorMessage, e);
					throw new RTDMException(_errorMessage, e);
				}

				
				//
				// Fetch and save system statistics 
				//
				try {
					// Statistics are collected after the loop, so they cover every executed row; a
					// SQL failure while storing them is only logged.
					_systemStatistics = getStatistics();
					if(_logger.isTraceEnabled()) {
						logStats(_logger, _systemStatistics);
					}
					
					//
					// Write stats to database
					//
					if (_writeStats == true) {
						// The same eight-column insert is used for three kinds of rows: event
						// counts, node counts and flow latency averages.
						SQL = "INSERT INTO " + statsSchema + "." + statsTable + 
								" (batch_job_id, flow_node_nm, activity_nm, method_nm, entity_type_nm, hits_cnt, average_latency_ms_value, timestamp_dttm) VALUES (?,?,?,?,?,?,?,?)";
						if(_logger.isDebugEnabled()) {
							_logger.debug("Preparing SQL to update statistics:" + SQL);
						}
						statsStmt = statsConnection.prepareStatement(SQL);
						try {
							persistStats(statsStmt, _systemStatistics);
						} finally {
							statsStmt.close();
						}
					}
				} catch (SQLException ex){
					msg = "SQLException while writing statistics,";
					_logger.warn(msg, ex);
				}
			}
			catch (Exception e) {
				// Every exception in the run ends here. Its specific message was usually logged
				// before the throw, but the status shows this generic text.
				_fatalError = true;
				_errorMessage = "Fatal error";
				_logger.error(_errorMessage, e);
			}
		}
		finally{
			// Set even after a fatal error; getBatchStatus checks the fatal flag first, so a
			// failed job is never reported as complete.
			_endTime = new Timestamp(System.currentTimeMillis());
			// The millisecond difference is divided by 1000.0 to give fractional seconds; for
			// example, 2500 ms gives 2.5.
			_elapsedSeconds = (_endTime.getTime() - _startTime.getTime()) / 1000.0;
			if(_releaseEngineOnCompletion){
				try {
					_engine.release();
				} catch (Exception e) {
					_logger.warn("Unable to release engine at end of batch.", e);
				}
			}
			if(_logger.isTraceEnabled()) {
				_logger.trace("Batch job for event " + eventName + " completed normally");
				_logger.trace("Elapsed time: " + _elapsedSeconds + " seconds");
				_logger.trace("Transactions read: " + _totalCount);
				_logger.trace("Transactions completed: " + _completedCount);
				_logger.trace("Transaction errors: " + _errorCount);
			}
			try {
				// Posted after all status fields are final, so a client reacting to the notice
				// sees the finished state; a failed post is only logged.
				postJobCompletion(_monitorURL, getBatchStatus(_jobId));
			} catch (Exception e) {
				msg = "Error received while posting job completion to client.";
				_logger.warn(msg, e);
			}
			try {
				// Each statement is closed before its connection, and a SQL failure on one close
				// skips the closes after it.
				if ( transStmt != null ) {
					transStmt.close();
				}
				if ( transConnection != null ) {
					transConnection.close();
				}
				if ( resultsStmt != null ) {
					resultsStmt.close();
				}
				if ( resultsConnection != null ) {
					resultsConnection.close();
				}
				if ( statsStmt != null ) {
					statsStmt.close();
				}
				if ( statsConnection != null ) {
					statsConnection.close();
				}
				_logger.trace("All connections and statements have been successfully closed.");
			} catch (SQLException ex) {
				msg = "SQLException received while closing connections and statements at end of batch run.";
				_logger.warn(msg, ex);
			}
		}
		return;			
	}
	
	/**
	 * Nothing is sent when the URL is null; otherwise a notifier is built for each call and only
	 * the job id is sent.
	 */
	private void postJobCompletion(String monitorURL, BatchStatus status) throws IOException {
		if ( monitorURL != null ) {	
			_logger.debug("Posting completion to url " + monitorURL);
			BatchCompletionNotifierFactory factory = new BatchCompletionNotifierFactory(monitorURL);
			factory.getObject().notifyComplete(_jobId);								
			_logger.info("Job " + _jobId + " is complete. Posted notification to monitor at " + monitorURL);
		}
	}

	/**
	 * Picks a state: another or unknown id gives not loaded; the fatal flag gives an error status
	 * with counts; an end time gives complete with statistics; a zero total gives initializing,
	 * since the count is not read yet; anything else gives in progress with a live elapsed time.
	 */
	@Override
	public BatchStatus getBatchStatus(long jobId){
		BatchStatus status = null;
		if(_jobId > 0 && jobId == _jobId){
			if(_fatalError){
				status = new BatchStatus(TimeUtilities.fromTimestamp(_startTime), _errorMessage, _completedCount, _errorCount, _totalCount);
			}else if(_startTime != null){
				if(_endTime != null){
					status = new BatchStatus(TimeUtilities.fromTimestamp(_startTime), 
							TimeUtilities.fromTimestamp(_endTime), _systemStatistics.getEventCounts(), 
							_systemStatistics.getActivityNameMap(), _systemStatistics.getNodeCounts(), 
							_systemStatistics.getAverageFlowResponseTimeInMilliseconds(), 
							BatchJobStateType.COMPLETE, null,
							_completedCount, _errorCount, _totalCount, _elapsedSeconds);
				}else if(_totalCount == 0){
					status = BatchStatus.createInitializing();
				}else{
					// Measured against the current clock, so repeated queries during a run show
					// increasing times.
					double elapsedSeconds = (System.currentTimeMillis() - _startTime.getTime()) / 1000.0;
					status = new BatchStatus(TimeUtilities.fromTimestamp(_startTime), 
							_completedCount, _errorCount, _totalCount, elapsedSeconds);
				}
			}else{
				status = BatchStatus.createInitializing();
			}
		}else{
			status = BatchStatus.createNotLoaded();
		}
		return status;
	}
	
	/**
	 * Assumes a distributed cache, using it to find the JDBC library object for 
	 * the input library name and from it determine the schema 
	 * @param factory	Current RTDMObjectFactory
	 * @param libName	Name of library object that points to the database schema
	 * @return	Name of schema referenced by the library object
	 */
	private String getDBSchemaName(RTDMObjectFactory factory, String libName){
		// The library metadata is cast to a JDBC library, and its library name is used as the
		// schema that qualifies table names in the SQL.
		String dbSchemaName;
		try {
			Cache cache = factory.getCache();
			JDBCLibraryResource lr = (JDBCLibraryResource) cache.getResource(libName).getMetadata();
			dbSchemaName = lr.getLibraryName();
		} catch (RTDMException e) {
			String msg = "Library resource '" + libName + "' is missing library name metadata.";
			_logger.error(msg, e);
			_fatalError = true;
			throw new RTDMException(msg, e);
		}
		return dbSchemaName;		
	}
	
	/**
	 * Assumes a distributed cache, using it to find the JDBC library object for 
	 * the input library name and from it determine the connection name to be used.
	 * @param factory	Current RTDMObjectFactory
	 * @param libName	Name of library object
	 * @return	Name of the JDBC connection resource referenced by the library object
	 */
	private String getDefaultResourceName(RTDMObjectFactory factory, String libName){
		// Catches any exception, so a missing cache entry or a library of another type also ends
		// as RTDMException; since it is thrown without a throws clause, RTDMException is
		// unchecked.
		String defaultResourceName;
		try {
			Cache cache = factory.getCache();
			JDBCLibraryResource lr = (JDBCLibraryResource) cache.getResource(libName).getMetadata();
			defaultResourceName = lr.getJDBCConnectionResourceName();
		} catch (Exception e) {
			String msg = "Missing library or connection system resource for libname '" + libName + "'";
			_logger.error(msg, e);
			_fatalError = true;
			throw new RTDMException(msg, e);
		}
		return defaultResourceName;
	}

	/**
	 * Scans every table of every catalog and schema the connection can see and returns on the
	 * first name that matches ignoring case.
	 */
	private static boolean hasTable(Connection conn, String table) throws SQLException {
		ResultSet tables = conn.getMetaData().getTables(null, null, "%", null);
		try {
			while (tables.next()) {
				if (table.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
					return true;
				}
			}
		} finally {
			tables.close();
		}
		return false;
	}

	/**
	 * With node counts on, the sample rate is set to 1 and counters are cleared before the loop,
	 * so the collected statistics count every event of this job.
	 */
	private void enableCounters(){
		if(_useNodeCounts){
			Cache cache = _engine.getRTDMObjectFactory().getCache();
			StatisticsManager statsMgr = cache.getstatisticsManager();
			statsMgr.setSampleRate(1);
			statsMgr.clearCounters();
			statsMgr.updateStatsMap(true, cache);
		}
	}
	
	/**
	 * Returns the statistics manager's current snapshot, including node counts only when they were
	 * enabled for the job.
	 */
	private SystemStatistics getStatistics(){
		Cache cache = _engine.getRTDMObjectFactory().getCache();
		StatisticsManager statsMgr = cache.getstatisticsManager();
		return statsMgr.getSystemStatistics(_useNodeCounts);		
	}
	
	/**
	 * Writes one trace line per event count, node count and flow latency average, each tagged with
	 * the job id.
	 */
	private void logStats(Logger logger, SystemStatistics systemStatistics){
		//
		// Event hit counts
		//
		for ( Map.Entry<String, Long> entry : systemStatistics.getEventCounts().entrySet() ) {
			_logger.trace("Job ID: " + _jobId + " Name: " + entry.getKey() + " Type: " + HitCounterTypes.EVENT.toString() + " Count: " + entry.getValue());
		}

		//
		// Node and method hit counts
		//
		for ( Map.Entry<String, Long> entry : systemStatistics.getNodeCounts().entrySet() ) {
			_logger.trace("Job ID: " + _jobId + " Name: " + entry.getKey() + " Type: " + HitCounterTypes.FLOW.toString() + " Count: " + entry.getValue());
		}

		//
		// Flow response time averages
		//
		for ( Map.Entry<String, Double> entry : systemStatistics.getAverageFlowResponseTimeInMilliseconds().entrySet() ) {
			_logger.trace("Job ID: " + _jobId + " Name: " + entry.getKey() + " Avg: " + entry.getValue());
	}
}

	/**
	 * Every row sets all eight parameters, so values from the previous row never carry over. Event
	 * rows use "N/A" for activity and method and 0 for latency.
	 */
	private void persistStats(PreparedStatement stmt, SystemStatistics systemStatistics) throws SQLException {
		//
		// Event hit counts
		//
		for ( Map.Entry<String, Long> entry : systemStatistics.getEventCounts().entrySet() ) {
			int ndx = 1;
			stmt.setString(ndx++, String.valueOf(_jobId));
			stmt.setString(ndx++, entry.getKey());
			stmt.setString(ndx++, "N/A");
			stmt.setString(ndx++, "N/A");
			stmt.setString(ndx++, HitCounterTypes.EVENT.toString());
			stmt.setLong(ndx++, entry.getValue());
			stmt.setDouble(ndx++, 0);
			stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}

		//
		// Node and method hit counts
		//
		Map<String, SystemStatistics.ActivityDetails> activityMap = systemStatistics.getActivityNameMap();
		// Node rows take activity and method names from the activity map when it has the node, and
		// otherwise use "N/A".
		for ( Map.Entry<String, Long> entry : systemStatistics.getNodeCounts().entrySet() ) {
			int ndx = 1;
			stmt.setString(ndx++, String.valueOf(_jobId));
			stmt.setString(ndx++, entry.getKey());
			if(activityMap.containsKey(entry.getKey())){
				SystemStatistics.ActivityDetails detail = activityMap.get(entry.getKey());
				stmt.setString(ndx++, detail.getActivityName());
				stmt.setString(ndx++, detail.getActivityMethodName());
			}else{
				stmt.setString(ndx++, "N/A");
				stmt.setString(ndx++, "N/A");
			}
			stmt.setString(ndx++, HitCounterTypes.FLOW.toString());
			stmt.setLong(ndx++, entry.getValue());
			stmt.setDouble(ndx++, 0);
			stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}

		//
		// Flow response time averages
		//
		for ( Map.Entry<String, Double> entry : systemStatistics.getAverageFlowResponseTimeInMilliseconds().entrySet() ) {
			// Latency rows put the average in the latency column and 0 in the hit count column.
			int ndx = 1;
			stmt.setString(ndx++, String.valueOf(_jobId));
			stmt.setString(ndx++, entry.getKey());
			stmt.setString(ndx++, "N/A");
			stmt.setString(ndx++, "N/A");
			stmt.setString(ndx++, "FLOW LATENCY (ms)");
			stmt.setLong(ndx++, 0);
			stmt.setDouble(ndx++, entry.getValue());
			stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
}

	
	
	/**
	 * Builds a JDBC connection object from given driver, URL and connection properties
	 * 
	 * @param driver
	 * @param url
	 * @param props
	 * @return JDBC connection object
	 */
	private Connection getJDBCConnection(String driver, String url, Properties props) throws SQLException {		
		// Loading the driver class first lets DriverManager find it by URL; a missing class
		// becomes an RTDMException with the driver name.
		try {
			Class.forName(driver);
			return DriverManager.getConnection(url, props);
		} catch (ClassNotFoundException ex) {
			_errorMessage = "JDBC driver \"" + driver + "\" not found.";
			_logger.error(_errorMessage, ex);
			throw new RTDMException(_errorMessage, ex);
		} 
	}
	
	/**
	 * Extracts connection resource attributes from cache, builds properties object and creates new JDBC connection
	 * using the connection string, driver, user and password.
	 * @param rtdmObjectFactory
	 * 
	 * @return JDBC connection object
	 */
	private Connection getJDBCConnectionForResource(RTDMObjectFactory rtdmObjectFactory, String resourceName) throws SQLException {
		// Driver, URL, options and credentials all come from the connection resource metadata
		// stored in the cache.
		JDBCConnectionResource connectionResource = getConnectionResourceMetadata(rtdmObjectFactory.getCache(), resourceName);
		JDBCConnectionDetailsType connInfo = connectionResource.getDetails();
		
		String driver = connInfo.getDriverClassName();
		String url = connInfo.getServerURL();
		String connectStr = connInfo.getConOpts();
		String user = connInfo.getUser();
		String password = connInfo.getPassword();

		// A password is only added when a user is set, and it is decrypted with RDMCipher before
		// being passed as a connection property.
		Properties props = new Properties();
		if (user != null) {
			props.put("user", user);
			if (password != null) {
				try {
					password = RDMCipher.decrypt(password);
				} catch (SasPasswordEncodingException e) {
					throw new RTDMException(e);
				}
				props.put("password", password);
			}
		}
		if (connectStr != null) {
			props.put("constring", connectStr);
		}
		return getJDBCConnection(driver, url, props);
	}	

	/**
	 * Retrieves connection resource metadata from cache given the resource name
	 * @param connectionResourceName
	 * 
	 * @return connection resource metadata, or null if not found
	 */
	private JDBCConnectionResource getConnectionResourceMetadata(Cache distributedCache, String connectionResourceName){
		// Returns null both when the name is not in the cache and when the resource found there is
		// not a JDBC connection resource.
		Resource resource = distributedCache.getResource(connectionResourceName);
		if (null == resource) {
			if(_logger.isTraceEnabled()) {
				_logger.trace("JDBC Library Resource \"" + connectionResourceName + "\" not found");
			}
			return null;
		}
		SystemResourceDefinitionType resourceXML = resource.getMetadata();
		if (resourceXML.getType() == SystemResourceTypes.JDBC_CONNECTION_RESOURCE) {
			return (JDBCConnectionResource) resourceXML;
		}
		else {
			if(_logger.isTraceEnabled()) {
				_logger.trace("JDBC Connection Resource \"" + connectionResourceName + "\" not found");
			}
			return null;
		}
	}
}
