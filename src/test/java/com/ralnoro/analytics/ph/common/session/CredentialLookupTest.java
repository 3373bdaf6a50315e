/*
 * Checks that credential lookup rewrites connection resources from a user's stored identities. A
 * JDBC resource's user field names a server or a domain, and a web-service resource names a
 * domain. The lookup replaces each with that domain's user and an encrypted password. The
 * in-memory repository maps one server to an ordered list of domains, and the in-memory user
 * context holds identities for two domains. A fresh lookup is built before each test.
 */
package com.ralnoro.analytics.ph.common.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionDetailsType;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.WSConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.WSConnectionType;
import com.ralnoro.analytics.ph.common.util.RDMCipher;
import com.ralnoro.services.information.MemoryRepository;
import com.ralnoro.services.user.MemoryUserContext;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialLookupTest {

    private CredentialLookup _lookup;

    @BeforeEach
    void setUp() {
        final MemoryRepository repository = new MemoryRepository();
        // The user holds no identity for the first listed domain, so a lookup through this server
        // is expected to fall through to the second.
        repository.addServer("OracleServer", List.of("UnusedAuth", "OracleAuth"));
        repository.addDomain("OracleAuth");
        repository.addDomain("WebAuth");
        final MemoryUserContext user = new MemoryUserContext();
        user.addIdentity("WebAuth", "webuser", "webpass");
        user.addIdentity("OracleAuth", "orauser", "orapass");
        _lookup = new CredentialLookup(user, repository);
    }

    private static JDBCConnectionResource jdbc(String user) {
        final JDBCConnectionDetailsType details = new JDBCConnectionDetailsType();
        details.setUser(user);
        // A placeholder password that has to survive untouched when nothing matches.
        details.setPassword("old");
        final JDBCConnectionResource resource = new JDBCConnectionResource();
        resource.setName("db");
        resource.setDetails(details);
        return resource;
    }

    @Test
    void fillsAJdbcResourceFromItsServersDomainAndEncodesThePassword() throws Exception {
        final JDBCConnectionResource resource = jdbc("OracleServer");
        _lookup.updateCredential(resource);
        assertEquals("orauser", resource.getDetails().getUser());
        // The stored password is not the plain text; decrypting it gives the identity's password
        // back.
        assertNotEquals("orapass", resource.getDetails().getPassword());
        assertEquals("orapass", RDMCipher.decrypt(resource.getDetails().getPassword()));
        assertEquals(List.of("OracleServer"), _lookup.getServerNames());
        // Only domains registered with the repository are listed, so the server's unregistered
        // first domain is absent.
        assertEquals(List.of("OracleAuth", "WebAuth"), _lookup.getDomains());
    }

    @Test
    void fillsAWebServiceResourceFromABareDomain() throws Exception {
        final WSConnectionResource resource = new WSConnectionResource();
        resource.setName("ws");
        resource.setWSConnection(new WSConnectionType());
        resource.getWSConnection().setAuthDomain("WebAuth");
        // The list overload takes resources through their common base type.
        _lookup.updateCredential(List.<SystemResourceDefinitionType>of(resource));
        assertEquals("webuser", resource.getWSConnection().getAuthUser());
        assertEquals("webpass", RDMCipher.decrypt(resource.getWSConnection().getAuthPassword()));
    }

    @Test
    void leavesAResourceWithNoMatchAsItWas() {
        final JDBCConnectionResource resource = jdbc("NoSuchDomain");
        _lookup.updateCredential(resource);
        assertEquals("NoSuchDomain", resource.getDetails().getUser());
        assertEquals("old", resource.getDetails().getPassword());
        // A null user field is skipped without an exception and stays null.
        final JDBCConnectionResource noUser = jdbc(null);
        _lookup.updateCredential(noUser);
        assertNull(noUser.getDetails().getUser());
    }
}
