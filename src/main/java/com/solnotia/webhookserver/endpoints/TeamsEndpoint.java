/*
 * Turns an alert event into a Microsoft Teams MessageCard and POSTs it to one webhook URL.
 * sendNotification filters first: an event with no alert, or whose alert type contains "Endpoint",
 * is not sent and yields 200. For any other event, buildPayload fills a card whose facts depend on
 * the event type. The Network helper then posts it with no token and without trusting all
 * certificates. The status code, whether returned by the server or recovered from an exception,
 * becomes the response entity through the inherited helper.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Endpoint-specific class that sends data to a Microsoft Teams endpoint.
 *
 */
public class TeamsEndpoint extends Endpoint {
    private String webhookUrl;
    private final Logger logger;
    private final Network network;

    public TeamsEndpoint(String webhookUrl) {
        this.webhookUrl = webhookUrl;
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.network = new Network();
    }

    /**
     * Implements the sendNotification method required by this abstract.
     *
     * @param event - a SolnoTia event object
     * @return ResponseEntity<HttpStatus> - an HTTP response object to return
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Because this check requires getAlert() to be non-null, the agent-alert cases in
        // buildPayload run only for events that also carry an alert.
        if (event.getAlert() != null && !event.getAlert().getType().contains("Endpoint")) {
            JSONObject payload = buildPayload(event);
            int httpResponseCode;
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

                // Log any error details.
                if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                    logger.warn("Error details from MS Teams: " +
                            httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
                }
                else {
                    if (httpResponseInfo.getHttpResponseErrorDetailText() != null) {
                        logger.warn("Error details from MS Teams: " +
                                httpResponseInfo.getHttpResponseErrorDetailText());
                    }
                }
            } catch (Exception e) {
                // Send errors do not propagate; the helper maps the exception to a status code, so
                // the caller still gets a response entity.
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
            return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
        } else {
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            // Filtered events still report success, so the caller sees 200 even though nothing was
            // posted.
            return this.getResponseEntityFromHttpStatusCode(200);
        }
    }

    /**
     * Build an HTTP JSONObject payload to POST to the MS Teams Webhook URL.
     *
     * @param e - a SolnoTia Event object
     * @return JSONObject for the HTTP POST
     */
    private JSONObject buildPayload(Event e) {
        JSONObject payload = new JSONObject();
        String activityTitle = null;
        JSONArray factsArray = new JSONArray();
        JSONArray sectionsArray = new JSONArray();
        JSONObject sectionsArrayObj = new JSONObject();
        JSONObject idObj = new JSONObject();
        // Every card starts its facts with Alert ID. Its value is set per event type below, so for
        // an event type matching no case the fact has a name but no value.
        idObj.put("name", "Alert ID");

        // These optional facts stay null unless a case below creates them, and only non-null ones
        // are appended; Rule Name is the exception and is appended either way.
        JSONObject scopeObj = null;
        JSONObject ruleNameObj = null;
        JSONObject agentListObj = null;
        JSONObject alertLinkObj = null;
        JSONObject bgpMonitorListObj = null;

        switch (e.getEventType()) {
            // Setup proper fields depending on type of event.
            case "ALERT_NOTIFICATION_TRIGGER":
                activityTitle = "Alert triggered for test: " + e.getAlert().getTestName();
                idObj.put("value", e.getAlert().getAlertId());

                alertLinkObj = new JSONObject();
                alertLinkObj.put("name", "Alert Link");
                // Builds a markdown link with the permalink as both label and target, e.g. [p](p).
                // Teams renders it because the card sets markdown to true.
                alertLinkObj.put("value", "[" + e.getAlert().getPermalink()
                                        + "](" + e.getAlert().getPermalink() + ")");

                scopeObj = new JSONObject();
                scopeObj.put("name", "Scope");
                // BGP alerts count monitors and all other types count agents; e.g. an alert with 3
                // agents shows "3 agents".
                if (!e.getAlert().getType().equals("BGP")) {
                    scopeObj.put("value", e.getAlert().getAgentList().size() + " agents");
                }
                else {
                    scopeObj.put("value", e.getAlert().getBgpMonitorList().size() + " monitors");
                }
                ruleNameObj = new JSONObject();
                ruleNameObj.put("name", "Rule Name");
                ruleNameObj.put("value", e.getAlert().getRuleName());

                if (!e.getAlert().getType().equals("BGP")) {
                    agentListObj = new JSONObject();
                    agentListObj.put("name", "Agents");

                    StringBuilder agentString = new StringBuilder();
                    for (Agent agent : e.getAlert().getAgentList()) {
                        // Each agent becomes one markdown bullet line: its linked name, a dash,
                        // and its start metrics in italics, e.g. "* [a1](link) - *metrics*"
                        // followed by a newline.
                        agentString.append("* [").append(agent.getName()).append("](")
                                .append(agent.getPermalink()).append(") - *")
                                .append(agent.getMetricsAtStart()).append("*\n");
                    }
                    agentListObj.put("value", agentString.toString());
                }
                else {
                    bgpMonitorListObj = new JSONObject();
                    bgpMonitorListObj.put("name", "Monitors");

                    StringBuilder bgpMonitorString = new StringBuilder();
                    for (BGPMonitor bgpMonitor : e.getAlert().getBgpMonitorList()) {
                        bgpMonitorString.append("* [").append(bgpMonitor.getMonitorName()).append("](")
                                .append(bgpMonitor.getPermalink()).append(") - *")
                                .append(bgpMonitor.getMetricsAtStart()).append("*\n");
                    }
                    bgpMonitorListObj.put("value", bgpMonitorString.toString());
                }
                break;
            case "ALERT_NOTIFICATION_CLEAR":
                activityTitle = "Alert cleared for test: " + e.getAlert().getTestName();
                idObj.put("value", e.getAlert().getAlertId());
                ruleNameObj = new JSONObject();
                ruleNameObj.put("name", "Rule Name");
                ruleNameObj.put("value", e.getAlert().getRuleName());

                alertLinkObj = new JSONObject();
                alertLinkObj.put("name", "Alert Link");
                alertLinkObj.put("value", "[" + e.getAlert().getPermalink()
                        + "](" + e.getAlert().getPermalink() + ")");
                break;
            // The agent alert cases read getAgentAlert and add only Alert ID and Rule Name, so
            // their cards carry no scope, link or list facts.
            case "AGENT_ALERT_NOTIFICATION_TRIGGER":
                activityTitle = "Alert triggered for agent: " + e.getAgentAlert().getAgentName();

                idObj.put("value", e.getAgentAlert().getAgentNotificationId());
                ruleNameObj = new JSONObject();
                ruleNameObj.put("name", "Rule Name");
                ruleNameObj.put("value", e.getAgentAlert().getRuleName());
                break;
            case "AGENT_ALERT_NOTIFICATION_CLEAR":
                activityTitle = "Alert cleared for agent: " + e.getAgentAlert().getAgentName();
                idObj.put("value", e.getAgentAlert().getAgentNotificationId());
                ruleNameObj = new JSONObject();
                ruleNameObj.put("name", "Rule Name");
                ruleNameObj.put("value", e.getAgentAlert().getRuleName());
                break;
        }

        // Grouping top fields.
        payload.put("@type", "MessageCard");
        payload.put("@context", "http://schema.org/extensions");
        payload.put("summary", "Solnotia Alert Notification");
        payload.put("themeColor", "0076D7");

        // Tie in factsArray
        factsArray.put(idObj);
        factsArray.put(ruleNameObj);
        if (scopeObj != null) {
            factsArray.put(scopeObj);
        }
        if (alertLinkObj != null) {
            factsArray.put(alertLinkObj);
        }
        if (agentListObj != null) {
            factsArray.put(agentListObj);
        }
        if (bgpMonitorListObj != null) {
            factsArray.put(bgpMonitorListObj);
        }

        // org.json drops a key whose value is null, so when no case set activityTitle the section
        // has no title key.
        sectionsArrayObj.put("activityTitle", activityTitle);
        sectionsArrayObj.put("activitySubtitle", "SolnoTia Alert Integration Service");
        sectionsArrayObj.put("activityImage", "https://www.solnotia.com/static/media-kit-resources/" +
                "SolnoTia-Stacked-Logo-Transparent.png");
        sectionsArrayObj.put("facts", factsArray);

        sectionsArray.put(sectionsArrayObj);
        payload.put("sections", sectionsArray);
        // Tells Teams to render markdown in fact values, such as the agent bullets and alert
        // links.
        payload.put("markdown", true);
        return payload;
    }
}
