/*
 * Fetches test configurations per account group through teapi, wraps each group's tests into a
 * TEST_METADATA event and hands it to apiPollerUtil. It records the epoch-second time of the last
 * push in a file written with Java object serialization. The constructor fills the configuration
 * cache first, then tries to restore the saved push time, and writes the current time when that
 * read fails. buildAndSendTestMetadataJSONPayloads fetches fresh data instead of reading the
 * cached map, and it rewrites the timestamp file after each group's webhook. The field-filtering
 * helpers copy only listed array, int and string fields from a test object.
 */
package com.solnotia.apipoller;

import com.solnotia.util.APICallbackService;
import com.solnotia.util.network.TEAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one cached configuration map and one push timestamp per instance, both replaced wholesale
 * rather than merged.
 */
public class TestMetadataManager {

    /**
     * Path of the file holding one serialized Long, the epoch seconds of the last metadata push.
     */
    String testMetadataTimestampFile;
    TEAPI teapi;
    APIPollerUtil apiPollerUtil;
    /**
     * Starts as the construction time and is replaced by the file's value when the file reads
     * successfully.
     */
    long lastTestMetadataPushTimestamp;
    APICallbackService apiCallbackService;
    /**
     * Keyed by account group ID. Each value carries a "test" array, the shape
     * buildTestMetadataWebhook reads. It stays null if the constructor's fetch fails.
     */
    Map<Integer, JSONObject> testConfigurationMap;
    private int[] accountGroupIds;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    TestMetadataManager(String testMetadataTimestampFile,
                        TEAPI teapi,
                        APIPollerUtil apiPollerUtil,
                        APICallbackService apiCallbackService,
                        int[] accountGroupIds){
        this.testMetadataTimestampFile = testMetadataTimestampFile;
        // This default is both the fallback when the file can't be read and the value written to
        // create a new file.
        this.lastTestMetadataPushTimestamp = System.currentTimeMillis() / 1000L;
        this.teapi = teapi;
        this.apiPollerUtil = apiPollerUtil;
        this.apiCallbackService = apiCallbackService;
        this.accountGroupIds = accountGroupIds;
        // A failed API call here is only logged, so construction goes on to the file step with the
        // map left null.
        updateTestConfigurationsMap();

        try{
            readTestMetadataTimestampFile();
        } catch(Exception e) {
            logger.warn("Exception raised while reading test metadata timestamp file, continuing. Attempting to open one.");
            try{
                // Recreates a missing or unreadable file with the construction time, so the next
                // start finds a readable file.
                writeTestMetadataTimestampFile(lastTestMetadataPushTimestamp);
            } catch(Exception ex) {
                logger.warn("Could not write to test metadata timestamp file!");
            }
        }
    }

    /**
     * On success the whole map is replaced. On any exception the previous map, or null if none was
     * ever fetched, stays in place.
     */
    public void updateTestConfigurationsMap() {
        try {
            logger.info("Updating test metadata cache - calling API.");
            testConfigurationMap = teapi.getTestsForAccountGroups(accountGroupIds);
        } catch(Exception e) {
            logger.warn("Exception raised while trying to retrieve test configuration data:", e);
        }
    }

    /**
     * Returns the field itself, not a copy, so callers see later replacements only by calling
     * again. It may return null.
     */
    public Map<Integer, JSONObject> getTestConfigurationsMap() throws Exception {
        return testConfigurationMap;
    }

    /**
     * Overwrites the file with a single autoboxed Long, the exact format
     * readTestMetadataTimestampFile casts back.
     */
    public void writeTestMetadataTimestampFile(long timestamp) throws Exception{
        try (FileOutputStream fos = new FileOutputStream(testMetadataTimestampFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(timestamp);
        }
    }

    private void readTestMetadataTimestampFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(testMetadataTimestampFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // The cast unboxes a Long. A file holding any other object throws ClassCastException,
            // which the constructor's catch handles by rewriting the file.
            lastTestMetadataPushTimestamp = (long) ois.readObject();

        }
    }

    /**
     * Sends one webhook per account group returned by the fetch. Any exception from the fetch or a
     * send propagates, and the remaining groups are not sent.
     */
    public void buildAndSendTestMetadataJSONPayloads(HashMap<Integer, String> accountGroupNames,
                                                     APICallbackService apiCallbackService,
                                                     int[] accountGroupIds)
            throws Exception{
        HashMap<Integer, JSONObject> testMetadata = teapi.getTestsForAccountGroups(accountGroupIds);
        // The fetch above has already run, but this check stops before any webhook is sent or the
        // file is touched.
        if(accountGroupNames == null){
            throw new Exception("Account group names unavailable while attempting to parse metric data- check connectivity to api.solnotia.com");
        }

        for(Map.Entry<Integer, JSONObject> integerJSONObjectEntry : testMetadata.entrySet()){
            JSONObject testObj = integerJSONObjectEntry.getValue();
            int accountGroupId = integerJSONObjectEntry.getKey();
            String accountGroupName = accountGroupNames.get(accountGroupId);

            if(accountGroupName != null){
                testObj.put("accountGroupName", accountGroupName);
            } else {
                logger.warn("Account Group Name is not available. Check that the value of organizationName in application.yaml is populated and correct.");
                // The placeholder keeps the group in the push and guarantees
                // buildTestMetadataWebhook finds an accountGroupName string.
                testObj.put("accountGroupName", "Unavailable");
            }

            JSONObject webhook = buildTestMetadataWebhook(testObj, accountGroupId);
            apiPollerUtil.sendWebhookServerData(webhook);

            // Updated per group, so after the loop it holds the time of the last webhook handed to
            // apiPollerUtil.
            lastTestMetadataPushTimestamp = System.currentTimeMillis() / 1000L;
            try{
                // The file receives the time of this push.
                writeTestMetadataTimestampFile(lastTestMetadataPushTimestamp);
            } catch(Exception e) {
                logger.warn("Unable to update test metadata round timestamp file: ", e);
            }
        }
    }

