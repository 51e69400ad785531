/*
 * Each test wires the poller's managers by hand against the fixture server, drives one job, then
 * inspects what the receiver recorded. setUp gives every test a fresh API client, a fresh temp
 * directory for state files and an empty receiver, and it installs the shared account group and
 * agent fixtures. Routes are never reset, so a test overrides them with api.route as its scenario
 * moves on. Restarts are simulated by building a second manager over the same state file and
 * asserting that nothing new is posted. Private members are reached through ReflectionTestUtils.
 */
package com.solnotia.apipoller;

import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.ApiServer;
import com.solnotia.support.Receiver;
import com.solnotia.util.APICallbackService;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;
import com.solnotia.util.network.TEAPI;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The API poller's jobs through its own managers, against an HTTPS API with fixture data, posting
 * to a test receiver.
 */
class ApiPollerTest {

    /**
     * These are static, so the fixture server and the receiver are shared across tests. Since
     * setUp never clears api routes, a route set by one test can still answer in the next, and
     * each test sets the routes it depends on.
     */
    static final ApiServer api = new ApiServer();
    static final Receiver hooks = new Receiver();
    /**
     * One callback service is built directly, outside Spring, and is handed to every manager in a
     * test.
     */
    private final APICallbackService callbacks = new APICallbackService();
    private TEAPI teapi;
    private APIPollerUtil util;
    private File dir;

