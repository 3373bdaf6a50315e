/*
 * Evaluates a variable by looking up its node text in the context's event map, where an absent key
 * and a null entry both count as no value. execAndAllowNull asks isMissing first and returns null,
 * so the exception in getValue is reached only through direct or typed-getter evaluation.
 */
package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.exec.ex.EvaluationException;
import com.ralnoro.analytics.ph.common.exp.exec.ex.NullValueEvaluationException;

/**
 * A variable: its value comes from the execution context.
 */
public class LValue extends ExecutableTree {

    private static final long serialVersionUID = 1L;

    /**
     * @param factory the tree factory
     * @param compiled the compiled variable node
     */
    public LValue(final AbstractTreeFactory factory, final CompiledTree compiled) {
        super(factory, compiled);
    }

    @Override
    public boolean isMissing(final ParseTreeExecutionContext cxt) {
        return cxt.getEventInfo().get(getText()) == null;
    }

    @Override
    protected Object getValue(final ParseTreeExecutionContext cxt) throws EvaluationException {
        // The map is read again here because the typed getters call getValue without any isMissing
        // check.
        final Object value = cxt.getEventInfo().get(getText());
        if (value == null) {
            throw new NullValueEvaluationException(getText());
        }
        return value;
    }
}
