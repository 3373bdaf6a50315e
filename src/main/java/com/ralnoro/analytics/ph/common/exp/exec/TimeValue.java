/*
 * Stores a time of day as one count of milliseconds since midnight, so ordering, equality and
 * hashing all reduce to that single long.
 */
package com.ralnoro.analytics.ph.common.exp.exec;

import java.io.Serializable;

/**
 * A time of day, to the millisecond.
 */
public class TimeValue implements Comparable<TimeValue>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long _millisOfDay;

    /**
     * @param hour 0 to 23
     * @param minute 0 to 59
     * @param second 0 to 59
     * @param millis 0 to 999
     */
    public TimeValue(int hour, int minute, int second, int millis) {
        // For 13:05:07.250 this gives ((13*60+5)*60+7)*1000+250 = 47107250; the fields are not
        // range-checked, so larger values simply add to the total.
        _millisOfDay = ((hour * 60L + minute) * 60L + second) * 1000L + millis;
    }

    @Override
    public int compareTo(TimeValue other) {
        return Long.compare(_millisOfDay, other._millisOfDay);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeValue && ((TimeValue) other)._millisOfDay == _millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(_millisOfDay);
    }

    @Override
    public String toString() {
        // Splits the count back into fields, so 47107250 prints as 13:05:07.250.
        return String.format("%02d:%02d:%02d.%03d", _millisOfDay / 3600000, _millisOfDay / 60000 % 60,
                _millisOfDay / 1000 % 60, _millisOfDay % 1000);
    }
}
