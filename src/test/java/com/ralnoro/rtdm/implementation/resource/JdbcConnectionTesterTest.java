/*
 * Runs JdbcConnectionTester on H2 resources with a cached thread pool that is shut down after each
 * test. test() returns quietly when every URL connects and throws RTDMException otherwise, with
 * the failing URL in its message.
 */
package com.ralnoro.rtdm.implementation.resource;

import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.h2;
import static com.ralnoro.rtdm.implementation.resource.JdbcTestResources.resource;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.analytics.ph.RTDMException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JdbcConnectionTesterTest {

    /**
     * Handed to every tester; shutdownNow after each test interrupts any connect still running.
     */
    private final ExecutorService _executor = Executors.newCachedThreadPool();

    @AfterEach
    void shutdown() {
        _executor.shutdownNow();
    }

    @Test
    void passesOnAGoodResource() {
        new JdbcConnectionTester(resource("good", h2("testerA") + " " + h2("testerB")), _executor).test();
    }

    @Test
    void namesTheUrlThatFails() {
        final RTDMException e = assertThrows(RTDMException.class,
                () -> new JdbcConnectionTester(resource("bad", h2("testerC") + " jdbc:nosuch:db"), _executor).test());
        // Passing the message as the assertion text shows it if the check fails.
        assertTrue(e.getMessage().contains("jdbc:nosuch:db"), e.getMessage());
    }

    @Test
    void rejectsAnEmptyUrlAndAnUnknownDriver() {
        // A URL list of blanks only must fail, as must a driver class that cannot be loaded.
        assertThrows(RTDMException.class, () -> new JdbcConnectionTester(resource("blank", "  "), _executor).test());
        final var metadata = resource("driverless", h2("testerD"));
        metadata.getDetails().setDriverClassName("no.such.Driver");
        assertThrows(RTDMException.class, () -> new JdbcConnectionTester(metadata, _executor).test());
    }
}
