/*
 * Posts alert webhooks to the running server and follows each one through the configured receivers
 * and the event store. A trigger goes to slack, both splunk instances and the incident table, and
 * its clear updates what the trigger created. Agent, BGP and repeated alerts are shown stored
 * under their ids. The store is a private map read by reflection, while states() maps event ids to
 * their current state. The last two tests run the service's teardown and init by hand to show that
 * the store is saved to and loaded from a file named after the host and port.
 */
package com.solnotia.webhookserver;

import static com.solnotia.support.Payloads.agentAlert;
import static com.solnotia.support.Payloads.bgpAlert;
import static com.solnotia.support.Payloads.testAlert;
import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.Receiver;
import com.solnotia.support.WebhookServerTestBase;
import com.solnotia.util.Event;
import com.solnotia.webhookserver.services.WebhookServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class WebhookServerAlertFlowTest extends WebhookServerTestBase {

    @Autowired
    private WebhookServerService wss;

    /**
     * The cast is unchecked because reflection returns Object. The map is keyed by the alert id as
     * a string.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Event> store() {
        return (Map<String, Event>) ReflectionTestUtils.getField(wss, "eventStore");
    }

    /**
     * Slack messages carry their title and text in the first attachment.
     */
    private static JSONObject slackText(Receiver.Request r) {
        return new JSONObject(r.body).getJSONArray("attachments").getJSONObject(0);
    }

    @Test
    void triggerIsSentAndStoredAndItsClearMarksTheStoredEventCleared() throws Exception {
        receiver.clear();
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8001).toString());
        // Each next call takes the following request recorded at that path, so these four checks
        // also show that every configured service received the trigger.
        assertThat(slackText(receiver.next("/slack")).getString("title")).isEqualTo("Alert triggered for test: Web Frontend Network");
        assertThat(new JSONObject(receiver.next("/splunk1").body).getJSONObject("event").getJSONObject("alert").getInt("alertId")).isEqualTo(8001);
        // The second splunk instance authenticates with its own token in the Splunk scheme.
        assertThat(receiver.next("/splunk2").authorization).isEqualTo("Splunk token-2");
        assertThat(receiver.next("/api/now/table/incident").method).isEqualTo("POST");
        // The pause gives the stored state time to change before it is read.
        Thread.sleep(500);
        assertThat(states().getString("8001")).isEqualTo("Triggered");

        post(testAlert("ALERT_NOTIFICATION_CLEAR", 8001).toString());
        assertThat(slackText(receiver.next("/slack")).getString("title")).isEqualTo("Alert cleared for test: Web Frontend Network");
        // the clear updates the record the trigger created, with the agents' end metrics
        Receiver.Request update = receiver.next("/api/now/table/incident/sys-1");
        assertThat(update.method).isEqualTo("PUT");
        // The 1% loss and the end time come from the clear's own payload, which shows that the
        // update carries the agents' metrics at the end rather than the trigger's.
        assertThat(new JSONObject(update.body).getString("description")).contains("1% loss").contains("2026-12-17 09:20:00");
        Thread.sleep(500);
        assertThat(states().getString("8001")).isEqualTo("Cleared");
        // The stored event takes the clear's end time.
        assertThat(store().get("8001").getAlert().getDateEnd()).isEqualTo("2026-12-17 09:20:00");
        // no csv service is configured, so nothing is buffered for one
        assertThat(((JSONArray) ReflectionTestUtils.getField(wss, "alertsToCSV")).length()).isZero();
    }

    @Test
    void clearWithoutStoredTriggerIsBuiltFromItsOwnPayloadAndSent() throws Exception {
        receiver.clear();
        // No trigger for 8002 was posted first, so the id can only appear in the slack text if the
        // clear payload alone was turned into an event.
        post(testAlert("ALERT_NOTIFICATION_CLEAR", 8002).toString());
        JSONObject slack = slackText(receiver.next("/slack"));
        assertThat(slack.getString("title")).isEqualTo("Alert cleared for test: Web Frontend Network");
        assertThat(slack.getString("text")).contains("8002");
    }

    @Test
    void repeatedTriggerAndRetransmitReuseTheStoredEvent() throws Exception {
        receiver.clear();
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8003).toString());
        receiver.next("/slack");
        Thread.sleep(500);
        Event first = store().get("8003");
        // retransmit 1 marks the payload as a repeat. The same Event instance is stored
        // afterwards, so neither the repeat nor the retransmit replaces it.
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8003).put("retransmit", 1).toString());
        receiver.next("/slack");
        Thread.sleep(500);
        assertThat(store().get("8003")).isSameAs(first);
    }

    @Test
    void bgpAlertWithoutAgentsReachesServicesWithItsMonitors() throws Exception {
        receiver.clear();
        // The BGP payload has monitors and no agents, and the slack text counts the two monitors.
        post(bgpAlert("ALERT_NOTIFICATION_TRIGGER", 8004).toString());
        assertThat(slackText(receiver.next("/slack")).getString("text")).contains("2 monitors");
        Thread.sleep(500);
        assertThat(store().get("8004").getAlert().getBgpMonitorList()).hasSize(2);
    }

    @Test
    void agentAlertTriggerAndClearAreStoredUnderTheAgentAlertId() throws Exception {
        receiver.clear();
        // Agent alerts go under agentAlert in the splunk event, and their ids are strings such as
        // ea-8005 rather than numbers.
        post(agentAlert("AGENT_ALERT_NOTIFICATION_TRIGGER", "ea-8005").toString());
        assertThat(new JSONObject(receiver.next("/splunk1").body).getJSONObject("event").getJSONObject("agentAlert")
                .getString("alertId")).isEqualTo("ea-8005");
        Thread.sleep(500);
        assertThat(states().getString("ea-8005")).isEqualTo("Triggered");
        post(agentAlert("AGENT_ALERT_NOTIFICATION_CLEAR", "ea-8005").toString());
        receiver.next("/splunk1");
        Thread.sleep(500);
        assertThat(states().getString("ea-8005")).isEqualTo("Cleared");
        // The clear's metrics at end are stored on the agent alert that the trigger created.
        assertThat(store().get("ea-8005").getAgentAlert().getMetricsAtEnd()).isEqualTo("Last Contact: 0 minutes ago");
    }

    @Test
    void alertOfTypeAgentIsHandledAsAnAgentAlert() throws Exception {
        // A regular alert notification whose alert type is Agent is stored with the agent alert
        // event type.
        JSONObject payload = agentAlert("ALERT_NOTIFICATION_TRIGGER", "ea-8006")
                .put("alert", new JSONObject().put("alertId", "ea-8006").put("type", "Agent"));
        post(payload.toString());
        receiver.next("/splunk1");
        Thread.sleep(500);
        assertThat(store().get("ea-8006").getEventType()).isEqualTo("AGENT_ALERT_NOTIFICATION_TRIGGER");
    }

    @Test
    void eventStoreIsWrittenAndReadBackAcrossARestart() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8007).toString());
        receiver.next("/slack");
        Thread.sleep(500);
        // tearDown writes the store, and the fresh empty map drops what was held in memory.
        // postInit then loads the file back, so the two agents can only have come from disk.
        wss.tearDown();
        ReflectionTestUtils.setField(wss, "eventStore", new ConcurrentHashMap<String, Event>());
        wss.postInit();
        assertThat(store().get("8007").getAlert().getAgentList()).hasSize(2);
    }

    @Test
    void eventStoreFileWithAClassOutsideTheAllowedPackagesIsNotLoaded() throws Exception {
        // The name must match the file the service reads: the temp folder, then the host name, the
        // server port and the _event_store_data.dat suffix.
        File file = new File(System.getProperty("java.io.tmpdir"),
                InetAddress.getLocalHost().getHostName() + "-" + port + "_event_store_data.dat");
        HashMap<String, Object> foreign = new HashMap<>();
        // URL is serializable but lies outside the packages the test name allows. The assertion
        // below shows that its entry does not reach the store.
        foreign.put("9999", new URL("http://example.com"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(foreign);
        }
        ReflectionTestUtils.setField(wss, "eventStore", new ConcurrentHashMap<String, Event>());
        wss.postInit();
        assertThat(store()).doesNotContainKey("9999");
    }
}
