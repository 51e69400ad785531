/*
 * Posts an alert event to a Sumo Logic webhook URL over a direct HttpsURLConnection instead of the
 * shared Network helper. sendNotification opens the connection, writes the JSON from buildPayload
 * as UTF-8, and logs the status code and message at debug level. It then hands the code to the
 * inherited getResponseEntityFromHttpStatusCode.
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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SumoLogicEndpoint extends Endpoint {
    private String sumoLogicWebhookUrl;
    private final Logger logger;

    public SumoLogicEndpoint(String webhookUrl, String hecToken) {
        this.sumoLogicWebhookUrl = webhookUrl;
        this.logger = LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Implements the sendNotification method required by this abstract.
     *
     * @param splunkEvent - a SolnoTia event object
     * @return ResponseEntity<HttpStatus> - an HTTP response object to return
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event splunkEvent) {
        HttpsURLConnection hc = null;
        // Stays -1 when a MalformedURLException or IOException is caught before the status is
        // read, and that -1 is what becomes the returned response entity.
        int httpResponseCode = -1;

        try {
            URL url = new URL(this.sumoLogicWebhookUrl);
            // The cast means the URL must use https; any other connection type throws a
            // ClassCastException, which is not caught here.
            hc = (HttpsURLConnection) url.openConnection();
            hc.setDoOutput(true);
            hc.setRequestMethod("POST");

            // buildPayload returns an empty object, so the body written is {}.
            JSONObject payload = buildPayload(splunkEvent);
            //Write JSON payload
            BufferedWriter bw =
                    new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), StandardCharsets.UTF_8));
            bw.write(payload.toString());
            bw.flush();
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the status line.
            bw.close();
            httpResponseCode = hc.getResponseCode();
            String httpResponseMessage = hc.getResponseMessage();

            if (httpResponseCode == 200) {
                logger.debug(this.getClass().getName() + " returns HTTP 200 " + httpResponseMessage);
            } else {
                logger.debug(this.getClass().getName() + " returns HTTP " + httpResponseCode +
                        ' ' + httpResponseMessage);
            }
            hc.disconnect();
        } catch (MalformedURLException me) {
            logger.debug("MalformedURLException raised: " + me);
            me.printStackTrace();
        } catch (IOException io) {
            logger.debug("IOException raised: " + io);
            io.printStackTrace();
            // Releases the connection on I/O failure too; an error from disconnect is only logged,
            // so the method still returns a response entity.
            try {
                assert hc != null;
                hc.disconnect();
            } catch (Exception e) {
                logger.debug("Exception raised: " + e);
                e.printStackTrace();
            }
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /***
     * Build a JSONObject payload for Sumo Logic
     *
     * @param e - a SolnoTia webhook event object
     * @return an empty JSONObject for the POST
     */
    private JSONObject buildPayload(Event e) {
        return new JSONObject();
    }
}
