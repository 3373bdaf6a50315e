package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.ParseTreeType;
import com.ralnoro.analytics.ph.common.exp.exec.ex.EvaluationException;

import java.io.Serializable;
import java.util.List;

/**
 * A node of an expression that can be evaluated. Its children are built from the compiled node's
 * children through the tree factory.
 */
public abstract class ExecutableTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int _type;
    private final String _text;
    private final ParseTreeType _dataType;
    private final ParseTreeType _expectedType;
    private final ExecutableTree[] _args;

    /**
     * @param factory makes the children's nodes
     * @param compiled the compiled node
     */
    protected ExecutableTree(final AbstractTreeFactory factory, final CompiledTree compiled) {
        _type = compiled.getType();
        _text = compiled.getText();
        _dataType = compiled.getDataType();
        _expectedType = compiled.getExpectedType();
        final List<CompiledTree> children = compiled.getChildren();
        _args = new ExecutableTree[children.size()];
        for (int i = 0; i < _args.length; i++) {
            _args[i] = factory.create(children.get(i));
        }
    }

    /**
     * @param n the operand's place, 1 for the first
     * @return the operand
     */
    public ExecutableTree getArg(final int n) {
        return _args[n - 1];
    }

    /**
     * @return the token type
     */
    public int getType() {
        return _type;
    }

    /**
     * @return the node's source text
     */
    public String getText() {
        return _text;
    }

    /**
     * @return the type that the node yields
     */
    public ParseTreeType getDataType() {
        return _dataType;
    }

    /**
     * @return the type that the node's parent reads it as
     */
    public ParseTreeType getExpectedType() {
        return _expectedType;
    }

    /**
     * @param cxt the execution context
     * @return true where the node is a variable that has no value in the context
     */
    public boolean isMissing(final ParseTreeExecutionContext cxt) {
        return false;
    }

    /**
     * The node's value as an INT; a FLOAT node's value is narrowed.
     */
    protected long getLongValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
        if (_dataType == ParseTreeType.FLOAT) {
            return ExecutableTreeConverter.doubleToLong(getDoubleValue(cxt));
        }
        return ((Number) getValue(cxt)).longValue();
    }

    /**
     * The node's value as a FLOAT; an INT node's value is widened.
     */
    protected double getDoubleValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
        if (_dataType == ParseTreeType.INT) {
            return ExecutableTreeConverter.longToDouble(getLongValue(cxt));
        }
        return ((Number) getValue(cxt)).doubleValue();
    }

    /**
     * The node's value as a BOOL.
     */
    protected boolean getBooleanValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
        return (Boolean) getValue(cxt);
    }

    /**
     * The node's value as the Java value of its data type; nodes that hold or look up a value
     * override it.
     */
    protected Object getValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
        throw new RDMAssertionException("Expression node \"" + _text + "\" cannot be evaluated");
    }

    /**
     * Evaluates a node as its expected type.
     *
     * @param node the node
     * @param cxt the execution context
     * @return the value (Long, Double, Boolean, String, Calendar, TimeValue or RTDMTable), or null
     *         where the node is a variable with no value
     */
    public static Object execAndAllowNull(final ExecutableTree node, final ParseTreeExecutionContext cxt)
            throws EvaluationException {
        if (node.isMissing(cxt)) {
            return null;
        }
        switch (node.getExpectedType()) {
        case INT:
            return node.getLongValue(cxt);
        case FLOAT:
            return node.getDoubleValue(cxt);
        case BOOL:
            return node.getBooleanValue(cxt);
        default:
            return node.getValue(cxt);
        }
    }

    /**
     * @return true where a double result is infinite or not a number
     */
    public static boolean doubleIsOutOfRange(final double value) {
        return Double.isInfinite(value) || Double.isNaN(value);
    }
}
