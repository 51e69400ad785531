/*
 * A base class for Spring Boot integration tests that runs the service on a fixed port, with its
 * outbound services aimed at one Receiver and its mail aimed at a GreenMail SMTP server. The
 * static fields and the static block run before the Spring context is built, so the Receiver, the
 * port and the started mail server exist by the time @DynamicPropertySource hands them to Spring.
 * This static state lives for the whole JVM and is shared by every subclass. Recorded requests
 * therefore pile up across tests unless a test takes or clears them. post() and states() drive the
 * running service over plain HTTP.
 */
package com.solnotia.support;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solnotia.util.Email;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service as Spring joins it, on a fixed free port, sending to a Receiver (slack, two splunk
 * instances, splunkcloud, elasticsearch, servicenow, alertsapi) and mailing to a GreenMail SMTP
 * server. Test classes that extend it share one context, so each uses its own alert ids.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class WebhookServerTestBase {

    /**
     * One Receiver serves every configured service, and each service is told apart by the request
     * path.
     */
    protected static final Receiver receiver = new Receiver();
    /**
     * Chosen before the context starts and handed to Spring as server.port.
     */
    protected static final int port = freePort();
    /**
     * SMTP on another free loopback port.
     */
    protected static final GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));

    static {
        // Started here and not stopped in this class.
        mail.start();
        // A default for the incident path: each create gets 201 with a sys_id and an assignment
        // group, unless a test queues its own answer first.
        receiver.answerAlways("/api/now/table/incident", 201,
                "{\"result\":{\"sys_id\":\"sys-1\",\"assignment_group\":{\"value\":\"group-1\"}}}");
    }

    /**
     * The service's own Email bean, shared by all tests in the context.
     */
    @Autowired
    protected Email email;

    /**
     * Spring evaluates these suppliers when it builds the context, after the static setup above.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry r) {
        r.add("server.port", () -> port);
        r.add("spring.mail.enabled", () -> true);
        r.add("spring.mail.host", () -> "127.0.0.1");
        r.add("spring.mail.port", () -> mail.getSmtp().getPort());
        r.add("spring.mail.from", () -> "ais@example.com");
        r.add("spring.mail.to", () -> "ops@example.com");
        // Two retries with a retry timeout value of 1 for every outbound service.
        r.add("endpoints.transmissionRetry.numRetries", () -> 2);
        r.add("endpoints.transmissionRetry.retryTimeout", () -> 1);
        r.add("events.interimTriggers.sendInterimTriggers", () -> true);
        // the scheduled run finds no trigger old enough; WebhookServerSyncTest lowers the age for its own runs
        r.add("events.interimTriggers.eventAgeForInterimTriggerSeconds", () -> 3600);
        r.add("events.interimTriggers.timeBetweenTriggersSeconds", () -> 3600);
        // Indexed keys bind a list of six service entries, 0 through 5.
        String s = "endpoints.services";
        r.add(s + "[0].name", () -> "slack");
        // Every service URL points at a distinct Receiver path, so a test can wait on
        // receiver.next(path) per service.
        r.add(s + "[0].slack-webhook-url", () -> receiver.url("/slack"));
        r.add(s + "[0].slack-channel", () -> "#alerts");
        r.add(s + "[1].name", () -> "splunk");
        r.add(s + "[1].splunk-instances[0].url", () -> receiver.url("/splunk1"));
        r.add(s + "[1].splunk-instances[0].token", () -> "token-1");
        r.add(s + "[1].splunk-instances[1].url", () -> receiver.url("/splunk2"));
        r.add(s + "[1].splunk-instances[1].token", () -> "token-2");
        r.add(s + "[2].name", () -> "splunkcloud");
        r.add(s + "[2].splunk-cloud-webhook-url", () -> receiver.url("/splunkcloud"));
        r.add(s + "[2].splunk-cloud-hec-token", () -> "cloud-token");
        r.add(s + "[3].name", () -> "elasticsearch");
        r.add(s + "[3].es-webhook-url", () -> receiver.url("/es"));
        r.add(s + "[4].name", () -> "servicenow");
        r.add(s + "[4].snow-webhook-url", () -> receiver.url("/api/now/table/incident"));
        r.add(s + "[4].snow-username", () -> "snow");
        r.add(s + "[4].snow-password", () -> "pass");
        // Template entries are field and value pairs, passed through as given.
        r.add(s + "[4].snow-configuration-template[0].field", () -> "_default_test_ci");
        r.add(s + "[4].snow-configuration-template[0].value", () -> "__testname");
        r.add(s + "[4].snow-configuration-template[1].field", () -> "_default_agent_ci");
        r.add(s + "[4].snow-configuration-template[1].value", () -> "__agentname");
        r.add(s + "[4].snow-configuration-template[2].field", () -> "_use_generic_ci");
        r.add(s + "[4].snow-configuration-template[2].value", () -> false);
        r.add(s + "[4].snow-configuration-template[3].field", () -> "_autoclose_ticket_on_clear");
        r.add(s + "[4].snow-configuration-template[3].value", () -> true);
        r.add(s + "[5].name", () -> "alertsapi");
        r.add(s + "[5].alerts-api-webhook-url", () -> receiver.url("/alertsapi"));
        r.add(s + "[5].alerts-api-severity-levels", () -> "critical,major");
        // The percent placeholders are left as they are for the service to fill in.
        r.add(s + "[5].custom-a-p-subject", () -> "%RULENAME% on %TESTNAME%");
        r.add(s + "[5].custom-a-p-text", () -> "%AGENTNAME%: %METRICSATSTART%");
    }

    /**
     * Runs before each test because the Email bean carries its last send time across tests in the
     * shared context.
     */
    @BeforeEach
    void resetMailCooldown() {
        email.setLastTimeSent(-1);
    }

    public static int freePort() {
        // Port 0 asks the OS for a free port; the socket closes on return, so the port is free but
        // not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs a webhook to /hooks and returns the status and body. */
    protected static HttpResponse<String> post(String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hooks"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client per call; the send blocks until the whole body has been read as a string.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** This node's event store as AIS_STATE_SYNC reports it: eventId to state. */
    protected static JSONObject states() throws Exception {
        JSONObject out = new JSONObject();
        // For example {"eventList":[{"eventId":"e1","state":"s"}]} gives {"e1":"s"}; a repeated
        // eventId keeps the last state, and a reply without eventList throws from getJSONArray.
        new JSONObject(post("{\"eventType\":\"AIS_STATE_SYNC\"}").body()).getJSONArray("eventList")
                .forEach(e -> out.put(((JSONObject) e).getString("eventId"), ((JSONObject) e).getString("state")));
        return out;
    }
}
