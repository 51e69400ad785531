/*
 * Converts an alert event into a flat JSON incident message and POSTs it to one webhook URL
 * through the shared Network helper. sendNotification skips any event with no alert, or whose
 * alert type contains "Endpoint", and reports it as 200. buildPayload maps trigger events to
 * CRITICAL and clear events to RECOVERY, and it fills test or agent fields according to the event
 * type. The status code, whether returned by the server or derived from an exception, becomes the
 * response entity through the inherited helper.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Endpoint-specific class that sends data to Victor Ops endpoint
 * Transmits SolnoTia Alerts to Victor Ops.
 *
 */

public class VictorOpsEndpoint extends Endpoint {
    private final String webhookUrl;
    private final Logger logger;
    private Network network;

    public VictorOpsEndpoint(String webhookUrl) {
        this.webhookUrl = webhookUrl;
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.network = new Network();
    }

    /**
     * Implements the sendNotification method required by this abstract.
     *
     * @param event - a SolnoTia event
     * @return ResponseEntity<HttpStatus> - an HTTP response object to return
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        int httpResponseCode;

        // Stays null for skipped events, which return 200 without building a payload.
        JSONObject payload = null;

        if (event.getAlert() != null && !event.getAlert().getType().contains("Endpoint")) {
            payload = buildPayload(event);

            try {
                HttpResponseInfo httpResponseInfo =
                        network.transmitData(this.webhookUrl,
                                null,
                                null,
                                null,
                                null,
                                payload,
                                "POST",
                                false);
                httpResponseCode = httpResponseInfo.getHttpResponseCode();

                // Only a JSON error body is logged here; a plain-text error detail is not
                // inspected.
                if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                    logger.warn("Error details from VictorOps: " +
                            httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
                }
            } catch (Exception e) {
                // Exceptions from the send are mapped to a status code instead of propagating.
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
            return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
        } else {
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            return this.getResponseEntityFromHttpStatusCode(200);
        }
    }

    /**
     * Build an HTTP JSONObject payload to POST Event to VictorOps.
     *
     * @param e - a SolnoTia Event object
     * @return JSONObject for the HTTP POST
     */
    private JSONObject buildPayload(Event e) {
        JSONObject payload = new JSONObject();

        switch (e.getEventType()) {
            // Both agent cases share one branch, and the inner check picks the message type; e.g.
            // AGENT_ALERT_NOTIFICATION_CLEAR gives RECOVERY.
            case "AGENT_ALERT_NOTIFICATION_TRIGGER":
            case "AGENT_ALERT_NOTIFICATION_CLEAR":

                if (e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                    payload.put("message_type", "CRITICAL");
                } else if (e.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                    payload.put("message_type", "RECOVERY");
                }

                // The event ID becomes entity_id, so a clear is tied to its trigger only when both
                // events carry the same ID.
                payload.put("entity_id", e.getEventId());
                payload.put("entity_display_name",
                        "SolnoTia Alert for Agent: " + e.getAgentAlert().getAgentName());
                payload.put("monitoring_tool", "SolnoTia");
                // These fields come from getAgentAlert, while sendNotification only lets events
                // with a non-null getAlert reach this branch.
                payload.put("agent_name", e.getAgentAlert().getAgentName());
                payload.put("alert_rule", e.getAgentAlert().getRuleName());
                payload.put("alert_rule_expression", e.getAgentAlert().getRuleExpression());

                break;
            case "ALERT_NOTIFICATION_TRIGGER":
            case "ALERT_NOTIFICATION_CLEAR":

                if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                    payload.put("message_type", "CRITICAL");
                } else if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    payload.put("message_type", "RECOVERY");
                }

                payload.put("entity_id", e.getEventId());
                payload.put("entity_display_name",
                        "SolnoTia Alert for Test: " + e.getAlert().getTestName());
                payload.put("monitoring_tool", "SolnoTia");
                payload.put("test_name", e.getAlert().getTestName());
                payload.put("alert_rule", e.getAlert().getRuleName());
                payload.put("alert_rule_expression", e.getAlert().getRuleExpression());
                // The permalink goes out as state_message, the only link in the test alert
                // payload.
                payload.put("state_message", e.getAlert().getPermalink());
                break;

        }
        // For an event type matching no case, the payload is an empty object, and it is still
        // posted.
        return payload;
    }
}