    @BeforeEach
    void setUp() throws Exception {
        // The last argument is the fixture server's base URL, so API calls in these tests go
        // there.
        teapi = new TEAPI("api@example.com", "token", "v6", false, false, "http", 100, 3000, 3000, 3,
                null, 0, null, null, api.url());
        // Webhooks sent through this util go to the receiver's /hooks path, which hook() and
        // hooks.count later read.
        util = new APIPollerUtil(new Network(), hooks.url("/hooks"));
        // A new temp directory per test keeps one test's state files out of the next. Within a
        // test, a path is reused on purpose to simulate a restart.
        dir = Files.createTempDirectory("state").toFile();
        // The receiver is shared, so it is emptied before each test and every count starts at
        // zero.
        hooks.clear();
        // There are four groups: three in one organisation, of which two match "Prod*", and one in
        // another organisation. This lets both the name filter and the organisation filter be
        // exercised.
        api.route("/account-groups.json", "{\"accountGroups\":["
                + "{\"aid\":1001,\"accountGroupName\":\"Prod EU\",\"organizationName\":\"Example Org\"},"
                + "{\"aid\":1002,\"accountGroupName\":\"Prod US\",\"organizationName\":\"Example Org\"},"
                + "{\"aid\":1003,\"accountGroupName\":\"Lab\",\"organizationName\":\"Example Org\"},"
                + "{\"aid\":2001,\"accountGroupName\":\"Other\",\"organizationName\":\"Other Org\"}]}");
        // Group 1001 lists two enterprise agents, one of them a cluster, and one cloud agent. Only
        // the two enterprise agents get detail routes below.
        api.route("/agents.json?aid=1001", "{\"agents\":[{\"agentId\":201,\"agentName\":\"ea-london\",\"agentType\":\"Enterprise\"},"
                + "{\"agentId\":202,\"agentName\":\"ea-cluster\",\"agentType\":\"Enterprise Cluster\"},"
                + "{\"agentId\":301,\"agentName\":\"Frankfurt\",\"agentType\":\"Cloud\"}]}");
        // Both agents start online, so no agent alert is pending unless a test changes the states.
        agentStates("Online", "Online");
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Formats epoch milliseconds in the UTC "yyyy-MM-dd HH:mm:ss" form that
     * HelperClass.convertStringToDate parses.
     */
    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * Re-routes both agent detail responses with the given states, and both carry rule 601 with a
     * 10-minute lastContact expression. The standalone agent's lastSeen is 1,200,000 ms, or 20
     * minutes, in the past, while the member's is the current time. Between calls, only the state
     * strings change.
     */
    private void agentStates(String agent, String member) {
        String rules = "\"notificationRules\":[{\"ruleId\":601,\"ruleName\":\"Agent offline\",\"expression\":\"((lastContact >= 10 minutes))\"}]";
        api.route("/agents/201.json?aid=1001", "{\"agents\":[{\"agentId\":201,\"agentName\":\"ea-london\",\"agentType\":\"Enterprise\","
                + "\"hostname\":\"ea-london.example.com\",\"agentState\":\"" + agent + "\",\"lastSeen\":\"" + utc(System.currentTimeMillis() - 1200000)
                + "\",\"ipAddresses\":[\"10.1.0.15\"]," + rules + "}]}");
        api.route("/agents/202.json?aid=1001", "{\"agents\":[{\"agentId\":202,\"agentName\":\"ea-cluster\",\"agentType\":\"Enterprise Cluster\","
                + rules + ",\"clusterMembers\":[{\"memberId\":2021,\"name\":\"nyc-1\",\"hostname\":\"nyc1.example.com\",\"agentState\":\""
                + member + "\",\"lastSeen\":\"" + utc(System.currentTimeMillis()) + "\",\"ipAddresses\":[\"10.2.0.11\"]}]}]}");
    }

    /**
     * Each call builds a new manager that reads and writes ea.dat and ea-ts.dat in the temp
     * directory and watches only group 1001. Its numeric settings are the same in every test.
     */
    private EnterpriseAgentClusterManager eaManager() {
        return new EnterpriseAgentClusterManager(path("ea.dat"), 10, 80, 600, hooks.url("/hooks"), path("ea-ts.dat"),
                teapi, new int[]{1001});
    }

    /**
     * Builds an active network alert on rule 501 that names one agent, 201, so enrichment can look
     * that agent up in the fixtures.
     */
    private static JSONObject alert(int id, int testId) {
        return new JSONObject().put("alertId", id).put("ruleId", 501).put("ruleName", "Loss").put("ruleExpression", "((loss >= 10%))")
                .put("testId", testId).put("testName", "Web").put("type", "Network").put("active", 1)
                .put("dateStart", "2026-12-17 09:00:00").put("violationCount", 1).put("permalink", "p")
                .put("agents", new JSONArray().put(new JSONObject().put("agentId", 201).put("agentName", "ea-london")
                        .put("dateStart", "2026-12-17 09:00:00").put("metricsAtStart", "12% loss").put("permalink", "p")));
    }

    /**
     * Waits for the next /hooks post whose body contains the quoted event type and parses it. It
     * returns null when the receiver yields none.
     */
    private JSONObject hook(String eventType) throws InterruptedException {
        Receiver.Request r = hooks.next("/hooks", "\"" + eventType + "\"");
        return r == null ? null : new JSONObject(r.body);
    }

    @Test
    void accountGroupsAreIncludedByNameOrWildcardThenExcludedAndClearsSuppressed() {
        TEAPIPoller poller = new TEAPIPoller();
        AccountGroupConfiguration groups = new AccountGroupConfiguration();
        // "Prod*" matches Prod EU and Prod US, "Lab" matches by its exact name, and "Missing"
        // matches nothing. Exclude then drops Prod US, and group 2001 belongs to another
        // organisation, which leaves 1001 and 1003.
        groups.setInclude(List.of("Prod*", "Lab", "Missing"));
        groups.setExclude(List.of("Prod US"));
        groups.setSuppressAlertClearWebhooks(List.of("Lab"));
        ReflectionTestUtils.setField(poller, "teapi", teapi);
        ReflectionTestUtils.setField(poller, "organizationName", "Example Org");
        ReflectionTestUtils.setField(poller, "accountGroupConfiguration", groups);
        // The method is private and normally runs on the poller's schedule, so it is invoked
        // reflectively once the fields it reads are set.
        ReflectionTestUtils.invokeMethod(poller, "fetchAccountGroupNames");
        assertThat(poller.accountGroupIds).containsExactlyInAnyOrder(1001, 1003);
        // Suppression is configured by name but stored by id, so "Lab" becomes 1003.
        assertThat(poller.suppressClearAGIds).containsExactly(1003);
    }

    @Test
    void newAlertIsTriggeredEnrichedAndItsDisappearanceClearedFromItsDetail() throws Exception {
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":101,\"testName\":\"Web\",\"type\":\"agent-to-server\",\"description\":\"Front end\"}]}");
        api.route("/alert-rules/501.json?aid=1001", "{\"alertRules\":[{\"ruleId\":501,\"notifications\":{\"email\":{\"message\":\"Page the NOC\"}}}]}");
        api.route("/alerts.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9001, 101))).toString());
        HashMap<Integer, JSONObject> tests = teapi.getTestsForAccountGroups(new int[]{1001});
        // The manager gets the test map fetched up front, eaManager for agent detail, and an empty
        // suppression list, so clears are sent for group 1001.
        AlertManager alerts = new AlertManager(teapi, callbacks, new ArrayList<>(List.of("description", "type")), path("alerts.dat"),
                true, new String[]{"description", "type"}, eaManager(), tests, util, new ArrayList<>());

        alerts.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        JSONObject trigger = hook("ALERT_NOTIFICATION_TRIGGER").getJSONObject("alert");
        JSONObject agent = trigger.getJSONArray("agents").getJSONObject(0);
        // hostname and agentType come from the agent detail and agent list fixtures, not from the
        // alert itself.
        assertThat(agent.getString("hostname")).isEqualTo("ea-london.example.com");
        assertThat(agent.getString("agentType")).isEqualTo("Enterprise");
        // The email message is taken from alert rule 501's notification settings.
        assertThat(trigger.getString("emailMessage")).isEqualTo("Page the NOC");
        assertThat(trigger.getJSONObject("metadata").getString("description")).isEqualTo("Front end");
        // testType joins the alert type with a readable form of the test's type, "agent-to-server"
        // here.
        assertThat(trigger.getJSONObject("metadata").getString("testType")).isEqualTo("Network - Agent to Server");

        // Once 9001 drops out of the active list, its single-alert detail is fetched; here it is
        // marked inactive, and a clear with dateEnd is expected.
        api.route("/alerts.json?aid=1001", "{\"alert\":[]}");
        api.route("/alerts/9001.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9001, 101).put("active", 0))).toString());
        alerts.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        JSONObject clear = hook("ALERT_NOTIFICATION_CLEAR");
        assertThat(clear.getJSONObject("alert").getInt("alertId")).isEqualTo(9001);
        assertThat(clear.getJSONObject("alert").has("dateEnd")).isTrue();
    }

    @Test
    void aTriggerThatFailsNeitherStopsTheOthersNorMakesTheNextPollResendThem() throws Exception {
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":101,\"testName\":\"Web\",\"type\":\"agent-to-server\"}]}");
        JSONObject withoutTest = alert(9005, 101);
        // Without testId, alert 9005 is the trigger that fails to build.
        withoutTest.remove("testId");
        api.route("/alerts.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9004, 101))).toString());
        AlertManager alerts = new AlertManager(teapi, callbacks, new ArrayList<>(List.of("description")), path("alerts.dat"),
                true, new String[]{"description"}, eaManager(), teapi.getTestsForAccountGroups(new int[]{1001}), util, new ArrayList<>());
        alerts.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        // On the second poll, 9004 is still active, 9005 fails and 9006 is new. The third poll
        // repeats the same list, so 9006 must be posted exactly once and 9005 never.
        api.route("/alerts.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9004, 101)).put(withoutTest)
                .put(alert(9006, 101))).toString());
        alerts.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        alerts.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        assertThat(hooks.count("/hooks", "\"alertId\":9006")).isEqualTo(1);
        assertThat(hooks.count("/hooks", "\"alertId\":9005")).isZero();
    }

    @Test
    void alertStateSurvivesARestartAndClearsOfSuppressedGroupsAreNotSent() throws Exception {
        api.route("/alerts.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9002, 101))).toString());
        // With metadata off and no suppressed groups, this manager posts the trigger for 9002 and
        // leaves its state in alerts.dat.
        new AlertManager(teapi, callbacks, null, path("alerts.dat"), false, null, eaManager(), null, util, new ArrayList<>())
                .buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        assertThat(hook("ALERT_NOTIFICATION_TRIGGER")).isNotNull();

        // This manager uses the same state file, so 9002 is already known and its first poll sends
        // nothing. Group 1001 is now in the suppression list.
        AlertManager restarted = new AlertManager(teapi, callbacks, null, path("alerts.dat"), false, null, eaManager(), null,
                util, new ArrayList<>(List.of(1001)));
        restarted.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        api.route("/alerts.json?aid=1001", "{\"alert\":[]}");
        // The detail still shows the alert, yet no clear may be posted for the suppressed group.
        // The sleep gives any stray post time to arrive before counting.
        api.route("/alerts/9002.json?aid=1001", new JSONObject().put("alert", new JSONArray().put(alert(9002, 101))).toString());
        restarted.buildAndSendAlertJSONPayloads(teapi.getActiveAlertsForAccountGroups(new int[]{1001}));
        Thread.sleep(500);
        assertThat(hooks.count("/hooks")).isZero();
    }

    @Test
    void offlineEnterpriseAgentAndClusterMemberTriggerAndTheirClearsCarryTheTriggerIds() throws Exception {
        EnterpriseAgentClusterManager ea = eaManager();
        // With both agents offline, the standalone agent and the cluster member each raise their
        // own trigger in either order, hence the in-any-order check.
        agentStates("Offline", "Offline");
        ea.updateEnterpriseAgentCacheData();
        ea.doEnterpriseAgentsClustersCheck();
        JSONObject agentTrigger = hook("AGENT_ALERT_NOTIFICATION_TRIGGER").getJSONObject("agentAlert");
        JSONObject memberTrigger = hook("AGENT_ALERT_NOTIFICATION_TRIGGER").getJSONObject("agentAlert");
        assertThat(List.of(agentTrigger.getString("hostname"), memberTrigger.getString("hostname")))
                .containsExactlyInAnyOrder("ea-london.example.com", "nyc1.example.com");

        // With both back online, each clear must carry the alertId of the trigger it ends.
        agentStates("Online", "Online");
        ea.updateEnterpriseAgentCacheData();
        ea.doEnterpriseAgentsClustersCheck();
        List<String> clearIds = List.of(hook("AGENT_ALERT_NOTIFICATION_CLEAR").getJSONObject("agentAlert").getString("alertId"),
                hook("AGENT_ALERT_NOTIFICATION_CLEAR").getJSONObject("agentAlert").getString("alertId"));
        assertThat(clearIds).containsExactlyInAnyOrder(agentTrigger.getString("alertId"), memberTrigger.getString("alertId"));
    }

    @Test
    void removingCachedAgentAlertsRemovesEveryMatchAndKeepsTheOthers() {
        EnterpriseAgentClusterManager ea = eaManager();
        HashMap<Integer, List<EnterpriseAgentClusterManager.EnterpriseAgentAlertStatus>> cache = new HashMap<>();
        List<EnterpriseAgentClusterManager.EnterpriseAgentAlertStatus> entries = new ArrayList<>();
        // There are two entries for agent "a" and one for "b" under the same group and expression,
        // so a removal that stopped at the first match would leave one "a" behind.
        for (String name : new String[]{"a", "b", "a"}) {
            entries.add(new EnterpriseAgentClusterManager.EnterpriseAgentAlertStatus("id-" + name, 1, "h", name, "ip",
                    "((lastContact >= 10 minutes))", "Agent offline", "d", "m", "Offline", null));
        }
        cache.put(1001, entries);
        // The cache is private and is replaced wholesale, so the test controls every entry in it.
        ReflectionTestUtils.setField(ea, "enterpriseAgentAlertCache", cache);
        ReflectionTestUtils.invokeMethod(ea, "removeFromEACache", new JSONObject().put("agentName", "a"), 1001,
                "((lastContact >= 10 minutes))");
        List<?> left = ((HashMap<Integer, List<?>>) ReflectionTestUtils.getField(ea, "enterpriseAgentAlertCache")).get(1001);
        assertThat(left).hasSize(1);
        assertThat(((EnterpriseAgentClusterManager.EnterpriseAgentAlertStatus) left.get(0)).agentName).isEqualTo("b");
    }

    @Test
    void newAuditEventsAreSentOnceAlsoAfterARestart() throws Exception {
        // Group 1001 has two events in the 15m window, and both go out in one ACTIVITY_LOG_DATA
        // webhook.
        api.route("/audit/user-events/search.json?aid=1001&window=15m", "{\"auditEvents\":["
                + "{\"date\":\"2026-12-17 10:00:00\",\"event\":\"Test Updated\",\"uid\":1},{\"date\":\"2026-12-17 10:01:00\",\"event\":\"Login\",\"uid\":2}]}");
        new ActivityLogManager(600, "15m", new int[]{1001}, path("activity.dat"), teapi, callbacks, util).buildAndSendActivityLogWebhooks();
        JSONArray events = hook("ACTIVITY_LOG_DATA").getJSONArray("auditEvents");
        assertThat(events.length()).isEqualTo(2);
        // Before sending, each event gains a hashid of 32 characters and a generatedTimestamp.
        assertThat(events.getJSONObject(0).getString("hashid")).hasSize(32);
        assertThat(events.getJSONObject(0).has("generatedTimestamp")).isTrue();

        // A second manager on the same activity.dat finds both events already sent, so nothing is
        // posted.
        new ActivityLogManager(600, "15m", new int[]{1001}, path("activity.dat"), teapi, callbacks, util).buildAndSendActivityLogWebhooks();
        Thread.sleep(500);
        assertThat(hooks.count("/hooks")).isZero();
    }

    @Test
    void testMetadataIsSentPerGroupWithItsNameAndTheConfigurationMapIsRefreshed() throws Exception {
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":101,\"testName\":\"Web\",\"type\":\"agent-to-server\"}]}");
        TestMetadataManager metadata = new TestMetadataManager(path("meta.dat"), teapi, util, callbacks, new int[]{1001});
        // The names map resolves each group id to the accountGroupName put in that group's
        // webhook; the first hook read belongs to 1001, Prod EU.
        HashMap<Integer, String> names = new HashMap<>();
        names.put(1001, "Prod EU");
        names.put(1002, "Prod US");
        api.route("/tests.json?aid=1002", "{\"test\":[]}");
        metadata.buildAndSendTestMetadataJSONPayloads(names, callbacks, new int[]{1001, 1002});
        JSONObject hook = hook("TEST_METADATA");
        assertThat(hook.getString("accountGroupName")).isEqualTo("Prod EU");
        assertThat(hook.getJSONArray("testMetadata").getJSONObject(0).getString("testName")).isEqualTo("Web");
        // each group's webhook has its own event id, even within one second
        assertThat(hook("TEST_METADATA").getString("eventId")).isNotEqualTo(hook.getString("eventId"));

        // updateTestConfigurationsMap fetches the tests again, so the cached entry for 1001 now
        // includes test 102.
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":102,\"testName\":\"New\",\"type\":\"http-server\"}]}");
        metadata.updateTestConfigurationsMap();
        assertThat(metadata.getTestConfigurationsMap().get(1001).toString()).contains("New");
    }

