/*
 * Forwards events, audit-event batches and test metadata to one configured URL as JSON over HTTP
 * PUT. Each send method builds its payload, passes it to Network.transmitData and turns the
 * resulting status code into a ResponseEntity through the inherited Endpoint mapping. The URL, the
 * trustAllCerts flag and one Network instance are fixed at construction and shared by every send.
 * Any failure inside a send, payload building included, becomes a status code through
 * Network.parseExceptionForHTTPResponseCode instead of being thrown.
 */
package com.solnotia.webhookserver.endpoints;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnotia.util.AuditEvent;
import com.solnotia.util.AuditEvents;
import com.solnotia.util.Event;

import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ElasticsearchEndpoint extends Endpoint {

    /**
     * Passed as the last argument of every transmitData call, so one choice covers all three send
     * paths.
     */
    private final boolean trustAllCerts;
    private final String webhookUrl;
    private final Network network;
    private final Logger logger;

    public ElasticsearchEndpoint(String webhookURL, boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
        this.webhookUrl = webhookURL;
        this.network = new Network();
        logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        // Set on both the success path and the exception path; a code with no case in
        // getResponseEntityFromHttpStatusCode makes the method return null instead of a
        // ResponseEntity.
        int httpResponseCode;
        try {

            // buildPayload runs inside the try, so an alert payload string that is not valid JSON
            // lands in the catch below, just like a network failure. The four nulls are handed to
            // transmitData as they are.
            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, null, null, null, buildPayload(event),
                    "PUT",
                    trustAllCerts);


            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            // Error detail is logged only when transmitData supplies it; the status code is
            // returned either way.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from ELK: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * The alert is parsed into a nested JSON object rather than kept as a string. The branch is
     * chosen by substring: "AGENT_ALERT_NOTIFICATION_TRIGGER" contains "AGENT_ALERT_NOTIFICATION"
     * and uses agentAlert, while "ALERT_NOTIFICATION_TRIGGER" does not and uses alert. Whichever
     * getter the branch calls must not return null.
     */
    private JSONObject buildPayload(Event e) {
        JSONObject event_payload = new JSONObject();

        event_payload.put("eventId", e.getEventId());
        event_payload.put("eventType", e.getEventType());
        if (!e.getEventType().contains("AGENT_ALERT_NOTIFICATION")) {
            event_payload.put("alert", new JSONObject(e.getAlert().getAlertPayloadStr()));

        } else {
            event_payload.put("agentAlert", new JSONObject(e.getAgentAlert().getAlertPayloadStr()));
        }
        return event_payload;
    }

    @Override
    public ResponseEntity<HttpStatus> sendAuditEvents(AuditEvents auditEvents) {

        int httpResponseCode;
        try {

            // Same PUT flow as sendNotification, with the whole audit batch combined into one JSON
            // object by buildAuditEventsPayload and taken out of its holder by getPayload.
            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, null, null, null, buildAuditEventsPayload(auditEvents).getPayload(),
                    "PUT",
                    trustAllCerts);

            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from ELK: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * One JSONObject holds every audit event: with one event, eventId and auditEvent are plain
     * values; with more, each becomes an array holding every event's value in order. The
     * timestamp and hashid come from the last audit event. An empty list gives an empty payload
     * with "" for both strings.
     */
    private JSONObjectPayloadWithTimestamp buildAuditEventsPayload(AuditEvents auditEvents) {
        JSONObject event_payload = new JSONObject();
        String generatedTimestamp = "";
        String hashid = "";

        for (int i = 0; i < auditEvents.getAuditEvents().size(); i++) {
            AuditEvent auditEvent = auditEvents.getAuditEvents().get(i);
            event_payload.accumulate("eventId", auditEvent.getGeneratedTimestamp());
            // Written again on every pass with the same batch-level value, so this key holds one
            // value rather than growing into an array.
            event_payload.put("eventType", auditEvents.getEventType());

            ObjectMapper mapper = new ObjectMapper();
            try {
                // The audit event is stored as a JSON string, not as a nested object. If
                // serialization fails, that event adds nothing under the key.
                event_payload.accumulate("auditEvent", mapper.writeValueAsString(auditEvent));
            } catch (JsonProcessingException e) {
                logger.warn("Could not map audit event object to JSON string. Exception raised.", e);
            }

            if (i <= auditEvents.getAuditEvents().size() - 1) {
                generatedTimestamp = auditEvent.getGeneratedTimestamp();
                hashid = auditEvent.getHashid();
            }
        }

        return new JSONObjectPayloadWithTimestamp(event_payload, generatedTimestamp, hashid);
    }

    /**
     * Same PUT flow as the other senders; the metadata array is embedded as it is under
     * testMetadata.
     */
    @Override
    public ResponseEntity<HttpStatus> sendTestMetadata(String eventId, JSONArray testMetadata, String accountGroupName) {

        int httpResponseCode;
        try {

            HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, null, null, null, buildTestMetadataPayload(eventId, testMetadata, accountGroupName),
                    "PUT",
                    trustAllCerts);

            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from ELK: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * eventType is the constant TEST_METADATA rather than a value taken from an event. With
     * org.json, putting a null value removes the key, so a null eventId or accountGroupName leaves
     * that key out.
     */
    private JSONObject buildTestMetadataPayload(String eventId, JSONArray testMetadata, String accountGroupName) {
        JSONObject event_payload = new JSONObject();

        event_payload.put("eventId", eventId);
        event_payload.put("eventType", "TEST_METADATA");
        event_payload.put("testMetadata", testMetadata);
        event_payload.put("accountGroupName", accountGroupName);

        return event_payload;
    }

    /**
     * Carries the combined audit payload together with the timestamp and hashid recorded while it
     * was built; the fields are package-visible and replaceable through setters.
     */
    static class JSONObjectPayloadWithTimestamp {
        JSONObject payload;
        String generatedTimestamp;
        String hashid;

        JSONObjectPayloadWithTimestamp(JSONObject payload, String generatedTimestamp, String hashid) {
            this.payload = payload;
            this.generatedTimestamp = generatedTimestamp;
            this.hashid = hashid;
        }

        public String getGeneratedTimestamp() {
            return generatedTimestamp;
        }

        public void setGeneratedTimestamp(String generatedTimestamp) {
            this.generatedTimestamp = generatedTimestamp;
        }

        public JSONObject getPayload() {
            return payload;
        }

        public void setPayload(JSONObject payload) {
            this.payload = payload;
        }

        public String getHashid() {
            return hashid;
        }

        public void setHashid(String hashid) {
            this.hashid = hashid;
        }
    }


}
