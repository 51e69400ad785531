/*
 * Turns monitoring events into JSON alert payloads and posts them to one webhook URL, retrying
 * each send. sendNotification passes an Event to buildPayload, which picks a payload shape from
 * the event type, the alert type and the single-alert setting. Every shape carries the configured
 * key, version and type, a severity from buildSeverity, and a subject and text rendered from the
 * configured templates by customAPTranspose. sendPlatformIncidentNotification does the same for a
 * platform status JSON through buildPlatformStatusPayload. Both send through transmit and pause 5
 * s after each failed attempt, so one call can block its thread for about numRetries times 5 s per
 * payload.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Its only state is set in the constructor, plus a Network and a logger, so buildPayload and the
 * senders read the shared fields but never change them.
 */
public class AlertsAPIEndpoint extends Endpoint{

    /**
     * Destination of every POST, for events and platform status alike.
     */
    private String webhookUrl;
    private String apiKey;
    private String version;
    private String type;
    /**
     * One client per endpoint instance, used by transmit for every send.
     */
    private Network network = new Network();
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Checked in array order by buildSeverity, and the first level found in the rule name wins, so
     * order sets precedence when a name contains several levels.
     */
    private String[] severityLevels;
    /**
     * Used by buildSeverity only when no level matches: the trigger default for event types
     * containing TRIGGER, the clear default for the rest.
     */
    private String triggerSeverityDefault;
    private String clearSeverityDefault;

    /**
     * When true a non-agent alert yields one payload; when false it yields one payload per agent
     * or BGP monitor in the alert.
     */
    private boolean sendSingleAlertForIncident;
    /**
     * Caps the sends per payload, the first one included; zero or less means nothing is sent.
     */
    private int numRetries;

    /**
     * Templates with %NAME% placeholders, rendered per payload by customAPTranspose into
     * slot.customAPText and slot.customAPSubject.
     */
    private String strCustomAPText;
    private String strCustomAPSubject;

    /**
     * Stores each argument as given, with no checks or defaults.
     */
    public AlertsAPIEndpoint(String webhookUrl, String apiKey, String version, String type,
                             String[] severityLevels, String triggerSeverityDefault,
                             String clearSeverityDefault, boolean sendSingleAlertForIncident, int numRetries,
                             String strCustomAPText, String strCustomAPSubject) {
        this.webhookUrl = webhookUrl;
        this.apiKey = apiKey;
        this.strCustomAPSubject = strCustomAPSubject;
        this.strCustomAPText = strCustomAPText;
        this.version = version;
        this.type = type;
        this.severityLevels = severityLevels;
        this.triggerSeverityDefault = triggerSeverityDefault;
        this.clearSeverityDefault = clearSeverityDefault;
        this.sendSingleAlertForIncident = sendSingleAlertForIncident;
        this.numRetries = numRetries;
    }

