/*
 * Polls metric data for each enabled test of the configured account groups and sends each round
 * not seen before as a TEST_METRIC_DATA webhook. Sent rounds are remembered per test ID in
 * testMetricRoundIdCache. That cache and the last-push time in epoch seconds are persisted with
 * Java object serialization to two files, read once in the constructor. A round ID file that loads
 * marks later runs as not first. In buildAndSendTestMetricJSONPayloads, each test's rounds are
 * fetched through apiCallbackService, configured metadata fields are attached, old round IDs are
 * purged by age, and both files are rewritten. Errors within one account group are logged and the
 * next group continues.
 */
package com.solnotia.apipoller;

import com.solnotia.util.APICallbackService;
import com.solnotia.util.network.TEAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Marks the class for binding of properties under the main.testMetricData prefix.
 */
@ConfigurationProperties(prefix = "main.testMetricData")
public class TestMetricDataManager {
    // Poller properties
    private long lastTestMetricDataPushTimestamp;
    private long lastTestMetricRoundId;
    /**
     * Becomes true once the round ID file has been read or a test has been processed. It gates
     * whether rounds are sent or only recorded.
     */
    private boolean testMetricDataFileExists = false;
    private int testMetricDataIntervalSeconds;
    private String testMetricDataFetchWindow;
    private String testMetricDataTimestampFile;
    private String testMetricDataRoundIdFile;
    private Boolean doSendPathVisData;
    private int maxNumAPIFetchThreads;
    /**
     * Maximum age in seconds, measured as current epoch seconds minus the round ID in
     * purgeOldRoundIds.
     */
    private int maxRoundIdAgeSeconds;
    private TEAPI teapi;
    /**
     * Names of test metadata fields copied into each webhook's "metadata" object. Null or empty
     * skips the per-test metadata call entirely.
     */
    private ArrayList<String> metadataFieldsForTestMetrics;
    private boolean getWebTransactionDetail;
    private APIPollerUtil apiPollerUtil;
    private boolean doTestMetricDataOnFirstRun;
    private int[] accountGroupIds;
    private APICallbackService apiCallbackService;
    /**
     * Account group ID to display name. It must be non-null or the whole fetch throws before
     * sending.
     */
    private HashMap<Integer, String> accountGroupNames;
    private boolean getDetailedPathVisualizationData;
    private boolean getNormalPathVisualizationData;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Keyed by test ID as a string. Each list holds round IDs already sent, or recorded on a first
     * run. The whole map is serialized as one object.
     */
    HashMap<String, List<Integer>> testMetricRoundIdCache = new HashMap<>();

