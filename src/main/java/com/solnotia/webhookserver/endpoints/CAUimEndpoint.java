/*
 * Forwards a webhook Event to a configured HTTP endpoint as a JSON object posted with Basic
 * authentication. sendNotification drops test alerts whose type contains "Endpoint" and has
 * buildPayload shape the body by event type. It then sends the body through Network and hands the
 * resulting HTTP status, or one derived from a thrown exception, to the inherited
 * getResponseEntityFromHttpStatusCode.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class CAUimEndpoint extends Endpoint {

	private final String webhookUrl;
	private final String caUsername;
	private final String caPassword;
	private final Logger logger;
	private final Network network;

	/**
	 * Severities come straight from configuration and go into the payload unchanged. caSev covers
	 * every event that is not an agent alert.
	 */
	private final String caSev;
	private final String caAgentAlertTriggerSev;
	private final String caAgentAlertClearSev;
	
	public CAUimEndpoint(final EndpointProperties service) {
		webhookUrl = service.getCaWebhookUrl();
		caUsername = service.getCaUsername();
		caPassword = service.getCaPassword();
		caSev = service.getCaTestAlertSeverity();
		caAgentAlertTriggerSev = service.getCaAgentAlertTriggerSeverity();
		caAgentAlertClearSev = service.getCaAgentAlertClearSeverity();
		network = new Network();
		logger = LoggerFactory.getLogger(getClass());
	}
	
	@Override
	public ResponseEntity<HttpStatus> sendNotification(final Event event) {

		//Don't send CA messages for the Endpoint Agent
		if (event.getAlert() != null && event.getAlert().getType().contains("Endpoint")) {
			logger.debug("Skipping send of endpoint agent alert - returning 200 OK");
			return getResponseEntityFromHttpStatusCode(200);
		}

		// The payload is built outside the try, so an exception while reading event fields
		// propagates instead of becoming a status code.
		final JSONObject payload = buildPayload(event);

		int httpResponseCode;

		try {
			final HttpResponseInfo httpResponseInfo = network.transmitData(webhookUrl, null, "Basic", caUsername, caPassword, payload, "POST", false);

			logger.debug("sendWebhook() -> Writing payload: " + payload.toString());
			httpResponseCode = httpResponseInfo.getHttpResponseCode();

			// JSON error details take precedence over plain text, and only one of them is logged.
			// Neither changes the returned status.
			if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
				logger.warn("Error details from Nimsoft: " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
			} else if (httpResponseInfo.getHttpResponseErrorDetailText() != null) {
				logger.warn("Error details from Nimsoft: " + httpResponseInfo.getHttpResponseErrorDetailText());
			}
		} catch (final Exception e) {
			// Any failure in the send is mapped to a status code by Network rather than rethrown.
			httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
		}

		return getResponseEntityFromHttpStatusCode(httpResponseCode);
	}
	
	private JSONObject buildPayload(final Event event) {

		final JSONObject payload = new JSONObject();

		// Only the two exact agent alert types use getAgentAlert. Every other type, including test
		// alert clears, takes the last branch and needs getAlert() non-null.
		if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
			payload.put("source", event.getAgentAlert().getAgentName());
			payload.put("message", "Agent alert name: " + event.getAgentAlert().getRuleName() + " raised for " + event.getAgentAlert().getAgentName());
			payload.put("severity", caAgentAlertTriggerSev);
			payload.put("subsystemId", "3.1.1");
		} else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
			payload.put("message", "Agent alert name: " + event.getAgentAlert().getRuleName() + " cleared for " + event.getAgentAlert().getAgentName());
			payload.put("source", event.getAgentAlert().getAgentName());
			payload.put("severity", caAgentAlertClearSev);
			payload.put("subsystemId", "3.1.1");
		} else {
			// For rule "Latency" and expression "> 100 ms", the message is "Alert Name: Latency -
			// Alert Condition: > 100 ms". The fields custom1 to custom4 appear only for test
			// alerts.
			final String message = "Alert Name: " + event.getAlert().getRuleName() + " - Alert Condition: " + event.getAlert().getRuleExpression();
			payload.put("message", message);
			payload.put("source", event.getAlert().getTestName());
			payload.put("subsystemId", "3.1.1");
			payload.put("severity", caSev);
			payload.put("custom1", "Time Started: " + event.getAlert().getDateStart());
			payload.put("custom2", "Agents affected: " + event.getAlert().getViolationCount());
			payload.put("custom3", "Link to Alert: " + event.getAlert().getPermalink());
			payload.put("custom4", "Webhook Server 2");
		}
		
		return payload;
	}
	
}
