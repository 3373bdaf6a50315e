package com.ralnoro.rtdm.implementation.statistics;

import com.ralnoro.analytics.ph.common.jaxb.NodeType;
import com.ralnoro.rtdm.implementation.cache.Cache;
import com.ralnoro.rtdm.implementation.engine.FlowExecutionInterface;
import com.ralnoro.tap.controller.monitor.SystemStatistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Counts what the engine reports: hits per event, hits per flow node and the response time of
 * each flow. Node hits are counted for one flow execution in every sampleRate.
 */
public class StatisticsManager {

    private static final Logger _logger = Logger.getLogger(StatisticsManager.class);

    private int _sampleRate = 1;
    private long _executions = 0;
    private final Map<String, Long> _eventCounts = new TreeMap<String, Long>();
    private final Map<String, Long> _nodeCounts = new TreeMap<String, Long>();
    private final Map<String, Double> _responseTimeTotals = new TreeMap<String, Double>();
    private final Map<String, Long> _responseTimeCounts = new HashMap<String, Long>();
    private final Map<String, SystemStatistics.ActivityDetails> _activityNameMap =
            new HashMap<String, SystemStatistics.ActivityDetails>();

    /**
     * @param sampleRate count the node hits of one flow execution in this many; 0 counts none
     */
    public synchronized void setSampleRate(int sampleRate) {
        _sampleRate = sampleRate;
    }

    /**
     * Sets every counter back to zero.
     */
    public synchronized void clearCounters() {
        _executions = 0;
        _eventCounts.clear();
        _nodeCounts.clear();
        _responseTimeTotals.clear();
        _responseTimeCounts.clear();
    }

    /**
     * Maps the node names of the cache's deployed flows to their activities.
     *
     * @param reset true to forget the nodes of flows no longer deployed
     * @param cache the cache whose flows are read
     */
    public synchronized void updateStatsMap(boolean reset, Cache cache) {
        if (reset) {
            _activityNameMap.clear();
        }
        for (FlowExecutionInterface flow : cache.getFlows()) {
            for (NodeType node : flow.getFlowMetadata().getNodes()) {
                _activityNameMap.put(node.getName(),
                        new SystemStatistics.ActivityDetails(node.getActivityName(), node.getMethodName()));
            }
        }
        _logger.debug("Statistics map holds " + _activityNameMap.size() + " nodes"); //$NON-NLS-1$
    }

    /**
     * Counts one flow execution.
     *
     * @param eventName the event that started the flow
     * @param flowName the flow
     * @param nodeNames the nodes that the execution passed, in order
     * @param responseTimeInMilliseconds how long the execution took
     */
    public synchronized void recordExecution(String eventName, String flowName, List<String> nodeNames,
            double responseTimeInMilliseconds) {
        _eventCounts.merge(eventName, 1L, Long::sum);
        _responseTimeTotals.merge(flowName, responseTimeInMilliseconds, Double::sum);
        _responseTimeCounts.merge(flowName, 1L, Long::sum);
        if (_sampleRate > 0 && _executions++ % _sampleRate == 0) {
            for (String nodeName : nodeNames) {
                _nodeCounts.merge(nodeName, 1L, Long::sum);
            }
        }
    }

    /**
     * @param withNodeCounts false to leave the node counts out
     * @return a snapshot of the counters
     */
    public synchronized SystemStatistics getSystemStatistics(boolean withNodeCounts) {
        final Map<String, Double> averages = new TreeMap<String, Double>();
        for (Map.Entry<String, Double> entry : _responseTimeTotals.entrySet()) {
            averages.put(entry.getKey(), entry.getValue() / _responseTimeCounts.get(entry.getKey()));
        }
        return new SystemStatistics(new TreeMap<String, Long>(_eventCounts),
                withNodeCounts ? new TreeMap<String, Long>(_nodeCounts) : new TreeMap<String, Long>(),
                new HashMap<String, SystemStatistics.ActivityDetails>(_activityNameMap), averages);
    }
}