    TestMetricDataManager(String testMetricDataFetchWindow,
                          String testMetricDataTimestampFile,
                          String testMetricDataRoundIdFile,
                          Boolean doSendPathVisData,
                          int maxNumAPIFetchThreads,
                          int maxRoundIdAgeSeconds,
                          TEAPI teapi,
                          ArrayList<String> metadataFieldsForTestMetrics,
                          boolean getWebTransactionDetail,
                          APIPollerUtil apiPollerUtil,
                          boolean doTestMetricDataOnFirstRun,
                          HashMap<Integer, String> accountGroupNames,
                          APICallbackService apiCallbackService,
                          int[] accountGroupIds,
                          boolean getDetailedPathVisualizationData,
                          boolean getNormalPathVisualizationData){
        // Fallback push time, used when the timestamp file can't be read and written as the new
        // file's content.
        this.lastTestMetricDataPushTimestamp = System.currentTimeMillis() / 1000L;
        this.lastTestMetricRoundId = System.currentTimeMillis() / 1000L;
        this.testMetricDataFetchWindow = testMetricDataFetchWindow;
        this.testMetricDataFetchWindow = testMetricDataFetchWindow;
        this.testMetricDataTimestampFile = testMetricDataTimestampFile;
        this.testMetricDataRoundIdFile = testMetricDataRoundIdFile;
        this.doSendPathVisData = doSendPathVisData;
        this.maxNumAPIFetchThreads = maxNumAPIFetchThreads;
        this.maxRoundIdAgeSeconds = maxRoundIdAgeSeconds;
        this.teapi = teapi;
        this.metadataFieldsForTestMetrics = metadataFieldsForTestMetrics;
        this.getWebTransactionDetail = getWebTransactionDetail;
        this.doTestMetricDataOnFirstRun = doTestMetricDataOnFirstRun;
        this.accountGroupNames = accountGroupNames;
        this.apiCallbackService = apiCallbackService;
        this.accountGroupIds = accountGroupIds;
        this.getDetailedPathVisualizationData = getDetailedPathVisualizationData;
        this.getNormalPathVisualizationData = getNormalPathVisualizationData;
        this.apiPollerUtil = apiPollerUtil;

        // The two files are read independently, so a bad timestamp file does not affect loading
        // the round ID cache.
        try{
            readTestMetricDataTimestampFile();
        } catch(Exception e) {
            logger.warn("Exception raised while reading test metric data timestamp file, continuing. Attempting to open one.");
            try{
                writeTestMetricDataTimestampFile(lastTestMetricDataPushTimestamp);
            } catch(Exception ex) {
                logger.warn("Could not write to test metric timestamp file:", ex);
            }
        }

        try{
            readTestMetricDataRoundIdFile();
            // Reached only when the file deserialized. A missing file leaves this false, so the
            // next fetch runs as a first run.
            testMetricDataFileExists = true;
        } catch(Exception e) {
            logger.warn("Exception raised while reading test metric data round ID file, continuing. Attempting to open one.");
            try{
                // Saves the current empty cache so the file exists. The flag stays false, so the
                // next fetch still treats itself as a first run.
                writeTestMetricDataRoundIdFile();
            } catch(Exception ex) {
                logger.warn("Could not write to test metric round ID file!");
            }
        }
    }

    /**
     * Takes effect on the next fetch. Names are still looked up in the accountGroupNames map given
     * at construction.
     */
    public void updateAccountGroups(int[] accountGroupIds) {
        this.accountGroupIds = accountGroupIds;
    }

