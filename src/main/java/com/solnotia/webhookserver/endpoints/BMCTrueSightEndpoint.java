package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Sends TrueSight create and close events for SolnoTia alerts. The login token, its expiry and
 * the created event UEIDs are written onto the Event and returned, because the fields here are
 * final and never updated. A later call can only reuse them if they are passed back in through the
 * constructor.
 */
public class BMCTrueSightEndpoint extends Endpoint{

	private final Logger logger;
	private final String bmcTrueSightCreateEventServerUrl;
	private final String bmcTrueSightUpdateEventServerUrl;
	private final String bmcTrueSightUsername;
	private final String bmcTrueSightPassword;
	private final String bmcTrueSightTenantName;
	private final String bmcTrueSightClass;
	private final String bmcTrueSightMcPriority;
	private final String bmcTrueSightCreateEventSeverity;
	private final String bmcTrueSightCloseEventSeverity;
	private final String bmcTrueSightCloseEventStatus;
	private final String bmcTrueSightLoginServerUrl;
	private final boolean bmcTrueSightTrustAllCerts;
	private final String bmcAuthToken;
	private final String bmcAuthTokenExpiryDate;

	private final Network network;

	public BMCTrueSightEndpoint(String bmcTrueSightCreateEventServerUrl, String bmcTrueSightUpdateEventServerUrl, String bmcTrueSightUsername, String bmcTrueSightPassword, String bmcTrueSightClass, String bmcTrueSightCreateEventSeverity, String bmcTrueSightCloseEventSeverity, String bmcTrueSightCloseEventStatus, String bmcTrueSightLoginServerUrl, String bmcTrueSightTenantName, String bmcTrueSightMcPriority, boolean bmcTrueSightTrustAllCerts, String bmcAuthToken, String bmcAuthTokenExpiryDate) {
		this.bmcTrueSightCreateEventServerUrl = bmcTrueSightCreateEventServerUrl;
		this.bmcTrueSightUpdateEventServerUrl = bmcTrueSightUpdateEventServerUrl;
		this.bmcTrueSightLoginServerUrl = bmcTrueSightLoginServerUrl;
		this.bmcTrueSightUsername = bmcTrueSightUsername;
		this.bmcTrueSightPassword = bmcTrueSightPassword;
		this.bmcTrueSightTenantName = bmcTrueSightTenantName;
		this.bmcTrueSightTrustAllCerts = bmcTrueSightTrustAllCerts;
		this.bmcTrueSightClass = bmcTrueSightClass;
		this.bmcAuthToken = bmcAuthToken;
		this.bmcAuthTokenExpiryDate = bmcAuthTokenExpiryDate;
		this.bmcTrueSightCreateEventSeverity = bmcTrueSightCreateEventSeverity;
		this.bmcTrueSightMcPriority = bmcTrueSightMcPriority;
		this.bmcTrueSightCloseEventSeverity = bmcTrueSightCloseEventSeverity;
		this.bmcTrueSightCloseEventStatus = bmcTrueSightCloseEventStatus;

		this.network = new Network();
		this.logger = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * The retry in WebhookServerService resends through sendNotification.
	 */
	@Override
	public ResponseEntity<HttpStatus> sendNotification(Event event) {
		return sendBMCTrueSightNotifications(event).getResponse();
	}

	/**
	 * Decides whether to log in, then creates one TrueSight event per agent or monitor on a
	 * trigger, or closes every stored UEID on a clear. Any other event type sends nothing and
	 * returns with code -1.
	 */
	public EndpointEventReturn sendBMCTrueSightNotifications(Event event) {

		boolean loginRequired = false;

		// If we do not have an auth token, perform login
		if(this.bmcAuthToken == null){
			logger.debug("No auth token found. Calling login server.");
			loginRequired = true;
		}
		// If we have an auth token, check if there is an expiry date, and if so, whether we have reached it
		else{
			// A token with a null expiry is reused without any check and never refreshed.
			if(this.bmcAuthTokenExpiryDate != null){
				try {
					// The pattern carries no zone, so the expiry is read in the JVM default time
					// zone. parse(String) does not have to consume the whole text, so a trailing
					// fraction or zone suffix is ignored rather than rejected.
					Date expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(this.bmcAuthTokenExpiryDate);
					Date now = Date.from(Instant.now());
					// An expiry equal to the current instant counts as reached and forces a login.
					if(expiry.after(now)) {
						logger.debug(
							"Expiry date " + this.bmcAuthTokenExpiryDate + " has not been reached yet. Not performing login.");
						loginRequired = false;
					}
					else{
						logger.debug("Expiry date " + this.bmcAuthTokenExpiryDate + " has been reached. Calling login server.");
						loginRequired = true;
					}
				} catch (ParseException e) {
					logger.warn("Could not parse expiry date - calling login server", e);
					loginRequired = true;
				}
			}
		}

		// We have now determined whether we need to login or not
		if(loginRequired){
			// A failed login still lets the create or close calls run below, using whatever token
			// the event already carried.
			AuthTokenAndExpiry tokenAndExpiry = getAuthTokenAndExpiry();
			// Login failed: leave the event without a token
			if(tokenAndExpiry != null){
				event.setBmcAuthToken(tokenAndExpiry.authToken);
				event.setBmcAuthTokenExpiryDate(tokenAndExpiry.expiry);
			}
		}
		else{
			// Re-use existing auth token and expiry date
			event.setBmcAuthToken(this.bmcAuthToken);
			event.setBmcAuthTokenExpiryDate(this.bmcAuthTokenExpiryDate);
		}

		// Stays -1 unless every create or close below succeeds. It is mapped to the HTTP reply by
		// getResponseEntityFromHttpStatusCode.
		int httpResponseCode = -1;

		if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") ||
			event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {

			// Alert notification trigger
			List<String> mcUeidList = createEvents(event);
			// Stored on the event so the matching clear can close exactly these TrueSight events.
			event.setBmcUeidList(mcUeidList);

			if(event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")){
				// If we are able to create all events for Server alerts, notify getResponseEntityFromHttpStatusCode() of success
				if(!event.getAlert().getType().equals("BGP")) {
					// createEvents adds at most one UEID per agent, so equal sizes means every
					// create returned one. An empty agent list gives 0 == 0 and reports success
					// without sending anything.
					if (event.getAlert().getAgentList().size() == mcUeidList.size()) {
						httpResponseCode = 200;
					}
				}
				// If we are able to create all events for BGP alerts, notify getResponseEntityFromHttpStatusCode() of success
				else{
					if(event.getAlert().getBgpMonitorList().size() == mcUeidList.size()) {
						httpResponseCode = 200;
					}
				}
			}
			// If we are able to create the one event for an agent alert, notify getResponseEntityFromHttpStatusCode() of success
			else if(mcUeidList.size() == 1) {
				httpResponseCode = 200;
			}
		}
		// Alert notification clear
		else if(event.getEventType().equals("ALERT_NOTIFICATION_CLEAR") ||
				event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {

			boolean allEventsClosed = true;

			// If the UEID list is present, proceed to iterate over the list
			if(event.getBmcUeidList() != null) {
				// A failed close does not stop the loop, so the remaining UEIDs are still
				// attempted.
				for (int i = 0; i < event.getBmcUeidList().size(); i++) {
					if(event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
						logger.debug("Attempting to close event (test alert): " + event.getAlert().getAlertId() + " UEID: " + event.getBmcUeidList().get(i));
					}
					else{
						logger.debug("Attempting to close event (agent alert): " + event.getAgentAlert().getAgentNotificationId() + " UEID: " + event.getBmcUeidList().get(i));
					}
					httpResponseCode = closeEvent(event.getBmcUeidList().get(i), event.getBmcAuthToken());
					if (httpResponseCode != 200) {
						logger.warn("Unable to update event - TrueSight event server returned HTTP response code " + httpResponseCode + " for event id " + event.getBmcUeidList().get(i));
						allEventsClosed = false;
					} else {
						logger.debug("Event " + event.getEventId() + " (UEID: " + event.getBmcUeidList().get(i) + ") successfully marked as closed.");
					}
				}
				// If we are able to close all events, notify getResponseEntityFromHttpStatusCode() of success
				if (allEventsClosed) {
					httpResponseCode = 200;
				} else {
					logger.warn("Close of one or more events unsuccessful!");
				}
			}
			// This is an unrecoverable state. Explain that we will not attempt any further
			// update reattempts to TrueSight.
			else{
				logger.warn("UEID list not present for event " + event.getEventId() + "; will not attempt to close event with server.");
			}
		}

		return new EndpointEventReturn(event, getResponseEntityFromHttpStatusCode(httpResponseCode));
	}

	/**
	 * Logs into TrueSight and attempts to retrieve the auth token and its expiry
	 *
	 * @return the auth token and expiry (null on error)
	 */
	private AuthTokenAndExpiry getAuthTokenAndExpiry(){
		// Returns null when there is no response, no "response" object, or either "authToken" or
		// "expires" is missing.
		AuthTokenAndExpiry authTokenAndExpiry = null;
		JSONObject authPayload = new JSONObject();
		authPayload.put("username", this.bmcTrueSightUsername);
		authPayload.put("password", this.bmcTrueSightPassword);
		authPayload.put("tenantName", this.bmcTrueSightTenantName);

		// The login request carries no auth token, only the credentials in the JSON body.
		HttpResponseInfo httpResponseInfo = network.transmitData(this.bmcTrueSightLoginServerUrl, null, null, null, null, authPayload, "POST", this.bmcTrueSightTrustAllCerts);

		if (httpResponseInfo != null) {
			logger.debug("getAuthTokenAndExpiry(): Extracting token...");
			if (httpResponseInfo.getHttpResponseDetailJson() != null && httpResponseInfo.getHttpResponseDetailJson().has("response")) {
				if (httpResponseInfo.getHttpResponseDetailJson().getJSONObject("response").has("authToken") &&
					httpResponseInfo.getHttpResponseDetailJson().getJSONObject("response").has("expires")) {
						authTokenAndExpiry = new AuthTokenAndExpiry(
							httpResponseInfo.getHttpResponseDetailJson().getJSONObject("response").getString("authToken"),
							httpResponseInfo.getHttpResponseDetailJson().getJSONObject("response").getString("expires"));
				} else {
					logger.warn("Unable to find authToken in response from server!");
				}
			} else {
				logger.warn("Response field not found in JSON returned from login server!");
			}
		} else {
			logger.warn("No response received from login server - check connection!");
		}
		return authTokenAndExpiry;
	}

	/**
	 * Builds the TrueSight create-event payloads
	 *
	 * @param e
	 *                The event
	 */
	private JSONArray buildCreateEventPayload(Event e) {
		// Construct a List of JSONObjects for each event
		JSONArray outerArr = new JSONArray();

		if(e.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
			String msg = e.getAlert().getType() + " alert raised for test " + e.getAlert().getTestName();

			if(!e.getAlert().getType().equals("BGP")) {

				//Add fields for each agent involved in the Server alert
				for (int i = 0; i < e.getAlert().getAgentList().size(); i++) {
					Agent agent = e.getAlert().getAgentList().get(i);
					JSONObject record = new JSONObject();
					JSONObject attributes = new JSONObject();
					// org.json drops a key whose value is null, so a missing name or metric leaves
					// that attribute out of the record.
					attributes.put("CLASS", this.bmcTrueSightClass);
					attributes.put("severity", this.bmcTrueSightCreateEventSeverity);
					attributes.put("msg", msg);
					attributes.put("mc_object", e.getAlert().getRuleName());
					attributes.put("mc_object_class", e.getAlert().getType());
					attributes.put("mc_host", e.getAlert().getTestName());
					attributes.put("mc_location", agent.getName());
					attributes.put("mc_parameter", "metricsAtStart");
					attributes.put("mc_parameter_value", agent.getMetricsAtStart());
					attributes.put("mc_priority", this.bmcTrueSightMcPriority);
					record.put("attributes", attributes);
					// Re-parsing the serialized record stores a separate object rather than the
					// one built above.
					outerArr.put(new JSONObject(record.toString()));
				}
			}
			else{
				//Add fields for each monitor involved in the BGP alert
				for (int i = 0; i < e.getAlert().getBgpMonitorList().size(); i++) {
					BGPMonitor bgpMonitor = e.getAlert().getBgpMonitorList().get(i);
					JSONObject record = new JSONObject();
					JSONObject attributes = new JSONObject();
					attributes.put("CLASS", this.bmcTrueSightClass);
					attributes.put("severity", this.bmcTrueSightCreateEventSeverity);
					attributes.put("msg", msg);
					attributes.put("mc_object", e.getAlert().getRuleName());
					attributes.put("mc_object_class", e.getAlert().getType());
					attributes.put("mc_host", e.getAlert().getTestName());
					attributes.put("mc_location", bgpMonitor.getMonitorName());
					attributes.put("mc_parameter", "metricsAtStart");
					attributes.put("mc_parameter_value", bgpMonitor.getMetricsAtStart());
					attributes.put("mc_priority", this.bmcTrueSightMcPriority);
					record.put("attributes", attributes);
					outerArr.put(new JSONObject(record.toString()));
				}
			}
		}
		else {
			JSONObject record = new JSONObject();
			JSONObject attributes = new JSONObject();

			String msg = "Agent alert raised for agent " + e.getAgentAlert().getAgentName() + ":metricsAtStart="
					+ e.getAgentAlert().getMetricsAtStart();
			attributes.put("CLASS", this.bmcTrueSightClass);
			attributes.put("severity", this.bmcTrueSightCreateEventSeverity);
			attributes.put("msg", msg);
			attributes.put("mc_object", e.getAgentAlert().getRuleName());
			attributes.put("mc_object_class", "Enterprise Agent Alert");
			attributes.put("mc_host", e.getAgentAlert().getRuleName());
			attributes.put("mc_location", e.getAgentAlert().getAgentName());
			attributes.put("mc_parameter", "metricsAtStart");
			attributes.put("mc_parameter_value", e.getAgentAlert().getMetricsAtStart());
			attributes.put("mc_priority", this.bmcTrueSightMcPriority);
			record.put("attributes", attributes);
			outerArr.put(new JSONObject(record.toString()));
		}
		return outerArr;
	}

	/**
	 * Builds the TrueSight close-event payload
	 *
	 * @param mc_ueid
	 *                The event UEID
	 * @return the payload, or null if the UEID is unknown
	 */
	private JSONObject buildCloseEventPayload(String mc_ueid) {
		JSONObject record = new JSONObject();
		JSONObject attributes = new JSONObject();
		attributes.put("CLASS", this.bmcTrueSightClass);
		attributes.put("severity", this.bmcTrueSightCloseEventSeverity);
		if(mc_ueid != null) {
			attributes.put("mc_ueid", mc_ueid);
			attributes.put("status", this.bmcTrueSightCloseEventStatus);
			record.put("attributes", attributes);
		}
		else{
			return null;
		}
		return record;
	}

	/**
	 * Creates one TrueSight event per payload record and collects the returned UEIDs.
	 *
	 * @param e SolnoTia event
	 */
	private List<String> createEvents(Event e) {
		List<String> mcUeidList = new ArrayList<>();
		logger.info("Calling URL " + this.bmcTrueSightCreateEventServerUrl + " to create event.");
		JSONArray payload = buildCreateEventPayload(e);
		try {
				for(int i = 0; i < payload.length(); i++){
					JSONObject tsObject = payload.getJSONObject(i);
					JSONArray attributesPayload = new JSONArray();
					attributesPayload.put(tsObject);

					// A create with no response or no UEID adds nothing, and the next one is still sent.
					HttpResponseInfo httpResponseInfo = network.transmitData(this.bmcTrueSightCreateEventServerUrl, e.getBmcAuthToken(), "authToken", null, null, attributesPayload, "POST", this.bmcTrueSightTrustAllCerts);
					if (httpResponseInfo != null && httpResponseInfo.getHttpResponseDetailJson() != null && httpResponseInfo.getHttpResponseDetailJson().has("responseList")) {
						for(int j = 0; j < httpResponseInfo.getHttpResponseDetailJson().getJSONArray("responseList").length(); j++){
							// A non-object entry is skipped.
							JSONObject responseObj = httpResponseInfo.getHttpResponseDetailJson().getJSONArray("responseList").optJSONObject(j);
							if(responseObj != null && responseObj.has("mc_ueid")) {
								mcUeidList.add(responseObj.getString("mc_ueid"));
								break;
							}
						}
					}
				}
			}
			catch(Exception exception){
				logger.warn("Exception raised while attempting to create events: ", exception);
			}
		return mcUeidList;
	}

	/**
	 * Send request to update the event
	 *
	 * @param mc_ueid the event UEID
	 * @param bmcAuthToken the TrueSight auth token
	 * @return the status code reported by TrueSight, or -1 on error
	 */
	private int closeEvent(String mc_ueid, String bmcAuthToken) {
		int httpResponse = -1;
		String urlStr =
				 this.bmcTrueSightUpdateEventServerUrl;
		logger.info("Calling URL " + urlStr + " to update/close event.");
		JSONObject payload = buildCloseEventPayload(mc_ueid);
		if(payload == null){
			logger.warn("Could not build payload due to unknown mc_ueid. Will not be sending close event to TrueSight.");
			// A null UEID counts as closed, so it does not mark the whole clear as failed.
			return 200;
		}
		logger.debug("BMCTrueSight -> Writing payload for updateEvent: " + payload.toString());
		try {
			HttpResponseInfo httpResponseInfo = network.transmitData(urlStr, bmcAuthToken, "authToken", null, null, payload, "PUT", this.bmcTrueSightTrustAllCerts);
			if (httpResponseInfo.getHttpResponseDetailJson() != null && httpResponseInfo.getHttpResponseDetailJson().has("statusCode")) {
				httpResponse = Integer.parseInt(httpResponseInfo.getHttpResponseDetailJson().getString("statusCode"));
			}
		}
		catch(Exception exception){
			logger.warn("Exception raised while attempting to update/close event: ", exception);
		}
		return httpResponse;
	}

	/**
	 * Both values are kept exactly as the login server returned them. The expiry is later parsed
	 * with the yyyy-MM-dd'T'HH:mm:ss pattern.
	 */
	private static class AuthTokenAndExpiry{
		AuthTokenAndExpiry(String authToken, String expiry){
			this.authToken = authToken;
			this.expiry = expiry;
		}
		String authToken;
		String expiry;
	}
}
