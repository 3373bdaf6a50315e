/*
 * Builds and runs SQL SELECT, UPDATE, INSERT and DELETE statements over a JDBC connection, moving
 * data between RTDMTable objects and prepared-statement parameters and result sets. Table-based
 * methods compose the statement text from schema, table and column names plus a parameterized
 * where clause whose evaluated values are bound in order. Passthrough methods run caller-supplied
 * SQL and bind values from the first row of a parameter table, except inserts, which bind and
 * execute every row. Outgoing values go through one RTDMToSQLTypeMappings and incoming ones
 * through one SQLToRTDMTypeMappings, both built with the constructor's time zone and shared by all
 * calls. Each call prepares one statement, binds, executes, logs timings, turns SQLException into
 * RTDMException (insertPassthrough excepted) and closes the statement in finally.
 */
package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.RTDMTable.Column;
import com.ralnoro.analytics.ph.common.RTDMTable.Cursor;
import com.ralnoro.analytics.ph.common.RTDMTable.Row;
import com.ralnoro.analytics.ph.common.exp.exec.ParseTreeExecutionContext;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.rtdm.implementation.WhereClauseRTDM.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Performs JDBC calls.
 * 
 */
public class TableCacheJDBCLoader {

    /**
     * At trace level the timing messages also carry bound values and table contents; debug level
     * logs only timings and SQL text.
     */
    private static final Logger _logger = Logger.getLogger(TableCacheJDBCLoader.class);
    
	/**
	 * Row count requested per driver round trip on both SELECT paths; it is passed to setFetchSize
	 * as a hint.
	 */
	private static final int FETCH_SIZE = 500;
    /**
     * Converts RTDM-typed values into prepared-statement parameters; every bind in this class goes
     * through it.
     */
    private final RTDMToSQLTypeMappings _rtdmToSQLTypeMappings;
    /**
     * Reads result-set columns as RTDM values and derives RTDM types from result-set metadata.
     */
    private final SQLToRTDMTypeMappings _sqlToRTDMTypeMappings;
        
    /**
     * Both mappers get the same default time zone, so values written and values read back go
     * through the same zone setting.
     */
    public TableCacheJDBCLoader(TimeZone defaultTimeZone) {
    	if (_logger.isTraceEnabled()) {
    		_logger.trace("Setting the default time zone to: " + defaultTimeZone);
    	}
        _rtdmToSQLTypeMappings = new RTDMToSQLTypeMappings(defaultTimeZone);
        _sqlToRTDMTypeMappings = new SQLToRTDMTypeMappings(defaultTimeZone);
    }