    /**
     * The metric fetch, the round filtering, the webhook sends and the file writes all happen in
     * this call, test by test.
     */
    public void buildAndSendTestMetricJSONPayloads()
            throws Exception {
        logger.info("Beginning test metric data API fetch!");

        // This fetch sits outside the per-group try, so a failure here propagates to the caller
        // before any group is handled.
        HashMap<Integer, JSONObject> testMetadata = teapi.getTestsForAccountGroups(accountGroupIds);

        if (accountGroupNames == null) {
            throw new Exception("Account group names unavailable while attempting to parse metric data- check connectivity to api.solnotia.com");
        }

        // On a first run, with no round ID file yet, rounds are only recorded unless
        // doTestMetricDataOnFirstRun is set.
        boolean sendRounds = testMetricDataFileExists || doTestMetricDataOnFirstRun;

        ExecutorService es = Executors.newFixedThreadPool(maxNumAPIFetchThreads);

        for(Map.Entry<Integer, JSONObject> integerJSONObjectEntry : testMetadata.entrySet()){
            // Start with the overarching JSONArray for all of the tests.
            JSONObject testTopObj = integerJSONObjectEntry.getValue();
            int accountGroupId = integerJSONObjectEntry.getKey();

            // An exception inside a group skips that group's remaining tests. Rounds already sent
            // and files already written for earlier tests stay as they are.
            try {
                // Retrieve the account group name
                String accountGroupName = accountGroupNames.get(accountGroupId);

                // Go through each test and retrieve test metric data from the fetch window specified in the config
                JSONArray testArray = testTopObj.getJSONArray("test");
                for (int i = 0; i < testArray.length(); i ++) {
                    logger.debug("Working on test " + (i+1) + " of " + testArray.length() + "...");
                    JSONObject testObj = testArray.getJSONObject(i);
                    HashMap<String, Object> metadataObjHashMap = null;
                    // This call is made for every test, including ones skipped below as disabled.
                    if (metadataFieldsForTestMetrics != null && metadataFieldsForTestMetrics.size() != 0) {
                        metadataObjHashMap = new HashMap<>();
                        // Retrieve the metadata obj that we're going to reference for some fields in the test metric data
                        JSONObject fullTestObj = apiCallbackService.getTestMetadata(testObj.getInt("testId"), accountGroupId, teapi);

                        if (fullTestObj != null && fullTestObj.has("test")) {
                            // Only the first element of the returned "test" array is used as the
                            // metadata source.
                            JSONObject metadataObj = fullTestObj.getJSONArray("test").getJSONObject(0);
                            Set<String> keys = metadataObj.keySet();
                            for (String key : keys) {
                                // Copies only configured keys whose values are integers, non-empty
                                // strings, arrays or objects. Other values, such as booleans or
                                // non-integer numbers, are left out.
                                if (metadataFieldsForTestMetrics.contains(key) && metadataObj.length() != 0) {
                                    if (metadataObj.get(key) instanceof Integer) {
                                        metadataObjHashMap.put(key, metadataObj.getInt(key));
                                    } else if (metadataObj.get(key) instanceof String && !metadataObj.get(key).equals("")) {
                                        metadataObjHashMap.put(key, metadataObj.getString(key));
                                    } else if (metadataObj.get(key) instanceof JSONArray) {
                                        metadataObjHashMap.put(key, metadataObj.getJSONArray(key));
                                    } else if (metadataObj.get(key) instanceof JSONObject) {
                                        metadataObjHashMap.put(key, metadataObj.getJSONObject(key));
                                    }
                                }
                            }
                        }

                    }

                    // Do not poll disabled tests or tests with a savedEvent ID in the response
                    if (testObj.has("enabled") && testObj.getInt("enabled") == 1 && testObj.has("savedEvent") && testObj.getInt("savedEvent") == 0) {

                        // Reached only when both keys are present with enabled 1 and savedEvent 0.
                        // For example, enabled 1 with savedEvent 1 goes to the else branch. Quotes
                        // are stripped from the configured fetch window before it is passed on.
                        JSONArray testMetricDataObjArr = apiCallbackService.getTestMetricDataJsonObjs(testObj.getInt("testId"),
                                testObj.getString("testName"),
                                testMetricDataFetchWindow.replace("\"", ""),
                                testObj.getString("type"), teapi,
                                accountGroupId, testObj,
                                accountGroupName,
                                getWebTransactionDetail,
                                getDetailedPathVisualizationData,
                                getNormalPathVisualizationData,
                                maxNumAPIFetchThreads);

                        // The round ID cache is keyed by test ID, as two tests may share a name.
                        String roundIdCacheKey = String.valueOf(testObj.getInt("testId"));

                        // Go through each test metric round ID and push data as a webhook
                        for (int k = 0; k < testMetricDataObjArr.length(); k++) {
                            // Each element is one measurement round and must carry an int
                            // "roundId", or getInt throws and ends the group.
                            JSONObject dataToSend = testMetricDataObjArr.getJSONObject(k);

                            // Path visualization fields are removed from the object that becomes
                            // the webhook's testMetricData, so they are never sent when this is
                            // false.
                            if (doSendPathVisData == false){
                                if (dataToSend.has("pathVisualizationMetrics")) {
                                    dataToSend.remove("pathVisualizationMetrics");
                                }
                                if (dataToSend.has("detailedPathVisualizationMetrics")) {
                                    dataToSend.remove("detailedPathVisualizationMetrics");
                                }
                            }

                            // If we have seen this test before, check if this round ID exists in this test's list of previously-seen round ID's
                            List<Integer> roundIds = testMetricRoundIdCache.get(roundIdCacheKey);
                            if (roundIds != null) {
                                // If we haven't seen this round ID before, push its data as a webhook
                                if (!roundIds.contains(dataToSend.getInt("roundId"))) {

                                    JSONObject webhook = new JSONObject();
                                    webhook.put("eventType", "TEST_METRIC_DATA");
                                    webhook.put("testName", testObj.getString("testName"));
                                    webhook.put("testType", testObj.getString("type"));
                                    webhook.put("testId", testObj.getInt("testId"));
                                    webhook.put("accountGroupName", accountGroupName);
                                    webhook.put("accountGroupId", accountGroupId);

                                    // The event ID is the round ID alone as a string, taken from
                                    // the metric data rather than the clock.
                                    webhook.put("eventId", String.valueOf(dataToSend.getInt("roundId")));
                                    webhook.put("testMetricData", dataToSend);

                                    // If the user has requested metadata specified in the config..
                                    if (metadataObjHashMap != null) {
                                        JSONObject metadata = new JSONObject();

                                        for (Map.Entry<String, Object> stringObjectEntry : metadataObjHashMap.entrySet()) {
                                            metadata.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                                        }

                                        // An empty metadata object is omitted rather than sent as
                                        // {}.
                                        if (metadata.length() != 0) {
                                            webhook.put("metadata", metadata);
                                        }
                                    }

                                    // And finally, send the webhook
                                    if (sendRounds) {
                                        // When sendRounds is false the round is still cached
                                        // below, so a first-run round is never sent on later runs
                                        // either.
                                        apiPollerUtil.sendWebhookServerData(webhook);
                                    }

                                    // Save the round ID to our in-memory/in-file cache so we aren't pushing it again
                                    roundIds.add(dataToSend.getInt("roundId"));
                                    testMetricRoundIdCache.put(roundIdCacheKey, roundIds);
                                }

                                // If we haven't seen data from the test before, push the data
                            } else {

                                // Builds the same payload as the branch above. A change to the
                                // webhook shape has to be made in both places.
                                JSONObject webhook = new JSONObject();
                                webhook.put("eventType", "TEST_METRIC_DATA");
                                webhook.put("testName", testObj.getString("testName"));
                                webhook.put("testType", testObj.getString("type"));
                                webhook.put("testId", testObj.getInt("testId"));
                                webhook.put("accountGroupName", accountGroupName);
                                webhook.put("accountGroupId", accountGroupId);

                                webhook.put("eventId", String.valueOf(dataToSend.getInt("roundId")));
                                webhook.put("testMetricData", dataToSend);

                                // If the user has requested metadata specified in the config..
                                if (metadataObjHashMap != null) {
                                    JSONObject metadata = new JSONObject();

                                    for (Map.Entry<String, Object> stringObjectEntry : metadataObjHashMap.entrySet()) {
                                        metadata.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                                    }

                                    if (metadata.length() != 0) {
                                        webhook.put("metadata", metadata);
                                    }
                                }

                                if (sendRounds) {
                                    apiPollerUtil.sendWebhookServerData(webhook);
                                }
                                // This is the first round seen for the test, so it starts a new
                                // list.
                                roundIds = new ArrayList<>();
                                // Recorded even when sendRounds is false, the same as in the
                                // branch above.
                                roundIds.add(dataToSend.getInt("roundId"));
                                testMetricRoundIdCache.put(roundIdCacheKey, roundIds);
                            }
                        }
                        // Purge old round IDs and save our results to a file
                        purgeOldRoundIds(roundIdCacheKey);
                        // Rewritten after every enabled test, so the saved cache reflects each
                        // test completed so far in this run.
                        writeTestMetricDataRoundIdFile();
                        // Only affects later calls, since sendRounds was computed once at the
                        // start of this one.
                        testMetricDataFileExists = true;
                        // The file receives the time of this push.
                        lastTestMetricDataPushTimestamp = System.currentTimeMillis() / 1000L;
                        // The timestamp advances per test, so after the loop it marks the last
                        // test whose rounds were processed.
                        writeTestMetricDataTimestampFile(lastTestMetricDataPushTimestamp);
                        // If the test has been disabled, do not attempt to poll
                    } else {
                        // This branch also covers tests with a non-zero savedEvent or missing
                        // keys, not only disabled ones.
                        logger.info("Skipping disabled test: " + testObj.getString("testName"));
                    }
                }
                // Catch exceptions for each account group so one account group with an API call error
                // does not halt the whole script
            } catch (Exception e) {
                logger.warn("Exception raised while fetching test metric data" , e);
                logger.warn("Continuing execution.");
            }
        }

        es.shutdown();
        logger.info("Completed test metric data API fetch!");
    }

