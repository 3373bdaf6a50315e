/*
 * Compiles by recursive descent. next() scans one token ahead into _tokenType, _tokenText and
 * _tokenStart, and each parse method consumes tokens and returns a CompiledTree whose operand
 * types it checks as it builds. Precedence descends from parseOr through parseAnd, parseNot,
 * parseComparison, parseAdditive and parseTerm to parsePrimary, so OR binds loosest and * and /
 * bind tightest. Failures go through error(), which reports _tokenStart. Type checks that fail
 * after reading further first reset _tokenStart to their operator. In where-clause mode an
 * undeclared name becomes an untyped COLUMN node, and each type check lets a null type through.
 */
package com.ralnoro.analytics.ph.common.exp;

import com.ralnoro.analytics.ph.RTDMException;

import org.apache.log4j.Logger;

/**
 * Compiles the text of an expression into a typed CompiledTree. The language has whole and
 * decimal numbers, quoted strings, TRUE and FALSE, declared variables, + - * /, the comparisons
 * = &lt;&gt; &gt; &gt;= &lt; &lt;=, AND, OR, NOT and parentheses.
 */
public final class ExpressionCompiler {

    private static final Logger _logger = Logger.getLogger(ExpressionCompiler.class);

    /** Token types. */
    public static final int AND = 1, OR = 2, NOT = 3, INT_LITERAL = 4, FLOAT_LITERAL = 5,
            STRING_LITERAL = 6, TRUE = 7, FALSE = 8, VARIABLE = 9, COLUMN = 10, LPAREN = 11,
            RPAREN = 12, END = 13, EQ = 36, NE = 37, GT = 38, GE = 39, LT = 40, LE = 41,
            MULT = 56, PLUS = 60, MINUS = 61, DIV = 62;

    private final String _text;
    private final CompileContext _context;
    /**
     * _pos is the index of the next unread character, while _tokenStart is where the current
     * lookahead token began.
     */
    private int _pos = 0;
    private int _tokenType;
    private String _tokenText;
    private int _tokenStart;

    /**
     * Holds mutable scan state, so each compile call makes its own instance.
     */
    private ExpressionCompiler(String text, CompileContext context) {
        _text = text;
        _context = context;
    }

    /**
     * Compiles an expression.
     *
     * @param text the expression
     * @param context the declared variables and the compile mode
     * @return the typed tree
     * @throws RTDMException where the text is not a valid expression, names an unknown variable or
     *         gives an operator operands of the wrong type; the message says where
     */
    public static CompiledTree compile(String text, CompileContext context) {
        final ExpressionCompiler compiler = new ExpressionCompiler(text, context);
        // Primes the lookahead; every parse method expects the current token to be already
        // scanned.
        compiler.next();
        final CompiledTree retVal = compiler.parseOr();
        // parseOr stops at the first token it cannot use. For "1 2" the leftover INT_LITERAL gives
        // the error Unexpected "2".
        if (compiler._tokenType != END) {
            throw compiler.error("Unexpected \"" + compiler._tokenText + "\"");
        }
        if (_logger.isTraceEnabled()) {
            _logger.trace("Compiled expression: " + text);
        }
        return retVal;
    }

    private RTDMException error(String message) {
        // Positions are reported from 1. In "1 + x" with x undeclared, x starts at index 4 and is
        // reported as position 5.
        return new RTDMException(message + " at position " + (_tokenStart + 1) + " of expression \"" + _text + "\"");
    }

