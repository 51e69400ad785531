/*
 * Sends test-alert events to a Moogsoft webhook as a JSON array with one event object per affected
 * agent, using HTTP Basic credentials. sendNotification first filters out the events it does not
 * forward and reports 200 OK for them. It then calls buildPayload and hands the array to
 * Network.transmitData, logging any error detail in the response. buildPayload maps each agent's
 * type to a source and signature, pulls extra Moogsoft fields out of the alert rule name with a
 * configured regex, and reads the target and test type from the alert metadata. Any exception from
 * building or sending is turned into a status code by Network.parseExceptionForHTTPResponseCode.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class MoogsoftEndpoint extends Endpoint {

    private final String webhookUrl;
    private final String username;
    private final String password;
    private final Network network;
    private final Logger logger;
    /**
     * Must contain at least one capturing group, because buildPayload reads group(1) of each
     * match.
     */
    private String moogsoftAlertRulenameRegex;
    /**
     * Ordered list of field names; position n receives the value of the nth regex match in the
     * rule name.
     */
    private String[] alertRuleFields;
    /**
     * Written into the "manager" field of every per-agent event.
     */
    private String moogsoftManager;

    public MoogsoftEndpoint(String webhookUrl, String username, String password,
                            String moogsoftAlertRulenameRegex, String[] alertRuleFields, String moogsoftManager) {
        this.webhookUrl = webhookUrl;
        this.username = username;
        this.password = password;
        this.network = new Network();
        this.logger = LoggerFactory.getLogger(getClass());
        this.moogsoftAlertRulenameRegex = moogsoftAlertRulenameRegex;
        this.alertRuleFields = alertRuleFields;
        this.moogsoftManager = moogsoftManager;
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        int httpResponseCode;
        HttpResponseInfo httpResponseInfo;

        // Skip endpoint agent alerts, BGP alerts and agent alerts, which are currently not supported
        if (event.getAlert() == null || event.getAlert().getType().contains("Endpoint") ||
                event.getAlert().getType().equals("BGP") || event.getAgentAlert() != null) {
            // Reached for events without a test alert, for alert types containing "Endpoint", for
            // BGP alerts, and for events that carry an agent alert.
            logger.debug("Skipping unsupported test type - returning 200 OK.");
            // Skipped events report success rather than an error status.
            return getResponseEntityFromHttpStatusCode(HttpStatus.OK.value());
        }

        // Attempt to connect to the Moogsoft webhook URL and transmit the payload
        try {
            // Built inside the try, so a bad regex, a non-numeric impact or urgency, or malformed
            // metadata JSON becomes a status code instead of propagating.
            JSONArray payload = buildPayload(event);
            httpResponseInfo = network.transmitData(webhookUrl, null, "Basic", username, password, payload, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // Get details on errors
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                // JSON error detail takes precedence; the plain-text detail is logged only when no
                // JSON detail is present.
                logger.warn("Error details from Moogsoft: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            } else if (httpResponseInfo.getHttpResponseErrorDetailText() != null) {
                logger.warn("Error details from Moogsoft: " + httpResponseInfo.getHttpResponseErrorDetailText());
            }
        } catch (Exception e){
            // Also covers exceptions thrown by buildPayload, not only network failures.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Test alerts produce one object per agent or BGP monitor, so an empty list yields an empty
     * array; agent alerts produce exactly one object.
     */
    private JSONArray buildPayload(Event event) {
        JSONArray payloadArray = new JSONArray();

        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")){
            if (!event.getAlert().getType().equals("BGP")) {
                for (Agent agent : event.getAlert().getAgentList()) {
                    JSONObject payload = new JSONObject();
                    // Configured pattern whose groups hold the Moogsoft fields encoded in the alert rule name
                    Pattern pattern = Pattern.compile(moogsoftAlertRulenameRegex);
                    // Alert name or topic
                    Matcher matcher = pattern.matcher(event.getAlert().getRuleName());

                    // Source and signature depend on the agent type
                    if (agent.getAgentType() != null) {
                        // Source and signature depend on the agent type; Cloud agent "Sydney" on
                        // HTTP alert 42 gives source "cloud" and signature "Cloud:Sydney:HTTP:42".
                        // A null agent type sets neither field.
                        if (agent.getAgentType().equals("Cloud")) {
                            payload.put("source", "cloud");
                            payload.put("signature", "Cloud" + ":" + agent.getName() + ":" + event.getAlert().getType() + ":" + event.getAlert().getAlertId());
                        } else if (agent.getAgentType().equals("Enterprise") && agent.getHostname() != null) {
                            payload.put("source", agent.getHostname());
                            payload.put("signature", "Enterprise" + ":" + agent.getHostname() + ":" + event.getAlert().getType() + ":" + event.getAlert().getAlertId());
                        } else if (agent.getAgentType().equals("Enterprise") && agent.getHostname() == null) {
                            // If the hostname is null, fall back to the agent name
                            payload.put("source", agent.getName());
                            payload.put("signature", "Enterprise" + ":" + agent.getName() + ":" + event.getAlert().getType() + ":" + event.getAlert().getAlertId());
                        } else {
                            // Any other agent type is labelled "Enterprise" in the signature and
                            // uses the agent name.
                            payload.put("source", agent.getName());
                            payload.put("signature", "Enterprise" + ":" + agent.getName() + ":" + event.getAlert().getType() + ":" + event.getAlert().getAlertId());
                        }
                    }

                    // The nth match fills alertRuleFields[n]. For example, rule name "[app1][3]"
                    // with regex \[(.*?)\] and fields {application_name, impact} gives application
                    // "app1" and impact 3. Matches beyond the configured fields are ignored.
                    // Unknown field names are skipped but still use up an index.
                    int i = 0;
                    // Stops at whichever runs out first, the configured fields or the regex
                    // matches, so unfilled fields are simply absent from the payload.
                    while (i < alertRuleFields.length && matcher.find()) {
                        String value = matcher.group(1);
                        switch (alertRuleFields[i]) {
                            case "alert_description":
                                payload.put("class", value);
                                break;
                            case "application_name":
                                payload.put("application", value);
                                break;
                            case "moogsoft_action":
                                payload.put("action", value);
                                break;
                            case "support_queue":
                                payload.put("support_queue", value);
                                break;
                            case "impact":
                                // Integer.valueOf throws NumberFormatException on a non-numeric
                                // group, which sendNotification reports as a failed send.
                                payload.put("impact", Integer.valueOf(value));
                                break;
                            case "urgency":
                                payload.put("urgency", Integer.valueOf(value));
                                break;
                        }
                        i++;
                    }
                    // Every agent's event for the same alert shares this external_id; the agents
                    // are told apart by source and signature.
                    payload.put("external_id", "SolnoTiaWebhook-" + event.getAlert().getAlertId());
                    payload.put("manager", moogsoftManager);
                    // Time the alert started or ended
                    if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                        // The trigger uses the agent's start date and the clear uses its end date;
                        // the same split picks the start or end metrics for the description below.
                        payload.put("_time", agent.getDateStart());
                    } else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        payload.put("_time", agent.getDateEnd());
                    }
                    payload.put("alert_name", event.getAlert().getRuleName());
                    // Derives alert_state from each agent's own active flag, not from the event
                    // type.
                    if (agent.getActive()) {
                        // Active
                        payload.put("alert_state", 1);
                    } else {
                        // Inactive
                        payload.put("alert_state", 0);
                    }
                    payload.put("alert_type", event.getAlert().getType());
                    if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                        payload.put("description", agent.getMetricsAtStart());
                    } else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        payload.put("description", agent.getMetricsAtEnd());
                    }

                    // Metadata can contain items like URL and test type, check metadata not empty first!
                    if (event.getAlert().getMetadataStr() != null) {
                        // The metadata string is parsed as JSON; getString throws if a matched
                        // key's value is not a string, and sendNotification catches that.
                        JSONObject metadata = new JSONObject(event.getAlert().getMetadataStr());
                        for (String key : metadata.keySet()) {
                            switch (key) {
                                // Both "url" and "server" write to "target", so when both are
                                // present, the key visited last determines the value.
                                case "url":
                                case "server":
                                    payload.put("target", metadata.getString(key));
                                    break;
                                case "testType":
                                    payload.put("test_type", metadata.getString(key));
                                    break;
                            }
                        }
                    }
                    payloadArray.put(payload);
                }
            } else {

                // BGP alerts produce one object per monitor, with a fixed manager name in place of
                // the configured one, and an external_id built from the event id rather than the
                // alert id.
                for (BGPMonitor bgpMonitor : event.getAlert().getBgpMonitorList()) {
                    JSONObject payload = new JSONObject();

                    payload.put("source", bgpMonitor.getMonitorName());
                    payload.put("signature", "SolnoTia:Monitoring:" + event.getAlert().getType() + ":" + event.getAlert().getAlertId());
                    payload.put("external_id", "SolnoTiaWebhook_" + event.getEventId());
                    payload.put("manager", "SolnoTia Alert Integration Service");
                    payload.put("class", "application");
                    payload.put("agent_location", bgpMonitor.getMonitorName());
                    payload.put("agent_time", bgpMonitor.getUnixtimeStart());
                    payload.put("type", event.getAlert().getType() + " [" + event.getAlert().getTestName() + "]");
                    payload.put("description", event.getAlert().getRuleExpression());
                    payload.put("source_id", event.getAlert().getAlertId());
                    // Any event type other than the trigger, including the clear, gets severity 0.
                    if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                        // Critical
                        payload.put("severity", 5);
                    } else {
                        // Clear
                        payload.put("severity", 0);
                    }

                    payloadArray.put(payload);
                }
            }
        } else {
            // Agent alerts produce a single object whose signature uses the agent name and
            // notification id; severity follows the same 5 or 0 rule, keyed on
            // AGENT_ALERT_NOTIFICATION_TRIGGER.
            JSONObject payload = new JSONObject();

            payload.put("source", event.getAgentAlert().getHostname());
            payload.put("signature", "SolnoTia:Monitoring" + ":" + event.getAgentAlert().getAgentName() + ":" + event.getAgentAlert().getAgentNotificationId());
            payload.put("external_id", "SolnoTiaWebhook_" + event.getEventId());
            payload.put("class", "application");
            payload.put("agent_location", event.getAgentAlert().getIpAddress());
            payload.put("agent_time", event.getAgentAlert().getDateStart());
            payload.put("type", event.getAgentAlert().getRuleName());
            payload.put("description", event.getAgentAlert().getRuleExpression());
            payload.put("source_id", event.getAgentAlert().getAgentRuleId());
            if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                // Critical
                payload.put("severity", 5);
            } else {
                // Clear
                payload.put("severity", 0);
            }

            payloadArray.put(payload);
        }

        return payloadArray;
    }
}
