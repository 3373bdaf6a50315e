/*
 * Builds an in-memory H2 database with schema SHOP and tables ORDERS and RESULTS. It then
 * registers a JDBC connection resource and a library resource for that schema in a cache, which
 * the object factory, the table access manager and the batch engine all read from. Three order
 * rows are inserted and read back through a where clause that uses a variable from the execution
 * context. A flow for event "score" is deployed into the same cache, and the batch driver runs it
 * over ORDERS into RESULTS before the results and status are printed. Resources must be in the
 * cache before any table call, and the flow must be deployed before the batch run.
 */
package com.ralnoro.example;

import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.exp.ParseTreeType;
import com.ralnoro.analytics.ph.common.exp.SymbolTable;
import com.ralnoro.analytics.ph.common.jaxb.BatchRecordingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchThreadingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchTimeZoneOverride;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.analytics.ph.common.jaxb.EventDefinition;
import com.ralnoro.analytics.ph.common.jaxb.EventVariableToProcessVariableMapType;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionDetailsType;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.JDBCLibraryResource;
import com.ralnoro.analytics.ph.common.jaxb.MessageDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.NodeType;
import com.ralnoro.analytics.ph.common.jaxb.ParameterDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceTypes;
import com.ralnoro.analytics.ph.common.jaxb.VariableDefinitionType;
import com.ralnoro.rtdm.batch.BatchStatus;
import com.ralnoro.rtdm.implementation.Engine;
import com.ralnoro.rtdm.implementation.RTDMObjectFactory;
import com.ralnoro.rtdm.implementation.TableAccessManager;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.rtdm.implementation.batch.EngineBatchDriver;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.cache.CacheFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

