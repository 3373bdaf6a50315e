package com.ralnoro.analytics.ph.common.util;

import com.ralnoro.analytics.ph.RTDMException;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts between JDBC timestamps and the XML date-times of event data.
 */
public final class TimeUtilities {

    private static final DatatypeFactory _datatypeFactory;

    static {
        try {
            _datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new RTDMException(e);
        }
    }

    private TimeUtilities() {
    }

    /**
     * @param ts an instant, or null
     * @return the same instant as a date-time in UTC, or null
     */
    public static XMLGregorianCalendar fromTimestamp(Timestamp ts) {
        if (ts == null) {
            return null;
        }
        final GregorianCalendar cal = new GregorianCalendar(SASDSTimeZoneCache.utcClone());
        cal.setTimeInMillis(ts.getTime());
        return _datatypeFactory.newXMLGregorianCalendar(cal);
    }

    /**
     * @param xgcal a date-time, or null
     * @return the same instant to the millisecond, or null
     */
    public static Timestamp toTimestamp(XMLGregorianCalendar xgcal) {
        if (xgcal == null) {
            return null;
        }
        return new Timestamp(xgcal.toGregorianCalendar().getTimeInMillis());
    }
}
