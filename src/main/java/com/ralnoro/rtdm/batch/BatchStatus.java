package com.ralnoro.rtdm.batch;

import com.ralnoro.analytics.ph.common.jaxb.BatchJobStateType;
import com.ralnoro.tap.controller.monitor.SystemStatistics;

import java.util.Collections;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The state of a batch job, its counts and, once complete, its statistics.
 */
public class BatchStatus {

    private final BatchJobStateType _state;
    private final XMLGregorianCalendar _startTime;
    private final XMLGregorianCalendar _endTime;
    private final String _errorMessage;
    private final int _completedCount;
    private final int _errorCount;
    private final int _totalCount;
    private final double _elapsedSeconds;
    private final Map<String, Long> _eventCounts;
    private final Map<String, SystemStatistics.ActivityDetails> _activityNameMap;
    private final Map<String, Long> _nodeCounts;
    private final Map<String, Double> _averageFlowResponseTimeInMilliseconds;

    /**
     * A job in any state, with its statistics.
     */
    public BatchStatus(XMLGregorianCalendar startTime, XMLGregorianCalendar endTime, Map<String, Long> eventCounts,
            Map<String, SystemStatistics.ActivityDetails> activityNameMap, Map<String, Long> nodeCounts,
            Map<String, Double> averageFlowResponseTimeInMilliseconds, BatchJobStateType state, String errorMessage,
            int completedCount, int errorCount, int totalCount, double elapsedSeconds) {
        _state = state;
        _startTime = startTime;
        _endTime = endTime;
        _errorMessage = errorMessage;
        _completedCount = completedCount;
        _errorCount = errorCount;
        _totalCount = totalCount;
        _elapsedSeconds = elapsedSeconds;
        _eventCounts = eventCounts;
        _activityNameMap = activityNameMap;
        _nodeCounts = nodeCounts;
        _averageFlowResponseTimeInMilliseconds = averageFlowResponseTimeInMilliseconds;
    }

    /**
     * A job that failed.
     */
    public BatchStatus(XMLGregorianCalendar startTime, String errorMessage, int completedCount, int errorCount,
            int totalCount) {
        this(startTime, null, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap(), BatchJobStateType.FAILED, errorMessage, completedCount, errorCount,
                totalCount, 0.0);
    }

    /**
     * A job still running.
     */
    public BatchStatus(XMLGregorianCalendar startTime, int completedCount, int errorCount, int totalCount,
            double elapsedSeconds) {
        this(startTime, null, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap(), BatchJobStateType.RUNNING, null, completedCount, errorCount, totalCount,
                elapsedSeconds);
    }

    private BatchStatus(BatchJobStateType state) {
        this(null, null, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap(), state, null, 0, 0, 0, 0.0);
    }

    /**
     * @return the status of a job that has started but not yet counted its rows
     */
    public static BatchStatus createInitializing() {
        return new BatchStatus(BatchJobStateType.INITIALIZING);
    }

    /**
     * @return the status of a job that is not the latest
     */
    public static BatchStatus createNotLoaded() {
        return new BatchStatus(BatchJobStateType.NOT_LOADED);
    }

    /**
     * @return the job's state
     */
    public BatchJobStateType getState() {
        return _state;
    }

    /**
     * @return when the job started, or null
     */
    public XMLGregorianCalendar getStartTime() {
        return _startTime;
    }

    /**
     * @return when the job ended, or null
     */
    public XMLGregorianCalendar getEndTime() {
        return _endTime;
    }

    /**
     * @return why the job failed, or null
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * @return the rows run so far
     */
    public int getCompletedCount() {
        return _completedCount;
    }

    /**
     * @return the rows whose flow failed
     */
    public int getErrorCount() {
        return _errorCount;
    }

    /**
     * @return the rows of the input table
     */
    public int getTotalCount() {
        return _totalCount;
    }

    /**
     * @return the seconds that the job has taken
     */
    public double getElapsedSeconds() {
        return _elapsedSeconds;
    }

    /**
     * @return hits per event name
     */
    public Map<String, Long> getEventCounts() {
        return _eventCounts;
    }

    /**
     * @return the activity behind each flow node name
     */
    public Map<String, SystemStatistics.ActivityDetails> getActivityNameMap() {
        return _activityNameMap;
    }

    /**
     * @return hits per flow node name
     */
    public Map<String, Long> getNodeCounts() {
        return _nodeCounts;
    }

    /**
     * @return average response time per flow name
     */
    public Map<String, Double> getAverageFlowResponseTimeInMilliseconds() {
        return _averageFlowResponseTimeInMilliseconds;
    }
}