    /**
     * Retrieve columns from table.
     * Each column name to load is in the resultTable.
     * @param connection JDBC connection
     * @param schemaName Name of schema. null if not needed
     * @param tableName Name of table to read from.
     * @param resultTable On input, supplies names of columns to retrieve. On output, contains the result data.
     * @param parameterizedWhereClause Where clause
     * @param cxt Context for evaluating where clause
     * @param orderByClause DB specific order by specifications.
     */
    public void select(Connection connection, 
    		           String schemaName, 
    		           String tableName, 
    		           RTDMTable resultTable, 
    		           WhereClauseJDBC parameterizedWhereClause, 
    		           ParseTreeExecutionContext cxt,
    		           String orderByClause) {
    	// The column list follows resultTable's own column order;
    	// copyResultSetRowToTableViaDirectColumnIndex later relies on that order matching
    	// result-set positions.
    	String columnsClause = TableAccessManager.createSelectColumnsClause(resultTable, ",");
        PreparedStatement stm = null;
        ResultSet resultSet = null;
        try {
        	StringBuilder stmBuf = new StringBuilder();
        	stmBuf.append("SELECT " + columnsClause + " FROM ");
        	// A null schema leaves the table name unqualified; otherwise the text becomes
        	// schema.table.
        	if (null != schemaName) {
        		stmBuf.append(schemaName + ".");
        	}
        	stmBuf.append(tableName);
            List<WhereClauseRTDM.Value> values = null;
            if (null != parameterizedWhereClause) {
            	// Values are evaluated against cxt before the statement is prepared, and their
            	// list order must follow the order of the ? markers in getParameterizedStatement,
            	// since they are bound at positions 1, 2, ... below.
            	values = parameterizedWhereClause.evaluateParameters(cxt);
            	stmBuf.append(" WHERE " + parameterizedWhereClause.getParameterizedStatement());
            }
            if (null != orderByClause) {
            	stmBuf.append(" ORDER BY " + orderByClause);
            }

            String statement = stmBuf.toString();
            if (_logger.isTraceEnabled()) {
            	_logger.trace("Preparing: " + statement);
            }
            // prepareTime and executeTime end up holding elapsed nanoseconds and are used only in
            // the log messages.
            long prepareTime = System.nanoTime();          
            stm = connection.prepareStatement(statement);
            prepareTime = System.nanoTime()-prepareTime;
		          	
            // values is non-null exactly when a where clause was given, so this guard also keeps
            // the loop off a null list.
            if (null != parameterizedWhereClause) {
                int pos = 1;
                for (Value curVal : values) {
                    _rtdmToSQLTypeMappings.setData(stm, curVal._rtdmType, curVal._value, pos++);                            
                }
            }
		            
            // Forward-only fetching with FETCH_SIZE rows per trip; the copy loop reads each row
            // once, in order.
            stm.setFetchDirection(ResultSet.FETCH_FORWARD);
            stm.setFetchSize(FETCH_SIZE);
            long executeTime = System.nanoTime();
            resultSet = stm.executeQuery();
            executeTime = System.nanoTime()-executeTime;
            // Rows are appended to resultTable; if the thread is interrupted the copy stops early
            // without an exception, leaving only the rows read so far.
            copyResultSetToTableViaDirectColumnIndex(resultTable, resultSet);
            
	        if (_logger.isTraceEnabled()) {
	        	// Builds "{v1, v2}" from the bound values for the trace message; an empty list
	        	// yields just "}".
	        	if (values != null) {
		        	StringBuilder valuesString = new StringBuilder();
		        	for (Value curVal : values) {
		        		if (valuesString.length() == 0) {
		        			valuesString.append("{" + curVal._value);
		        		} else {
		        			valuesString.append(", " + curVal._value);	        		
		        		}
		        	}
		        	valuesString.append("}");
		        	_logger.trace("TableCacheJDBCLoader.select() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + statement + " Where Clause Values: " + valuesString.toString() + " Results: " + resultTable.toString() + "]");
	        	} else {
		        	_logger.trace("TableCacheJDBCLoader.select() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + statement + " Where Clause Values: NONE Results: " + resultTable.toString() + "]");
	        	}
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.select() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + statement + "]");
	        }	        
        } catch (SQLException ex) {
            // Failures from prepare, bind, execute or copy all surface as the unchecked
            // RTDMException, since the method declares no checked exceptions.
            throw new RTDMException(ex);
        } finally {
	        // The result set is closed before its statement, and any close failure is swallowed so
	        // it cannot replace the outcome of the try block.
	        try {
	            if (null != resultSet) {
	                resultSet.close();
	            }
	            if (null != stm) {
	                stm.close();
	            }
	        } catch (Exception ex) {
	            // Nothing to be done
	        }
        }
    }

	/**
	 * @param connection JDBC connection
	 * @param sqlStatement The SQL statement.
	 * @param sqlParameters The parameters of the SQL statement or null if no parameters
	 * @param resultTable On input, supplies the metadata for the result. On output, contains the result set data.
	 */
	public void selectPassthrough(Connection connection, String sqlStatement, RTDMTable sqlParameters, RTDMTable resultTable) {
        // The caller's SQL is prepared exactly as given; no clauses are added.
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            if (_logger.isTraceEnabled()) {
            	_logger.trace("Preparing: " + sqlStatement);
            }
            long prepareTime = System.nanoTime();
            preparedStatement = connection.prepareStatement(sqlStatement);
            prepareTime = System.nanoTime()-prepareTime;
		          	
            // Binds values from the first row of sqlParameters only; a null or empty table binds
            // nothing.
            setPassthroughParameters(preparedStatement, sqlParameters);
		            
            preparedStatement.setFetchDirection(ResultSet.FETCH_FORWARD);
            preparedStatement.setFetchSize(FETCH_SIZE);
            long executeTime = System.nanoTime();
            resultSet = preparedStatement.executeQuery();
            executeTime = System.nanoTime()-executeTime;
            // Must run before the copy, because the copy's name map is built from the table's
            // columns as they stand after this call.
            setPassthroughResultMetadata(resultTable, resultSet);
            // Copies by name rather than position, so the query's column order need not match
            // resultTable's.
            copyResultSetToTableViaNameMappedColumnIndex(resultTable, resultSet);
            
	        if (_logger.isTraceEnabled()) {
                if (null != sqlParameters) {
    	        	_logger.trace("TableCacheJDBCLoader.selectPassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + " Where Clause Values: " + sqlParameters.toString() + " Results: " + resultTable.toString() + "]");
                } else {
    	        	_logger.trace("TableCacheJDBCLoader.selectPassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + " Where Clause Values: NONE Results: " + resultTable.toString() + "]");
                }
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.selectPassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + "]");
	        }	        
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        } finally {
	        try {
	            if (null != resultSet) {
	                resultSet.close();
	            }
	            if (null != preparedStatement) {
	                preparedStatement.close();
	            }
	        } catch (Exception ex) {
	            // Nothing to be done
	        }
        }
	}

	/**
	 * Reconciles resultTable with the query's actual columns. Example: resultTable has A and B and
	 * the query returns A and C; C is added with a type derived from its column metadata, A stays,
	 * and B is named in a warning because it was not returned.
	 */
	private void setPassthroughResultMetadata(RTDMTable resultTable, ResultSet resultSet) throws SQLException {
		ResultSetMetaData rsMeta = resultSet.getMetaData();
		// Names are tracked in a HashSet, so the removal below matches names exactly, including
		// case.
		Set<String> inputResultColNames = new HashSet<String>();
		List<Column> inputResultCols = resultTable.getColumns();
		for (Column curInputCol : inputResultCols) {
			inputResultColNames.add(curInputCol.getName());
		}
        for (int colNum = 1; colNum <= rsMeta.getColumnCount(); colNum++) {
            String colName = rsMeta.getColumnName(colNum);
            if (null == resultTable.columnFind(colName)) {
            	// New columns are appended after the existing ones; the mapper chooses the RTDM
            	// type from the SQL type at colNum.
            	resultTable.columnAdd(colName, _sqlToRTDMTypeMappings.getRTDMType(colNum, rsMeta));
            }
            inputResultColNames.remove(colName);
        }
        // Unreturned input columns only produce a warning; they stay in the table and receive no
        // values from this query.
        if (!inputResultColNames.isEmpty()) {
        	StringBuilder colList = new StringBuilder();
        	for (String curInputColName : inputResultColNames) {
        		colList.append(" \"" + curInputColName + "\"");
        	}
        	_logger.warn("TableCacheJDBCLoader.selectPassthrough(): The following input columns for the result table were not returned in the query result set:" + colList.toString());
        }
	}

	/**
	 * Only the first row is bound and any further rows are ignored. Table column i (0-based) goes
	 * to ? position i+1, and that column's declared RTDM type chooses the conversion.
	 */
	private void setPassthroughParameters(PreparedStatement preparedStatement, RTDMTable sqlParameters) throws SQLException {
		if (null != sqlParameters && 0 != sqlParameters.rowCount()) {
			RTDMTable.Cursor rowCursor = sqlParameters.cursor();
			rowCursor.first();
			List<Object> rowData = rowCursor.current().columnDataGet();
			int colNdx = 0;
			for (Column curCol : sqlParameters.getColumns()) {
				_rtdmToSQLTypeMappings.setData(preparedStatement, curCol.getType(), rowData.get(colNdx), colNdx + 1);
				colNdx++;
			}
		}
	}

	/**
	 * Update a row.
	 * @param connection JDBC connection
	 * @param schemaName Name of schema. null if not needed
	 * @param tableName Name of table to update.
	 * @param updateTable On input, supplies name of columns to update and their data. Must have only one row.
	 * @param incrementTable On input, supplies name of columns to increment and their data. Must have only one row.
	 * @param wcWrapper Where clause
	 * @param cxt Context for evaluating where clause
	 */
	public int update(Connection connection, String schemaName, String tableName, RTDMTable updateTable, RTDMTable incrementTable, WhereClauseJDBC wcWrapper, ParseTreeExecutionContext cxt) {
        // ndx works as a first-item flag: it becomes 1 after the first column, so every later
        // column, including the first increment column, is preceded by ", ".
        StringBuilder buf = new StringBuilder();   
        int ndx = 0;
        if (updateTable != null) {
            List<Column> columns = updateTable.getColumns();
            for (Column curCol : columns) {
                if (0 != ndx) {
                    buf.append(", ");
                } else {
                	ndx++;
                }
                // Update columns come first as "name = ?", so their markers take the lowest
                // parameter positions.
                buf.append(curCol.getName() + " = ?");
            }
        }
        if (incrementTable != null) {
            List<Column> columns = incrementTable.getColumns();
            for (Column curCol : columns) {
                if (0 != ndx) {
                    buf.append(", ");
                } else {
                	ndx++;
                }
                // Increment columns become "name = name + ?", adding the bound value to the stored
                // one. Example: update column X and increment column Y give "X = ?, Y = Y + ?".
                buf.append(curCol.getName() + " = " + curCol.getName() + " + ?");
            }
        }
        String parameterizedColumnsClause = buf.toString();
        
        buf = new StringBuilder();
        buf.append("UPDATE ");
        if (null != schemaName) {
        	buf.append(schemaName + ".");
        }
        buf.append(tableName);
        buf.append(" SET " + parameterizedColumnsClause);
        List<WhereClauseRTDM.Value> whereClauseValues = null;
        if (null != wcWrapper) {
            // Evaluated before preparing; these values are bound after all SET values, matching
            // their place after SET in the statement text.
            whereClauseValues = wcWrapper.evaluateParameters(cxt);
            buf.append(" WHERE " + wcWrapper.getParameterizedStatement());
        }
        String statement = buf.toString();

        if (_logger.isTraceEnabled()) {
        	_logger.trace("Preparing: " + statement);
        }

        PreparedStatement stm = null;
        try {
        	long prepareTime = System.nanoTime();
            stm = connection.prepareStatement(statement);
            prepareTime = System.nanoTime()-prepareTime;
            // pos runs across all three groups of markers in statement order: update values, then
            // increment values, then where-clause values.
            int pos = 1;
            if (updateTable != null) {
                Cursor cursor = updateTable.cursor();
                // Only the first row of updateTable is read; values are matched to columns by list
                // index, since pos-1 equals the value's index in this loop.
                cursor.first();
                List<Object> columnValues = cursor.current().columnDataGet();
                List<Column> columns = updateTable.getColumns();
                for (Object curVal : columnValues) {
                    _rtdmToSQLTypeMappings.setData(stm, columns.get(pos-1).getType(), curVal, pos++);                            
                }
            }
            // Count of update values already bound, used to turn pos back into a 0-based index
            // into incrementTable's columns. Example: two update columns fill positions 1 and 2,
            // updateColPos is 2, and the first increment value at pos 3 uses column 3-1-2 = 0.
            int updateColPos = pos - 1;
            if (incrementTable != null) {
                Cursor cursor = incrementTable.cursor();
                cursor.first();
                List<Object> columnValues = cursor.current().columnDataGet();
                List<Column> columns = incrementTable.getColumns();
                for (Object curVal : columnValues) {
                    _rtdmToSQLTypeMappings.setData(stm, columns.get(pos-1-updateColPos).getType(), curVal, pos++);                            
                }
            }

            // Where-clause values continue from the position after the last SET value; in the
            // example above they start at 4.
            if (null != wcWrapper) {
            	for (Value curVal : whereClauseValues) {
                    _rtdmToSQLTypeMappings.setData(stm, curVal._rtdmType, curVal._value, pos++);                            
            	}
            }
            long executeTime = System.nanoTime();
            // Returns the driver's affected-row count, which is zero when the where clause matches
            // nothing.
            int rc = stm.executeUpdate();
            executeTime = System.nanoTime()-executeTime;
            
	        if (_logger.isTraceEnabled()) {
	        	StringBuilder whereClauseValuesText = new StringBuilder();
	        	if (null != wcWrapper) {
		        	for (Value curVal : whereClauseValues) {
		        		if (whereClauseValuesText.length() == 0) {
		        			whereClauseValuesText.append("{" + curVal._value);
		        		} else {
		        			whereClauseValuesText.append(", " + curVal._value);	        		
		        		}
		        	}
		        	whereClauseValuesText.append("}");
	        	} else {
	        		whereClauseValuesText.append("NONE");
	        	}
	        	StringBuilder msg = new StringBuilder();
	        	msg.append("TableCacheJDBCLoader.update() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + statement + " Where Clause Values: " + whereClauseValuesText.toString());
	        	if (updateTable != null) {
	            	msg.append(" Update Table Data: " + updateTable.toString());
	        	}
	        	if (incrementTable != null) {
	            	msg.append(" Increament Table Data: " + incrementTable.toString());
	        	}
	        	_logger.trace(msg.toString() + "]");
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.update() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + statement + "]");
	        }	        
	        return rc;
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        } finally {
            try {
                if (null != stm) {
                    stm.close();
                }
            } catch (Exception ex) {
                // Nothing to be done
            }
        }
	}

	/**
	 * Update a row using a passed in SQL statement.
	 * @param connection The JDBC connection
	 * @param sqlStatement The SQL statement
	 * @param sqlParameters The input data set. This is a table of columns used as parameters in the SQL statement. Must have at least one row.
	 */
	public int updatePassthrough(Connection connection, String sqlStatement, RTDMTable sqlParameters) {
        // sqlParameters is dereferenced without a null check; its first row must exist and hold
        // one value per ? marker.
        PreparedStatement stm = null;
        if (_logger.isTraceEnabled()) {
        	_logger.trace("Preparing: " + sqlStatement);
        }

        try {
        	long prepareTime = System.nanoTime();
            stm = connection.prepareStatement(sqlStatement);
            prepareTime = System.nanoTime()-prepareTime;
            
            int pos = 1;
            Cursor cursor = sqlParameters.cursor();
            cursor.first();
            List<Object> columnValues = cursor.current().columnDataGet();
            List<Column> columns = sqlParameters.getColumns();
            // The nth value binds to position n, converted using the type of the nth column of
            // sqlParameters.
            for (Object curVal : columnValues) {
                _rtdmToSQLTypeMappings.setData(stm, columns.get(pos-1).getType(), curVal, pos++);                            
            }
            long executeTime = System.nanoTime();
            int rc = stm.executeUpdate();
            executeTime = System.nanoTime()-executeTime;            
	        if (_logger.isTraceEnabled()) {
	        	_logger.trace("TableCacheJDBCLoader.updatePassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + " Parameter Values: " + sqlParameters.toString() + "]");
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.updatePassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + "]");
	        }	        
	        return rc;
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        } finally {
            try {
                if (null != stm) {
                    stm.close();
                }
            } catch (Exception ex) {
                // Nothing to be done
            }
        }
	}

    /**
     * Generates INSERT INTO [schema.]table (c1, c2) VALUES (?, ?) from valueTable's columns, then
     * inserts every row of valueTable through the private insert.
     */
    public int insert(Connection connection, String schemaName, String tableName, RTDMTable valueTable) {
        StringBuilder buf = new StringBuilder();   
        // One ? per column, comma separated; three columns yield "?, ?, ?".
        for (int ndx = 0; ndx < valueTable.getColumns().size(); ndx++) {
            if (0 != ndx) {
                buf.append(", ");
            }
            buf.append("?");
        }
        String parameterizedValuesClause = buf.toString();
        
        // Enclose array of literal column names in parenthesis
		String columns = " (";
        // Each name is followed by ", ". For columns a and b this builds " (a, b, ", the trim
        // below drops the last two characters to give " (a, b", and the closing parenthesis makes
        // " (a, b)".
        for (Column col : valueTable.getColumns()) {
        	columns = columns + col.getName() + ",";
        	columns = columns + " ";
        }
		// remove the last ", "
		columns = columns.substring(0,columns.length() - 2);
		columns = columns +  ")";
        
        buf = new StringBuilder();
        buf.append("INSERT INTO ");
        if (null != schemaName) {
        	buf.append(schemaName + ".");
        }
        buf.append(tableName + columns + " VALUES (" + parameterizedValuesClause + ")");
        String statement = buf.toString();

        try {
	        // The private overload declares SQLException; it is wrapped here as in the other
	        // table-based methods.
	        return insert(connection, statement, valueTable);
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        }
    }

	/**
	 * Runs the caller's INSERT once per row of sqlParameters; unlike the other public methods,
	 * SQLException reaches the caller unwrapped.
	 */
	public int insertPassthrough(Connection connection, String sqlStatement, RTDMTable sqlParameters) throws SQLException {
        return insert(connection, sqlStatement, sqlParameters);
    }

    /**
     * One prepared statement serves all rows: parameters are rebound and executeUpdate runs once
     * per row, with the per-row counts summed. An empty valueTable prepares the statement,
     * executes nothing and returns 0.
     */
    private int insert(Connection connection, String sqlStm, RTDMTable valueTable) throws SQLException {        
        int nRowsUpdated = 0;
        PreparedStatement stm = null;
        if (_logger.isTraceEnabled()) {
        	_logger.trace("Preparing: " + sqlStm);
        }
        try {
	            long prepareTime = System.nanoTime();            
	            stm = connection.prepareStatement(sqlStm);
	            prepareTime = System.nanoTime()-prepareTime;	        	
	            Cursor cursor = valueTable.cursor();
	            // cursor.first() and cursor.next() report whether a row is available; false ends
	            // the loop.
	            for (boolean currentRowOK = cursor.first(); currentRowOK; currentRowOK = cursor.next() ) {
	                List<Object> columnValues = cursor.current().columnDataGet();
	                int pos = 1;
	                for (Object curVal : columnValues) {
	                    // Each value's conversion type comes from the column at the same index in
	                    // valueTable.
	                    _rtdmToSQLTypeMappings.setData(stm, valueTable.columnGet(pos-1).getType(), curVal, pos++);                            
	                }
		            long executeTime = System.nanoTime();	                
		            nRowsUpdated += stm.executeUpdate();
		            executeTime = System.nanoTime()-executeTime;
			        // Logged once per row; at trace level each message carries the whole
			        // valueTable, not only the current row.
			        if (_logger.isTraceEnabled()) {
			        	_logger.trace("TableCacheJDBCLoader.insert() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStm + " Data: " + valueTable.toString() + "]");
			        } else if (_logger.isDebugEnabled()) {
			        	_logger.debug("TableCacheJDBCLoader.insert() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStm + "]");
			        }			        
	            }
	            return nRowsUpdated;
        } finally {
            try {
                if (null != stm) {
                    stm.close();
                }
            } catch (Exception ex) {
                // Nothing to be done
            }
        }
    }
    
	/**
	 * Delete a row.
	 * @param connection JDBC connection
	 * @param schemaName Name of schema. null if not needed
	 * @param tableName Name of table to delete from.
	 * @param wcWrapper Where clause
	 * @param cxt Context for evaluating where clause
	 */
	public int delete(Connection connection, String schemaName, String tableName, WhereClauseJDBC wcWrapper, ParseTreeExecutionContext cxt) {
        // With no where clause the statement is DELETE FROM [schema.]table, which in SQL removes
        // every row of the table.
        StringBuilder buf = new StringBuilder();   
        buf.append("DELETE FROM ");
        if (null != schemaName) {
        	buf.append(schemaName + ".");
        }
        buf.append(tableName);
        List<WhereClauseRTDM.Value> whereClauseValues = null;
        if (null != wcWrapper) {
            // Values are evaluated before preparing and bound at positions 1, 2, ... in list
            // order.
            whereClauseValues = wcWrapper.evaluateParameters(cxt);
            buf.append(" WHERE " + wcWrapper.getParameterizedStatement());
        }
        if (_logger.isTraceEnabled()) {
        	_logger.trace("Preparing: " + buf.toString());
        }

        PreparedStatement stm = null;
        try {
        	long prepareTime = System.nanoTime();
            stm = connection.prepareStatement(buf.toString());
            prepareTime = System.nanoTime()-prepareTime;            
            if (null != wcWrapper) {
                int pos = 1;
                for (Value curVal : whereClauseValues) {
                    _rtdmToSQLTypeMappings.setData(stm, curVal._rtdmType, curVal._value, pos++);
                }
            }
            long executeTime = System.nanoTime();
            // Returns the driver's count of deleted rows.
            int rc = stm.executeUpdate();
            executeTime = System.nanoTime()-executeTime;
            
	        if (_logger.isTraceEnabled()) {
	        	_logger.trace("TableCacheJDBCLoader.delete() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + buf.toString() + "]");
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.delete() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + buf.toString() + "]");
	        }	        
	        return rc;
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        } finally {
            try {
                if (null != stm) {
                    stm.close();
                }
            } catch (Exception ex) {
                // Nothing to be done
            }
        }
	}

	/**
	 * Delete row(s) using a passed in sql statement and data set.
	 * @param connection The JDBC connection
	 * @param sqlStatement The SQL statement
	 * @param sqlParameters The input data set. This is a table of columns used as parameters in the SQL statement. May be null or empty and therefore does not contain parameters.
	 */
	public int deletePassthrough(Connection connection, String sqlStatement, RTDMTable sqlParameters) {
        // Same flow as delete, but the SQL comes from the caller and the parameters are optional.
        PreparedStatement stm = null;
        if (_logger.isTraceEnabled()) {
        	_logger.trace("Preparing: " + sqlStatement);
        }

        try {
        	long prepareTime = System.nanoTime();
            stm = connection.prepareStatement(sqlStatement);
            prepareTime = System.nanoTime()-prepareTime;
            // Binds first-row values only; null or empty sqlParameters leaves the statement with
            // no bound parameters.
            setPassthroughParameters(stm, sqlParameters);
            long executeTime = System.nanoTime();
            int rc = stm.executeUpdate();
            executeTime = System.nanoTime()-executeTime;
	        if (_logger.isTraceEnabled()) {
	        	if (sqlParameters == null) {
	        		_logger.trace("TableCacheJDBCLoader.deletePassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + " Parameter Values: " + "NONE]");
	        	} else {
	        		_logger.trace("TableCacheJDBCLoader.deletePassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + " Parameter Values: " + sqlParameters.toString() + "]");
	        	}
	        } else if (_logger.isDebugEnabled()) {
	        	_logger.debug("TableCacheJDBCLoader.deletePassthrough() times(nanos)[Prepare: " + prepareTime + " Execute: " + executeTime + " SQL: " + sqlStatement + "]");
	        }	        
	        return rc;
        } catch (SQLException ex) {
            throw new RTDMException(ex);
        } finally {
            try {
                if (null != stm) {
                    stm.close();
                }
            } catch (Exception ex) {
                // Nothing to be done
            }
        }
	}

	/**
	 * Assumes that the result set will have all the columns in resultTable in the same order.
	 */
	private void copyResultSetToTableViaDirectColumnIndex(RTDMTable resultTable, ResultSet resultSet) throws SQLException {
		// Adds one table row per result-set row. The interrupt flag is checked before each row,
		// and isInterrupted leaves it set, so the caller can still see it after the early return.
		while (resultSet.next()) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			copyResultSetRowToTableViaDirectColumnIndex(resultTable, resultSet);		
		}
	}

	/**
	 * Appends a new row and then fills it column by column; the RTDM type of the table column
	 * decides how getData reads the result-set value.
	 */
	private void copyResultSetRowToTableViaDirectColumnIndex(RTDMTable resultTable, ResultSet resultSet) throws SQLException {
        List<Column> rtdmColumns = resultTable.getColumns();
        ResultSetMetaData rsMeta = resultSet.getMetaData();
        int nColumns = rsMeta.getColumnCount();
        Row rtdmRow = resultTable.rowAdd();
        for (int colNum = 1; colNum <= nColumns; colNum++) {
        	// Maps by position. Result-set column N goes to table column N-1, which holds because
        	// the SELECT list in select was built from this same table in its column order.
        	DataTypes rtdmType = rtdmColumns.get(colNum-1).getType();
        	Object rtdmData = _sqlToRTDMTypeMappings.getData(rtdmType, resultSet, rsMeta, colNum);
        	rtdmRow.columnDataSet(colNum-1, rtdmData, false);
        }
	}

	/**
	 * The column map is built once before the row loop and reused for every row; the interrupt
	 * check works as in the direct-index copy.
	 */
	private void copyResultSetToTableViaNameMappedColumnIndex(RTDMTable resultTable, ResultSet resultSet) throws SQLException {
		Map<Integer, Column> resultSetColumnNumberToTableColumnMap = mapResultSetColumnNumberToTableColumn(resultTable, resultSet);
		
		while (resultSet.next()) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			copyResultSetRowToTableViaNameMappedColumnIndex(resultTable, resultSet, resultSetColumnNumberToTableColumnMap);		
		}
	}

	private static Map<Integer, Column> mapResultSetColumnNumberToTableColumn(RTDMTable rtdmTable, ResultSet resultSet) throws SQLException {
		Map<Integer, Column> retVal = new HashMap<Integer, Column>();
		
		// Lookups ignore case, so a result-set column reported as "NAME" finds a table column
		// named "name".
		Map<String, Column> rtdmColMap = new TreeMap<String, Column>(String.CASE_INSENSITIVE_ORDER);
		for (Column curCol : rtdmTable.getColumns()) {
			String colName = curCol.getName();
			Column matchCol = rtdmColMap.get(colName);
			// Table columns whose names are equal when case is ignored, for example "Amount" and
			// "AMOUNT", would collide in this map, so they are rejected with an RTDMException
			// before any row is copied.
			if (null != matchCol) {
				throw new RTDMException("Column names " + "\"" + colName + "\"" + " and " + "\"" + matchCol.getName() + "\"" + " differ only by case." + "This is not supported by General I/O");
			}
			rtdmColMap.put(colName, curCol);
		}
        ResultSetMetaData rsMeta = resultSet.getMetaData();
        for (int rsColNum = 1; rsColNum <= rsMeta.getColumnCount(); rsColNum++) {
            String colName = rsMeta.getColumnName(rsColNum);
            // Every result-set column is expected to find a table column here, because
            // copyResultSetRowToTableViaNameMappedColumnIndex reads the type from this entry. In
            // selectPassthrough, setPassthroughResultMetadata has already added any column that
            // columnFind did not locate.
            Column rtdmCol = rtdmColMap.get(colName);
            // Keys are 1-based result-set column numbers, matching the loop in the row copy.
            retVal.put(rsColNum, rtdmCol);
        }
        return retVal;
	}
	
	/**
	 * Each value is written at the table column's ordinal rather than at the result-set position,
	 * so a query returning C then A still fills the table's A and C slots correctly.
	 */
	private void copyResultSetRowToTableViaNameMappedColumnIndex(
		RTDMTable rtdmTable,
		ResultSet resultSet,
		Map<Integer, Column> resultSetColumnNumberToTableColumnMap) throws SQLException {
		Row rtdmRow = rtdmTable.rowAdd();
        ResultSetMetaData rsMeta = resultSet.getMetaData();
        for (int rsColNum = 1; rsColNum <= rsMeta.getColumnCount(); rsColNum++) {
            Column rtdmCol = resultSetColumnNumberToTableColumnMap.get(rsColNum);
        	// The conversion uses the table column's RTDM type, not a type derived from the
        	// result-set column's SQL type.
        	Object rtdmData = _sqlToRTDMTypeMappings.getData(rtdmCol.getType(), resultSet, rsMeta, rsColNum);
        	rtdmRow.columnDataSet(rtdmCol.getOrdinal(), rtdmData, false);
        }
	}
}
