/*
 * Tests the expression language end to end. Most cases declare typed variables and bind their
 * values. Then eval compiles the text against the symbol table, builds an executable tree and runs
 * it, checking the value or the exception type that comes back. The symbol table and value map are
 * instance fields, so declarations last for one test, and a value can be rebound between
 * evaluations without declaring it again. The cases cover comparisons across numbers, strings,
 * booleans, dates, times and tables, the null rules and the flag that relaxes them, integer
 * overflow, division by zero, and where error messages point in bad text.
 */
package com.ralnoro.analytics.ph.common.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.analytics.ph.RDMAssertionException;
import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.exp.exec.ExecutableTree;
import com.ralnoro.analytics.ph.common.exp.exec.ParseTreeExecutionContext;
import com.ralnoro.analytics.ph.common.exp.exec.TimeValue;
import com.ralnoro.analytics.ph.common.exp.exec.ex.IntegerOverflowEvaluationException;
import com.ralnoro.analytics.ph.common.exp.exec.ex.NullValueEvaluationException;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class ExpressionTest {

    private final SymbolTable _symbols = new SymbolTable();
    /**
     * Values are looked up by the names the symbol table declares. A name that is declared but has
     * no entry here evaluates as null, which the null-rule test relies on.
     */
    private final Map<String, Object> _values = new HashMap<String, Object>();
    /**
     * Copied into each new execution context in eval, so flipping it mid-test affects only later
     * evaluations.
     */
    private boolean _allowNullEquality = false;

    /**
     * Both halves are needed: compilation checks names and types against the symbol table, while
     * execution reads the value map.
     */
    private void set(String name, ParseTreeType type, Object value) {
        _symbols.declare(name, type);
        _values.put(name, value);
    }

    private Object eval(String expression) {
        // Each call compiles afresh and builds a new context, so a value changed in _values is
        // seen by the next eval.
        final CompiledTree compiled = ExpressionCompiler.compile(expression, new CompileContext(_symbols));
        final ExecutableTree tree = new AbstractTreeFactory().create(compiled);
        final ParseTreeExecutionContext cxt = new ParseTreeExecutionContext(_symbols, _values, Logger.getLogger(getClass()));
        cxt.setAllowNullValuedVariableEqualityComparison(_allowNullEquality);
        // A null result is returned as null rather than failing; errors raised during evaluation
        // still reach the caller.
        return ExecutableTree.execAndAllowNull(tree, cxt);
    }

    /**
     * Runs all six comparison operators on one pair. For example, 3 against 5 expects false, true,
     * false, false, true, true for =, <>, >, >=, <, <=.
     */
    private void assertAll(String lhs, String rhs, boolean eq, boolean ne, boolean gt, boolean ge, boolean lt, boolean le) {
        assertEquals(eq, eval(lhs + " = " + rhs));
        assertEquals(ne, eval(lhs + " <> " + rhs));
        assertEquals(gt, eval(lhs + " > " + rhs));
        assertEquals(ge, eval(lhs + " >= " + rhs));
        assertEquals(lt, eval(lhs + " < " + rhs));
        assertEquals(le, eval(lhs + " <= " + rhs));
    }

    @Test
    void priceTimesQuantityAgainstALimit() {
        set("price", ParseTreeType.FLOAT, 2.5);
        set("qty", ParseTreeType.INT, 4L);
        set("limit", ParseTreeType.FLOAT, 9.0);
        // 2.5 * 4 = 10.0 is above 9.0, so the result is true. After qty is rebound to 3, the
        // product 7.5 falls below the limit.
        assertEquals(true, eval("price * qty > limit"));
        _values.put("qty", 3L);
        assertEquals(false, eval("price * qty > limit"));
    }

    @Test
    void comparesNumbersStringsAndBooleans() {
        assertAll("3", "5", false, true, false, false, true, true);
        // In binary doubles, 0.1 + 0.2 differs from 0.3 in its last bit, yet equality is expected,
        // so the comparison has to absorb that rounding.
        assertAll("0.1 + 0.2", "0.3", true, false, false, true, false, true);
        set("qty", ParseTreeType.INT, 2L);
        // The INT 2 is compared as a number against the FLOAT 1.5, so it is greater.
        assertAll("qty", "1.5", false, true, true, true, false, false);
        // 'B' sorts before 'a' because code 66 is below 97, so string ordering is case-sensitive.
        assertAll("'B'", "'a'", false, true, false, false, true, true);
        // A doubled single quote escapes a quote inside a single-quoted literal, and double quotes
        // also delimit strings.
        assertEquals(true, eval("'it''s' = \"it's\""));
        set("flag", ParseTreeType.BOOL, Boolean.TRUE);
        assertEquals(true, eval("flag = TRUE"));
        assertEquals(true, eval("flag <> false"));
        // Booleans support only = and <>; ordering them is rejected.
        assertThrows(RDMAssertionException.class, () -> eval("flag > FALSE"));
    }

    @Test
    void comparesDatesTimesAndTables() {
        final GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Two calendars hold the same instant in different zones, and a third is one millisecond
        // later, so dates compare by instant rather than by local fields.
        utc.setTimeInMillis(1_700_000_000_000L);
        final GregorianCalendar paris = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        paris.setTimeInMillis(1_700_000_000_000L);
        final GregorianCalendar later = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        later.setTimeInMillis(1_700_000_000_001L);
        set("d1", ParseTreeType.DATE, utc);
        set("d2", ParseTreeType.DATE, paris);
        set("d3", ParseTreeType.DATE, later);
        assertAll("d1", "d2", true, false, false, true, false, true);
        assertAll("d3", "d1", false, true, true, true, false, false);

        set("t1", ParseTreeType.TIME, new TimeValue(9, 30, 0, 0));
        set("t2", ParseTreeType.TIME, new TimeValue(17, 0, 0, 0));
        // Times compare by time of day, so 09:30 comes before 17:00.
        assertAll("t1", "t2", false, true, false, false, true, true);

        final RTDMTable a = new RTDMTable();
        a.columnAdd("ID", DataTypes.INT);
        a.rowAdd().columnDataSet(0, 1L, true);
        final RTDMTable b = new RTDMTable();
        b.columnAdd("ID", DataTypes.INT);
        b.rowAdd().columnDataSet(0, 1L, true);
        set("ta", ParseTreeType.TABLE, a);
        set("tb", ParseTreeType.TABLE, b);
        // Two distinct tables with the same column and row compare equal, so table equality goes
        // by content.
        assertEquals(true, eval("ta = tb"));
        // One added empty row is enough to make them unequal.
        b.rowAdd();
        assertEquals(true, eval("ta <> tb"));
        assertThrows(RDMAssertionException.class, () -> eval("ta < tb"));
    }

    @Test
    void appliesTheNullRules() {
        // Declared but never put into _values, so both read as null.
        _symbols.declare("missing", ParseTreeType.INT);
        _symbols.declare("other", ParseTreeType.INT);
        set("qty", ParseTreeType.INT, 2L);
        // A null variable compared with a literal is simply unequal, giving false for = and true
        // for <>, with no exception.
        assertEquals(false, eval("missing = 5"));
        assertEquals(true, eval("5 <> missing"));
        // Without the flag, comparing a null variable with another variable, null or not, throws.
        assertThrows(NullValueEvaluationException.class, () -> eval("missing = other"));
        assertThrows(NullValueEvaluationException.class, () -> eval("missing = qty"));
        // Ordering on a null throws, here and again at the end with the flag on; arithmetic on a
        // null throws too.
        assertThrows(NullValueEvaluationException.class, () -> eval("missing > 5"));
        assertThrows(NullValueEvaluationException.class, () -> eval("missing + 1 = 5"));
        // With the flag on, two nulls are equal and a null differs from a bound value.
        _allowNullEquality = true;
        assertEquals(true, eval("missing = other"));
        assertEquals(false, eval("missing <> other"));
        assertEquals(false, eval("missing = qty"));
        assertThrows(NullValueEvaluationException.class, () -> eval("qty >= missing"));
    }

    @Test
    void computesArithmeticWithItsErrors() {
        // Integer division truncates toward zero, so -7 / 2 gives -3, not -4. A float operand
        // makes the result 3.5 instead.
        assertEquals(3L, eval("7 / 2"));
        assertEquals(-3L, eval("-7 / 2"));
        assertEquals(3.5, eval("7 / 2.0"));
        // Usual precedence gives 2 + 12 = 14, while the brackets give 5 * 4 = 20.
        assertEquals(14L, eval("2 + 3 * 4"));
        assertEquals(20L, eval("(2 + 3) * 4"));
        assertEquals(-1L, eval("2 - 3"));
        set("big", ParseTreeType.INT, Long.MAX_VALUE);
        set("small", ParseTreeType.INT, Long.MIN_VALUE + 1);
        // getKind separates the two directions. big + 1 and big * 2 go past Long.MAX_VALUE, while
        // small - 2 and big * -2 fall below Long.MIN_VALUE, and each pair expects its own kind.
        assertEquals(1, assertThrows(IntegerOverflowEvaluationException.class, () -> eval("big + 1")).getKind());
        assertEquals(2, assertThrows(IntegerOverflowEvaluationException.class, () -> eval("small - 2")).getKind());
        assertEquals(1, assertThrows(IntegerOverflowEvaluationException.class, () -> eval("big * 2")).getKind());
        assertEquals(2, assertThrows(IntegerOverflowEvaluationException.class, () -> eval("big * -2")).getKind());
        // A zero factor does not trip the overflow check.
        assertEquals(0L, eval("big * 0"));
        // Division by zero, with an integer or a float operand, raises
        // NullValueEvaluationException.
        assertThrows(NullValueEvaluationException.class, () -> eval("1 / 0"));
        assertThrows(NullValueEvaluationException.class, () -> eval("1.5 / 0"));
    }

    @Test
    void reportsWhereTheTextIsWrong() {
        set("qty", ParseTreeType.INT, 2L);
        set("name", ParseTreeType.STRING, "x");
        final RTDMException syntax = assertThrows(RTDMException.class, () -> eval("qty * (2 +"));
        // The text is ten characters long and positions count from 1, so position 11 is just past
        // its end, where the missing operand was due.
        assertTrue(syntax.getMessage().contains("position 11"), syntax.getMessage());
        assertThrows(RTDMException.class, () -> eval("qty 2"));
        assertThrows(RTDMException.class, () -> eval("'open"));
        final RTDMException unknown = assertThrows(RTDMException.class, () -> eval("qty > nosuch"));
        assertTrue(unknown.getMessage().contains("nosuch"), unknown.getMessage());
        final RTDMException types = assertThrows(RTDMException.class, () -> eval("qty + name > 1"));
        // Position 5 is the + joining the INT and the STRING.
        assertTrue(types.getMessage().contains("position 5"), types.getMessage());
        assertThrows(RTDMException.class, () -> eval("qty = name"));
        // NOT needs a boolean operand.
        assertThrows(RTDMException.class, () -> eval("NOT qty"));
    }
}
