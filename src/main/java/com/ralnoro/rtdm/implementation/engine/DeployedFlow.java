package com.ralnoro.rtdm.implementation.engine;

import com.ralnoro.analytics.ph.common.jaxb.EventDefinition;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;

/**
 * A flow deployed in the cache for its event.
 */
public class DeployedFlow implements FlowExecutionInterface {

    private final FlowDefinition _flow;
    private final EventDefinition _event;

    /**
     * @param flow the flow's definition
     * @param event the definition of the event that starts it
     */
    public DeployedFlow(FlowDefinition flow, EventDefinition event) {
        _flow = flow;
        _event = event;
    }

    @Override
    public FlowDefinition getFlowMetadata() {
        return _flow;
    }

    @Override
    public EventDefinition getEventMetadata() {
        return _event;
    }
}
