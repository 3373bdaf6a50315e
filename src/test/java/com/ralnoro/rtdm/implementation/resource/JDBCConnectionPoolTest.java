/*
 * Exercises JDBCConnectionPool against in-memory H2 databases: building pools from a list of
 * server URLs, decrypting an encoded password, dropping and restoring a pool, refreshing through
 * the Cache by resource name or by connection type, cleanup after a connect timeout, release, and
 * rejection of JNDI metadata. Tests that own a pool keep it in _pool so the after-each hook
 * releases it. The cache and release tests build and release their own. waitFor and poolCount poll
 * for pool state that changes only after the call under test returns.
 */
package com.ralnoro.rtdm.implementation.resource;

import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.h2;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.resource;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionTarget;
import com.ralnoro.analytics.ph.common.jaxb.RefreshJDBCConnections;
import com.ralnoro.analytics.ph.common.util.RDMCipher;
import com.ralnoro.rtdm.implementation.cache.Cache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JDBCConnectionPoolTest {

    /**
     * Set only by tests whose pool the after-each hook should release; stays null otherwise.
     */
    private JDBCConnectionPool _pool;

    @AfterEach
    void release() {
        if (_pool != null) {
            _pool.release();
        }
    }

    /**
     * Polls every 100 ms until the condition holds or the deadline passes, then asserts once more
     * so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts an RTDMException as zero pools, so waitFor keeps polling while the pool has nothing
     * to hand out instead of failing at once.
     */
    private static int poolCount(JDBCConnectionPool pool) {
        try {
            return pool.getConnectionPools().size();
        } catch (RTDMException e) {
            return 0;
        }
    }

    /**
     * A null name or type leaves that selector unset, letting a test pick resources by name only,
     * by type only, or by neither.
     */
    private static RefreshJDBCConnections refresh(String name, JDBCConnectionTarget type) {
        final RefreshJDBCConnections metadata = new RefreshJDBCConnections();
        metadata.setConnectionResourceName(name);
        metadata.setType(type);
        return metadata;
    }

    @Test
    void handsOutConnectionsFromEachValidatedUrl() throws Exception {
        // The double space and the URL with no driver make three entries, and the test expects two
        // pools: the unreachable URL is left out.
        _pool = new JDBCConnectionPool(resource("pooled", h2("poolA") + "  " + h2("poolB") + " jdbc:nosuch:down"));
        final List<JDBCConnectionPool.PoolData> pools = _pool.getConnectionPools();
        assertEquals(2, pools.size());
        assertEquals(JDBCConnectionTarget.GENERAL_IO_CONNECTION, _pool.getType());
        try (Connection conn = pools.get(1).getDataSource().getConnection();
                ResultSet rs = conn.createStatement().executeQuery("select 41 + 1")) {
            rs.next();
            assertEquals(42, rs.getInt(1));
            // The open connection should count as one active connection on that pool.
            assertEquals(1, pools.get(1).getMostActive());
        }
    }

    @Test
    void decryptsAnEncodedPassword() throws Exception {
        final var metadata = resource("encoded", h2("poolSecret"));
        // The stored password is replaced by its encrypted form; the pool still opening shows it
        // decrypts before connecting.
        metadata.getDetails().setPassword(RDMCipher.encrypt(""));
        _pool = new JDBCConnectionPool(metadata);
        assertEquals(1, _pool.getConnectionPools().size());
    }

    @Test
    void resetConnectionPoolTakesAPoolOutUntilTheValidatorBringsItBack() throws Exception {
        _pool = new JDBCConnectionPool(resource("reset", h2("resetA") + " " + h2("resetB")));
        final JDBCConnectionPool.PoolData broken = _pool.getConnectionPools().get(0);
        _pool.resetConnectionPool(broken);
        final List<JDBCConnectionPool.PoolData> remaining = _pool.getConnectionPools();
        assertEquals(1, remaining.size());
        assertFalse(remaining.contains(broken));
        // Waits up to 40 seconds for the validator to restore the dropped pool, then matches it by
        // server URL.
        waitFor(() -> poolCount(_pool) == 2, 40000);
        assertTrue(_pool.getConnectionPools().stream().anyMatch(p -> p.getServerURL().equals(broken.getServerURL())));
    }

    @Test
    void cacheRefreshCommandResetsByNameOrType() throws Exception {
        final Cache cache = new Cache();
        try {
            cache.addResource(resource("refreshed", h2("refresh")));
            final JDBCConnectionPool pool = cache.getResource("refreshed").getConnectionPool();
            final JDBCConnectionPool.PoolData first = pool.getConnectionPools().get(0);

            // A refresh naming another resource must leave this pool's data untouched.
            cache.refreshJDBCConnections(refresh("other", null));
            assertEquals(first, pool.getConnectionPools().get(0));

            cache.refreshJDBCConnections(refresh("refreshed", null));
            // The refresh by name rebuilds the pool; the identity check below shows new pool data
            // replaced the old.
            waitFor(() -> poolCount(pool) == 1, 10000);
            final JDBCConnectionPool.PoolData second = pool.getConnectionPools().get(0);
            assertFalse(first == second);

            // A refresh for a different connection type must not touch this general I/O pool.
            cache.refreshJDBCConnections(refresh(null, JDBCConnectionTarget.FED_SERVER_CONNECTION));
            assertEquals(second, pool.getConnectionPools().get(0));

            cache.refreshJDBCConnections(refresh(null, JDBCConnectionTarget.GENERAL_IO_CONNECTION));
            waitFor(() -> poolCount(pool) == 1, 10000);
            assertFalse(second == pool.getConnectionPools().get(0));

            // A refresh with neither a name nor a type is rejected.
            assertThrows(RTDMException.class, () -> cache.refreshJDBCConnections(refresh(null, null)));
        } finally {
            cache.release();
        }
    }

    @Test
    void leavesNoConnectionOpenAfterAConnectTimeout() throws Exception {
        // Registers PAUSE as a call to Thread.sleep, so the INIT clause below delays each connect
        // to this database by 1000 ms.
        sql("slow", "create alias if not exists PAUSE for 'java.lang.Thread.sleep'");
        final var metadata = resource("slow", h2("slow") + ";INIT=CALL(PAUSE(1000))");
        // 200 ms is well below the 1000 ms connect delay, so every connect attempt times out.
        metadata.setConnectionTimeoutInMilliseconds(200);
        _pool = new JDBCConnectionPool(metadata);
        assertThrows(RTDMException.class, _pool::getConnectionPools);
        // Gives the slow connect time to finish, so a connection left open would now show up as a
        // session.
        Thread.sleep(1500);
        try (Connection conn = DriverManager.getConnection(h2("slow"), "sa", "");
                ResultSet rs = conn.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
            rs.next();
            // Only this checking session may exist: the timed-out connection must have been
            // closed.
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void releaseEndsThePool() {
        final JDBCConnectionPool pool = new JDBCConnectionPool(resource("released", h2("released")));
        pool.release();
        assertThrows(RTDMException.class, pool::getConnectionPools);
    }

    @Test
    void rejectsJndiMetadata() {
        final var metadata = resource("jndi", h2("jndi"));
        metadata.setJNDI("java:comp/env/jdbc/x");
        assertThrows(RTDMException.class, () -> new JDBCConnectionPool(metadata));
    }
}
