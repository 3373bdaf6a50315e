package com.ralnoro.rtdm.implementation.engine;

import com.ralnoro.analytics.ph.common.jaxb.EventDefinition;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;

/**
 * A deployed flow, with the event that starts it.
 */
public interface FlowExecutionInterface {

    /**
     * @return the flow's definition
     */
    FlowDefinition getFlowMetadata();

    /**
     * @return the definition of the event that starts the flow
     */
    EventDefinition getEventMetadata();
}