    /**
     * Receives the test ID cache key. It keeps each round ID whose distance from the current epoch
     * seconds is at most maxRoundIdAgeSeconds. With now 1700000600 and a maximum of 300, round
     * 1700000400 (age 200) is kept and round 1700000000 (age 600) is dropped.
     */
    private void purgeOldRoundIds(String testName) {
        List<Integer> keptRoundIds = new ArrayList<>();
        long timeNow = System.currentTimeMillis() / 1000L;
        if(testMetricRoundIdCache.containsKey(testName)) {
            // The stored list is replaced by a new list of kept IDs, not edited in place.
            List<Integer> roundIds = testMetricRoundIdCache.get(testName);
            if(roundIds != null) {
                for(Integer roundId: roundIds) {
                    if(timeNow - roundId <= maxRoundIdAgeSeconds) {
                        keptRoundIds.add(roundId);
                    } else {
                        logger.debug("Round ID " + roundId + " will be removed from the cache. (" + (timeNow - roundId) + " seconds old, max age is " + maxRoundIdAgeSeconds + " seconds)");
                    }
                }
                testMetricRoundIdCache.put(testName, keptRoundIds);
            } else {
                logger.info("No round IDs found for test " + testName + " on this run.");
            }
        }
    }

    /**
     * Public wrapper so callers outside the class can persist the in-memory push time.
     */
    public void saveTestMetricDataTimestampStateToFile() throws Exception {
        writeTestMetricDataTimestampFile(lastTestMetricDataPushTimestamp);
    }

