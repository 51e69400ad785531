/*
 * Watches agents and cluster members for a lapse in last contact and reports state changes to a
 * webhook server. updateEnterpriseAgentCacheData fills enterpriseAgentAndClusterMap, per account
 * group, with detailed agent records from TEAPI. doEnterpriseAgentsClustersCheck then walks that
 * map and sends plain agents and each cluster member to a parser that compares the reported
 * agentState with enterpriseAgentAlertCache. An Offline agent with no cached alert yields a
 * trigger webhook and a new cache entry, while an Online agent with a cached Offline entry yields
 * a clear webhook that refers to the trigger's eventId and removes the entry. The alert cache and
 * the last check time are Java-serialized to two files, so open alerts survive a restart and are
 * reloaded by the constructor.
 */
package com.solnotia.apipoller;

import com.solnotia.util.misc.HelperClass;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;
import com.solnotia.util.network.TEAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
public class EnterpriseAgentClusterManager {
    /**
     * Path of the Java-serialized alert cache file, read once in the constructor and rewritten
     * after each processed agent that has a lastContact rule.
     */
    private final String enterpriseAgentAlertFilePath;
    private final int enterpriseAgentClusterOfflineMinutes;
    private final Network network;
    private final Logger logger;
    HelperClass helperClass;
    private final String[] enterpriseAgentErrorCodes = {
            "AGENT_VERSION_OUTDATED", "APPLIANCE_VERSION_OUTDATED", "BROWSERBOT_VERSION_OUTDATED", "CLOCK_OFFSET",
            "NAT_TRAVERSAL_ERROR", "OS_END_OF_INSTALLATION_SUPPORT", "OS_END_OF_SUPPORT", "OS_END_OF_LIFE"};
    /**
     * Becomes true only when the constructor reads the timestamp file without error; a freshly
     * created file leaves it false.
     */
    private boolean enterpriseAgentCheckTimestampFileExists = false;

    private int enterpriseAgentClusterMaxUtilLimitPct;
    private int enterpriseAgentCheckIntervalSeconds;
    /**
     * Epoch seconds of the last finished check. It starts at construction time, is replaced by the
     * stored value when the timestamp file reads, and is reset at the end of each completed
     * doEnterpriseAgentsClustersCheck.
     */
    private long lastAgentCheckTimestamp;
    private String targetWebhookServerUrl;
    private String enterpriseAgentCheckTimestampFile;

    private TEAPI teapi;

    /**
     * Open alerts keyed by account group id; each list holds entries per agent name and rule
     * expression that were triggered and not yet cleared. The whole map is replaced when the file
     * is read.
     */
    private HashMap<Integer, List<EnterpriseAgentAlertStatus>> enterpriseAgentAlertCache = null;
    /**
     * Account group id to a JSON array of detailed agent objects; stays null until the first
     * successful API fetch.
     */
    private HashMap<Integer, JSONArray> enterpriseAgentAndClusterMap;
    /**
     * Groups passed to TEAPI on each refresh; a new value takes effect only at the next
     * updateEnterpriseAgentCacheData.
     */
    private int[] accountGroupIds;

    public EnterpriseAgentClusterManager(
            String enterpriseAgentAlertFilePath, int enterpriseAgentClusterOfflineMinutes,
            int enterpriseAgentClusterMaxUtilLimitPct, int agentCheckIntervalSeconds, String targetWebhookServerUrl,
            String enterpriseAgentCheckTimestampFile, TEAPI teapi,
            int[] accountGroupIds) {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.network = new Network();

        // This empty cache is what stays in place when the alert file can't be read.
        this.enterpriseAgentAlertCache = new HashMap<>();
        this.lastAgentCheckTimestamp = System.currentTimeMillis() / 1000L;

        this.enterpriseAgentAlertFilePath = enterpriseAgentAlertFilePath;
        this.enterpriseAgentClusterOfflineMinutes = enterpriseAgentClusterOfflineMinutes;
        this.enterpriseAgentClusterMaxUtilLimitPct = enterpriseAgentClusterMaxUtilLimitPct;
        this.enterpriseAgentCheckIntervalSeconds = agentCheckIntervalSeconds;
        this.targetWebhookServerUrl = targetWebhookServerUrl;
        this.enterpriseAgentCheckTimestampFile = enterpriseAgentCheckTimestampFile;

        this.teapi = teapi;
        this.accountGroupIds = accountGroupIds;

        // The agent map is fetched before either file is read, so teapi and accountGroupIds must
        // already be assigned above this call.
        updateEnterpriseAgentCacheData();

        try {
            // A readable file replaces the empty cache with the alerts still open from an earlier
            // run.
            readEntAgentAlertFile();
        } catch (IOException e) {
            logger.warn("Exception raised while reading enterprise agent alert file, continuing. Attempting to open one.");
            try {
                // An IOException, such as a missing file, writes out the current empty cache so
                // the file exists for later writes.
                writeEntAgentAlertFile();
            } catch (Exception ex) {
                logger.warn("Could not create the enterprise agent alert file on startup!", ex);
            }
        } catch (ClassNotFoundException e) {
            // A file whose classes can't be resolved leaves the empty cache in place, and nothing
            // is rewritten here.
            logger.warn("Exception raised while trying to build enterprise agent JSON alert cache.", e);
        }
        try {
            // On success the stored epoch seconds overwrite the construction-time value set above.
            readEnterpriseAgentCheckTimestampFile();
            enterpriseAgentCheckTimestampFileExists = true;
        } catch (IOException e) {
            logger.warn("Exception raised while reading enterprise agent check timestamp file, continuing. Attempting to open one.");
            try {
                // Creates the file holding the construction-time timestamp.
                writeEnterpriseAgentCheckTimestampFile(this.lastAgentCheckTimestamp);
            } catch (Exception ex) {
                logger.warn("Could not create the enterprise agent check timestamp file on startup!", ex);
            }
        } catch (ClassNotFoundException e) {
            logger.warn("Exception raised while trying to build enterprise agent check timestamp file.", e);
        }
    }

