/*
 * Makes services fail and checks the recovery path. A failed send is retried, and an event whose
 * sends keep failing is dropped from the store and reported by mail, unless a mail went out within
 * the cooldown. A payload that cannot be processed produces an exception mail instead. mail is the
 * test mail server that the service's messages are read from.
 */
package com.solnotia.webhookserver;

import static com.solnotia.support.Payloads.testAlert;
import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.WebhookServerTestBase;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WebhookServerFailureTest extends WebhookServerTestBase {

    /**
     * Waits up to ten seconds for at least one message and returns the body of the newest one.
     */
    private String lastMail() throws Exception {
        assertThat(mail.waitForIncomingEmail(10000, 1)).isTrue();
        MimeMessage[] messages = mail.getReceivedMessages();
        return messages[messages.length - 1].getContent().toString();
    }

    @Test
    void failingServiceIsRetriedThenTheEventIsDroppedAndAMailGoesOut() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        receiver.clear();
        // Three queued 500 answers meet every send to slack. Three requests in all, with no stored
        // state afterwards, show that the service stops after them and drops the event.
        for (int i = 0; i < 3; i++) {
            receiver.answer("/slack", 500, "{\"error\":\"down\"}");
        }
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8201).toString());
        assertThat(lastMail()).contains("Event 8201 was not received by slack after 2 attempts");
        assertThat(receiver.count("/slack")).isEqualTo(3);
        assertThat(states().has("8201")).isFalse();
    }

    @Test
    void successOnTheLastRetryKeepsTheEventAndSendsNoMail() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // Two 500 answers come first, and the third send gets the receiver's default answer, so
        // the last retry succeeds and the event is kept.
        receiver.answer("/slack", 500, "{}");
        receiver.answer("/slack", 500, "{}");
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8205).toString());
        Thread.sleep(4000);
        for (MimeMessage message : mail.getReceivedMessages()) {
            assertThat(message.getContent().toString()).doesNotContain("8205");
        }
        assertThat(states().getString("8205")).isEqualTo("Triggered");
    }

    @Test
    void secondFailureWithinTheCooldownSendsNoMail() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // Recording a mail as sent just now puts this failure inside the cooldown.
        email.setLastTimeSent(System.currentTimeMillis() / 1000);
        receiver.answer("/slack", 500, "{}");
        receiver.answer("/slack", 500, "{}");
        receiver.answer("/slack", 500, "{}");
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8202).toString());
        Thread.sleep(2000);
        assertThat(mail.getReceivedMessages()).isEmpty();
    }

    @Test
    void exceptionWhileProcessingSendsAnExceptionMail() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // The alert has no ruleId, so reading it fails and the exception message is what reaches
        // the mail.
        post("{\"eventType\":\"ALERT_NOTIFICATION_TRIGGER\",\"alert\":{\"alertId\":8203}}");
        assertThat(lastMail()).contains("JSONObject[\"ruleId\"] not found");
    }

    @Test
    void retryReachesTheServiceNowSendItself() throws Exception {
        receiver.clear();
        // Only the first incident request fails. A second POST to the same path shows that the
        // retry repeats the ServiceNow send itself.
        receiver.answer("/api/now/table/incident", 500, "{}");
        post(testAlert("ALERT_NOTIFICATION_TRIGGER", 8204).toString());
        receiver.next("/api/now/table/incident");
        assertThat(receiver.next("/api/now/table/incident").method).isEqualTo("POST");
    }

    @Test
    void testMetricDataRetryReachesTheSplunkSendItself() throws Exception {
        receiver.clear();
        receiver.answer("/splunk1", 500, "{}");
        post("{\"eventType\":\"TEST_METRIC_DATA\",\"eventId\":\"1700000600\",\"testName\":\"Web\",\"testId\":101,"
                + "\"testMetricData\":{\"roundId\":1700000600}}");
        receiver.next("/splunk1");
        // The retried body still carries the test id, so the retry resends the whole event.
        JSONObject retried = new JSONObject(receiver.next("/splunk1").body).getJSONObject("event");
        assertThat(retried.getInt("testId")).isEqualTo(101);
    }
}
