/*
 * Holds a literal's value, parsed once from the node text according to its data type at
 * construction, so every evaluation returns the same object and ignores the context.
 */
package com.ralnoro.analytics.ph.common.exp.exec;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;

/**
 * A number, string, TRUE or FALSE written in the expression.
 */
public class Literal extends ExecutableTree {

    private static final long serialVersionUID = 1L;

    private final Object _value;

    /**
     * @param factory the tree factory
     * @param compiled the compiled literal node
     */
    public Literal(final AbstractTreeFactory factory, final CompiledTree compiled) {
        super(factory, compiled);
        switch (compiled.getDataType()) {
        case INT:
            try {
                // Long.valueOf rejects text beyond the long range, such as 9223372036854775808,
                // and that is reported as an out-of-range literal.
                _value = Long.valueOf(compiled.getText());
            } catch (NumberFormatException e) {
                throw new RTDMException("Integer literal " + compiled.getText() + " is out of range", e);
            }
            break;
        case FLOAT:
            _value = Double.valueOf(compiled.getText());
            break;
        case BOOL:
            // Boolean.valueOf ignores case, so TRUE and true both give true, and any other text
            // gives false.
            _value = Boolean.valueOf(compiled.getText());
            break;
        // STRING and every other type keep the node text unchanged.
        default:
            _value = compiled.getText();
        }
    }

    @Override
    protected Object getValue(final ParseTreeExecutionContext cxt) {
        return _value;
    }
}