    /**
     * Replaces only the group list; enterpriseAgentAndClusterMap keeps the old groups' data until
     * updateEnterpriseAgentCacheData runs again.
     */
    public void updateAccountGroups(int[] accountGroupIds) {
        this.accountGroupIds = accountGroupIds;
    }

    /**
     * Rebuilds the map in two stages: first a summary list per group from TEAPI, then one detail
     * call per listed agent, whose 'agents' array entries replace the summary object. If the first
     * call throws, the previous map stays and its already detailed entries are looked up again by
     * agentId. A detail call that throws drops only that agent from its group's new array.
     */
    public void updateEnterpriseAgentCacheData() {
        logger.info("Updating enterprise agent status cache data - calling API.");
        try {
            enterpriseAgentAndClusterMap = teapi.getEnterpriseAgentAndClusterData(accountGroupIds);
        } catch (Exception e) {
            logger.warn("Exception raised while trying to retrieve enterprise agent/cluster data:", e);
        }
        HashMap<Integer, JSONArray> detailedEAClusterMap = new HashMap<>();
        // With no previous map and a failed first call, nothing changes and the map stays null.
        if (enterpriseAgentAndClusterMap != null) {
            for (Map.Entry<Integer, JSONArray> entAgentClusterObjEntry : enterpriseAgentAndClusterMap.entrySet()) {
                JSONArray outArray = new JSONArray();
                JSONArray entAgentClusterJSON = entAgentClusterObjEntry.getValue();
                int accountGroupId = entAgentClusterObjEntry.getKey();
                for (int i = 0; i < entAgentClusterJSON.length(); i++) {
                    JSONObject agentObj = entAgentClusterJSON.getJSONObject(i);
                    JSONObject detailedAgentsObj = null;
                    try {
                        // One detail response can hold several objects in 'agents', and each is
                        // appended, so a group's output array can be longer than its summary
                        // array.
                        detailedAgentsObj = teapi.getAgentDetail(agentObj.getInt("agentId"), accountGroupId);
                    } catch (Exception e) {
                        logger.warn("Exception raised while trying to get agent detail for agent: "
                                + agentObj.getString("agentName"));
                    }
                    if (detailedAgentsObj != null && detailedAgentsObj.has("agents")) {
                        for (int j = 0; j < detailedAgentsObj.getJSONArray("agents").length(); j++) {
                            JSONObject detailedAgentObj = detailedAgentsObj.getJSONArray("agents").getJSONObject(j);
                            outArray.put(detailedAgentObj);
                        }
                    }
                }
                detailedEAClusterMap.put(accountGroupId, outArray);
            }
            // The map is swapped in with one assignment after every group is built, so the lookup
            // methods see either the old data or the complete new data.
            enterpriseAgentAndClusterMap = HelperClass.cloneMap(detailedEAClusterMap);
        }
    }

