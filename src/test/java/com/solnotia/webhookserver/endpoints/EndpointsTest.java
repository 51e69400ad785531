/*
 * Starts the server on a fixed free port with every service configured at once, then checks what
 * each service receives for test, BGP and agent alerts. HTTP services point at a plain or a TLS
 * receiver, or at the server's own simulator paths through self. SNMP services send to snmp4j trap
 * sinks, and csv writes to a temp folder. Each alert reaches every service and the tests share the
 * receivers, so each check picks its request by path and by an id or text that only its test uses.
 * Some tests build an endpoint directly from the bound properties to drive edge cases.
 */
package com.solnotia.webhookserver.endpoints;

import static com.solnotia.support.Payloads.agentAlert;
import static com.solnotia.support.Payloads.bgpAlert;
import static com.solnotia.support.Payloads.testAlert;
import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.Receiver;
import com.solnotia.util.Event;
import com.solnotia.webhookserver.services.WebhookServerService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Every service name that sendAlertEvents knows, configured once against test receivers, the
 * service's own simulators, snmp4j trap sinks and a CSV folder.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class EndpointsTest {

    /** An SNMP trap sink for v2c and for the v3 user aisuser (SHA-256, AES-128). */
    static class TrapSink {
        /**
         * The snmp4j listener thread fills this list while the test thread reads it, so the list
         * is synchronized and trap() scans it while holding its lock.
         */
        final List<CommandResponderEvent> traps = Collections.synchronizedList(new ArrayList<>());
        final int port;

        TrapSink() {
            try {
                DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
                // The USM holds a local engine id and the same user, auth and privacy settings the
                // netcool service is configured with, which lets the sink accept and decrypt its
                // v3 traps.
                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
                usm.addUser(new OctetString("aisuser"), new UsmUser(new OctetString("aisuser"), AuthHMAC192SHA256.ID,
                        new OctetString("authpass123"), PrivAES128.ID, new OctetString("privpass123")));
                MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
                // Both the v2c and the v3 model are registered, so one sink class serves either
                // SNMP version.
                dispatcher.addMessageProcessingModel(new MPv2c());
                dispatcher.addMessageProcessingModel(new MPv3(usm));
                Snmp snmp = new Snmp(dispatcher, transport);
                // Every received event is kept, and trap() picks them out later.
                snmp.addCommandResponder(traps::add);
                snmp.listen();
                port = transport.getListenAddress().getPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The snmp4j host/port address form, as used in the snmp-trap-sinks settings.
         */
        String address() {
            return "127.0.0.1/" + port;
        }

        /** The first trap for this event id, waiting up to ten seconds. */
        CommandResponderEvent trap(String eventId) throws InterruptedException {
            // A null result means no matching trap arrived in time.
            for (int i = 0; i < 100; i++) {
                synchronized (traps) {
                    for (CommandResponderEvent e : traps) {
                        // A trap matches when its printed PDU shows the event id on the variable
                        // ending 52304.30. The trailing semicolon keeps the id 9119 from matching
                        // a longer id that starts with it.
                        if (e.getPDU().toString().contains("52304.30 = " + eventId + ";")) {
                            // Removing inside the loop throws no ConcurrentModificationException
                            // because the method returns at once. Removal also stops a later call
                            // from finding the same trap again.
                            traps.remove(e);
                            return e;
                        }
                    }
                }
                Thread.sleep(100);
            }
            return null;
        }
    }

    /**
     * Most HTTP services send here. The https receiver serves those configured with TLS urls.
     */
    static final Receiver http = new Receiver();
    static final Receiver https = new Receiver(true);
    static final TrapSink v2 = new TrapSink();
    static final TrapSink v3 = new TrapSink();
    /**
     * routed is meant for traps whose rule name matches the routing prefix, and routedDefault for
     * all the rest.
     */
    static final TrapSink routed = new TrapSink();
    static final TrapSink routedDefault = new TrapSink();
    static final File csvDir;
    /**
     * The port is chosen before the context starts so that self and the urls of services that call
     * back into this server can be built in the static settings.
     */
    static final int port = com.solnotia.support.WebhookServerTestBase.freePort();
    static final String self = "http://127.0.0.1:" + port;

    static {
        try {
            csvDir = Files.createTempDirectory("csv").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // These answers stay for every request. They give servicenow a sys_id to update on clear
        // and give zendesk ticket 77 for its update url.
        http.answerAlways("/api/now/table/incident", 201, "{\"result\":{\"sys_id\":\"sys-9\",\"assignment_group\":{\"value\":\"g\"}}}");
        http.answerAlways("/api/v2/tickets.json", 201, "{\"ticket\":{\"id\":77}}");
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry r) {
        // Each row is a service name followed by property key and value pairs. A row's place in
        // the array becomes its index in endpoints.services.
        String[][] services = {
                {"datadog", "dd-webhook-url", http.url("/datadog")},
                {"loggly", "loggly-webhook-url", http.url("/loggly")},
                {"slack", "slack-webhook-url", http.url("/slack"), "slack-channel", "#ops"},
                {"msteams", "ms-teams-webhook-url", http.url("/msteams")},
                {"webexteams", "webex-teams-url", http.url("/webex")},
                {"opsgenie", "ops-genie-alert-endpoint-url", http.url("/opsgenie"), "ops-genie-key", "genie"},
                {"bigpanda", "big-panda-webhook-url", http.url("/bigpanda"), "big-panda-bearer-auth", "bearer", "big-panda-app-key", "app"},
                {"victorops", "voWebhookURL", http.url("/victorops")},
                {"servicenowem", "snowEMWebhookUrl", http.url("/em"), "snowEMUsername", "em", "snowEMPassword", "pw",
                        "snowEMConfigurationTemplate[0].field", "description", "snowEMConfigurationTemplate[0].value", "__testname __alertid"},
                {"splunkcloud", "splunk-cloud-webhook-url", http.url("/splunkcloud"), "splunk-cloud-hec-token", "cloud"},
                {"splunk", "splunk-instances[0].url", http.url("/splunk1"), "splunk-instances[0].token", "t1",
                        "splunk-instances[1].url", http.url("/splunk2"), "splunk-instances[1].token", "t2"},
                {"glip", "glip-webhook-url", https.url("/glip")},
                {"mattermost", "mattermost-webhook-url", https.url("/mattermost"), "mattermost-channel", "ops"},
                {"zenoss", "zenossWebhookURL", https.url("/zenoss"), "zenoss-username", "z", "zenoss-password", "pw"},
                {"elasticsearch", "es-webhook-url", http.url("/es")},
                {"servicenow", "snow-webhook-url", http.url("/api/now/table/incident"), "snow-username", "s", "snow-password", "pw",
                        "snow-configuration-template[0].field", "_use_generic_ci"},
                {"zendesk", "zendesk-support-url", http.url(""), "zendesk-username", "zd", "zendesk-password", "pw",
                        "zendesk-configuration-template[0].field", "_send_priorities_to_zendesk",
                        "zendesk-configuration-template[0].value.p1", "Default",
                        "zendesk-configuration-template[1].field", "subject", "zendesk-configuration-template[1].value", "Alert"},
                {"cauim", "ca-webhook-url", http.url("/cauim"), "ca-username", "ca", "ca-password", "pw", "ca-test-alert-severity", "4"},
                {"snmp", "snmp-version", "v2c", "snmpV2CCommunity_ro", "public", "snmp-trap-sinks", v2.address(),
                        "snmp-test-trigger-severity", "major", "snmp-test-clear-severity", "clear",
                        "snmp-e-a-trigger-severity", "critical", "snmp-e-a-clear-severity", "clear"},
                {"netcool", "snmp-version", "v3", "snmp-v3-security-name", "aisuser", "snmp-v3-auth-protocol", "AuthHMAC192SHA256",
                        "snmp-v3-auth-password", "authpass123", "snmp-v3-priv-protocol", "PrivAES128",
                        "snmp-v3-priv-password", "privpass123", "snmp-trap-sinks", v3.address(), "snmp-test-trigger-severity", "major"},
                {"solarwinds", "snmp-version", "v2c", "snmpV2CCommunity_ro", "public", "snmp-test-trigger-severity", "major",
                        "snmp-message-routing-configurations[0].prefix", "Default Network",
                        "snmp-message-routing-configurations[0].destinations.sink", routed.address(),
                        "snmp-message-routing-configurations[1].default", "true",
                        "snmp-message-routing-configurations[1].destinations.sink", routedDefault.address()},
                {"moogsoft", "moogsoft-webhook-url", self + "/moogsoft", "moogsoft-username", "m", "moogsoft-password", "pw",
                        "moogsoft-alert-rulename-regex", "\\[(.*?)\\]", "moogsoft-alert-rule-fields", "application_name"},
                {"dynatrace", "dynatrace-url", self + "/dynatrace", "dynatrace-token", "dt",
                        "dynatrace-configuration-template[0].field", "title", "dynatrace-configuration-template[0].value", "__rulename"},
                {"alertsapi", "alerts-api-webhook-url", http.url("/alertsapi"), "alerts-api-severity-levels", "critical",
                        "alerts-api-trigger-severity-default", "major", "alerts-api-clear-severity-default", "clear",
                        "custom-a-p-subject", "%RULENAME% for %NUMBEROFAGENTS%", "custom-a-p-text", "%AGENTNAME%: %METRICSATSTART%"},
                {"bmctruesight", "bmc-true-sight-login-server-url", self + "/bitbucket_auth_srv",
                        "bmc-true-sight-create-event-server-url", self + "/create", "bmc-true-sight-update-event-server-url", self + "/update",
                        "bmc-true-sight-username", "b", "bmc-true-sight-password", "pw", "bmc-true-sight-create-event-severity", "MAJOR",
                        "bmc-true-sight-close-event-severity", "OK", "bmc-true-sight-close-event-status", "CLOSED"},
                {"csv", "csv-file-max-store-size", "2", "csv-file-output-directory", csvDir.getPath(),
                        "csv-file-max-number-of-files-on-disk", "5"},
        };
        for (int i = 0; i < services.length; i++) {
            // For row 2, slack, this registers endpoints.services[2].name as slack, then
            // endpoints.services[2].slack-webhook-url and endpoints.services[2].slack-channel as
            // #ops.
            String prefix = "endpoints.services[" + i + "].";
            String[] s = services[i];
            r.add(prefix + "name", () -> s[0]);
            for (int k = 1; k < s.length; k += 2) {
                // The value is copied into a local because k changes on each pass and a lambda may
                // only capture effectively final variables.
                String value = s[k + 1];
                r.add(prefix + s[k], () -> value);
            }
        }
        // The array holds only strings, so this boolean value is registered on its own. Index 15
        // is the servicenow row, and moving that row would break this key.
        r.add("endpoints.services[15].snow-configuration-template[0].value", () -> true);
        // DEFINED_PORT starts the server on this port, which post() and self also use.
        r.add("server.port", () -> port);
        // One retry keeps failing sends short across the many services.
        r.add("endpoints.transmissionRetry.numRetries", () -> 1);
        r.add("endpoints.transmissionRetry.retryTimeout", () -> 1);
    }


    @Autowired
    private WebhookServerService wss;

    @Autowired
    private Endpoint endpoint;

    /**
     * Posts with the JDK client and ignores the response, since every test reads its results at
     * the receivers, the trap sinks or the store.
     */
    private void post(JSONObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hooks"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject body(Receiver.Request r) {
        return new JSONObject(r.body);
    }

    @Test
    void datadogGetsAnEventWithTheAgents() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9101));
        // The text lists each agent with its start metric, here ea-london with 12% loss.
        assertThat(body(http.next("/datadog", "9101")).getString("text")).contains("ea-london [12% loss]");
    }

    @Test
    void logglyGetsTheAlertPayload() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9102));
        // The alert payload is passed through as sent, with testName inside alert.
        assertThat(body(http.next("/loggly", "9102")).getJSONObject("alert").getString("testName")).isEqualTo("Web Frontend Network");
    }

    @Test
    void slackGetsItsChannel() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9103));
        assertThat(body(http.next("/slack", "9103")).getString("channel")).isEqualTo("#ops");
    }

    @Test
    void teamsGetsAMessageCard() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9104));
        assertThat(http.next("/msteams", "Web Frontend Network").body).contains("MessageCard");
    }

    @Test
    void webexTeamsGetsMarkdownWithTheAgents() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9105));
        // The markdown lists the agent Frankfurt, Germany with its metric in parentheses.
        assertThat(body(http.next("/webex", "9105")).getString("markdown")).contains("Frankfurt, Germany (13% loss)");
    }

    @Test
    void opsGenieGetsTheAlertWithItsKey() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9106));
        // The configured key is sent in the GenieKey authorization scheme.
        assertThat(http.next("/opsgenie", "9106").authorization).isEqualTo("GenieKey genie");
    }

    @Test
    void bigPandaGetsTheIncidentWithBearerAuth() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9107));
        Receiver.Request r = http.next("/bigpanda", "9107");
        assertThat(r.authorization).isEqualTo("Bearer bearer");
        // The app key travels in the body, while the bearer token goes in the header.
        assertThat(body(r).getString("app_key")).isEqualTo("app");
    }

    @Test
    void bigPandaAcknowledgesAnAgentAlertSoItStaysStoredForItsClear() throws Exception {
        post(agentAlert("AGENT_ALERT_NOTIFICATION_TRIGGER", "ea-7401"));
        assertThat(stored("ea-7401")).isNotNull();
        // The event is still Triggered after three seconds, so the send for this agent alert did
        // not end in the failure path that drops events.
        Thread.sleep(3000);
        assertThat(stored("ea-7401")).extracting(Event::getCurrentState).isEqualTo("Triggered");
    }

    @Test
    void victorOpsGetsACriticalMessage() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9108));
        assertThat(body(http.next("/victorops", "9108")).getString("message_type")).isEqualTo("CRITICAL");
    }

    @Test
    void serviceNowEventManagementGetsOneRecordPerAgent() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9109));
        // The test alert has two agents, which gives two records.
        assertThat(body(http.next("/em", "9109")).getJSONArray("records").length()).isEqualTo(2);
    }

    @Test
    void splunkCloudGetsTheEventWithItsToken() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9110));
        assertThat(http.next("/splunkcloud", "9110").authorization).isEqualTo("Splunk cloud");
    }

    @Test
    void splunkSendsOncePerInstance() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9111));
        assertThat(http.next("/splunk1", "9111").authorization).isEqualTo("Splunk t1");
        assertThat(http.next("/splunk2", "9111").authorization).isEqualTo("Splunk t2");
    }

    @Test
    void glipGetsBgpAlertsWithTheirMonitorsOverHttps() throws Exception {
        post(bgpAlert("ALERT_NOTIFICATION_TRIGGER", 9112));
        // BGP alerts have monitors instead of agents, and the scope counts the two of them.
        assertThat(body(https.next("/glip", "9112")).getString("text")).contains("Scope: 2 monitors").contains("Monitor-1");
    }

    @Test
    void mattermostGetsItsChannelOverHttps() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9113));
        assertThat(body(https.next("/mattermost", "9113")).getString("channel")).isEqualTo("ops");
    }

    @Test
    void zenossGetsAnEventPerAgentOverHttps() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9114));
        // Zenoss receives a JSON body whose method is add_event.
        assertThat(body(https.next("/zenoss", "9114")).getString("method")).isEqualTo("add_event");
    }

    @Test
    void elasticsearchGetsThePayloadByPut() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9115));
        assertThat(http.next("/es", "9115").method).isEqualTo("PUT");
    }

    @Test
    void serviceNowCreatesARecordOnTriggerAndUpdatesItOnClear() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9116));
        assertThat(http.next("/api/now/table/incident", "9116").method).isEqualTo("POST");
        Thread.sleep(500);
        post(testAlert("ALERT_NOTIFICATION_CLEAR", 9116));
        // The trigger's POST got sys-9 from the lasting answer, and the clear's PUT goes to the
        // record path built from it.
        assertThat(http.next("/api/now/table/incident/sys-9", "9116").method).isEqualTo("PUT");
    }

    @Test
    void serviceNowReportsACreatedRecordWithoutAssignmentGroupAndSendsAllPhaseFields() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9139));
        // Unlike the configured answer, this one has no assignment_group.
        http.answerAlways("/snow-plain", 201, "{\"result\":{\"sys_id\":\"sys-5\"}}");
        // The second template entry has the phase All, so its category is sent on a trigger as
        // well.
        ServiceNowEndpoint snow = new ServiceNowEndpoint(http.url("/snow-plain"), "s", "pw",
                List.of(Map.of("field", "_use_generic_ci", "value", true), Map.of("field", "category", "phase", "All", "value", "network")));
        // The event stored by the post above serves as input, and the 201 shows that a record
        // without an assignment group still counts as created.
        assertThat(snow.sendServiceNowNotification(stored("9139")).getResponse().getStatusCodeValue()).isEqualTo(201);
        assertThat(body(http.next("/snow-plain")).getString("category")).isEqualTo("network");
    }

    @Test
    void serviceNowEventManagementAppliesPhasesDefaultSeverityAndValidAdditionalInfo() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9140));
        // The description value holds a backslash and a newline, and the node entry applies only
        // to the resolved phase.
        ServiceNowEMEndpoint em = new ServiceNowEMEndpoint(http.url("/em-phases"), "em", "pw", List.of(
                Map.of("field", "description", "value", "__testname\\path\nsecond line"),
                Map.of("field", "node", "phase", "resolved", "value", "cleared-only")));
        assertThat(em.sendNotification(stored("9140")).getStatusCodeValue()).isEqualTo(200);
        JSONObject record = body(http.next("/em-phases")).getJSONArray("records").getJSONObject(0);
        // A trigger is not resolved, so node is left out of the record.
        assertThat(record.has("node")).isFalse();
        // No severity entry is configured, so the record gets the default of 4.
        assertThat(record.getInt("severity")).isEqualTo(4);
        // additional_info is itself a JSON string. After it is parsed, the backslash and the
        // newline come back unchanged, and __testname has become the test name.
        assertThat(new JSONObject(record.getString("additional_info")).getString("detailed_msg"))
                .isEqualTo("Web Frontend Network\\path\nsecond line");
    }

    @Test
    void moogsoftIgnoresMatchesBeyondItsFieldsAndReportsANonNumericImpact() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9141));
        EndpointProperties p = service("moogsoft");
        // The regex (\\w+) matches several words of the rule name, but only one field is given, so
        // the extra matches go unused and the send still succeeds.
        MoogsoftEndpoint extraMatches = new MoogsoftEndpoint(p.getMoogsoftWebhookUrl(), p.getMoogsoftUsername(),
                p.getMoogsoftPassword(), "(\\w+)", new String[]{"application_name"}, null);
        assertThat(extraMatches.sendNotification(stored("9141")).getStatusCodeValue()).isEqualTo(200);
        // Mapped to impact, the matched value is a word rather than a number, and the endpoint
        // returns null instead of a response.
        MoogsoftEndpoint wordImpact = new MoogsoftEndpoint(p.getMoogsoftWebhookUrl(), p.getMoogsoftUsername(),
                p.getMoogsoftPassword(), "(\\w+)", new String[]{"impact"}, null);
        assertThat(wordImpact.sendNotification(stored("9141"))).isNull();
    }

    @Test
    void csvRowsWrittenBeforeABadRecordAreKeptAndAMissingFolderIsReported() throws Exception {
        File dir = Files.createTempDirectory("csv-bad").toFile();
        // The first agent has active 1. The second has no active field, which makes its row fail
        // after ea-london's row is written.
        JSONArray alerts = new JSONArray().put(new JSONObject().put("alertId", 1).put("agents", new JSONArray()
                .put(new JSONObject().put("active", 1).put("agentName", "ea-london")).put(new JSONObject().put("agentName", "no-state"))));
        new CsvFileEndpoint(dir.getPath(), 5).writeAlertDataToFile(alerts);
        // The file keeps ea-london's row even though the record after it failed.
        assertThat(Files.readString(dir.listFiles()[0].toPath())).contains("ea-london");
        // For a folder that does not exist, the call returns normally instead of throwing.
        new CsvFileEndpoint(new File(dir, "missing/csv").getPath(), 5).writeAlertDataToFile(alerts);
    }

    @Test
    void zendeskCreatesATicketOnTriggerAndUpdatesItOnClear() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9117));
        assertThat(http.next("/api/v2/tickets.json", "9117").method).isEqualTo("POST");
        Thread.sleep(500);
        post(testAlert("ALERT_NOTIFICATION_CLEAR", 9117));
        // The clear updates ticket 77, the id taken from the lasting answer.
        assertThat(http.next("/api/v2/tickets/77.json", "9117").method).isEqualTo("PUT");
    }

    @Test
    void caUimGetsTheAlarmWithBasicAuth() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9118));
        Receiver.Request r = http.next("/cauim", "Web Frontend Network");
        assertThat(r.authorization).startsWith("Basic ");
        // ca-test-alert-severity 4 is sent as the string 4.
        assertThat(body(r).getString("severity")).isEqualTo("4");
    }

    @Test
    void snmpSendsV2cAndV3TrapsForTestBgpAndAgentAlerts() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9119));
        post(bgpAlert("ALERT_NOTIFICATION_TRIGGER", 9120));
        post(agentAlert("AGENT_ALERT_NOTIFICATION_TRIGGER", "ea-9121"));
        CommandResponderEvent trap = v2.trap("9119");
        // A v2c trap carries the community string as its security name.
        assertThat(new String(trap.getSecurityName())).isEqualTo("public");
        // The names of both agents of the test alert are joined by a comma in one variable.
        assertThat(trap.getPDU().toString()).contains("ea-london, Frankfurt, Germany");
        assertThat(v2.trap("9120").getPDU().toString()).contains("Default BGP Alert Rule");
        // The agent alert trigger uses the snmp-e-a-trigger-severity, critical.
        assertThat(v2.trap("ea-9121").getPDU().toString()).contains("critical");
        CommandResponderEvent secure = v3.trap("9119");
        // Security level 3 is snmp4j's authPriv, so the v3 trap was both authenticated and
        // encrypted.
        assertThat(secure.getSecurityLevel()).isEqualTo(3);
        assertThat(secure.getPDU().getType()).isEqualTo(PDU.TRAP);
        // sysUpTime is the time since start in hundredths of a second
        for (CommandResponderEvent sent : List.of(trap, secure)) {
            // For example, after 120000 ms of JVM uptime the trap may carry at most 12000 ticks.
            assertThat(((TimeTicks) sent.getPDU().getVariable(SnmpConstants.sysUpTime)).getValue())
                    .isLessThanOrEqualTo(ManagementFactory.getRuntimeMXBean().getUptime() / 10);
        }
    }

    @Test
    void snmpRoutingSendsByRuleNamePrefixAndOtherwiseToTheDefault() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9122));
        post(bgpAlert("ALERT_NOTIFICATION_TRIGGER", 9123));
        assertThat(routed.trap("9122")).isNotNull();
        assertThat(routedDefault.trap("9123")).isNotNull();
        // The BGP rule does not match the prefix, so its trap falls to the default sink. 9122
        // matched, and it does not also reach the default sink.
        assertThat(routedDefault.trap("9122")).isNull();
    }

    @Test
    void csvFileHasARowPerAgentOnceEnoughAlertsAreBuffered() throws Exception {
        // Three alerts with two agents each reach the configured csv store size of 2, which is
        // what gets rows written to a file.
        for (int id = 9124; id <= 9126; id++) {
            post(testAlert("ALERT_NOTIFICATION_TRIGGER", id));
            Thread.sleep(300);
        }
        // other tests' alerts fill the buffer too, so every file written so far is read
        List<String> lines = new ArrayList<>();
        long london = 0;
        // Polls about five seconds until two ea-london rows exist, rereading every file each
        // round.
        for (int i = 0; i < 50 && london < 2; i++) {
            Thread.sleep(100);
            lines.clear();
            for (File file : csvDir.listFiles()) {
                lines.addAll(Files.readAllLines(file.toPath()));
            }
            london = lines.stream().filter(l -> l.contains("ea-london")).count();
        }
        // The first line is the header row.
        assertThat(lines.get(0)).contains("agentName");
        // Every test alert has both agents, so the Frankfurt rows count the same as the ea-london
        // rows.
        assertThat(lines.stream().filter(l -> l.contains("Frankfurt, Germany")).count()).isEqualTo(london);
        assertThat(london).isGreaterThanOrEqualTo(2);
    }

    @SuppressWarnings("unchecked")
    private Event stored(String id) throws InterruptedException {
        // The webhook is answered before its event may be stored, so this polls for up to ten
        // seconds and returns null if the event never appears.
        for (int i = 0; i < 100; i++) {
            Event e = ((Map<String, Event>) ReflectionTestUtils.getField(wss, "eventStore")).get(id);
            if (e != null) {
                return e;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private EndpointProperties service(String name) {
        // Finds the bound properties for a service name and throws when no service has that name.
        return endpoint.getServices().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void alertsApiSendsEachAgentItsOwnValuesAndCountsBgpMonitors() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9131));
        post(bgpAlert("ALERT_NOTIFICATION_TRIGGER", 9132));
        JSONObject first = body(http.next("/alertsapi", "9131"));
        // The test alert gives two requests for 9131, one per agent, and they may arrive in either
        // order.
        JSONObject second = body(http.next("/alertsapi", "9131"));
        assertThat(List.of(first.getString("slot.customAPText"), second.getString("slot.customAPText")))
                .containsExactlyInAnyOrder("ea-london: 12% loss", "Frankfurt, Germany: 13% loss");
        // For a BGP alert, %NUMBEROFAGENTS% becomes the monitor count, 2.
        assertThat(body(http.next("/alertsapi", "9132")).getString("slot.customAPSubject")).isEqualTo("Default BGP Alert Rule for 2");
    }

    @Test
    void alertsApiRetriesEachAgentsPayloadAndReportsOneThatNeverGot200() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9138));
        http.answer("/alertsapi-retried", 500, "{}");
        http.answer("/alertsapi-retried", 500, "{}");
        EndpointProperties p = service("alertsapi");
        // The argument 2 sets how often the endpoint sends each agent's payload. One payload meets
        // both queued 500s and never gets a 200. The other gets the receiver's default answer, so
        // three requests arrive in all and the reported status is 500.
        AlertsAPIEndpoint alertsApi = new AlertsAPIEndpoint(http.url("/alertsapi-retried"), null, null, null,
                p.getAlertsApiSeverityLevels(), p.getAlertsApiTriggerSeverityDefault(), p.getAlertsApiClearSeverityDefault(),
                false, 2, p.getCustomAPText(), p.getCustomAPSubject());
        assertThat(alertsApi.sendNotification(stored("9138")).getStatusCodeValue()).isEqualTo(500);
        assertThat(http.count("/alertsapi-retried")).isEqualTo(3);
    }

    @Test
    void moogsoftSimulatorAcceptsTheEventsItsEndpointSends() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9133));
        EndpointProperties p = service("moogsoft");
        MoogsoftEndpoint moogsoft = new MoogsoftEndpoint(p.getMoogsoftWebhookUrl(), p.getMoogsoftUsername(), p.getMoogsoftPassword(),
                p.getMoogsoftAlertRulenameRegex(), p.getMoogsoftAlertRuleFields(), p.getMoogsoftManager());
        // Built from the configured properties, the endpoint sends to the server's own moogsoft
        // simulator at self.
        assertThat(moogsoft.sendNotification(stored("9133")).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void dynatraceSimulatorAnswersTheCorrelationIdsTheEventKeeps() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9134));
        Thread.sleep(1000);
        // The dynatrace simulator answers with the correlation id that the stored trigger keeps.
        assertThat(stored("9134").getDynatraceCorrelationIds()).contains("1239781230192124");
    }

    @Test
    void bmcTrueSightLogsInCreatesOneEventPerAgentAndClosesThemOnClear() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9135));
        Thread.sleep(1000);
        Event trigger = stored("9135");
        // The login simulator returns the token <AUTH_TOKEN>, and the event keeps it.
        assertThat(trigger.getBmcAuthToken()).isEqualTo("<AUTH_TOKEN>");
        // BMC creates one event for each agent, and the test alert has two agents.
        assertThat(trigger.getBmcUeidList()).hasSize(2);
        Event clear = new Event("AGENT_ALERT_NOTIFICATION_CLEAR", "ea-9136", new com.solnotia.util.AgentAlert(601, "ea-9136", 201,
                "h", "ea-london", "10.1.0.15", 0, "((lastContact >= 10 minutes))", "Agent offline", "2026-12-17 09:10:00", "m", "{}"));
        // The clear is given the trigger's ueids, so the endpoint closes those same events.
        clear.setBmcUeidList(trigger.getBmcUeidList());
        assertThat(bmc(trigger.getBmcAuthToken()).sendBMCTrueSightNotifications(clear).getResponse().getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void bmcTrueSightReportsAnAgentTriggerAsReceivedWhenItsOneEventIsCreated() {
        Event trigger = new Event("AGENT_ALERT_NOTIFICATION_TRIGGER", "ea-7301", new com.solnotia.util.AgentAlert(602, "ea-7301", 201,
                "h", "ea-lisbon", "10.1.0.16", 0, "((lastContact >= 10 minutes))", "Agent offline", "2026-12-17 09:10:00", "m", "{}"));
        // No token is given here. The agent alert has one agent and so produces one ueid.
        assertThat(bmc(null).sendBMCTrueSightNotifications(trigger).getResponse().getStatusCodeValue()).isEqualTo(200);
        assertThat(trigger.getBmcUeidList()).hasSize(1);
    }

    @Test
    void bmcTrueSightGoesOnAfterALoginPageAndAMalformedCreateAnswer() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9142));
        // The login answer is a page rather than JSON. Of the two agents' create calls, the first
        // gets a list holding a string instead of an event and adds nothing, and the second adds
        // u2.
        http.answer("/bmc-login", 200, "login page");
        http.answer("/bmc-create", 200, "{\"responseList\":[\"not an event\"]}");
        http.answer("/bmc-create", 200, "{\"responseList\":[{\"mc_ueid\":\"u2\"}]}");
        Event trigger = stored("9142");
        // Clearing the list drops the ueids that the configured endpoint added when the post was
        // handled, so only this send's result remains.
        trigger.setBmcUeidList(null);
        new BMCTrueSightEndpoint(http.url("/bmc-create"), http.url("/bmc-update"), "b", "pw", null, "MAJOR", "OK", "CLOSED",
                http.url("/bmc-login"), null, null, false, null, null).sendBMCTrueSightNotifications(trigger);
        assertThat(trigger.getBmcUeidList()).containsExactly("u2");
    }

    /**
     * Builds an endpoint from the bound bmctruesight properties with the given token, or with none
     * when authToken is null.
     */
    private BMCTrueSightEndpoint bmc(String authToken) {
        EndpointProperties p = service("bmctruesight");
        return new BMCTrueSightEndpoint(p.getBmcTrueSightCreateEventServerUrl(), p.getBmcTrueSightUpdateEventServerUrl(),
                p.getBmcTrueSightUsername(), p.getBmcTrueSightPassword(), p.getBmcTrueSightClass(), p.getBmcTrueSightCreateEventSeverity(),
                p.getBmcTrueSightCloseEventSeverity(), p.getBmcTrueSightCloseEventStatus(), p.getBmcTrueSightLoginServerUrl(),
                p.getBmcTrueSightTenantName(), p.getBmcTrueSightMcPriority(), false, authToken, null);
    }

    @Test
    void zendeskSimulatorAnswersTheTicketItsEndpointCreates() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 9137));
        EndpointProperties p = service("zendesk");
        // Pointed at self, the endpoint reaches the server's own zendesk simulator, which answers
        // with ticket id 123456.
        ZendeskEndpoint zendesk = new ZendeskEndpoint(self, "zd", "pw", null, p.getZendeskConfigurationTemplate());
        Event event = stored("9137");
        assertThat(zendesk.sendZendeskNotification(event).getEvent().getZendeskTicketId()).isEqualTo(123456);
    }
}
