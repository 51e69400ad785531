/*
 * Builds webhook request bodies as fresh JSONObjects for tests. Each factory copies the given
 * eventType in, and for testAlert and agentAlert an eventType ending in "CLEAR" switches to the
 * cleared form with end times and end metrics. The three shapes differ: a network test alert under
 * "alert" with an "agents" array, a BGP alert under "alert" with a "monitors" array, and an agent
 * alert under "agentAlert" with no accountGroupId.
 */
package com.solnotia.support;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Webhook bodies as the platform sends them.
 */
public final class Payloads {

    /**
     * Private, so only the static factories are used.
     */
    private Payloads() {
    }

    /** A network test alert on two agents; a clear carries dateEnd and metricsAtEnd. */
    public static JSONObject testAlert(String eventType, int alertId) {
        // Any type ending in "CLEAR" counts, for example "X_CLEAR".
        boolean clear = eventType.endsWith("CLEAR");
        JSONArray agents = new JSONArray();
        String[] names = {"ea-london", "Frankfurt, Germany"};
        // Two agents, ids 201 and 202, starting at 12% and 13% loss; when clear they get active 0
        // and end at 0% and 1% loss.
        for (int i = 0; i < 2; i++) {
            JSONObject agent = new JSONObject().put("agentId", 201 + i).put("agentName", names[i])
                    .put("dateStart", "2026-12-17 09:00:00").put("metricsAtStart", (12 + i) + "% loss")
                    .put("permalink", "https://app.example.com/a/" + (201 + i)).put("active", clear ? 0 : 1);
            if (clear) {
                agent.put("dateEnd", "2026-12-17 09:20:00").put("metricsAtEnd", i + "% loss");
            }
            agents.put(agent);
        }
        // Rule 501 and test 101 are fixed and only alertId varies, so tests sharing one context
        // tell their alerts apart by id; violationCount 2 matches the two agents.
        JSONObject alert = new JSONObject().put("alertId", alertId).put("ruleId", 501)
                .put("ruleName", "Default Network Alert Rule").put("ruleExpression", "((loss >= 10%))")
                .put("testId", 101).put("testName", "Web Frontend Network").put("type", "Network")
                .put("dateStart", "2026-12-17 09:00:00").put("violationCount", 2)
                .put("permalink", "https://app.example.com/alerts/" + alertId).put("agents", agents);
        // The cleared form gets an alert-level end time as well as the per-agent ones.
        if (clear) {
            alert.put("dateEnd", "2026-12-17 09:20:00");
        }
        // accountGroupId 1001 here and 1002 for BGP.
        return new JSONObject().put("eventType", eventType).put("accountGroupId", 1001).put("alert", alert);
    }

    /** A BGP alert on two monitors, without an "agents" array. */
    public static JSONObject bgpAlert(String eventType, int alertId) {
        // eventType does not change this payload: there is no dateEnd for any type.
        JSONArray monitors = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // Monitor ids 41 and 42 named "Monitor-0" and "Monitor-1", both on the same prefix.
            monitors.put(new JSONObject().put("monitorId", 41 + i).put("monitorName", "Monitor-" + i)
                    .put("prefix", "192.0.2.0/24").put("dateStart", "2026-12-17 09:05:00")
                    .put("metricsAtStart", "Reachability: 0%").put("permalink", "https://app.example.com/m/" + i));
        }
        JSONObject alert = new JSONObject().put("alertId", alertId).put("ruleId", 502)
                .put("ruleName", "Default BGP Alert Rule").put("ruleExpression", "((reachability < 100%))")
                .put("testId", 106).put("testName", "Prefix 192.0.2.0/24").put("type", "BGP")
                .put("dateStart", "2026-12-17 09:05:00").put("violationCount", 2)
                .put("permalink", "https://app.example.com/alerts/" + alertId).put("monitors", monitors);
        return new JSONObject().put("eventType", eventType).put("accountGroupId", 1002).put("alert", alert);
    }

    /** An Enterprise agent alert. */
    public static JSONObject agentAlert(String eventType, String alertId) {
        // alertId is a string here, while the other two factories put an int.
        JSONObject agentAlert = new JSONObject().put("alertId", alertId).put("ruleId", 601)
                .put("ruleName", "Agent offline").put("ruleExpression", "((lastContact >= 10 minutes))")
                .put("agentId", 201).put("agentName", "ea-london").put("hostname", "ea-london.example.com")
                .put("dateStart", "2026-12-17 09:10:00").put("metricsAtStart", "Last Contact: 10 minutes ago");
        // The "active" field appears only in the cleared form, set to 0.
        if (eventType.endsWith("CLEAR")) {
            agentAlert.put("active", 0).put("dateEnd", "2026-12-17 09:40:00").put("metricsAtEnd", "Last Contact: 0 minutes ago");
        }
        // The event has no accountGroupId and no "alert" key.
        return new JSONObject().put("eventType", eventType).put("agentAlert", agentAlert);
    }
}
