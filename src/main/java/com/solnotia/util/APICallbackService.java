/*
 * Turns test-result JSON fetched through a TEAPI instance into a JSON array of per-round webhook
 * objects, and also offers lookups for DNS server names, agent addresses, test metadata and alert
 * detail. getTestMetricDataJsonObjs drives the flow: it reads measurement flags from the test
 * object, pulls network, path-visualization and BGP data up front, then fetches the metrics for
 * the test's type and groups everything by roundId through splitMetrics and getRoundIds. With
 * network measurements on, several test types keep only rounds found in every data set they need.
 * Detailed path-visualization requests run on a per-call thread pool and fill arrays already
 * placed inside the webhooks, so the result is complete only after the method's final wait for the
 * pool to terminate.
 */
package com.solnotia.util;

import com.solnotia.util.network.TEAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose only field is the logger; all per-request state, including the thread
 * pool, lives in locals of each call, and the TEAPI client is passed in on every call rather than
 * stored.
 */
@Component
public class APICallbackService {

    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Subtract number of seconds from alert start time.
     *
     * We determine the start time of the metric data range by subtracting
     * the test timeframe (number of seconds) from the alert start time.
     */
    private String calculateMetricStartRange(String alertStartTime, int timeframe)  {

        // A new formatter is built on every call because SimpleDateFormat keeps mutable state
        // while parsing and formatting. Parsing and output both use UTC, so the string is read and
        // written in the same zone with no daylight-saving shifts.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fromDate = null;
        try {
            Date toDate = ft.parse(alertStartTime);
            // Milliseconds are divided down to whole seconds, the timeframe is subtracted, and the
            // multiply by 1000L keeps the arithmetic in long. Example: an input reading 12:10:00
            // with timeframe 600 gives 12:00:00, while 00:05:00 with 600 rolls back to 23:55:00 of
            // the previous day. A negative timeframe moves the time forward instead.
            long fromDateUnixTime = ((toDate.getTime()/1000) - timeframe);
            fromDate = new java.util.Date(fromDateUnixTime*1000L);
        } catch (ParseException e) {
            // A parse failure only prints the stack trace and falls through to the return with
            // fromDate still null.
            e.printStackTrace();
        }
        return ft.format(fromDate);

    }

    /**
     * Add number of seconds to alert start time.
     *
     * We determine the end time of the metric data range by adding
     * the given number of seconds to the alert start time.
     */
    private String calculateMetricEndRange(String alertStartTime, int timeframe)  {

        // Same steps as calculateMetricStartRange, with the single difference that the timeframe
        // is added rather than subtracted.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fromDate = null;
        try {
            Date toDate = ft.parse(alertStartTime);
            // Example: 12:10:00 plus timeframe 600 gives 12:20:00, and 23:55:00 plus 600 crosses
            // into the next day at 00:05:00. Dividing to seconds drops milliseconds, which the
            // pattern cannot carry anyway.
            long fromDateUnixTime = ((toDate.getTime()/1000) + timeframe);
            fromDate = new java.util.Date(fromDateUnixTime*1000L);
        } catch (ParseException e) {
            // As in the start-range method, the catch only prints the stack trace and leaves
            // fromDate null.
            e.printStackTrace();
        }
        return ft.format(fromDate);

    }

    /**
     * Access 'roundId' from within the 'testRounds' array json object.
     *
     * @param data the testRounds JSON object with the roundId value.
     * @param layer the network layer from which we can access testRounds data: net, dns, web, voice etc.
     * @param metricType the metric type from which we can access testRounds data: metrics, pathVis, trace, etc.
     * @return an ArrayList of 'roundId' values
     */
    private List<Integer> getRoundIds(JSONObject data, String layer, String metricType) {

        // The list keeps first-seen order and skips repeats with a linear contains scan. Example:
        // metrics carrying roundIds 100, 100 and 200 give [100, 200].
        List<Integer> idList = new ArrayList<>();
        // getJSONArray throws JSONException when data has no testRounds key; splitMetrics, by
        // contrast, checks for that key first and returns null.
        for (int i = 0; i < data.getJSONArray("testRounds").length(); i++) {
            JSONObject testRound = data.getJSONArray("testRounds").getJSONObject(i);
            // A round without the layer is skipped, but once the layer exists its metricType array
            // must exist too, or getJSONArray throws.
            if (testRound.has(layer)) {
                for (int j = 0; j < testRound.getJSONObject(layer).getJSONArray(metricType).length(); j++) {
                    if (testRound.has(layer)) {
                        JSONObject metric = testRound.getJSONObject(layer).getJSONArray(metricType).getJSONObject(j);
                        // getInt throws JSONException if a metric lacks roundId; the value is read
                        // once for the duplicate check and again to add it.
                        if (!idList.contains(metric.getInt("roundId"))) {
                            idList.add(metric.getInt("roundId"));
                        }
                    }
                } // for j...
            }
        } // for i...

        return idList;
    }

    /**
     * Groups every metric object found under layer.metricType in every test round by its roundId,
     * so a caller can fetch all agents' results for one round with a single get. Returns null when
     * data has no testRounds key and an empty map when no round carries both keys. HashMap
     * iteration order is unspecified, so callers looping over entrySet emit rounds in no fixed
     * order. Example: metrics (roundId 100, agent A), (100, B) and (200, A) spread over rounds
     * give {100: [A, B], 200: [A]}.
     */
    private HashMap<Integer,List<JSONObject>> splitMetrics(JSONObject data, String layer, String metricType) {

        HashMap<Integer,List<JSONObject>> metricMap = null;

        if (data.has("testRounds")) {
            metricMap = new HashMap<Integer, List<JSONObject>>();
            for (int i = 0; i < data.getJSONArray("testRounds").length(); i++) {
                JSONObject testRoundObj = data.getJSONArray("testRounds").getJSONObject(i);
                // Both keys are checked here, so for the same arguments this method tolerates
                // rounds that would make getRoundIds throw.
                if (testRoundObj.has(layer) && testRoundObj.getJSONObject(layer).has(metricType)) {
                    for (int j = 0; j < testRoundObj.getJSONObject(layer).getJSONArray(metricType).length(); j++) {
                        JSONObject metricRoundObj = testRoundObj.getJSONObject(layer).getJSONArray(metricType).getJSONObject(j);
                        // The first sight of a roundId creates its list; later metrics with that
                        // roundId, even from a different test round, append to the same list.
                        if (!metricMap.containsKey(metricRoundObj.getInt("roundId"))) {
                            metricMap.put(metricRoundObj.getInt("roundId"), new ArrayList<>());
                        }
                        metricMap.get(metricRoundObj.getInt("roundId")).add(metricRoundObj);
                    }
                }
            }
        }
        return metricMap;
    }

