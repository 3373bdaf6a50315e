package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.ExpressionCompiler;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;

import org.apache.log4j.Logger;

/**
 * A where clause as SQL text: columns, comparisons, AND, OR, NOT and parentheses stay as they
 * are, and each value is a ? marker whose value evaluateParameters gives.
 */
public class WhereClauseJDBC extends WhereClauseRTDM {

    private static final Logger _logger = Logger.getLogger(WhereClauseJDBC.class);

    private final String _parameterizedStatement;

    /**
     * @param context gives the declared variables
     * @param tableName the table whose columns the clause names
     * @param whereClause the where clause
     */
    public WhereClauseJDBC(ActivityExecutionContext context, String tableName, String whereClause) {
        super(context, whereClause);
        _parameterizedStatement = toSQL(getCompiledTree());
        if (_logger.isTraceEnabled()) {
            _logger.trace("Where clause for " + tableName + ": " + _parameterizedStatement);
        }
    }

    /**
     * @return the clause as SQL text with ? markers
     */
    public String getParameterizedStatement() {
        return _parameterizedStatement;
    }

    private static boolean isValue(CompiledTree node) {
        switch (node.getType()) {
        case ExpressionCompiler.COLUMN:
        case ExpressionCompiler.AND:
        case ExpressionCompiler.OR:
        case ExpressionCompiler.NOT:
            return false;
        case ExpressionCompiler.PLUS:
        case ExpressionCompiler.MINUS:
        case ExpressionCompiler.MULT:
        case ExpressionCompiler.DIV:
            return isValue(node.getChildren().get(0)) && isValue(node.getChildren().get(1));
        default:
            return node.getChildren().isEmpty();
        }
    }

    private String toSQL(CompiledTree node) {
        if (isValue(node)) {
            addParameter(node);
            return "?";
        }
        final String sql;
        switch (node.getType()) {
        case ExpressionCompiler.COLUMN:
            sql = node.getText();
            break;
        case ExpressionCompiler.NOT:
            sql = "NOT " + toSQL(node.getChildren().get(0));
            break;
        case ExpressionCompiler.AND:
            sql = toSQL(node.getChildren().get(0)) + " AND " + toSQL(node.getChildren().get(1));
            break;
        case ExpressionCompiler.OR:
            sql = toSQL(node.getChildren().get(0)) + " OR " + toSQL(node.getChildren().get(1));
            break;
        default:
            sql = toSQL(node.getChildren().get(0)) + " " + node.getText() + " " + toSQL(node.getChildren().get(1));
        }
        return node.isParenthesized() ? "(" + sql + ")" : sql;
    }
}