    /**
     * Posts one payload and returns its HTTP status. An Exception from the send is turned into a
     * code by Network.parseExceptionForHTTPResponseCode rather than thrown. The callers treat only
     * 200 as success, so any other parsed code leads to another attempt.
     */
    private int transmit(JSONObject alertObj, String destination){

        int httpResponseCode = 0;

        try{

            HttpResponseInfo httpResponseInfo = network.transmitData(destination, null, null, null, null, alertObj, "POST", false);

            httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // Error detail is only logged. JSON detail is preferred and printed with a 4-space
            // indent, and the text form is used only when there is no JSON.
            if(httpResponseInfo.getHttpErrorResponseDetailJson() != null){
                logger.warn("Error details from AlertsAPI endpoint: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            } else if(httpResponseInfo.getHttpResponseErrorDetailText() != null){
                logger.warn("Error details from AlertsAPI endpoint: " + httpResponseInfo.getHttpResponseErrorDetailText());
            }

        }catch(Exception e){
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }

        return httpResponseCode;
    }

    /**
     * Sends each payload of the event in turn, pausing 5 s after every response that is not 200.
     * The status returned is that of the first payload never answered with 200, else 200, or
     * FOUND when nothing was sent.
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        // FOUND marks that no payload status has been recorded yet. An empty payload array, or a
        // numRetries of zero or less, leaves it as the returned status.
        int httpResponseCode = HttpStatus.FOUND.value();

        JSONArray payload = buildPayload(event);

        for (int i = 0; i < payload.length(); i++) {

            JSONObject alertObj = payload.getJSONObject(i);
            logger.debug("AlertAPI:: payload: " + alertObj);
            int retries = 0;
            // Starts at FOUND so that a payload never sent reports FOUND rather than a code from
            // an earlier payload.
            int payloadResponseCode = HttpStatus.FOUND.value();

            // The attempt count is checked before transmit runs, so numRetries caps each
            // payload's number of sends, and a value of zero or less sends nothing. Only an exact
            // 200 ends the loop, so 201 or 204 also leads to another attempt. For example, with
            // numRetries = 3 and a target that keeps failing, there are 3 sends and 3 pauses of
            // 5 s, about 15 s in all.
            while ((retries < numRetries) && (payloadResponseCode = transmit(alertObj, webhookUrl)) != 200) {
                try {
                    TimeUnit.SECONDS.sleep(5);
                    logger.info("Timer elapsed for retry send alert to Alerts API...");
                } catch (InterruptedException e) {
                    // An interrupted pause is logged and the loop goes on, and the attempt still
                    // counts toward the cap.
                    logger.error("Interrupted exception", e);
                }
                retries++;
            }
            // Keeps the first failing payload's code, because once a non-200 code is stored later
            // payloads cannot replace it. For example, payloads answered 200, 500 and 200 take the
            // value from FOUND to 200 to 500, and 500 is returned.
            if (httpResponseCode == HttpStatus.FOUND.value() || httpResponseCode == 200) {
                httpResponseCode = payloadResponseCode;
            }
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Sends one platform status payload, with the same attempt cap and pause as for events, and
     * returns the status of its last send.
     */
    @Override
    public ResponseEntity<HttpStatus> sendPlatformIncidentNotification(JSONObject eventJSON) {

        int retries = 0;
        // Returned unchanged when numRetries is zero or less, because then no send happens.
        int httpResponseCode = HttpStatus.FOUND.value();

        // Built before any send, so a platform status JSON that lacks a required key throws
        // JSONException out of this method and nothing is posted.
        JSONObject payload = buildPlatformStatusPayload(eventJSON);

        while ((retries < numRetries) && (httpResponseCode = transmit(payload, webhookUrl)) != 200) {
            try {
                TimeUnit.SECONDS.sleep(5);
                logger.info("Timer elapsed for retry send alert to Alerts API...");
            } catch (InterruptedException e) {
                logger.error("Interrupted exception", e);
            }
            retries++;
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }



    /**
     * Integer form. replaceAll reads the placeholder as a regex, and the %NAME% placeholders match
     * literally since they hold no regex metacharacters. Decimal digits need no quoting. A null
     * Integer is written as the text null, so a null count turns its placeholder into null.
     */
    private String customAddToString(String strStringtoTranspose, String strPlaceholder, Integer strReplacementValue) {
        if (strReplacementValue != null) {
            strStringtoTranspose = strStringtoTranspose.replaceAll(strPlaceholder, Integer.toString(strReplacementValue) );
        } else {
            strStringtoTranspose = strStringtoTranspose.replaceAll(strPlaceholder, "null");
        }
        return strStringtoTranspose;
    }

    /**
     * String form. Every occurrence of the placeholder is replaced. A null value becomes the text
     * null, the same output the agent-less branch of customAPTranspose gets by passing the string
     * null.
     */
    private String customAddToString(String strStringtoTranspose, String strPlaceholder, String strReplacementValue) {
        if (strReplacementValue != null) {
            // the value is inserted literally, '$' and '\' are not group references
            strStringtoTranspose = strStringtoTranspose.replaceAll(strPlaceholder, Matcher.quoteReplacement(strReplacementValue));
        } else {
            strStringtoTranspose = strStringtoTranspose.replaceAll(strPlaceholder, "null");
        }
        return strStringtoTranspose;
    }
    //CUSTOM TRANSPOSE - BEGIN
    private String customAPTranspose(Event e, Agent a, String strStringToTranspose) {
        // Only the exact type ALERT_NOTIFICATION_CLEAR gives Cleared. Every other type,
        // AGENT_ALERT_NOTIFICATION_CLEAR included, gives Active.
        String alertStatus = "Active";
        if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            alertStatus = "Cleared";
        }
        // Without an agent the four agent placeholders still get the text null, so they never stay
        // as written in the rendered text.
        if ((a != null))
        {
            strStringToTranspose = customAddToString(strStringToTranspose, "%AGENTNAME%",a.getName());
            strStringToTranspose = customAddToString(strStringToTranspose, "%AGENTHOSTNAME%",a.getHostname());
            strStringToTranspose = customAddToString(strStringToTranspose, "%METRICSATSTART%",a.getMetricsAtStart());
            strStringToTranspose = customAddToString(strStringToTranspose, "%METRICSATEND%",a.getMetricsAtEnd());
        } else {
            strStringToTranspose = customAddToString(strStringToTranspose, "%AGENTNAME%","null");
            strStringToTranspose = customAddToString(strStringToTranspose, "%AGENTHOSTNAME%","null");
            strStringToTranspose = customAddToString(strStringToTranspose, "%METRICSATSTART%","null");
            strStringToTranspose = customAddToString(strStringToTranspose, "%METRICSATEND%","null");
        }
        // Every type other than the two agent alert types reads getAlert, so this branch relies on
        // the event holding an alert object.
        if (!(e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || e.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) ) {
            //END EVENT or ALERT VIOLATION
            strStringToTranspose = customAddToString(strStringToTranspose, "%RULENAME%",e.getAlert().getRuleName());
            strStringToTranspose = customAddToString(strStringToTranspose, "%APIKEY%",apiKey);
            strStringToTranspose = customAddToString(strStringToTranspose, "%VERSION%",version);
            strStringToTranspose = customAddToString(strStringToTranspose, "%TYPE%",type);
            strStringToTranspose = customAddToString(strStringToTranspose, "%TESTNAME%",e.getAlert().getTestName());
            // Counts BGP monitors when the alert type equals BGP exactly, and agents otherwise;
            // for example, an alert with 3 agents renders 3.
            strStringToTranspose = customAddToString(strStringToTranspose, "%NUMBEROFAGENTS%",(e.getAlert().getType().equals("BGP") ? e.getAlert().getBgpMonitorList() : e.getAlert().getAgentList()).size());
            strStringToTranspose = customAddToString(strStringToTranspose, "%ALERTID%",e.getAlert().getAlertId());
            strStringToTranspose = customAddToString(strStringToTranspose, "%ALERTTYPE%",e.getAlert().getType());
            strStringToTranspose = customAddToString(strStringToTranspose, "%ALERTSTATUS%",alertStatus);
            strStringToTranspose = customAddToString(strStringToTranspose, "%PERMALINK%",e.getAlert().getPermalink());
            // Severity is rendered in upper case, the same form the payloads' severity field uses.
            strStringToTranspose = customAddToString(strStringToTranspose, "%SEVERITY%",buildSeverity(e).toUpperCase(Locale.ROOT));
            strStringToTranspose = customAddToString(strStringToTranspose, "%TESTID%",e.getAlert().getTestId());
            strStringToTranspose = customAddToString(strStringToTranspose, "%DATESTART%",e.getAlert().getDateStart());
            strStringToTranspose = customAddToString(strStringToTranspose, "%DATEEND%",e.getAlert().getDateEnd());
            strStringToTranspose = customAddToString(strStringToTranspose, "%VIOLATIONCOUNT%",e.getAlert().getViolationCount());
            strStringToTranspose = customAddToString(strStringToTranspose, "%EMAILMESSAGE%",e.getAlert().getEmailMessage());
            strStringToTranspose = customAddToString(strStringToTranspose, "%RULEID%",e.getAlert().getRuleId());
        } else {
            //AGENT EVENT
            strStringToTranspose = customAddToString(strStringToTranspose, "%RULENAME%",e.getAgentAlert().getRuleName());
            // %AGENTID% is replaced only for agent alerts. The alert-only placeholders such as
            // %TESTNAME% or %PERMALINK% are left as written in agent alert text.
            strStringToTranspose = customAddToString(strStringToTranspose, "%AGENTID%",e.getAgentAlert().getAgentId());
            strStringToTranspose = customAddToString(strStringToTranspose, "%APIKEY%",apiKey);
            strStringToTranspose = customAddToString(strStringToTranspose, "%VERSION%",version);
            strStringToTranspose = customAddToString(strStringToTranspose, "%TYPE%",type);
            strStringToTranspose = customAddToString(strStringToTranspose, "%ALERTSTATUS%",alertStatus);
        }
        return strStringToTranspose;
    }

    //CUSTOM TRANSPOSE - END

    private JSONArray buildPayload(Event e) {
        // Stays empty for any event type other than the two alert and two agent alert types, and
        // then sendNotification returns FOUND without sending.
        JSONArray object = new JSONArray();

        if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || e.getEventType().equals("ALERT_NOTIFICATION_CLEAR") ) {

            // Filled only by the single-alert shapes, with type, status and permalink one per
            // line.
            StringBuilder payloadContent = new StringBuilder();

            // Every type except BGP, compared ignoring case, is treated as an agent-based alert.
            if(!e.getAlert().getType().equalsIgnoreCase("BGP")) {

                if(sendSingleAlertForIncident) {
                    JSONObject payload = new JSONObject();
                    StringBuilder sb = new StringBuilder();

                    payload.put("@key", apiKey);
                    payload.put("@version", version);
                    payload.put("@type", type);

                    // Subject line. For example, test T with 2 agents and alert A gives "Test
                    // Name: T | Number of agents involved: 2 | Alert ID: A".
                    sb.append("Test Name: ").append(e.getAlert().getTestName()).append(" | ").append("Number of agents involved: ").append(e.getAlert().getAgentList().size())
                            .append(" | ").append("Alert ID: ").append(e.getAlert().getAlertId());
                    payload.put("object", sb);

                    String alertStatus = "Active";
                    if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        alertStatus = "Cleared";
                    }

                    payloadContent = payloadContent.append("Alert type: ").append(e.getAlert().getType()).append("\n")
                            .append("Alert status: ").append(alertStatus).append("\n")
                            .append("Permalink: ").append(e.getAlert().getPermalink()).append("\n");

                    payload.put("text", payloadContent);
                    payload.put("severity", buildSeverity(e).toUpperCase(Locale.ROOT));

                    logger.info("AlertsAPIEndpoint:: Original strCustomAPSubject= " + strCustomAPSubject);
                    logger.info("AlertsAPIEndpoint:: Original strCustomAPText= " + strCustomAPText);
                    // No agent is passed, so the agent placeholders render as null in the single
                    // payload.
                    String customAPSubject = customAPTranspose(e,null, strCustomAPSubject);
                    String customAPText = customAPTranspose(e,null, strCustomAPText);
                    logger.info("AlertsAPIEndpoint:: Now strCustomAPSubject= " + customAPSubject);
                    logger.info("AlertsAPIEndpoint:: Now strCustomAPText= " + customAPText);

                    payload.put("slot.customAPSubject", customAPSubject);
                    payload.put("slot.customAPText", customAPText);

                    payload.put("testName", e.getAlert().getTestName());
                    payload.put("ruleName",e.getAlert().getRuleName());
                    logger.info("AlertsAPIEndpoint:: devuser checkpoint 1 ");

                    object.put(payload);

                } else {
                    // One payload per agent. An alert with no agents yields an empty array, and
                    // nothing is sent.
                    for(int i=0; i < e.getAlert().getAgentList().size(); i++) {

                        Agent agent = e.getAlert().getAgentList().get(i);
                        JSONObject payload = new JSONObject();

                        payload.put("@key", apiKey);
                        payload.put("@version", version);
                        payload.put("@type", type);
                        payload.put("text", e.getAlert().getPermalink());
                        payload.put("slot.objectClass", e.getAlert().getTestName());
                        payload.put("object", e.getAlert().getRuleName());
                        payload.put("slot.subsetClass", agent.getName());
                        payload.put("slot.subset", agent.getHostname());

                        JSONArray metricsAtStartArray = new JSONArray();

                        // For End-to-End alerts the agent's start metrics come first, followed by
                        // empty labels for the other three metrics. The first keyword found wins,
                        // checked in the order Latency, Jitter, Error, Packet Loss. For example,
                        // "Jitter: 12 ms" gives [Jitter: 12 ms, Packet Loss: , Latency: , Error:
                        // ], while text with none of the keywords gives only the metrics.
                        if (e.getAlert().getType().contains("End-to-End")) {

                            metricsAtStartArray.put(agent.getMetricsAtStart());

                             if (agent.getMetricsAtStart().contains("Latency")) {
                                metricsAtStartArray.put("Packet Loss: ");
                                metricsAtStartArray.put("Jitter: ");
                                metricsAtStartArray.put("Error: ");
                            } else if (agent.getMetricsAtStart().contains("Jitter")) {
                                metricsAtStartArray.put("Packet Loss: ");
                                metricsAtStartArray.put("Latency: ");
                                metricsAtStartArray.put("Error: ");
                            } else if (agent.getMetricsAtStart().contains("Error")) {
                                metricsAtStartArray.put("Packet Loss: ");
                                metricsAtStartArray.put("Jitter: ");
                                metricsAtStartArray.put("Latency: ");
                            } else if (agent.getMetricsAtStart().contains("Packet Loss")) {
                                metricsAtStartArray.put("Latency: ");
                                metricsAtStartArray.put("Jitter: ");
                                metricsAtStartArray.put("Error: ");
                            }
                            
                        }
                        else {
                            metricsAtStartArray.put(agent.getMetricsAtStart());
                        }

                        // An event type containing TRIGGER is ACTIVE; the clear type, the only
                        // other one admitted here, is CLEAR.
                        if(e.getEventType().contains("TRIGGER")) {
                            payload.put("slot.eventType", "ACTIVE");
                        }
                        else {
                            payload.put("slot.eventType", "CLEAR");
                        }

                        payload.put("slot.parameterName", e.getAlert().getAlertId());
                        payload.put("slot.parameterValue", metricsAtStartArray);
                        payload.put("slot.dateTime", agent.getDateStart());
                        payload.put("severity", buildSeverity(e).toUpperCase(Locale.ROOT));

                        logger.info("AlertsAPIEndpoint1:: Original strCustomAPSubject= " + strCustomAPSubject);
                        logger.info("AlertsAPIEndpoint1:: Original strCustomAPText= " + strCustomAPText);
                        // The agent is passed here, so the agent placeholders get this agent's
                        // name, hostname and metrics.
                        String customAPSubject = customAPTranspose(e,agent, strCustomAPSubject);
                        String customAPText = customAPTranspose(e,agent, strCustomAPText);
                        logger.info("AlertsAPIEndpoint1:: Now strCustomAPSubject= " + customAPSubject);
                        logger.info("AlertsAPIEndpoint1:: Now strCustomAPText= " + customAPText);

                        payload.put("slot.customAPSubject", customAPSubject);
                        payload.put("slot.customAPText", customAPText);

                        payload.put("testName", e.getAlert().getTestName());
                        payload.put("ruleName",e.getAlert().getRuleName());
                        logger.info("AlertsAPIEndpoint:: devuser checkpoint 2 ");

                        object.put(payload);
                    }
                }
            } else {

                // Same shape as the agent-based single payload, but the count is of BGP monitors.
                if(sendSingleAlertForIncident) {
                    JSONObject payload = new JSONObject();
                    StringBuilder sb = new StringBuilder();

                    payload.put("@key", apiKey);
                    payload.put("@version", version);
                    payload.put("@type", type);

                    sb.append("Test Name: ").append(e.getAlert().getTestName()).append(" | ").append("Number of monitors involved: ").append(e.getAlert().getBgpMonitorList().size())
                            .append(" | ").append("Alert ID: ").append(e.getAlert().getAlertId());

                    String alertStatus = "Active";

                    if (e.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                        alertStatus = "Cleared";
                    }

                    payloadContent = payloadContent.append("Alert type: ").append(e.getAlert().getType()).append("\n").append("Alert status: ").append(alertStatus).append("\n")
                            .append("Permalink: ").append(e.getAlert().getPermalink()).append("\n");

                    payload.put("object", sb);
                    payload.put("text", payloadContent);
                    payload.put("severity", buildSeverity(e).toUpperCase(Locale.ROOT));

                    payload.put("testName", e.getAlert().getTestName());
                    payload.put("ruleName",e.getAlert().getRuleName());

                    logger.info("AlertsAPIEndpoint2:: Original strCustomAPSubject= " + strCustomAPSubject);
                    logger.info("AlertsAPIEndpoint2:: Original strCustomAPText= " + strCustomAPText);
                    String customAPSubject = customAPTranspose(e,null, strCustomAPSubject);
                    String customAPText = customAPTranspose(e,null, strCustomAPText);
                    logger.info("AlertsAPIEndpoint2:: Now strCustomAPSubject= " + customAPSubject);
                    logger.info("AlertsAPIEndpoint2:: Now strCustomAPText= " + customAPText);

                    payload.put("slot.customAPSubject", customAPSubject);
                    payload.put("slot.customAPText", customAPText);

                    object.put(payload);

                } else {
                    // One payload per BGP monitor, with the monitor name and IP address where the
                    // agent payload has agent name and hostname. The metrics array holds only the
                    // monitor's start metrics, with no labels added.
                    for(int i=0; i < e.getAlert().getBgpMonitorList().size(); i++) {

                        BGPMonitor bgpMonitor = e.getAlert().getBgpMonitorList().get(i);

                        JSONObject payload = new JSONObject();

                        payload.put("@key", apiKey);
                        payload.put("@version", version);
                        payload.put("@type", type);
                        payload.put("text", e.getAlert().getPermalink());
                        payload.put("slot.objectClass", e.getAlert().getTestName());
                        payload.put("object", e.getAlert().getRuleName());
                        payload.put("slot.subsetClass", bgpMonitor.getMonitorName());
                        payload.put("slot.subset",bgpMonitor.getIpAddress());

                        JSONArray metricsAtStartArray = new JSONArray();

                        metricsAtStartArray.put(bgpMonitor.getMetricsAtStart());

                        payload.put("slot.parameterName", e.getAlert().getAlertId());
                        payload.put("slot.parameterValue", metricsAtStartArray);
                        payload.put("slot.dateTime", bgpMonitor.getDateStart());

                        if(e.getEventType().contains("TRIGGER")) {
                            payload.put("slot.eventType", "ACTIVE");
                        }
                        else {
                            payload.put("slot.eventType", "CLEAR");
                        }
                        payload.put("severity", buildSeverity(e).toUpperCase(Locale.ROOT));

                        payload.put("testName", e.getAlert().getTestName());
                        payload.put("ruleName",e.getAlert().getRuleName());

                        logger.info("AlertsAPIEndpoint3:: Original strCustomAPSubject= " + strCustomAPSubject);
                        logger.info("AlertsAPIEndpoint3:: Original strCustomAPText= " + strCustomAPText);
                        // Passes no agent, so the agent placeholders render as null here as well.
                        String customAPSubject = customAPTranspose(e,null, strCustomAPSubject);
                        String customAPText = customAPTranspose(e,null, strCustomAPText);
                        logger.info("AlertsAPIEndpoint3:: Now strCustomAPSubject= " + customAPSubject);
                        logger.info("AlertsAPIEndpoint3:: Now strCustomAPText= " + customAPText);

                        payload.put("slot.customAPSubject", customAPSubject);
                        payload.put("slot.customAPText", customAPText);

                        object.put(payload);

                    }
                }
            }
        } else if (e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || e.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR") ) {
            // Agent alerts always yield exactly one payload, and it carries no testName field.
            JSONObject payload = new JSONObject();
            StringBuilder sb = new StringBuilder();

            payload.put("@key", apiKey);
            payload.put("@version", version);
            payload.put("@type", type);

            // For example, agent X with rule expression R gives "Alert for Enterprise Agent X |
            // Rule: R".
            sb.append("Alert for Enterprise Agent ").append(e.getAgentAlert().getAgentName()).append(" | Rule: ")
                    .append(e.getAgentAlert().getRuleExpression());

            String description = null;

            // The clear text adds the end metrics and the end date. The two tests cover both types
            // the outer condition admits, so description is never left null.
            if(e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                description = "Rule name:" + e.getAgentAlert().getRuleName() + "\nRule expression: " + e.getAgentAlert().getRuleExpression() + "\nType: Agent Alert" +
                        "\nMetrics at start: " + e.getAgentAlert().getMetricsAtStart() + "\nDate Start: " + e.getAgentAlert().getDateStart() + "\nAgent Alert ID: " + e.getAgentAlert().getAgentRuleId();
            } else if(e.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                description = "Rule name:" + e.getAgentAlert().getRuleName() + "\nRule expression: " + e.getAgentAlert().getRuleExpression() + "\nType: Agent Alert" +
                        "\nMetrics at start: " + e.getAgentAlert().getMetricsAtStart() + "\nMetrics at end: " + e.getAgentAlert().getMetricsAtEnd() + "\nDate Start: " + e.getAgentAlert().getDateStart() +
                        "\nDate End: " + e.getAgentAlert().getDateEnd() + "\nAgent Alert ID: " + e.getAgentAlert().getAgentRuleId();
            }

            payload.put("object", sb.toString());
            payload.put("text", description);
            payload.put("severity", buildSeverity(e).toUpperCase(Locale.ROOT));

            payload.put("ruleName",e.getAgentAlert().getRuleName());

            logger.info("AlertsAPIEndpoint4:: Original strCustomAPSubject= " + strCustomAPSubject);
            logger.info("AlertsAPIEndpoint4:: Original strCustomAPText= " + strCustomAPText);

            String customAPSubject = customAPTranspose(e,null,strCustomAPSubject);
            String customAPText = customAPTranspose(e,null,strCustomAPText);
            logger.info("AlertsAPIEndpoint4:: Now strCustomAPSubject= " + customAPSubject);
            logger.info("AlertsAPIEndpoint4:: Now strCustomAPText= " + customAPText);
            payload.put("slot.customAPSubject", customAPSubject);
            payload.put("slot.customAPText", customAPText);

            object.put(payload);
        }

