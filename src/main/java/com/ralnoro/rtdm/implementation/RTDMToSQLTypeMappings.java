package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.common.jaxb.DataTypes;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Binds the values of RTDM data types to SQL parameters.
 */
public class RTDMToSQLTypeMappings {

    private final TimeZone _timeZone;

    /**
     * @param timeZone the zone that date values are written in
     */
    public RTDMToSQLTypeMappings(TimeZone timeZone) {
        _timeZone = timeZone;
    }

    /**
     * Binds one value; null is SQL NULL.
     *
     * @param statement the statement
     * @param type the value's type
     * @param value a Long, Double, String, Boolean or Calendar, or null
     * @param position the parameter's place, 1 for the first
     */
    public void setData(PreparedStatement statement, DataTypes type, Object value, int position) throws SQLException {
        if (value == null) {
            statement.setNull(position, sqlType(type));
            return;
        }
        switch (type) {
        case INT:
            statement.setLong(position, ((Number) value).longValue());
            break;
        case FLOAT:
            statement.setDouble(position, ((Number) value).doubleValue());
            break;
        case BOOLEAN:
            statement.setBoolean(position, (Boolean) value);
            break;
        case DATETIME:
            statement.setTimestamp(position, new Timestamp(((Calendar) value).getTimeInMillis()),
                    Calendar.getInstance(_timeZone));
            break;
        default:
            statement.setString(position, value.toString());
        }
    }

    private static int sqlType(DataTypes type) {
        switch (type) {
        case INT:
            return Types.BIGINT;
        case FLOAT:
            return Types.DOUBLE;
        case BOOLEAN:
            return Types.BOOLEAN;
        case DATETIME:
            return Types.TIMESTAMP;
        default:
            return Types.VARCHAR;
        }
    }
}
