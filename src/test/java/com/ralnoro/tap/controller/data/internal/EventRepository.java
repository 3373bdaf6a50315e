/*
 * Wraps an events table for the base class tests: inserts and reads an event's timestamp through
 * the inherited JdbcTemplate, with SQL looked up by statement and table key and calendar values
 * converted to and from SQL timestamps.
 */
package com.ralnoro.tap.controller.data.internal;

import java.sql.Timestamp;

import javax.sql.DataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A repository of the tests: its SQL comes from EventRepository.properties.
 */
public class EventRepository extends JdbcRepositoryBase {

    /**
     * The constants are the keys that getSQLString looks up the SQL by.
     */
    enum Sql { INSERT_EVENT, SELECT_EVENT }

    enum Table { EVENTS }

    public EventRepository(DataSource dataSource, String schemaName) throws DatatypeConfigurationException {
        super(EventRepository.class, dataSource, schemaName);
    }

    public void add(long id, String name, XMLGregorianCalendar created) {
        // Names are cut to 8 characters to fit the column; the test stores "a name too long" as "a
        // name t".
        getJdbcTemplate().update(getSQLString(Sql.INSERT_EVENT, Table.EVENTS), id, truncateString(name, 8),
                toTimestamp(created));
    }

    public XMLGregorianCalendar created(long id) {
        return fromTimestamp(getJdbcTemplate().queryForObject(getSQLString(Sql.SELECT_EVENT, Table.EVENTS),
                Timestamp.class, id));
    }

    /**
     * Exposes the base class's lexical parser so tests can build calendars.
     */
    public XMLGregorianCalendar parse(String lexical) {
        return fromString(lexical);
    }
}
