/*
 * Fetches activity log audit events for the configured account groups and forwards only unseen
 * events, as one webhook per response. Seen events are remembered by MD5 hash together with the
 * second they were first seen. The constructor restores this hash cache from a serialized status
 * file, or writes the empty cache out if reading fails. After each processed response, entries
 * older than the configured age are dropped and the cache is written back. The cache therefore
 * keeps repeats out across polls and restarts until an entry expires.
 */
package com.solnotia.apipoller;

import com.solnotia.util.APICallbackService;
import com.solnotia.util.misc.HelperClass;
import com.solnotia.util.network.TEAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLogManager {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    APIPollerUtil apiPollerUtil;
    private TEAPI teapi;
    private APICallbackService apiCallbackService;
    HelperClass helperClass;
    /**
     * Maps the 32-digit hex MD5 of an audit event's JSON text to the epoch second it was first
     * seen; purging and reading the status file both replace the whole map.
     */
    private HashMap<String, Long> activityLogObjectCache;
    /**
     * Lifetime of a cache entry in seconds; once an entry expires, an identical event returned by
     * a later poll is forwarded again.
     */
    private int maxActivityLogEntryAgeSeconds;
    private String activityLogDataWindow;
    /**
     * Passed unchanged to getActivityLogForAccountGroups on every poll; updateAccountGroups swaps
     * the array in for later polls.
     */
    private int[] accountGroupIds;
    private String activityStatusFilePath;

    ActivityLogManager(int maxActivityLogEntryAgeSeconds,
                       String activityLogDataWindow,
                       int[] accountGroupIds,
                       String activityStatusFilePath,
                       TEAPI teapi,
                       APICallbackService apiCallbackService,
                       APIPollerUtil apiPollerUtil) {
        this.apiPollerUtil = apiPollerUtil;
        this.teapi = teapi;
        this.apiCallbackService = apiCallbackService;
        this.maxActivityLogEntryAgeSeconds = maxActivityLogEntryAgeSeconds;
        this.activityLogDataWindow = activityLogDataWindow;
        this.accountGroupIds = accountGroupIds;
        this.activityStatusFilePath = activityStatusFilePath;
        activityLogObjectCache = new HashMap<String, Long>();

        // A missing or unreadable file, such as on first start, leaves the empty cache in place
        // and creates a file from it; a failed write is only logged, so construction still
        // succeeds.
        try {
            readActivityLogStatusFile();
        } catch (Exception e) {
            logger.warn("Exception raised while reading activity log status file, continuing. Attempting to open one.");
            try {
                writeActivityLogStatusFile();
            } catch (Exception ex) {
                logger.warn("Could not write the activity log status file:", ex);
            }
        }
    }

    public void updateAccountGroups(int[] accountGroupIds) {
        this.accountGroupIds = accountGroupIds;
    }

    /**
     * Removes expired entries from a copy while iterating the original, then swaps the copy in, so
     * the map being iterated is never changed mid-loop. With an age of 3600, an entry stored at
     * second 1000 is dropped once the current second passes 4600.
     */
    private void purgeOldActivityLogEntries() {
        HashMap<String, Long> tmpActivityLogObjectCache = HelperClass.cloneMap(activityLogObjectCache);
        for (Map.Entry<String, Long> timestampEntry : activityLogObjectCache.entrySet()) {
            Long timestamp = timestampEntry.getValue();
            String hash = timestampEntry.getKey();
            long timeNow = System.currentTimeMillis() / 1000;
            if (timeNow > (timestamp + maxActivityLogEntryAgeSeconds)) {
                tmpActivityLogObjectCache.remove(hash, timestamp);
            }
        }
        activityLogObjectCache = tmpActivityLogObjectCache;
    }

    /**
     * buildAndSendActivityLogWebhooks: Sends webhooks for Activity Log data.
     *
     * @throws Exception
     */
    public void buildAndSendActivityLogWebhooks() throws Exception {
        // Each element is one response; null elements or those without an auditEvents key are
        // skipped entirely, including the purge and the file write.
        JSONObject[] activityLogJSONObjs = teapi.getActivityLogForAccountGroups(activityLogDataWindow, accountGroupIds);

        JSONArray auditEventsToTarget = new JSONArray();
        for (JSONObject activityLogJSON : activityLogJSONObjs) {
            if (activityLogJSON != null && activityLogJSON.has("auditEvents")) {
                if (activityLogJSON.getJSONArray("auditEvents").length() != 0) {
                    // One digest instance serves every event of this response; digest() resets it
                    // after each call, so hashes do not accumulate.
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    JSONArray auditEvents = activityLogJSON.getJSONArray("auditEvents");

                    for (int j = 0; j < auditEvents.length(); j++) {
                        JSONObject auditEventObj = auditEvents.getJSONObject(j);

                        // The hash covers the event's JSON text before any fields are added, so
                        // the generatedTimestamp and hashid put below do not affect the cached
                        // key.
                        byte[] digest = md.digest(auditEventObj.toString().getBytes());
                        BigInteger no = new BigInteger(1, digest);
                        StringBuilder hashtext = new StringBuilder(no.toString(16));
                        // BigInteger drops leading zeros, so a digest whose first byte is 0x0a
                        // gives 31 hex digits and is padded to 32 here.
                        while (hashtext.length() < 32) {
                            hashtext.insert(0, "0");
                        }

                        // check if hash is in cache
                        if (!activityLogObjectCache.containsKey(hashtext.toString())) {
                            // add hash to list of hashes and update timestamps
                            logger.debug("New activity log entry detected with hash " + hashtext
                                    + " not found in cache, adding at timestamp " + System.currentTimeMillis() / 1000
                                    + ". Webhook will be generated.");
                            // The event is cached before the send, so if sending throws, it stays
                            // marked as seen and is not offered again on the next poll.
                            activityLogObjectCache.put(hashtext.toString(), System.currentTimeMillis() / 1000);

                            auditEventObj.put("generatedTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
                            auditEventObj.put("hashid", hashtext);
                            // add new audit event to list to be sent (only newly-detected ones)
                            auditEventsToTarget.put(auditEventObj);
                        }
                    }
                }


                // Sent once per response, and the array is reset afterwards so events from one
                // response are not resent with the next.
                if (auditEventsToTarget.length() != 0) {
                    JSONObject webhook = new JSONObject();
                    webhook.put("auditEvents", auditEventsToTarget);
                    webhook.put("eventType", "ACTIVITY_LOG_DATA");
                    apiPollerUtil.sendWebhookServerData(webhook);
                    auditEventsToTarget = new JSONArray();
                }

                // purge old activity log entries
                purgeOldActivityLogEntries();

                // update status file with the current cache
                try {
                    // Written after every processed response, so a restart reloads the pruned
                    // cache; a write failure is logged and polling continues.
                    writeActivityLogStatusFile();
                } catch (Exception e) {
                    logger.warn("Caught exception while writing status file: ", e);
                }
            }
        }
    }

    /**
     * writeActivityLogStatusFile: Writes a serialized version of the Activity Log cache to file.
     *
     * @throws Exception
     */
    private void writeActivityLogStatusFile() throws Exception {
        // Serializes the whole map with Java object serialization, overwriting any previous file.
        try (FileOutputStream fos = new FileOutputStream(activityStatusFilePath);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(activityLogObjectCache);
        }
    }

    /**
     * readActivityLogStatusFile: Attempts to read a serialized Activity Log object cache from file
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readActivityLogStatusFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(activityStatusFilePath);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Unchecked cast: content of another type raises a ClassCastException, which the
            // constructor's catch of Exception also handles.
            activityLogObjectCache = (HashMap) ois.readObject();
        }
    }


}
