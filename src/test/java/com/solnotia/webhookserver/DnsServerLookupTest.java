/*
 * Starts the whole webhook server with API callbacks and DNS server lookups enabled, pointed at a
 * local API stub. It posts a DNS Server alert and checks that the alert's agent gets the server
 * name found by its serverId. The webhook is handled asynchronously, so the test polls the
 * service's private event store until the alert appears there.
 */
package com.solnotia.webhookserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.support.ApiServer;
import com.solnotia.util.Event;
import com.solnotia.webhookserver.services.WebhookServerService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DnsServerLookupTest {

    /**
     * The field is static because the DynamicPropertySource method below is static and runs before
     * the Spring context is built, and it needs this url.
     */
    static final ApiServer api = new ApiServer();

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry r) {
        r.add("teapi.apiUrl", api::url);
        r.add("teapi.doAPICallbacks", () -> true);
        r.add("teapi.doDnsServerLookups", () -> true);
        r.add("teapi.username", () -> "api@example.com");
        r.add("teapi.basicAuthToken", () -> "token");
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private WebhookServerService wss;

    @Test
    void dnsServerAlertAgentsGetTheirServerNameFromTheApi() throws Exception {
        // The route path carries the test id 105, the agent's serverId 11 and the account group
        // 1002 from the webhook. The answer lists server 12 first, so picking the first entry
        // instead of matching serverId would give the wrong name.
        api.route("/dns/server/105/11.json?aid=1002", "{\"dns\":{\"server\":[{\"serverId\":12,\"server\":\"ns2.example.com\"},"
                + "{\"serverId\":11,\"server\":\"ns1.example.com\"}]}}");
        JSONObject agent = new JSONObject().put("agentId", 201).put("agentName", "ea-london").put("serverId", 11)
                .put("dateStart", "2026-12-17 09:15:00").put("metricsAtStart", "140 ms").put("permalink", "p");
        JSONObject alert = new JSONObject().put("alertId", 8301).put("ruleId", 504).put("ruleName", "DNS Rule")
                .put("ruleExpression", "((resolutionTime >= 100 ms))").put("testId", 105).put("testName", "Corp DNS")
                .put("type", "DNS Server").put("dateStart", "2026-12-17 09:15:00").put("violationCount", 1)
                .put("permalink", "p").put("agents", new JSONArray().put(agent));
        JSONObject webhook = new JSONObject().put("eventType", "ALERT_NOTIFICATION_TRIGGER").put("accountGroupId", 1002).put("alert", alert);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        rest.postForEntity("/hooks", new HttpEntity<>(webhook.toString(), headers), String.class);

        Event event = null;
        // Polls up to 50 times at 100 ms, about five seconds, for the event stored under the alert
        // id as a string key.
        for (int i = 0; i < 50 && event == null; i++) {
            Thread.sleep(100);
            event = ((Map<String, Event>) ReflectionTestUtils.getField(wss, "eventStore")).get("8301");
        }
        assertThat(event.getAlert().getAgentList().get(0).getDnsServerName()).isEqualTo("ns1.example.com");
    }
}
