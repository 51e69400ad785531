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

/***
 * Endpoint-specific class that sends data to a Splunk HTTP Event Collector
 * endpoint (HEC).
 *
 */
public class SplunkEndpoint extends Endpoint {
    private final String webhookUrl;
    private final String hecToken;
    private final boolean trustAllCerts;
    private final Logger logger;
    private final Network network;
    private final boolean parseDescriptionData;

    /**
     * trustAllCerts is passed unchanged as the last argument of every transmitData call below;
     * parseDescriptionData only affects payloads built by buildAlertPayload.
     */
    public SplunkEndpoint(String webhookUrl,
                          String hecToken,
                          boolean trustAllCerts,
                          boolean parseDescriptionData) {
        this.webhookUrl = webhookUrl;
        this.hecToken = hecToken;
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.trustAllCerts = trustAllCerts;
        this.parseDescriptionData = parseDescriptionData;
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
        // The payload is built inside the try, so a payload string that is not valid JSON (new
        // JSONObject throws JSONException) is mapped to a status code like a transport failure. No
        // Exception escapes, and the caller always gets a ResponseEntity.
        int httpResponseCode;
        try {
            JSONObject payload = buildAlertPayload(event);
            HttpResponseInfo httpResponseInfo =
                    network.transmitData(this.webhookUrl,
                            this.hecToken,
                            "Splunk",
                            null,
                            null,
                            payload,
                            "POST",
                            this.trustAllCerts);
            // Only 200 is logged as accepted. Any other code, including other 2xx codes, is still
            // passed through unchanged to getResponseEntityFromHttpStatusCode.
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // If we are accepted, say so.
            if (httpResponseCode == 200) {
                logger.info("Splunk returns HTTP 200 OK (Successful Request) for " +
                        "alert notification push.");
            }

            // Log any error details.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                // Error details are logged whatever the status code was. toString(4) pretty-prints
                // the JSON with a four-space indent.
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            // The exception is converted to a status code here, so the return below is reached on
            // every path.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Sends a test metric data via a webhook function to Splunk
     *
     * @param eventJson (JSONObject) - event formated as a JSONObject with related test metric data
     * @return ResponseEntity<HttpStatus> - the HTTP reponse code
     */
    public ResponseEntity<HttpStatus> sendTestMetricData(JSONObject eventJson) {
        // testMetricData, testName and testId must be present in eventJson. A missing one throws
        // JSONException inside buildTestMetricDataPayload, within this try, and ends up as a
        // mapped status code.
        int httpResponseCode;

        try {
            HttpResponseInfo httpResponseInfo =
                    network.transmitData(this.webhookUrl,
                            this.hecToken,
                            "Splunk",
                            null,
                            null,
                            this.buildTestMetricDataPayload(eventJson),
                            "POST",
                            this.trustAllCerts);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // If we are accepted, say so.
            if (httpResponseCode == 200) {
                logger.info("Splunk returns HTTP 200 OK (Successful Request) for " +
                        "test metric data push.");
            }

            // Log any error details.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            // The stack trace is kept at debug level; only the mapped status code reaches the
            // caller.
            logger.debug("Exception caught: ", e);
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Sends a platform status notification via a webhook function to Splunk
     *
     * @param eventJson (JSONObject) - event formated as a JSONObject with related platform status data
     * @return ResponseEntity<HttpStatus> - the HTTP reponse code
     */
    @Override public ResponseEntity<HttpStatus> sendPlatformIncidentNotification(JSONObject eventJson) {
        // eventJson must contain a platformStatus object. Otherwise getJSONObject throws inside
        // this try and the exception is mapped to a status code.
        int httpResponseCode;

        try {
            HttpResponseInfo httpResponseInfo =
                    network.transmitData(this.webhookUrl,
                            this.hecToken,
                            "Splunk",
                            null,
                            null,
                            this.buildPlatformStatusPayload(eventJson),
                            "POST",
                            this.trustAllCerts);

            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // If we are accepted, say so.
            if (httpResponseCode == 200) {
                logger.info("Splunk returns HTTP 200 OK (Successful Request) for " +
                        "platform notification push.");
            }

            // Log any error details.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            logger.debug("Exception caught: ", e);
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Sends audit events data via a webhook function to Splunk.
     *
     * @param auditEvents (AuditEvents) - the audit events to send
     * @return ResponseEntity<HttpStatus> - the HTTP response code
     */
    @Override public ResponseEntity<HttpStatus> sendAuditEvents(AuditEvents auditEvents) {
        // All audit events go out in a single POST, built by buildAuditEventsPayload. Any failure
        // while building is mapped the same way as a transport failure.
        int httpResponseCode;
        try {
            HttpResponseInfo httpResponseInfo = network.transmitData(this.webhookUrl,
                    this.hecToken,
                    "Splunk",
                    null,
                    null,
                    this.buildAuditEventsPayload(auditEvents),
                    "POST",
                    this.trustAllCerts);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // If we are accepted, say so.
            if (httpResponseCode == 200) {
                logger.info("Splunk returns HTTP 200 OK (Successful Request) for " +
                        "audit event push.");
            }

            // Log any error details.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Sends test metadata information to Splunk Endpoint application.
     *
     * @param eventId           - SolnoTia event ID associated with metadata
     * @param testMetaDataJson  - Test meta data stored as JSON in a JSONArray
     * @param accountGroupName  - String that indicates the SolnoTia Account Group Name
     * @return ResponseEntity<HttpStatus> - the HTTP response code
     */
    @Override
    public ResponseEntity<HttpStatus> sendTestMetadata(String eventId,
                                                       JSONArray testMetaDataJson,
                                                       String accountGroupName) {
        // The arguments are passed through without checks. A null argument only drops its key from
        // the payload; see buildTestMetadataPayload.
        int httpResponseCode;
        try {
            HttpResponseInfo httpResponseInfo =
                    network.transmitData(this.webhookUrl,
                            this.hecToken,
                            "Splunk",
                            null,
                            null,
                            this.buildTestMetadataPayload(eventId, testMetaDataJson, accountGroupName),
                            "POST",
                            this.trustAllCerts);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // If we are accepted, say so.
            if (httpResponseCode == 200) {
                logger.info("Splunk returns HTTP 200 OK (Successful Request) for " +
                        "test metadata push");
            }

            // Log any error details.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from Splunk: " +
                        httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        } catch (Exception e) {
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }


    /***
     * Builds an HTTP POST JSONObject to send a <code>Splunk</code> alert notification.
     *
     * @param e - a SolnoTia Event object.
     * @return JSONObject - the formatted SolnoTia event.
     */
    private JSONObject buildAlertPayload(Event e) {
        // The Splunk body is {"event": <the event's own payload JSON>}, reparsed from
        // getPayloadStr() and optionally enriched below. Parse errors throw JSONException to
        // sendNotification, which maps them.
        JSONObject payload = new JSONObject();

        payload.put("event", new JSONObject(e.getPayloadStr()));

        // Add additional fields to json object if config option is enabled
        if (parseDescriptionData && e.getAlert() != null && e.getAlert().getDescription() != null) {
            // Runs only when parseDescriptionData is set and the alert has a description.
            // Afterwards "description" is removed from event.alert, so the payload string must
            // hold an "alert" object; otherwise getJSONObject throws.
            String description = e.getAlert().getDescription();
            // The split is on the last colon, so everything before it becomes ascode. "a:b:Shop"
            // gives ascode "a:b" and application_name "Shop". "abc:" gives application_name "".
            // With no colon, the whole description is the application_name and no ascode is added.
            int delimiter_pos = description.lastIndexOf(":");
            if (delimiter_pos != -1) {
                // add ascode and app name to json object
                payload.getJSONObject("event").put("ascode", description.substring(0, delimiter_pos));
                payload.getJSONObject("event").put("application_name", description.substring(delimiter_pos + 1));
            } else {
                // add only app name to json object
                payload.getJSONObject("event").put("application_name", e.getAlert().getDescription());
            }

            // remove description key from alert json object
            payload.getJSONObject("event").getJSONObject("alert").remove("description");
        }
        return payload;
    }

    /***
     * Constructs a JSONObject payload to push a test metric data to Splunk HEC.
     *
     * @param eventJson (JSONObject) - event formated as a JSONObject
     * @return JSONObject - the constructed JSON object for POST to Splunk
     */
    private JSONObject buildTestMetricDataPayload(JSONObject eventJson) {
        // Required fields are testMetricData, testName and testId: getJSONObject, getString and
        // getInt throw if they are absent or of the wrong type. eventId, accountGroupName,
        // accountGroupId and metadata are copied only when present. eventType is always
        // TEST_METRIC_DATA.
        JSONObject payload = new JSONObject();
        JSONObject event_payload = new JSONObject();

        if (eventJson.has("eventId")) event_payload.put("eventId", eventJson.getString("eventId"));
        event_payload.put("eventType", "TEST_METRIC_DATA");
        event_payload.put("testMetricData", eventJson.getJSONObject("testMetricData"));
        if (eventJson.has("accountGroupName"))
            event_payload.put("accountGroupName",eventJson.getString("accountGroupName"));
        if (eventJson.has("accountGroupId"))
            event_payload.put("accountGroupId",eventJson.getInt("accountGroupId"));
        event_payload.put("testName", eventJson.getString("testName"));
        event_payload.put("testId", eventJson.getInt("testId"));

        // get() copies metadata whatever JSON type it holds, object or array.
        if (eventJson.has("metadata"))
            event_payload.put("metadata", eventJson.get("metadata"));

        payload.put("event", event_payload);
        return payload;
    }

    /***
     * Constructs a JSONObject payload to push a platform notification to Splunk HEC.
     *
     * @param eventJson (JSONObject) - event formatted as a JSONObject
     * @return JSONObject - the constructed JSONObject payload
     */
    private JSONObject buildPlatformStatusPayload(JSONObject eventJson) {
        // Only platformStatus is forwarded, under eventType PLATFORM_STATUS; any other keys in
        // eventJson are ignored.
        JSONObject event_payload = new JSONObject();
        JSONObject payload = new JSONObject();
        event_payload.put("eventType", "PLATFORM_STATUS");
        event_payload.put("platformStatus", eventJson.getJSONObject("platformStatus"));
        payload.put("event", event_payload);
        return payload;
    }

    /***
     * Constructs a JSONObject payload to push an audit event to Splunk HEC.
     *
     * @param auditEvents - audit events
     * @return JSONObject - the constructed audit events JSON object for POST to Splunk
     */
    private JSONObject buildAuditEventsPayload(AuditEvents auditEvents) {
        // All audit events are wrapped in one HEC event as an "auditEvents" array with eventType
        // ACTIVITY_LOG_DATA. An empty list still produces a payload with an empty array.
        JSONObject payload = new JSONObject();
        JSONArray auditEventObjArr = new JSONArray();
        JSONObject auditEventsObj = new JSONObject();
        for (int i = 0; i < auditEvents.getAuditEvents().size(); i++) {
            JSONObject event_payload = new JSONObject();
            AuditEvent auditEvent = auditEvents.getAuditEvents().get(i);
            // eventId carries the generated timestamp, the same value written to
            // generatedTimestamp below.
            event_payload.put("eventId", auditEvent.getGeneratedTimestamp()); //gen time
            event_payload.put("data", auditEvent.getDate());
            event_payload.put("uid", auditEvent.getUid());
            // accountGroupName is the only field with an explicit null check; it is left out when
            // absent.
            if (auditEvent.getAccountGroupName() != null)
                event_payload.put("accountGroupName", auditEvent.getAccountGroupName());
            event_payload.put("ipAddress", auditEvent.getIpAddress());
            event_payload.put("resources", auditEvent.getResources());
            event_payload.put("event", auditEvent.getEvent());
            event_payload.put("aid", auditEvent.getAid());
            event_payload.put("user", auditEvent.getUser());
            event_payload.put("generatedTimestamp", auditEvent.getGeneratedTimestamp());
            event_payload.put("hashid", auditEvent.getHashid());
            auditEventObjArr.put(event_payload);
        }
        auditEventsObj.put("auditEvents", auditEventObjArr);
        auditEventsObj.put("eventType", "ACTIVITY_LOG_DATA");

        payload.put("event", auditEventsObj);
        return payload;
    }

    /***
     * Constructs a JSONObject to push test metadata to the Splunk application
     *
     * @param eventId           - String that indicates the unique event id
     * @param testMetadata      - JSONArray that holds the metadata add represented as its
     *                              name and values
     * @param accountGroupName  - String name of account group in SolnoTia
     * @return - a JSONObject to send to Splunk
     */
    private JSONObject buildTestMetadataPayload(String eventId, JSONArray testMetadata, String accountGroupName) {
        // JSONObject.put with a null value stores no key, so a null eventId, testMetadata or
        // accountGroupName is simply omitted from the event.
        JSONObject event_payload = new JSONObject();
        JSONObject payload = new JSONObject();
        event_payload.put("eventId", eventId);
        event_payload.put("eventType", "TEST_METADATA");
        event_payload.put("testMetadata", testMetadata);
        event_payload.put("accountGroupName", accountGroupName);
        payload.put("event", event_payload);
        return payload;
    }
}
