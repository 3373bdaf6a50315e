/*
 * Checks JdbcRepositoryBase through EventRepository on an in-memory H2 schema: the SQL runs, names
 * are truncated, and timestamps round-trip as the same instant written in UTC.
 */
package com.ralnoro.tap.controller.data.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.xml.datatype.XMLGregorianCalendar;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class JdbcRepositoryBaseTest {

    @Test
    void runsBundleSqlAndConvertsTimestamps() throws Exception {
        final JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
        // that each JdbcTemplate call opens.
        dataSource.setURL("jdbc:h2:mem:repository;DB_CLOSE_DELAY=-1");
        new JdbcTemplate(dataSource).execute(
                "create schema app; create table app.events (id bigint, name varchar(8), created timestamp with time zone)");
        final EventRepository repository = new EventRepository(dataSource, "app");

        final XMLGregorianCalendar created = repository.parse("2026-03-04T05:06:07.890+02:00");
        repository.add(1, "a name too long", created);
        final XMLGregorianCalendar read = repository.created(1);

        // 05:06:07.890 at +02:00 is 03:06:07.890 in UTC, so the value reads back in UTC.
        assertEquals("2026-03-04T03:06:07.890Z", read.toXMLFormat());
        // A compare result of 0 means the value read back is the same instant that was written.
        assertEquals(0, read.compare(created));
        assertEquals(1, new JdbcTemplate(dataSource).queryForObject(
                "select count(*) from app.events where name = 'a name t'", Integer.class));
        // Five seconds before 03:06:07.890 is 03:06:02.890.
        assertEquals("2026-03-04T03:06:02.890Z",
                repository.getTimestampOlderThanSeconds(read, 5).toXMLFormat());
    }
}
