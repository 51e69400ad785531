/*
 * Sends alert events to a webhook URL as a JSON event with title, text, priority, tags,
 * aggregation key and source type. sendNotification skips events that have no alert or have an
 * endpoint alert type. For the rest it builds the body with buildPayload, posts it through
 * Network, and maps the status code, or one parsed from an exception, to a Spring response.
 * Because of that early skip, the agent-alert branches in buildPayload run only when the event
 * also carries a non-null alert.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DatadogEndpoint extends Endpoint
{
    private final String webhookUrl;
    private final Logger logger;
    private final Network network;

    public DatadogEndpoint(String webhookUrl)
    {
        this.webhookUrl = webhookUrl;
        logger = LoggerFactory.getLogger(getClass());
        network = new Network();
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event)
    {
        // The null alert is tested first so that getType is not called on null. Skipped events
        // return 200 without any request being made.
        if(event.getAlert() == null || event.getAlert().getType().contains("Endpoint")){
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(200);
        }

        JSONObject payload = buildPayload(event);
        int httpResponseCode;

        try{
            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, null, null, null, payload, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
        }catch(Exception e){
            // Transmission failures become a status code through Network instead of propagating
            // out of this method.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    private JSONObject buildPayload(Event event)
    {
        final JSONObject payload = new JSONObject();
        final StringBuilder agentString = new StringBuilder();
        final StringBuilder monitorString = new StringBuilder();

        // A title is set only for these four event types; any other type produces a payload with
        // no title.
        switch(event.getEventType()){
            case "ALERT_NOTIFICATION_TRIGGER" : payload.put("title",
                    "SolnoTia Alert triggered for test: " + event.getAlert().getTestName());
                break;
            case "ALERT_NOTIFICATION_CLEAR" : payload.put("title",
                    "SolnoTia Alert cleared for test: " + event.getAlert().getTestName());
                break;
            case "AGENT_ALERT_NOTIFICATION_TRIGGER" : payload.put("title",
                    "Alert triggered for agent: " + event.getAgentAlert().getAgentName());
                break;
            case "AGENT_ALERT_NOTIFICATION_CLEAR" : payload.put("title",
                    "Alert cleared for agent: " + event.getAgentAlert().getAgentName());
                break;
        }

        // Test alerts get a markdown body built from getAlert(), and agent alerts get one built
        // from getAgentAlert(). Any other type gets no text.
        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
                || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")){
            // A BGP alert reports its scope as the monitor count. For example, three monitors give
            // "#### Scope: 3 BGP monitors", followed by three "+   name" lines.
            if(event.getAlert().getType().equals("BGP")){
                for(BGPMonitor bgpMonitor : event.getAlert().getBgpMonitorList()){
                    monitorString.append("+   ").append(bgpMonitor.getMonitorName()).append("\n");
                }
                // The body is framed by "%%%" lines, with the monitor list appended after the
                // Expression line.
                payload.put("text", "%%% \n" + "#### ID: " + event.getAlert().getAlertId() + "\n" +
                        "#### Alert Rule: " + event.getAlert().getRuleName() + "\n" +
                        "#### Scope: " + event.getAlert().getBgpMonitorList().size() + " BGP monitors\n" +
                        "#### Alert Type: " + event.getAlert().getType() + "\n" +
                        "#### Expression: " + event.getAlert().getRuleExpression() + "\n" + monitorString + " \n %%%");
            }
            //  DNS+ alerts get no text
            else if(!event.getAlert().getType().equals("DNS+ Server") && !event.getAlert().getType().equals("DNS+ Domain")){
                // The agent list gets its own heading, and each agent shows its start metrics in
                // brackets. For example, agent X with metrics "m" gives "+   X [m]".
                agentString.append("#### Agent List: \n");
                for (Agent agent : event.getAlert().getAgentList()) {
                    agentString.append("+   ").append(agent.getName()).append(" [").append(agent.getMetricsAtStart())
                            .append("]").append("\n");
                }
                payload.put("text", "%%% \n" + "#### ID: " + event.getAlert().getAlertId() + "\n" +
                        "#### Alert Rule: " + event.getAlert().getRuleName() + "\n" +
                        "#### Alert Type: " + event.getAlert().getType() + "\n" +
                        "#### Expression: " + event.getAlert().getRuleExpression() + "\n" + agentString + " \n %%%");
            }
        }
        else if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")
                || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")){
            // Agent alert text has only the notification ID, rule name and expression, with no
            // list of agents.
            payload.put("text", "%%% \n" + "#### ID: " + event.getAgentAlert().getAgentNotificationId() + "\n" +
                    "#### Rule: " + event.getAgentAlert().getRuleName() + "\n" +
                    "#### Expression: " + event.getAgentAlert().getRuleExpression() + " \n %%%");
        }
        // These four fields are set for every event type, whatever branch ran above.
        payload.put("priority", "normal");
        // tags is a plain string holding a JSON array literal, not a JSONArray, so it is
        // serialized as a quoted string.
        payload.put("tags", "[\"ThousandEyes\"]");
        // The aggregation key is the event ID, so only payloads for the same event ID share a key.
        payload.put("aggregation_key", event.getEventId());
        payload.put("source_type_name", "SolnoTia Active Monitoring");

        return payload;
    }
}
