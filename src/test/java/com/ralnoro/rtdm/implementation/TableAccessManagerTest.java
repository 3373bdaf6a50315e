/*
 * Tests the table access manager against an in-memory H2 database, reached through a cached JDBC
 * resource and a library that maps the APP schema onto it. Each test starts from the same three
 * ORDERS rows. Where clauses with bound variables are evaluated through the shared activity
 * context, and results are read into RTDM tables whose columns choose what is loaded. Further
 * cases cover the SQL text a where clause becomes, inserts with date handling in the manager's
 * zone, updates, deletes, passthrough statements, statement closing in the loader, failures on bad
 * input, and failover across connection URLs.
 */
package com.ralnoro.rtdm.implementation;

import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.h2;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.library;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.resource;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.exp.ParseTreeType;
import com.ralnoro.analytics.ph.common.exp.SymbolTable;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.cache.CacheFactory;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TableAccessManagerTest {

    private final CacheFactory _cacheFactory = new CacheFactory();
    private final Cache _cache = _cacheFactory.getCache();
    private final Map<String, Object> _values = new HashMap<String, Object>();
    private ActivityExecutionContext _context;
    private TableAccessManager _manager;

    static Calendar utc(long millis) {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return cal;
    }

    @BeforeAll
    void startResources() {
        _cache.addResource(resource("db", h2("tam")));
        _cache.addResource(library("lib", "APP", "db"));
        final SymbolTable symbols = new SymbolTable();
        symbols.declare("limit", ParseTreeType.FLOAT);
        symbols.declare("status", ParseTreeType.STRING);
        symbols.declare("id", ParseTreeType.INT);
        // These are the names usable as variables in where clauses; their values come from
        // _values, which each test fills.
        _context = new ActivityExecutionContext(new RTDMObjectFactory(_cache), symbols, _values);
        // The zone given here shapes how DATETIME values are written, which the insert test
        // checks.
        _manager = new TableAccessManager(_cacheFactory, "America/New_York");
    }

    @AfterAll
    void release() {
        _cache.release();
    }

    @BeforeEach
    void createTables() throws Exception {
        // Dropping all objects first resets the shared in-memory database, so row counts and ids
        // stay the same from test to test.
        sql("tam", "drop all objects; create schema APP;"
                + "create table APP.ORDERS (ID bigint, STATUS varchar(10), AMOUNT double, PLACED timestamp, PAID boolean);"
                + "insert into APP.ORDERS values (1, 'OPEN', 50, null, false), (2, 'OPEN', 10, null, false),"
                + " (3, 'CLOSED', 70, null, true)");
        // Clears variables that an earlier test bound.
        _values.clear();
    }

    private RTDMTable orders() {
        // Column order matches the database table. ids and firstRow read by position, with ID at
        // index 0.
        final RTDMTable table = new RTDMTable();
        table.columnAdd("ID", DataTypes.INT);
        table.columnAdd("STATUS", DataTypes.STRING);
        table.columnAdd("AMOUNT", DataTypes.FLOAT);
        table.columnAdd("PLACED", DataTypes.DATETIME);
        table.columnAdd("PAID", DataTypes.BOOLEAN);
        return table;
    }

    private RTDMTable select(String where) {
        final RTDMTable result = orders();
        // The result table is filled in place, and its columns decide which database columns are
        // read.
        _manager.select(_context, "db", "lib", "ORDERS", result, where);
        return result;
    }

    private static List<Object> ids(RTDMTable table) {
        final List<Object> ids = new ArrayList<Object>();
        final RTDMTable.Cursor cursor = table.cursor();
        // first and next each report whether a row is current, so an empty table adds nothing.
        for (boolean ok = cursor.first(); ok; ok = cursor.next()) {
            ids.add(cursor.current().columnDataGet().get(0));
        }
        return ids;
    }

    private static List<Object> firstRow(RTDMTable table) {
        final RTDMTable.Cursor cursor = table.cursor();
        // Assumes at least one row; it is called only where a match is expected.
        cursor.first();
        return cursor.current().columnDataGet();
    }

    /**
     * Builds a one-column, one-row table, used as the value row for updates, increments and
     * passthrough parameters.
     */
    private static RTDMTable oneRow(String column, DataTypes type, Object value) {
        final RTDMTable table = new RTDMTable();
        table.columnAdd(column, type);
        table.rowAdd().columnDataSet(0, value, true);
        return table;
    }

    @Test
    void selectsRowsByAWhereClauseWithVariablesAndLiterals() {
        _values.put("limit", 20.0);
        // limit * 2 gives 40.0. Only row 1 has AMOUNT above 40 and STATUS OPEN, since row 2 holds
        // 10 and row 3 is CLOSED.
        final RTDMTable result = select("AMOUNT > limit * 2 AND STATUS = 'OPEN'");
        assertEquals(List.of(1L), ids(result));
        // The unset PLACED column reads back as null, and PAID reads back as the boolean false.
        assertEquals(java.util.Arrays.asList(1L, "OPEN", 50.0, null, false), firstRow(result));
        // A null where clause selects every row.
        assertEquals(List.of(1L, 2L, 3L), ids(select(null)));
        // Rows 1 and 2 are OPEN with positive amounts, so only row 3, which is CLOSED and paid,
        // passes.
        assertEquals(List.of(3L), ids(select("(STATUS = 'CLOSED' OR AMOUNT < 0) AND NOT PAID = FALSE")));
    }

    @Test
    void whereClauseBecomesParameterizedSql() {
        _values.put("limit", 20.0);
        final WhereClauseJDBC where = new WhereClauseJDBC(_context, "ORDERS",
                "AMOUNT > limit * 2 AND STATUS = 'OPEN' OR (ID + 1 = 3 AND NOT PAID = TRUE)");
        // Column names stay in the text, while each literal and each variable expression becomes a
        // placeholder; limit * 2 collapses into one parameter.
        assertEquals("AMOUNT > ? AND STATUS = ? OR (ID + ? = ? AND NOT PAID = ?)", where.getParameterizedStatement());
        final List<Object> values = new ArrayList<Object>();
        final List<DataTypes> types = new ArrayList<DataTypes>();
        // Parameters are evaluated against the symbol table the clause was compiled with, so they
        // follow the current _values.
        for (WhereClauseRTDM.Value value : where.evaluateParameters(
                new com.ralnoro.analytics.ph.common.exp.exec.ParseTreeExecutionContext(
                        where.getCompileContext().getSymbolTable(), _values, null))) {
            values.add(value._value);
            types.add(value._rtdmType);
        }
        // Values and types line up with the placeholders in order: 40.0 from 20.0 * 2, and the
        // integer literals as INT.
        assertEquals(List.of(40.0, "OPEN", 1L, 3L, true), values);
        assertEquals(List.of(DataTypes.FLOAT, DataTypes.STRING, DataTypes.INT, DataTypes.INT, DataTypes.BOOLEAN), types);
    }

    @Test
    void insertsByBothOverloadsWritingDatesInTheManagersZone() throws Exception {
        final RTDMTable rows = orders();
        // Ids 10 and 11 get only STATUS and PLACED; AMOUNT and PAID are left unset.
        for (long id = 10; id < 12; id++) {
            final RTDMTable.Row row = rows.rowAdd();
            row.columnDataSet(0, id, true);
            row.columnDataSet(1, "NEW", true);
            row.columnDataSet(3, utc(1_767_323_045_000L), true);
        }
        assertEquals(2, _manager.insert(_context, "db", "lib", "ORDERS", rows));
        // The second overload takes the object factory and no library, so the table name carries
        // the schema itself.
        assertEquals(1, _manager.insert(_context.getRTDMObjectFactory(), "db", null, "APP.ORDERS", oneRow("ID", DataTypes.INT, 12L)));

        final RTDMTable result = select("STATUS = 'NEW'");
        assertEquals(List.of(10L, 11L), ids(result));
        final List<Object> row = firstRow(result);
        // The instant comes back unchanged after the round trip.
        assertEquals(1_767_323_045_000L, ((Calendar) row.get(3)).getTimeInMillis());
        // AMOUNT was never set and reads back null.
        assertNull(row.get(2));
        try (Connection conn = DriverManager.getConnection(h2("tam"), "sa", "");
                ResultSet rs = conn.createStatement().executeQuery("select cast(PLACED as varchar) from APP.ORDERS where ID = 10")) {
            rs.next();
            // The raw column text is checked against a fixed wall-clock string, which pins the
            // local time that the manager's zone wrote into the column.
            assertEquals("2026-01-01 22:04:05", rs.getString(1));
        }
        assertEquals(List.of(12L), ids(select("ID = 12")));
    }

    @Test
    void updatesWithUpdateAndIncrementTables() {
        _values.put("id", 2L);
        // The first table sets STATUS outright and the second adds to AMOUNT, so row 2 goes from
        // 10 to 15.5. In the where clause, ID names the column and id names the variable bound to
        // 2.
        final int changed = _manager.update(_context, "db", "lib", "ORDERS", oneRow("STATUS", DataTypes.STRING, "PAID"),
                oneRow("AMOUNT", DataTypes.FLOAT, 5.5), "ID = id");
        assertEquals(1, changed);
        final RTDMTable result = select("ID = id");
        assertEquals(List.of(2L, "PAID", 15.5), firstRow(result).subList(0, 3));
    }

    @Test
    void deletesRowsByAWhereClauseWithAVariable() {
        _values.put("status", "OPEN");
        // Rows 1 and 2 are OPEN and are removed, leaving row 3.
        assertEquals(2, _manager.delete(_context, "db", "lib", "ORDERS", "STATUS = status"));
        assertEquals(List.of(3L), ids(select(null)));
    }

    @Test
    void runsPassthroughStatements() {
        final RTDMTable result = new RTDMTable();
        // The ? is bound from the AMOUNT column of the one-row table. The amounts above 20 are 50
        // and 70, giving ids 1 and 3.
        _manager.selectPassthrough(_context, "db", "lib", "select ID, STATUS from APP.ORDERS where AMOUNT > ? order by ID",
                oneRow("AMOUNT", DataTypes.FLOAT, 20.0), result);
        // The empty result table takes its column names and types from the query's result set.
        assertEquals("ID", result.columnGet(0).getName());
        assertEquals(DataTypes.INT, result.columnGet(0).getType());
        assertEquals(DataTypes.STRING, result.columnGet(1).getType());
        assertEquals(List.of(1L, 3L), ids(result));

        final RTDMTable newRow = new RTDMTable();
        newRow.columnAdd("ID", DataTypes.INT);
        newRow.columnAdd("STATUS", DataTypes.STRING);
        final RTDMTable.Row row = newRow.rowAdd();
        row.columnDataSet(0, 4L, true);
        row.columnDataSet(1, "OPEN", true);
        assertEquals(1, _manager.insertPassthrough(_context, "db", null, "insert into APP.ORDERS (ID, STATUS) values (?, ?)", newRow));
        // Rows 1 and 2 plus the new row 4 are OPEN, so three rows change. Deleting row 4 then
        // leaves ids 1 to 3, all paid.
        assertEquals(3, _manager.updatePassthrough(_context, "db", null, "update APP.ORDERS set PAID = ? where STATUS = 'OPEN'",
                oneRow("PAID", DataTypes.BOOLEAN, true)));
        assertEquals(1, _manager.deletePassthrough(_context, "db", null, "delete from APP.ORDERS where ID = ?",
                oneRow("ID", DataTypes.INT, 4L)));
        assertEquals(List.of(1L, 2L, 3L), ids(select("PAID = TRUE")));
    }

    @Test
    void selectsCloseTheirStatements() throws Exception {
        final List<Statement> prepared = new ArrayList<Statement>();
        try (Connection raw = DriverManager.getConnection(h2("tam"), "sa", "")) {
            // The proxy passes each call to the real connection and keeps every Statement it hands
            // out, so the test can check afterwards that the loader closed them.
            final Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                        final Object result = method.invoke(raw, args);
                        if (result instanceof Statement) {
                            prepared.add((Statement) result);
                        }
                        return result;
                    });
            final TableCacheJDBCLoader loader = new TableCacheJDBCLoader(TimeZone.getTimeZone("UTC"));
            loader.select(conn, "APP", "ORDERS", orders(), null, null, null);
            loader.selectPassthrough(conn, "select ID from APP.ORDERS", null, new RTDMTable());
            // Expects exactly one statement per loader call.
            assertEquals(2, prepared.size());
            for (Statement stm : prepared) {
                assertTrue(stm.isClosed());
            }
        }
    }

    @Test
    void failsOnAnUnknownResourceOrAWhereClauseThatDoesNotCompile() {
        assertThrows(RTDMException.class, () -> _manager.select(_context, "nosuch", null, "ORDERS", orders(), null));
        // lib is a library, not a connection resource, so naming it as the resource fails.
        assertThrows(RTDMException.class, () -> _manager.select(_context, "lib", null, "ORDERS", orders(), null));
        assertThrows(RTDMException.class, () -> select("AMOUNT > 'x' +"));
        assertThrows(RTDMException.class, () -> _manager.delete(_context, "db", "lib", "ORDERS", "STATUS = = 1"));
        // An unknown column is rejected, as well as bad syntax.
        assertThrows(RTDMException.class, () -> select("NOSUCHCOLUMN = 1"));
    }

    @Test
    void retriesABrokenConnectionOnTheNextUrl() throws Exception {
        sql("first", "drop all objects; create table T (ID bigint); insert into T values (1)");
        sql("second", "drop all objects; create table T (ID bigint); insert into T values (2)");
        final Cache cache = new Cache();
        try {
            // Two URLs separated by a space. IFEXISTS=TRUE makes the first URL fail once its
            // database is gone, instead of creating an empty one.
            cache.addResource(resource("twice", "jdbc:h2:mem:first;IFEXISTS=TRUE " + h2("second")));
            final ActivityExecutionContext context = new ActivityExecutionContext(new RTDMObjectFactory(cache),
                    new SymbolTable(), _values);
            final RTDMTable first = new RTDMTable();
            first.columnAdd("ID", DataTypes.INT);
            new TableAccessManager(cache).select(context, "twice", null, "T", first, null);
            // While the first database is up, its row 1 is read.
            assertEquals(List.of(1L), ids(first));

            // Shutting down the first in-memory database breaks that URL, so the next select has
            // to reach the second and read 2.
            sql("first", "shutdown");
            final RTDMTable retried = new RTDMTable();
            retried.columnAdd("ID", DataTypes.INT);
            new TableAccessManager(cache).select(context, "twice", null, "T", retried, null);
            assertEquals(List.of(2L), ids(retried));
        } finally {
            cache.release();
        }
    }
}
