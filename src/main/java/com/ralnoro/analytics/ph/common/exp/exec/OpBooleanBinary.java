package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.ExpressionCompiler;
import com.ralnoro.analytics.ph.common.exp.ParseTreeType;
import com.ralnoro.analytics.ph.common.exp.exec.ex.EvaluationException;
import com.ralnoro.analytics.ph.common.exp.exec.ex.NullValueEvaluationException;

import java.util.Calendar;

/**
 * A comparison: =, &lt;&gt;, &gt;, &gt;=, &lt; or &lt;=, by the node's token type.
 */
public class OpBooleanBinary extends ExecutableTree {
    /**
     * required to be Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a Binary Boolean Operator.
     * 
     * @param inVal
     *            The node that was compiled from the problem definition.
     */
    public OpBooleanBinary(final AbstractTreeFactory factory, final CompiledTree inVal) {
        super(factory, inVal);
    }

    @Override
    protected boolean getBooleanValue(final ParseTreeExecutionContext cxt) throws EvaluationException {

        // Argument 1 is the left operand and argument 2 the right; the node's own token type is
        // the operator.
        final ExecutableTree lhs = this.getArg(1);
        final ExecutableTree rhs = this.getArg(2);
        final int op = this.getType();
        return compare(op, lhs, rhs, cxt);
    }

    /**
     * Compares two nodes based on the passed in operation
     * It will also test for null by taking the execution context into account.
     * This method handles the types DATE, TIME, STRING, BOOL, INT, FLOAT and TABLE.
     * 
     * @param op
     *            The comparison operation (e.g. =, <, >)
     * @param lhs
     *            The left hand side node.
     * @param rhs
     *            The right hand side node.
     * @param cxt
     *            The exec context.
     * @return true if the expression is true.
     */
    protected static boolean compare(final int op, final ExecutableTree lhs, final ExecutableTree rhs,
            final ParseTreeExecutionContext cxt) {
        // get values
        final Object lhsValue = ExecutableTree.execAndAllowNull(lhs, cxt);
        // Both sides are evaluated before the null check, so the right side still runs when the
        // left is null.
        final Object rhsValue = ExecutableTree.execAndAllowNull(rhs, cxt);

        // check for null
        if (lhsValue == null || rhsValue == null) {
            // When both sides are null, the left node's text goes into the error.
            final ExecutableTree nullNode = lhsValue == null ? lhs : rhs;
            // if we are not testing for equality it's an error
            if (!(op == ExpressionCompiler.EQ || op == ExpressionCompiler.NE)) {
                // Ordering operators never accept a null operand; only = and <> get past here.
                throw new NullValueEvaluationException(nullNode.getText());
            }
            // if both sides are variables a null value is only allowed
            // when the context permits it
            if (lhs instanceof LValue && rhs instanceof LValue) {

                // When both sides are variables, a null is accepted only if the execution context
                // allows null-valued variable equality.
                if (!cxt.getAllowNullValuedVariableEqualityComparison()) {
                    throw new NullValueEvaluationException(nullNode.getText());
                }
            } else {
                // When a side is not a variable, a null passes only if one side reports itself
                // missing for this context.
                if (!(lhs.isMissing(cxt) || rhs.isMissing(cxt))) {
                    throw new NullValueEvaluationException(nullNode.getText());
                }
            }
            // null = null is true and null <> null is false; with exactly one null, = is false and
            // <> is true.
            if (lhsValue == null && rhsValue == null) {
                return op == ExpressionCompiler.EQ;
            }
            return op == ExpressionCompiler.NE;
        }
        // both values are present, compare them by type
        final ParseTreeType lhsType = lhs.getExpectedType();

        // check the type
        if (lhsType.equals(ParseTreeType.DATE)) {
            // The Java type of both values is chosen from the left operand's expected type alone,
            // so the right operand must yield the same Java type for the cast to succeed.
            return cmpDate(op, lhs, (Calendar) lhsValue, rhs, (Calendar) rhsValue);
        } else if (lhsType.equals(ParseTreeType.TIME)) {
            return cmp(op, (TimeValue) lhsValue, (TimeValue) rhsValue);
        } else if (lhsType.equals(ParseTreeType.STRING)) {
            return cmp(op, (String) lhsValue, (String) rhsValue);
        } else if (lhsType.equals(ParseTreeType.BOOL)) {
            return cmp(op, (Boolean) lhsValue, (Boolean) rhsValue);
        } else if (lhsType.equals(ParseTreeType.INT) || lhsType.equals(ParseTreeType.BOOL)) {
            return cmp(op, (Long) lhsValue, (Long) rhsValue);
        } else if (lhsType.equals(ParseTreeType.FLOAT)) {
            return cmp(op, (Double) lhsValue, (Double) rhsValue);
        } else if (lhsType.equals(ParseTreeType.TABLE)) {
            return cmp(op, (RTDMTable) lhsValue, (RTDMTable) rhsValue);
        } else {
            throw new RDMAssertionException("Invalid data type");
        }
    }

