package com.ralnoro.rtdm.implementation.cache;

import com.ralnoro.analytics.ph.common.jaxb.EventDefinition;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;
import com.ralnoro.analytics.ph.common.jaxb.RefreshJDBCConnections;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.rtdm.implementation.engine.DeployedFlow;
import com.ralnoro.rtdm.implementation.engine.FlowExecutionInterface;
import com.ralnoro.rtdm.implementation.resource.JDBCConnectionPool;
import com.ralnoro.rtdm.implementation.resource.Resource;
import com.ralnoro.rtdm.implementation.statistics.StatisticsManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the server's system resources by name, the deployed flows by the name of their event,
 * and the statistics manager.
 */
public class Cache {

    private static final Logger _logger = Logger.getLogger(Cache.class);

    private final Map<String, Resource> _resources = new ConcurrentHashMap<String, Resource>();
    private final Map<String, FlowExecutionInterface> _flows = new ConcurrentHashMap<String, FlowExecutionInterface>();
    private final StatisticsManager _statisticsManager = new StatisticsManager();
    private JDBCConnectionPool.RefreshJDBCConnectionsCmd _lastRefresh = null;

    /**
     * Adds a resource from its metadata, in place of one of the same name, which is released. A
     * JDBC connection resource starts its connection pool.
     *
     * @param metadata the resource's metadata
     */
    public void addResource(SystemResourceDefinitionType metadata) {
        final Resource old = _resources.put(metadata.getName(), new Resource(metadata));
        if (old != null) {
            old.release();
        }
        _logger.debug("Added resource " + metadata.getName()); //$NON-NLS-1$
    }

    /**
     * @param name a resource name
     * @return the resource, or null where there is none of that name
     */
    public Resource getResource(String name) {
        return name == null ? null : _resources.get(name);
    }

    /**
     * Deploys a flow for its event, in place of the event's former flow.
     *
     * @param flow the flow's definition
     * @param event the definition of the event that starts it
     */
    public void deployFlow(FlowDefinition flow, EventDefinition event) {
        _flows.put(event.getName(), new DeployedFlow(flow, event));
    }

    /**
     * @param eventName an event's name
     * @return the flow deployed for it, or null
     */
    public FlowExecutionInterface getFlow(String eventName) {
        return eventName == null ? null : _flows.get(eventName);
    }

    /**
     * @return the deployed flows
     */
    public Collection<FlowExecutionInterface> getFlows() {
        return _flows.values();
    }

    /**
     * @return the manager of the server's statistics
     */
    public StatisticsManager getstatisticsManager() {
        return _statisticsManager;
    }

    /**
     * Hands a Refresh JDBC Connections command to the pool of every JDBC connection resource.
     *
     * @param metadata the command: a resource name or a connection type
     */
    public synchronized void refreshJDBCConnections(RefreshJDBCConnections metadata) {
        _lastRefresh = new JDBCConnectionPool.RefreshJDBCConnectionsCmd(_lastRefresh, metadata);
        for (Resource resource : _resources.values()) {
            if (resource.getConnectionPool() != null) {
                resource.getConnectionPool().executeCommand(_lastRefresh);
            }
        }
    }

    /**
     * Releases every resource and empties the cache.
     */
    public void release() {
        for (Resource resource : _resources.values()) {
            resource.release();
        }
        _resources.clear();
    }
}
