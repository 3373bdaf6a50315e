/*
 * Runs the batch driver end to end. The driver reads input rows from an H2 table and sends each
 * row through a deployed flow via its event. It writes a result row per input and statistics rows
 * to output tables, then reports the job's state. A local HTTP server records whatever the driver
 * posts to the monitor URL. The cache, flow, event and driver are set up once. Each test recreates
 * the three tables and clears the recorded posts, then checks output rows, statistics, status
 * counts and posts.
 */
package com.ralnoro.rtdm.implementation.batch;

import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.h2;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.library;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.resource;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.analytics.ph.common.jaxb.BatchJobStateType;
import com.ralnoro.analytics.ph.common.jaxb.BatchRecordingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchThreadingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchTimeZoneOverride;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;
import com.ralnoro.analytics.ph.common.jaxb.EventDefinition;
import com.ralnoro.analytics.ph.common.jaxb.EventVariableToProcessVariableMapType;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;
import com.ralnoro.analytics.ph.common.jaxb.MessageDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.NodeType;
import com.ralnoro.analytics.ph.common.jaxb.ParameterDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.VariableDefinitionType;
import com.ralnoro.rtdm.batch.BatchStatus;
import com.ralnoro.rtdm.implementation.Engine;
import com.ralnoro.rtdm.implementation.RTDMObjectFactory;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineBatchDriverTest {

    private final Cache _cache = new Cache();
    /**
     * Written from the HTTP server's handler thread and read by the test thread, hence a
     * thread-safe list.
     */
    private final List<String> _posts = new CopyOnWriteArrayList<String>();
    private HttpServer _monitor;
    private String _monitorURL;
    private EngineBatchDriver _driver;

    private static EventVariableToProcessVariableMapType map(String caller, String callee) {
        final EventVariableToProcessVariableMapType mapping = new EventVariableToProcessVariableMapType();
        mapping.setCaller(caller);
        mapping.setCallee(callee);
        return mapping;
    }

    private static VariableDefinitionType variable(String name, DataTypes type) {
        final VariableDefinitionType variable = new VariableDefinitionType();
        variable.setName(name);
        variable.setType(type);
        return variable;
    }

    private static ParameterDefinitionType parameter(String name, DataTypes type) {
        final ParameterDefinitionType parameter = new ParameterDefinitionType();
        parameter.setName(name);
        parameter.setType(type);
        return parameter;
    }

    private static NodeType node(String name, String activity, String method) {
        final NodeType node = new NodeType();
        node.setName(name);
        node.setActivityName(activity);
        node.setMethodName(method);
        return node;
    }

    @BeforeAll
    void start() throws Exception {
        // Port 0 picks a free port, which is read back below to build the URL.
        _monitor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _monitor.createContext("/monitor", exchange -> {
            _posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        _monitor.start();
        _monitorURL = "http://127.0.0.1:" + _monitor.getAddress().getPort() + "/monitor";

        // Creates the schema that the library below maps to.
        sql("batch", "create schema if not exists APP");
        _cache.addResource(resource("db", h2("batch")));
        _cache.addResource(library("lib", "APP", "db"));

        final FlowDefinition flow = new FlowDefinition();
        flow.setName("scoreFlow");
        flow.getProcessVariables().add(variable("amt", DataTypes.FLOAT));
        flow.getProcessVariables().add(variable("q", DataTypes.INT));
        flow.getProcessVariables().add(variable("at", DataTypes.DATETIME));
        flow.getProcessVariables().add(variable("note", DataTypes.STRING));
        // Request mappings carry input columns into process variables, and reply mappings carry
        // variables back out to output columns, so score echoes amount and quantity echoes qty.
        flow.getRequestMappings().add(map("amount", "amt"));
        flow.getRequestMappings().add(map("qty", "q"));
        flow.getRequestMappings().add(map("placed", "at"));
        flow.getRequestMappings().add(map("note", "note"));
        flow.getReplyMappings().add(map("score", "amt"));
        flow.getReplyMappings().add(map("quantity", "q"));
        flow.getReplyMappings().add(map("placed_at", "at"));
        // Each node's hits appear in STATS and in getNodeCounts under the node name.
        flow.getNodes().add(node("start", "Start", "begin"));
        flow.getNodes().add(node("decide", "Rules", "evaluate"));
        final EventDefinition event = new EventDefinition();
        event.setName("score");
        event.setReplyMessage(new MessageDefinitionType());
        // The reply's variables match the output columns score, quantity and placed_at.
        event.getReplyMessage().getVariables().add(parameter("score", DataTypes.FLOAT));
        event.getReplyMessage().getVariables().add(parameter("quantity", DataTypes.INT));
        event.getReplyMessage().getVariables().add(parameter("placed_at", DataTypes.DATETIME));
        _cache.deployFlow(flow, event);
        _driver = new EngineBatchDriver(new Engine(new RTDMObjectFactory(_cache)));
    }

    @AfterAll
    void stop() {
        _monitor.stop(0);
        _cache.release();
    }

    @BeforeEach
    void createTables() throws Exception {
        // Row b carries a zone id that names no zone, and rows b and c hold nulls, so both null
        // handling and per-row failure can be checked.
        sql("batch", "drop table if exists APP.IN_TX, APP.OUT_RES, APP.STATS;"
                + "create table APP.IN_TX (correlation_id varchar(10), amount double, qty bigint, placed timestamp, tz varchar(20));"
                + "insert into APP.IN_TX values ('a', 1.5, 1, '2026-01-02 03:04:05', 'Europe/Paris'),"
                + " ('b', null, 2, null, 'No/Such_Zone'), ('c', 3.5, null, null, null);"
                + "create table APP.OUT_RES (batch_job_id varchar(10), correlation_id varchar(10), status_cd varchar(10),"
                + " score double, quantity bigint, placed_at timestamp);"
                + "create table APP.STATS (batch_job_id varchar(10), flow_node_nm varchar(20), activity_nm varchar(20),"
                + " method_nm varchar(20), entity_type_nm varchar(20), hits_cnt bigint, average_latency_ms_value double,"
                + " timestamp_dttm timestamp)");
        // Without this, posts from an earlier test would leak into this test's assertions.
        _posts.clear();
    }

    /**
     * Joins each row's columns with single spaces. A SQL null prints as the word null, because
     * StringBuilder appends a null String that way.
     */
    private static List<String> rows(String query) throws Exception {
        final List<String> rows = new ArrayList<String>();
        try (Connection conn = DriverManager.getConnection(h2("batch"), "sa", "");
                ResultSet rs = conn.createStatement().executeQuery(query)) {
            while (rs.next()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i == 1 ? "" : " ").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Input, output and statistics tables are fixed to IN_TX, OUT_RES and STATS, run
     * single-threaded. Each test varies only the job id, monitor, event, input library, recording
     * mode and zone override.
     */
    private void run(long jobId, String monitorURL, String event, String inLibrary, BatchRecordingType recording,
            BatchTimeZoneOverride timeZone, String timeZoneColumnOrId) {
        _driver.batchRun(jobId, monitorURL, event, inLibrary, "IN_TX", "lib", "OUT_RES", "lib", "STATS", recording,
                BatchThreadingType.SINGLE_THREADED, timeZone, timeZoneColumnOrId);
    }

    @Test
    void runsTheFlowPerRowAndWritesResultsAndStatistics() throws Exception {
        run(7, _monitorURL, "score", "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.NONE, null);

        // Job 7 writes one OK row per input; null inputs come back as null outputs instead of
        // failing.
        assertEquals(List.of("7 a OK 1.5 1 2026-01-02 03:04:05", "7 b OK null 2 null", "7 c OK 3.5 null null"),
                rows("select * from APP.OUT_RES order by correlation_id"));
        // The two node rows and the event row each count 3 hits, plus a flow row whose entity type
        // is FLOW LATENCY (ms) with 0 in hits_cnt.
        assertEquals(List.of("7 decide Rules evaluate FLOW 3", "7 score N/A N/A EVENT 3", "7 scoreFlow N/A N/A FLOW LATENCY (ms) 0",
                "7 start Start begin FLOW 3"), rows("select batch_job_id, flow_node_nm, activity_nm, method_nm,"
                        + " entity_type_nm, hits_cnt from APP.STATS order by flow_node_nm"));
        final BatchStatus status = _driver.getBatchStatus(7);
        assertEquals(BatchJobStateType.COMPLETE, status.getState());
        assertEquals(3, status.getTotalCount());
        assertEquals(3, status.getCompletedCount());
        assertEquals(0, status.getErrorCount());
        assertEquals(Map.of("score", 3L), status.getEventCounts());
        assertEquals(Map.of("start", 3L, "decide", 3L), status.getNodeCounts());
        // The monitor receives one post, whose body is the job id.
        assertEquals(List.of("7"), _posts);
        // A job id that never ran reports NOT_LOADED.
        assertEquals(BatchJobStateType.NOT_LOADED, _driver.getBatchStatus(8).getState());
    }

    @Test
    void overwriteEmptiesTheOutputTablesFirst() throws Exception {
        // Seeds rows from an older job so that OVERWRITE can be seen clearing them.
        sql("batch", "insert into APP.OUT_RES (batch_job_id) values ('old'); insert into APP.STATS (batch_job_id) values ('old')");
        run(8, null, "score", "lib", BatchRecordingType.OVERWRITE, BatchTimeZoneOverride.NONE, null);
        // Only job 8 remains, with 3 result rows and 4 statistics rows.
        assertEquals(List.of("8 3"), rows("select batch_job_id, count(*) from APP.OUT_RES group by batch_job_id"));
        assertEquals(List.of("8 4"), rows("select batch_job_id, count(*) from APP.STATS group by batch_job_id"));
        // A null monitor URL means nothing is posted.
        assertEquals(List.of(), _posts);
    }

    @Test
    void columnTimeZoneReachesTheEventAndAFailedFlowWritesAnErrorRow() throws Exception {
        run(9, null, "score", "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.COLUMN, "tz");
        // Row b's unknown zone fails its flow and gives an ERROR row with nulls. Row c, with a
        // null zone, still succeeds, and row a keeps its placed value.
        assertEquals(List.of("a OK 1.5 1 2026-01-02 03:04:05", "b ERROR null null null", "c OK 3.5 null null"),
                rows("select correlation_id, status_cd, score, quantity, placed_at from APP.OUT_RES order by correlation_id"));
        final BatchStatus status = _driver.getBatchStatus(9);
        assertEquals(BatchJobStateType.COMPLETE, status.getState());
        assertEquals(1, status.getErrorCount());
        // The completed count of 3 includes the failed row, which is also counted under errors.
        assertEquals(3, status.getCompletedCount());
    }

    @Test
    void endsInAFatalStatusOnBadArguments() throws Exception {
        // A null event name fails the job, yet the monitor is still notified.
        run(10, _monitorURL, null, "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.NONE, null);
        assertEquals(BatchJobStateType.FAILED, _driver.getBatchStatus(10).getState());
        assertEquals(List.of("10"), _posts);
        // Job id 0 leaves no status behind and stays NOT_LOADED.
        run(0, null, "score", "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.NONE, null);
        assertEquals(BatchJobStateType.NOT_LOADED, _driver.getBatchStatus(0).getState());
        run(11, null, "score", "nolib", BatchRecordingType.APPEND, BatchTimeZoneOverride.NONE, null);
        assertEquals(BatchJobStateType.FAILED, _driver.getBatchStatus(11).getState());
        run(12, null, "noevent", "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.NONE, null);
        assertEquals(BatchJobStateType.FAILED, _driver.getBatchStatus(12).getState());
        assertEquals("Fatal error", _driver.getBatchStatus(12).getErrorMessage());
        // The GLOBAL override with no zone id also fails the job.
        run(13, null, "score", "lib", BatchRecordingType.APPEND, BatchTimeZoneOverride.GLOBAL, null);
        assertEquals(BatchJobStateType.FAILED, _driver.getBatchStatus(13).getState());
        // None of these jobs wrote a result row.
        assertEquals(List.of(), rows("select * from APP.OUT_RES"));
    }
}