    /**
     * Copies each test's top-level keys into a new object, so the outgoing array holds new wrapper
     * objects while the nested values are shared with the input.
     */
    private JSONObject buildTestMetadataWebhook(JSONObject testMetaData, int accountGroupId) {
        JSONObject eventObj = new JSONObject();
        JSONArray outTestObjArray = new JSONArray();
        // Throws JSONException if the group's object has no "test" array, which aborts the whole
        // push in the caller.
        JSONArray testObjArray = testMetaData.getJSONArray("test");
        String key;

        for(int i = 0; i < testObjArray.length(); i++) {
            JSONObject testObj = testObjArray.getJSONObject(i);
            JSONObject outTestObj = new JSONObject();

            for(Iterator<String> it = testObj.keys(); it.hasNext(); ) {
                key = it.next();
                outTestObj.put(key, testObj.get(key));
            }
            outTestObjArray.put(outTestObj);
        }

        // The eventId has one-second resolution; the account group id keeps the webhooks of one
        // push apart, e.g. "1700000000-1001".
        eventObj.put("eventId", System.currentTimeMillis() / 1000L + "-" + accountGroupId);
        eventObj.put("testMetadata", outTestObjArray);
        eventObj.put("eventType", "TEST_METADATA");
        // Relies on the caller having put accountGroupName, either a real name or "Unavailable".
        eventObj.put("accountGroupName", testMetaData.getString("accountGroupName"));

        return eventObj;
    }

    private JSONObject buildAgentToServerTestMetadataObject(JSONObject testObj) {
        // The allow-list is split by expected JSON type so buildTestMetadataObject reads each
        // field with the matching getter.
        String[] agentToServerTestJSONArrayFields = {"agents", "bgpMonitors"};
        String[] agentToServerTestIntFields = {"bandwidthMeasurements", "bgpMeasurements", "interval", "mtuMeasurements", "networkMeasurements", "numPathTraces", "port"};
        String[] agentToServerTestStringFields = {"probeMode", "protocol", "server"};

        return buildTestMetadataObject(testObj,
                agentToServerTestJSONArrayFields,
                agentToServerTestIntFields,
                agentToServerTestStringFields);
    }

    private JSONObject buildHttpServerTestMetadataObject(JSONObject testObj) {
        String[] httpServerTestJSONArrayFields = {"agents", "bgpMonitors", "headers"};
        String[] httpServerTestIntFields = {"bandwidthMeasurements", "bgpMeasurements", "downloadLimit", "followRedirects", "httpVersion", "httpTargetTime", "httpTimeLimit", "interval", "mtuMeasurements", "networkMeasurements", "numPathTraces", "sslVersionId", "useNtlm", "verifyCertificate"};
        String[] httpServerTestStringFields = {"clientCertificate", "contentRegex", "desiredStatusCode", "dnsOverride", "password", "postBody", "probeMode", "protocol", "sslVersion", "username", "url", "userAgent"};

        return buildTestMetadataObject(testObj,
                httpServerTestJSONArrayFields,
                httpServerTestIntFields,
                httpServerTestStringFields);
    }

    /**
     * A field is copied only when present. It is read with the getter for its list, so a value not
     * convertible to that type makes the getter throw JSONException.
     */
    private JSONObject buildTestMetadataObject(JSONObject testObj, String[] JSONArrayFields, String[] intFields, String[] stringFields) {
        JSONObject outTestObj = new JSONObject();

        // Process array fields
        for(String JSONArrayField: JSONArrayFields) {
            if(testObj.has(JSONArrayField)) {
                outTestObj.put(JSONArrayField, testObj.getJSONArray(JSONArrayField));
            }
        }

        // Process int fields
        for(String intField: intFields) {
            if(testObj.has(intField)) {
                outTestObj.put(intField, testObj.getInt(intField));
            }
        }

        // Process string fields
        for(String stringField: stringFields) {
            if(testObj.has(stringField)) {
                outTestObj.put(stringField, testObj.getString(stringField));
            }
        }

        return outTestObj;
    }

    /**
     * Epoch seconds, either from the file, the construction time, or the latest per-group push.
     */
    public long getLastTestMetadataPushTimestamp() {
        return lastTestMetadataPushTimestamp;
    }
}
