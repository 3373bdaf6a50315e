package com.ralnoro.rtdm.implementation.resource;

import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionDetailsType;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.JDBCLibraryResource;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceTypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds the resource metadata and the H2 databases that the tests use.
 */
public final class JdbcTestResources {

    private JdbcTestResources() {
    }

    /**
     * @param name the resource name
     * @param serverURLs one or more space-separated URLs
     * @return a resource connecting as sa with an empty password
     */
    public static JDBCConnectionResource resource(String name, String serverURLs) {
        final JDBCConnectionDetailsType details = new JDBCConnectionDetailsType();
        details.setDriverClassName("org.h2.Driver");
        details.setServerURL(serverURLs);
        details.setUser("sa");
        details.setPassword("");
        final JDBCConnectionResource resource = new JDBCConnectionResource();
        resource.setName(name);
        resource.setType(SystemResourceTypes.JDBC_CONNECTION_RESOURCE);
        resource.setDetails(details);
        resource.setConnectionTimeoutInMilliseconds(5000);
        return resource;
    }

    /**
     * @param database the in-memory database name
     * @return its URL, kept open while the JVM runs
     */
    public static String h2(String database) {
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * @return a library resource of the schema over the connection resource
     */
    public static JDBCLibraryResource library(String name, String schema, String connection) {
        final JDBCLibraryResource library = new JDBCLibraryResource();
        library.setName(name);
        library.setType(SystemResourceTypes.LIBRARY_RESOURCE);
        library.setLibraryName(schema);
        library.setJDBCConnectionResourceName(connection);
        return library;
    }

    /**
     * Runs SQL statements on an in-memory database.
     */
    public static void sql(String database, String statements) throws SQLException {
        try (Connection conn = DriverManager.getConnection(h2(database), "sa", "");
                Statement stm = conn.createStatement()) {
            stm.execute(statements);
        }
    }
}
