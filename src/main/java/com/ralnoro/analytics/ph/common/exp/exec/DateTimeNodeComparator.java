package com.ralnoro.analytics.ph.common.exp.exec;

import java.util.Calendar;

/**
 * Orders the date values of two expression nodes.
 */
public final class DateTimeNodeComparator {

    private DateTimeNodeComparator() {
    }

    /**
     * @return below, at or above 0 as the left instant is before, at or after the right one,
     *         whatever the two time zones
     */
    public static int cmpDate(ExecutableTree lhs, Calendar lhsValue, ExecutableTree rhs, Calendar rhsValue) {
        return Long.compare(lhsValue.getTimeInMillis(), rhsValue.getTimeInMillis());
    }
}
