package com.ralnoro.rtdm.implementation.activity;

import com.ralnoro.analytics.ph.common.exp.SymbolTable;
import com.ralnoro.rtdm.implementation.RTDMObjectFactory;

import java.util.Map;

/**
 * What an activity runs in: the object factory, and the declared variables with their values.
 */
public class ActivityExecutionContext {

    private final RTDMObjectFactory _rtdmObjectFactory;
    private final SymbolTable _symbolTable;
    private final Map<String, Object> _eventInfo;

    /**
     * @param rtdmObjectFactory the server's object factory
     * @param symbolTable the declared variables and their types
     * @param eventInfo the variables' values by name
     */
    public ActivityExecutionContext(RTDMObjectFactory rtdmObjectFactory, SymbolTable symbolTable,
            Map<String, Object> eventInfo) {
        _rtdmObjectFactory = rtdmObjectFactory;
        _symbolTable = symbolTable;
        _eventInfo = eventInfo;
    }

    /**
     * @return the server's object factory
     */
    public RTDMObjectFactory getRTDMObjectFactory() {
        return _rtdmObjectFactory;
    }

    /**
     * @return the declared variables and their types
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
}