    private void next() {
        while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
            _pos++;
        }
        _tokenStart = _pos;
        if (_pos >= _text.length()) {
            _tokenType = END;
            // The END text reads naturally in messages, for example: Expected a value but found
            // "end of text".
            _tokenText = "end of text";
            return;
        }
        final char c = _text.charAt(_pos);
        // A number is digits, then optionally a dot followed by at least one digit. "12.5" is
        // FLOAT_LITERAL. In "12." the dot starts a new token and fails as an unexpected character.
        // A sign is never part of the token.
        if (Character.isDigit(c)) {
            while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
                _pos++;
            }
            _tokenType = INT_LITERAL;
            if (_pos + 1 < _text.length() && _text.charAt(_pos) == '.' && Character.isDigit(_text.charAt(_pos + 1))) {
                _pos++;
                while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
                    _pos++;
                }
                _tokenType = FLOAT_LITERAL;
            }
            _tokenText = _text.substring(_tokenStart, _pos);
        } else if (c == '\'' || c == '"') {
            final StringBuilder value = new StringBuilder();
            _pos++;
            while (true) {
                if (_pos >= _text.length()) {
                    throw error("Unterminated string");
                }
                final char s = _text.charAt(_pos++);
                if (s == c) {
                    // a doubled quote stands for one quote character
                    if (_pos < _text.length() && _text.charAt(_pos) == c) {
                        _pos++;
                    } else {
                        break;
                    }
                }
                // For a doubled quote this appends one quote character, so 'it''s' yields it's.
                value.append(s);
            }
            _tokenType = STRING_LITERAL;
            // String token text is the unquoted value, so the literal node's text carries no
            // quotes.
            _tokenText = value.toString();
        } else if (Character.isLetter(c) || c == '_') {
            while (_pos < _text.length() && (Character.isLetterOrDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '_')) {
                _pos++;
            }
            _tokenText = _text.substring(_tokenStart, _pos);
            // Keywords match in any case, so "and" is AND. Any other name is VARIABLE, and its
            // text keeps its original case.
            switch (_tokenText.toUpperCase()) {
            case "AND": _tokenType = AND; break;
            case "OR": _tokenType = OR; break;
            case "NOT": _tokenType = NOT; break;
            case "TRUE": _tokenType = TRUE; break;
            case "FALSE": _tokenType = FALSE; break;
            default: _tokenType = VARIABLE;
            }
        } else {
            final String two = _text.substring(_pos, Math.min(_pos + 2, _text.length()));
            // Two-character operators are tried first so ">=" is not read as > followed by =. The
            // substring is clamped at the end of the text for a final single character.
            if (two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                _tokenType = two.equals("<>") ? NE : two.equals(">=") ? GE : LE;
                _pos += 2;
            } else {
                _pos++;
                switch (c) {
                case '=': _tokenType = EQ; break;
                case '>': _tokenType = GT; break;
                case '<': _tokenType = LT; break;
                case '+': _tokenType = PLUS; break;
                case '-': _tokenType = MINUS; break;
                case '*': _tokenType = MULT; break;
                case '/': _tokenType = DIV; break;
                case '(': _tokenType = LPAREN; break;
                case ')': _tokenType = RPAREN; break;
                default: throw error("Unexpected character '" + c + "'");
                }
            }
            _tokenText = _text.substring(_tokenStart, _pos);
        }
    }

    private CompiledTree parseOr() {
        CompiledTree left = parseAnd();
        // The loop makes OR left-associative: a OR b OR c groups as (a OR b) OR c.
        while (_tokenType == OR) {
            left = logical(left, true);
        }
        return left;
    }

    private CompiledTree parseAnd() {
        CompiledTree left = parseNot();
        while (_tokenType == AND) {
            left = logical(left, false);
        }
        return left;
    }

    private CompiledTree logical(CompiledTree left, boolean or) {
        // Saved before operator() moves past the operator, so a type error points at the operator
        // rather than the right operand.
        final int start = _tokenStart;
        final CompiledTree node = operator(ParseTreeType.BOOL);
        // OR reads its right operand with parseAnd, and AND reads its right operand with parseNot.
        // So "a OR b AND c" groups as a OR (b AND c).
        final CompiledTree right = or ? parseAnd() : parseNot();
        checkBoolean(node, left, start);
        checkBoolean(node, right, start);
        node.getChildren().add(left);
        node.getChildren().add(right);
        return node;
    }

    private CompiledTree parseNot() {
        // NOT recurses, so NOT NOT x is allowed. Its operand is a whole comparison, so NOT a = b
        // means NOT (a = b).
        if (_tokenType == NOT) {
            final int start = _tokenStart;
            final CompiledTree node = operator(ParseTreeType.BOOL);
            final CompiledTree operand = parseNot();
            checkBoolean(node, operand, start);
            node.getChildren().add(operand);
            return node;
        }
        return parseComparison();
    }

    private CompiledTree parseComparison() {
        final CompiledTree left = parseAdditive();
        // This relies on EQ to LE being consecutive, 36 to 41. Only one comparison is taken, so in
        // "1 < 2 < 3" the second "<" is left over and compile reports it as unexpected.
        if (_tokenType < EQ || _tokenType > LE) {
            return left;
        }
        final int start = _tokenStart;
        final CompiledTree node = operator(ParseTreeType.BOOL);
        final CompiledTree right = parseAdditive();
        final ParseTreeType lt = left.getDataType();
        final ParseTreeType rt = right.getDataType();
        // INT against FLOAT sets both sides' expected type to FLOAT. STRING against INT is
        // refused. A COLUMN side has a null type and skips the check.
        if (lt != null && rt != null && lt != rt) {
            if (isNumeric(lt) && isNumeric(rt)) {
                // INT is widened to FLOAT against FLOAT
                left.setExpectedType(ParseTreeType.FLOAT);
                right.setExpectedType(ParseTreeType.FLOAT);
            } else {
                // The right operand has moved _tokenStart, so it is reset to the operator for the
                // message.
                _tokenStart = start;
                throw error("Operator " + node.getText() + " compares " + lt + " with " + rt);
            }
        }
        node.getChildren().add(left);
        node.getChildren().add(right);
        return node;
    }

    private CompiledTree parseAdditive() {
        CompiledTree left = parseTerm();
        // The right side comes from parseTerm, so 1 + 2 * 3 groups as 1 + (2 * 3).
        while (_tokenType == PLUS || _tokenType == MINUS) {
            left = arithmetic(left, true);
        }
        return left;
    }

    private CompiledTree parseTerm() {
        CompiledTree left = parsePrimary();
        while (_tokenType == MULT || _tokenType == DIV) {
            left = arithmetic(left, false);
        }
        return left;
    }

    private CompiledTree arithmetic(CompiledTree left, boolean additive) {
        final int start = _tokenStart;
        // The node starts untyped and gets a type only if both operand types are known below.
        final CompiledTree node = operator(null);
        final CompiledTree right = additive ? parseTerm() : parsePrimary();
        for (CompiledTree operand : new CompiledTree[] { left, right }) {
            if (operand.getDataType() != null && !isNumeric(operand.getDataType())) {
                _tokenStart = start;
                throw error("Operator " + node.getText() + " takes INT or FLOAT operands, not " + operand.getDataType());
            }
        }
        if (left.getDataType() != null && right.getDataType() != null) {
            // INT with INT stays INT, including division, and any FLOAT operand makes FLOAT. With
            // a column operand the node keeps a null type.
            node.setDataType(left.getDataType() == ParseTreeType.INT && right.getDataType() == ParseTreeType.INT
                    ? ParseTreeType.INT : ParseTreeType.FLOAT);
        }
        node.getChildren().add(left);
        node.getChildren().add(right);
        return node;
    }

    private CompiledTree parsePrimary() {
        final CompiledTree node;
        switch (_tokenType) {
        case INT_LITERAL:
            node = operator(ParseTreeType.INT);
            break;
        case FLOAT_LITERAL:
            node = operator(ParseTreeType.FLOAT);
            break;
        case STRING_LITERAL:
            node = operator(ParseTreeType.STRING);
            break;
        case TRUE:
        case FALSE:
            node = operator(ParseTreeType.BOOL);
            break;
        case MINUS:
            // a minus before a number is the number's sign
            next();
            if (_tokenType != INT_LITERAL && _tokenType != FLOAT_LITERAL) {
                throw error("Expected a number after '-' but found \"" + _tokenText + "\"");
            }
            // The sign goes into the token text, and the recursion then builds the literal node
            // from it.
            _tokenText = "-" + _tokenText;
            return parsePrimary();
        case VARIABLE:
            // A declared variable wins over a table column of the same name.
            final ParseTreeType declared = _context.getSymbolTable().lookup(_tokenText);
            if (declared != null) {
                node = operator(declared);
            } else if (_context.isWhereClauseMode()) {
                // Built directly instead of through operator() so the node gets type COLUMN
                // instead of the scanned VARIABLE.
                node = new CompiledTree(COLUMN, _tokenText, null);
                next();
            } else {
                throw error("Unknown variable \"" + _tokenText + "\"");
            }
            break;
        case LPAREN:
            next();
            // Parentheses restart at the loosest level and add no node of their own; the inner
            // node is only marked.
            node = parseOr();
            if (_tokenType != RPAREN) {
                throw error("Expected ')' but found \"" + _tokenText + "\"");
            }
            next();
            node.setParenthesized();
            break;
        default:
            throw error("Expected a value but found \"" + _tokenText + "\"");
        }
        return node;
    }

    /**
     * Makes a node of the current token and moves past it.
     */
    private CompiledTree operator(ParseTreeType dataType) {
        // Takes the type and text of the current token, then advances, so callers must read any
        // token data they need before calling this.
        final CompiledTree node = new CompiledTree(_tokenType, _tokenText, dataType);
        next();
        return node;
    }

    private void checkBoolean(CompiledTree operator, CompiledTree operand, int start) {
        // A null type, from a column or arithmetic on one, is accepted as a possible BOOL.
        if (operand.getDataType() != null && operand.getDataType() != ParseTreeType.BOOL) {
            _tokenStart = start;
            throw error("Operator " + operator.getText() + " takes BOOL operands, not " + operand.getDataType());
        }
    }

    private static boolean isNumeric(ParseTreeType type) {
        return type == ParseTreeType.INT || type == ParseTreeType.FLOAT;
    }
}