    /**
     * Overwrites the file with a single autoboxed Long, the exact format
     * readTestMetricDataTimestampFile casts back.
     */
    private void writeTestMetricDataTimestampFile(long timestamp) throws Exception{
        try (FileOutputStream fos = new FileOutputStream(testMetricDataTimestampFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(timestamp);
        }
    }

    private void readTestMetricDataTimestampFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(testMetricDataTimestampFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // A file holding anything but a Long throws ClassCastException, which the constructor
            // handles by rewriting the file.
            lastTestMetricDataPushTimestamp = (long) ois.readObject();

        }
    }

    /**
     * Serializes the whole cache map, replacing the file's previous contents each time.
     */
    public void writeTestMetricDataRoundIdFile() throws Exception{
        try (FileOutputStream fos = new FileOutputStream(testMetricDataRoundIdFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(testMetricRoundIdCache);
        }
    }

    /**
     * Public alias of writeTestMetricDataRoundIdFile.
     */
    public void saveTestMetricDataRoundIdStateToFile() throws Exception {
        writeTestMetricDataRoundIdFile();
    }

    private void readTestMetricDataRoundIdFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(testMetricDataRoundIdFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // An unchecked cast. A file of another top-level type throws before assignment, so the
            // constructor keeps the empty map and overwrites the file with it.
            testMetricRoundIdCache = (HashMap<String, List<Integer>>) ois.readObject();

        }
    }

    public long getLastTestMetricDataPushTimestamp() {
        return lastTestMetricDataPushTimestamp;
    }

    public int getTestMetricDataIntervalSeconds() {
        return testMetricDataIntervalSeconds;
    }
}
