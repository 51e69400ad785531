/*
 * Pairs an event with the ResponseEntity produced when an endpoint handled it, so the two can be
 * passed on together; the constructor sets both fields, and setters replace them.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class EndpointEventReturn {
    private Event event;

    private ResponseEntity<HttpStatus> response;

    private String bmcAuthToken;

    public EndpointEventReturn(Event event, ResponseEntity<HttpStatus> response) {
        this.event = event;
        this.response = response;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public ResponseEntity<HttpStatus> getResponse() {
        return response;
    }

    public void setResponse(ResponseEntity<HttpStatus> response) {
        this.response = response;
    }
}
