/*
 * Exercises Network.transmitData against a local receiver for error statuses, PATCH sends and
 * per-send certificate trust. It also exercises TEAPI for proxy credentials and for platform API
 * reads that page or fail. Each test that starts a receiver or API server stops it in a finally
 * block, so the server ends even when an assertion fails.
 */
package com.solnotia.util.network;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solnotia.support.ApiServer;
import com.solnotia.support.Receiver;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Network's sends to downstream tools and TEAPI's reads of the platform API, on their error paths.
 */
class NetworkTest {

    /**
     * Builds a client for the given base url that carries the proxy credentials proxy-user and
     * proxy-pass. As the proxy test below shows, constructing one with proxyRequiresAuth true
     * installs the process-wide Authenticator that answers with those credentials.
     */
    private static TEAPI teapi(String url, boolean proxyRequiresAuth) {
        return new TEAPI("api@example.com", "token", "v6", false, proxyRequiresAuth, "http", 1, 3000, 3000, 2,
                null, 0, "proxy-user", "proxy-pass", url);
    }

    @Test
    void errorStatusesKeepTheirBodyAsErrorDetailAndPatchIsSentAsAnOverriddenPost() throws Exception {
        Receiver receiver = new Receiver();
        try {
            // The 400 body is JSON, so the error detail can be read back as a JSONObject, while
            // the success detail is left null for an error status.
            receiver.answer("/tool", 400, "{\"error\":\"bad field\"}");
            HttpResponseInfo error = new Network().transmitData(receiver.url("/tool"), null, null, null, null,
                    new JSONObject().put("a", 1), "POST", false);
            assertThat(error.getHttpResponseCode()).isEqualTo(400);
            assertThat(error.getHttpErrorResponseDetailJson().getString("error")).isEqualTo("bad field");
            assertThat(error.getHttpResponseDetailJson()).isNull();

            HttpResponseInfo patched = new Network().transmitData(receiver.url("/tool"), null, null, null, null,
                    new JSONObject().put("a", 2), "PATCH", false);
            assertThat(patched.getHttpResponseCode()).isEqualTo(200);
            // The first request recorded at /tool is the 400 send above. The next one is the PATCH
            // send, and it reaches the receiver with the POST method.
            receiver.next("/tool");
            assertThat(receiver.next("/tool").method).isEqualTo("POST");
        } finally {
            receiver.stop();
        }
    }

    @Test
    void trustingAllCertificatesOfOneSendLeavesOtherConnectionsChecked() throws Exception {
        Receiver receiver = new Receiver(true);
        try {
            // The JVM-wide defaults are captured before the send. This lets the test show that
            // trusting all certificates for this one send, the final true argument, replaced
            // neither of them.
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpResponseInfo sent = new Network().transmitData(receiver.url("/tool"), null, null, null, null,
                    new JSONObject(), "POST", true);
            assertThat(sent.getHttpResponseCode()).isEqualTo(200);
            assertThat(HttpsURLConnection.getDefaultHostnameVerifier()).isSameAs(verifier);
            assertThat(HttpsURLConnection.getDefaultSSLSocketFactory()).isSameAs(factory);
        } finally {
            receiver.stop();
        }
    }

    @Test
    void proxyCredentialsAnswerOnlyAProxysChallenge() throws Exception {
        // Only the constructor's side effect matters here, so the url is never called.
        teapi("https://localhost:1", true);
        // A proxy-type challenge gets the configured proxy user, but the server-type challenge
        // below gets null, so a tool endpoint is never handed the proxy credentials.
        PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("proxy", InetAddress.getLoopbackAddress(),
                3128, "http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
        assertThat(proxy.getUserName()).isEqualTo("proxy-user");
        assertThat(Authenticator.requestPasswordAuthentication("tool", InetAddress.getLoopbackAddress(), 443, "https",
                "tool", "basic", null, Authenticator.RequestorType.SERVER)).isNull();
        // Clears the process-wide authenticator that the constructor installed, so later tests see
        // no credentials.
        Authenticator.setDefault(null);
    }

    @Test
    void failedApiCallsEndAfterTheirRetriesAndLeaveNoResult() {
        ApiServer api = new ApiServer();
        try {
            TEAPI reachable = teapi(api.url(), false);
            // The first metrics page holds one round and a next link to page 2, for which no route
            // exists. A result of exactly one round shows that a failing next page adds nothing
            // and does not discard what page one returned.
            api.route("/net/metrics/7.json?aid=1001&window=15m", "{\"net\":{\"metrics\":[{\"roundId\":1}]},"
                    + "\"pages\":{\"next\":\"" + api.url() + "/v6/net/metrics/7.json?aid=1001&page=2\"}}");
            JSONObject metrics = reachable.getAllMetricsOfType(7, "15m", 1001, "net", "metrics");
            assertThat(metrics.getJSONArray("testRounds").length()).isEqualTo(1);
            // Neither the account group lookup nor the alerts lookup has a route, so both come
            // back empty rather than throwing.
            assertThat(reachable.getAccountGroupIds(List.of("Prod EU"), null)).isEmpty();
            assertThat(reachable.getActiveAlertsForAccountGroups(new int[]{1001})).isEmpty();
        } finally {
            api.stop();
        }
        // With nothing listening on port 1 of localhost, every attempt fails. The twenty-second
        // limit checks that the configured retries and 3000 timeouts end the call instead of
        // letting it run on.
        TEAPI unreachable = teapi("https://localhost:1", false);
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThat(unreachable.getActiveAlertsForAccountGroups(new int[]{1001})).isEmpty());
    }
}