    @Test
    void eachNewMetricRoundIsSentOnceAlsoAfterARestart() throws Exception {
        // Rounds the current time down to a 300-second boundary to form a round id. For example,
        // 1,000,123 s gives 1,000,123 / 300 = 3,333, and 3,333 × 300 = 999,900.
        long round = System.currentTimeMillis() / 1000 / 300 * 300;
        // Test 101 is a network test and test 105 is a DNS test with server 11; the DNS metric
        // route carries both ids.
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":101,\"testName\":\"Web\",\"type\":\"agent-to-server\",\"enabled\":1,"
                + "\"savedEvent\":0},{\"testId\":105,\"testName\":\"DNS\",\"type\":\"dns-server\",\"enabled\":1,\"savedEvent\":0,"
                + "\"dnsServers\":[{\"serverId\":11}]}]}");
        api.route("/net/metrics/101.json?aid=1001&window=15m", "{\"net\":{\"metrics\":[{\"roundId\":" + round + ",\"agentId\":201,\"loss\":0}]}}");
        api.route("/net/path-vis/101.json?aid=1001&window=15m", "{\"net\":{\"pathVis\":[{\"roundId\":" + round + ",\"agentId\":201}]}}");
        api.route("/dns/server/105/11.json?aid=1001&window=15m", "{\"dns\":{\"server\":[{\"roundId\":" + round + ",\"serverId\":11,\"server\":\"ns1\"}]}}");
        HashMap<Integer, String> names = new HashMap<>();
        names.put(1001, "Prod EU");
        // The boolean after util is true here and false for the manager below. With fresh state
        // files and false, a first run posts nothing, as the next test shows.
        TestMetricDataManager metrics = new TestMetricDataManager("15m", path("m-ts.dat"), path("m-rounds.dat"), true, 2, 3600,
                teapi, null, false, util, true, names, callbacks, new int[]{1001}, false, true);
        metrics.buildAndSendTestMetricJSONPayloads();
        JSONObject web = new JSONObject(hooks.next("/hooks", "\"testName\":\"Web\"").body).getJSONObject("testMetricData");
        assertThat(web.getLong("roundId")).isEqualTo(round);
        // The network test's round combines end-to-end and path visualization metrics in one
        // payload.
        assertThat(web.has("endToEndMetrics") && web.has("pathVisualizationMetrics")).isTrue();
        JSONObject dns = new JSONObject(hooks.next("/hooks", "\"testName\":\"DNS\"").body).getJSONObject("testMetricData");
        assertThat(dns.getJSONArray("dnsServerMetrics").getJSONObject(0).getString("server")).isEqualTo("ns1");
        // The rounds are saved explicitly here, so the next manager reads m-rounds.dat and finds
        // both rounds already sent.
        metrics.saveTestMetricDataRoundIdStateToFile();
        hooks.clear();

