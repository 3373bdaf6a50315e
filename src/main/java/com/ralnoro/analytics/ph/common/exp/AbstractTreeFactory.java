/*
 * Chooses the executable class for a compiled expression node by its token type. The six
 * comparisons map to OpBooleanBinary, the four arithmetic operators to OpNumericBinary, VARIABLE
 * to LValue, and the number, string, TRUE and FALSE literals to Literal. Each new node is handed
 * this factory along with its compiled node.
 */
package com.ralnoro.analytics.ph.common.exp;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.common.exp.exec.ExecutableTree;
import com.ralnoro.analytics.ph.common.exp.exec.LValue;
import com.ralnoro.analytics.ph.common.exp.exec.Literal;
import com.ralnoro.analytics.ph.common.exp.exec.OpBooleanBinary;
import com.ralnoro.analytics.ph.common.exp.exec.OpNumericBinary;

/**
 * Makes the executable node for each compiled node, by its token type.
 */
public class AbstractTreeFactory {

    /**
     * @param compiled a compiled node
     * @return its executable node, with its children
     */
    public ExecutableTree create(CompiledTree compiled) {
        // Any token type without a case here, such as the compiler's AND, OR, NOT and COLUMN,
        // reaches the default. The default raises RDMAssertionException quoting the node's text.
        switch (compiled.getType()) {
        case ExpressionCompiler.EQ:
        case ExpressionCompiler.NE:
        case ExpressionCompiler.GT:
        case ExpressionCompiler.GE:
        case ExpressionCompiler.LT:
        case ExpressionCompiler.LE:
            return new OpBooleanBinary(this, compiled);
        case ExpressionCompiler.MULT:
        case ExpressionCompiler.PLUS:
        case ExpressionCompiler.MINUS:
        case ExpressionCompiler.DIV:
            return new OpNumericBinary(this, compiled);
        case ExpressionCompiler.VARIABLE:
            return new LValue(this, compiled);
        case ExpressionCompiler.INT_LITERAL:
        case ExpressionCompiler.FLOAT_LITERAL:
        case ExpressionCompiler.STRING_LITERAL:
        case ExpressionCompiler.TRUE:
        case ExpressionCompiler.FALSE:
            return new Literal(this, compiled);
        default:
            throw new RDMAssertionException("No executable node for \"" + compiled.getText() + "\"");
        }
    }
}
