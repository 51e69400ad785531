/*
 * Turns alert events into ticket payloads and sends them to a Zendesk-style REST ticket API. A
 * trigger creates a ticket; a clear updates the ticket whose id is stored on the event. The
 * constructor reads two built-in settings from the configuration template: the priority regex and
 * the rule-name substrings that gate sending. buildPayload walks the same template for the subject
 * and calls setBody and setPriority. sendZendeskNotification builds the payload and sends only
 * when the rule name contains a configured substring. It picks POST or PUT and password or token
 * credentials, records a created ticket id on the event, and returns the resulting status.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ZendeskEndpoint extends Endpoint {

    /**
     * Base URL; "/api/v2/tickets.json" or "/api/v2/tickets/<id>.json" is appended directly, so a
     * trailing slash here would yield a double slash in every request path.
     */
    private final String webhookUrl;
    private final String username;
    /**
     * When non-null, the password is sent with username under the "Basic" scheme. When null,
     * apiToken is sent instead, with a null password.
     */
    private final String password;
    private String apiToken;
    private final Logger logger;
    /**
     * Set only from the "_alert_rulename_regex" template item; while null, setPriority returns
     * "normal" without compiling anything.
     */
    private String zendeskAlertRuleRegex;
    private final Network network;

    private List<Map<String, Object>> zendeskConfigurationTemplate;
    /**
     * Only the values are read, each cast to String and used as a case-sensitive substring of the
     * rule name; keys are ignored. While null, no event is ever sent and every call ends with code
     * -200.
     */
    private LinkedHashMap<String, Object> zendeskPrioritiesToSend;

    public ZendeskEndpoint(String webhookUrl,
                           String username,
                           String password,
                           String apiToken,
                           List<Map<String,Object>> zendeskConfigurationTemplate)
    {
        this.webhookUrl = webhookUrl;
        this.username = username;
        this.password = password;
        this.apiToken = apiToken;
        this.logger = LoggerFactory.getLogger(getClass());
        this.zendeskConfigurationTemplate = zendeskConfigurationTemplate;
        this.network = new Network();
        // Must run after zendeskConfigurationTemplate is assigned, because it iterates that list.
        unpackConfigurationTemplate();

    }

    /**
     * Scans every template item but acts only on fields starting with "_"; unknown underscore
     * fields are ignored. If a setting appears twice, the later item wins. Each item needs a
     * non-null "field", or startsWith throws a NullPointerException during construction.
     */
    private void unpackConfigurationTemplate() {

        String field;
        String phase;

        for(Map<String, Object> configItem: zendeskConfigurationTemplate) {

            field = (String) configItem.get("field");
            phase = (String) configItem.getOrDefault("phase", "All");

            // fields prefixed with "_" are built-in settings rather than ticket values
            if(field.startsWith("_")) {
                switch (field) {
                    case "_alert_rulename_regex":
                        zendeskAlertRuleRegex = (String) configItem.get("value");
                        break;
                    case "_send_priorities_to_zendesk":
                        // The value must actually be a LinkedHashMap instance, otherwise this raw
                        // cast throws ClassCastException and the endpoint cannot be constructed.
                        zendeskPrioritiesToSend = (LinkedHashMap) (configItem.get("value"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The retry in WebhookServerService resends through sendNotification.
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Only the ResponseEntity is passed back. A newly created ticket id still reaches the
        // caller because sendZendeskNotification writes it into the Event object passed in.
        return sendZendeskNotification(event).getResponse();
    }

    /*
    Zendesk notification

    Order of operations:
        - Build payload
        - Check to make sure we should send the notification off of this payload
        - Send via HTTP basic creds to the API
     */
    public EndpointEventReturn sendZendeskNotification(Event event) {
        JSONObject payload;
        boolean doSend = false;
        String alertRuleName;
        String priority;
        int httpResponseCode = -1;

        // build payload
        if(null != event.getAlert() && !event.getAlert().getType().contains("Endpoint")) {
            payload = buildPayload(event);
        }
        else if(null != event.getAgentAlert()) {
            payload = buildPayload(event);
        } else {
            // if it's not about agents or tests, skip
            logger.debug("Skipping send of non test/agent alert - returning 200 OK");
            return new EndpointEventReturn(event,getResponseEntityFromHttpStatusCode(200));
        }

        // check for P1, P2, etc...
        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            alertRuleName = event.getAlert().getRuleName();
        } else {
            alertRuleName = event.getAgentAlert().getRuleName();
        }

        // For example, with values {"a":"P1","b":"P2"}, the rule name "Latency P2 EU" contains
        // "P2", so the loop stops and the event is sent. The rule name "Latency p2" matches
        // neither value and is skipped.
        if (zendeskPrioritiesToSend != null) {
            for (Map.Entry<String, Object> priorityObj : zendeskPrioritiesToSend.entrySet()) {
                priority = (String) priorityObj.getValue();
                if(alertRuleName.contains(priority)) {
                    doSend = true;
                    break;
                }
            }
        }

        if(doSend) {
            logger.debug("payload: " + payload);

            try {
                // Only the two trigger types create a ticket; every other type reaching here, such
                // as the clears, takes the update branch.
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                        event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER"))
                {
                    HttpResponseInfo httpResponseInfo;

                    if(null != password) {
                        httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets.json", null, "Basic", username, password, payload, "POST", false);
                    } else {
                        httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets.json", apiToken, "Basic", username, null, payload, "POST", false);
                    }

                    // The ticket id is stored, and httpResponseCode is set, only when the response
                    // JSON has a "ticket" object. Otherwise the code stays -1 even if the request
                    // itself succeeded.
                    if (httpResponseInfo.getHttpResponseDetailJson() != null &&
                            httpResponseInfo.getHttpResponseDetailJson().has("ticket"))
                    {
                        int ticket_id = httpResponseInfo.getHttpResponseDetailJson().getJSONObject("ticket").getInt("id");
                        // Store ticket id
                        event.setZendeskTicketId(ticket_id);
                        httpResponseCode = httpResponseInfo.getHttpResponseCode();
                    }
                    else {
                        logger.warn("No response detail available from Zendesk on alert trigger...");
                    }
                }
                else {
                    logger.debug("Attempting to update ticket at " + webhookUrl + "/api/v2/tickets/" + event.getZendeskTicketId() + ".json");
                    HttpResponseInfo httpResponseInfo;

                    // -1 is the marker for "no ticket id on this event". In that case a new ticket
                    // is created instead, with the payload's status already "closed" because
                    // buildPayload marks non-trigger events that way.
                    if (event.getZendeskTicketId() != -1) {
                        if(null != password) {
                            httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets/" + event.getZendeskTicketId() + ".json", null, "Basic", username, password, payload, "PUT", false);
                        } else {
                            httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets/" + event.getZendeskTicketId() + ".json", apiToken, "Basic", username, null, payload, "PUT", false);
                        }
                    } else {
                        logger.warn("Event did not contain ticket id for Zendesk; creating a ticket for the CLEAR event.");
                        if(null != password) {
                            httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets.json", null, "Basic", username, password, payload, "POST", false);
                        } else {
                            httpResponseInfo = this.network.transmitData(webhookUrl + "/api/v2/tickets.json", apiToken, "Basic", username, null, payload, "POST", false);
                        }
                    }

                    if(null != httpResponseInfo) {
                        httpResponseCode = httpResponseInfo.getHttpResponseCode();
                    } else {
                        // Thrown deliberately so the catch below converts it through
                        // Network.parseExceptionForHTTPResponseCode like any other send failure.
                        throw new Exception("Unable to get response information from Zendesk.");
                    }
                }
            }
            catch(Exception e) {
                logger.warn("Caught exception when trying to send data to Zendesk: ", e);
                // Every exception from the send path ends here, so this method returns a response
                // rather than throwing when the HTTP call fails.
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
        } // end check doSend
        else {
            logger.info("Skipping send of event " + event.getEventId() + " to Zendesk.");
            // -200 marks a deliberate skip, distinct from the -1 left when no response code was
            // obtained. It goes through getResponseEntityFromHttpStatusCode like any other code.
            httpResponseCode = -200;
        }

        return new EndpointEventReturn(event,getResponseEntityFromHttpStatusCode(httpResponseCode));
    }

    /*
    builds Zendesk payload
     */
    private JSONObject buildPayload(Event event) {
        JSONObject ticketObj = new JSONObject();
        JSONObject payload = new JSONObject();

        // Iterate over zendeskConfigurationTemplate, parse values, use to build our JSON payload
        String field;
        String phase;
        Object value;
        boolean generatedBy;
        String generatedByStr = null;
        for(Map<String, Object> configItem: zendeskConfigurationTemplate) {
            field = (String) configItem.get("field");
            phase = (String) configItem.get("phase");
            value = configItem.get("value");

            generatedBy = (value instanceof String && String.valueOf(value).indexOf("__generatedBy") >= 0);

            // skip elements with _ prefix, because they aren't directly for us - built-in
            if(field.startsWith("_")) {
                continue;
            }

            if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                    event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                switch (field) {
                    case "subject":
                        if(value instanceof String && ((String) value).indexOf("__entityname") >= 0) {
                            // Every occurrence is replaced. For example, the subject "Alert:
                            // __entityname" for test "DNS check" becomes "Alert: DNS check"; a
                            // non-String value is copied unchanged.
                            value = ((String) value).replace("__entityname", event.getAlert().getTestName());
                        }
                        ticketObj.put(field, value);
                        break;
                }
            }
            else if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") ||
                    event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                switch (field) {
                    case "subject":
                        if(value instanceof String && ((String) value).indexOf("__entityname") >= 0) {
                            // Agent events substitute the agent name instead of a test name, so
                            // one template subject serves both kinds of alert.
                            value = ((String) value).replace("__entityname", event.getAgentAlert().getAgentName());
                        }
                        ticketObj.put(field, value);
                        break;
                }
            }
        }

        // explicitly set the body, as the function checks the event type.
        final JSONObject comment = new JSONObject();
        String commentbody = setBody(event);
        comment.put("body", commentbody);
        // set priority - determined from the rule name via the _alert_rulename_regex setting
        ticketObj.put("priority", setPriority(event));
        ticketObj.put("comment", comment);

        // triggers open the ticket, clears close it
        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
            ticketObj.put("status", "open");
        }
        else {
            ticketObj.put("status", "closed");
        }

        payload.put("ticket", ticketObj);

        return payload;
    }

    /*
    sets Zendesk body based on network / agent information
     */
    String setBody(Event event) {
        StringBuilder body = new StringBuilder();

        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {

            if(!event.getAlert().getType().equals("BGP")) {
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                    body.append("Test ").append(event.getAlert().getTestName()).append(" has triggered an alert. Agent details are as follows:\n");
                } else {
                    body.append("Alert cleared for test ").append(event.getAlert().getTestName()).append(". Details are below.\n");
                }

                body.append("\n----------\n");

                // iterate over agent list and append formatted string.
                for (int i = 0; i < event.getAlert().getAgentList().size(); i++) {
                    Agent agent = event.getAlert().getAgentList().get(i);

                    String metricsAtEnd = "N/A";
                    String alertStatus = "Active";

                    // "Cleared" and the end metrics appear only on a clear event whose agent
                    // reports end metrics. A clear with null end metrics still shows "N/A" and
                    // "Active".
                    if (agent.getMetricsAtEnd() != null && event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        metricsAtEnd = agent.getMetricsAtEnd();
                        alertStatus = "Cleared";
                    }

                    body.append("- Agent: ").append(agent.getName()).append("\n");
                    body.append("- Alert type: ").append(event.getAlert().getType()).append("\n");
                    body.append("- Date start: ").append(agent.getDateStart()).append("\n");
                    if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        // The end date comes from the alert as a whole, so every agent block in
                        // one clear shows the same value.
                        body.append("- Date end: ").append(event.getAlert().getDateEnd()).append("\n");
                    }
                    body.append("- Metrics at start: ").append(agent.getMetricsAtStart()).append("\n");
                    body.append("- Metrics at end: ").append(metricsAtEnd).append("\n");
                    body.append("- Alert status: ").append(alertStatus).append("\n");
                    body.append("- Permalink: ").append(event.getAlert().getPermalink()).append("\n");
                    body.append("\n----------\n");
                }
                // end iterator over agent list (per notification)
            } else {
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                    body.append("Test ").append(event.getAlert().getTestName()).append(" has triggered a BGP-related alert. BGP monitors involved in the alert:\n");
                } else {
                    body.append("Alert cleared for test ").append(event.getAlert().getTestName()).append(". Details are below.\n");
                }

                body.append("\n----------\n");

                // iterate over BGP monitor list and append formatted string.
                for (int i = 0; i < event.getAlert().getBgpMonitorList().size(); i++) {
                    BGPMonitor bgpMonitor = event.getAlert().getBgpMonitorList().get(i);

                    String metricsAtEnd = "N/A";
                    String alertStatus = "Active";

                    if (bgpMonitor.getMetricsAtEnd() != null && event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        metricsAtEnd = bgpMonitor.getMetricsAtEnd();
                        alertStatus = "Cleared";
                    }

                    body.append("- Monitor: ").append(bgpMonitor.getMonitorName()).append("\n");
                    body.append("- Alert type: ").append(event.getAlert().getType()).append("\n");
                    body.append("- Date start: ").append(bgpMonitor.getDateStart()).append("\n");
                    if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        body.append("- Date end: ").append(event.getAlert().getDateEnd()).append("\n");
                    }
                    body.append("- Metrics at start: ").append(bgpMonitor.getMetricsAtStart()).append("\n");
                    body.append("- Metrics at end: ").append(metricsAtEnd).append("\n");
                    body.append("- Alert status: ").append(alertStatus).append("\n");
                    body.append("- Permalink: ").append(event.getAlert().getPermalink()).append("\n");
                    body.append("\n----------\n");
                }
            }
        } else if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
            body.append("Agent ").append(event.getAgentAlert().getAgentName()).append(" is experiencing an issue. Please investigate.\n");
            body.append("\n----------\n");

            body.append("Rule name:").append(event.getAgentAlert().getRuleName()).append("\n");
            body.append("Rule expression: ").append(event.getAgentAlert().getRuleExpression()).append("\n");
            body.append("Type: ").append("Agent Alert").append("\n");
            body.append("Metrics at start: ").append(event.getAgentAlert().getMetricsAtStart()).append("\n");
            body.append("Date Start: ").append(event.getAgentAlert().getDateStart()).append("\n");
            // No trailing newline is appended after the last line, unlike the test-alert blocks.
            body.append("Agent Alert ID: ").append(event.getAgentAlert().getAgentRuleId());
        } else if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
            body.append("Issue for Enterprise Agent ").append(event.getAgentAlert().getAgentName()).append(" has been resolved. Details are below.\n");
            body.append("\n----------\n");

            body.append("Rule name:").append(event.getAgentAlert().getRuleName()).append("\n");
            body.append("Rule expression: ").append(event.getAgentAlert().getRuleExpression()).append("\n");
            body.append("Type: ").append("Agent Alert").append("\n");
            body.append("Metrics at start: ").append(event.getAgentAlert().getMetricsAtStart()).append("\n");
            body.append("Metrics at end: ").append(event.getAgentAlert().getMetricsAtEnd()).append("\n");
            body.append("Date Start: ").append(event.getAgentAlert().getDateStart()).append("\n");
            body.append("Date End: ").append(event.getAgentAlert().getDateEnd()).append("\n");
            body.append("Agent Alert ID: ").append(event.getAgentAlert().getAgentRuleId());
        }

        return body.toString();
    }

    /*
    sets priority based on alert rulename (default == "normal")
     */
    String setPriority(Event event) {
        String priority = "normal";
        Matcher matcher;

        if(zendeskAlertRuleRegex != null) {
            Pattern pattern = Pattern.compile(zendeskAlertRuleRegex);

            if(event.getAlert() != null) {
                matcher = pattern.matcher(event.getAlert().getRuleName());
            } else {
                matcher = pattern.matcher(event.getAgentAlert().getRuleName());
            }

            // For example, with the regex "[Pp][1-4]", the rule name "Loss p2 EU" finds "p2",
            // which becomes "P2" and maps to "high". "P3" falls to "normal". A regex that matches
            // "P1-" maps to "normal", because the whole match must equal the case label.
            if (matcher.find()) {
                switch(matcher.group().toUpperCase()) {
                    case "P1":
                        priority = "urgent";
                        break;
                    case "P2":
                        priority = "high";
                        break;
                    case "P4":
                        priority = "low";
                        break;
                    default:
                        priority = "normal";
                        break;
                }
            } else {
                logger.info("No priority information found in rule name; setting normal priority.");
                priority = "normal";
            }
        }
        return priority;
    }

    /*
    returns the given field of the first configuration item, or null if the template is empty
     */
    Object getConfigurationValueFromMap(String field) {
        // The loop body returns on its first pass, so items after the first are never examined.
        for(Map<String, Object> configItem: zendeskConfigurationTemplate) {
            return configItem.get(field);
        }

        return null;
    }
}
