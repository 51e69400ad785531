/*
 * Posts raw bodies to the webhook endpoint and checks the status codes. Test, device state, outage
 * and browser session events are answered 200 and reach neither a service nor the store. A body
 * without eventType gets 400, while an empty body gets 200.
 */
package com.solnotia.webhookserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.WebhookServerTestBase;

import org.junit.jupiter.api.Test;

class WebhookServerControllerTest extends WebhookServerTestBase {

    @Test
    void acknowledgesTestDeviceOutageAndBrowserSessionEventsWithoutSending() throws Exception {
        receiver.clear();
        assertThat(post("{\"eventType\":\"WEBHOOK_TEST\"}").statusCode()).isEqualTo(200);
        assertThat(post("{\"eventType\":\"DEVICE_STATE_CHANGE\"}").statusCode()).isEqualTo(200);
        assertThat(post("{\"eventType\":\"ALERT_NOTIFICATION_TRIGGER\",\"outageAlert\":{\"alertId\":1}}").statusCode()).isEqualTo(200);
        assertThat(post("{\"eventType\":\"ALERT_NOTIFICATION_TRIGGER\",\"browserSessionAlert\":{\"alertId\":2}}").statusCode()).isEqualTo(200);
        // The one-second wait lets any asynchronous send reach the receivers before they are
        // counted.
        Thread.sleep(1000);
        assertThat(receiver.count("/slack") + receiver.count("/splunk1")).isZero();
        assertThat(states().has("1") || states().has("2")).isFalse();
    }

    @Test
    void answersBadRequestWithoutEventTypeAndOkForAnEmptyBody() throws Exception {
        assertThat(post("{\"alert\":{}}").statusCode()).isEqualTo(400);
        assertThat(post("").statusCode()).isEqualTo(200);
    }
}
