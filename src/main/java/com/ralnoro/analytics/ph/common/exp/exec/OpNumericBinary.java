/*
 * Evaluates a two-operand arithmetic node, using integer math when both operands are declared INT
 * and double math otherwise, then converting the result to the type the caller asked for. Integer
 * addition, subtraction and multiplication go through overflow-checked helpers that throw
 * IntegerOverflowEvaluationException with kind 1 above the long range and kind 2 below it. In both
 * modes, division by zero raises NullValueEvaluationException.
 */
package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.ExpressionCompiler;
import com.ralnoro.analytics.ph.common.exp.ParseTreeType;
import com.ralnoro.analytics.ph.common.exp.exec.ex.EvaluationException;
import com.ralnoro.analytics.ph.common.exp.exec.ex.IntegerOverflowEvaluationException;
import com.ralnoro.analytics.ph.common.exp.exec.ex.NullValueEvaluationException;

/**
 * Arithmetic: +, -, / or *, by the node's token type.
 */
public class OpNumericBinary extends ExecutableTree {

	/**
	 * required to be Serializable
	 */
	private static final long serialVersionUID = 1L;

	public OpNumericBinary(AbstractTreeFactory factory, CompiledTree inVal) {
		super(factory, inVal);
	}

	@Override
	protected long getLongValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
		long returnValue;
		ParseTreeType dtLeft = this.getArg(1).getDataType();
		ParseTreeType dtRight = this.getArg(2).getDataType();
		// The integer path needs both declared types to be INT; INT + FLOAT is computed in double
		// and narrowed by doubleToLong.
		if (dtLeft == ParseTreeType.INT && dtRight == ParseTreeType.INT) {
			returnValue = computeIntegerValue(cxt);
		} else {
			double result = computeDoubleValue(cxt);
			returnValue = ExecutableTreeConverter.doubleToLong(result);
		}
		return returnValue;
	}

	@Override
	protected double getDoubleValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
		double returnValue;
		ParseTreeType dtLeft = this.getArg(1).getDataType();
		ParseTreeType dtRight = this.getArg(2).getDataType();
		// When both operands are INT, the arithmetic stays integral and is widened only
		// afterwards, so 7 / 2 yields 3.0, not 3.5.
		if (dtLeft == ParseTreeType.INT && dtRight == ParseTreeType.INT) {
			long result = computeIntegerValue(cxt);
			returnValue = ExecutableTreeConverter.longToDouble(result);
		} else {
			returnValue = computeDoubleValue(cxt);
		}
		return returnValue;
	}

	private double computeDoubleValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
		double lval = this.getArg(1).getDoubleValue(cxt);
		double rval = this.getArg(2).getDoubleValue(cxt);

		int op = this.getType();
		if (op == ExpressionCompiler.PLUS) {
			return lval + rval;
		} else if (op == ExpressionCompiler.MINUS) {
			return lval - rval;
		} else if (op == ExpressionCompiler.DIV) {
			// This comparison is also true for -0.0, so either signed zero counts as a zero
			// denominator.
			if (rval == 0) {
				throw new NullValueEvaluationException("Denominator is 0 for operator /");
			}
			return lval / rval;
		} else if (op == ExpressionCompiler.MULT) {
			return lval * rval;
		}

		throw new RDMAssertionException("Unsupported numeric binary operation");
	}

	private long computeIntegerValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
		long lval = this.getArg(1).getLongValue(cxt);
		long rval = this.getArg(2).getLongValue(cxt);
		int op = this.getType();
		if (op == ExpressionCompiler.PLUS) {
			return addSafe(lval, rval);
		} else if (op == ExpressionCompiler.MINUS) {
			// Subtraction reuses the addition overflow check by negating the right operand, so 5 -
			// 3 is checked as 5 + (-3).
			return addSafe(lval, -rval);
		} else if (op == ExpressionCompiler.DIV) {
			if (rval == 0) {
				throw new NullValueEvaluationException("Denominator is 0 for operator /");
			}
			// Java long division truncates toward zero, so -7 / 2 gives -3.
			return lval / rval;
		} else if (op == ExpressionCompiler.MULT) {
			return multSafe(lval, rval);
		}

		throw new RDMAssertionException("Unsupported numeric binary operation");
	}

	// overflow kind: 1 overflow, 2 underflow
	public static long addSafe(final long a, final long b) throws IntegerOverflowEvaluationException {
		// Only a positive a can push the sum past Long.MAX_VALUE, and MAX_VALUE - a cannot itself
		// overflow then; for a = MAX_VALUE - 1 and b = 2, 2 > 1 throws kind 1. The negative branch
		// mirrors this against Long.MIN_VALUE.
		if (a > 0 && b > Long.MAX_VALUE - a) {
			throw new IntegerOverflowEvaluationException(a + " + " + b, 1);
		} else if (a < 0 && b < Long.MIN_VALUE - a) {
			throw new IntegerOverflowEvaluationException(a + " + " + b, 2);
		} else {
			return a + b;
		}
	}

	public static long multSafe(final long a, final long b) throws IntegerOverflowEvaluationException {
		// A zero factor can never overflow, so it returns before the double estimate.
		if (a == 0 || b == 0) {
			return 0;
		}
		// First, check if the doubles are at all indicating an overflow...
		double result = a * (double) b;
		// The product is first estimated in double to detect overflow the long multiply would wrap
		// silently; 2^32 * 2^32 is about 1.8e19, above Long.MAX_VALUE of about 9.2e18, so it
		// throws kind 1.
		if (doubleIsOutOfRange(result)) {
			throw new IntegerOverflowEvaluationException(a + " * " + b, 1);
		} else if (result > Long.MAX_VALUE) {
			// Huh... something was out of range, but not Infinity or NaN...
			throw new IntegerOverflowEvaluationException(a + " * " + b, 1);
		} else if (result < Long.MIN_VALUE) {
			throw new IntegerOverflowEvaluationException(a + " * " + b, 2);
		} else {
			// The exact long product is computed only after the double estimate falls inside the
			// long range.
			return a * b;
		}
	}
}
