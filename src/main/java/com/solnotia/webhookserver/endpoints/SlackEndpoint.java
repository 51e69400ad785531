package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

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

/**
 * Delivers alerts to a Slack incoming webhook as a single attachment, and separately posts
 * exception reports to the same webhook over a hand-built HTTPS connection.
 */
public class SlackEndpoint extends Endpoint {

    private final String webhookUrl;
    private final String channelName;
    private final Logger logger;
    private final Network network;

    /**
     * The channel name is copied into the "channel" field of every payload this class builds.
     */
    public SlackEndpoint(String webhookUrl, String channelName) {
        this.webhookUrl = webhookUrl;
        this.channelName = channelName;
        this.network = new Network();
        this.logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Only events that carry an alert, and whose alert type does not contain "Endpoint", are
        // posted. Everything else, including events with a null alert, is acknowledged with 200
        // and never sent.
        if (event.getAlert() != null && !event.getAlert().getType().contains("Endpoint")) {
            // Transmit webhook data to Slack and retrieve the resulting HTTP
            // status code also frame this in a try/catch block to parse any
            // exceptions that occur and derive an HTTP status code from them
            JSONObject payload = buildPayload(event);
            int httpResponseCode;
            try {
                HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl,
                    null,
                    null,
                    null,
                    null,
                    payload,
                    "POST",
                    false);
                httpResponseCode = httpResponseInfo.getHttpResponseCode();
                if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                    logger.warn("Error details from Slack: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
                }
            } catch (Exception e) {
                // buildPayload runs before this try, so a failure while building the payload
                // propagates to the caller. Only failures from the send itself are turned into a
                // status code here.
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
            return getResponseEntityFromHttpStatusCode(httpResponseCode);
        } else {
            logger.debug("Skipping send of endpoint agent alert " +
                "- returning 200 OK");
            // Skipped events report 200 so the caller sees them as delivered.
            return getResponseEntityFromHttpStatusCode(200);
        }
    }

