/*
 * Feeds one metrics payload to DataAnalyzer.analyzeEventMetrics once per alert type and checks
 * which analysis sections each type produces. The payload has a page load row with two errors, an
 * HTTP server row that failed to connect, and a network row with 100% loss, all for agent 301. The
 * same analyzer and payload serve all three calls, so any difference in the output comes from the
 * alert's type alone.
 */
package com.solnotia.util.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import com.solnotia.util.Agent;
import com.solnotia.util.Alert;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataAnalyzerTest {

    /**
     * Builds an alert in which only the type varies. Its one agent has the id 301 and the name
     * used in every metric row, so each analysis can relate the rows to that agent.
     */
    private static Alert alert(String type) {
        Alert alert = new Alert(501, "9001", 101, "Shop", "((errorType != \"None\"))", "2026-12-17 09:00:00", 1,
                "Rule", type, "p", "m", "N/A");
        alert.setAgentList(List.of(new Agent(301, "2026-12-17 09:00:00", "m", "Frankfurt, Germany", null, "p")));
        return alert;
    }

    @Test
    void analysesPageLoadHttpServerAndEndToEndAlertsFromApiMetricData() {
        DataAnalyzer analyzer = new DataAnalyzer();
        JSONObject web = new JSONObject("{\"web\":{\"pageLoad\":[{\"agentId\":301,\"agentName\":\"Frankfurt, Germany\","
                + "\"roundId\":1700000000,\"date\":\"2026-12-17 09:00:00\",\"pageLoadTime\":4200,\"responseTime\":310,"
                + "\"domLoadTime\":1400,\"numObjects\":42,\"numErrors\":2,\"totalSize\":1200000,\"errorDetails\":\"2 objects failed\"}],"
                + "\"httpServer\":[{\"agentId\":301,\"agentName\":\"Frankfurt, Germany\",\"roundId\":1700000000,"
                + "\"date\":\"2026-12-17 09:00:00\",\"responseCode\":0,\"errorType\":\"Connect\",\"errorDetails\":\"Connection timed out\","
                + "\"dnsTime\":12,\"connectTime\":0,\"responseTime\":0,\"waitTime\":0,\"receiveTime\":0,\"fetchTime\":0,\"totalTime\":0}]},"
                + "\"net\":{\"metrics\":[{\"agentId\":301,\"agentName\":\"Frankfurt, Germany\",\"roundId\":1700000000,"
                + "\"date\":\"2026-12-17 09:00:00\",\"loss\":100.0,\"minLatency\":0,\"avgLatency\":0,\"maxLatency\":0,\"jitter\":0,"
                + "\"serverIp\":\"203.0.113.10\",\"server\":\"shop.example.com:443\"}]}}");

        JSONObject pageLoad = analyzer.analyzeEventMetrics(web, alert("Page Load"));
        JSONObject pageLoadErrors = pageLoad.getJSONArray("pageLoadAnalysis").getJSONObject(0);
        // The row's numErrors of 2 comes back as pageLoadErrors. The exact key set below shows
        // that the row's other metrics, such as pageLoadTime and totalSize, are left out of this
        // section.
        assertThat(pageLoadErrors.getInt("pageLoadErrors")).isEqualTo(2);
        assertThat(pageLoadErrors.getString("errorDetails")).isEqualTo("2 objects failed");
        assertThat(pageLoadErrors.keySet()).containsExactlyInAnyOrder("agentName", "pageLoadErrors", "errorDetails");
        assertThat(pageLoad.has("httpServerAnalysis")).isTrue();
        // A page load alert names its network section networkEndToEndAnalysis, while the HTTP
        // Server alert below gets endToEndAnalysis.
        assertThat(pageLoad.has("networkEndToEndAnalysis")).isTrue();

        JSONObject http = analyzer.analyzeEventMetrics(web, alert("HTTP Server"));
        assertThat(http.getString("alertType")).isEqualTo("HTTP Server");
        // The HTTP row's errorType of Connect is worded into the HTTP server analysis.
        assertThat(http.getJSONObject("httpServerAnalysis").toString()).contains("reports error type Connect");
        assertThat(http.has("endToEndAnalysis")).isTrue();

        JSONObject endToEnd = analyzer.analyzeEventMetrics(web, alert("End-to-End (Server)"));
        assertThat(endToEnd.has("endToEndAnalysis")).isTrue();
        // An end-to-end alert gets the network section but no HTTP server section, unlike the two
        // web alert types above.
        assertThat(endToEnd.has("httpServerAnalysis")).isFalse();
    }
}
