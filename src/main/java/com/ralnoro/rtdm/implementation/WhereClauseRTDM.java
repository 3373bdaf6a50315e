package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.exp.AbstractTreeFactory;
import com.ralnoro.analytics.ph.common.exp.CompileContext;
import com.ralnoro.analytics.ph.common.exp.CompiledTree;
import com.ralnoro.analytics.ph.common.exp.ExpressionCompiler;
import com.ralnoro.analytics.ph.common.exp.exec.ExecutableTree;
import com.ralnoro.analytics.ph.common.exp.exec.ParseTreeExecutionContext;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A where clause in the expression language, compiled so that a name which is no declared
 * variable is a table column. The values in it (literals, variables and arithmetic on those) are
 * its parameters, evaluated by the expression language.
 */
public class WhereClauseRTDM {

    /**
     * The value of one parameter, with its type.
     */
    public static class Value {
        final DataTypes _rtdmType;
        final Object _value;

        Value(DataTypes rtdmType, Object value) {
            _rtdmType = rtdmType;
            _value = value;
        }
    }

    private final CompileContext _compileContext;
    private final CompiledTree _compiledTree;
    private final List<ExecutableTree> _parameters = new ArrayList<ExecutableTree>();

    /**
     * @param context gives the declared variables
     * @param whereClause the where clause
     * @throws RTDMException where the clause does not compile
     */
    public WhereClauseRTDM(ActivityExecutionContext context, String whereClause) {
        _compileContext = new CompileContext(context.getSymbolTable(), true);
        _compiledTree = ExpressionCompiler.compile(whereClause, _compileContext);
    }

    /**
     * @return what the clause was compiled against
     */
    public CompileContext getCompileContext() {
        return _compileContext;
    }

    /**
     * @return the compiled clause
     */
    protected CompiledTree getCompiledTree() {
        return _compiledTree;
    }

    /**
     * Adds a value of the clause as the next parameter.
     */
    protected void addParameter(CompiledTree value) {
        _parameters.add(new AbstractTreeFactory().create(value));
    }

    /**
     * @param cxt the variables' values
     * @return the parameters' values, in order
     */
    public List<Value> evaluateParameters(ParseTreeExecutionContext cxt) {
        final List<Value> retVal = new ArrayList<Value>();
        for (ExecutableTree parameter : _parameters) {
            retVal.add(new Value(toDataType(parameter), ExecutableTree.execAndAllowNull(parameter, cxt)));
        }
        return retVal;
    }

    private static DataTypes toDataType(ExecutableTree parameter) {
        switch (parameter.getExpectedType()) {
        case INT:
            return DataTypes.INT;
        case FLOAT:
            return DataTypes.FLOAT;
        case STRING:
            return DataTypes.STRING;
        case BOOL:
            return DataTypes.BOOLEAN;
        case DATE:
            return DataTypes.DATETIME;
        default:
            throw new RTDMException("A " + parameter.getExpectedType() + " value (" + parameter.getText()
                    + ") cannot be compared with a column");
        }
    }
}
