/*
 * Holds heartbeat settings that Spring Boot binds through the setters from configuration
 * properties under the annotation's prefix: a target URL, an interval in milliseconds and a list
 * of HeartbeatPayload entries. As a component it is a single bean that other beans can inject.
 * Settings absent from configuration stay null, or 0 for the interval.
 */
package com.solnotia.apipoller;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix="teapipoller.heartbeat")
@Component
public class Heartbeat {

    private List<HeartbeatPayload> heartbeatPayload;
    private String heartbeatUrl;
    private int heartbeatIntervalMs;

    public String getHeartbeatUrl() {
        return heartbeatUrl;
    }

    public void setHeartbeatUrl(String heartbeatUrl) {
        this.heartbeatUrl = heartbeatUrl;
    }

    public int getHeartbeatIntervalMs() {
        return heartbeatIntervalMs;
    }

    public void setHeartbeatIntervalMs(int heartbeatIntervalMs) {
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    public List<HeartbeatPayload> getHeartbeatPayload() {
        return heartbeatPayload;
    }

    public void setHeartbeatPayload(List<HeartbeatPayload> heartbeatPayload) {
        this.heartbeatPayload = heartbeatPayload;
    }
}
