/*
 * Sends an alert event to a configured HTTPS URL as a JSON "EventsRouter" request under basic
 * authentication, and turns the HTTP status it gets back into a response entity. sendNotification
 * first has buildAddEventPayload translate the Event into an "add_event" request. That request
 * holds one data entry per agent or BGP monitor of an alert, or a single entry for an agent alert.
 * sendNotification then posts the request and reads the status, keeping -1 if any step fails. Two
 * further helpers pick an event id out of a query response and build a "close" request for that
 * id.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ZenossHTTPEndpoint extends Endpoint{

    /**
     * Fixed at construction and never changed; evClass and evClassKey are copied unchanged into
     * every data entry that buildAddEventPayload creates.
     */
    private String webhookUrl;
    private String username;
    private String password;

    private final Logger logger;
    
    private String evClass;
    private String evClassKey;

    /**
     * Stores all arguments as given without checking them; the logger is keyed by the runtime
     * class.
     */
    public ZenossHTTPEndpoint(String username, String password, String webhookUrl, String evClass, String evClassKey) {

        this.webhookUrl = webhookUrl;
        this.username = username;
        this.password = password;
        this.evClass = evClass;
        this.evClassKey = evClassKey;

        logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {

        // Stays -1 when the payload cannot be built or any exception occurs before getResponseCode
        // returns, so that value always reaches getResponseEntityFromHttpStatusCode.
        int httpResponseCode = -1;

        // Credentials are joined with a colon, encoded as UTF-8 and then Base64; for example "a"
        // and "b" give "a:b", which becomes "Basic YTpi".
        String creds = username + ":" + password;
		String basicAuth = "Basic " + Base64.getEncoder().encodeToString (creds.getBytes(StandardCharsets.UTF_8));

        HttpsURLConnection payloadPushConn = null;
        try {
            // The URL is parsed before the payload is built, so a malformed URL skips building
            // entirely and lands in the first catch.
            URL url = new URL(webhookUrl);
            
            JSONObject eventPayload = null;
            eventPayload = buildAddEventPayload(event);  
            // A null payload means building failed; the method returns -1 here while
            // payloadPushConn is still null, so the finally block has nothing to disconnect.
            if (eventPayload == null) {
                return getResponseEntityFromHttpStatusCode(httpResponseCode);
            }
            logger.debug("ZenossHTTPEndpoint -> Writing payload for NetAPP: " + eventPayload.toString());
            
            // The cast requires an https URL; any other scheme gives a different connection class,
            // and the resulting exception ends in the generic catch with -1.
            payloadPushConn = (HttpsURLConnection) url.openConnection();
            payloadPushConn.setDoOutput(true);
            payloadPushConn.setRequestMethod("POST");
            payloadPushConn.setRequestProperty("Content-Type", "application/json");
            
            payloadPushConn.setRequestProperty("Authorization", basicAuth);
            
            // The body must be fully written and the stream closed before the response code is
            // read; the stream is closed on an error too.
            try (BufferedWriter payloadPushBw = new BufferedWriter(new OutputStreamWriter(payloadPushConn.getOutputStream(), StandardCharsets.UTF_8))) {
                payloadPushBw.write(eventPayload.toString());
                payloadPushBw.flush();
            }

            // Any status other than exactly 200, including other 2xx codes, is logged as a warning
            // but still returned as the real code.
            httpResponseCode = payloadPushConn.getResponseCode();
            String httpResponseMessage = payloadPushConn.getResponseMessage();
            if (httpResponseCode != 200) {
                logger.warn("For the last event, " + getClass().getName() + " returns HTTP " + httpResponseCode + " " + httpResponseMessage);
            }

        } catch (MalformedURLException me) {            
            // MalformedURLException is a subclass of IOException, so Java requires it to be caught
            // first; all three handlers only log at debug level and leave the code unchanged.
            logger.debug("MalformedURLException raised: ", me);
        } catch (IOException io) {            
            logger.debug("IOException raised: ", io);
        } catch (Exception e) {            
            logger.debug("Exception raised: ", e);
        } finally {
            // Runs after success, after any caught exception and after the early return, releasing
            // the connection whenever one was opened.
            if (payloadPushConn != null) {
                payloadPushConn.disconnect();
            }
        }

        return getResponseEntityFromHttpStatusCode(httpResponseCode);
    }

    /**
     * Builds the request in three parts: "action" is set first, then the switch fills "method",
     * "tid" and the entries, and "data" is attached last.
     */
    private JSONObject buildAddEventPayload(Event e) {

        JSONObject payload = new JSONObject();
        payload.put("action", "EventsRouter");
        
        JSONArray dataArray = new JSONArray();
        
        try {
        	
	        switch (e.getEventType()) {
	            case "ALERT_NOTIFICATION_TRIGGER":
	            case "ALERT_NOTIFICATION_CLEAR":
		            payload.put("method", "add_event");
		            
		            // Only an alert of type "BGP" iterates BGP monitors; every other alert type
		            // iterates agents. A null type or list throws, and the catch below turns that
		            // into a null payload.
		            if (!e.getAlert().getType().equals("BGP")) {	            		
		                for (Agent agent: e.getAlert().getAgentList()) {
		                	JSONObject data = new JSONObject();
		                	
		                	String summary;

		                	// The DNS server line is added only when the alert type is "DNS
		                	// Server" and the agent has a non-null server name; otherwise the
		                	// generic summary is used.
		                	if ((e.getAlert().getType().equals("DNS Server")) && (agent.getDnsServerName() != null)) {
		                		summary = e.getAlert().getType()
									+ " alert raised for test " + e.getAlert().getTestName()
									+ " |\nDNS Server: " + agent.getDnsServerName() 
									+ " | \nCause: " + agent.getMetricsAtStart()
									+ " | \nRule Name: " + e.getAlert().getRuleName()
									+ " | \nRule Expression: " + e.getAlert().getRuleExpression()		        					
									+ " | \nStart Date: " + e.getAlert().getDateStart()
									+ " | \nAlert ID: " + e.getAlert().getAlertId() 
									+ " | \nPermalink: " + agent.getPermalink();
		                	}
		                	else {		                		
		                		summary = e.getAlert().getType()
		                				+ " alert raised for test " + e.getAlert().getTestName()
		                				+ " |\nCause: " + agent.getMetricsAtStart()
		                				+ " | \nRule Name: " + e.getAlert().getRuleName()
		                				+ " | \nRule Expression: " + e.getAlert().getRuleExpression()		        					
		                				+ " | \nStart Date: " + e.getAlert().getDateStart()
		                				+ " | \nAlert ID: " + e.getAlert().getAlertId() 
		                				+ " | \nPermalink: " + agent.getPermalink();
		                	}

		                	data.put("summary", summary);		
		                	// Cloud agents are identified by name. Other agents use their single
		                	// IP when the list has one entry, "IPs: " plus the list's string form
		                	// when it has zero or several, and their name when the list is null.
		                	if (agent.getAgentType()!=null && agent.getAgentType().equals("Cloud")) {
	                            data.put("device", agent.getName());
		                    } 
	                        else {
	                            if (agent.getIpList()!=null) {
	                                if (agent.getIpList().size()==1) {
	                                    data.put("device", agent.getIpList().get(0));
	                                }
	                                else {
	                                    data.put("device", "IPs: " + agent.getIpList().toString());
	                                }
	                            }
	                            else {
	                                data.put("device", agent.getName());
	                            }
	                        }

		                	data.put("component", e.getAlert().getType());
	                        // Trigger events get severity 4 and clear events get severity 0; the
	                        // same rule is repeated in the BGP and agent-alert branches.
	                        if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
		                        data.put("severity", 4);
		                    } else {
		                        data.put("severity", 0);
		                    }
	                        data.put("evclasskey", evClassKey);
	                        data.put("evclass", evClass);
	                        // Every entry built from one alert shares the same eventKey, the alert
	                        // ID as text, which is the key getEventId matches on.
	                        data.put("eventKey", String.valueOf(e.getAlert().getAlertId()));
	                        dataArray.put(data);
		                }
		            } 
		            else {		                
		                // BGP entries have a single summary form, take the monitor name as device
		                // and have no IP-based device choice.
		                for (BGPMonitor bgpMonitor: e.getAlert().getBgpMonitorList()) {
		                	JSONObject data = new JSONObject();
		                	
		                	String summary = e.getAlert().getType()
		                			+ " alert raised for test " + e.getAlert().getTestName()
		                			+ " | \nCause: " + bgpMonitor.getMetricsAtStart()
		                			+ " | \nRule Name: " + e.getAlert().getRuleName()
		                			+ " | \nRule Expression: " + e.getAlert().getRuleExpression()
		                			+ " | \nStart Date: " + e.getAlert().getDateStart()
		                			+ " | \nAlert ID: " + e.getAlert().getAlertId()
		                			+ " | \nPermalink: " + bgpMonitor.getPermalink();
		                	
		                	data.put("summary", summary);
		                	data.put("device", bgpMonitor.getMonitorName());
			                if (e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
			                	data.put("severity", 4);
			                }
			                else {
			                	data.put("severity", 0);
			                }
		                	data.put("evclasskey", evClassKey);
		                	data.put("evclass", evClass);
		                	data.put("component", e.getAlert().getType());
		                	data.put("eventKey", String.valueOf(e.getAlert().getAlertId()));
		                	dataArray.put(data);
		                }		               
		            }
		           // The transaction id is the alert ID, the same value as each entry's eventKey.
		           payload.put("tid", String.valueOf(e.getAlert().getAlertId()));
		           break;
			       
	            // Agent alerts always produce exactly one data entry, built from getAgentAlert
	            // rather than getAlert.
	            case "AGENT_ALERT_NOTIFICATION_TRIGGER":
	            case "AGENT_ALERT_NOTIFICATION_CLEAR":
		            payload.put("method", "add_event");
		            
	                JSONObject data = new JSONObject();
	                
                	String summary = "Alert raised for agent: " + e.getAgentAlert().getAgentName()
                			+ " | \nCause: " + e.getAgentAlert().getMetricsAtStart()
                			+ " | \nRule Name: " + e.getAgentAlert().getRuleName()
                			+ " | \nRule Expression: " + e.getAgentAlert().getRuleExpression()
                			+ " | \nAlert ID: " + e.getAgentAlert().getAgentNotificationId()
                			+ " | \nStart Date: " + e.getAgentAlert().getDateStart()
                			+ "\n";
                	
                	data.put("summary", summary);
                	data.put("device", e.getAgentAlert().getAgentName());
                	data.put("component", "Enterprise Agent");
	                if (e.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
	                	data.put("severity", 4);
	                }
	                else {
	                	data.put("severity", 0);
	                }
                	data.put("evclasskey", evClassKey);
                	data.put("evclass", evClass);
                	// The agent notification id is used as given for both eventKey and tid,
                	// without String.valueOf.
                	data.put("eventKey",e.getAgentAlert().getAgentNotificationId());
                	dataArray.put(data);

		           payload.put("tid", e.getAgentAlert().getAgentNotificationId());
		           break;
	        }
	        
	        // Reached only when the switch finished without an exception; an unlisted event type
	        // still gets this empty array.
	        payload.put("data", dataArray);
        }
        catch (Exception ex) {
        	// Any failure while reading the event, such as a null getter result, discards the
        	// partly built payload.
        	logger.warn("Exception raised: ",ex);
        	payload = null;
        }
            
        // On any exception while building, null is returned and sendNotification reports the
        // event as not sent (-1). An event type not listed in the switch yields just "action"
        // and an empty "data" array, with no "method" or "tid".
        return payload;
    }
    
    /**
     * Looks inside "result.events" and returns the "evid" of the first event whose eventKey equals
     * alertId. It returns null when either key is absent or no event matches, and it logs each
     * evid it passes at debug level.
     */
    private String getEventId(JSONObject queryResponseObj, String alertId) {

	    String evid = null;
	    
	    if (queryResponseObj.has("result") && queryResponseObj.getJSONObject("result").has("events")) {
	        JSONArray eventsJsonArr = queryResponseObj.getJSONObject("result").getJSONArray("events");
	        for (int i =0;i<eventsJsonArr.length();i++) {
	            JSONObject eventObj = eventsJsonArr.getJSONObject(i);
	            if (eventObj.has("evid")) {
	                logger.debug("evid: " + eventObj.getString("evid"));
	            }
	            if (eventObj.has("evid") && eventObj.getString("eventKey").equals(String.valueOf(alertId))) {
	                evid = eventObj.getString("evid");
	                // The break keeps the first match, so later events with the same key are
	                // ignored.
	                break;
	            }
	        }
	    }            	  	
		return evid;
	}
	
	/**
	 * Builds a "close" request for one event id, using alertId as the transaction id.
	 */
	private JSONObject buildCloseEventPayload(String evid, String alertId) {
		
		JSONObject payload = new JSONObject();
		payload.put("action", "EventsRouter");
		payload.put("method", "close");
		JSONArray dataArray = new JSONArray();
		
		JSONObject dataObj = new JSONObject();
		JSONArray evidsArr = new JSONArray();
		evidsArr.put(evid);
		dataObj.put("evids", evidsArr);
		dataObj.put("limit", 1);
		// params is stored as a JSON text string rather than a nested object, so it is serialized
		// as a quoted, escaped string value.
		dataObj.put("params", "{\"severity\":[0],\"eventState\":[3]}");
		dataArray.put(dataObj);
		payload.put("data", dataArray);
		payload.put("tid", alertId);
		
		return payload;
	}
}
