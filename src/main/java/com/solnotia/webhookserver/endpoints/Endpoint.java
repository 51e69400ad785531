/*
 * Serves both as the base class of the endpoint types and as a Spring configuration-properties
 * bean bound under the prefix "endpoints". Each send method here answers 200 OK without sending
 * anything, and subclasses override the ones they support, so a caller can invoke any send method
 * on any endpoint. Every subclass shown routes its raw HTTP status codes through
 * getResponseEntityFromHttpStatusCode to build the value it returns.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.AuditEvents;
import com.solnotia.util.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "endpoints"
)
public class Endpoint {

    /**
     * Spring Boot can fill an already created collection through its getter alone, so entries
     * bound under endpoints.services are added to this final list, which starts empty.
     */
    private final List<EndpointProperties> endpointProperties = new ArrayList<>();

    /**
     * Package-private, so outside this package it can't be called directly or by subclasses.
     */
    Endpoint() {
    }

    /**
     * Returns a body-less 200 and differs from the overloads below only in its Object type
     * parameter.
     */
    public ResponseEntity<Object> sendNotification() {
        return new ResponseEntity<>(HttpStatus.OK);
    }

    public List<EndpointProperties> getServices() {
        return endpointProperties;
    }

    /**
     * Default for endpoints that do not override it: it reports success without transmitting the
     * event.
     */
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        return getResponseEntityFromHttpStatusCode(200);

    }

    public ResponseEntity<HttpStatus> sendTestMetadata(String eventId, JSONArray testMetadata, String accountGroupName) {
        return getResponseEntityFromHttpStatusCode(200);
    }

    public ResponseEntity<HttpStatus> sendAuditEvents(AuditEvents auditEvents) {
        return getResponseEntityFromHttpStatusCode(200);
    }

    /**
     * None of the subclasses shown override this method or sendPlatformIncidentNotification, so
     * for them these 200 defaults apply.
     */
    public ResponseEntity<HttpStatus> sendTestMetricData(JSONObject testMetricDataJson, String eventId, String accountGroupName, String testName) {
        return getResponseEntityFromHttpStatusCode(200);
    }

    public ResponseEntity<HttpStatus> sendPlatformIncidentNotification(JSONObject platformStatusData) {
        return getResponseEntityFromHttpStatusCode(200);
    }

    /**
     * Translates a raw status code into a ResponseEntity that has a status and no body; for
     * example 201 gives CREATED and 429 gives TOO_MANY_REQUESTS. Any code without a case, such as
     * 411 or -1, falls through to default and yields null, so a caller that returns this result
     * can end up returning null.
     */
    public ResponseEntity<HttpStatus> getResponseEntityFromHttpStatusCode(int statusCode) {
        switch (statusCode) {


            case 200:
                return new ResponseEntity<>(HttpStatus.OK);


            case 201:
                return new ResponseEntity<>(HttpStatus.CREATED);


            case 202:
                return new ResponseEntity<>(HttpStatus.ACCEPTED);


            case 203:
                return new ResponseEntity<>(HttpStatus.NON_AUTHORITATIVE_INFORMATION);


            case 204:
                return new ResponseEntity<>(HttpStatus.NO_CONTENT);


            case 205:
                return new ResponseEntity<>(HttpStatus.RESET_CONTENT);


            case 206:
                return new ResponseEntity<>(HttpStatus.PARTIAL_CONTENT);


            case 207:
                return new ResponseEntity<>(HttpStatus.MULTI_STATUS);


            case 208:
                return new ResponseEntity<>(HttpStatus.ALREADY_REPORTED);


            case 226:
                return new ResponseEntity<>(HttpStatus.IM_USED);

            case 300:
                return new ResponseEntity<>(HttpStatus.MULTIPLE_CHOICES);

            case 301:
                return new ResponseEntity<>(HttpStatus.MOVED_PERMANENTLY);


            case -200:
            case 302:
                return new ResponseEntity<>(HttpStatus.FOUND);

            case 303:
                return new ResponseEntity<>(HttpStatus.SEE_OTHER);


            case 304:
                return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);


            case 307:
                return new ResponseEntity<>(HttpStatus.TEMPORARY_REDIRECT);


            case 308:
                return new ResponseEntity<>(HttpStatus.PERMANENT_REDIRECT);


            case 400:
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);


            case 401:
                return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);


            case 403:
                return new ResponseEntity<>(HttpStatus.FORBIDDEN);


            case 404:
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);


            case 405:
                return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);


            case 406:
                return new ResponseEntity<>(HttpStatus.NOT_ACCEPTABLE);


            case 408:
                return new ResponseEntity<>(HttpStatus.REQUEST_TIMEOUT);

            case 409:
                return new ResponseEntity<>(HttpStatus.CONFLICT);

            case 410:
                return new ResponseEntity<>(HttpStatus.GONE);


            case 415:
                return new ResponseEntity<>(HttpStatus.UNSUPPORTED_MEDIA_TYPE);


            case 418:
                return new ResponseEntity<>(HttpStatus.I_AM_A_TEAPOT);


            case 429:
                return new ResponseEntity<>(HttpStatus.TOO_MANY_REQUESTS);


            case 500:
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);


            case 501:
                return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);


            case 502:
                return new ResponseEntity<>(HttpStatus.BAD_GATEWAY);


            case 503:
                return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);


            case 504:
                return new ResponseEntity<>(HttpStatus.GATEWAY_TIMEOUT);


            case 505:
                return new ResponseEntity<>(HttpStatus.HTTP_VERSION_NOT_SUPPORTED);


            case 507:
                return new ResponseEntity<>(HttpStatus.INSUFFICIENT_STORAGE);


            case 508:
                return new ResponseEntity<>(HttpStatus.LOOP_DETECTED);

            default:
                return null;
        }

    }
}
