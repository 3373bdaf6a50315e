package com.ralnoro.analytics.ph.common.exp;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables that an expression may name, with their declared types.
 */
public class SymbolTable {

    private final Map<String, ParseTreeType> _variables = new HashMap<String, ParseTreeType>();

    /**
     * Declares a variable, or changes the type of one already declared.
     *
     * @param name the variable's name
     * @param type its data type
     */
    public void declare(String name, ParseTreeType type) {
        _variables.put(name, type);
    }

    /**
     * @param name a variable's name
     * @return its declared type, or null when it is not declared
     */
    public ParseTreeType lookup(String name) {
        return _variables.get(name);
    }
}
