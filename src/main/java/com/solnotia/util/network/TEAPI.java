/*
 * Wraps a versioned JSON REST API in blocking calls: each public method builds a path, hands it to
 * the private get(), and then reshapes the parsed reply. get() joins apiUrl, apiVersion and the
 * path, and sends a GET with Basic auth, through the proxy when the constructor set one up. It
 * retries on HTTP 429 and on exceptions, sleeping between tries. The metric methods follow
 * "pages.next" links through getNextPage(), which strips the base off each link so get() can add
 * it back, and they gather every page under "testRounds". The per-account-group methods loop over
 * ids and collect replies into maps or arrays, and several of them throw when nothing usable came
 * back.
 */
package com.solnotia.util.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking client for the versioned REST API at apiUrl. Requests go through get(), which adds the
 * base URL, the version and Basic auth, and retries on 429 and on exceptions up to apiMaxRetries
 * times. Methods return
 * parsed JSON, or null when the API answers with another status.
 */
public class TEAPI {

    /**
     * Base URL with no trailing slash. get() and testEndpoint append "/", then apiVersion, then
     * "/", and getNextPage() strips that same prefix from absolute page links.
     */
    private final String apiUrl;
    private final String testEndpoint;
    private final String username;
    private final String basicAuthToken;
    private final boolean proxyEnabled;

    private final String proxyAddress;
    private final int proxyPort;
    private final String proxyType;
    private final boolean proxyRequiresAuth;
    private final String proxyUsername;
    private final String proxyPassword;

    /**
     * Connect and read timeouts in milliseconds, set on every connection that get(), getUrl() and
     * testConnection() open.
     */
    private final int apiSocketConnectTimeoutMs;
    private final int apiSocketReadTimeoutMs;
    /**
     * Sleep in milliseconds after a caught exception, and after a 429 reply that carries no
     * rate-limit reset header.
     */
    private final int apiCallBackoffMs;
    /**
     * Both retry kinds share this limit. The loops run while their sum is at most this value, so a
     * value of 2 allows up to 3 attempts.
     */
    private final int apiMaxRetries;

    private final Logger logger;

    private String oauthToken;
    /**
     * Not final: setApiVersion() changes it for later get() and getNextPage() calls, but
     * testEndpoint keeps the version given at construction.
     */
    private String apiVersion;

    /**
     * Boxed flag that stays null until setMakeApiCalls() is called. Within this class only its
     * getter reads it.
     */
    private Boolean makeApiCalls;
    /**
     * Stays null unless proxyEnabled is set. Every request checks it to choose between
     * openConnection(proxy) and a direct connection.
     */
    private Proxy proxy;
    private Authenticator authenticator;

