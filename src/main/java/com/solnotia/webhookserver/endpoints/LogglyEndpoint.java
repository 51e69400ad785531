/*
 * Sends test alert events to a configured URL as JSON over HTTP POST through the shared Network
 * helper, always with the trust-all-certificates option off. Events with no test alert, or with an
 * alert type containing "Endpoint", are answered 200 OK without being sent. The status code from
 * the send, or from a caught exception, is mapped through the inherited
 * getResponseEntityFromHttpStatusCode.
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

public class LogglyEndpoint extends Endpoint {

    private final String webhookUrl;
    private final Logger logger;
    private final Network network;


    public LogglyEndpoint(String webhookUrl) {
        this.webhookUrl = webhookUrl;
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.network = new Network();
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Skip endpoint agent alerts
        if ((event.getAlert() == null || event.getAlert().getType().contains("Endpoint"))) {
            logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(200);
        }


        // Built outside the try, so an alert payload string that is not valid JSON throws out of
        // this method instead of becoming a status code.
        JSONObject payload = buildPayload(event);
        int httpResponseCode;
        try {

            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, null, null, null, payload,
                    "POST",
                    false);

            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Loggly: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    private JSONObject buildPayload(Event e) {
        JSONObject payload = new JSONObject();

        payload.put("eventId", e.getEventId());

        if (e.getAlert() != null) {
            // The alert payload string is parsed so that it nests as a JSON object rather than a
            // string.
            payload.put("alert", new JSONObject(e.getAlert().getAlertPayloadStr()));
        } else {
            payload.put("agentAlert", e.getAgentAlert());
        }
        payload.put("eventType", e.getEventType());


        return payload;
    }
}