    /**
     * compares two dates based on the passed in operation
     * 
     * @param op
     *            the comparison operation (e.g. =, <, >)
     * @param lhs
     *            the left hand side node
     * @param lhsValue
     *            first date
     * @param rhs
     *            the right hand side node
     * @param rhsValue
     *            second date
     * @return true if the expression is true
     */
    protected static boolean cmpDate(final int op, final ExecutableTree lhs, final Calendar lhsValue,
            final ExecutableTree rhs, final Calendar rhsValue) {
        // Date comparison takes the nodes as well as the values; only the sign of the result is
        // used.
        return cmpComparator(op, DateTimeNodeComparator.cmpDate(lhs, lhsValue, rhs, rhsValue));
    }

    /**
     * Booleans support only = and <>; any ordering operator raises an assertion error.
     */
    private static boolean cmp(final int op, final Boolean lhs, final Boolean rhs) {
        if (op == ExpressionCompiler.EQ) {
            return lhs.equals(rhs);
        } else if (op == ExpressionCompiler.NE) {
            return !lhs.equals(rhs);
        }
        throw new RDMAssertionException("Invalid Boolean comparison operation");

    }

    /**
     * compares two nodes based on the passed in operation
     * 
     * @param op
     *            the comparison operation (e.g. =, <, >)
     * @param lhs
     *            the left hand side time value
     * @param rhs
     *            the right hand side time value
     * @return true if the expression is true
     */
    private static boolean cmp(final int op, final TimeValue lhs, final TimeValue rhs) {
        return cmpComparator(op, lhs.compareTo(rhs));
    }

    private static boolean cmp(final int op, final Long lhs, final Long rhs) {
        return cmpComparator(op, lhs.compareTo(rhs));
    }

    /**
     * Equality is decided by DoubleMath.equals, not ==; only when that reports unequal does < pick
     * -1 or 1.
     */
    private static boolean cmp(final int op, final Double lhs, final Double rhs) {
        int comparisonValue;
        if (DoubleMath.equals(lhs, rhs)) {
            comparisonValue = 0;
        } else {
            if (lhs < rhs) {
                comparisonValue = -1;
            } else {
                comparisonValue = 1;
            }
        }
        return cmpComparator(op, comparisonValue);
    }

    private static boolean cmp(final int op, final String lhs, final String rhs) {
        // String order is String.compareTo: lexicographic by UTF-16 code unit and case-sensitive,
        // so "B" < "a".
        return cmpComparator(op, lhs.compareTo(rhs));
    }

    /**
     * Tables support only = and <>, using RTDMTable.equals.
     */
    private static boolean cmp(final int op, final RTDMTable lhs, final RTDMTable rhs) {
        if (op == ExpressionCompiler.EQ) {
            return lhs.equals(rhs);
        } else if (op == ExpressionCompiler.NE) {
            return !lhs.equals(rhs);
        }
        throw new RDMAssertionException("Invalid Table comparison operation");
    }

    /**
     * Only the sign of val matters, so any compareTo result can be passed; an unknown operator
     * raises.
     */
    private static boolean cmpComparator(final int op, final int val) {
        if (op == ExpressionCompiler.GT) {
            return val > 0;
        } else if (op == ExpressionCompiler.LT) {
            return val < 0;
        } else if (op == ExpressionCompiler.EQ) {
            return val == 0;
        } else if (op == ExpressionCompiler.LE) {
            return val <= 0;
        } else if (op == ExpressionCompiler.GE) {
            return val >= 0;
        } else if (op == ExpressionCompiler.NE) {
            return val != 0;
        } else {
            // assert
            throw new RDMAssertionException("Invalid operation");
        }
    }

    private static boolean isCmpOp(final ExecutableTree node) {
        final int op = node.getType();
        return op == ExpressionCompiler.GT || op == ExpressionCompiler.LT || op == ExpressionCompiler.EQ || op == ExpressionCompiler.LE || op == ExpressionCompiler.GE || op == ExpressionCompiler.NE;
    }
}
