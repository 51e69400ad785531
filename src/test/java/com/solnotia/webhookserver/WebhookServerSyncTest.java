/*
 * Covers the scheduled work that keeps several server nodes in step: the state sync answer, the
 * interim resend of open triggers after asking the other nodes, and the removal of old cleared
 * events. The other nodes come from AISDeployment, which is set per test and emptied after each
 * one. The scheduled tasks are run by hand, with one setting changed for that run only.
 */
package com.solnotia.webhookserver;

import static com.solnotia.support.Payloads.testAlert;
import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.WebhookServerTestBase;
import com.solnotia.util.AISDeployment;
import com.solnotia.webhookserver.services.WebhookServerService;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class WebhookServerSyncTest extends WebhookServerTestBase {

    @Autowired
    private WebhookServerService wss;

    @Autowired
    private AISDeployment aisDeployment;

    @AfterEach
    void noOtherNodes() {
        aisDeployment.setNodes(List.of());
    }

    /** Runs one scheduled task with a setting of the service changed, then restores the configured value. */
    private void withSetting(String field, Object value, Runnable task) {
        // The configured value is read first so that the finally block can restore it even when
        // the task throws, and later tests see the real setting.
        Object configured = ReflectionTestUtils.getField(wss, field);
        ReflectionTestUtils.setField(wss, field, value);
        try {
            task.run();
        } finally {
            ReflectionTestUtils.setField(wss, field, configured);
        }
    }

    /** One interim run for which every trigger older than a second is due. */
    private void sendInterimAlertTriggers() {
        // The tests pause 2.5 seconds after their trigger, so with this one-second age their
        // triggers are due when the run starts.
        withSetting("eventAgeForInterimTriggerSeconds", 1, wss::sendInterimAlertTriggers);
    }

    private void otherNodeAt(String url) {
        URI uri = URI.create(url);
        // The node list holds host and port as strings, and the receiver plays the other node, so
        // it gets that node's /hooks requests.
        aisDeployment.setNodes(List.of(Map.of("host", uri.getHost(), "port", String.valueOf(uri.getPort()))));
    }

    @Test
    void stateSyncAnswersTheStoreWithStateUpdateTimeReceiverAndPayload() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8101).toString());
        receiver.next("/slack");
        Thread.sleep(500);
        // Posting AIS_STATE_SYNC returns the whole store, so the entry for 8101 is searched for
        // among other tests' events.
        JSONObject sync = new JSONObject(post("{\"eventType\":\"AIS_STATE_SYNC\"}").body());
        assertThat(sync.getString("eventType")).isEqualTo("AIS_STATE_SYNC");
        JSONObject entry = null;
        for (Object o : sync.getJSONArray("eventList")) {
            if (((JSONObject) o).getString("eventId").equals("8101")) {
                entry = (JSONObject) o;
            }
        }
        assertThat(entry.getString("state")).isEqualTo("Triggered");
        assertThat(entry.getLong("lastUpdate")).isPositive();
        // receivedBy ends with this server's own port.
        assertThat(entry.getString("receivedBy")).endsWith(":" + port);
        assertThat(entry.getJSONObject("event").getJSONObject("alert").getInt("alertId")).isEqualTo(8101);
    }

    @Test
    void openTriggerIsPostedAgainToThisServerAfterAskingTheOtherNodes() throws Exception {
        // The other node is set before the trigger, so the interim run asks the receiver for its
        // state first.
        otherNodeAt(receiver.url("/"));
        receiver.clear();
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8102).toString());
        receiver.next("/slack");
        Thread.sleep(2500);
        receiver.clear();
        sendInterimAlertTriggers();
        // The other node is asked with an AIS_STATE_SYNC post before anything is resent. Its
        // answer does not report 8102 as cleared, so the trigger is resent with retransmit 1.
        assertThat(new JSONObject(receiver.next("/hooks").body).getString("eventType")).isEqualTo("AIS_STATE_SYNC");
        assertThat(new JSONObject(receiver.next("/splunk1").body).getJSONObject("event").getInt("retransmit")).isEqualTo(1);
    }

    @Test
    void triggerClearedAtAnotherNodeIsDroppedInsteadOfResent() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8103).toString());
        receiver.next("/slack");
        Thread.sleep(2500);
        otherNodeAt(receiver.url("/"));
        // The other node reports 8103 as Cleared, so the interim run drops the event here instead
        // of resending it. The finally block restores an empty answer for later tests.
        receiver.answerAlways("/hooks", 200, "{\"eventType\":\"AIS_STATE_SYNC\",\"eventList\":[{\"eventId\":\"8103\",\"state\":\"Cleared\"}]}");
        receiver.clear();
        try {
            sendInterimAlertTriggers();
        } finally {
            receiver.answerAlways("/hooks", 200, "{}");
        }
        assertThat(states().has("8103")).isFalse();
        Thread.sleep(500);
        assertThat(receiver.count("/slack", "8103")).isZero();
    }

    @Test
    void eventsClearedLongerThanTheMaximumAgeAreRemoved() throws Exception {
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8104).toString());
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8105).toString());
        Thread.sleep(1000);
        post(testAlert("ALERT_NOTIFICATION_CLEAR", 8104).toString());
        Thread.sleep(1500);
        // With a maximum age of 0, the cleared 8104 is already old enough to be removed, while
        // 8105, still triggered, stays.
        withSetting("maxClearedEventAgeSeconds", 0, wss::removeOldAlertsFromStore);
        assertThat(states().has("8104")).isFalse();
        assertThat(states().getString("8105")).isEqualTo("Triggered");
    }
}
