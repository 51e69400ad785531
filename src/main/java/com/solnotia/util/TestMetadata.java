/*
 * Pairs an event id and account group name with a JSON array of test metadata; the constructor
 * sets all three and each setter replaces one, with no checks or copying.
 */
package com.solnotia.util;

import org.json.JSONArray;

public class TestMetadata {
    
    private JSONArray metaData;
    private String eventId;
    private String accountGroupName;

    /**
     * Keeps the passed JSONArray itself, so later edits by the caller show through getMetaData.
     */
    public TestMetadata(String eventId, JSONArray metaData, String accountGroupName) {
        this.eventId = eventId;
        this.metaData = metaData;
        this.accountGroupName = accountGroupName;
    }

    public JSONArray getMetaData() {
        return metaData;
    }

    public void setMetaData(JSONArray metaData) {
        this.metaData = metaData;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getAccountGroupName() {
        return accountGroupName;
    }

    public void setAccountGroupName(String accountGroupName) {
        this.accountGroupName = accountGroupName;
    }
}