    /**
     * Return JSONArray of all the webhook-formatted Test Metrics JSONObjects.
     * Depending on the test-type, return different metric combinations.
     */
    public JSONArray getTestMetricDataJsonObjs(int testId,
                                               String testName,
                                               String window,
                                               String testType,
                                               TEAPI teapi,
                                               int accountGroupId,
                                               JSONObject testObj,
                                               String accountGroupName,
                                               Boolean getWebTransactionDetail,
                                               boolean getDetailedPathVisualizationData,
                                               boolean getNormalPathVisualizationData,
                                               int maxNumAPIFetchThreads) {

        // Builds one webhook JSONObject per measurement round and picks its sections by testType.
        // The work runs in four stages that must stay in this order: reading measurement flags,
        // pre-fetching network and BGP data, the per-type switch that assembles webhooks and
        // queues detailed path-visualization fetches, and finally the pool shutdown and wait. A
        // testType matching no case produces an empty array. Each call creates and shuts down its
        // own pool of maxNumAPIFetchThreads threads.
        JSONArray testMetricDataJsonArray = new JSONArray();
        logger.info("Building test objects with metadata and metric data for test: "
                + testName
                + " (type: "
                + testType
                + ") in account group: "
                + accountGroupName
                + " aid: "
                + accountGroupId
        );

        // Agent to Agent tests require multiple API calls and combining outputs across the layers.

        // Per-direction metrics
        HashMap<Integer, List<JSONObject>> fromTargetNetworkMetricRoundIdMap = null;
        // These per-direction maps stay null unless the agent-to-agent branch below fetches that
        // direction. The switch tests each one for null, and a null direction ends up absent from
        // the webhook because org.json's put removes a key when given a null value.
        HashMap<Integer, List<JSONObject>> toTargetNetworkMetricRoundIdMap = null;
        HashMap<Integer, List<JSONObject>> bidirectionalNetworkMetricRoundIdMap = null;
        HashMap<Integer, List<JSONObject>> fromTargetPathVisualizationRoundIdMap = null;
        HashMap<Integer, List<JSONObject>> toTargetPathVisualizationRoundIdMap = null;
        HashMap<Integer, List<JSONObject>> bidirectionalPathVisualizationRoundIdMap = null;

        // Each flag becomes true only when the test object carries the field with the integer
        // value 1; a missing field or any other number leaves it false.
        boolean hasNetworkMeasurements = false;
        boolean hasBGPMeasurements = false;

        // These will be used in some tests to identify roundId values for queries into basic calls.
        // Used in agent-to-server
        HashMap<Integer,List<JSONObject>> networkMetricRoundIdMap = null;
        // These two maps, together with e2eIdList and pvIdList, are filled only by the
        // non-agent-to-agent branch below. The per-type cases read them only when
        // hasNetworkMeasurements is true, and that flag with any type other than agent-to-agent
        // always routes through that branch, so they are set whenever they are read.
        HashMap<Integer,List<JSONObject>> pathVisualizationRoundIdMap = null;
        // Read only under hasBGPMeasurements, which is also the condition that fills it during
        // pre-fetch; the bgp case assigns it on its own.
        HashMap<Integer, List<JSONObject>> bgpMetricRoundIdMap = null;
        // Assigned only inside the dns-server case.
        HashMap<Integer, List<JSONObject>> dnsServerMetricRoundIdMap = null;
        List<Integer> e2eIdList = null;
        List<Integer> pvIdList = null;

        if (testObj.has("networkMeasurements") && testObj.getInt("networkMeasurements") == 1) {
            hasNetworkMeasurements = true;
        }

        if (testObj.has("bgpMeasurements") && testObj.getInt("bgpMeasurements") == 1) {
            hasBGPMeasurements = true;
        }

        // tests that need collection of network metrics
        if (hasNetworkMeasurements ||
                testType.equals("agent-to-agent") ||
                testType.equals("agent-to-server")) {
            // agent-to-server reaches this branch even with network measurements off, and its
            // switch case later fetches and splits the same two data sets again, replacing the
            // maps set here. For every other non-agent-to-agent type this branch runs only when
            // network measurements are on.
            if (!testType.equals("agent-to-agent")) {
                // basic network metric data pull
                JSONObject networkMeasurementData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "metrics");
                // Path-visualization data is requested as path-vis but read back under the pathVis
                // key, so the two names must stay paired.
                JSONObject pathVisualizationMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "path-vis");
                // The id lists and the maps come from the same two responses, and getRoundIds
                // throws wherever splitMetrics would skip, so a round in e2eIdList always has an
                // entry in networkMetricRoundIdMap, and a round in pvIdList always has one in
                // pathVisualizationRoundIdMap.
                e2eIdList = getRoundIds(networkMeasurementData, "net", "metrics");
                pvIdList = getRoundIds(pathVisualizationMetricData, "net", "pathVis");
                networkMetricRoundIdMap = splitMetrics(networkMeasurementData, "net", "metrics");
                pathVisualizationRoundIdMap = splitMetrics(pathVisualizationMetricData, "net", "pathVis");
            } else {
                // Agent-to-Agent tests are more complicated - need to gather on-demand network metrics based on direction.
                if (testObj.getString("direction").equals("BIDIRECTIONAL")) {
                    // Six requests made one after another on the calling thread: network and
                    // path-visualization data for each of the three directions.
                    JSONObject fromTargetNetworkMeasurementData = teapi.getAgentToAgentNetworkMetrics(testId, window, accountGroupId, "FROM_TARGET");
                    JSONObject toTargetNetworkMeasurementData = teapi.getAgentToAgentNetworkMetrics(testId, window, accountGroupId, "TO_TARGET");
                    JSONObject bidirectionalNetworkMeasurementData = teapi.getAgentToAgentNetworkMetrics(testId, window, accountGroupId, "BIDIRECTIONAL");
                    JSONObject fromTargetPathVisualizationMetricData = teapi.getAgentToAgentPathVisualizationData(testId, window, accountGroupId, "FROM_TARGET");
                    JSONObject toTargetPathVisualizationMetricData = teapi.getAgentToAgentPathVisualizationData(testId, window, accountGroupId, "TO_TARGET");
                    JSONObject bidirectionalPathVisualizationMetricData = teapi.getAgentToAgentPathVisualizationData(testId, window, accountGroupId, "BIDIRECTIONAL");
                    fromTargetNetworkMetricRoundIdMap = splitMetrics(fromTargetNetworkMeasurementData, "net", "metrics");
                    toTargetNetworkMetricRoundIdMap = splitMetrics(toTargetNetworkMeasurementData, "net", "metrics");
                    bidirectionalNetworkMetricRoundIdMap = splitMetrics(bidirectionalNetworkMeasurementData, "net", "metrics");
                    fromTargetPathVisualizationRoundIdMap = splitMetrics(fromTargetPathVisualizationMetricData, "net", "pathVis");
                    toTargetPathVisualizationRoundIdMap = splitMetrics(toTargetPathVisualizationMetricData, "net", "pathVis");
                    bidirectionalPathVisualizationRoundIdMap = splitMetrics(bidirectionalPathVisualizationMetricData, "net", "pathVis");

                } // having 'BIDIRECTIONAL'

                else if (testObj.getString("direction").equals("FROM_TARGET")) {
                    // Only the two FROM_TARGET requests are made; the other four direction maps
                    // stay null.
                    JSONObject fromTargetNetworkMeasurementData = teapi.getAgentToAgentNetworkMetrics(testId, window, accountGroupId, "FROM_TARGET");
                    JSONObject fromTargetPathVisualizationMetricData = teapi.getAgentToAgentPathVisualizationData(testId, window, accountGroupId, "FROM_TARGET");
                    fromTargetNetworkMetricRoundIdMap = splitMetrics(fromTargetNetworkMeasurementData, "net", "metrics");
                    fromTargetPathVisualizationRoundIdMap = splitMetrics(fromTargetPathVisualizationMetricData, "net", "pathVis");
                } // having 'FROM_TARGET'

                else {
                    // Any direction other than BIDIRECTIONAL or FROM_TARGET lands here and is
                    // treated as TO_TARGET.
                    JSONObject toTargetNetworkMeasurementData = teapi.getAgentToAgentNetworkMetrics(testId, window, accountGroupId, "TO_TARGET");
                    JSONObject toTargetPathVisualizationMetricData = teapi.getAgentToAgentPathVisualizationData(testId, window, accountGroupId, "TO_TARGET");
                    toTargetNetworkMetricRoundIdMap = splitMetrics(toTargetNetworkMeasurementData, "net", "metrics");
                    toTargetPathVisualizationRoundIdMap = splitMetrics(toTargetPathVisualizationMetricData, "net", "pathVis");
                }
            }
        } else {
            logger.info("Test " + testName + " does not have network measurements enabled.");
        }

        // BGP data is pre-fetched for any test type when the flag is set, so each case can attach
        // bgpMetrics by roundId.
        if (hasBGPMeasurements) {
            // basic BGP metric data pull
            JSONObject bgpMeasurementData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "bgp-metrics");
            // bgp-metrics is the request name, while bgpMetrics is the key splitMetrics reads.
            bgpMetricRoundIdMap = splitMetrics(bgpMeasurementData, "net", "bgpMetrics");
        }


        // Holds the round ids present in every data set a case needs. It stays null when network
        // measurements are off, and the filters below then admit every round through their
        // !hasNetworkMeasurements branch.
        List<Integer> allIds = null;
        // Executors.newFixedThreadPool throws IllegalArgumentException when maxNumAPIFetchThreads
        // is zero or negative. Only the detailed path-visualization requests run on this pool;
        // every other request runs on the calling thread.
        ExecutorService es = Executors.newFixedThreadPool(maxNumAPIFetchThreads);

        // Loop through the particular test type to combine up-until-now gathered metric data. If it
        // throws, the pool is shut down before the exception leaves this method.
        try {
        switch(testType) {
            case "agent-to-agent":

                // Collects the union of round ids from all six direction maps, each id once.
                // Example: from-target keys {100, 200} and to-target keys {200, 300} give 100, 200
                // and 300 in map iteration order, which HashMap does not fix. A round present in
                // any one map gets a webhook even when the other directions lack it.
                List<Integer> roundIds = new ArrayList<>();
                if (fromTargetNetworkMetricRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> fromTargetNetworkMetricRoundIdMapEntry: fromTargetNetworkMetricRoundIdMap.entrySet()) {
                        Integer roundId = fromTargetNetworkMetricRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }
                if (toTargetNetworkMetricRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> toTargetNetworkMetricRoundIdMapEntry: toTargetNetworkMetricRoundIdMap.entrySet()) {
                        Integer roundId = toTargetNetworkMetricRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }
                if (bidirectionalNetworkMetricRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> bidirectionalNetworkMetricRoundIdMapEntry: bidirectionalNetworkMetricRoundIdMap.entrySet()) {
                        Integer roundId = bidirectionalNetworkMetricRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }
                if (fromTargetPathVisualizationRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> fromTargetPathVisualizationRoundIdMapEntry: fromTargetPathVisualizationRoundIdMap.entrySet()) {
                        Integer roundId = fromTargetPathVisualizationRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }
                if (toTargetPathVisualizationRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> toTargetPathVisualizationRoundIdMapEntry: toTargetPathVisualizationRoundIdMap.entrySet()) {
                        Integer roundId = toTargetPathVisualizationRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }
                if (bidirectionalPathVisualizationRoundIdMap != null) {
                    for (Map.Entry<Integer, List<JSONObject>> bidirectionalPathVisualizationRoundIdMapEntry: bidirectionalPathVisualizationRoundIdMap.entrySet()) {
                        Integer roundId = bidirectionalPathVisualizationRoundIdMapEntry.getKey();
                        if (!roundIds.contains(roundId)) {
                            roundIds.add(roundId);
                        }
                    }
                }

                // Each webhook carries the round id, per-direction end-to-end lists, optionally
                // per-direction path-visualization lists, and a detailedPathVisualizationMetrics
                // object.
                for (int roundId : roundIds) {
                    JSONObject webhook = new JSONObject();
                    webhook.put("roundId", roundId);
                    List<JSONObject> fromTargetE2EObj = null;
                    List<JSONObject> toTargetE2EObj = null;
                    List<JSONObject> bidirectionalE2EObj = null;
                    List<JSONObject> fromTargetPathVizObj = null;
                    List<JSONObject> toTargetPathVizObj = null;
                    List<JSONObject> bidirectionalPathVizObj = null;

                    // Created for every round, so every agent-to-agent webhook has this key, as an
                    // empty object when detailed data is not requested.
                    JSONObject detailedPathVisJSONObj = new JSONObject();
                    if (fromTargetNetworkMetricRoundIdMap != null) {
                        fromTargetE2EObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> fromTargetNetworkMetricRoundIdMapEntry: fromTargetNetworkMetricRoundIdMap.entrySet()) {
                            // getKey returns an Integer and roundId is an int, so == unboxes and
                            // compares values; two Integer objects compared with == would compare
                            // references instead.
                            if (fromTargetNetworkMetricRoundIdMapEntry.getKey() == roundId) {
                                fromTargetE2EObj.addAll(fromTargetNetworkMetricRoundIdMapEntry.getValue());
                            }
                        }
                        // Each metric object of this round becomes one pool task, and the array is
                        // put into detailedPathVisJSONObj right away while tasks may still be
                        // filling it.
                        if (getDetailedPathVisualizationData) {
                            JSONArray fromTargetDetailedPathVisArr = new JSONArray();
                            for (JSONObject ftObj: fromTargetE2EObj) {
                                // The lambda captures ftObj and roundId, both effectively final
                                // per iteration. A metric whose direction field is not FROM_TARGET
                                // is skipped without a request. Unlike the other test types, each
                                // element of the returned pathVis array is appended on its own, so
                                // the result is flat. Example: two agents returning 3 and 2 path
                                // elements yield 5 entries in whatever order the tasks finish.
                                es.execute(() -> {
                                    if (ftObj.getString("direction").equals("FROM_TARGET")) {
                                        JSONObject fromTargetDetailedPathVisualizationObj =
                                                teapi.getAgentToAgentDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        ftObj.getInt("agentId"),
                                                        ftObj.getString("direction"));
                                        if (fromTargetDetailedPathVisualizationObj.has("net") &&
                                                fromTargetDetailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            for (int j = 0; j < fromTargetDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").length(); j++) {
                                                // JSONArray has no locking of its own, so every
                                                // writer locks the shared array; the lock is taken
                                                // per element, so elements from different agents can
                                                // interleave.
                                                synchronized (fromTargetDetailedPathVisArr) {
                                                    fromTargetDetailedPathVisArr.put(fromTargetDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").getJSONObject(j));
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            // The end-of-method wait for the pool is what makes this array
                            // complete before the result is returned.
                            detailedPathVisJSONObj.put("FROM_TARGET", fromTargetDetailedPathVisArr);
                        }
                    }

                    // Same pattern as the from-target block, keyed on TO_TARGET.
                    if (toTargetNetworkMetricRoundIdMap != null) {
                        toTargetE2EObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> toTargetNetworkMetricRoundIdMapEntry: toTargetNetworkMetricRoundIdMap.entrySet()) {
                            if (toTargetNetworkMetricRoundIdMapEntry.getKey() == roundId) {
                                toTargetE2EObj.addAll(toTargetNetworkMetricRoundIdMapEntry.getValue());
                            }
                        }
                        if (getDetailedPathVisualizationData) {
                            JSONArray toTargetDetailedPathVisArr = new JSONArray();
                            for (JSONObject ftObj: toTargetE2EObj) {
                                // Tasks check for TO_TARGET, so a metric carrying another
                                // direction is skipped without a request.
                                es.execute(() -> {
                                    if (ftObj.getString("direction").equals("TO_TARGET")) {
                                        JSONObject toTargetDetailedPathVisualizationObj =
                                                teapi.getAgentToAgentDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        ftObj.getInt("agentId"),
                                                        ftObj.getString("direction"));
                                        if (toTargetDetailedPathVisualizationObj.has("net") &&
                                                toTargetDetailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            for (int j = 0; j < toTargetDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").length(); j++) {
                                                synchronized (toTargetDetailedPathVisArr) {
                                                    toTargetDetailedPathVisArr.put(toTargetDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").getJSONObject(j));
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            detailedPathVisJSONObj.put("TO_TARGET", toTargetDetailedPathVisArr);
                        }
                    }

                    // Same pattern again, keyed on BIDIRECTIONAL.
                    if (bidirectionalNetworkMetricRoundIdMap != null) {
                        bidirectionalE2EObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> bidirectionalNetworkMetricRoundIdMapEntry: bidirectionalNetworkMetricRoundIdMap.entrySet()) {
                            if (bidirectionalNetworkMetricRoundIdMapEntry.getKey() == roundId) {
                                bidirectionalE2EObj.addAll(bidirectionalNetworkMetricRoundIdMapEntry.getValue());
                            }
                        }
                        if (getDetailedPathVisualizationData) {
                            JSONArray bidirectionalDetailedPathVisArr = new JSONArray();
                            for (JSONObject ftObj: bidirectionalE2EObj) {
                                es.execute(() -> {
                                    if (ftObj.getString("direction").equals("BIDIRECTIONAL")) {
                                        JSONObject bidirectionalDetailedPathVisualizationObj =
                                                teapi.getAgentToAgentDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        ftObj.getInt("agentId"),
                                                        ftObj.getString("direction"));
                                        if (bidirectionalDetailedPathVisualizationObj.has("net") &&
                                                bidirectionalDetailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            for (int j = 0; j < bidirectionalDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").length(); j++) {
                                                synchronized (bidirectionalDetailedPathVisArr) {
                                                    bidirectionalDetailedPathVisArr.put(bidirectionalDetailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis").getJSONObject(j));
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            detailedPathVisJSONObj.put("BIDIRECTIONAL", bidirectionalDetailedPathVisArr);
                        }
                    }

                    // The object holds one key per direction that was fetched, and only when
                    // getDetailedPathVisualizationData is set.
                    webhook.put("detailedPathVisualizationMetrics", detailedPathVisJSONObj);
                    // Rebuilds the to-target and bidirectional lists from their maps with the same
                    // contents, replacing the earlier references. Queued tasks captured individual
                    // metric objects, not these lists, so the replacement does not affect them.
                    if (toTargetNetworkMetricRoundIdMap != null) {
                        toTargetE2EObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> toTargetNetworkMetricRoundIdMapEntry: toTargetNetworkMetricRoundIdMap.entrySet()) {
                            if (toTargetNetworkMetricRoundIdMapEntry.getKey() == roundId) {
                                toTargetE2EObj.addAll(toTargetNetworkMetricRoundIdMapEntry.getValue());
                            }
                        }
                    }
                    if (bidirectionalNetworkMetricRoundIdMap != null) {
                        bidirectionalE2EObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> bidirectionalNetworkMetricRoundIdMapEntry: bidirectionalNetworkMetricRoundIdMap.entrySet()) {
                            if (bidirectionalNetworkMetricRoundIdMapEntry.getKey() == roundId) {
                                bidirectionalE2EObj.addAll(bidirectionalNetworkMetricRoundIdMapEntry.getValue());
                            }
                        }
                    }
                    // Path-visualization lists are gathered even when
                    // getNormalPathVisualizationData is false; they are only attached under that
                    // flag.
                    if (fromTargetPathVisualizationRoundIdMap != null) {
                        fromTargetPathVizObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> fromTargetPathVisualizationRoundIdEntry : fromTargetPathVisualizationRoundIdMap.entrySet()) {
                            if (fromTargetPathVisualizationRoundIdEntry.getKey() == roundId) {
                                fromTargetPathVizObj.addAll(fromTargetPathVisualizationRoundIdEntry.getValue());
                            }
                        }
                    }
                    if (toTargetPathVisualizationRoundIdMap != null) {
                        toTargetPathVizObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> toTargetPathVisualizationRoundIdEntry : toTargetPathVisualizationRoundIdMap.entrySet()) {
                            if (toTargetPathVisualizationRoundIdEntry.getKey() == roundId) {
                                toTargetPathVizObj.addAll(toTargetPathVisualizationRoundIdEntry.getValue());
                            }
                        }
                    }
                    if (bidirectionalPathVisualizationRoundIdMap != null) {
                        bidirectionalPathVizObj = new ArrayList<>();
                        for (Map.Entry<Integer, List<JSONObject>> bidirectionalPathVisualizationRoundIdEntry : bidirectionalPathVisualizationRoundIdMap.entrySet()) {
                            if (bidirectionalPathVisualizationRoundIdEntry.getKey() == roundId) {
                                bidirectionalPathVizObj.addAll(bidirectionalPathVisualizationRoundIdEntry.getValue());
                            }
                        }
                    }
                    // A null list removes its key on put, so a single-direction test yields
                    // endToEndMetrics with only that direction's key.
                    JSONObject endToEndJSONObj = new JSONObject();
                    endToEndJSONObj.put("FROM_TARGET", fromTargetE2EObj);
                    endToEndJSONObj.put("TO_TARGET", toTargetE2EObj);
                    endToEndJSONObj.put("BIDIRECTIONAL", bidirectionalE2EObj);

                    webhook.put("endToEndMetrics", endToEndJSONObj);
                    // When this flag is false the gathered path-visualization lists are dropped
                    // and the webhook has no pathVisualizationMetrics key.
                    if (getNormalPathVisualizationData) {
                        JSONObject pathVisJSONObj = new JSONObject();
                        pathVisJSONObj.put("FROM_TARGET", fromTargetPathVizObj);
                        pathVisJSONObj.put("TO_TARGET", toTargetPathVizObj);
                        pathVisJSONObj.put("BIDIRECTIONAL", bidirectionalPathVizObj);
                        webhook.put("pathVisualizationMetrics", pathVisJSONObj);
                    }
                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "dns-server":
                // Without a dnsServers array in the test object this case emits nothing. Every
                // entry needs a serverId; getInt throws on one without it.
                if (testObj.has("dnsServers")) {
                    List<Integer> dnsServerIds = new ArrayList<Integer>();
                    for (int i=0; i < testObj.getJSONArray("dnsServers").length(); i++) {
                        dnsServerIds.add(testObj.getJSONArray("dnsServers").getJSONObject(i).getInt("serverId"));
                    }
                    // All listed servers are fetched in one call, then grouped by roundId under
                    // dns.server.
                    JSONObject dnsServerMetricData = teapi.getAllDNSServerMetrics(testId, window, accountGroupId, dnsServerIds);
                    dnsServerMetricRoundIdMap = splitMetrics(dnsServerMetricData, "dns", "server");
                    List<Integer> dnsServerRoundIdList = getRoundIds(dnsServerMetricData, "dns", "server");

                    // Keeps only DNS rounds that also appear in both end-to-end and
                    // path-visualization data, preserving DNS order. Example: DNS rounds [100,
                    // 200, 300], e2e [100, 200] and pv [200, 300] give allIds [200], so only round
                    // 200 is emitted.
                    if (hasNetworkMeasurements) {
                        allIds = new ArrayList<>();
                        for (Integer dnsRoundId : dnsServerRoundIdList) {
                            if (pvIdList.contains(dnsRoundId) && e2eIdList.contains(dnsRoundId)) {
                                allIds.add(dnsRoundId);
                            }
                        }
                    }

                    // Entries are visited in HashMap order; a round passes when allIds holds it or
                    // when network measurements are off.
                    for (Entry<Integer, List<JSONObject>> dnsServerMetricRoundIdMapEntry : dnsServerMetricRoundIdMap.entrySet()) {
                        JSONObject webhook = new JSONObject();
                        Integer roundId = dnsServerMetricRoundIdMapEntry.getKey();
                        List<JSONObject> metricJson = dnsServerMetricRoundIdMapEntry.getValue();
                        if ((allIds != null && allIds.contains(roundId))  || !hasNetworkMeasurements) {
                            webhook.put("roundId", roundId);
                            webhook.put("dnsServerMetrics", metricJson);

                            if (hasNetworkMeasurements) {
                                logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: " + testType + ")");
                                // Membership in allIds guarantees the round is in both id lists,
                                // so this lookup and the path-visualization one below both find
                                // lists.
                                webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                                if (getNormalPathVisualizationData) {
                                    webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                                }
                                // Requests one detailed path visualization per agent metric of
                                // this round, each on the pool. Here each task appends its whole
                                // pathVis array as one element, so the result is an array of
                                // arrays, one per agent that answered.
                                if (getDetailedPathVisualizationData) {
                                    JSONArray detailedPathVisArr = new JSONArray();
                                    for (JSONObject metricObj : metricJson) {
                                        es.execute(() -> {
                                            JSONObject detailedPathVisualizationObj =
                                                    teapi.getDetailedPathVisualizationMetrics(
                                                            testId,
                                                            accountGroupId,
                                                            roundId,
                                                            metricObj.getInt("agentId"));
                                            if (detailedPathVisualizationObj.has("net") &&
                                                    detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                                synchronized (detailedPathVisArr) {
                                                    detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                                }
                                            }
                                        });
                                        // The same array is put under the same key on each pass,
                                        // leaving a single entry; with an empty metricJson the key
                                        // is never set.
                                        webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                                    }
                                }
                            } else {
                                logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: " + testType + ")");
                            }

                            // get returns null for a round with no BGP data, and putting null
                            // drops the key, so such webhooks simply lack bgpMetrics.
                            if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                                webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                            }

                            testMetricDataJsonArray.put(webhook);
                        }
                    }
                }
                break;
            case "dns-trace":
                // DNS trace results are grouped by roundId and emitted one webhook per round, with
                // no network filtering and no BGP or path-visualization sections.
                JSONObject dnsTraceMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"dns","trace");
                HashMap<Integer,List<JSONObject>> dnsTraceMetricRoundIdMap = splitMetrics(dnsTraceMetricData, "dns", "trace");
                for (Entry<Integer,List<JSONObject>> dnsTraceMetricRoundIdMapEntry : dnsTraceMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = dnsTraceMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJSON = dnsTraceMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("dnsTraceMetrics", metricJSON);
                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "dns-dnssec":
                // Same shape as dns-trace, read from the dnssec key.
                JSONObject dnsDnssecMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"dns","dnssec");
                HashMap<Integer,List<JSONObject>> dnsDnssecMetricRoundIdMap = splitMetrics(dnsDnssecMetricData, "dns", "dnssec");
                for (Entry<Integer,List<JSONObject>> dnsDnssecMetricRoundIdMapEntry : dnsDnssecMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = dnsDnssecMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJSON = dnsDnssecMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("dnsDnssecMetrics", metricJSON);
                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "sip-server":
                // Requested as sip-server but read under sipMetrics; the rest follows the
                // dns-server pattern of filtering by allIds when network measurements are on.
                JSONObject voiceMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"voice","sip-server");
                HashMap<Integer,List<JSONObject>> voiceMetricRoundIdMap = splitMetrics(voiceMetricData, "voice", "sipMetrics");
                List<Integer> voiceRoundIdList = getRoundIds(voiceMetricData, "voice", "sipMetrics");

                // Example: voice rounds [10, 20], e2e [10, 20] and pv [20] give allIds [20]; round
                // 10 is then skipped entirely, its voiceMetrics included.
                if (hasNetworkMeasurements) {
                    allIds = new ArrayList<Integer>();
                    for (Integer voiceRoundId : voiceRoundIdList) {
                        if (pvIdList.contains(voiceRoundId)  && e2eIdList.contains(voiceRoundId)) {
                            allIds.add(voiceRoundId);
                        }
                    }
                }

                for (Entry<Integer,List<JSONObject>> voiceMetricRoundIdMapEntry : voiceMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = voiceMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = voiceMetricRoundIdMapEntry.getValue();
                    // The webhook is both filled and added to the result only inside this check.
                    if ((allIds != null && allIds.contains(roundId)) || !hasNetworkMeasurements) {
                        webhook.put("roundId", roundId);
                        webhook.put("voiceMetrics", metricJson);

                        if (hasNetworkMeasurements) {
                            logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: " + testType + ")");
                            webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                            if (getNormalPathVisualizationData) {
                                webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                            }
                            if (getDetailedPathVisualizationData) {
                                JSONArray detailedPathVisArr = new JSONArray();
                                for (JSONObject metricObj : metricJson) {
                                    es.execute(() -> {
                                        JSONObject detailedPathVisualizationObj =
                                                teapi.getDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        metricObj.getInt("agentId"));
                                        if (detailedPathVisualizationObj.has("net") &&
                                                detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            synchronized (detailedPathVisArr) {
                                                detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                            }
                                        }
                                    });
                                    // Put inside the loop as in dns-server, so an empty metric
                                    // list leaves the key unset.
                                    webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                                }
                            }
                        } else {
                            logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: " + testType + ")");
                        }

                        if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                            webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                        }

                        testMetricDataJsonArray.put(webhook);
                    }
                }
                break;
            case "http-server":
                // Same flow as sip-server, with http-server results read under httpServer.
                JSONObject httpServerMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","http-server");
                HashMap<Integer,List<JSONObject>> httpServerMetricRoundIdMap = splitMetrics(httpServerMetricData, "web", "httpServer");
                List<Integer> httpRoundIdList = getRoundIds(httpServerMetricData, "web", "httpServer");

                if (hasNetworkMeasurements) {
                    allIds = new ArrayList<Integer>();
                    for (Integer httpRoundId : httpRoundIdList) {
                        if (pvIdList.contains(httpRoundId)  && e2eIdList.contains(httpRoundId)) {
                            allIds.add(httpRoundId);
                        }
                    }
                }

                for (Entry<Integer,List<JSONObject>> httpServerMetricRoundIdMapEntry : httpServerMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = httpServerMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = httpServerMetricRoundIdMapEntry.getValue();
                    if ((allIds != null && allIds.contains(roundId)) || !hasNetworkMeasurements) {
                        webhook.put("roundId", roundId);
                        webhook.put("httpServerMetrics", metricJson);

                        if (hasNetworkMeasurements) {
                            logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                            webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                            if (getNormalPathVisualizationData) {
                                webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                            }
                            if (getDetailedPathVisualizationData) {
                                JSONArray detailedPathVisArr = new JSONArray();
                                for (JSONObject metricObj : metricJson) {
                                    es.execute(() -> {
                                        JSONObject detailedPathVisualizationObj =
                                                teapi.getDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        metricObj.getInt("agentId"));
                                        if (detailedPathVisualizationObj.has("net") &&
                                                detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            synchronized (detailedPathVisArr) {
                                                detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                            }
                                        }
                                    });
                                    webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                                }
                            }
                        } else {
                            logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                        }

                        if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                            webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                        }

                        testMetricDataJsonArray.put(webhook);
                    }
                }
                break;
            case "page-load":
                JSONObject pageLoadMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","page-load");
                // Page-load tests also pull http-server results, and with network measurements a
                // round must appear in page-load, http-server, end-to-end and path-visualization
                // data. Example: page-load [1, 2, 3], http [1, 2], e2e [1, 2, 3] and pv [2, 3]
                // give allIds [2].
                HashMap<Integer,List<JSONObject>> pageLoadMetricRoundIdMap = splitMetrics(pageLoadMetricData, "web", "pageLoad");
                List<Integer> pageLoadIdList = getRoundIds(pageLoadMetricData, "web", "pageLoad");
                JSONObject pageLoadHttpServerMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","http-server");
                HashMap<Integer,List<JSONObject>> pageLoadHttpServerMetricRoundIdMap = splitMetrics(pageLoadHttpServerMetricData, "web", "httpServer");
                List<Integer> pageLoadHttpRoundIdList = getRoundIds(pageLoadHttpServerMetricData, "web", "httpServer");

                if (hasNetworkMeasurements) {
                    allIds = new ArrayList<Integer>();
                    for (Integer pageLoadId : pageLoadIdList) {
                        if (pvIdList.contains(pageLoadId) && e2eIdList.contains(pageLoadId) && pageLoadHttpRoundIdList.contains(pageLoadId)) {
                            allIds.add(pageLoadId);
                        }
                    }
                }

                for (Entry<Integer,List<JSONObject>> pageLoadMetricRoundIdMapEntry : pageLoadMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = pageLoadMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = pageLoadMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("pageLoadMetrics", metricJson);
                    // These three keys are set before the filter, but the webhook is added to the
                    // result only inside it, so filtered-out rounds are dropped entirely. Without
                    // network measurements, a round with no http-server data just lacks
                    // httpServerMetrics.
                    webhook.put("httpServerMetrics", pageLoadHttpServerMetricRoundIdMap.get(roundId));

                    if ((allIds != null && allIds.contains(roundId)) || !hasNetworkMeasurements) {

                        if (hasNetworkMeasurements) {
                            logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                            webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                            if (getNormalPathVisualizationData) {
                                webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                            }
                            if (getDetailedPathVisualizationData) {
                                JSONArray detailedPathVisArr = new JSONArray();
                                for (JSONObject metricObj : metricJson) {
                                    es.execute(() -> {
                                        JSONObject detailedPathVisualizationObj =
                                                teapi.getDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        metricObj.getInt("agentId"));
                                        if (detailedPathVisualizationObj.has("net") &&
                                                detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            synchronized (detailedPathVisArr) {
                                                detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                            }
                                        }
                                    });
                                }
                                // Unlike dns-server, this put follows the loop, so the key is
                                // present even when the round has no agent metrics.
                                webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                            }
                        } else {
                            logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                        }

                        if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                            webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                        }

                        testMetricDataJsonArray.put(webhook);
                    }
                }
                break;
            case "web-transactions":

                // With getWebTransactionDetail set, every webTransaction entry gets a details
                // field from its own request, one per agent per round, made in sequence on the
                // calling thread rather than on the pool.
                JSONObject webTransactionsMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","web-transactions");

                if (getWebTransactionDetail) {
                    if (webTransactionsMetricData.has("testRounds")) {
                        // over the test rounds
                        for (int i = 0; i < webTransactionsMetricData.getJSONArray("testRounds").length(); i++) {
                            JSONObject roundObj = webTransactionsMetricData.getJSONArray("testRounds").getJSONObject(i);
                            // Rounds without web.webTransaction are left unchanged.
                            if (roundObj.has("web") && roundObj.getJSONObject("web").has("webTransaction")) {
                                JSONArray webTransactionJsonArrTmp = new JSONArray();
                                // over the web transaction metrics from various agents
                                for (int j = 0; j < roundObj.getJSONObject("web").getJSONArray("webTransaction").length(); j++) {
                                    JSONObject webTransactionMetricObj = roundObj.getJSONObject("web").getJSONArray("webTransaction").getJSONObject(j);
                                    int agentId = webTransactionMetricObj.getInt("agentId");
                                    int roundId = webTransactionMetricObj.getInt("roundId");
                                    // put changes the metric object held inside
                                    // webTransactionsMetricData, so the enrichment must finish
                                    // before splitMetrics runs for the grouped lists to carry
                                    // details.
                                    webTransactionMetricObj.put("details", teapi.getWebTransactionDetail(testId, accountGroupId, roundId, agentId));
                                    webTransactionJsonArrTmp.put(webTransactionMetricObj);
                                }
                                // Writes the rebuilt array back into the round; it holds the same
                                // objects, now with details, in their original order.
                                webTransactionsMetricData.getJSONArray("testRounds").getJSONObject(i).getJSONObject("web").put("webTransaction", webTransactionJsonArrTmp);
                            }
                        }
                    }
                }

                HashMap<Integer,List<JSONObject>> webTransactionMetricRoundIdMap = splitMetrics(webTransactionsMetricData, "web", "webTransaction");
                List<Integer> webTransactionIdList = getRoundIds(webTransactionsMetricData, "web", "webTransaction");

                // http-server results are fetched on every web-transactions run, with or without
                // network measurements, and attached by roundId; a round without them lacks
                // httpServerMetrics.
                JSONObject webTransactionHttpServerMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","http-server");
                HashMap<Integer,List<JSONObject>> webTransactionHttpServerMetricRoundIdMap = splitMetrics(webTransactionHttpServerMetricData, "web", "httpServer");
                List<Integer> webTransactionHttpRoundIdList = getRoundIds(webTransactionHttpServerMetricData, "web", "httpServer");

                // Same four-way intersection as page-load, but here it only gates the network and
                // BGP sections.
                if (hasNetworkMeasurements) {
                    allIds = new ArrayList<>();
                    for (Integer webTransactionId : webTransactionIdList) {
                        if (pvIdList.contains(webTransactionId) && e2eIdList.contains(webTransactionId) && webTransactionHttpRoundIdList.contains(webTransactionId)) {
                            allIds.add(webTransactionId);
                        }
                    }
                }

                for (Entry<Integer,List<JSONObject>> webTransactionMetricRoundIdMapEntry : webTransactionMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = webTransactionMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = webTransactionMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("webTransactionMetrics", metricJson);
                    webhook.put("httpServerMetrics", webTransactionHttpServerMetricRoundIdMap.get(roundId));

                    // web-transactions differs from page-load here. The webhook is added to the
                    // result below, outside this check, so every round is emitted. Rounds that
                    // are not in allIds just lack the network and BGP sections.
                    if ((allIds != null && allIds.contains(roundId)) || !hasNetworkMeasurements) {

                        if (hasNetworkMeasurements) {

                            logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                            webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                            if (getNormalPathVisualizationData) {
                                webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                            }
                            if (getDetailedPathVisualizationData) {
                                JSONArray detailedPathVisArr = new JSONArray();
                                for (JSONObject metricObj : metricJson) {
                                    es.execute(() -> {
                                        JSONObject detailedPathVisualizationObj =
                                                teapi.getDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        metricObj.getInt("agentId"));
                                        if (detailedPathVisualizationObj.has("net") &&
                                                detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            synchronized (detailedPathVisArr) {
                                                detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                            }
                                        }
                                    });
                                }
                                webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                            }
                        } else {
                            logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                        }

                        if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                            webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                        }

                    }

                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "agent-to-server":

                // basic network metric data pull
                JSONObject networkMeasurementData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "metrics");
                JSONObject pathVisualizationMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "path-vis");

                networkMetricRoundIdMap = splitMetrics(networkMeasurementData, "net", "metrics");
                pathVisualizationRoundIdMap = splitMetrics(pathVisualizationMetricData, "net", "pathVis");

                // An empty result is only logged; the case then emits no webhooks and the method
                // returns normally.
                if (networkMetricRoundIdMap.size() == 0) {
                    logger.warn("no network metrics returned...");
                }

                // Each end-to-end round yields one webhook; hasNetworkMeasurements is not
                // consulted for this type.
                for (Entry<Integer,List<JSONObject>> networkMetricRoundIdMapEntry: networkMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = networkMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = networkMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("endToEndMetrics", metricJson);
                    if (getNormalPathVisualizationData) {
                        webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                    }
                    // Same per-agent task as the other single-direction types, nesting each
                    // agent's pathVis array as one element; the put follows the loop.
                    if (getDetailedPathVisualizationData) {
                        JSONArray detailedPathVisArr = new JSONArray();
                        for (JSONObject metricObj : metricJson) {
                            es.execute(() -> {
                                JSONObject detailedPathVisualizationObj = teapi.getDetailedPathVisualizationMetrics(
                                        testId,
                                        accountGroupId,
                                        roundId,
                                        metricObj.getInt("agentId"));
                                if (detailedPathVisualizationObj.has("net") &&
                                        detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                    synchronized (detailedPathVisArr) {
                                        detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                    }
                                }
                            });
                        }
                        webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                    }

                    if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                        webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                    }

                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "bgp":

                // BGP tests fetch BGP data whatever the flag says, reassigning the shared map.
                JSONObject bgpMeasurementData = teapi.getAllMetricsOfType(testId, window, accountGroupId, "net", "bgp-metrics");
                bgpMetricRoundIdMap = splitMetrics(bgpMeasurementData, "net", "bgpMetrics");
                getRoundIds(bgpMeasurementData, "net", "bgpMetrics");

                // Every BGP round is emitted with only bgpMetrics; no network or
                // path-visualization sections are added even when those flags are set.
                for (Entry<Integer,List<JSONObject>> bgpMetricRoundIdMapEntry : bgpMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = bgpMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = bgpMetricRoundIdMapEntry.getValue();
                    webhook.put("roundId", roundId);
                    webhook.put("bgpMetrics", metricJson);

                    testMetricDataJsonArray.put(webhook);
                }
                break;
            case "ftp-server":

                // Same flow as sip-server and http-server, read under ftpServer.
                JSONObject ftpServerMetricData = teapi.getAllMetricsOfType(testId, window, accountGroupId,"web","ftp-server");
                HashMap<Integer,List<JSONObject>> ftpServerMetricRoundIdMap = splitMetrics(ftpServerMetricData, "web", "ftpServer");
                List<Integer> ftpServerRoundIdList = getRoundIds(ftpServerMetricData, "web", "ftpServer");

                if (hasNetworkMeasurements) {
                    allIds = new ArrayList<Integer>();
                    for (Integer ftpServerRoundId : ftpServerRoundIdList) {
                        if (pvIdList.contains(ftpServerRoundId) && e2eIdList.contains(ftpServerRoundId)) {
                            allIds.add(ftpServerRoundId);
                        }
                    }
                }

                for (Entry<Integer,List<JSONObject>> ftpServerMetricRoundIdMapEntry : ftpServerMetricRoundIdMap.entrySet()) {
                    JSONObject webhook = new JSONObject();
                    Integer roundId = ftpServerMetricRoundIdMapEntry.getKey();
                    List<JSONObject> metricJson = ftpServerMetricRoundIdMapEntry.getValue();

                    // Same include rule: the round is in allIds, or any round passes when network
                    // measurements are off.
                    if ((allIds != null && allIds.contains(roundId)) || !hasNetworkMeasurements) {
                        webhook.put("roundId", roundId);
                        webhook.put("ftpServerMetrics", metricJson);

                        if (hasNetworkMeasurements) {
                            logger.debug("Network measurements found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                            webhook.put("endToEndMetrics", networkMetricRoundIdMap.get(roundId));
                            if (getNormalPathVisualizationData) {
                                webhook.put("pathVisualizationMetrics", pathVisualizationRoundIdMap.get(roundId));
                            }
                            if (getDetailedPathVisualizationData) {
                                JSONArray detailedPathVisArr = new JSONArray();
                                for (JSONObject metricObj : metricJson) {
                                    es.execute(() -> {
                                        JSONObject detailedPathVisualizationObj =
                                                teapi.getDetailedPathVisualizationMetrics(
                                                        testId,
                                                        accountGroupId,
                                                        roundId,
                                                        metricObj.getInt("agentId"));
                                        if (detailedPathVisualizationObj.has("net") &&
                                                detailedPathVisualizationObj.getJSONObject("net").has("pathVis")) {
                                            synchronized (detailedPathVisArr) {
                                                detailedPathVisArr.put(detailedPathVisualizationObj.getJSONObject("net").getJSONArray("pathVis"));
                                            }
                                        }
                                    });
                                    // As in dns-server and sip-server, this put sits inside the
                                    // loop.
                                    webhook.put("detailedPathVisualizationMetrics", detailedPathVisArr);
                                }
                            }
                        } else {
                            logger.debug("Network measurements not found for test " + testName + " (round ID: " + roundId + ", type: "+ testType+")");
                        }

                        if (hasBGPMeasurements && bgpMetricRoundIdMap.size() != 0) {
                            webhook.put("bgpMetrics", bgpMetricRoundIdMap.get(roundId));
                        }

                        testMetricDataJsonArray.put(webhook);
                    }
                }
                break;
        }
        } catch (RuntimeException e) {
            // shutdown stops new submissions but still lets queued tasks run, so the exception
            // propagates while earlier detailed requests may keep going in the background.
            es.shutdown();
            throw e;
        }

        // Shutdown comes first so that isTerminated can become true once the queue drains; this
        // wait is what completes every detailed path-visualization array before the webhooks are
        // returned.
        es.shutdown();
        // Polls every five seconds, so if tasks are still running at the first check the call
        // waits at least five seconds. Example: tasks ending after seven seconds return after
        // about ten. A task that throws only leaves its own entries out; the pool keeps running
        // the rest.
        while (!es.isTerminated()) {
            logger.info("Waiting for tasks to finish for test " + testName + "...");
            try {
                // An interrupt is caught and printed and the loop keeps waiting; the thread's
                // interrupt status is cleared because sleep threw.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Tasks finished for test " + testName);
        return testMetricDataJsonArray;
    }

    /**
     * Fetches one DNS server's metrics and returns the server field of the first entry whose
     * serverId matches. Returns null when the response is null, lacks dns.server, or has no
     * matching entry; entries missing server or serverId are skipped.
     */
    public String getDNSServerNameFromServerId(int testId, int serverId, TEAPI teapi, int accountGroupId) {

        JSONObject dnsServerMetricsObj = teapi.getDNSServerMetrics(testId, serverId, accountGroupId);

        // Each nesting level is checked with has before reading, so a partial response yields null
        // rather than a JSONException.
        if (dnsServerMetricsObj != null && dnsServerMetricsObj.has("dns") && dnsServerMetricsObj.getJSONObject("dns").has("server")) {

            JSONArray dnsServerMetricArr = dnsServerMetricsObj.getJSONObject("dns").getJSONArray("server");

            for (int i=0; i < dnsServerMetricArr.length(); i++) {
                JSONObject dnsServerMetricObj = dnsServerMetricArr.getJSONObject(i);
                if (dnsServerMetricObj.has("server")) {
                    if (dnsServerMetricObj.has("serverId")) {
                        if (dnsServerMetricObj.getInt("serverId") == serverId) {
                            return dnsServerMetricObj.getString("server");
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds two lookups keyed by agentName, for Enterprise and Cloud agents only: index 0 maps
     * name to an address array, index 1 maps name to agentType. Callers read the maps by position,
     * and both are present even when the response is null or empty. Agents sharing a name
     * overwrite earlier entries in both maps.
     */
    public ArrayList<HashMap> getAgentIpAddresses(int accountGroupId, TEAPI teapi) {

        HashMap<String, JSONArray> nameIPAddrMap = new HashMap<String, JSONArray>();
        HashMap<String, String> agentTypeMap = new HashMap<String, String>();
        ArrayList<HashMap> mapArray = new ArrayList<>();

        JSONObject agentListJsonObj = teapi.getAgentsForAccountGroup(accountGroupId);

        // A null response or one without agents leaves both maps empty.
        if (agentListJsonObj != null) {
            if (agentListJsonObj.has("agents")) {
                JSONArray agentJsonArray = agentListJsonObj.getJSONArray("agents");
                for (int i=0; i < agentJsonArray.length(); i++) {
                    JSONObject agentJsonObj = agentJsonArray.getJSONObject(i);
                    if (agentJsonObj.has("agentType")) {
                        // Agents of any other type, or with no agentType, are left out of both
                        // maps.
                        if (agentJsonObj.getString("agentType").equals("Enterprise") || agentJsonObj.getString("agentType").equals("Cloud")) {
                            JSONArray ipAddressList = new JSONArray();
                            // Public addresses are used only when ipAddresses is also present;
                            // ipAddresses is used when there are no public ones; an agent with
                            // only publicIpAddresses, or neither, gets an empty array.
                            if (agentJsonObj.has("publicIpAddresses") && agentJsonObj.has("ipAddresses")) {
                                ipAddressList = agentJsonObj.getJSONArray("publicIpAddresses");
                            }
                            else if (!agentJsonObj.has("publicIpAddresses") && agentJsonObj.has("ipAddresses")) {
                                ipAddressList = agentJsonObj.getJSONArray("ipAddresses");
                            }
                            // agentName is required here; getString throws for an eligible agent
                            // without it.
                            agentTypeMap.put(agentJsonObj.getString("agentName"), agentJsonObj.getString("agentType"));
                            nameIPAddrMap.put(agentJsonObj.getString("agentName"), ipAddressList);
                        }
                    }
                }
            }
        }

        mapArray.add(0, nameIPAddrMap);
        mapArray.add(1, agentTypeMap);
        return mapArray;
    }

    /**
     * Passes straight through to the TEAPI call with the same arguments.
     */
    public JSONObject getTestMetadata(int testId, int accountGroupId, TEAPI teapi) {
        return teapi.getMetadataForTest(testId, accountGroupId);
    }

    /**
     * Passes straight through to the TEAPI call with the same arguments.
     */
    public JSONObject getAlertDetail(String alertId, int accountGroupId, TEAPI teapi) {
        return teapi.getAlertDetail(alertId, accountGroupId);
    }

}
