/*
 * Sends an alert event to a Webex Teams webhook URL as one markdown message and turns the HTTP
 * outcome into a Spring response. sendNotification first drops events that have no alert or whose
 * alert type mentions "Endpoint". It then builds the JSON body with buildPayload and posts it
 * through Network. Any error detail the service returns is logged. The status code, or one parsed
 * from a thrown exception, is converted by the inherited getResponseEntityFromHttpStatusCode.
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

public class CiscoWebexTeamsEndpoint extends Endpoint {

    private String webhookUrl;
    private final Logger logger;
    private final Network network;

    public CiscoWebexTeamsEndpoint(String webhookUrl)
    {
        this.webhookUrl = webhookUrl;
        logger = LoggerFactory.getLogger(getClass());
        network = new Network();
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event)
    {
        // The null check comes first so that getType is never called on a missing alert. Skipped
        // events are still reported as 200, so the caller sees them as handled.
        if(event.getAlert() == null || event.getAlert().getType().contains("Endpoint")){
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(200);
        }

        JSONObject payload = buildPayload(event);
        int httpResponseCode;

        try
        {
            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null,null, null, null, payload, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            // Only one error detail is logged: the JSON form wins, and the plain text is used only
            // when no JSON detail exists.
            if(httpResponseInfo.getHttpErrorResponseDetailJson() != null){
                logger.warn("Error details from Webex Teams: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
            else if(httpResponseInfo.getHttpResponseErrorDetailText() != null)
            {
                logger.warn("Error details from Webex teams: " + httpResponseInfo.getHttpResponseErrorDetailText());
            }
        }
        catch (Exception e)
        {
            // A failed transmission does not leave this method as an exception; Network derives a
            // status code from the exception, and that code is returned.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    private JSONObject buildPayload(Event e)
    {
        JSONObject payload = new JSONObject();
        StringBuilder markdown = new StringBuilder();
        // There is no default branch, so any other event type, such as an agent alert, leaves
        // markdown empty and the body becomes {"markdown": ""}.
        switch (e.getEventType())
        {
            case "ALERT_NOTIFICATION_TRIGGER":
                markdown.append("**Alert triggered for test: ").append(e.getAlert().getTestName()).append("**\n\n");
                markdown.append("- Alert ID: ").append(e.getAlert().getAlertId()).append("\n\n");
                markdown.append("- Rule Name: ").append(e.getAlert().getRuleName()).append("\n\n");
                markdown.append("- Permalink: ").append(e.getAlert().getPermalink()).append("\n\n");

                // Only the exact type "BGP" lists monitors; every other type lists agents. For
                // example, agents A and B give "    - A (m1)" and "    - B (m2)", each followed by
                // a blank line.
                if(!e.getAlert().getType().equals("BGP")){
                    markdown.append("- Agents:\n\n");
                    for(int i = 0; i < e.getAlert().getAgentList().size(); i++){
                        // The four-space indent nests each entry under the "- Agents:" bullet, and
                        // the double newline keeps entries on separate lines.
                        markdown.append("    - ").append(e.getAlert().getAgentList().get(i).getName()).append(" (").append(e.getAlert().getAgentList().get(i).getMetricsAtStart()).append(")").append("\n\n");
                    }
                }else{
                    markdown.append("- Monitors:\n\n");
                    for(int i = 0; i < e.getAlert().getBgpMonitorList().size(); i++){
                        markdown.append("    - ").append(e.getAlert().getBgpMonitorList().get(i).getMonitorName()).append(" (").append(e.getAlert().getBgpMonitorList().get(i).getMetricsAtStart()).append(")").append("\n\n");
                    }
                }
                break;
            // Clear messages repeat the header fields but leave out the agent and monitor lists.
            case "ALERT_NOTIFICATION_CLEAR":
                markdown.append("**Alert cleared for test: ").append(e.getAlert().getTestName()).append("**\n\n");
                markdown.append("- Alert ID: ").append(e.getAlert().getAlertId()).append("\n\n");
                markdown.append("- Rule Name: ").append(e.getAlert().getRuleName()).append("\n\n");
                markdown.append("- Permalink: ").append(e.getAlert().getPermalink()).append("\n\n");
                break;

        }

        // The whole message goes under the single key "markdown".
        payload.put("markdown", markdown.toString());
        return payload;
    }
}