        new TestMetricDataManager("15m", path("m-ts.dat"), path("m-rounds.dat"), true, 2, 3600, teapi, null, false, util, false,
                names, callbacks, new int[]{1001}, false, true).buildAndSendTestMetricJSONPayloads();
        Thread.sleep(500);
        assertThat(hooks.count("/hooks")).isZero();
    }

    @Test
    void aFirstRunOnlyRecordsRoundsUnlessAskedAndTestsSharingANameKeepTheirOwnRounds() throws Exception {
        long round = System.currentTimeMillis() / 1000 / 300 * 300;
        String dnsTest = "\"testName\":\"Same\",\"type\":\"dns-server\",\"enabled\":1,\"savedEvent\":0,\"dnsServers\":[{\"serverId\":11}]}";
        // Two DNS tests share the name "Same" but have distinct ids, 111 and 112, and each returns
        // the same round.
        api.route("/tests.json?aid=1001", "{\"test\":[{\"testId\":111," + dnsTest + ",{\"testId\":112," + dnsTest + "]}");
        for (int test = 111; test <= 112; test++) {
            api.route("/dns/server/" + test + "/11.json?aid=1001&window=15m", "{\"dns\":{\"server\":[{\"roundId\":" + round
                    + ",\"serverId\":11,\"server\":\"ns" + test + "\"}]}}");
        }
        HashMap<Integer, String> names = new HashMap<>();
        names.put(1001, "Prod EU");
        // This first run uses fresh files with the flag false, so it records the rounds and posts
        // nothing.
        new TestMetricDataManager("15m", path("f-ts.dat"), path("f-rounds.dat"), true, 2, 3600, teapi, null, false, util, false,
                names, callbacks, new int[]{1001}, false, true).buildAndSendTestMetricJSONPayloads();
        assertThat(hooks.count("/hooks")).isZero();
        // This run uses new files with the flag true, and both tests post, which shows that rounds
        // are tracked per test and not per name.
        new TestMetricDataManager("15m", path("s-ts.dat"), path("s-rounds.dat"), true, 2, 3600, teapi, null, false, util, true,
                names, callbacks, new int[]{1001}, false, true).buildAndSendTestMetricJSONPayloads();
        assertThat(hooks.count("/hooks", "\"testName\":\"Same\"")).isEqualTo(2);
    }

    @Test
    void platformStatusIsSentAgainAfterTheWebhookServerWasUnreachable() {
        // This Network returns null from its first transmitData, as if the webhook server were
        // unreachable, and passes every later call through.
        Network downOnce = new Network() {
            boolean down = true;

            @Override
            public HttpResponseInfo transmitData(String url, String token, String type, String user, String password,
                                                 Object payload, String method, boolean trustAll) {
                if (down) {
                    down = false;
                    return null;
                }
                return super.transmitData(url, token, type, user, password, payload, method, trustAll);
            }
        };
        SolnoTiaStatusPoller status = new SolnoTiaStatusPoller(api.url() + "/status/degraded.json", teapi,
                new APIPollerUtil(downOnce, hooks.url("/hooks")));
        api.route("/status/degraded.json", "{\"page\":{\"updated_at\":\"t3\"},\"status\":{\"indicator\":\"minor\",\"description\":\"Degraded\"}}");
        // The first poll fails to deliver and the second, seeing the same status, sends it. A
        // failed send therefore does not mark the status as sent, and exactly one post is
        // expected.
        status.getSolnoTiaStatus();
        status.getSolnoTiaStatus();
        assertThat(hooks.count("/hooks", "\"indicator\":\"minor\"")).isEqualTo(1);
    }

    @Test
    void eachWebTransactionRoundCarriesOnlyItsOwnTransactionsWithTheirDetail() {
        // In this pagination fixture, page 1 holds round 600, page 2 holds round 900, and page 3
        // is an empty object with no next link.
        String pages = api.url() + "/v6/web/web-transactions/106.json?aid=1001&page=";
        api.route("/web/web-transactions/106.json?aid=1001&window=15m", "{\"web\":{\"webTransaction\":[{\"roundId\":600,"
                + "\"agentId\":201}]},\"pages\":{\"next\":\"" + pages + "2\"}}");
        api.route("/web/web-transactions/106.json?aid=1001&page=2", "{\"web\":{\"webTransaction\":[{\"roundId\":900,"
                + "\"agentId\":201}]},\"pages\":{\"next\":\"" + pages + "3\"}}");
        api.route("/web/web-transactions/106.json?aid=1001&page=3", "{}");
        api.route("/web/http-server/106.json?aid=1001&window=15m", "{\"web\":{\"httpServer\":[]}}");
        // Only agent 201's round 900 has a detail route, so only that round's transaction gains
        // "details".
        api.route("/web/web-transactions/106/201/900.json", "{\"web\":{\"webTransaction\":[{\"step\":\"login\"}]}}");
        JSONArray rounds = callbacks.getTestMetricDataJsonObjs(106, "Checkout", "15m", "web-transactions", teapi, 1001,
                new JSONObject(), "Prod EU", true, false, false, 1);
        assertThat(rounds.length()).isEqualTo(2);
        for (int i = 0; i < rounds.length(); i++) {
            JSONArray transactions = rounds.getJSONObject(i).getJSONArray("webTransactionMetrics");
            assertThat(transactions.length()).isEqualTo(1);
            assertThat(transactions.getJSONObject(0).has("details"))
                    .isEqualTo(rounds.getJSONObject(i).getInt("roundId") == 900);
        }
    }

    @Test
    void platformStatusIsSentWhenItChangesAndIsNotNone() throws Exception {
        SolnoTiaStatusPoller status = new SolnoTiaStatusPoller(api.url() + "/status/summary.json", teapi, util);
        // A status whose indicator is "none" is not posted.
        api.route("/status/summary.json", "{\"page\":{\"updated_at\":\"t1\"},\"status\":{\"indicator\":\"none\",\"description\":\"OK\"}}");
        status.getSolnoTiaStatus();
        api.route("/status/summary.json", "{\"page\":{\"updated_at\":\"t2\"},\"status\":{\"indicator\":\"major\",\"description\":\"Outage\"},\"incidents\":[]}");
        // The second poll sees an unchanged update time, so only one PLATFORM_STATUS goes out, and
        // the sleep then confirms that no second post arrives.
        status.getSolnoTiaStatus();
        status.getSolnoTiaStatus();
        assertThat(hook("PLATFORM_STATUS").getJSONObject("platformStatus").getJSONObject("status").getString("indicator")).isEqualTo("major");
        Thread.sleep(300);
        assertThat(hooks.count("/hooks")).isZero();
    }

    @Test
    void heartbeatPostsTheConfiguredPairsWithTheTime() throws Exception {
        TEAPIPoller poller = new TEAPIPoller();
        Heartbeat heartbeat = new Heartbeat();
        HeartbeatPayload source = new HeartbeatPayload();
        source.setKey("source");
        source.setValue("ais");
        HeartbeatPayload time = new HeartbeatPayload();
        time.setKey("time");
        // "__timestamp" becomes the send time in epoch milliseconds, so it is compared with the
        // time taken just before the call.
        time.setValue("__timestamp");
        heartbeat.setHeartbeatPayload(List.of(source, time));
        ReflectionTestUtils.setField(poller, "heartbeat", heartbeat);
        // The poller is built outside Spring, so every field heartbeat() depends on is set by
        // hand.
        ReflectionTestUtils.setField(poller, "runApiPoller", true);
        ReflectionTestUtils.setField(poller, "sendHeartbeat", true);
        ReflectionTestUtils.setField(poller, "heartbeatUrl", hooks.url("/heartbeat"));
        ReflectionTestUtils.setField(poller, "apiPollerUtil", util);
        long before = System.currentTimeMillis();
        poller.heartbeat();
        JSONObject beat = new JSONObject(hooks.next("/heartbeat").body);
        assertThat(beat.getString("source")).isEqualTo("ais");
        assertThat(beat.getLong("time")).isGreaterThanOrEqualTo(before);
    }

    @Test
    void shutdownWritesTheStateFiles() throws Exception {
        TEAPIPoller poller = new TEAPIPoller();
        AlertManager alerts = new AlertManager(teapi, callbacks, null, path("alerts.dat"), false, null, eaManager(), null, util, new ArrayList<>());
        // Deleting the file first means that only tearDown can have written it.
        new File(path("alerts.dat")).delete();
        ReflectionTestUtils.setField(poller, "runApiPoller", true);
        // Both flags are turned on so that the alert manager is among the state that tearDown
        // saves.
        ReflectionTestUtils.setField(poller, "doQueryAlertEndpoint", true);
        ReflectionTestUtils.setField(poller, "alertManager", alerts);
        poller.tearDown();
        assertThat(new File(path("alerts.dat"))).exists();
    }
}
