package com.ralnoro.tap.controller.monitor;

import java.util.Map;

/**
 * A snapshot of the server's counters: hits per event and per flow node, the activity behind each
 * node and the average response time per flow.
 */
public class SystemStatistics {

    private final Map<String, Long> _eventCounts;
    private final Map<String, Long> _nodeCounts;
    private final Map<String, ActivityDetails> _activityNameMap;
    private final Map<String, Double> _averageFlowResponseTimeInMilliseconds;

    /**
     * The activity and method that a flow node runs.
     */
    public static class ActivityDetails {
        private final String _activityName;
        private final String _activityMethodName;

        /**
         * @param activityName the activity's name
         * @param activityMethodName the name of the activity's method
         */
        public ActivityDetails(String activityName, String activityMethodName) {
            _activityName = activityName;
            _activityMethodName = activityMethodName;
        }

        /**
         * @return the activity's name
         */
        public String getActivityName() {
            return _activityName;
        }

        /**
         * @return the name of the activity's method
         */
        public String getActivityMethodName() {
            return _activityMethodName;
        }
    }

    /**
     * @param eventCounts hits per event name
     * @param nodeCounts hits per flow node name
     * @param activityNameMap the activity behind each node name
     * @param averageFlowResponseTimeInMilliseconds average response time per flow name
     */
    public SystemStatistics(Map<String, Long> eventCounts, Map<String, Long> nodeCounts,
            Map<String, ActivityDetails> activityNameMap, Map<String, Double> averageFlowResponseTimeInMilliseconds) {
        _eventCounts = eventCounts;
        _nodeCounts = nodeCounts;
        _activityNameMap = activityNameMap;
        _averageFlowResponseTimeInMilliseconds = averageFlowResponseTimeInMilliseconds;
    }

    /**
     * @return hits per event name
     */
    public Map<String, Long> getEventCounts() {
        return _eventCounts;
    }

    /**
     * @return hits per flow node name
     */
    public Map<String, Long> getNodeCounts() {
        return _nodeCounts;
    }

    /**
     * @return the activity behind each node name
     */
    public Map<String, ActivityDetails> getActivityNameMap() {
        return _activityNameMap;
    }

    /**
     * @return average response time per flow name
     */
    public Map<String, Double> getAverageFlowResponseTimeInMilliseconds() {
        return _averageFlowResponseTimeInMilliseconds;
    }
}
