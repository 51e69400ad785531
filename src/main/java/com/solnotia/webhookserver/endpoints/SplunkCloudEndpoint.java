/*
 * Forwards alerts, test metric data, audit events and test metadata to a Splunk HTTP Event
 * Collector URL. Each public send method builds a JSON body whose content sits under a top-level
 * "event" key, posts it through the Network helper with the HEC token, the label "Splunk" and the
 * trust-all-certificates flag, and turns the returned status code into a ResponseEntity via
 * getResponseEntityFromHttpStatusCode. Any exception thrown inside a send method's try block,
 * including one raised while building the payload, becomes a status code through
 * Network.parseExceptionForHTTPResponseCode instead of reaching the caller. Configuration is held
 * in final fields set once by the constructor, and the send methods can be called in any order.
 */
package com.solnotia.webhookserver.endpoints;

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

public class SplunkCloudEndpoint extends Endpoint {

    /**
     * Passed together with the label "Splunk" as the second and third transmitData arguments on
     * every send, so all four message kinds go to the collector with the same token.
     */
    private final String splunkCloudHecToken;
    private final String splunkCloudWebhookUrl;
    /**
     * Forwarded unchanged as the last transmitData argument on every send; this class never reads
     * or changes it.
     */
    private final boolean trustAllCertsSplunkCloud;

    private final Logger logger;
    private final Network network;