    /**
     * Runs one pass over the cached map without refreshing it, so the map must already be
     * non-null. Plain 'Enterprise' agents are checked directly, while each 'Enterprise Cluster'
     * entry passes its own notificationRules to every one of its members; other agentType values
     * are skipped. An IOException from sending a webhook propagates out and ends the pass before
     * the timestamp is saved.
     */
    public void doEnterpriseAgentsClustersCheck() throws IOException, ParseException {
        for (Map.Entry<Integer, JSONArray> entAgentClusterObjEntry : enterpriseAgentAndClusterMap.entrySet()) {
            JSONArray entAgentCluster = entAgentClusterObjEntry.getValue();
            int accountGroupId = entAgentClusterObjEntry.getKey();
            logger.info("Examining Enterprise Agent/Cluster status for Account Group ID " + accountGroupId + ".");
            for (int i = 0; i < entAgentCluster.length(); i++) {
                JSONObject agentObj = entAgentCluster.getJSONObject(i);
                String agentType = agentObj.getString("agentType");
                if (("Enterprise").equals(agentType)) {
                    parseEnterpriseAgentJSONObject(agentObj, accountGroupId);
                } else if (("Enterprise Cluster").equals(agentType)) {
                    // Stays null when the cluster has no rules; the member parser then logs that
                    // and skips the lastContact checks.
                    JSONArray notificationRulesArr = null;
                    if (agentObj.has("notificationRules")) {
                        notificationRulesArr = agentObj.getJSONArray("notificationRules");
                    }
                    if (agentObj.has("clusterMembers")) {
                        for (int j = 0; j < agentObj.getJSONArray("clusterMembers").length(); j++) {
                            JSONObject clusterMemberJSONObj = agentObj.getJSONArray("clusterMembers").getJSONObject(j);
                            parseEnterpriseClusterMemberJSONObject(clusterMemberJSONObj, agentObj.getString("agentName"),
                                    accountGroupId, notificationRulesArr);
                        }
                    }
                }
            }
        }

        // Stamped only after all groups are processed, so a pass that throws leaves the earlier
        // timestamp in place.
        lastAgentCheckTimestamp = System.currentTimeMillis() / 1000L;
        try {
            writeEnterpriseAgentCheckTimestampFile(lastAgentCheckTimestamp);
        } catch (Exception ex) {
            logger.warn("Could not write to the enterprise agent check timestamp file:", ex);
        }
    }

    /**
     * Rewrites the whole cache each time, because FileOutputStream truncates the file first.
     */
    private void writeEntAgentAlertFile() throws Exception {
        try (FileOutputStream fos = new FileOutputStream(enterpriseAgentAlertFilePath);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(enterpriseAgentAlertCache);
        }
    }