        return object;
    }

    /**
     * Reads platformStatus.incidents with each entry's name and status, plus status.indicator and
     * page.updated_at. The org.json getters throw JSONException when any of these is missing or
     * has the wrong type.
     */
    private JSONObject buildPlatformStatusPayload(JSONObject eventJson) {
        JSONObject payload = new JSONObject();

        payload.put("@key", apiKey);
        payload.put("@version", version);
        payload.put("@type", type);

        StringBuilder sb = new StringBuilder();
        sb.append("SolnoTia outage information: ");

        // With one incident A in status investigating the text is "SolnoTia outage information:
        // Incident: A | Status: investigating". Each further incident is appended right after the
        // previous status.
        for(int i=0; i < eventJson.getJSONObject("platformStatus").getJSONArray("incidents").length(); i++) {

            JSONObject incidentObj = eventJson.getJSONObject("platformStatus").getJSONArray("incidents").getJSONObject(i);

            sb.append("Incident: ").append(incidentObj.getString("name")).append(" | ")
                    .append("Status: ").append(incidentObj.getString("status"));
        }

        payload.put("text", sb);
        payload.put("slot.objectClass", "SolnoTia Platform");
        payload.put("object","SolnoTia");
        payload.put("slot.subsetClass","SolnoTia");
        payload.put("slot.subset", "n/a");

        payload.put("slot.parameterName", "indicator");
        payload.put("slot.parameterValue",eventJson.getJSONObject("platformStatus").getJSONObject("status").getString("indicator"));
        payload.put("slot.dateTime",eventJson.getJSONObject("platformStatus").getJSONObject("page").getString("updated_at"));
        // Always ACTIVE, since this payload has no clear form.
        payload.put("slot.eventType", "ACTIVE");
        // Severity is the status indicator in upper case, not buildSeverity, so severityLevels and
        // the defaults do not apply here.
        payload.put("severity",eventJson.getJSONObject("platformStatus").getJSONObject("status").getString("indicator").toUpperCase(Locale.ROOT));

        return payload;
    }

    /**
     * Takes the rule name from the alert for the two ALERT types and from the agent alert for
     * every other type. It returns the first configured level, upper-cased, whose upper-cased text
     * appears in the upper-cased name.
     */
    String buildSeverity(Event event) {

        String severity = null;
        String rulename;

        if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            rulename = event.getAlert().getRuleName();
        } else {
            rulename = event.getAgentAlert().getRuleName();
        }

        // For example, levels [Critical, Major] and rule "Major critical path" give CRITICAL,
        // because Critical is tried first and may match anywhere in the name.
        for(String s : severityLevels) {
            if (rulename.toUpperCase(Locale.ROOT).contains(s.toUpperCase(Locale.ROOT))) {
                severity = s.toUpperCase(Locale.ROOT);
                break;
            }
        }

        // Defaults are returned as configured, not upper-cased; each caller in this class
        // upper-cases the result itself.
        if(severity == null) {
            if (event.getEventType().contains("TRIGGER")) {
                severity =  triggerSeverityDefault;
            } else {
                severity = clearSeverityDefault;
            }
        }


        return severity;
    }

}