    public TEAPI(
            final String username,
            final String basicAuthToken,
            final String apiVersion,
            final boolean proxyEnabled,
            final boolean proxyRequiresAuth,
            final String proxyType,
            final int apiCallBackoffMs,
            final int apiSocketConnectTimeoutMs,
            final int apiSocketReadTimeoutMs,
            final int apiMaxRetries,
            final String proxyAddress,
            final int proxyPort,
            final String proxyUsername,
            final String proxyPassword,
            final String apiUrl) {

        this.apiUrl = apiUrl;
        this.username = username;
        this.basicAuthToken = basicAuthToken;
        this.apiVersion = apiVersion;
        this.proxyType = proxyType;

        this.proxyEnabled = proxyEnabled;
        this.proxyRequiresAuth = proxyRequiresAuth;
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;

        this.apiMaxRetries = apiMaxRetries;
        this.apiCallBackoffMs = apiCallBackoffMs;
        this.apiSocketConnectTimeoutMs = apiSocketConnectTimeoutMs;
        this.apiSocketReadTimeoutMs = apiSocketReadTimeoutMs;

        // Built once here, so testConnection() keeps using the constructor's apiVersion even after
        // setApiVersion() changes the field.
        this.testEndpoint = apiUrl+"/"+this.apiVersion+"/status.json";

        logger = LoggerFactory.getLogger(getClass());

        if (proxyEnabled){
            // Only "socks", in any letter case, selects SOCKS; every other proxyType, null
            // included, gives an HTTP proxy.
            proxy =  new Proxy("socks".equalsIgnoreCase(proxyType) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                    new InetSocketAddress(proxyAddress, proxyPort));
        }
        if (proxyRequiresAuth){
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only a proxy's challenge gets the proxy credentials. toCharArray runs on each
                    // challenge, so a null proxyPassword fails only when the proxy first asks.
                    if (getRequestorType() != RequestorType.PROXY) {
                        return null;
                    }
                    return new PasswordAuthentication(proxyUsername,
                            proxyPassword.toCharArray());
                }
            };
            // setDefault is JVM-wide, but it answers proxy challenges only.
            Authenticator.setDefault(authenticator);
        }
    }

    /**
     * Calls tests.json once per id, in array order, and maps each id to its reply. The map is
     * created on the first id, so the exception is thrown only when accountGroupIds is empty. An
     * id whose call failed is stored with a null value and causes no exception.
     */
    public HashMap<Integer,JSONObject> getTestsForAccountGroups(int[] accountGroupIds) throws Exception {

        HashMap<Integer, JSONObject> testMetadataJSONObjectMap = null;
        JSONObject testMetadataJSONObj;
        logger.info("Connecting to API to retrieve test metadata for " + accountGroupIds.length + " account groups. Please wait.");
        for (int accountGroupId : accountGroupIds) {
            testMetadataJSONObj = get("tests.json?aid=" + accountGroupId);
            if (testMetadataJSONObjectMap == null){testMetadataJSONObjectMap = new HashMap<>();}
            testMetadataJSONObjectMap.put(accountGroupId, testMetadataJSONObj);
        }
        if (testMetadataJSONObjectMap == null){
            throw new Exception("Could not retrieve test information from API - check connection to api.solnotia.com");
        }
        return testMetadataJSONObjectMap;
    }

    /**
     * Fetches the full account-group list once and keeps the groups whose accountGroupName is in
     * accountGroupNames, mapped to their "aid". Names are matched exactly and case-sensitively
     * through List.contains, while organizationName is compared ignoring case. When
     * organizationName is given, groups without an "organizationName" key are skipped. A failed
     * call returns an empty map, and a name that appears twice keeps the last aid seen.
     */
    public HashMap<String, Integer> getAccountGroupIds(List<String> accountGroupNames, String organizationName) {

        HashMap<String, Integer> accountGroupNameMap = new HashMap<>();

        logger.info("Getting ids for " + accountGroupNames.size() + " account groups " + accountGroupNames+ ". Please wait.");
        JSONObject accountGroups = get("account-groups.json");
        if (accountGroups == null) {
            return accountGroupNameMap;
        }
        // A reply without "accountGroups", or entries without "accountGroupName" or "aid", make
        // org.json throw JSONException, which this method does not catch.
        JSONArray accountGroupArray = accountGroups.getJSONArray("accountGroups");
        JSONObject accountGroup;

        for (int i = 0; i < accountGroupArray.length(); i++) {
            accountGroup = accountGroupArray.getJSONObject(i);
            if (organizationName != null) {
                if (accountGroup.has("organizationName")) {
                    if (accountGroup.getString("organizationName").equalsIgnoreCase(organizationName)) {
                        if (accountGroupNames.contains(accountGroup.getString("accountGroupName"))) {
                            accountGroupNameMap.put(accountGroup.getString("accountGroupName"), accountGroup.getInt("aid"));
                        }
                    }
                }
            } else {
                if (accountGroupNames.contains(accountGroup.getString("accountGroupName"))) {
                    accountGroupNameMap.put(accountGroup.getString("accountGroupName"), accountGroup.getInt("aid"));
                }
            }
        }
        return accountGroupNameMap;
    }

    /**
     * With a non-null organizationName, adds the groups whose organization matches it ignoring
     * case, and also every group that has no "organizationName" key. A failed call returns an
     * empty list.
     */
    public List<String> getAllAccountGroupsByNameInOrg(String organizationName){

        List<String> accountGroupNameList = new ArrayList<>();
        JSONObject accountGroups = get("account-groups.json");
        if (accountGroups == null) {
            return accountGroupNameList;
        }
        JSONArray accountGroupArray = accountGroups.getJSONArray("accountGroups");

        JSONObject accountGroup;

        for (int i = 0; i < accountGroupArray.length(); i++) {
            accountGroup = accountGroupArray.getJSONObject(i);
            if (organizationName != null) {
                if (accountGroup.has("organizationName")) {
                    if (accountGroup.getString("organizationName").equalsIgnoreCase(organizationName)) {
                        accountGroupNameList.add(accountGroup.getString("accountGroupName"));
                    }
                }  else {
                    accountGroupNameList.add(accountGroup.getString("accountGroupName"));
                }
            }
        }
        return accountGroupNameList;
    }

    /**
     * An accountGroupId of -1 drops the aid parameter; any other value, other negatives included,
     * is sent as given. No window parameter is sent on either path.
     */
    public JSONObject getDNSServerMetrics(final int testId, final int serverId, int accountGroupId){
        if (accountGroupId != -1) {
            return get("/dns/server/" + testId + "/" + serverId + ".json?aid=" + accountGroupId);
        } else {
            return get("/dns/server/" + testId + "/" + serverId + ".json");
        }
    }

    public JSONObject getAgentsForAccountGroup(int accountGroupId){
        return get("/agents.json?aid=" + accountGroupId);
    }

    /**
     * Reads the first page through getMetrics() with no direction, then every further page, and
     * returns them wrapped as {"testRounds": [...]}. Returns null when the first call fails. A
     * page that fails later ends paging but keeps the pages already read.
     */
    public JSONObject getAllMetricsOfType(int testId, String window, int accountGroupId, String layer, String testType){

        JSONArray metricObjArray = new JSONArray();
        JSONObject metricObj =  getMetrics(layer, testType, testId, window, accountGroupId, null);
        JSONObject container = null;

        if (metricObj != null) {
            container = new JSONObject();
            // Checks "net", then "web", then "voice", and removes "test" only from the first of
            // them that holds it. Later pages keep their "test" objects.
            if (metricObj.has("net") && metricObj.getJSONObject("net").has("test")) {
                metricObj.getJSONObject("net").remove("test");
            } else if (metricObj.has("web") && metricObj.getJSONObject("web").has("test")) {
                metricObj.getJSONObject("web").remove("test");
            } else if (metricObj.has("voice") && metricObj.getJSONObject("voice").has("test")) {
                metricObj.getJSONObject("voice").remove("test");
            }
            metricObjArray.put(metricObj);

            if (metricObj.has("pages")){
                if (metricObj.getJSONObject("pages").has("next")){
                    // Follows "pages.next" links until a page has none or a page cannot be read.
                    // Every page read, including the last, goes into the array.
                    while (true){
                        metricObj = getNextPage(metricObj.getJSONObject("pages").getString("next"));
                        if (metricObj == null) {
                            break;
                        }
                        metricObjArray.put(metricObj);
                        if (!metricObj.has("pages") || !metricObj.getJSONObject("pages").has("next")){
                            break;
                        }
                    }
                }
            }
        }

        if (container != null && metricObjArray.length() != 0){
            container.put("testRounds", metricObjArray);
        }
        return container;
    }

    /**
     * Uses the same paging and wrapping as getAllMetricsOfType, fixed to the net/metrics path, and
     * passes direction through. A null direction leaves the parameter off in getMetrics().
     */
    public JSONObject getAgentToAgentNetworkMetrics(int testId, String window, int accountGroupId, String direction){

        JSONArray metricObjArray = new JSONArray();
        JSONObject metricObj =  getMetrics("net", "metrics", testId, window, accountGroupId, direction);
        JSONObject container = null;

        if (metricObj != null) {
            container = new JSONObject();
            if (metricObj.has("net")) {
                if (metricObj.getJSONObject("net").has("test")) {
                    metricObj.getJSONObject("net").remove("test");
                }
            }
            metricObjArray.put(metricObj);

            if (metricObj.has("pages")){
                if (metricObj.getJSONObject("pages").has("next")){
                    while (true){
                        metricObj = getNextPage(metricObj.getJSONObject("pages").getString("next"));
                        if (metricObj == null) {
                            break;
                        }
                        metricObjArray.put(metricObj);
                        if (!metricObj.has("pages") || !metricObj.getJSONObject("pages").has("next")){
                            break;
                        }
                    }
                }
            }
        }

        if (container != null && metricObjArray.length() != 0){
            container.put("testRounds", metricObjArray);
        }
        return container;
    }

    /**
     * Exactly "BIDIRECTIONAL" sends no direction parameter, and every other value is passed as
     * given. direction must not be null, since equals is called on it.
     */
    public JSONObject getAgentToAgentPathVisualizationData(int testId, String window, int accountGroupId, String direction){

        JSONArray metricObjArray = new JSONArray();
        JSONObject metricObj = null;
        if (direction.equals("BIDIRECTIONAL")){
            metricObj = getMetrics("net", "path-vis", testId, window, accountGroupId, null);
        } else {
            metricObj = getMetrics("net", "path-vis", testId, window, accountGroupId, direction);
        }
        JSONObject container = null;
        if (metricObj != null) {
            container = new JSONObject();
            if (metricObj.has("net")) {
                if (metricObj.getJSONObject("net").has("test")) {
                    metricObj.getJSONObject("net").remove("test");
                }
            }
            metricObjArray.put(metricObj);

            if (metricObj.has("pages")){
                if (metricObj.getJSONObject("pages").has("next")){
                    while (true){
                        metricObj = getNextPage(metricObj.getJSONObject("pages").getString("next"));
                        if (metricObj == null) {
                            break;
                        }
                        metricObjArray.put(metricObj);
                        if (!metricObj.has("pages") || !metricObj.getJSONObject("pages").has("next")){
                            break;
                        }
                    }
                }
            }
        }

        if (container != null && metricObjArray.length() != 0){
            container.put("testRounds", metricObjArray);
        }
        return container;
    }

    /**
     * Fetches the path-visualization detail for one round and one agent, with the same
     * "BIDIRECTIONAL" rule as above. Removes net.test when it is present and returns null when
     * get() fails.
     */
    public JSONObject getAgentToAgentDetailedPathVisualizationMetrics(int testId,  int accountGroupId, int roundId, int agentId, String direction){
        JSONObject detailedPathVisualizationObj;
         if (direction.equals("BIDIRECTIONAL")){
            detailedPathVisualizationObj = get("/net/path-vis/"+testId+"/"+agentId+"/"+roundId+".json?aid="+accountGroupId);
         } else {
             detailedPathVisualizationObj = get("/net/path-vis/" + testId + "/" + agentId + "/" + roundId + ".json?aid=" + accountGroupId+"&direction="+direction);
         }
         if (detailedPathVisualizationObj != null && detailedPathVisualizationObj.has("net")){
             if (detailedPathVisualizationObj.getJSONObject("net").has("test")){
                 detailedPathVisualizationObj.getJSONObject("net").remove("test");
             }
         }
         return detailedPathVisualizationObj;
    }

    /**
     * Calls getDnsServerMetrics once per server id, in list order, follows that server's pages,
     * and puts every page of every server into one flat "testRounds" array. The container is never
     * null: an empty id list returns an empty object without "testRounds".
     */
    public JSONObject getAllDNSServerMetrics(int testId, String window, int accountGroupId, List<Integer> dnsServerIds){

        JSONArray metricObjArray = new JSONArray();
        JSONObject container = new JSONObject();
        for (int dnsServerId : dnsServerIds) {
            JSONObject dnsServerMetricObj = getDnsServerMetrics(testId, dnsServerId, accountGroupId, window);
            // Expects every first page to hold a "dns" object. Its "test" is removed only from
            // that first page, not from pages read afterwards.
            dnsServerMetricObj.getJSONObject("dns").remove("test");
            metricObjArray.put(dnsServerMetricObj);
            if (dnsServerMetricObj.has("pages")){
                if (dnsServerMetricObj.getJSONObject("pages").has("next")){
                    while (true){
                        dnsServerMetricObj = getNextPage(dnsServerMetricObj.getJSONObject("pages").getString("next"));
                        if (dnsServerMetricObj == null) {
                            break;
                        }
                        metricObjArray.put(dnsServerMetricObj);
                        if (!dnsServerMetricObj.has("pages") || !dnsServerMetricObj.getJSONObject("pages").has("next")){
                            break;
                        }
                    }
                }
            }
        }
        if (metricObjArray.length() != 0) {
            container.put("testRounds", metricObjArray);
        }
        return container;
    }

    /**
     * Turns an absolute "next" link back into a relative query. Example: with apiUrl "B" and
     * apiVersion "v6", "B/v6/net/metrics/7.json?page=2" becomes "net/metrics/7.json?page=2", which
     * get() then prefixes again. replace removes every occurrence of that prefix, and a link
     * without it is passed on whole.
     */
    private JSONObject getNextPage(String url){
        return get(url.replace(apiUrl + "/" + apiVersion + "/", ""));
    }

    /**
     * Builds "/layer/testType/testId.json?aid=...&window=..." and adds "&direction=..." only for a
     * non-null direction. Values are concatenated without URL encoding.
     */
    private JSONObject getMetrics(String layer, String testType, int testId, String window, int accountGroupId, String direction){
        if (direction == null) {
            return get("/" + layer + "/" + testType + "/" + testId + ".json?aid=" + accountGroupId + "&window=" + window);
        } else {
            return get("/" + layer + "/" + testType + "/" + testId + ".json?aid=" + accountGroupId + "&window=" + window +"&direction="+direction);
        }
    }

    /**
     * Unlike the public getDNSServerMetrics, always sends both aid and window.
     */
    private JSONObject getDnsServerMetrics(int testId, int serverId, int accountGroupId, String window){
        return get("/dns/server/" + testId + "/" + serverId + ".json?aid=" + accountGroupId + "&window=" + window);
    }

    /**
     * Fetches the web transaction detail for one round and one agent. Removes web.test when it is
     * present and returns null when get() fails.
     */
    public JSONObject getWebTransactionDetail(int testId, int accountGroupId, int roundId, int agentId){
        JSONObject webTransactionDetailObj = get("/web/web-transactions/"+testId+"/"+agentId+"/"+roundId+".json?aid="+accountGroupId);
        if (webTransactionDetailObj != null && webTransactionDetailObj.has("web")){
            if (webTransactionDetailObj.getJSONObject("web").has("test")){
                webTransactionDetailObj.getJSONObject("web").remove("test");
            }
        }
        return webTransactionDetailObj;
    }

    /**
     * Requests the same path as the "BIDIRECTIONAL" branch of
     * getAgentToAgentDetailedPathVisualizationMetrics.
     */
    public JSONObject getDetailedPathVisualizationMetrics(int testId,  int accountGroupId, int roundId, int agentId){
        JSONObject detailedPathVisualizationObj = get("/net/path-vis/"+testId+"/"+agentId+"/"+roundId+".json?aid="+accountGroupId);
        if (detailedPathVisualizationObj != null && detailedPathVisualizationObj.has("net")){
            if (detailedPathVisualizationObj.getJSONObject("net").has("test")){
                detailedPathVisualizationObj.getJSONObject("net").remove("test");
            }
        }
        return detailedPathVisualizationObj;
    }

    /**
     * from and to are appended as given, without URL encoding.
     */
    private JSONObject getMetricsRange(String layer, String testType, int testId, String from, String to, int accountGroupId){
        return get("/"+layer+"/"+testType+"/"+testId+".json?aid="+accountGroupId+"&from="+from+"&to="+to);
    }

    /**
     * For each id, fetches agents.json and keeps the agents whose "agentType" does not contain
     * "Cloud", matched case-sensitively. An id gets an entry only when its reply has "agents";
     * that entry may be an empty array. The exception is thrown when no id got an entry, which
     * includes an empty input array. An agent without "agentType" makes getString throw
     * JSONException.
     */
    public HashMap<Integer, JSONArray> getEnterpriseAgentAndClusterData(int[] accountGroupIds)  throws Exception{

        HashMap<Integer, JSONArray> enterpriseAgentJSONObjectMap = null;
        JSONObject eaDataJSONObj;
        JSONArray outJSONArray;
        for (int accountGroupId : accountGroupIds){
            eaDataJSONObj = get("agents.json?aid="+accountGroupId);
            outJSONArray = new JSONArray();
            if (eaDataJSONObj != null) {
                if (eaDataJSONObj.has("agents")) {
                    JSONArray eaJSONArray = eaDataJSONObj.getJSONArray("agents");
                    for (int i = 0; i < eaJSONArray.length(); i++){
                        JSONObject agentObj = eaJSONArray.getJSONObject(i);
                        if (!agentObj.getString("agentType").contains("Cloud")){
                            outJSONArray.put(agentObj);
                        }
                    }
                    if (enterpriseAgentJSONObjectMap == null){enterpriseAgentJSONObjectMap = new HashMap<>();}
                    enterpriseAgentJSONObjectMap.put(accountGroupId, outJSONArray);
                }
            }
        }
        if (enterpriseAgentJSONObjectMap == null){
            throw new Exception("Enterprise Agent data could not be retrieved. Ensure that configuration is correct and user can query API.");
        }
        return enterpriseAgentJSONObjectMap;
    }

    /**
     * get() reports failure by returning null, so a failed call returns null here rather than
     * throwing.
     */
    public JSONObject getAgentDetail(int agentId, int accountGroupId) throws Exception{
        return get("agents/"+agentId+".json?aid="+accountGroupId);
    }

    /**
     * An id enters the map only when its reply holds an "alert" key. Failed calls and replies
     * without that key leave the id out, and the method then returns a smaller or empty map
     * instead of throwing.
     */
    public HashMap<Integer, JSONObject> getActiveAlertsForAccountGroups(int[] accountGroupIds){

        logger.info("Connecting to API to retrieve active alert data for "+accountGroupIds.length+" account groups ("+ Arrays.toString(accountGroupIds)+"). Please wait.");
        HashMap<Integer, JSONObject> alertDataJSONObjectMap = new HashMap<>();
        JSONObject alertDataJSONObj;

        for (int accountGroupId : accountGroupIds){
            alertDataJSONObj = get("alerts.json?aid="+accountGroupId);
            if (alertDataJSONObj != null && alertDataJSONObj.has("alert")) {
                alertDataJSONObjectMap.put(accountGroupId, alertDataJSONObj);
            }
        }
        logger.info("API call to alert endpoint completed.");
        return alertDataJSONObjectMap;
    }

    public JSONObject getAlertDetail(String alertId, int accountGroupId){
        return get("/alerts/"+alertId+".json?aid="+accountGroupId);
    }

    public JSONObject getMetadataForAlertRule(int ruleId, int accountGroupId){
        return get("/alert-rules/"+ruleId+".json?aid="+accountGroupId);
    }

    public JSONObject getMetadataForTest(int testId, int accountGroupId){
        return get("/tests/"+testId+".json?aid="+accountGroupId);
    }

    /**
     * The result array runs parallel to accountGroupIds: slot i holds group i's reply and is null
     * where that call failed. The array is allocated on the first success, so the exception is
     * thrown only when every call failed or the id array is empty.
     */
    public JSONObject[] getActivityLogForAccountGroups(String window, int[] accountGroupIds) throws Exception{

        JSONObject[] activityLogJSONObjs = null;
        JSONObject auditObj;
        logger.info("Connecting to API to retrieve activity log data for "+accountGroupIds.length+" account groups. Please wait.");
        for (int i = 0; i < accountGroupIds.length; i++){
            auditObj = get("/audit/user-events/search.json?aid="+accountGroupIds[i]+"&window="+window);
            if (auditObj != null) {
                if (activityLogJSONObjs == null){activityLogJSONObjs = new JSONObject[accountGroupIds.length];}
                activityLogJSONObjs[i] = auditObj;
            }
        }
        if (activityLogJSONObjs != null) {
            logger.info("Activity log data retrieved.");
            return activityLogJSONObjs;
        } else {
            throw new Exception("Activity log data was not retrieved from API - check connection to api.solnotia.com!");
        }
    }

    /**
     * Runs the same retry loop as get(), but takes a full URL and credentials instead of building
     * them from apiUrl, apiVersion and the fields. It appends no ".json" and logs no debug lines.
     * The Basic header is built only when both username and basicAuthToken are non-null.
     */
    public JSONObject getUrl(String urlStr, String username, String basicAuthToken){

        JSONObject payload = null;
        HttpsURLConnection hc;
        InputStream is;
        InputStream stream;
        byte[] responseBody;
        URL url;
        String credentials;
        String basicAuth = null;
        String response;
        int timeoutRetries = 0;
        int rateLimitRetries = 0;

        while (timeoutRetries + rateLimitRetries <= apiMaxRetries){
            try {
                url = new URL(urlStr);
                if (username != null && basicAuthToken != null){
                    credentials = username + ":" + basicAuthToken;
                    basicAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                }

                if (proxy != null){
                    hc = (HttpsURLConnection) url.openConnection(proxy);
                } else {
                    hc = (HttpsURLConnection) url.openConnection();
                }

                hc.setRequestProperty("Authorization", basicAuth);
                hc.setRequestMethod("GET");
                hc.setRequestProperty("Content-Type", "application/json");
                hc.setConnectTimeout(apiSocketConnectTimeoutMs);
                hc.setReadTimeout(apiSocketReadTimeoutMs);

                if (hc.getResponseCode()==200){
                    if (rateLimitRetries!=0 && timeoutRetries == 0){
                        logger.info("200 OK returned after "+rateLimitRetries+" retries due to rate limiting...");
                    }
                    if (timeoutRetries!=0 && rateLimitRetries == 0){
                        logger.info("200 OK returned after "+timeoutRetries+" retries due to API timeout...");
                    }
                    if (timeoutRetries!=0 && rateLimitRetries != 0){
                        logger.info("200 OK returned after "+rateLimitRetries+"  retries due to rate limiting, "+timeoutRetries+" retries due to API timeout.");
                    }
                    is = hc.getInputStream();
                    responseBody = IOUtils.toByteArray(is);
                    payload = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    hc.disconnect();
                    return payload;
                } else if (hc.getResponseCode()==429) {

                    // If the reset header reads 1005 and the clock reads 1000, backOff is 5 and
                    // the thread sleeps 5000 ms. A missing header yields the -1 default, which
                    // selects apiCallBackoffMs.
                    long timeNow = Instant.now().getEpochSecond();
                    long nextTryTime = hc.getHeaderFieldLong("X-Organization-Rate-Limit-Reset", -1);
                    long backOff;

                    if (nextTryTime == -1){
                        backOff = apiCallBackoffMs;
                        logger.warn("API returns HTTP 429 (Too Many Requests) (no rate limit info in HTTP headers). Sleeping "+ backOff+" ms before next call. ");
                        Thread.sleep(backOff);
                    } else {
                        backOff = (nextTryTime - timeNow);
                        logger.warn("API returns HTTP 429 (Too Many Requests). Sleeping "+ backOff+" seconds before next call.");
                        Thread.sleep(backOff*1000);
                    }
                    rateLimitRetries++;
                } else {
                    // Reads error bodies from getErrorStream(), falling back to getInputStream()
                    // when that is null. The "\Z" delimiter makes next() return the whole body as
                    // one token.
                    stream = hc.getErrorStream();
                    if (stream == null){
                        stream = hc.getInputStream();
                    }
                    Scanner scanner = new Scanner(stream);
                    scanner.useDelimiter("\\Z");
                    response = scanner.next();
                    if (hc.getResponseCode() != 404) {
                        logger.warn("API returns HTTP " + hc.getResponseCode() + " " + hc.getResponseMessage() + " => Details: "+response);
                    } else {
                        logger.warn("When calling "+url+" API returns HTTP " + hc.getResponseCode() + " " + hc.getResponseMessage());
                    }
                    // Every status other than 200 and 429 ends the loop at once, with no retry, so
                    // the method returns null.
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.warn("Caught exception while calling "+urlStr, e);
                timeoutRetries++;
                try {
                    logger.warn("Sleeping "+apiCallBackoffMs+" ms before next call.");
                    Thread.sleep(apiCallBackoffMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return payload;
    }

    /**
     * Rebuilds the connection and the Basic header on every attempt, so nothing is kept between
     * tries. Returns the parsed object only on a 200 reply, and null in every other case.
     */
    private JSONObject get(final String query) {

        JSONObject payload = null;
        HttpsURLConnection hc;
        InputStream is;
        InputStream stream;
        byte[] responseBody;
        URL url;
        String credentials;
        String basicAuth = null;
        String response;

        // The query is appended after a "/", so callers may pass it with or without a leading
        // slash, and it reaches the URL unchanged.
        String fullUrl = apiUrl + "/" + apiVersion + "/" + query;

        int timeoutRetries = 0;
        int rateLimitRetries = 0;

        logger.debug("-> Calling Get for \"" + fullUrl + "\"");

        // Appends ".json" only when the text contains no ".json" at all; for example,
        // "account-groups" becomes ".../account-groups.json". The debug line above logs the URL
        // before this suffix is added.
        if (!fullUrl.contains(".json")){
            fullUrl+=".json";
        }

        // The loop ends on a 200, which returns the payload, or on any other status except 429,
        // an interrupt, or once exceptions and 429s have been retried apiMaxRetries times; these
        // return null.
        while (timeoutRetries + rateLimitRetries <= apiMaxRetries){
            try {
                url = new URL(fullUrl);
                // Basic auth: Base64 of "username:basicAuthToken" encoded as UTF-8, sent with the
                // "Basic " scheme on every attempt.
                credentials = username + ":" + basicAuthToken;
                basicAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

                if (proxy != null){
                    hc = (HttpsURLConnection) url.openConnection(proxy);
                } else {
                    hc = (HttpsURLConnection) url.openConnection();
                }

                hc.setRequestProperty("Authorization", basicAuth);
                hc.setRequestMethod("GET");
                hc.setRequestProperty("Content-Type", "application/json");
                hc.setConnectTimeout(apiSocketConnectTimeoutMs);
                hc.setReadTimeout(apiSocketReadTimeoutMs);

                // The later getResponseCode() calls in the branches below read the status
                // HttpURLConnection has already cached, so the request is sent only once per
                // attempt.
                if (hc.getResponseCode()==200){
                    logger.debug("-> API Returned 200 for URL \""+fullUrl+"\"");
                    if (rateLimitRetries!=0 && timeoutRetries == 0){
                        logger.info("200 OK returned after "+rateLimitRetries+" retries due to rate limiting...");
                    }
                    if (timeoutRetries!=0 && rateLimitRetries == 0){
                        logger.info("200 OK returned after "+timeoutRetries+" retries due to API timeout...");
                    }
                    if (timeoutRetries!=0 && rateLimitRetries != 0){
                        logger.info("200 OK returned after "+rateLimitRetries+"  retries due to rate limiting, "+timeoutRetries+" retries due to API timeout.");
                    }
                    is = hc.getInputStream();
                    responseBody = IOUtils.toByteArray(is);
                    // Reads the whole body as bytes and decodes it as UTF-8. A body that is not a
                    // JSON object makes JSONObject throw, and the general catch below counts that
                    // as a retry.
                    payload = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    hc.disconnect();
                    return payload;
                } else if (hc.getResponseCode()==429) {
                    // Same reset arithmetic as in getUrl(). If the reset time has already passed,
                    // backOff is negative, Thread.sleep throws IllegalArgumentException, and the
                    // general catch counts a timeout retry and sleeps apiCallBackoffMs.
                    long timeNow = Instant.now().getEpochSecond();
                    long nextTryTime = hc.getHeaderFieldLong("X-Organization-Rate-Limit-Reset", -1);
                    long backOff;
                    if (nextTryTime == -1){
                        backOff = apiCallBackoffMs;
                        logger.warn("API returns HTTP 429 (Too Many Requests) (no rate limit info in HTTP headers). Sleeping "+ backOff+" ms before next call. ");
                        Thread.sleep(backOff);
                    } else {
                        backOff = (nextTryTime - timeNow);
                        logger.warn("API returns HTTP 429 (Too Many Requests). Sleeping "+ backOff+" seconds before next call.");
                        Thread.sleep(backOff*1000);
                    }
                    rateLimitRetries++;
                } else {
                    // When a non-200 status has no error stream, getInputStream() throws
                    // IOException for 4xx and 5xx codes, and the general catch then retries. An
                    // empty body makes Scanner.next() throw NoSuchElementException, which is
                    // handled the same way.
                    stream = hc.getErrorStream();
                    if (stream == null){
                        stream = hc.getInputStream();
                    }
                    Scanner scanner = new Scanner(stream);
                    scanner.useDelimiter("\\Z");
                    response = scanner.next();
                    // A 404 is logged with the URL but without the body; other codes log the body
                    // as well.
                    if (hc.getResponseCode() != 404) {
                        logger.warn("-> API call to \"" + url + "\" returns HTTP " + hc.getResponseCode() + " " + hc.getResponseMessage() + " => Details: "+response);
                    } else {
                            logger.warn("When calling "+url+" API returns HTTP " + hc.getResponseCode() + " " + hc.getResponseMessage());
                    }
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.warn("Caught exception while calling "+fullUrl, e);
                timeoutRetries++;
                try {
                    logger.warn("Sleeping "+apiCallBackoffMs+" ms before next call.");
                    Thread.sleep(apiCallBackoffMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return payload;
    }

    /**
     * Sends one GET to testEndpoint, without an Authorization header and without retries, through
     * the same proxy and timeouts as the other calls. Returns the body with its line breaks
     * removed. Any exception is logged and yields null; this includes the IOException that
     * getInputStream() throws for 4xx and 5xx statuses.
     */
    public String testConnection() {
        String payload = null;
        String inputLine;
        try {
            URL url = new URL(testEndpoint);
            HttpsURLConnection hc;
            if (proxy != null){
                hc = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                hc = (HttpsURLConnection) url.openConnection();
            }
            hc.setDoOutput(true);
            hc.setRequestMethod("GET");
            hc.setRequestProperty("Content-Type", "application/json");
            hc.setConnectTimeout(apiSocketConnectTimeoutMs);
            hc.setReadTimeout(apiSocketReadTimeoutMs);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(hc.getInputStream()));
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            logger.debug("Response received from API: "+response.toString());
            payload = response.toString();
            hc.disconnect();
        } catch (Exception e) {
            logger.warn("Exception raised:", e);
        }
        return payload;
    }

    /**
     * Returns null until setMakeApiCalls() has been called. Unboxing that null into a boolean
     * would throw NullPointerException.
     */
    public Boolean makeApiCalls() {
        return makeApiCalls;
    }

    public void setMakeApiCalls(Boolean makeApiCalls) {
        this.makeApiCalls = makeApiCalls;
    }

    public void disableTest(int testId){

        // Todo - not implemented
    }

    public void enableTest(int testId){

        // Todo - not implemented
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Affects later get() and getNextPage() calls, since both build their URLs from this field.
     * testEndpoint keeps the version fixed at construction.
     */
    public void setApiVersion( String apiVersion ) {
        this.apiVersion = apiVersion;
    }

    /**
     * Reads the stream line by line with the platform default charset and joins the lines with no
     * separator. Closing the reader also closes inputStream.
     */
    private  String readInputStream( final InputStream inputStream ) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseString = new StringBuilder();
        String line;
        while( (line = bufferedReader.readLine()) != null ) {
            responseString.append(line);
        }
        bufferedReader.close();
        return responseString.toString();
    }
}