    /**
     * The payload always holds exactly one attachment. BGP alerts count monitors where other
     * alerts count agents. For example, rule "Latency" triggered on 3 agents gives the fallback
     * "Alert name: Latency raised for 3 agents!".
     */
    private JSONObject buildPayload(Event event) {
        JSONObject payload = new JSONObject();
        payload.put("channel", channelName);
        payload.put("username", "SolnoTia Dispatch");
        JSONArray attachments = new JSONArray();
        JSONObject attachment = new JSONObject();
        // Build attachments, depending on whether it is an agent alert or not
        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                // build title and fallback for an alert trigger event, depending
                // on the test type
                if (!event.getAlert().getType().equals("BGP")) {
                    attachment.put("fallback", "Alert name: " +
                            event.getAlert().getRuleName() + " raised for " +
                            event.getAlert().getAgentList().size() + " agents!");
                } else {
                    attachment.put("fallback", "Alert name: " +
                            event.getAlert().getRuleName() + " raised for " +
                            event.getAlert().getBgpMonitorList().size() + " monitors!");
                }
                attachment.put("title", "Alert triggered for test: " +
                        event.getAlert().getTestName());
            } else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                // build title and fallback for an alert clear event, depending
                // on the test type
                if (!event.getAlert().getType().equals("BGP")) {
                    attachment.put("fallback", "Alert name: " +
                            event.getAlert().getRuleName() + " cleared for " +
                            event.getAlert().getAgentList().size() + " agents!");
                } else {
                    attachment.put("fallback", "Alert name: " +
                            event.getAlert().getRuleName() + " cleared for " +
                            event.getAlert().getBgpMonitorList().size() + " monitors!");
                }
                attachment.put("title", "Alert cleared for test: " +
                        event.getAlert().getTestName());
            }
            JSONArray aMrkdwnIn = new JSONArray();
            aMrkdwnIn.put("text");
            attachment.put("mrkdwn_in", aMrkdwnIn);
            // build text for the main body of the attachment, depending on the test type
            if (!event.getAlert().getType().equals("BGP")) {
                // Example text: "*ID*: 42\n*Rule*: Latency\n*Scope*: 3 agents".
                attachment.put("text", "*ID*: " +
                        event.getAlert().getAlertId() +
                        "\n*Rule*: " + event.getAlert().getRuleName() +
                        "\n*Scope*: " +
                        event.getAlert().getAgentList().size() + " agents");
            } else {
                attachment.put("text", "*ID*: " +
                        event.getAlert().getAlertId() +
                        "\n*Rule*: " + event.getAlert().getRuleName() +
                        "\n*Scope*: " +
                        event.getAlert().getBgpMonitorList().size() + " monitors");
            }
            attachments.put(attachment);
        } else {
            // If the type matches none of the four known values, the attachment gets no title or
            // fallback. It still gets text from getAgentAlert(), which must then be non-null.
            if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                // build title for an agent event trigger
                attachment.put("title",
                        "Alert triggered for agent: " +
                                event.getAgentAlert().getAgentName());
                // build fallback for an agent event trigger
                attachment.put("fallback",
                        "Agent alert name: " +
                                event.getAgentAlert().getRuleName() +
                                " raised for " +
                                event.getAgentAlert().getAgentName()
                );
            } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                // build fallback for an agent event clear
                attachment.put("fallback",
                        "Agent alert name: " +
                                event.getAgentAlert().getRuleName() +
                                " cleared for " +
                                event.getAgentAlert().getAgentName()
                );
                // build title for an agent event clear
                attachment.put("title",
                        "Alert cleared for agent: " +
                                event.getAgentAlert().getAgentName());
            }
            JSONArray aMrkdwnIn = new JSONArray();
            aMrkdwnIn.put("text");
            attachment.put("mrkdwn_in", aMrkdwnIn);
            // Unlike the alert branch, this text ends with a trailing newline.
            attachment.put("text", "*ID*: " + event.getAgentAlert().getAgentId() +
                    "\n*Name*: " + event.getAgentAlert().getAgentName() +
                    "\n*Rule*: " + event.getAgentAlert().getRuleName() + "\n");
            attachments.put(attachment);
        }
        payload.put("attachments", attachments);
        return payload;
    }

    /**
     * Sets up the connection and sends exception data to the configured Slack
     * webhook via REST.
     *
     * @param organization - customer organization
     * @param message - main message to describe the notification
     * @param exceptionText - on error, this will contain the exception string to dump to Slack
     * @return response entity derived from the HTTP status code (-1 if no response was received)
     */
    public ResponseEntity<HttpStatus> sendExceptionDataToTE(String organization,
                                                            String message,
                                                            String exceptionText) {
        // The code stays -1 unless a response code is actually read. Any exception before that
        // point leaves it at -1.
        HttpsURLConnection connection = null;
        int httpResponseCode = -1;
        try {
            // make a HTTPS connection
            URL url = new URL(webhookUrl);
            // The cast requires an https URL. A plain http URL would throw ClassCastException,
            // which neither catch below handles.
            connection = (HttpsURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream is called, otherwise the body cannot
            // be written.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // construct payload for receiving by Slack (exception details)
            JSONObject payload = new JSONObject();
            payload.put("channel", channelName);
            payload.put("username", "SolnoTia Dispatch");
            JSONArray attachments = new JSONArray();
            JSONObject attachment = new JSONObject();
            attachment.put("fallback", "Exception raised for customer " +
                    organization +
                    ". Message: " + message +
                    " | Exception: " + exceptionText);
            attachment.put("title", "Exception raised for customer " + organization);
            JSONArray a_mrkdwn_in = new JSONArray();
            a_mrkdwn_in.put("text");
            attachment.put("mrkdwn_in", a_mrkdwn_in);
            attachment.put("text", "Message: " +
                    message +
                    "\nException details: " +
                    exceptionText);
            attachments.put(attachment);
            payload.put("attachments", attachments);
            logger.debug("sendWebhook() -> Writing payload: " + payload.toString());
            // write payload json and send it
            BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
                            StandardCharsets.UTF_8));
            // The body is fully written and the stream closed before getResponseCode, which is
            // what completes the request.
            writer.write(payload.toString());
            writer.flush();
            writer.close();
            // get HTTPS response from send action
            httpResponseCode = connection.getResponseCode();
            // capture response message so we can log it
            String httpResponseMessage = connection.getResponseMessage();
            // Only non-200 replies are logged, since 200 is the webhook's success reply.
            if (httpResponseCode != 200) {
                logger.warn(getClass().getName() +
                        " returns HTTP " + httpResponseCode + " " +
                        httpResponseMessage);
            }
            connection.disconnect();
        } catch (MalformedURLException me) {
            logger.debug("MalformedURLException raised: " + me);
            me.printStackTrace();
        } catch (IOException io) {
            logger.debug("IOException raised: " + io);
            io.printStackTrace();
            // close connection to avoid leaks
            try {
                // With assertions disabled, a null connection throws NullPointerException on
                // disconnect. The inner catch absorbs it.
                assert connection != null;
                connection.disconnect();
            } catch (Exception e) {
                logger.debug("Exception raised: " + e);
                e.printStackTrace();
            }
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

}
