package com.ralnoro.analytics.ph.common.exp;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a compiled expression: its token type and text, its operands, the data type that it
 * yields and the type that its parent reads it as.
 */
public class CompiledTree {

    private final int _type;
    private final String _text;
    private final List<CompiledTree> _children = new ArrayList<CompiledTree>();
    private ParseTreeType _dataType;
    private ParseTreeType _expectedType;
    private boolean _parenthesized;

    /**
     * @param type the token type (see ExpressionCompiler)
     * @param text the node's source text: the operator, literal or name
     * @param dataType the type that the node yields; null for a table column
     */
    public CompiledTree(int type, String text, ParseTreeType dataType) {
        _type = type;
        _text = text;
        _dataType = dataType;
        _expectedType = dataType;
    }

    /**
     * @return the token type
     */
    public int getType() {
        return _type;
    }

    /**
     * @return the operator, literal or name
     */
    public String getText() {
        return _text;
    }

    /**
     * @return the operands, in order
     */
    public List<CompiledTree> getChildren() {
        return _children;
    }

    /**
     * @return the type that the node yields; null for a table column or arithmetic on one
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

    void setDataType(ParseTreeType dataType) {
        _dataType = dataType;
        _expectedType = dataType;
    }

    void setExpectedType(ParseTreeType expectedType) {
        _expectedType = expectedType;
    }

    /**
     * @return true where the source wrote the node in parentheses
     */
    public boolean isParenthesized() {
        return _parenthesized;
    }

    void setParenthesized() {
        _parenthesized = true;
    }
}
