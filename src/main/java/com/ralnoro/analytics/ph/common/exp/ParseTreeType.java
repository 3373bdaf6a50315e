package com.ralnoro.analytics.ph.common.exp;

/**
 * The data types of the expression language. Their Java values are Calendar, TimeValue, String,
 * Boolean, Long, Double and RTDMTable.
 */
public enum ParseTreeType {
    DATE, TIME, STRING, BOOL, INT, FLOAT, TABLE
}
