/*
 * Base for JDBC repositories that builds SQL from a resource bundle named after the subclass,
 * qualifying each table name with an optional schema. Subclasses get a JdbcTemplate over the given
 * DataSource plus helpers that convert between XMLGregorianCalendar, Timestamp and lexical strings
 * and tidy strings before storage. One DatatypeFactory, created when the instance is built, serves
 * all the calendar conversions.
 */
package com.ralnoro.tap.controller.data.internal;

import com.ralnoro.analytics.ph.common.util.SASDSTimeZoneCache;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.sql.DataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcRepositoryBase {
    private final static Logger _logger = Logger.getLogger(JdbcRepositoryBase.class);

    private final ResourceBundle _sqlStrings;
    private final String _schemaName;

    private final DatatypeFactory _datatypeFactory = DatatypeFactory.newInstance();
    private final JdbcTemplate _jdbcTemplate;

    /**
     * With a null schema the bare table name is used, so "ITEMS" stays "ITEMS" while schema "app"
     * gives "app.ITEMS".
     */
    private String getTableName(final String schemaName, final String tableName) {
        if (schemaName != null) {
            return schemaName + "." + tableName;
        } else {
            return tableName;
        }
    }

    /**
     * The template under key uses MessageFormat placeholders: {0} takes firstTable and {1}, {2}
     * and so on take otherTables in order, each resolved as a bundle key and then
     * schema-qualified. With template "select * from {0}", table key mapping to "items" and schema
     * "app", the result is "SELECT * FROM APP.ITEMS". The whole statement is upper-cased,
     * including any literals in the template, and MessageFormat treats apostrophes in the template
     * as quoting characters.
     */
    protected String getSQLString(final Enum<?> key, final Enum<?> firstTable, final Enum<?>... otherTables) {
        final String template = _sqlStrings.getString(key.toString());
        final MessageFormat messageFormat = new MessageFormat(template);
        final Object[] parameters = new Object[1 + otherTables.length];
        int i = 0;
        parameters[i++] = getTableName(_schemaName, _sqlStrings.getString(firstTable.toString()));
        for (final Enum<?> table : otherTables) {
            parameters[i++] = getTableName(_schemaName, _sqlStrings.getString(table.toString()));
        }
        final String retVal = messageFormat.format(parameters);
        _logger.trace(retVal.toUpperCase());
        return retVal.toUpperCase();
    }

    protected JdbcTemplate getJdbcTemplate() {
        return _jdbcTemplate;
    }

    /**
     * Uses the JVM default time zone, so the value carries that zone's offset.
     */
    public XMLGregorianCalendar getCurrentTimestamp() {
        final GregorianCalendar cal = new GregorianCalendar();
        return _datatypeFactory.newXMLGregorianCalendar(cal);
    }

    /**
     * Subtracts from a copy of base; a negative count moves forward, and 90 seconds before
     * 10:00:00 gives 09:58:30.
     */
    public XMLGregorianCalendar getTimestampOlderThanSeconds(final XMLGregorianCalendar base, final int seconds) {
        final GregorianCalendar cal = base.toGregorianCalendar();
        cal.add(Calendar.SECOND, -1 * seconds);
        return _datatypeFactory.newXMLGregorianCalendar(cal);
    }

    /**
     * Counts back from now in the default zone; adding negative days to DAY_OF_MONTH rolls across
     * month and year boundaries.
     */
    public XMLGregorianCalendar getTimestampOlderThan(final int days) {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, -1 * days);
        return _datatypeFactory.newXMLGregorianCalendar(cal);
    }

    protected XMLGregorianCalendar fromString(final String lexicalRepresentation) {
        if (lexicalRepresentation == null) {
            return null;
        }
        return _datatypeFactory.newXMLGregorianCalendar(lexicalRepresentation);
    }

    protected XMLGregorianCalendar fromTimestamp(final Timestamp ts) {
        if (ts == null) {
            return null;
        }
        // Building the calendar in the zone from utcClone() rather than the JVM default makes the
        // result's offset independent of the server's zone; the instant is kept by copying the
        // milliseconds.
        final GregorianCalendar cal = new GregorianCalendar(SASDSTimeZoneCache.utcClone());
        cal.setTimeInMillis(ts.getTime());
        final XMLGregorianCalendar retVal = _datatypeFactory.newXMLGregorianCalendar(cal);
        if (_logger.isTraceEnabled()) {
            _logger.trace("Converting " + ts.toString() + " to " + retVal.toString());
        }
        return retVal;
    }

    /**
     * Keeps the instant in epoch milliseconds; the calendar's zone offset is not carried into the
     * Timestamp.
     */
    protected Timestamp toTimestamp(final XMLGregorianCalendar xgcal) {
        if (xgcal == null) {
            return null;
        }
        final GregorianCalendar cal = xgcal.toGregorianCalendar();
        final Timestamp retVal = new Timestamp(cal.getTimeInMillis());
        if (_logger.isTraceEnabled()) {
            _logger.trace("Converting " + xgcal.toXMLFormat() + " to " + retVal.toString());
        }
        return retVal;
    }

    /**
     * The list must hold no null elements, since each Long is unboxed into the primitive array.
     */
    protected long[] tolongArray(final List<Long> list) {
        final long[] retVal = new long[list.size()];
        int i = 0;
        for (final Long l : list) {
            retVal[i++] = l;
        }

        return retVal;
    }

    /**
     * Strings no longer than maxSize come back unchanged, so "abcdef" with 4 gives "abcd" and with
     * 6 gives "abcdef". A negative maxSize makes substring throw.
     */
    protected String truncateString(final String original, final int maxSize) {
        if (original == null) {
            return original;
        }
        if (maxSize > original.length()) {
            return original;
        }
        return original.substring(0, maxSize);
    }

    /**
     * Null passes through, so optional columns stay null instead of failing.
     */
    protected String trimString(final String original) {
        if (original == null) {
            return original;
        }
        return original.trim();
    }

    /**
     * The DatatypeFactory field initializer runs before this body and may throw
     * DatatypeConfigurationException, which is why the constructor declares it. The SQL bundle is
     * looked up by the canonical name of cls, so each subclass needs a bundle at that name holding
     * both statement templates and table names.
     */
    protected JdbcRepositoryBase(final Class<?> cls, final DataSource dataSource, final String schemaName)
            throws DatatypeConfigurationException {
        super();
        _sqlStrings = ResourceBundle.getBundle(cls.getCanonicalName());
        _jdbcTemplate = new JdbcTemplate(dataSource);
        _schemaName = schemaName;
    }

}
