package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.common.jaxb.DataTypes;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads SQL column values as the values of RTDM data types.
 */
public class SQLToRTDMTypeMappings {

    private final TimeZone _timeZone;

    /**
     * @param timeZone the zone that date values are read in
     */
    public SQLToRTDMTypeMappings(TimeZone timeZone) {
        _timeZone = timeZone;
    }

    /**
     * @param column the column's place, 1 for the first
     * @param metadata the result's metadata
     * @return the RTDM type that holds the column's values; STRING for a type of no other
     */
    public DataTypes getRTDMType(int column, ResultSetMetaData metadata) throws SQLException {
        switch (metadata.getColumnType(column)) {
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return DataTypes.INT;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return metadata.getScale(column) == 0 ? DataTypes.INT : DataTypes.FLOAT;
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return DataTypes.FLOAT;
        case Types.BOOLEAN:
        case Types.BIT:
            return DataTypes.BOOLEAN;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return DataTypes.DATETIME;
        default:
            return DataTypes.STRING;
        }
    }

    /**
     * @param type the RTDM type to read as
     * @param resultSet the result, on a row
     * @param metadata the result's metadata
     * @param column the column's place, 1 for the first
     * @return a Long, Double, String, Boolean or Calendar, or null for SQL NULL
     */
    public Object getData(DataTypes type, ResultSet resultSet, ResultSetMetaData metadata, int column)
            throws SQLException {
        final Object value;
        switch (type) {
        case INT:
            value = resultSet.getLong(column);
            break;
        case FLOAT:
            value = resultSet.getDouble(column);
            break;
        case BOOLEAN:
            value = resultSet.getBoolean(column);
            break;
        case DATETIME:
            final Timestamp ts = resultSet.getTimestamp(column, Calendar.getInstance(_timeZone));
            if (ts == null) {
                return null;
            }
            final Calendar cal = Calendar.getInstance(_timeZone);
            cal.setTimeInMillis(ts.getTime());
            return cal;
        default:
            value = resultSet.getString(column);
        }
        return resultSet.wasNull() ? null : value;
    }
}
