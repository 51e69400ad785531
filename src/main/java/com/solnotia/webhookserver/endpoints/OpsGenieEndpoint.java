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
 * Creates or clears OpsGenie alerts for test alerts through the alert API, authenticating with a
 * GenieKey.
 */
public class OpsGenieEndpoint extends Endpoint {

    private final String opsGenieAlertEndpointUrl;
    private final String opsGenieKey;
    private String[] opsGenieActions;
    private String opsGenieOwner;
    private final Network network;
    private final Logger logger;

    public OpsGenieEndpoint(String webhookUrl, String token, String[] actions, String owner) {
        opsGenieAlertEndpointUrl = webhookUrl;
        opsGenieKey = token;
        opsGenieActions = actions;
        opsGenieOwner = owner;
        this.network = new Network();
        this.logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        HttpResponseInfo httpResponseInfo;
        int httpResponseCode;
        JSONObject payload = null;

        // Only test alerts are sent; endpoint agent alerts are skipped
        if (event.getAlert() == null || event.getAlert().getType().contains("Endpoint")) {
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(HttpStatus.OK.value());
        }

        payload = buildPayload(event);

        // Attempt to connect to the OpsGenie URL and transmit the payload
        try {
            // The key goes in the GenieKey authorization scheme, and no username or password is
            // sent.
            httpResponseInfo = network.transmitData(opsGenieAlertEndpointUrl, opsGenieKey, "GenieKey", null, null,
                                                        payload, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // Get details on errors
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from OpsGenie: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    // Builds the JSONObject per the OpsGenie Web Hook format
    private JSONObject buildPayload(Event e) {
        JSONObject payload = new JSONObject();
        String action = null;
        String priority = null;
        String type;
        String name;
        String ruleName;
        String alias;
        JSONObject details;

        // For any other event type, action and priority stay null. The message then reads
        // "SolnoTia Alert null for ...", and put() with a null value leaves "priority" out of
        // the payload.
        if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
            action = "triggered";
            priority = "P1";
        } else if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR") || e.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
            action = "cleared";
            priority = "P5";
        }
        // Don't worry about other events, we can disregard them

        // If this was on behalf of an agent, we treat it differently than if due to a monitor going down
        if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            type = "test";
            name = e.getAlert().getTestName();
            ruleName = e.getAlert().getRuleName();
            // The alias comes only from the alert id, so the trigger and the clear of one alert
            // carry the same alias.
            alias = String.valueOf(e.getAlert().getAlertId());
        } else {
            type = "agent";
            name = e.getAgentAlert().getAgentName();
            ruleName = e.getAgentAlert().getRuleName();
            alias = String.valueOf(e.getAgentAlert().getAgentNotificationId());
        }
        // Generate message of SolnoTia alert
        payload.put("message", "SolnoTia Alert " + action + " for " + type + " " + name);
        // Unique identifier for this alert within SolnoTia
        payload.put("alias", alias);
        // The name of the alert rule
        payload.put("description", "Alert Rule: " + ruleName);
        // Alerts are labeled at P1, clean up at P5
        payload.put("priority", priority);
        // Additional actions to execute, defined in the config
        payload.put("actions", opsGenieActions);
        // Schedule owner
        payload.put("user", opsGenieOwner);

        details = new JSONObject();
        // Only test type alerts can populate the Details dict, currently it just shows the number of agents or monitors
        if (type.equals("test")) {
            if (!e.getAlert().getType().equals("BGP")) {
                details.put("Scope", e.getAlert().getAgentList().size() + " agents");
            } else {
                details.put("Scope", e.getAlert().getBgpMonitorList().size() + " monitors");
            }
            payload.put("details", details);
        }

        return payload;
    }
}
