/*
 * Stand-in for the decision engine: a plain replacement that lets the batch driver run. It runs a
 * deployed flow's mappings only: event values go to process variables by the request mappings,
 * every node of the flow counts as one hit, and reply variables are read from process variables
 * by the reply mappings. No activity runs.
 */
package com.ralnoro.rtdm.implementation;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.Body;
import com.ralnoro.analytics.ph.common.jaxb.DataType;
import com.ralnoro.analytics.ph.common.jaxb.DateTime;
import com.ralnoro.analytics.ph.common.jaxb.EventResponseType;
import com.ralnoro.analytics.ph.common.jaxb.EventType;
import com.ralnoro.analytics.ph.common.jaxb.EventVariableToProcessVariableMapType;
import com.ralnoro.analytics.ph.common.jaxb.FlowDefinition;
import com.ralnoro.analytics.ph.common.jaxb.Int;
import com.ralnoro.analytics.ph.common.jaxb.NodeType;
import com.ralnoro.analytics.ph.common.jaxb.ParameterDefinitionType;
import com.ralnoro.analytics.ph.common.util.SASDSTimeZoneCache;
import com.ralnoro.rtdm.implementation.engine.FlowExecutionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Runs the flows deployed in the cache of its object factory.
 */
public class Engine {

    private final RTDMObjectFactory _rtdmObjectFactory;

    /**
     * @param rtdmObjectFactory the factory whose cache holds the deployed flows and resources
     */
    public Engine(RTDMObjectFactory rtdmObjectFactory) {
        _rtdmObjectFactory = rtdmObjectFactory;
    }

    /**
     * @return the factory whose cache holds the deployed flows and resources
     */
    public RTDMObjectFactory getRTDMObjectFactory() {
        return _rtdmObjectFactory;
    }

    /**
     * Runs the flow of the event and reports it to the cache's statistics manager.
     *
     * @param event the event, with its values and its client time zone
     * @return the reply variables in the order of the event's reply message
     * @throws RTDMException where no flow is deployed for the event or its client time zone is unknown
     */
    public EventResponseType execute(EventType event) {
        final long start = System.nanoTime();
        final FlowExecutionInterface deployed = _rtdmObjectFactory.getFlowByEventName(event.getName());
        if (deployed == null) {
            throw new RTDMException("No active flow exists for event name: " + event.getName());
        }
        final String zone = event.getHeader() == null ? null : event.getHeader().getClientTimeZoneID();
        if (zone != null && SASDSTimeZoneCache.find(zone) == null) {
            throw new RTDMException("Unknown client time zone \"" + zone + "\" in event " + event.getName());
        }
        final FlowDefinition flow = deployed.getFlowMetadata();
        final Map<String, Object> eventValues = new HashMap<String, Object>();
        for (DataType data : event.getBody().getData()) {
            eventValues.put(data.getName(), valueOf(data));
        }
        final Map<String, Object> processValues = new HashMap<String, Object>();
        for (EventVariableToProcessVariableMapType mapping : flow.getRequestMappings()) {
            processValues.put(mapping.getCallee(), eventValues.get(mapping.getCaller()));
        }
        final List<String> nodeNames = new ArrayList<String>();
        for (NodeType node : flow.getNodes()) {
            nodeNames.add(node.getName());
        }
        final Map<String, String> replySources = new HashMap<String, String>();
        for (EventVariableToProcessVariableMapType mapping : flow.getReplyMappings()) {
            replySources.put(mapping.getCaller(), mapping.getCallee());
        }
        final EventResponseType response = new EventResponseType();
        response.setBody(new Body());
        for (ParameterDefinitionType reply : deployed.getEventMetadata().getReplyMessage().getVariables()) {
            final DataType data = new DataType();
            data.setName(reply.getName());
            final Object value = processValues.get(replySources.get(reply.getName()));
            try {
                switch (reply.getType()) {
                case BOOLEAN:
                    data.setBoolean(new com.ralnoro.analytics.ph.common.jaxb.Boolean());
                    data.getBoolean().setVal((java.lang.Boolean) value);
                    break;
                case DATETIME:
                    data.setDateTime(new DateTime());
                    data.getDateTime().setVal((XMLGregorianCalendar) value);
                    break;
                case FLOAT:
                    data.setFloat(new com.ralnoro.analytics.ph.common.jaxb.Float());
                    data.getFloat().setVal((Double) value);
                    break;
                case INT:
                    data.setInt(new Int());
                    data.getInt().setVal((Long) value);
                    break;
                default:
                    data.setString(new com.ralnoro.analytics.ph.common.jaxb.String());
                    data.getString().setVal((java.lang.String) value);
                }
            } catch (ClassCastException e) {
                throw new RTDMException("Reply variable " + reply.getName() + " is not of type " + reply.getType(), e);
            }
            response.getBody().getData().add(data);
        }
        _rtdmObjectFactory.getCache().getstatisticsManager().recordExecution(event.getName(), flow.getName(),
                nodeNames, (System.nanoTime() - start) / 1e6);
        return response;
    }

    private static Object valueOf(DataType data) {
        if (data.isSetBoolean()) {
            return data.getBoolean().isVal();
        } else if (data.isSetDateTime()) {
            return data.getDateTime().getVal();
        } else if (data.isSetFloat()) {
            return data.getFloat().getVal();
        } else if (data.isSetInt()) {
            return data.getInt().getVal();
        } else if (data.isSetString()) {
            return data.getString().getVal();
        }
        return null;
    }

    /**
     * Releases the resources of the engine's cache.
     */
    public void release() {
        _rtdmObjectFactory.getCache().release();
    }
}