    private void readEntAgentAlertFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(enterpriseAgentAlertFilePath);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // The cast is unchecked: only the HashMap type is verified here, not its keys or list
            // contents.
            enterpriseAgentAlertCache = (HashMap) ois.readObject();
        }
    }

    private void readEnterpriseAgentCheckTimestampFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(enterpriseAgentCheckTimestampFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Unboxes the stored Long; a file holding another type throws ClassCastException at
            // this cast.
            lastAgentCheckTimestamp = (long) ois.readObject();
        }
    }

    /**
     * Serializes lastAgentCheckTimestamp as a boxed Long, the form that
     * readEnterpriseAgentCheckTimestampFile expects.
     */
    private void writeEnterpriseAgentCheckTimestampFile(long timestamp) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(enterpriseAgentCheckTimestampFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(lastAgentCheckTimestamp);
        }
    }

    /**
     * Decides between trigger, clear or no action for one plain agent. Only the first notification
     * rule whose expression contains 'lastContact' counts. Without such a rule, or without a
     * 'lastSeen' field, the agent is ignored and no file is written. The cache picks the branch:
     * with an entry, Offline stays silent and Online after Offline sends a clear; without an
     * entry, Offline sends a trigger and Online does nothing.
     */
    private void parseEnterpriseAgentJSONObject(JSONObject enterpriseAgentJSONObj, int accountGroupId) throws IOException, ParseException {
        String name = enterpriseAgentJSONObj.getString("agentName");
        List<NotificationRule> notificationRules = null;

        if (enterpriseAgentJSONObj.has("notificationRules")) {
            notificationRules = new ArrayList<>();
            for (int i = 0; i < enterpriseAgentJSONObj.getJSONArray("notificationRules").length(); i++) {
                JSONObject notificationObj = enterpriseAgentJSONObj.getJSONArray("notificationRules").getJSONObject(i);
                // Absent keys get defaults: 0 for default and notifyOnClear, -1 for ruleId, and
                // null for expression and ruleName.
                NotificationRule notificationRule = new NotificationRule(
                        notificationObj.optInt("default", 0), notificationObj.optString("expression", null),
                        notificationObj.optString("ruleName", null), notificationObj.optInt("ruleId", -1),
                        notificationObj.optInt("notifyOnClear", 0)
                );
                notificationRules.add(notificationRule);
            }
        }

        if (enterpriseAgentJSONObj.has("errorDetails")) {
        }

        if (enterpriseAgentJSONObj.has("lastSeen")) {
            boolean hasLastContactExpression = false;
            String lastContactExpression = null;
            String lastContactRuleName = null;
            int lastContactAgentRuleId = -1;
            if (notificationRules != null) {
                // The loop breaks at the first match, so later lastContact rules on the same agent
                // are never checked.
                for (NotificationRule notificationRule : notificationRules)
                    if (notificationRule.expression.contains("lastContact")) {
                        hasLastContactExpression = true;
                        lastContactExpression = notificationRule.expression;
                        lastContactRuleName = notificationRule.ruleName;
                        lastContactAgentRuleId = notificationRule.ruleId;
                        break;
                    }
            }

            if (hasLastContactExpression) {
                Date lastSeenDate = HelperClass.convertStringToDate(enterpriseAgentJSONObj.getString("lastSeen"));
                Date now = HelperClass.getCurrentUtcTime();
                // Minutes since the agent was last seen, truncated: lastSeen 10:00:00 and now
                // 10:37:30 give 2,250,000 ms, so diff is 37. This value becomes the clear's
                // metricsAtEnd.
                long diff = ((now.getTime() - lastSeenDate.getTime()) / 1000L / 60L);
                // Flooring each time to whole minutes before subtracting can differ from diff by
                // one: lastSeen 10:00:50 and now 10:01:10 give diff 0 but nowMins minus
                // lastSeenMins 1. Only the log lines use that difference.
                long lastSeenMins = lastSeenDate.getTime() / 1000L / 60L;
                long nowMins = now.getTime() / 1000L / 60L;
                JSONObject webhook = null;

                // The lookup is by agent name and rule expression within this account group, not
                // by agentId.
                EnterpriseAgentAlertStatus enterpriseAgentAlertStatus = queryEACache(
                        enterpriseAgentJSONObj, accountGroupId, lastContactExpression
                );

                if (enterpriseAgentAlertStatus != null) {
                    // *******  Updating Event ********
                    if (("Offline").equals(enterpriseAgentJSONObj.getString("agentState"))
                            && (enterpriseAgentAlertStatus.eaStatus.equals("Offline"))) {
                        logger.info("Enterprise Agent alert already triggered for " + name + ". " + name +
                                " is still offline. Last seen " + (nowMins - lastSeenMins) + " minutes ago;");
                    }
                    // ******* Sending Clear *******
                    else if (("Online").equals(enterpriseAgentJSONObj.getString("agentState"))
                            && enterpriseAgentAlertStatus.eaStatus.equals("Offline")) {
                        logger.info("Enterprise Agent " + name + " detected as back online. Sending clear notification.");
                        webhook = buildAgentAlertClear(
                                enterpriseAgentJSONObj, lastContactExpression, lastContactRuleName, accountGroupId,
                                enterpriseAgentAlertStatus, diff, lastContactAgentRuleId
                        );
                        // The entry is removed before the state update that follows, so after a
                        // clear that update finds no matching entry and only stores the list back.
                        removeFromEACache(enterpriseAgentJSONObj, accountGroupId, lastContactExpression);
                    }
                    // ******* Updating cache entry states *********
                    updateEACacheEntryState(enterpriseAgentJSONObj, accountGroupId, lastContactExpression);
                }
                // *******  Sending Trigger ********
                else if (("Offline").equals(enterpriseAgentJSONObj.getString("agentState"))) {
                    logger.info("Enterprise Agent " + name + " is reported as OFFLINE. Last seen " +
                            (nowMins - lastSeenMins) + " minutes ago." +
                            "No record of triggered alert - sending trigger.");
                    // The trigger's eventId is built from the current epoch second, the group and
                    // the name, and is stored in the cache so a later clear can quote it.
                    webhook = buildAgentAlertTrigger(
                            enterpriseAgentJSONObj, lastContactExpression, lastContactRuleName, accountGroupId,
                            lastContactAgentRuleId
                    );
                    // createEACacheEntry reads eaStatus from the webhook, so it must run before
                    // sendWebhook removes that key.
                    createEACacheEntry(webhook, accountGroupId);
                }

                if (webhook != null) {
                    // A send failure throws out of this method before the file write below,
                    // leaving the in-memory cache ahead of the file.
                    sendWebhook(webhook);
                }

                try {
                    // Written after every agent with a lastContact rule, changed or not, so the
                    // file follows the in-memory cache.
                    writeEntAgentAlertFile();
                } catch (Exception e) {
                    logger.warn("Could not write the enterprise agent alert file:", e);
                }
            }
        }
    }


    /**
     * Makes the same decision as the plain-agent path for one cluster member. The name comes from
     * 'name', the rules come from the enclosing cluster, and clusterName appears only in log
     * lines. Unlike the plain-agent path, this one also logs an Online member with no cached alert
     * and a member without a lastContact rule.
     */
    private void parseEnterpriseClusterMemberJSONObject(
            JSONObject enterpriseClusterJSONObj, String clusterName, int accountGroupId, JSONArray notificationRulesArr
    ) throws IOException, ParseException {
        String name = enterpriseClusterJSONObj.getString("name");
        List<NotificationRule> notificationRules = null;

        if (notificationRulesArr != null) {
            notificationRules = new ArrayList<>();
            for (int i = 0; i < notificationRulesArr.length(); i++) {
                JSONObject notificationObj = notificationRulesArr.getJSONObject(i);
                NotificationRule notificationRule = new NotificationRule(
                        notificationObj.optInt("default", 0), notificationObj.optString("expression", null),
                        notificationObj.optString("ruleName", null), notificationObj.optInt("ruleId", -1),
                        notificationObj.optInt("notifyOnClear", 0)
                );
                notificationRules.add(notificationRule);
            }
        } else {
            logger.info("No notification rules present for cluster " + clusterName + ".");
        }

        if (enterpriseClusterJSONObj.has("errorDetails")) {
        }

        if (enterpriseClusterJSONObj.has("lastSeen")) {
            boolean hasLastContactExpression = false;
            String lastContactExpression = null;
            String lastContactRuleName = null;
            int lastContactAgentRuleId = -1;
            if (notificationRules != null) {
                for (NotificationRule notificationRule : notificationRules)
                    if (notificationRule.expression.contains("lastContact")) {
                        hasLastContactExpression = true;
                        lastContactExpression = notificationRule.expression;
                        lastContactRuleName = notificationRule.ruleName;
                        lastContactAgentRuleId = notificationRule.ruleId;
                        break;
                    }
            }

            if (hasLastContactExpression) {
                Date lastSeenDate = HelperClass.convertStringToDate(enterpriseClusterJSONObj.getString("lastSeen"));
                Date now = HelperClass.getCurrentUtcTime();
                // Same truncated minute count as for plain agents; it feeds metricsAtEnd if a
                // clear is sent.
                long diff = ((now.getTime() - lastSeenDate.getTime()) / 1000L / 60L);
                long lastSeenMins = lastSeenDate.getTime() / 1000L / 60L;
                long nowMins = now.getTime() / 1000L / 60L;
                JSONObject webhook = null;

                EnterpriseAgentAlertStatus enterpriseAgentAlertStatus = queryEACache(
                        enterpriseClusterJSONObj, accountGroupId, lastContactExpression
                );

                if (enterpriseAgentAlertStatus != null) {
                    // *******  Updating Event ********
                    if (("Offline").equals(enterpriseClusterJSONObj.getString("agentState"))
                            && (enterpriseAgentAlertStatus.eaStatus.equals("Offline"))) {
                        // Already alerted on this agent
                        logger.info("Enterprise Agent (Cluster member) alert already triggered for " + name + ". " + name +
                                " is still offline. Last seen " + (nowMins - lastSeenMins) + " minutes ago.");
                    }
                    // ******* Sending Clear *******
                    else if (("Online").equals(enterpriseClusterJSONObj.getString("agentState"))
                            && (enterpriseAgentAlertStatus.eaStatus.equals("Offline"))) {
                        logger.debug("Enterprise Agent (Cluster) " + name + " detected as back online. Sending clear.");
                        webhook = buildAgentAlertClear(
                                enterpriseClusterJSONObj, lastContactExpression, lastContactRuleName, accountGroupId,
                                enterpriseAgentAlertStatus, diff, lastContactAgentRuleId
                        );
                        // Removed before the state update, so after a clear that update matches
                        // nothing.
                        removeFromEACache(enterpriseClusterJSONObj, accountGroupId, lastContactExpression);
                    }
                    // ******* Updating cache entry state *********
                    updateEACacheEntryState(enterpriseClusterJSONObj, accountGroupId, lastContactExpression);
                }
                // *******  Sending Trigger ********
                else if (("Offline").equals(enterpriseClusterJSONObj.getString("agentState"))) {
                    // Offline member without an active known offline alert - trigger
                    logger.info("Enterprise Agent (Cluster) " + name + " is reported as OFFLINE. Last seen " +
                            (nowMins - lastSeenMins) +
                            " minutes ago. No record of triggered alert - sending trigger.");
                    webhook = buildAgentAlertTrigger(
                            enterpriseClusterJSONObj, lastContactExpression, lastContactRuleName, accountGroupId,
                            lastContactAgentRuleId
                    );
                    // Cached before sending, while the webhook still carries eaStatus.
                    createEACacheEntry(webhook, accountGroupId);
                }
                // *******  Online agent with no active alert ********
                else if (("Online").equals(enterpriseClusterJSONObj.getString("agentState"))) {
                    // Online with no record of having an active offline alert
                    logger.info("Enterprise Agent (Cluster) " + name + " is reported as ONLINE.");
                }

                if (webhook != null) {
                    sendWebhook(webhook);
                }

                try {
                    // Persisted for every member with a lastContact rule, whether or not the cache
                    // changed.
                    writeEntAgentAlertFile();
                } catch (Exception e) {
                    logger.warn("Could not write the enterprise agent alert file:", e);
                }
            } else {
                logger.info("No last contact checks for Enterprise Cluster member " + name + ".");
            }
        }
    }

    /**
     * Returns the last matching entry, because the loop never stops at the first one. Matching
     * uses the exact name plus a substring test, so a stored expression that merely contains
     * ruleExpression also matches. Returns null when the cache, the group's list or any match is
     * absent.
     */
    private EnterpriseAgentAlertStatus queryEACache(JSONObject agentStatusData, int accountGroupId, String ruleExpression) {
        EnterpriseAgentAlertStatus ea = null;
        if (enterpriseAgentAlertCache != null) {
            List<EnterpriseAgentAlertStatus> alertObjArr = enterpriseAgentAlertCache.get(accountGroupId);
            if (alertObjArr != null) {
                String name;
                // Plain agents carry 'agentName'; cluster members fall back to 'name'.
                if (agentStatusData.has("agentName")) {
                    name = agentStatusData.getString("agentName");
                } else {
                    name = agentStatusData.getString("name");
                }
                for (EnterpriseAgentAlertStatus alertObj : alertObjArr) {
                    if (alertObj.agentName.equals(name) && alertObj.ruleExpression.contains(ruleExpression)) {
                        ea = alertObj;
                    }
                }
            }
        }
        return ea;
    }

    /**
     * Copies the trigger's fields out of the webhook's agentAlert object into a new cache entry.
     * hostname defaults to n/a; every other field is read with getString or getInt, which throw
     * JSONException when the key is missing.
     */
    private void createEACacheEntry(JSONObject alert, int accountGroupId) {

        // A group with no list yet gets a fresh one, stored back by the put at the end.
        List<EnterpriseAgentAlertStatus> alertObjArr = enterpriseAgentAlertCache.get(accountGroupId);
        if (alertObjArr == null) {
            alertObjArr = new ArrayList<>();
        }
        String hostname = "n/a";
        if (alert.getJSONObject("agentAlert").has("hostname")) {
            hostname = alert.getJSONObject("agentAlert").getString("hostname");
        }
        JSONArray notificationRules = null;
        // Webhooks from buildAgentAlertTrigger carry no notificationRules key, so entries made
        // from them keep null here.
        if (alert.has("notificationRules")) {
            notificationRules = alert.getJSONArray("notificationRules");
        }
        EnterpriseAgentAlertStatus ea = new EnterpriseAgentAlertStatus(
                alert.getString("eventId"),
                alert.getJSONObject("agentAlert").getInt("agentId"),
                hostname,
                alert.getJSONObject("agentAlert").getString("agentName"),
                alert.getJSONObject("agentAlert").getString("ipAddress"),
                alert.getJSONObject("agentAlert").getString("ruleExpression"),
                alert.getJSONObject("agentAlert").getString("ruleName"),
                alert.getJSONObject("agentAlert").getString("dateStart"),
                alert.getJSONObject("agentAlert").getString("metricsAtStart"),
                alert.getString("eaStatus"),
                notificationRules
        );
        alertObjArr.add(ea);
        enterpriseAgentAlertCache.put(accountGroupId, alertObjArr);
    }

    /**
     * Writes the current agentState into every matching entry. The list copy shares entry objects
     * with the original, so the field change shows through both, and set(i, ...) puts the same
     * object back. The copy then replaces the group's list. A list must already exist for the
     * group, because copying a null list throws; callers only get here after queryEACache found an
     * entry.
     */
    private void updateEACacheEntryState(JSONObject agentStatusData, int accountGroupId, String ruleExpression) {
        List<EnterpriseAgentAlertStatus> alertObjArr = enterpriseAgentAlertCache.get(accountGroupId);
        List<EnterpriseAgentAlertStatus> tmpObjArr = new ArrayList<>(alertObjArr);
        String name;
        if (agentStatusData.has("agentName")) {
            name = agentStatusData.getString("agentName");
        } else {
            name = agentStatusData.getString("name");
        }
        for (int i = 0; i < alertObjArr.size(); i++) {
            EnterpriseAgentAlertStatus alertObj = alertObjArr.get(i);
            if (alertObj.agentName.equals(name) && alertObj.ruleExpression.contains(ruleExpression)) {
                alertObj.eaStatus = agentStatusData.getString(("agentState"));
                tmpObjArr.set(i, alertObj);
            }
        }
        enterpriseAgentAlertCache.put(accountGroupId, tmpObjArr);
    }

    /**
     * Drops every entry matching both name and expression. Iterating the original while removing
     * from a copy avoids shifting indexes and ConcurrentModificationException. remove(Object)
     * compares by identity here, since EnterpriseAgentAlertStatus defines no equals.
     */
    private void removeFromEACache(JSONObject agentStatusData, int accountGroupId, String ruleExpression) {
        List<EnterpriseAgentAlertStatus> alertObjArr = enterpriseAgentAlertCache.get(accountGroupId);
        List<EnterpriseAgentAlertStatus> tmpObjArr = new ArrayList<>(alertObjArr);
        String name;
        if (agentStatusData.has("agentName")) {
            name = agentStatusData.getString("agentName");
        } else {
            name = agentStatusData.getString("name");
        }
        for (int i = 0; i < alertObjArr.size(); i++) {
            EnterpriseAgentAlertStatus ea = alertObjArr.get(i);
            if (ea.ruleExpression.contains(ruleExpression) && ea.agentName.equals(name)) {
                tmpObjArr.remove(ea);
            }
        }
        enterpriseAgentAlertCache.put(accountGroupId, tmpObjArr);
    }

    /**
     * Builds the trigger payload. eventId and alertId share one value made of epoch seconds, group
     * and name: epoch second 1000, group 12 and name edge1 give 1000_12_edge1. eaStatus exists
     * only for the cache and is stripped in sendWebhook. A cluster member's memberId is sent under
     * the agentId key.
     */
    private JSONObject buildAgentAlertTrigger(
            JSONObject agentStatusData, String ruleExpression, String ruleName, int accountGroupId, int agentRuleId
    ) {
        JSONObject webhook = new JSONObject();

        // *** Build Webhook JSON ***
        long timestamp = Instant.now().getEpochSecond();
        // dateStart uses the host's default time zone; uuuu formats the proleptic year.
        String strTimestamp = ZonedDateTime.now(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"));
        String eventType = "AGENT_ALERT_NOTIFICATION_TRIGGER";
        String name;
        if (agentStatusData.has("agentName")) {
            name = agentStatusData.getString("agentName");
        } else {
            name = agentStatusData.getString("name");
        }

        webhook.put("eventType", eventType);
        webhook.put("eventId", timestamp + "_" + accountGroupId + "_" + name);
        webhook.put("eaStatus", agentStatusData.getString("agentState"));

        JSONObject agentAlertJSONObj = new JSONObject();

        agentAlertJSONObj.put("ruleId", agentRuleId);
        agentAlertJSONObj.put("agentName", name);
        agentAlertJSONObj.put("alertId", timestamp + "_" + accountGroupId + "_" + name);
        if (agentStatusData.has("agentId")) {
            agentAlertJSONObj.put("agentId", agentStatusData.getInt("agentId"));
        } else {
            agentAlertJSONObj.put("agentId", agentStatusData.getInt("memberId"));
        }

        if (agentStatusData.has("hostname")) {
            agentAlertJSONObj.put("hostname", agentStatusData.getString("hostname"));
        }
        agentAlertJSONObj.put("active", 1);
        agentAlertJSONObj.put("ruleExpression", ruleExpression);
        agentAlertJSONObj.put("ruleName", ruleName);
        agentAlertJSONObj.put("dateStart", strTimestamp);
        // The whole ipAddresses array is stored as its JSON text; getJSONArray throws if the key
        // is absent.
        agentAlertJSONObj.put("ipAddress", agentStatusData.getJSONArray("ipAddresses").toString());
        if (ruleExpression.contains("lastContact")) {
            // Each run of digits overwrites metricsAtStart, so the last number in the expression
            // wins: an expression ending in '> 30' yields 'Last Contact: 30 minutes ago'. If there
            // are no digits, the key is never set.
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(ruleExpression);// get a matcher object
            while (m.find()) {
                agentAlertJSONObj.put("metricsAtStart", "Last Contact: " + m.group() + " minutes ago");
            }
        }

        webhook.put("agentAlert", agentAlertJSONObj);
        return webhook;
    }

    /**
     * Builds the clear payload from the cached trigger. eventId, alertId, rule expression, rule
     * name, dateStart and metricsAtStart come from ea, so the receiver can pair the clear with its
     * trigger; only dateEnd and metricsAtEnd are new. Unlike the trigger, a cluster member's id
     * goes out under memberId.
     */
    private JSONObject buildAgentAlertClear(
            JSONObject agentStatusData, String ruleExpression, String ruleName, int accountGroupId,
            EnterpriseAgentAlertStatus ea, long diff, int agentRuleId
    ) {
        JSONObject webhook = new JSONObject();

        // *** Build Webhook JSON ***
        long timestamp = Instant.now().getEpochSecond();
        String strTimestamp = ZonedDateTime.now(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"));
        String eventType = "AGENT_ALERT_NOTIFICATION_CLEAR";
        String name;
        if (agentStatusData.has("agentName")) {
            name = agentStatusData.getString("agentName");
        } else {
            name = agentStatusData.getString("name");
        }
        webhook.put("eventType", eventType);
        webhook.put("eventId", ea.eventId);

        JSONObject agentAlertJSONObj = new JSONObject();

        agentAlertJSONObj.put("ruleId", agentRuleId);
        agentAlertJSONObj.put("agentName", name);
        // The trigger's alertId, which is also its eventId.
        agentAlertJSONObj.put("alertId", ea.eventId);
        if (agentStatusData.has("agentId")) {
            agentAlertJSONObj.put("agentId", agentStatusData.getInt("agentId"));
        } else {
            agentAlertJSONObj.put("memberId", agentStatusData.getInt("memberId"));
        }

        if (agentStatusData.has("hostname")) {
            agentAlertJSONObj.put("hostname", agentStatusData.getString("hostname"));
        }

        agentAlertJSONObj.put("active", 0);
        agentAlertJSONObj.put("ruleExpression", ea.ruleExpression);
        agentAlertJSONObj.put("ruleName", ea.ruleName);
        agentAlertJSONObj.put("dateStart", ea.dateStart);
        agentAlertJSONObj.put("dateEnd", strTimestamp);
        agentAlertJSONObj.put("metricsAtStart", ea.metricsAtStart);
        // diff is the truncated number of minutes since lastSeen, computed by the caller.
        agentAlertJSONObj.put("metricsAtEnd", "Last Contact: " + diff + " minutes ago");
        webhook.put("agentAlert", agentAlertJSONObj);
        return webhook;
    }

    /**
     * Searches every group's detailed agents for a plain Enterprise agent that matches both name
     * and id and has a hostname. It returns the first hit in HashMap iteration order, or null, and
     * needs the map to be populated.
     */
    public String getEnterpriseAgentHostname(String enterpriseAgentName, int agentId) {
        for (Map.Entry<Integer, JSONArray> entAgentClusterObjEntry : enterpriseAgentAndClusterMap.entrySet()) {
            JSONArray entAgentCluster = entAgentClusterObjEntry.getValue();
            for (int i = 0; i < entAgentCluster.length(); i++) {
                JSONObject entAgentObj = entAgentCluster.getJSONObject(i);
                if (entAgentObj.has("agentType") && entAgentObj.getString("agentType").equals("Enterprise")
                        && entAgentObj.getString("agentName").equals(enterpriseAgentName)
                        && entAgentObj.getInt("agentId") == agentId
                        && entAgentObj.has("hostname")) {
                    return entAgentObj.getString("hostname");
                }
            }
        }
        return null;
    }

    /**
     * Like getEnterpriseAgentHostname, but matches any agentType and needs no hostname; getString
     * or getInt throw if a typed entry lacks agentName or agentId.
     */
    public String getAgentType(String enterpriseAgentName, int agentId) {
        for (Map.Entry<Integer, JSONArray> entAgentClusterObjEntry : enterpriseAgentAndClusterMap.entrySet()) {
            JSONArray entAgentCluster = entAgentClusterObjEntry.getValue();
            for (int i = 0; i < entAgentCluster.length(); i++) {
                JSONObject entAgentObj = entAgentCluster.getJSONObject(i);
                if (entAgentObj.has("agentType") && entAgentObj.getString("agentName").equals(enterpriseAgentName)
                        && entAgentObj.getInt("agentId") == agentId) {
                    return entAgentObj.getString("agentType");
                }
            }
        }
        return null;
    }

    /**
     * Mutates the passed object by removing eaStatus for good before the POST. The response code
     * is only logged: a non-200 answer neither throws nor retries, and any error detail JSON is
     * pretty-printed with an indent of 4.
     */
    private void sendWebhook(JSONObject webhook) throws IOException {
        // Removing internal API Poller data not intended for transmitting over webhook alerts
        webhook.remove("eaStatus");

        HttpResponseInfo httpResponseInfo = network.transmitData
                (targetWebhookServerUrl, null, null, null, null,
                        webhook, "POST", false
                );
        int httpResponseCode = httpResponseInfo.getHttpResponseCode();
        if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
            logger.warn("Error details from " + targetWebhookServerUrl +
                    ": " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
        }
        if (httpResponseCode == 200) {
            logger.info("API Poller received HTTP 200 OK from webhook server. Webhook sent.");
        } else {
            logger.info("API Poller received HTTP " + httpResponseCode);
        }
    }

    /**
     * One open alert as held in the cache and the alert file. eaStatus is the last agentState seen
     * for it and decides between a silent repeat and a clear; eventId ties the later clear to its
     * trigger.
     */
    static class EnterpriseAgentAlertStatus implements Serializable {
        String eaStatus;
        String eventId;
        int agentId;
        String hostname;
        String agentName;
        String ipAddress;
        String ruleExpression;
        String ruleName;
        String dateStart;
        String metricsAtStart;
        String metricsAtEnd;
        JSONArray notificationRules;

        public EnterpriseAgentAlertStatus(
                String eventId, int agentId, String hostname, String agentName,
                String ipAddress, String ruleExpression, String ruleName, String dateStart,
                String metricsAtStart,
                String eaStatus, JSONArray notificationRules
        ) {
            this.eventId = eventId;
            this.agentId = agentId;
            this.hostname = hostname;
            this.agentName = agentName;
            this.ipAddress = ipAddress;
            this.ruleExpression = ruleExpression;
            this.ruleName = ruleName;
            this.dateStart = dateStart;
            this.metricsAtStart = metricsAtStart;
            this.eaStatus = eaStatus;
            this.notificationRules = notificationRules;
        }

    }

    /**
     * A parsed notification rule; in the checks here only expression, ruleName and ruleId are
     * read.
     */
    static class NotificationRule implements Serializable {
        int defaultRule;
        String expression;
        String ruleName;
        int ruleId;
        int notifyOnClear;

        public NotificationRule(int defaultRule, String expression, String ruleName, int ruleId, int notifyOnClear) {
            this.defaultRule = defaultRule;
            this.expression = expression;
            this.ruleName = ruleName;
            this.ruleId = ruleId;
            this.notifyOnClear = notifyOnClear;
        }
    }

}
