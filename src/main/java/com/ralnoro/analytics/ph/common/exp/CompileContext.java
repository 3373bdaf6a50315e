package com.ralnoro.analytics.ph.common.exp;

/**
 * What an expression is compiled against: the declared variables and, for a where clause, the
 * permission to name the columns of a table.
 */
public class CompileContext {

    private final SymbolTable _symbolTable;
    private final boolean _whereClauseMode;

    /**
     * @param symbolTable the declared variables
     */
    public CompileContext(SymbolTable symbolTable) {
        this(symbolTable, false);
    }

    /**
     * @param symbolTable the declared variables
     * @param whereClauseMode true where a name that is no declared variable is a table column
     */
    public CompileContext(SymbolTable symbolTable, boolean whereClauseMode) {
        _symbolTable = symbolTable;
        _whereClauseMode = whereClauseMode;
    }

    /**
     * @return the declared variables
     */
    public SymbolTable getSymbolTable() {
        return _symbolTable;
    }

    /**
     * @return true where a name that is no declared variable is a table column
     */
    public boolean isWhereClauseMode() {
        return _whereClauseMode;
    }
}
