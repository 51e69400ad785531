/*
 * Posts non-alert data events and checks where each kind goes. Test metadata goes to
 * elasticsearch, both splunk instances and splunk cloud, and test metric data goes to splunk only.
 * Platform status goes to splunk and the alerts API, and activity logs go to elasticsearch, splunk
 * and splunk cloud.
 */
package com.solnotia.webhookserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.WebhookServerTestBase;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WebhookServerDataEventsTest extends WebhookServerTestBase {

    @Test
    void testMetadataGoesToElasticsearchSplunkAndSplunkCloud() throws Exception {
        receiver.clear();
        post("{\"eventType\":\"TEST_METADATA\",\"eventId\":\"1700000000\",\"accountGroupName\":\"Production\","
                + "\"testMetadata\":[{\"testId\":101,\"testName\":\"Web Frontend Network\"}]}");
        // Elasticsearch receives the metadata fields at the top level of the body, whereas splunk
        // wraps each payload under event.
        assertThat(new JSONObject(receiver.next("/es").body).getString("accountGroupName")).isEqualTo("Production");
        assertThat(receiver.next("/splunk1").body).contains("Web Frontend Network");
        assertThat(receiver.next("/splunk2")).isNotNull();
        assertThat(receiver.next("/splunkcloud").body).contains("TEST_METADATA");
    }

    @Test
    void testMetricDataGoesToSplunkOnly() throws Exception {
        receiver.clear();
        post("{\"eventType\":\"TEST_METRIC_DATA\",\"eventId\":\"1700000300\",\"testName\":\"Web Frontend Network\","
                + "\"testId\":101,\"testMetricData\":{\"roundId\":1700000300,\"endToEndMetrics\":[{\"loss\":0}]}}");
        JSONObject event = new JSONObject(receiver.next("/splunk1").body).getJSONObject("event");
        assertThat(event.getJSONObject("testMetricData").getInt("roundId")).isEqualTo(1700000300);
        assertThat(receiver.next("/splunk2")).isNotNull();
        // The pause lets any send to elasticsearch or splunk cloud arrive before their counts are
        // checked as zero.
        Thread.sleep(500);
        assertThat(receiver.count("/es") + receiver.count("/splunkcloud")).isZero();
    }

    @Test
    void platformStatusGoesToSplunkAndAlertsApi() throws Exception {
        receiver.clear();
        post("{\"eventType\":\"PLATFORM_STATUS\",\"platformStatus\":{\"page\":{\"updated_at\":\"2026-12-17T10:00:00Z\"},"
                + "\"status\":{\"indicator\":\"minor\",\"description\":\"Partial outage\"},\"incidents\":[]}}");
        assertThat(new JSONObject(receiver.next("/splunk1").body).getJSONObject("event").getString("eventType")).isEqualTo("PLATFORM_STATUS");
        // The status indicator minor reaches the alerts API upper-cased as MINOR.
        assertThat(receiver.next("/alertsapi").body).contains("MINOR");
    }

    @Test
    void activityLogIsReadIntoAuditEventsAndSentToElasticsearchSplunkAndSplunkCloud() throws Exception {
        receiver.clear();
        // The first audit event has an unknownField, and the second lacks user, aid and resources.
        // Both still arrive, told apart by their hashid values.
        post("{\"eventType\":\"ACTIVITY_LOG_DATA\",\"auditEvents\":[{\"date\":\"2026-12-17 10:00:00\",\"uid\":7001,"
                + "\"event\":\"Test Updated\",\"user\":\"ana@example.com\",\"aid\":1001,\"accountGroupName\":\"Production\","
                + "\"resources\":[{\"type\":\"Test\",\"name\":\"Web\"}],\"generatedTimestamp\":\"1700000000\","
                + "\"hashid\":\"0a1b\",\"unknownField\":true},{\"date\":\"2026-12-17 10:01:00\",\"uid\":7002,"
                + "\"event\":\"Test Deleted\",\"generatedTimestamp\":\"1700000060\",\"hashid\":\"0a1c\"}]}");
        JSONObject es = new JSONObject(receiver.next("/es").body);
        // Elasticsearch receives each audit event as a JSON string inside the auditEvent array, so
        // each entry is parsed again. Splunk keeps the events as objects under auditEvents.
        assertThat(new JSONObject(es.getJSONArray("auditEvent").getString(0)).getString("hashid")).isEqualTo("0a1b");
        assertThat(new JSONObject(es.getJSONArray("auditEvent").getString(1)).getString("hashid")).isEqualTo("0a1c");
        JSONObject splunk = new JSONObject(receiver.next("/splunk1").body).getJSONObject("event");
        assertThat(splunk.getJSONArray("auditEvents").getJSONObject(0).getString("event")).isEqualTo("Test Updated");
        assertThat(receiver.next("/splunkcloud").body).contains("Test Updated");
    }
}
