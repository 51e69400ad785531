/*
 * Posts an alert notification to the configured webhook URL over a direct HttpsURLConnection
 * rather than through the shared Network helper. It builds a title and markdown-style text from
 * the event, and each of four event types shapes its own text. The resulting status code goes
 * through the inherited getResponseEntityFromHttpStatusCode. Failures are logged and printed, not
 * thrown, and leave the code at its initial value.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class GlipEndpoint extends Endpoint {
    /**
     * Not final, unlike the other fields, and replaceable through setWebhookUrl; each send reads
     * it again when it builds the URL.
     */
    private String webhookUrl;

    private final Logger logger;

    public GlipEndpoint(String webhookUrl) {

        this.webhookUrl = webhookUrl;
        logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        HttpsURLConnection hc = null;
        // -1 has no case in getResponseEntityFromHttpStatusCode, so if the send fails before a
        // response code is read, the method returns null.
        int httpResponseCode = -1;
        try {

            URL url = new URL(webhookUrl);
            logger.debug("sendWebhook() -> URL: " + webhookUrl);

            // The cast requires an https URL; for another scheme it throws ClassCastException,
            // which is not among the exceptions caught below.
            hc = (HttpsURLConnection) url.openConnection();
            hc.setDoOutput(true);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Content-Type", "application/json");

            JSONObject payload = new JSONObject();

            String activityTitle = "";
            String iconUri = "https://s3.amazonaws.com/uploads.hipchat.com/6634/194641/uncYbgVEMQ1XNtk/TE-Eye-36x36.jpg";
            String bodyText = "";
            // These are exact string matches; an event type that matches none of the four branches
            // still sends a payload whose title and text are empty strings.
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {

                activityTitle = "** Alert triggered for test: " + event.getAlert().getTestName() + " **";
                bodyText += "- Alert ID: " + event.getAlert().getAlertId() + "\n";
                bodyText += "- Rule Name: " + event.getAlert().getRuleName() + "\n";
                // Scope counts BGP monitors for BGP alerts and agents for any other type; for
                // example, an alert with 3 agents shows "- Scope: 3 agents".
                bodyText += "- Scope: " + (event.getAlert().getType().equals("BGP") ? event.getAlert().getBgpMonitorList().size() + " monitors\n"
                        : event.getAlert().getAgentList().size() + " agents\n");
                // The permalink serves as both link text and target in the [text](url) form.
                bodyText += "- Alert Link: [" + event.getAlert().getPermalink() + "](" + event.getAlert().getPermalink() + ")\n";

                if (!event.getAlert().getType().equals("BGP")) {
                    StringBuilder agentString = new StringBuilder();

                    // One bullet line per agent: the linked name, then the metrics at alert start.
                    for (Agent agent : event.getAlert().getAgentList()) {
                        agentString.append("* [").append(agent.getName()).append("](").append(agent.getPermalink()).append(") - ").append(agent.getMetricsAtStart()).append("\n");
                    }
                    bodyText += "- Agents:\n" + agentString;
                } else { // BGP
                    StringBuilder monitorString = new StringBuilder();

                    for (BGPMonitor bgpMonitor : event.getAlert().getBgpMonitorList()) {
                        monitorString.append("* [").append(bgpMonitor.getMonitorName()).append("](").append(bgpMonitor.getPermalink()).append(") - ").append(bgpMonitor.getMetricsAtStart()).append("\n");
                    }
                    bodyText += "- Monitors:\n" + monitorString;
                }

            } else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {

                activityTitle = "** Alert cleared for test: " + event.getAlert().getTestName() + " **";
                bodyText += "- Alert ID: " + event.getAlert().getAlertId() + "\n";
                bodyText += "- Rule Name: " + event.getAlert().getRuleName() + "\n";
                // On clear there is no scope or member list, and the text ends without a trailing
                // newline.
                bodyText += "- Alert Link: [" + event.getAlert().getPermalink() + "](" + event.getAlert().getPermalink() + ")";

            } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                activityTitle = "** Alert triggered for agent: " + event.getAgentAlert().getAgentName() + " **";
                bodyText += "- Alert ID: " + event.getAgentAlert().getAgentNotificationId() + "\n";
                bodyText += "- Rule Name: " + event.getAgentAlert().getRuleName();

            } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                activityTitle = "** Alert cleared for agent: " + event.getAgentAlert().getAgentName() + " **";
                bodyText += "- Alert ID: " + event.getAgentAlert().getAgentNotificationId() + "\n";
                bodyText += "- Rule Name: " + event.getAgentAlert().getRuleName();
            }

            payload.put("iconUri", iconUri);
            payload.put("title", activityTitle);
            payload.put("text", bodyText);

            logger.debug("sendWebhook() -> Writing payload: " + payload.toString());

            // The writer is flushed and closed before getResponseCode is called, so the full
            // request body is written first; UTF-8 is used for the JSON content type set above.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), StandardCharsets.UTF_8));
            bw.write(payload.toString());
            bw.flush();
            bw.close();

            // getResponseCode sends the request if needed and waits for the status; a non-200 code
            // is only logged at debug level and is still passed back through the mapping.
            httpResponseCode = hc.getResponseCode();

            String httpResponseMessage = hc.getResponseMessage();
            if (httpResponseCode == 200) {
                logger.debug(this.getClass().getName() + " returns HTTP 200 " + httpResponseMessage);
            } else {

                logger.debug(this.getClass().getName() + " returns HTTP " + httpResponseCode + " " + httpResponseMessage);
            }

            hc.disconnect();

        } catch (MalformedURLException me) {

            logger.debug("MalformedURLException raised: " + me);
            me.printStackTrace();
        } catch (IOException io) {

            logger.debug("IOException raised: " + io);
            io.printStackTrace();
            try {
                // hc is still null if openConnection itself failed; the NullPointerException
                // thrown here is then caught and logged by the inner catch.
                hc.disconnect();
            } catch (Exception e) {

                logger.debug("Exception raised: " + e);
                e.printStackTrace();
            }
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public void setWebhookUrl(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }


}
