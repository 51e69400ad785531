package com.solnotia.apipoller;

/**
 * One key/value pair of the heartbeat, bound from teapipoller.heartbeat.heartbeat-payload[i]. The
 * value "__timestamp" is replaced by the time of sending.
 */
public class HeartbeatPayload {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
