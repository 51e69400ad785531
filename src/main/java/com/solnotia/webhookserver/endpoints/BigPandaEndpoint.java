/*
 * Sends SolnoTia test alerts to a BigPanda webhook as JSON. sendNotification acknowledges events
 * that carry no alert, builds the body with buildPayload, posts it through Network with bearer
 * authorization, and turns the resulting status code into a ResponseEntity via
 * getResponseEntityFromHttpStatusCode. buildPayload takes the status from the event type and names
 * testName and ruleName as the primary and secondary properties. Trigger and clear payloads for
 * one alert share the alert id as incident_identifier.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class BigPandaEndpoint extends Endpoint{

    private final String webhookUrl;
    private final Logger logger;
    private final String bigPandaBearerAuth;
    private final String bigPandaAppKey;
    private final Network network;

    public BigPandaEndpoint(String webhookUrl, String bigPandaBearerAuth, String bigPandaAppKey){
        this.webhookUrl = webhookUrl;
        this.bigPandaBearerAuth = bigPandaBearerAuth;
        this.bigPandaAppKey = bigPandaAppKey;
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.network = new Network();
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Only test alerts are sent; an event without an alert is acknowledged
        if (event.getAlert() == null) {
            logger.debug("Skipping send of agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(HttpStatus.OK.value());
        }
        // Every path assigns this before it is used: either from the HTTP response, or from
        // Network.parseExceptionForHTTPResponseCode when anything in the try block throws.
        int httpResponseCode;

        try {
            JSONObject payload = buildPayload(event);
            logger.debug("BP payload: " + payload);

            HttpResponseInfo httpResponseInfo = network.transmitData(this.webhookUrl, this.bigPandaBearerAuth, "Bearer", null, null, payload,"POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // Error details are only logged; the result depends only on the response code read
            // above.
            if(httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from BigPanda: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch(Exception e){
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    private JSONObject buildPayload(Event e){

        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));

        //Convert the date to UNIX timestamp
        long epoch = 0;
        try {
            epoch = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(e.getAlert().getDateStart()).getTime() / 1000;
        }catch(ParseException parseException){
            parseException.printStackTrace();
        }

        // Only app_key and service are always set, so an event type other than the two alert types
        // gets a payload with just these two keys and no status.
        JSONObject payload = new JSONObject();
        payload.put("app_key", bigPandaAppKey);
        payload.put("service", "SolnoTia Alert Integration Service");

        // Status field
        if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
            payload.put("status", "warning");
        } else if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            payload.put("status", "ok");
        }

        // Report only if alert was triggered or cleared
        if(e.getEventType().equals("ALERT_NOTIFICATION_CLEAR") || e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
            // Properties identifying the incident
            payload.put("primary_property", "testName");
            payload.put("secondary_property", "ruleName");
            // The alert id is turned into a string for both incident_identifier and alertId, so a
            // trigger and its later clear carry the same identifier.
            payload.put("incident_identifier", String.valueOf(e.getAlert().getAlertId()));

            // Optional fields
            payload.put("testName", e.getAlert().getTestName());
            payload.put("ruleName", e.getAlert().getRuleName());
            payload.put("alertId", String.valueOf(e.getAlert().getAlertId()));
            payload.put("type", e.getAlert().getType());
            payload.put("ruleExpression", e.getAlert().getRuleExpression());
            payload.put("link", e.getAlert().getPermalink());
            payload.put("ruleId", String.valueOf(e.getAlert().getRuleId()));
            payload.put("testId", e.getAlert().getTestId());
            // The count comes from the list that matches the alert type: BGP monitors for BGP
            // alerts and agents for all other types, mirroring the split in BMCTrueSightEndpoint.
            if(e.getAlert().getType().equals("BGP")) {
                payload.put("monitorsInvolved", String.valueOf(e.getAlert().getBgpMonitorList().size()));
            }
            else{
                payload.put("agentsInvolved", String.valueOf(e.getAlert().getAgentList().size()));
            }

            // If a description is present, extract the AsCode service and application name from it,
            // separated by the last colon
            if(e.getAlert().getDescription() != null) {
                String description = e.getAlert().getDescription();
                // Splitting at the last colon lets the ascode part contain colons, e.g.
                // "svc:team:app" gives position 8, ascode "svc:team" and application_name "app"; a
                // trailing colon gives an empty application_name.
                int delimiter_pos = description.lastIndexOf(":");

                if(delimiter_pos != -1) {
                    payload.put("ascode", description.substring(0, delimiter_pos));
                    payload.put("application_name", description.substring(delimiter_pos + 1));
                } else {
                    payload.put("application_name", e.getAlert().getDescription());
                }
            }

            // url and hostname are only added when present, so these keys are absent rather than
            // set to null.
            if(e.getAlert().getUrl() != null) {
                payload.put("url", e.getAlert().getUrl());
            }
            if(e.getAlert().getServer() != null) {
                payload.put("hostname", e.getAlert().getServer());
            }
        }

        return payload;
    }
}
