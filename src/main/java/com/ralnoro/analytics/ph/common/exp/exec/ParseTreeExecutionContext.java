package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.common.exp.SymbolTable;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What an expression is evaluated in: the variables' values and the null rules.
 */
public class ParseTreeExecutionContext {

    private final SymbolTable _symbolTable;
    private final Map<String, Object> _eventInfo;
    private final Logger _logger;
    private boolean _allowNullValuedVariableEqualityComparison = false;

    /**
     * @param symbolTable the declared variables
     * @param eventInfo the variables' values by name; a variable that is absent or null has none
     * @param logger the caller's logger
     */
    public ParseTreeExecutionContext(SymbolTable symbolTable, Map<String, Object> eventInfo, Logger logger) {
        _symbolTable = symbolTable;
        _eventInfo = eventInfo;
        _logger = logger;
    }

    /**
     * @return the declared variables
     */
    public SymbolTable getSymbolTable() {
        return _symbolTable;
    }

    /**
     * @return the variables' values by name
     */
    public Map<String, Object> getEventInfo() {
        return _eventInfo;
    }

    /**
     * @return the caller's logger
     */
    public Logger getLogger() {
        return _logger;
    }

    /**
     * @return true where = and &lt;&gt; between two variables accept a variable with no value
     */
    public boolean getAllowNullValuedVariableEqualityComparison() {
        return _allowNullValuedVariableEqualityComparison;
    }

    /**
     * @param allow true to let = and &lt;&gt; between two variables accept a variable with no value
     */
    public void setAllowNullValuedVariableEqualityComparison(boolean allow) {
        _allowNullValuedVariableEqualityComparison = allow;
    }
}
