/*
 * Posts alert events to a Dynatrace URL using an Api-Token credential, building each JSON body
 * from a configured list of field/phase/value maps. The constructor stores the template and pulls
 * out the rule-name routing map from the entries whose field starts with an underscore.
 * sendDynatraceNotification decides whether to send by matching the event's rule name against that
 * map. It then posts the body and stores any returned correlation IDs on the event, returning the
 * event together with the response. buildPayload turns the remaining template entries into event
 * properties and fills in placeholders.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DynatraceEndpoint extends Endpoint
{
    private final String dynatraceUrl;
    private final String dynatraceToken;
    private String dynatraceSource;
    private List<Map<String, Object>> dynatraceConfigurationTemplate;
    /**
     * Stays null unless the template contains _alert_rule_name_routing_ids; a null value turns
     * routing off, and then every event is sent.
     */
    private LinkedHashMap<String, Object> dynatraceAlertRuleRoutingFields;

    private final Network network;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public DynatraceEndpoint(String dynatraceUrl, String dynatraceToken,
                             List<Map<String, Object>> dynatraceConfigurationTemplate)
    {
        this.network = new Network();
        this.dynatraceUrl = dynatraceUrl;
        this.dynatraceToken = dynatraceToken;
        this.dynatraceConfigurationTemplate = dynatraceConfigurationTemplate;
        unpackConfigurationTemplate();
    }

    private void unpackConfigurationTemplate()
    {

        for(Map<String, Object> configItem : dynatraceConfigurationTemplate){

            // Every template entry must have a String field; a missing field throws at startsWith
            // during construction.
            String field = (String)configItem.get("field");
            String phase = (String)configItem.getOrDefault("phase", "All");
            //  only need to store extra fields used for alert routing. These aren't really Dynatrace event
            //  properties, but rather our internal magic fields used for alert routing. So prefix them with
            //  an underscore to make sure we don't interfere with regular event properties at any point
            if(field.startsWith("_")){
                if("_alert_rule_name_routing_ids".equals(field)) {
                    // The value must be a LinkedHashMap, or the cast fails in the constructor. If
                    // the routing field appears more than once, the last entry wins.
                    dynatraceAlertRuleRoutingFields = (LinkedHashMap<String, Object>) configItem.get("value");
                }
            }
        }

    }

    /**
     * The retry in WebhookServerService resends through sendNotification.
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Only the response is returned; the event returned by sendDynatraceNotification,
        // including any correlation IDs, is dropped here.
        return sendDynatraceNotification(event).getResponse();
    }

    public EndpointEventReturn sendDynatraceNotification(Event event)
    {
        JSONObject payload = buildPayload(event);

        // The map keys are ignored and only the values are matched, each cast to String. The event
        // is sent if any value appears case-insensitively inside the rule name. For example, the
        // value "latency" matches the rule "HTTP Latency Check".
        boolean doSend = false;
        if(dynatraceAlertRuleRoutingFields != null){
            for(Map.Entry<String, Object> alertRuleField : dynatraceAlertRuleRoutingFields.entrySet()) {
                String name = (String)alertRuleField.getValue();
                logger.info("Determining whether to send payload to " + name + ".");
                // Test-alert types match against the alert's rule name; every other type uses the
                // agent alert's rule name.
                if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")){
                    if(event.getAlert().getRuleName().toUpperCase().contains(name.toUpperCase())){
                        doSend = true;
                    }
                }
                else{
                    if(event.getAgentAlert().getRuleName().toUpperCase().contains(name.toUpperCase())){
                        doSend = true;
                    }
                }
            }

        }
        else{
            logger.info("Alert routing disabled. Sending payload downstream to Dynatrace.");
            doSend = true;
        }

        int httpResponseCode;
        if(doSend){
            logger.info("Sending payload downstream to Dynatrace.");
            try{
                // The token is passed with the "Api-Token" scheme; the payload is posted once per
                // call.
                HttpResponseInfo httpResponseInfo = network.transmitData(dynatraceUrl, dynatraceToken,"Api-Token",
                        null, null, payload, "POST", false);

                //  Save each response so we can include the correlation IDs for Dynatrace events
                if(httpResponseInfo.getHttpResponseDetailJson() != null
                        && httpResponseInfo.getHttpResponseDetailJson().has("storedCorrelationIds")){
                    // The IDs are copied in response order onto the event, so callers of
                    // sendDynatraceNotification can read them from the returned event.
                    List<String> correlationIds = new ArrayList<>();
                    for(int i=0; i < httpResponseInfo.getHttpResponseDetailJson().getJSONArray("storedCorrelationIds").length(); i++){
                        correlationIds.add(httpResponseInfo.getHttpResponseDetailJson().getJSONArray("storedCorrelationIds")
                                .getString(i));
                    }
                    event.setDynatraceCorrelationIds(correlationIds);
                }else{
                    logger.warn("Correlation IDs not found in response.");
                }

                httpResponseCode = httpResponseInfo.getHttpResponseCode();
            }catch(Exception e){
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
        }
        else{
            logger.info("Skipping send of event " + event.getEventId() + " to Dynatrace.");
            // A negative code marks a deliberate skip that no real HTTP status can produce; it is
            // still passed through getResponseEntityFromHttpStatusCode.
            httpResponseCode = -200;
        }

        return new EndpointEventReturn(event, getResponseEntityFromHttpStatusCode(httpResponseCode));
    }

    private JSONObject buildPayload(Event event)
    {
        JSONObject payload = new JSONObject();

        for(Map<String, Object> configItem : dynatraceConfigurationTemplate){

            String field = (String)configItem.get("field");
            String phase = (String)configItem.get("phase");
            Object value = configItem.get("value");
            String generatedByStr = null;
            String rulenameStr = null;
            String actionStr = null;
            //  flags for template outputs
            boolean hasGeneratedBy = value instanceof String && String.valueOf(value).contains("__generatedBy");
            boolean hasRulename = value instanceof String && String.valueOf(value).contains("__rulename");
            boolean hasAction = value instanceof String && String.valueOf(value).contains("__action");

            //  only process event properties
            if(!field.startsWith("_")){

                //  First, determine critical strings from event
                if(hasAction &&
                        (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
                                || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER"))){
                    actionStr = "raised";
                }else{
                    actionStr = "cleared";
                }

                // Test alerts take the test name and rule from getAlert(); all other types read
                // the agent alert.
                if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
                        || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")){
                    generatedByStr = event.getAlert().getTestName();
                    rulenameStr = event.getAlert().getRuleName();
                }else{
                    generatedByStr = event.getAgentAlert().getAgentName();
                    rulenameStr = event.getAgentAlert().getRuleName();
                }

                //  If event is not a trigger event (i.e. alert+agent clear), include every field
                if(!event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
                        && !event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")){
                    if(hasGeneratedBy){
                        payload.put(field, ((String)value).replace("__generatedBy", generatedByStr));
                    }
                    else if(hasRulename){
                        payload.put(field, ((String)value).replace("__rulename", rulenameStr));
                    }
                    else if(hasAction){
                        payload.put(field, ((String)value).replace("__action", actionStr));
                    }
                    else{
                        payload.put(field, value);
                    }
                }
                else{
                    //  Trigger events only include fields without a phase
                    if(phase == null){
                        if(hasGeneratedBy){
                            payload.put(field, ((String)value).replace("__generatedBy", generatedByStr));
                        }
                        else if(hasRulename){
                            payload.put(field, ((String)value).replace("__rulename", rulenameStr));
                        }
                        else if(hasAction){
                            payload.put(field, ((String)value).replace("__action", actionStr));
                        }
                        else{
                            payload.put(field, value);
                        }
                    }
                }
            }
        }

        return payload;
    }

}
