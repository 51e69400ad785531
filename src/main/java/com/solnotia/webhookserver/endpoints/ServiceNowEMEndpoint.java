/*
 * Turns alert events into ServiceNow event records and posts them as {"records": [...]} with Basic
 * authentication to a configured webhook. A template list of maps drives the records. Each map has
 * a "field", an optional "phase" and a "value". Items whose field starts with an underscore set
 * the trigger and clear severities once, in the constructor, and the rest become record fields on
 * every send. sendNotification picks the events to send, buildPayload makes one record per agent,
 * BGP monitor or agent alert, buildRecord fills each record from the template, and the resolve
 * methods replace tags such as __target or __state with event data.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ServiceNowEMEndpoint extends Endpoint {

    /**
     * The URL and the two credentials are set once here and are reused for the POST of every
     * event.
     */
    private final String webhookUrl;
    private final String username;
    private final String password;
    /**
     * Both severities are set only in the constructor and then only read. buildPayload puts them
     * under "severity" after buildRecord has run, so they replace any "severity" item coming from
     * the template.
     */
    private int severity_on_alert_trigger = 4;
    private int severity_on_alert_clear;
    private final Logger logger;
    private final Network network;
    /**
     * The template is walked once by unpackConfigurationTemplate and again, in list order, for
     * every record. A later item for the same field therefore overwrites an earlier one in the
     * record.
     */
    private List<Map<String, Object>> snowEMConfigurationTemplate;

    public ServiceNowEMEndpoint(String webhookUrl, String username, String password,
                                List<Map<String, Object>> snowEMConfigurationTemplate) {
        this.webhookUrl = webhookUrl;
        this.username = username;
        this.password = password;
        this.snowEMConfigurationTemplate = snowEMConfigurationTemplate;
        this.network = new Network();
        logger = LoggerFactory.getLogger(this.getClass());
        // This runs after the template is stored, because it iterates that list. A template item
        // without a "field" throws NullPointerException at startsWith, and the endpoint is not
        // created.
        unpackConfigurationTemplate();
    }

    private void unpackConfigurationTemplate() {
        for (Map<String, Object> configItem : snowEMConfigurationTemplate) {
            String field = (String) configItem.get("field");
            String phase = (String) configItem.getOrDefault("phase", "All");
            // Only underscore fields are settings. Underscore names not listed in the switch are
            // ignored here and are also skipped by buildRecord, so they never reach a record.
            if (field.startsWith("_")) {
                switch (field) {
                    // The default of 4 (or 0 for clear) applies when the setting item exists
                    // without a "value" or is not there at all. A value that is not an Integer, such as a Long or a String, throws
                    // ClassCastException on the unboxing cast.
                    case "_severity_on_alert_trigger" -> severity_on_alert_trigger = (int) configItem.getOrDefault("value", 4);
                    case "_severity_on_alert_clear" -> severity_on_alert_clear = (int) configItem.getOrDefault("value", 0);
                }
            }
        }
    }

    /**
     * Returns the entity for the status code of the POST. It returns the entity for 200 when the
     * event is skipped, and for -1 when no payload could be built; the inherited
     * getResponseEntityFromHttpStatusCode does the mapping.
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        int httpResponseCode;
        JSONObject payload;
        // An alert whose type contains "Endpoint" is not sent from this branch. It goes out only
        // if the event also carries an agent alert; otherwise it ends at the 200 skip below.
        if (event.getAlert()!= null && !event.getAlert().getType().contains("Endpoint")) {
            payload = this.buildPayload(event);
        } else if (event.getAgentAlert() != null) {
            payload = this.buildPayload(event);
        } else {
            logger.debug("Skipping send of non test/agent alert - returning 200 OK");
            return getResponseEntityFromHttpStatusCode(200);
        }
        if (payload == null) {
            return getResponseEntityFromHttpStatusCode(-1);
        }
        try {
            logger.debug("payload: " + payload);
            // An error reply still yields its response code. Any error body from the service is
            // only logged, so the returned entity depends on httpResponseCode alone.
            HttpResponseInfo httpResponseInfo = this.network.transmitData(this.webhookUrl, null,
                    "Basic", this.username, this.password, payload, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from ServiceNow: " + httpResponseInfo.getHttpErrorResponseDetailJson());
            }
        } catch (Exception e) {
            // Any exception from the transmit, such as a connection failure, is mapped to a status
            // code by Network instead of being rethrown.
            httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
        }
        return this.getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * The branch taken follows the event type string, not the null checks that sendNotification
     * makes on getAlert and getAgentAlert. Each record comes from buildRecord first and then gets
     * severity and additional_info, which overwrite template fields of the same names.
     */
    private JSONObject buildPayload(Event event) {
        JSONObject payload = new JSONObject();
        JSONArray recordsArray = new JSONArray();
        JSONObject record;
        Agent agent;
        BGPMonitor bgpMonitor;
        try {
            // build payload (one record per Agent or BGP monitor)
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                // Any alert type other than exactly "BGP" is treated as agent-based, with one
                // record per entry of getAgentList. An empty list gives an empty records array
                // that is still posted.
                if (!event.getAlert().getType().equals("BGP")) {
                    for (Agent value : event.getAlert().getAgentList()) {
                        agent = value;
                        // record with fields to match the events from ServiceNow EM
                        record = buildRecord(event, agent.getName());
                        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                            record.put("severity", severity_on_alert_trigger);
                            // additional_info is a JSON string, not a nested object. jsonValue
                            // turns double quotes in the values into apostrophes; for example,
                            // x == "a" becomes x == 'a'. detailed_msg needs the template to
                            // produce a String "description", or getString throws.
                            record.put("additional_info", "{\"metrics_at_alert_start\":\"" + jsonValue(agent.getMetricsAtStart()) + "\"," +
                                    "\"agent_name\":\"" + jsonValue(agent.getName()) + "\"," +
                                    "\"rule_expression\":\"" + jsonValue(event.getAlert().getRuleExpression()) + "\"," +
                                    "\"permalink\":\"" + jsonValue(agent.getPermalink()) + "\"," +
                                    "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                        }
                        else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                            // Clear records also carry metrics_at_alert_end. jsonValue throws on
                            // null, so a null getMetricsAtEnd here drops the whole payload,
                            // whereas the agent alert branch below substitutes n/a.
                            record.put("severity", severity_on_alert_clear);
                            record.put("additional_info", "{\"metrics_at_alert_start\":\"" + jsonValue(agent.getMetricsAtStart()) + "\"," +
                                    "\"metrics_at_alert_end\":\"" + jsonValue(agent.getMetricsAtEnd()) + "\"," +
                                    "\"agent_name\":\"" + jsonValue(agent.getName()) + "\"," +
                                    "\"rule_expression\":\"" + jsonValue(event.getAlert().getRuleExpression()) + "\"," +
                                    "\"permalink\":\"" + jsonValue(agent.getPermalink()) + "\"," +
                                    "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                        }
                        recordsArray.put(record);
                    }
                }
                else {
                    // BGP alerts name each record after its monitor and add the monitored network
                    // to additional_info.
                    for (BGPMonitor value : event.getAlert().getBgpMonitorList()) {
                        bgpMonitor = value;
                        // record with fields to match the events from ServiceNow EM
                        record = buildRecord(event, bgpMonitor.getMonitorName());
                        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                            record.put("severity", severity_on_alert_trigger);
                            record.put("additional_info", "{\"metrics_at_alert_start\":\"" + jsonValue(bgpMonitor.getMetricsAtStart()) + "\"," +
                                    "\"monitor_name\":\"" + jsonValue(bgpMonitor.getMonitorName()) + "\"," +
                                    "\"rule_expression\":\"" + jsonValue(event.getAlert().getRuleExpression()) + "\"," +
                                    "\"permalink\":\"" + jsonValue(bgpMonitor.getPermalink()) + "\"," +
                                    "\"network\":\"" + jsonValue(bgpMonitor.getNetwork()) + "\"," +
                                    "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                        }
                        else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                            record.put("severity", severity_on_alert_clear);
                            record.put("additional_info", "{\"metrics_at_alert_start\":\"" + jsonValue(bgpMonitor.getMetricsAtStart()) + "\"," +
                                    "\"metrics_at_alert_end\":\"" + jsonValue(bgpMonitor.getMetricsAtEnd()) + "\"," +
                                    "\"monitor_name\":\"" + jsonValue(bgpMonitor.getMonitorName()) + "\"," +
                                    "\"rule_expression\":\"" + jsonValue(event.getAlert().getRuleExpression()) + "\"," +
                                    "\"permalink\":\"" + jsonValue(bgpMonitor.getPermalink()) + "\"," +
                                    "\"network\":\"" + jsonValue(bgpMonitor.getNetwork()) + "\"," +
                                    "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                        }
                        recordsArray.put(record);
                    }
                }
            } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                // record with fields to match the events from ServiceNow EM
                record = buildRecord(event, event.getAgentAlert().getAgentName());
                if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                    record.put("severity", severity_on_alert_trigger);
                    record.put("additional_info", "{\"agent_name\":\"" + jsonValue(event.getAgentAlert().getAgentName()) + "\"," +
                            "\"metrics_at_alert_start\":\"" + jsonValue(event.getAgentAlert().getMetricsAtStart()) + "\"," +
                            "\"rule_expression\":\"" + jsonValue(event.getAgentAlert().getRuleExpression()) + "\"," +
                            "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                }
                else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                    record.put("severity", severity_on_alert_clear);
                    // This check keeps jsonValue from throwing on a null end metric, which would
                    // make the whole payload null. The literal n/a is sent in its place.
                    if (event.getAgentAlert().getMetricsAtEnd() != null) {
                        record.put("additional_info", "{\"agent_name\":\"" + jsonValue(event.getAgentAlert().getAgentName()) + "\"," +
                                "\"metrics_at_alert_start\":\"" + jsonValue(event.getAgentAlert().getMetricsAtStart()) + "\"," +
                                "\"metrics_at_alert_end\":\"" + jsonValue(event.getAgentAlert().getMetricsAtEnd()) + "\"," +
                                "\"rule_expression\":\"" + jsonValue(event.getAgentAlert().getRuleExpression()) + "\"," +
                                "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                    } else {
                        record.put("additional_info", "{\"agent_name\":\"" + jsonValue(event.getAgentAlert().getAgentName()) + "\"," +
                                "\"metrics_at_alert_start\":\"" + jsonValue(event.getAgentAlert().getMetricsAtStart()) + "\"," +
                                "\"metrics_at_alert_end\":\"n/a\"," +
                                "\"rule_expression\":\"" + jsonValue(event.getAgentAlert().getRuleExpression()) + "\"," +
                                "\"detailed_msg\":\"" + jsonValue(record.getString("description")) + "\"}");
                    }
                }
                recordsArray.put(record);
            }
            // "records" is added only after every record is built. If anything above throws, the
            // method returns null. Event types outside the four handled ones give an empty records
            // array.
            payload.put("records", recordsArray);
        }
        catch (Exception ex) {
            // The exception is logged, and sendNotification reports the event as not sent.
            logger.warn("Exception raised: ", ex);
            payload = null;
        }
        return payload;
    }

    /**
     * A value for the hand-built additional_info JSON: double quotes become apostrophes, and
     * backslashes and line breaks are escaped, so the text stays valid JSON.
     */
    private static String jsonValue(String value) {
        // quote wraps the text in double quotes and escapes it. For example, say "hi" followed by
        // a line break first becomes say 'hi' with the break, then a quoted string ending in the
        // two characters \n. A null value throws NullPointerException, which buildPayload catches.
        String quoted = JSONObject.quote(value.replace("\"", "'"));
        // Strips the leading and trailing quote that quote added, because the callers write their
        // own quotes around the value.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Replaces every __target in a String value with the first metadata key present, checked in
     * the order url, prefix, server, domain, targetAgentId, sipRegistrar. The metadata is parsed
     * again on each call. For example, metadata {"server":"s1","domain":"d1"} turns "Check
     * __target" into "Check s1". Only alert events that have metadata are resolved.
     */
    private Object resolveTargetValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__target") && (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) && event.getAlert().getMetadataStr() != null) {
            // resolve target from metadata
            JSONObject metadata = new JSONObject(event.getAlert().getMetadataStr());
            if (metadata.has("url")) {
                value = ((String)value).replace("__target", metadata.getString("url"));
            } else if (metadata.has("prefix")) {
                value = ((String)value).replace("__target", metadata.getString("prefix"));
            } else if (metadata.has("server")) {
                value = ((String)value).replace("__target", metadata.getString("server"));
            } else if (metadata.has("domain")) {
                value = ((String)value).replace("__target", metadata.getString("domain"));
            } else if (metadata.has("targetAgentId")) {
                value = ((String)value).replace("__target", String.valueOf(metadata.getInt("targetAgentId")));
            } else if (metadata.has("sipRegistrar")) {
                value = ((String)value).replace("__target", String.valueOf(metadata.getString("sipRegistrar")));
            }
        }
        // Only a value that is exactly the bare tag falls back to Unavailable. A tag inside longer
        // text, such as "Host __target", stays as written when nothing resolves it. A null value
        // throws NullPointerException here, so every non-underscore template item needs a value.
        if (value.equals("__target")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * Only the metadata key server fills __servername. Without that key the tag is left in place,
     * unless it makes up the whole value.
     */
    private Object resolveServerNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__servername") && (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) && event.getAlert().getMetadataStr() != null) {
            // resolve server name from metadata
            JSONObject metadata = new JSONObject(event.getAlert().getMetadataStr());
            if (metadata.has("server")) {
                value = ((String)value).replace("__servername", String.valueOf(metadata.getString("server")));
            }
        }
        if (value.equals("__servername")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * The rule name comes from the alert itself, so no metadata is needed. For agent events the
     * tag is never replaced, and a bare tag becomes Unavailable.
     */
    private Object resolveAlertRuleNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__alertrulename") && (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR"))) {
            // resolve alert rule name
            value = ((String)value).replace("__alertrulename", String.valueOf(event.getAlert().getRuleName()));
        }
        if (value.equals("__alertrulename")) {
            value = "Unavailable";
        }
        return value;
    }

    private Object resolveTestNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__testname") && (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR"))) {
            // resolve test name
            value = ((String)value).replace("__testname", String.valueOf(event.getAlert().getTestName()));
        }
        if (value.equals("__testname")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * Unlike the target, server name, rule name and test name resolvers, the alert ID, alert type,
     * entity name and state resolvers have no Unavailable fallback. A bare tag on an agent event
     * is therefore sent unchanged in fields that keep the template value.
     */
    private Object resolveAlertIdValue(Event event, Object value) {
        if ((event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) && value instanceof String && ((String) value).contains("__alertid")) {
            // resolve alert ID
            value = ((String)value).replace("__alertid", String.valueOf(event.getAlert().getAlertId()));
        }
        return value;
    }

    private Object resolveAlertTypeValue(Event event, Object value) {
        String alertType;
        if ((event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) && value instanceof String &&
                    ((String) value).contains("__alerttype")) {
             // resolve alert type
            alertType = event.getAlert().getType();
             value = ((String)value).replace("__alerttype", alertType);
        }
        return value;
    }

    /**
     * entityName is the agent name or BGP monitor name passed down from buildPayload. Records of
     * one alert therefore differ wherever the template uses this tag.
     */
    private Object resolveEntityNameValue(Event event, Object value, String entityName) {
        if ((event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR"))
                && value instanceof String && ((String)value).contains("__entityname")) {
            // resolve entity name
            value = ((String)value).replace("__entityname", entityName);
        }
        return value;
    }

    /**
     * For example, "Alert __state" gives "Alert raised" for ALERT_NOTIFICATION_TRIGGER and "Alert
     * cleared" for ALERT_NOTIFICATION_CLEAR.
     */
    private Object resolveStateValue(Event event, Object value) {
        if ((event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
                event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) && value instanceof String && ((String) value).contains("__state")) {
             // resolve state
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                value = ((String) value).replace("__state", "raised");
            } else {
                value = ((String) value).replace("__state", "cleared");
            }
         }
        return value;
    }

    /**
     * Builds one record by walking the template in order. Items filtered out by phase, or whose
     * field starts with an underscore, add nothing to the record.
     */
    private JSONObject buildRecord(Event event, String entityName) {
        JSONObject record = new JSONObject();
        String field, phase;
        Object value;

        for (Map<String, Object> configItem : snowEMConfigurationTemplate) {
            field = (String) configItem.get("field");
            phase = (String) configItem.get("phase");
            value = configItem.get("value");
            // An item with a phase other than "All" applies to that phase only: "new" to
            // triggers, "resolved" or "cleared" to clears, as for ServiceNow incidents.
            if (phase != null && !phase.equalsIgnoreCase("all") && (event.getEventType().contains("TRIGGER")
                    ? !phase.equalsIgnoreCase("new") : !(phase.equalsIgnoreCase("resolved") || phase.equalsIgnoreCase("cleared")))) {
                continue;
            }
            if (!field.startsWith("_")) {
                // resolve template tags
                value = resolveAlertIdValue(event, value);
                value = resolveTargetValue(event, value);
                value = resolveEntityNameValue(event, value, entityName);
                value = resolveAlertTypeValue(event, value);
                value = resolveStateValue(event, value);
                value = resolveTestNameValue(event, value);
                value = resolveAlertRuleNameValue(event, value);
                value = resolveServerNameValue(event, value);
                // For alert events every field, whether listed in the switch or not, is stored
                // under its own name with the resolved value.
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    switch (field) {
                        case "node" -> record.put("node", value);
                        case "resource" -> record.put("resource", value);
                        case "event_class" -> record.put("event_class", value);
                        case "type" -> record.put("type", value);
                        case "metric_name" -> record.put("metric_name", value);
                        case "message_key" -> record.put("message_key", value);
                        case "description" -> record.put("description", value);
                        default -> record.put(field, value);
                    }
                }
                else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                    // For agent events the seven listed fields ignore the template value and are
                    // filled from the agent alert. Any other field keeps its template value, whose
                    // tags were not resolved for this event type.
                    switch (field) {
                        case "node" -> record.put("node", event.getAgentAlert().getAgentName());
                        case "resource" -> record.put("resource", event.getAgentAlert().getAgentNotificationId());
                        case "event_class" -> record.put("event_class", event.getAgentAlert().getAgentName());
                        case "type" -> record.put("type", "Alert: Enterprise Agent");
                        case "metric_name" -> record.put("metric_name", "Enterprise Agent alert");
                        case "message_key" -> record.put("message_key", event.getAgentAlert().getAgentNotificationId());
                        // The text depends only on trigger versus clear; the template's value for
                        // description is not used.
                        case "description" -> {
                            if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                                record.put("description", "Enterprise Agent alert raised for " + event.getAgentAlert().getAgentName());
                            } else {
                                record.put("description", "Enterprise Agent alert cleared for " + event.getAgentAlert().getAgentName());
                            }
                        }
                        default -> record.put(field, value);
                    }
                }
            }
        }
        return record;
    }
}
