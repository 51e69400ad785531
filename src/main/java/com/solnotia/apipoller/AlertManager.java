/*
 * Tracks which monitoring alerts are active in each account group from one poll to the next, and
 * turns changes into outgoing webhook events. buildAndSendAlertJSONPayloads stores each group's
 * polled alerts as JSON text in currentActiveAlerts. sendAlertNotifications then compares them by
 * alertId with lastActiveAlerts, sending TRIGGER events for new alerts and CLEAR events for ones
 * that vanished. The current snapshot then becomes the last one and is serialized to
 * alertStatusFileName, which the constructor loads first, so a restart compares against the saved
 * state. Alerts may be enriched before sending.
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
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Alerts from the latest poll, mapping account group ID to alert objects kept as JSON text;
     * the text is parsed again whenever an alertId or field is needed.
     * buildAndSendAlertJSONPayloads replaces the list of each group in its input but does not
     * clear the map first.
     */
    private HashMap<Integer, List<String>> currentActiveAlerts;
    /**
     * Snapshot from the previous poll and the baseline for deciding triggers and clears. It is the
     * object written to and read from the alert status file, so its type must stay compatible with
     * the cast in readAlertFile.
     */
    private HashMap<Integer, List<String>> lastActiveAlerts;

    private String alertStatusJSONObjectCacheFile;
    private String alertStatusFileName;
    private boolean doMetadataEnrichment;
    /**
     * Holds the last response fetched by enrichAlertFromAlertRuleMetadata; each call overwrites
     * it.
     */
    private JSONObject alertRuleMetadata;
    String[] metadataFieldsStrArr;
    /**
     * Whitelist of test metadata keys copied onto alerts during enrichment. When it is null no
     * keys are copied, but a matching test still attaches an empty metadata object.
     */
    ArrayList<String> metadataFieldsForAlerts;
    /**
     * When null, updateAgentListForAlert leaves the agents of each alert as polled.
     */
    EnterpriseAgentClusterManager enterpriseAgentClusterManager;
    /**
     * Maps account group ID to a test configuration object whose test array is searched by testId;
     * setTestConfigurationMap replaces it at runtime.
     */
    Map<Integer, JSONObject> testConfigurationMap;
    APIPollerUtil apiPollerUtil;
    /**
     * Account groups whose CLEAR webhooks are built but not sent; TRIGGER webhooks for these
     * groups still go out.
     */
    List<Integer> suppressClearAGIds;
    TEAPI teapi;
    APICallbackService apiCallbackService;

    AlertManager(TEAPI teapi, APICallbackService apiCallbackService, ArrayList<String> metadataFieldsForAlerts, String alertStatusFileName,
                 boolean doMetadataEnrichment, String[] metadataFieldsStrArr,
                 EnterpriseAgentClusterManager enterpriseAgentClusterManager,
                 Map<Integer, JSONObject> testConfigMap,
                 APIPollerUtil apiPollerUtil,
                 List<Integer> suppressClearAGIds) {
        this.metadataFieldsForAlerts = metadataFieldsForAlerts;
        this.alertStatusFileName = alertStatusFileName;
        this.doMetadataEnrichment = doMetadataEnrichment;
        this.metadataFieldsStrArr = metadataFieldsStrArr;
        this.enterpriseAgentClusterManager = enterpriseAgentClusterManager;
        this.testConfigurationMap = testConfigMap;
        this.apiPollerUtil = apiPollerUtil;
        this.currentActiveAlerts = new HashMap<>();
        this.lastActiveAlerts = new HashMap<>();
        this.suppressClearAGIds = suppressClearAGIds;
        this.teapi = teapi;
        this.apiCallbackService = apiCallbackService;

        // readAlertFile runs after both maps are created empty, so on any read failure
        // lastActiveAlerts stays empty and the first poll with alerts sends them all as triggers.
        // An IOException, which includes a missing file, leads to writing that empty map to create
        // the file. A ClassNotFoundException is only logged, and nothing is written.
        try {
            readAlertFile();
        } catch (IOException e) {
            logger.warn("Exception raised while reading alert status file, continuing. Attempting to open one.");

            try {
                writeAlertFile();
            } catch (Exception ex) {
                logger.warn("Could not write the alert status file!", ex);
            }

        } catch (ClassNotFoundException e) {
            logger.warn("Exception raised while trying to build alert status object store.", e);
        }
    }

    public List<Integer> getSuppressClearAGIds() {
        return suppressClearAGIds;
    }

    public void setSuppressClearAGIds(List<Integer> suppressClearAGIds) {
        this.suppressClearAGIds = suppressClearAGIds;
    }

    /**
     * Replaces lastActiveAlerts with the map deserialized from the status file, with an unchecked
     * cast; the field is assigned only after readObject succeeds. Try-with-resources closes both
     * streams either way.
     */
    private void readAlertFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(alertStatusFileName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            lastActiveAlerts = (HashMap) ois.readObject();
        }
    }

    /**
     * Overwrites the status file with a Java-serialized lastActiveAlerts. Callers must update
     * lastActiveAlerts before calling, as buildAndSendAlertJSONPayloads does, or the file keeps
     * the older snapshot.
     */
    public void writeAlertFile() throws Exception {
        try (FileOutputStream fos= new FileOutputStream(alertStatusFileName);
             ObjectOutputStream oos= new ObjectOutputStream(fos)) {
            oos.writeObject(lastActiveAlerts);
        }
    }

    /**
     * Wraps an alert as an event: eventId is the alertId as text, the alert goes under alert, and
     * accountGroupId is added unless it is -1. For example, alertId 123 in group 5 sent as a
     * trigger gives eventId "123", eventType ALERT_NOTIFICATION_TRIGGER and accountGroupId 5. A
     * missing alertId throws JSONException to the caller.
     */
    private JSONObject buildAlertWebhook(JSONObject alertEndpointData, String eventType, int accountGroupId) {
        JSONObject eventObj = new JSONObject();

        eventObj.put("eventId", String.valueOf(alertEndpointData.get("alertId").toString()));
        eventObj.put("alert", alertEndpointData);
        eventObj.put("eventType", eventType);

        if (accountGroupId != -1) {
            eventObj.put("accountGroupId", accountGroupId);
        }

        return eventObj;
    }

    /**
     * Copies whitelisted fields from the matching test configuration onto the alert, then mutates
     * and returns that same object. Only Integer and String values are copied, and a String under
     * key type is written as testType after apiPollerUtil.convertTestTypeName. The copied fields
     * are also gathered into a metadata object on the alert. Example: whitelist [testName, type]
     * and test {testId: 42, testName: web, type: X} on an alert with testId 42 adds testName web,
     * testType from converting X, and metadata holding both.
     */
    private JSONObject enrichAlertFromTestMetadata(JSONObject alertObj, int accountGroupId, int testId) {

        if (testConfigurationMap != null) {
            // Every entry is scanned, and a group with no configuration leaves the alert
            // unchanged. A configuration without a test array throws JSONException to the caller.
            for (Map.Entry<Integer, JSONObject> entry: testConfigurationMap.entrySet()) {
                if (entry.getKey().equals(accountGroupId)) {
                    JSONObject testObj = entry.getValue();
                    JSONArray testObjArray = testObj.getJSONArray("test");
                    for (int i = 0; i < testObjArray.length(); i++) {
                        JSONObject metadataObj = testObjArray.getJSONObject(i);
                        if (metadataObj.has("testId")) {
                            // If several entries share the testId, each match writes its fields
                            // again, and the metadata object of the last match is the one left on
                            // the alert.
                            if (metadataObj.getInt("testId") == testId) {
                                Set<String> keys = metadataObj.keySet();
                                JSONObject outgoingMetadataObj = new JSONObject();
                                for (String key: keys) {
                                    if (metadataFieldsForAlerts != null && metadataFieldsForAlerts.contains(key)) {
                                        if (metadataObj.get(key) instanceof Integer) {
                                            alertObj.put(key, metadataObj.getInt(key));
                                            outgoingMetadataObj.put(key, metadataObj.getInt(key));
                                        } else if (metadataObj.get(key) instanceof String) {
                                            if (!key.equals("type")) {
                                                alertObj.put(key, metadataObj.getString(key));
                                                outgoingMetadataObj.put(key, metadataObj.getString(key));
                                            } else {
                                                alertObj.put("testType", apiPollerUtil.convertTestTypeName(metadataObj.getString(key)));
                                                outgoingMetadataObj.put("testType", apiPollerUtil.convertTestTypeName(metadataObj.getString(key)));
                                            }
                                        }
                                    }
                                }

                                alertObj.put("metadata", outgoingMetadataObj);
                            }
                        }
                    }
                }
            }
        } else {
            logger.warn("Test configuration map for alert metadata enrichment was not initialized. Aborting enrichment process.");
        }

        return alertObj;
    }

    /**
     * Looks up the alert's rule with one TEAPI call per alert. When the response has alertRules,
     * it copies the first rule's notifications.email.message into emailMessage. Any failure,
     * including an empty alertRules array or a rule without an email message, is logged, and the
     * alert is returned without emailMessage. An alert without ruleId is returned unchanged.
     */
    private JSONObject enrichAlertFromAlertRuleMetadata(JSONObject alertObj, int accountGroupId) {

        if (alertObj.has("ruleId")) {
            int ruleId = alertObj.getInt("ruleId");

            logger.info("Updating alert rule metadata - calling API.");
            try {
                alertRuleMetadata = teapi.getMetadataForAlertRule(ruleId, accountGroupId);

                if (alertRuleMetadata.has("alertRules")) {
                    JSONArray metadataArray = alertRuleMetadata.getJSONArray("alertRules");
                    JSONObject metadataObject = metadataArray.getJSONObject(0);

                    String messageString = metadataObject.getJSONObject("notifications").getJSONObject("email").getString("message");
                    alertObj.put("emailMessage", messageString);
                }
            } catch (Exception e) {
                logger.warn("Exception raised while trying to retrieve alert rule metadata:", e);
            }

        } else {
            logger.warn("Rule ID was not found for the requested alert. Aborting alert rule metadata enrichment.");
        }

        return alertObj;
    }

    /**
     * Chooses events by how many account-group keys each map has. If only current has groups,
     * everything is triggered; if only last has groups, everything is cleared. If both have
     * groups, alertIds are compared per group; if neither has any, nothing is sent. A group key
     * with an empty list still counts, steering toward the comparison branch. The method only
     * reads the maps; the caller moves current into last afterwards.
     */
    private void sendAlertNotifications() throws IOException {

        logger.info("Checking for updates in alert states...");

        // Triggers use the stored JSON from this poll. As for clears, a failure for one alert is
        // logged and the loop moves on to the next.
        if (lastActiveAlerts.size() == 0 && currentActiveAlerts.size() != 0) {

            for (Map.Entry<Integer, List<String>> integerJSONObjectEntry : currentActiveAlerts.entrySet()) {
                List<String> alertObjsStr = integerJSONObjectEntry.getValue();
                final int accountGroupId = integerJSONObjectEntry.getKey();

                for (String s : alertObjsStr) {
                    try {
                        JSONObject alertJsonToTrigger = new JSONObject(s);

                        logger.debug("TRIGGERING for alert: " + alertJsonToTrigger.get("alertId").toString() + ", account group ID: " + accountGroupId);

                        if (doMetadataEnrichment) {
                            alertJsonToTrigger = enrichAlertFromTestMetadata(alertJsonToTrigger, accountGroupId, alertJsonToTrigger.getInt("testId"));
                            alertJsonToTrigger = enrichAlertFromAlertRuleMetadata(alertJsonToTrigger, accountGroupId);
                        }

                        alertJsonToTrigger = updateAgentListForAlert(alertJsonToTrigger);
                        JSONObject webhook = buildAlertWebhook(alertJsonToTrigger, "ALERT_NOTIFICATION_TRIGGER",  accountGroupId);
                        apiPollerUtil.sendWebhookServerData(webhook);
                    } catch (Exception e) {
                        logger.warn("Exception raised while attempting to send TRIGGER notification:", e);
                    }
                }
            }
        }

        else if (lastActiveAlerts.size() != 0 && currentActiveAlerts.size() == 0 ) {

            for (Map.Entry<Integer, List<String>> integerJSONObjectEntry : lastActiveAlerts.entrySet()) {
                List<String> alertObjsStr = integerJSONObjectEntry.getValue();
                final int accountGroupId = integerJSONObjectEntry.getKey();

                for (String s : alertObjsStr) {
                    JSONObject alertJsonToClear = new JSONObject(s);

                    try {
                        final String alertId = alertJsonToClear.get("alertId").toString();
                        // Clears refetch the alert through apiCallbackService and take the first
                        // element of the response's alert array, so the event carries the fetched
                        // detail rather than the stored copy.
                        alertJsonToClear = apiCallbackService.getAlertDetail(alertId, accountGroupId, teapi).getJSONArray("alert").getJSONObject(0);
                        logger.debug("CLEARING for alert: " + alertJsonToClear.get("alertId").toString() + ", account group ID: " + accountGroupId);

                        if (doMetadataEnrichment) {
                            alertJsonToClear = enrichAlertFromTestMetadata(alertJsonToClear, accountGroupId, alertJsonToClear.getInt("testId"));
                            alertJsonToClear = enrichAlertFromAlertRuleMetadata(alertJsonToClear, accountGroupId);
                        }

                        // Clears get a dateEnd when the fetched alert lacks one, and they skip the
                        // agent hostname update that triggers get.
                        alertJsonToClear = addDateEndForAlert(alertJsonToClear);

                        JSONObject webhook = buildAlertWebhook(alertJsonToClear, "ALERT_NOTIFICATION_CLEAR",  accountGroupId);
                        if (!suppressClearAGIds.contains(accountGroupId)) {
                            apiPollerUtil.sendWebhookServerData(webhook);
                        } else {
                            logger.debug("Skipping alert clear transmission per configuration for account group (id=" + accountGroupId + ")");
                        }
                    } catch (Exception e) {
                        logger.warn("Exception raised while attempting to send CLEAR notification:", e);
                    }
                }

            }
        }
        else if (lastActiveAlerts.size() != 0){
            // Reduces both snapshots to per-group alertId lists. IDs are compared in string form,
            // so a numeric 12 and a text "12" count as the same alert.
            HashMap<Integer, List<String>> prevHashMapAGIds = new HashMap<>();
            for (Map.Entry<Integer, List<String>> integerJSONObjectEntry : lastActiveAlerts.entrySet()) {
                List<String> prevObjsStr = integerJSONObjectEntry.getValue();
                final int accountGroupId = integerJSONObjectEntry.getKey();

                List<String> alertIds = new ArrayList<>();
                for (String s : prevObjsStr) {
                    JSONObject alertObj = new JSONObject(s);
                    alertIds.add(alertObj.get("alertId").toString());
                }
                prevHashMapAGIds.put(accountGroupId, alertIds);
            }

            HashMap<Integer, List<String>> currentHashMapAGIds = new HashMap<>();
            for (Map.Entry<Integer, List<String>> integerJSONObjectEntry : currentActiveAlerts.entrySet()) {
                List<String> currentObjsStr = integerJSONObjectEntry.getValue();
                final int accountGroupId = integerJSONObjectEntry.getKey();

                List<String> alertIds = new ArrayList<>();
                for (String s : currentObjsStr) {
                    JSONObject alertObj = new JSONObject(s);
                    alertIds.add(alertObj.get("alertId").toString());
                }
                currentHashMapAGIds.put(accountGroupId, alertIds);
            }

            logger.debug("Previous alert list: " + prevHashMapAGIds);
            logger.debug("Current alert list: " + currentHashMapAGIds);

            // Clear pass. Example: previous {5: [a, b], 8: [e]} and current {5: [b, c], 7: [d]}
            // clears a, because group 5 no longer lists it. It also clears e, because group 8 is
            // gone entirely. b appears in both and gets no event.
            for (Map.Entry<Integer, List<String>> entry: prevHashMapAGIds.entrySet()) {
                final int accountGroupId = entry.getKey();
                List<String> prevAlertIds = entry.getValue();

                if (currentHashMapAGIds.containsKey(accountGroupId)) {
                    List<String> currentAlertIds = currentHashMapAGIds.get(accountGroupId);

                    // List.contains makes each membership check a linear scan of the current
                    // group's IDs.
                    for (String i: prevAlertIds) {
                        if (!currentAlertIds.contains(i)) {
                            logger.debug("CLEARING for alert: " + i + " in account group " + accountGroupId);

                            try {
                                JSONObject alertJsonToClear = apiCallbackService.getAlertDetail(i, accountGroupId, teapi).getJSONArray("alert").getJSONObject(0);
                                logger.debug("alertJSONto Clear: " + alertJsonToClear);
                                if (alertJsonToClear != null) {
                                    if (doMetadataEnrichment) {
                                        alertJsonToClear = enrichAlertFromTestMetadata(alertJsonToClear, accountGroupId, alertJsonToClear.getInt("testId"));
                                        alertJsonToClear = enrichAlertFromAlertRuleMetadata(alertJsonToClear, accountGroupId);
                                    }

                                    alertJsonToClear = addDateEndForAlert(alertJsonToClear);

                                    JSONObject webhook = buildAlertWebhook(alertJsonToClear, "ALERT_NOTIFICATION_CLEAR", accountGroupId);
                                    if (!suppressClearAGIds.contains(accountGroupId)) {
                                        apiPollerUtil.sendWebhookServerData(webhook);
                                    } else {
                                        logger.debug("Skipping alert clear transmission per configuration for account group (id=" + accountGroupId + ")");
                                    }
                                } else {
                                    logger.debug("Could not find alert JSON - check configuration");
                                }
                            } catch (Exception e) {
                                logger.warn("Exception raised while attempting to send CLEAR notification:", e);
                            }
                        }
                    }
                } else {
                    // The group is absent from the current poll, so every alert it had is cleared.
                    for (String i: prevAlertIds) {
                        logger.debug("CLEARING ALL REMAINING ALERTS (id: " + i + ") in account group " + accountGroupId);
                        try {
                            JSONObject alertJsonToClear = apiCallbackService.getAlertDetail(i, accountGroupId, teapi).getJSONArray("alert").getJSONObject(0);
                            logger.debug("alertJSONto Clear: " + alertJsonToClear);
                            if (alertJsonToClear != null) {
                                if (doMetadataEnrichment) {
                                    alertJsonToClear = enrichAlertFromTestMetadata(alertJsonToClear, accountGroupId, alertJsonToClear.getInt("testId"));
                                    alertJsonToClear = enrichAlertFromAlertRuleMetadata(alertJsonToClear, accountGroupId);
                                }

                                alertJsonToClear = addDateEndForAlert(alertJsonToClear);

                                JSONObject webhook = buildAlertWebhook(alertJsonToClear, "ALERT_NOTIFICATION_CLEAR", accountGroupId);
                                if (!suppressClearAGIds.contains(accountGroupId)) {
                                    apiPollerUtil.sendWebhookServerData(webhook);
                                } else {
                                    logger.debug("Skipping alert clear transmission per configuration for account group (id=" + accountGroupId + ")");
                                }
                            } else {
                                logger.debug("Could not find alert JSON - check configuration");
                            }
                        } catch (Exception e) {
                            logger.warn("Exception raised while attempting to send CLEAR notification:", e);
                        }
                    }
                }
            }

            // Trigger pass. In the example above, c is triggered as new in group 5, and d is
            // triggered because group 7 had no previous entry. Triggers use the alert JSON stored
            // from this poll via getCurrentJSONAlertObj instead of fetching it again.
            for (Map.Entry<Integer, List<String>> entry: currentHashMapAGIds.entrySet()) {
                final int accountGroupId = entry.getKey();
                List<String> currentAlertIds = entry.getValue();

                if (prevHashMapAGIds.containsKey(accountGroupId)) {
                    List<String> prevAlertIds = prevHashMapAGIds.get(accountGroupId);

                    for (String i: currentAlertIds) {
                        if (!prevAlertIds.contains(i)) {
                            logger.debug("TRIGGERING alert id: " + i + " in account group " + accountGroupId);

                            try {
                                logger.debug("payload: Calling getCurrentJSONAlertObj() with accountGroupId: " + accountGroupId + " and alertId: " + i);
                                JSONObject alertJsonToTrigger = getCurrentJSONAlertObj(accountGroupId, i);
                                logger.debug("Alert: Got alertJsonToTrigger to TRIGGER");

                                if (alertJsonToTrigger != null) {
                                    if (doMetadataEnrichment) {
                                        logger.debug("Alert: Entering enrichAlertFromTestMetadata()");
                                        alertJsonToTrigger = enrichAlertFromTestMetadata(alertJsonToTrigger, accountGroupId,
                                                alertJsonToTrigger.getInt("testId"));
                                        logger.debug("Alert: Exiting enrichAlertFromTestMetadata()");

                                        logger.debug("Alert: Entering enrichAlertFromAlertRuleMetadata()");
                                        alertJsonToTrigger = enrichAlertFromAlertRuleMetadata(alertJsonToTrigger, accountGroupId);
                                        logger.debug("Alert: Exiting enrichAlertFromTestMetadata()");
                                    }

                                    logger.debug("Alert: Entering updateAgentListForAlert()");
                                    alertJsonToTrigger = updateAgentListForAlert(alertJsonToTrigger);
                                    logger.debug("Alert: Exiting updateAgentListForAlert()");

                                    logger.debug("Alert: Entering buildAlertWebhook()");
                                    JSONObject webhook = buildAlertWebhook(alertJsonToTrigger, "ALERT_NOTIFICATION_TRIGGER", accountGroupId);
                                    logger.debug("Alert: Exiting buildAlertWebhook()");
                                    logger.debug("Alert: Entering sendWebhookServerData()");
                                    logger.debug("Alert: Sending Webhook Payload to Webhook Server: " + webhook);
                                    // Trigger sending is not filtered by suppressClearAGIds; only
                                    // clears are.
                                    apiPollerUtil.sendWebhookServerData(webhook);
                                    logger.debug("Alert: Exiting sendWebhookServerData()");
                                } else {
                                    logger.debug("Alert: alertJsontToTrigger was NULL, skipping send");
                                }
                            } catch (Exception e) {
                                logger.warn("Exception raised while attempting to send TRIGGER notification:", e);
                            }
                        }
                    }
                } else {
                    // Internal account is NOT in lastActiveAlert but has new active alerts - so trigger all these
                    for (Map.Entry<Integer, List<String>> integerJSONObjectEntry : currentActiveAlerts.entrySet()) {
                        List<String> currentObjsStr = integerJSONObjectEntry.getValue();
                        List<String> alertIds = new ArrayList<>();
                        // Only the entry whose key equals this group yields IDs. Every other entry
                        // leaves alertIds empty, so its inner loop does nothing, and each new
                        // group is triggered once.
                        if (integerJSONObjectEntry.getKey() == accountGroupId) {
                            for (String s : currentObjsStr) {
                                JSONObject alertObj = new JSONObject(s);
                                alertIds.add(alertObj.get("alertId").toString());
                            }
                        }

                        for (String i: alertIds) {
                            logger.debug("TRIGGERING ALL NEW ALERTS (id: " + i + ") in account group " + accountGroupId);
                            try {
                                JSONObject alertJsonToTrigger = getCurrentJSONAlertObj(accountGroupId, i);
                                if (alertJsonToTrigger != null) {
                                    if (doMetadataEnrichment) {
                                        alertJsonToTrigger = enrichAlertFromTestMetadata(alertJsonToTrigger, accountGroupId, alertJsonToTrigger.getInt("testId"));
                                        alertJsonToTrigger = enrichAlertFromAlertRuleMetadata(alertJsonToTrigger, accountGroupId);
                                    }

                                    alertJsonToTrigger = updateAgentListForAlert(alertJsonToTrigger);
                                    JSONObject webhook = buildAlertWebhook(alertJsonToTrigger, "ALERT_NOTIFICATION_TRIGGER", accountGroupId);
                                    apiPollerUtil.sendWebhookServerData(webhook);
                                }
                            } catch (Exception e) {
                                logger.warn("Exception raised while attempting to send TRIGGER notification:", e);
                            }
                        }
                    }

                }

            }
        } else {
            logger.debug("No alerts in previous or current list.");
        }
    }

    /**
     * Scans the previous snapshot's list for the group, parsing each stored string. Returns the
     * first alert whose alertId text equals alertId, or null when none does.
     */
    private JSONObject getPreviousJSONAlertObj(int accountGroupId, String alertId) {
        List<String> jsonObjsStr = lastActiveAlerts.get(accountGroupId);
        for (String s : jsonObjsStr) {
            JSONObject alertObj = new JSONObject(s);
            if (alertId.equals(alertObj.get("alertId").toString())) {
                return alertObj;
            }
        }

        return null;
    }

    /**
     * Same lookup against currentActiveAlerts; the comparison branch uses it to supply the stored
     * JSON for new alerts.
     */
    private JSONObject getCurrentJSONAlertObj(int accountGroupId, String alertId) {
        List<String> jsonObjsStr = currentActiveAlerts.get(accountGroupId);
        for (String s : jsonObjsStr) {
            JSONObject alertObj = new JSONObject(s);
            if (alertId.equals(alertObj.get("alertId").toString())) {
                logger.debug("payload:: getCurrentJSONAlertObj: " + alertObj.get("alertId").toString() + " = " + alertId);
                logger.debug("payload:: getCurrentJSONAlertObj: Returning alertObj = " + alertObj);
                return alertObj;
            }
            logger.debug("payload:: getCurrentJSONAlertObj: " + alertObj.get("alertId").toString() + " != " + alertId + ". Skipping");
        }

        return null;

    }

    /**
     * Drops the group's entry from the previous snapshot; the file does not change until
     * writeAlertFile runs.
     */
    private void removeEmptyAGLastAlertList(int accountGroupId) {
        lastActiveAlerts.remove(accountGroupId);
    }

    /**
     * Stamps the current UTC time in the pattern yyyy-MM-dd HH:mm:ss, on a 24-hour clock with no
     * zone suffix, on an alert that has no dateEnd of its own.
     */
    private JSONObject addDateEndForAlert(JSONObject alertObj) {

        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        if (!alertObj.has("dateEnd")) {
            alertObj.put("dateEnd", utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }

        return alertObj;
    }

    /**
     * When a cluster manager is present, rewrites each entry of the alert's agents array with a
     * hostname and an agentType, both looked up by agentName and agentId. Cloud is used when the
     * manager reports no type. Each agent needs a string agentName and an int agentId, or
     * JSONException is thrown. Without a manager or an agents array, the alert is returned as is.
     */
    private JSONObject updateAgentListForAlert(JSONObject alertObj) {

        if (enterpriseAgentClusterManager != null) {

            if (alertObj.has("agents")) {
                JSONArray updatedAgentArray = new JSONArray();
                JSONArray agentArray = alertObj.getJSONArray("agents");

                for (int i = 0; i < agentArray.length(); i++) {
                    JSONObject agentObj = agentArray.getJSONObject(i);
                    final String hostname = enterpriseAgentClusterManager.getEnterpriseAgentHostname(agentObj.getString("agentName"), agentObj.getInt("agentId"));
                    String agentType = enterpriseAgentClusterManager.getAgentType(agentObj.getString("agentName"), agentObj.getInt("agentId"));
                    // org.json's put with a null value removes the key, so an agent whose hostname
                    // lookup returns null ends up with no hostname field.
                    agentObj.put("hostname", hostname);
                    if (agentType == null) {
                        agentObj.put("agentType", "Cloud");
                    } else {
                        agentObj.put("agentType", agentType);
                    }
                    updatedAgentArray.put(agentObj);
                }
                alertObj.put("agents", updatedAgentArray);
            }
        }

        return alertObj;
    }

    /**
     * True when the latest poll stored a list for the group, even an empty one.
     */
    private boolean isAccountGroupInAlertMap(int accountGroupId) {
        if (currentActiveAlerts.containsKey(accountGroupId)) {
            return true;
        }

        return false;
    }

    /**
     * Entry point for each poll. currentAlertData maps account group ID to a response whose alert
     * array lists that group's active alerts. A group without that array is stored with an empty
     * list, which still counts as a key in sendAlertNotifications.
     */
    public void buildAndSendAlertJSONPayloads(HashMap<Integer, JSONObject> currentAlertData) throws Exception {

        /* Each alert needs to be addressed individually to prevent duplication of events. First we consider example in
         * which we have data left over from a previous run in 'lastActiveAlerts':
         *
         * Case 1. lastActiveAlerts.size() != 0
         *      The contents at this point are as follows:
         *          alertLastStatus[id][0] = { prev_alert_0, prev_alert_1 }
         *          alertLastStatus[id][1] = { prev_alert_0 }
         *          alertLastStatus[id][2] = {}
         *
         *          And the current_alert_list is as follows:
         *          alertStatus[id][0] = { prev_alert_0, new_alert_2 }
         *          alertStatus[id][1] = { prev_alert_1, new_alert_3 }
         *          alertStatus[id][2] = { new_alert_4 }
         *
         *      PROCESSING:
         *      For each entry in our previous status map, find the matching alert in the current alert list.
         *      * If the previous alert does NOT match a current alert, generate a CLEAR event for this alert, as it is
         *      no longer active.
         *      * If the previous -DOES- match a current alert, exclude it from the next list of alerts.
         *
         *      For each entry in our current status map, find the alerts that do NOT match the previous alerts.
         *      * If previous alerts are completely different than in the current list, generate a NEW alert event for
         *      each alert.
         *      * If a current alert does NOT match a previous alert, generate a NEW event for this alert only
         */

        for (Map.Entry<Integer, JSONObject> integerJSONObjectEntry : currentAlertData.entrySet())
        {
            JSONObject alertObj = integerJSONObjectEntry.getValue();
            final int accountGroupId = integerJSONObjectEntry.getKey();
            List<String> jsonObjsStr = new ArrayList<>();

            if (alertObj.has("alert")) {
                // Iterate over the alerts for the given account group and add them in
                JSONArray alertObjArr = alertObj.getJSONArray("alert");
                for (int i = 0; i < alertObjArr.length(); i++) {
                    jsonObjsStr.add(alertObjArr.getJSONObject(i).toString());
                }
            }

            currentActiveAlerts.put(accountGroupId, jsonObjsStr);
        }

        // Notifications must be computed before lastActiveAlerts is replaced, otherwise the
        // comparison would run against this poll's own data. If sendAlertNotifications throws, the
        // snapshot and the file stay as they were, so the next poll compares against the same
        // baseline.
        sendAlertNotifications();
        lastActiveAlerts = HelperClass.cloneMap(currentActiveAlerts);
        // A failed write is logged, not thrown, so the in-memory baseline still advances while the
        // file keeps the older snapshot.
        try {

            writeAlertFile();
        } catch (Exception e) {
            logger.warn("Exception while tyring to write alert status file.", e);
        }
    }

    /**
     * Swaps the map reference that later enrichment reads. Passing null makes
     * enrichAlertFromTestMetadata log a warning and leave alerts unchanged.
     */
    public void setTestConfigurationMap(Map<Integer, JSONObject> testConfigurationMap) {
        logger.info("Updating test metadata map for alert enrichment...");
        this.testConfigurationMap = testConfigurationMap;
    }

}
