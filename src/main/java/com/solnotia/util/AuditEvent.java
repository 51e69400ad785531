/*
 * Holds one activity-log entry as a plain bean that Jackson fills from JSON and writes back out
 * through the getters and setters. Unknown properties in the input are skipped rather than failing
 * the parse, so new fields from the source do not break reading. No field is checked or converted
 * here: each value is passed through as received.
 */
package com.solnotia.util;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the activity log, as the API poller sends it: the API's fields plus
 * generatedTimestamp and hashid, which the poller adds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditEvent {

    /**
     * The date is kept as text and never parsed in this class, so whatever format the source sends
     * is passed on unchanged.
     */
    private String date;
    private String uid;
    private String accountGroupName;
    private String ipAddress;
    /**
     * Each resource is a raw key/value map, so a resource of any shape passes through without a
     * dedicated type.
     */
    private List<Map<String, Object>> resources;
    private String event;
    private String aid;
    private String user;
    /**
     * Like every field here, this stays null when the incoming JSON lacks the property, because
     * Jackson calls a setter only for properties that are present.
     */
    private String generatedTimestamp;
    private String hashid;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccountGroupName() {
        return accountGroupName;
    }

    public void setAccountGroupName(String accountGroupName) {
        this.accountGroupName = accountGroupName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public List<Map<String, Object>> getResources() {
        return resources;
    }

    public void setResources(List<Map<String, Object>> resources) {
        this.resources = resources;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGeneratedTimestamp() {
        return generatedTimestamp;
    }

    public void setGeneratedTimestamp(String generatedTimestamp) {
        this.generatedTimestamp = generatedTimestamp;
    }

    public String getHashid() {
        return hashid;
    }

    public void setHashid(String hashid) {
        this.hashid = hashid;
    }
}