/**
 * The library's way in, on an H2 database that it creates: resources in the cache, rows inserted
 * and selected with a where clause, and a batch run of one deployed flow over the same table.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Without it, the schema made in the try block would be gone once that connection is
        // closed.
        final String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            // H2 runs the three semicolon-separated statements in one execute. The passthrough
            // query near the end reads CORRELATION_ID, STATUS_CD and SCORE from RESULTS.
            conn.createStatement().execute("create schema SHOP;"
                    + "create table SHOP.ORDERS (CORRELATION_ID varchar(10), AMOUNT double);"
                    + "create table SHOP.RESULTS (BATCH_JOB_ID varchar(10), CORRELATION_ID varchar(10), STATUS_CD varchar(10), SCORE double)");
        }

        // A JDBC connection resource, which starts its pool, and a library resource over it.
        final CacheFactory cacheFactory = new CacheFactory();
        final Cache cache = cacheFactory.getCache();
        final JDBCConnectionResource connection = new JDBCConnectionResource();
        connection.setName("shopDb");
        connection.setType(SystemResourceTypes.JDBC_CONNECTION_RESOURCE);
        connection.setDetails(new JDBCConnectionDetailsType());
        connection.getDetails().setDriverClassName("org.h2.Driver");
        connection.getDetails().setServerURL(url);
        connection.getDetails().setUser("sa");
        connection.getDetails().setPassword("");
        // Later calls find this resource by its name, "shopDb".
        cache.addResource(connection);
        final JDBCLibraryResource library = new JDBCLibraryResource();
        library.setName("shop");
        library.setType(SystemResourceTypes.LIBRARY_RESOURCE);
        // The library is named "shop", but it points at the schema created above as "SHOP". Table
        // calls pass the library name.
        library.setLibraryName("SHOP");
        // Links the library to the connection by name, so this string must match the name set on
        // the connection.
        library.setJDBCConnectionResourceName("shopDb");
        cache.addResource(library);

        // Insert three orders, then select those above a minimum held in a variable.
        final RTDMObjectFactory objects = new RTDMObjectFactory(cache);
        final SymbolTable symbols = new SymbolTable();
        // Declaring minimum lets the expression compiler type it as FLOAT. AMOUNT is left
        // undeclared, which the compiler accepts only in where-clause mode, where an undeclared
        // name becomes a column.
        symbols.declare("minimum", ParseTreeType.FLOAT);
        // The value 20.0 is a Double, the Java type RTDMTable uses for FLOAT, so it agrees with
        // the declared type.
        final ActivityExecutionContext context = new ActivityExecutionContext(objects, symbols, Map.of("minimum", 20.0));
        final TableAccessManager tables = new TableAccessManager(cacheFactory, "UTC");
        final RTDMTable orders = new RTDMTable();
        // Values are set by column index below, so this order fixes index 0 as CORRELATION_ID and
        // 1 as AMOUNT.
        orders.columnAdd("CORRELATION_ID", DataTypes.STRING);
        orders.columnAdd("AMOUNT", DataTypes.FLOAT);
        // The amounts are written as double literals so they box to Double and pass the FLOAT type
        // check. A literal such as 40 would box to Integer, and columnDataSet would refuse it.
        for (Object[] order : new Object[][] { { "o1", 12.5 }, { "o2", 40.0 }, { "o3", 75.25 } }) {
            final RTDMTable.Row row = orders.rowAdd();
            row.columnDataSet(0, order[0], true);
            row.columnDataSet(1, order[1], true);
        }
        tables.insert(context, "shopDb", "shop", "ORDERS", orders);
        // The empty table given to select declares, by its columns, the shape of the rows to read
        // back.
        final RTDMTable selected = new RTDMTable();
        selected.columnAdd("CORRELATION_ID", DataTypes.STRING);
        selected.columnAdd("AMOUNT", DataTypes.FLOAT);
        // With minimum at 20.0, the clause keeps o2 (40.0) and o3 (75.25) and drops o1 (12.5).
        tables.select(context, "shopDb", "shop", "ORDERS", selected, "AMOUNT > minimum");
        System.out.println("Orders with AMOUNT > 20: " + selected);

        // Deploy a flow for the event "score" (amount in, score out) and run it once per order.
        final FlowDefinition flow = new FlowDefinition();
        flow.setName("scoreFlow");
        final VariableDefinitionType variable = new VariableDefinitionType();
        variable.setName("amt");
        variable.setType(DataTypes.FLOAT);
        flow.getProcessVariables().add(variable);
        final EventVariableToProcessVariableMapType request = new EventVariableToProcessVariableMapType();
        // The request mapping feeds event variable amount into process variable amt. The reply
        // mapping returns amt as event variable score, so the reply carries whatever amt holds
        // after the node runs.
        request.setCaller("amount");
        request.setCallee("amt");
        flow.getRequestMappings().add(request);
        final EventVariableToProcessVariableMapType reply = new EventVariableToProcessVariableMapType();
        reply.setCaller("score");
        reply.setCallee("amt");
        flow.getReplyMappings().add(reply);
        final NodeType node = new NodeType();
        node.setName("decide");
        node.setActivityName("Rules");
        node.setMethodName("evaluate");
        flow.getNodes().add(node);
        final EventDefinition event = new EventDefinition();
        event.setName("score");
        // The reply message is set here because the lines below reach its variable list through
        // getReplyMessage.
        event.setReplyMessage(new MessageDefinitionType());
        final ParameterDefinitionType score = new ParameterDefinitionType();
        score.setName("score");
        score.setType(DataTypes.FLOAT);
        event.getReplyMessage().getVariables().add(score);
        // Pairs the flow with event "score", which the batch run below names.
        cache.deployFlow(flow, event);

        // The engine is built over the same object factory, and so over the same cache that holds
        // the deployed flow and the resources.
        final EngineBatchDriver driver = new EngineBatchDriver(new Engine(objects));
        // Job id 1 is the same id later passed to getBatchStatus. Input is library shop, table
        // ORDERS, and output is library shop, table RESULTS.
        driver.batchRun(1, null, "score", "shop", "ORDERS", "shop", "RESULTS", null, null, BatchRecordingType.OVERWRITE,
                BatchThreadingType.SINGLE_THREADED, BatchTimeZoneOverride.NONE, null);
        final RTDMTable results = new RTDMTable();
        // The SQL names schema SHOP itself, so the library argument is null and only the
        // connection name is used.
        tables.selectPassthrough(context, "shopDb", null, "select CORRELATION_ID, STATUS_CD, SCORE from SHOP.RESULTS", null, results);
        System.out.println("Batch results: " + results);
        // The status is looked up by the job id given to batchRun.
        final BatchStatus status = driver.getBatchStatus(1);
        System.out.println("Batch status: " + status.getState() + ", " + status.getCompletedCount() + " of "
                + status.getTotalCount() + " rows, " + status.getErrorCount() + " errors, node hits " + status.getNodeCounts());

        // Lets go of the cache's resources before the exit below ends the process.
        cache.release();
        // The pools' validator threads sleep between passes; end without waiting for them.
        System.exit(0);
    }
}