    public SplunkCloudEndpoint(String splunkCloudWebhookUrl, String splunkCloudHecToken,
                               boolean trustAllCertsSplunkCloud) {
        this.splunkCloudWebhookUrl = splunkCloudWebhookUrl;
        this.splunkCloudHecToken = splunkCloudHecToken;
        this.trustAllCertsSplunkCloud = trustAllCertsSplunkCloud;
        this.network = new Network();
        this.logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Assigned on both the success and the exception path, so the final return always has a
        // code to convert.
        int httpResponseCode;
        try {
            // Building the payload inside the try means a payload string that is not valid JSON
            // object text makes the JSONObject constructor throw, and that error becomes a status
            // code rather than escaping sendNotification.
            JSONObject payload = buildAlertPayload(event);
            HttpResponseInfo httpResponseInfo = network.transmitData(splunkCloudWebhookUrl,
                    splunkCloudHecToken,
                    "Splunk",
                    null,
                    null,
                    payload,
                    "POST",
                    trustAllCertsSplunkCloud);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            // Error details from the collector are only logged; the returned status still comes
            // solely from the response code read just above.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

        } catch (Exception e) {
            // Every failure is reduced to a numeric code here, so callers only see a
            // ResponseEntity and never an exception.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Wraps one test's metric data with its event id, account group and test name, then posts it
     * with the same token and certificate settings as alerts.
     */
    @Override
    public ResponseEntity<HttpStatus> sendTestMetricData(JSONObject metricDataMessageJson,
                                                         String eventId,
                                                         String accountGroupName,
                                                         String testName) {
        int httpResponseCode;
        // Add this code inside a try/catch block to handle any exceptions and
        // derive an HTTP status code from them
        try {
            // The payload builder runs as an argument inside the try, so failures while assembling
            // the JSON are also converted to a status code.
            HttpResponseInfo httpResponseInfo = network.transmitData(splunkCloudWebhookUrl,
                    splunkCloudHecToken,
                    "Splunk",
                    null,
                    null,
                    buildTestMetricDataPayload(metricDataMessageJson, eventId, accountGroupName, testName),
                    "POST",
                    trustAllCertsSplunkCloud);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    @Override
    public ResponseEntity<HttpStatus> sendAuditEvents(AuditEvents auditEvents) {
        int httpResponseCode;
        // Add this code inside a try/catch block to handle any exceptions and
        // derive an HTTP status code from them
        try {
            HttpResponseInfo httpResponseInfo = network.transmitData(splunkCloudWebhookUrl,
                    splunkCloudHecToken,
                    "Splunk",
                    null,
                    null,
                    buildAuditEventsPayload(auditEvents),
                    "POST",
                    trustAllCertsSplunkCloud);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    @Override
    public ResponseEntity<HttpStatus> sendTestMetadata(String eventId,
                                                     JSONArray testMetaDataJson,
                                                     String accountGroupName) {
        int httpResponseCode;
        try {
            // Add this code inside a try/catch block to handle any exceptions and
            // derive an HTTP status code from them
            HttpResponseInfo httpResponseInfo = network.transmitData(splunkCloudWebhookUrl,
                    splunkCloudHecToken,
                    "Splunk",
                    null,
                    null,
                    buildTestMetadataPayload(eventId, testMetaDataJson, accountGroupName),
                    "POST",
                    trustAllCertsSplunkCloud);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk Cloud: " +
                    httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Re-parses the raw alert text into a JSON object and nests it unchanged, e.g. a payload
     * string {"a":1} is sent as {"event":{"a":1}}; text that is a JSON array or not JSON at all
     * throws.
     */
    private JSONObject buildAlertPayload(Event event) {
        // wrap the raw alert payload as the event
        JSONObject payload = new JSONObject();
        payload.put("event", new JSONObject(event.getPayloadStr()));
        return payload;
    }

    private JSONObject buildTestMetricDataPayload(JSONObject metricDataMessageJson,
                                                  String eventId,
                                                  String accountGroupName,
                                                  String testName) {
        JSONObject payload = new JSONObject();
        // construct event payload for receiving by Splunk (test metric data)
        JSONObject event_payload = new JSONObject();
        event_payload.put("eventId", eventId);
        event_payload.put("eventType", "TEST_METRIC_DATA");
        event_payload.put("testMetricData", metricDataMessageJson);
        // The accountGroupName key is left out entirely when no group name is given, so consumers
        // must treat it as optional for metric data.
        if (accountGroupName != null) {
            event_payload.put("accountGroupName", accountGroupName);
        }
        event_payload.put("testName", testName);
        // Produces
        // {"event":{"eventId":…,"eventType":"TEST_METRIC_DATA","testMetricData":{…},"testName":…}},
        // with the metric object nested as given.
        payload.put("event", event_payload);

        return payload;
    }

    /**
     * Batches all audit events into a single request body rather than one request per event.
     */
    private JSONObject buildAuditEventsPayload(AuditEvents auditEvents) {
        JSONObject payload = new JSONObject();
        // construct event that will be added to payload
        // events will include raw data
        JSONArray auditEventObjArr = new JSONArray();
        // events will also define the eventType
        JSONObject auditEventsObj = new JSONObject();
        // compose event details
        for (int i = 0; i < auditEvents.getAuditEvents().size(); i++) {
            // One JSON object per AuditEvent, appended in list order, so the array mirrors the
            // order of getAuditEvents(); an empty list still yields "auditEvents": [].
            JSONObject event_payload = new JSONObject();
            AuditEvent auditEvent = auditEvents.getAuditEvents().get(i);
            // eventId is filled from the generated timestamp, so it carries the same value as the
            // generatedTimestamp key set below.
            event_payload.put("eventId", auditEvent.getGeneratedTimestamp());
            event_payload.put("data", auditEvent.getDate());
            event_payload.put("uid", auditEvent.getUid());
            // The group name key is only added when present, matching how metric data handles a
            // missing account group.
            if (auditEvent.getAccountGroupName() != null) {
                event_payload.put("accountGroupName", auditEvent.getAccountGroupName());
            }
            event_payload.put("ipAddress", auditEvent.getIpAddress());
            event_payload.put("resources", auditEvent.getResources());
            event_payload.put("event", auditEvent.getEvent());
            event_payload.put("aid", auditEvent.getAid());
            event_payload.put("user", auditEvent.getUser());
            event_payload.put("generatedTimestamp", auditEvent.getGeneratedTimestamp());
            event_payload.put("hashid", auditEvent.getHashid());
            auditEventObjArr.put(event_payload);
        }
        // nest raw data at the top-level of the event
        auditEventsObj.put("auditEvents", auditEventObjArr);
        // build eventType variable which will define the type of event
        auditEventsObj.put("eventType", "ACTIVITY_LOG_DATA");
        // nest all this into payload
        payload.put("event", auditEventsObj);
        // Result shape: {"event":{"auditEvents":[…],"eventType":"ACTIVITY_LOG_DATA"}}, with the
        // event type set once for the whole batch.
        return payload;
    }

    /**
     * Unlike the metric data builder, this one puts accountGroupName without a null check.
     */
    private JSONObject buildTestMetadataPayload(String eventId,
                                                JSONArray testMetadata,
                                                String accountGroupName) {
        // construct event that will be added to payload; it defines the type of event
        JSONObject event_payload = new JSONObject();
        JSONObject payload = new JSONObject();
        event_payload.put("eventId", eventId);
        event_payload.put("eventType", "TEST_METADATA");
        // The metadata array is nested as given, so each element of the caller's JSONArray appears
        // unchanged under testMetadata.
        event_payload.put("testMetadata", testMetadata);
        event_payload.put("accountGroupName", accountGroupName);
        // nest the event into the payload
        payload.put("event", event_payload);
        // Produces
        // {"event":{"eventId":…,"eventType":"TEST_METADATA","testMetadata":[…],"accountGroupName":…}}.
        return payload;
    }


}
