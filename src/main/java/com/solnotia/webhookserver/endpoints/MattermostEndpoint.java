/*
 * Posts an alert or agent-alert event to a Mattermost incoming webhook as a JSON message with one
 * attachment, then turns the HTTP status into a response entity. The constructor stores the target
 * URL and channel. sendNotification opens an HTTPS connection, builds the attachment according to
 * the event type, writes the payload as UTF-8, reads the status, and passes it to the inherited
 * getResponseEntityFromHttpStatusCode. Exceptions are logged and leave the status at its initial
 * -1.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class MattermostEndpoint extends Endpoint {

    /**
     * Full incoming-webhook URL; it is parsed again on every send, so a bad value only shows up as
     * a MalformedURLException at send time.
     */
    private String webhookUrl;
    /**
     * Copied into the payload's "channel" field of every message.
     */
    private String channelName;
    private final Logger logger;

    public MattermostEndpoint(String webhookUrl, String channelName) {
        this.webhookUrl = webhookUrl;
        this.channelName = channelName;
        this.logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        HttpsURLConnection hc = null;
        // Stays -1 unless getResponseCode is reached, so any exception before that point makes the
        // method return with -1.
        int httpResponseCode = -1;
        String httpResponseMessage;
        URL url = null;

        try {
            url = new URL(webhookUrl);
            // The cast means the webhook URL must use https, because only an https URL yields an
            // HttpsURLConnection here.
            hc = (HttpsURLConnection) url.openConnection();
            // Needed before getOutputStream can be used to write the request body.
            hc.setDoOutput(true);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Content-Type", "application/json");

            JSONObject payload = new JSONObject();
            payload.put("channel", channelName);
            payload.put("username", "SolnoTia Dispatch");

            JSONArray attachments = new JSONArray();
            JSONObject attachment = new JSONObject();

            // Test alerts (trigger or clear) read from getAlert(); every other event type goes to
            // the else branch, which reads from getAgentAlert().
            if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                    // BGP alerts are scoped by monitors, all other alert types by agents. For
                    // example, rule "Latency" on 3 agents gives "Alert name: Latency raised for 3
                    // agents!".
                    if (!event.getAlert().getType().equals("BGP")) {
                        attachment.put("fallback", "Alert name: " + event.getAlert().getRuleName() + " raised for " + event.getAlert().getAgentList().size() + " agents!");
                    } else {
                        attachment.put("fallback", "Alert name: " + event.getAlert().getRuleName() + " raised for " + event.getAlert().getBgpMonitorList().size() + " monitors!");
                    }
                    attachment.put("title", "Alert triggered for test: " + event.getAlert().getTestName());
                } else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    if (!event.getAlert().getType().equals("BGP")) {
                        attachment.put("fallback", "Alert name: " + event.getAlert().getRuleName() + " cleared for " + event.getAlert().getAgentList().size() + " agents!");
                    } else {
                        attachment.put("fallback", "Alert name: " + event.getAlert().getRuleName() + " cleared for " + event.getAlert().getBgpMonitorList().size() + " monitors!");
                    }
                    attachment.put("title", "Alert cleared for test: " + event.getAlert().getTestName());
                }

                // Lists "text" as a markdown field, so the asterisks in the text below render as
                // bold labels.
                JSONArray a_mrkdwn_in = new JSONArray();
                a_mrkdwn_in.put("text");
                attachment.put("mrkdwn_in", a_mrkdwn_in);

                // Builds three lines, such as "*ID*: 42", "*Rule*: Latency" and "*Scope*: 3
                // agents", using the same BGP and non-BGP split as the fallback.
                if (!event.getAlert().getType().equals("BGP")) {
                    attachment.put("text", "*ID*: " + event.getAlert().getAlertId() + "\n" +
                            "*Rule*: " + event.getAlert().getRuleName() + "\n" +
                            "*Scope*: " + event.getAlert().getAgentList().size() + " agents");
                } else {
                    attachment.put("text", "*ID*: " + event.getAlert().getAlertId() + "\n" +
                            "*Rule*: " + event.getAlert().getRuleName() + "\n" +
                            "*Scope*: " + event.getAlert().getBgpMonitorList().size() + " monitors");
                }
                attachments.put(attachment);

            } else {
                // Only the two agent-alert types set a title and fallback; any other type still
                // gets the markdown text from getAgentAlert().
                if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                    attachment.put("title", "Alert triggered for agent: " + event.getAgentAlert().getAgentName());
                    attachment.put("fallback", "Agent alert name: " + event.getAgentAlert().getRuleName() + " raised for " + event.getAgentAlert().getAgentName());
                } else if(event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                    attachment.put("fallback", "Agent alert name: " + event.getAgentAlert().getRuleName() + " cleared for " + event.getAgentAlert().getAgentName());
                    attachment.put("title", "Alert cleared for agent: " + event.getAgentAlert().getAgentName());
                }

                JSONArray a_mrkdwn_in = new JSONArray();
                a_mrkdwn_in.put("text");
                attachment.put("mrkdwn_in",a_mrkdwn_in);

                // Unlike the test-alert text, this one ends with a trailing newline.
                attachment.put("text", "*ID*: " + event.getAgentAlert().getAgentId() + "\n" +
                        "*Name*: " + event.getAgentAlert().getAgentName() + "\n" +
                        "*Rule*: " + event.getAgentAlert().getRuleName() + "\n");
                attachments.put(attachment);
            }

            payload.put("attachments", attachments);

            // Closing the writer also closes the connection's output stream, which must finish
            // before getResponseCode sends the request and reads the reply.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), StandardCharsets.UTF_8));
            bw.write(payload.toString());
            bw.flush();
            bw.close();

            // Ensure we get the HTTP response from the server
            httpResponseCode = hc.getResponseCode();
            httpResponseMessage = hc.getResponseMessage();

            // Both branches only log; any status, 200 or not, is passed through unchanged at the
            // end.
            if (httpResponseCode == 200) {
                logger.debug(getClass().getName() + " returns HTTP 200 " + httpResponseMessage);
            } else {
                logger.debug(getClass().getName() + " returns HTTP " + httpResponseCode + " " + httpResponseMessage);
            }

            hc.disconnect();

        } catch (MalformedURLException me) {
            logger.debug("MalformedURLException raised: " + me);
            me.printStackTrace();
        } catch (IOException io) {
            logger.debug("IOException raised: " + io);
            io.printStackTrace();
            // The connection is released only if openConnection had already succeeded.
            try {
                if (hc != null) {
                    hc.disconnect();
                }
            } catch (Exception e) {
                logger.debug("Exception raised: " + e);
                e.printStackTrace();
            }
        }

        // Receives the server's status, or -1 when an exception came before the status was read.
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }
}
