/*
 * Receives webhooks: parseRequest takes JSON posts on up to five property-configured paths and
 * reads eventType. It routes each event to a WebhookServerService method along with the injected
 * Endpoint, Email and APICallbackService. Agent alerts are renamed before routing, some event
 * kinds are only logged, and AIS_STATE_SYNC is answered with the service's own response. An
 * exception while handling a body turns into 400. Before that, an error email may be sent,
 * throttled by a cooldown against the last-sent time kept in the Email instance.
 */
package com.solnotia.webhookserver.controller;

import com.solnotia.util.APICallbackService;
import com.solnotia.util.Email;
import com.solnotia.webhookserver.endpoints.Endpoint;
import com.solnotia.webhookserver.services.WebhookServerService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@EnableAsync
@Controller
public class WebhookServerController
{
	private final Logger logger;
	
	// Configured from application properties; this sets a default:
	@Value("${spring.mail.enabled:false}")
	boolean sendmail;			

	// Enable or disable watchdog for webhooks
	@Value("${serverMonitoring.doLastReceivedWebhookMonitoring:false}")
	private boolean doLastReceivedWebhookMonitoring;

	/**
	 * Seconds, since parseRequest compares it with a time in seconds; the default 600 allows at
	 * most one error email per ten minutes.
	 */
	@Value("${serverMonitoring.emailNotificationCooldown:600}")
	private int emailNotificationCooldown;
	
	@Value("${errorReporting.errorReportingToSlackChannelEnabled:false}")
	private boolean errorReportingToSlackChannelEnabled;

	/**
	 * The constructor already assigns an Email. Field injection runs afterwards, so an Email bean
	 * replaces that instance when one exists, and the constructed one stays otherwise.
	 */
	@Autowired(required = false)
	private Email email;

	@Autowired
	private APICallbackService apiCallbackService = null;
	
	@Autowired
	private WebhookServerService wss;
	
	@Autowired
	private Endpoint endpoint;
	
	@Value("${server.webhookControllerRequestMappings:/hooks}")
	private String requestMappings;


	WebhookServerController()
	{
		logger = LoggerFactory.getLogger(this.getClass());
		email = new Email();
	}
	
	@PostConstruct
	public void postInit()
	{
		logger.info("WebhookServerController init => performing post-init tasks.");
	}
	
    @GetMapping("/tewebhook/status")
    @ResponseBody
    public String getStatus(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
		return "Working";
    }
    
    /**
     * Each path comes from a property with a default: /hooks for the first four and / for the
     * fifth.
     */
    @PostMapping({"${endpoints.webhookControllerRequestMappings.mapping1:/hooks}", "${endpoints.webhookControllerRequestMappings.mapping2:/hooks}",
			"${endpoints.webhookControllerRequestMappings.mapping3:/hooks}", "${endpoints.webhookControllerRequestMappings.mapping4:/hooks}",
			"${endpoints.webhookControllerRequestMappings.mapping5:/}"})
    @ResponseBody
    public ResponseEntity<Object> parseRequest(HttpServletRequest request)
    {
    	 // Extract relevant details from the request, then transmit data
    	 // to the downstream destination(s).
    	
    	 String requestEndpoint = request.getServletPath().replace("/", "");
    	 String data = null;
    	 
         try {
			request.setCharacterEncoding("UTF-8");
	    	 
	         // Extract the chunked JSON data POSTed by the client. We expect
	         // an event type in here (a String):
	         InputStream is = request.getInputStream();
	         byte[] responseBody = IOUtils.toByteArray(is);
	         data = new String(responseBody, StandardCharsets.UTF_8);

		 } catch (Exception e) {
			logger.warn("Exception raised: "+e);
			// A failed read returns 400 at once, without the error email sent for later failures.
			return (new ResponseEntity<>(HttpStatus.BAD_REQUEST));
		 }
         
	      try {
             
             // An empty or missing body is logged and still answered 200. A missing eventType
             // makes getString throw, which ends in the 400 path below.
             if (data!= null && data.length() != 0) {
            	 JSONObject jsonObject = new JSONObject(data);

                 String eventType = jsonObject.getString("eventType");

				 // rewrite the event type of alerts raised for agents
				 if(eventType.contains("ALERT")) {
					if(jsonObject.has("alert")
							&& jsonObject.getJSONObject("alert").has("type")
							&& jsonObject.getJSONObject("alert").getString("type").equals("Agent")) {

						eventType = "AGENT_" + eventType;
						jsonObject.put("eventType", eventType); //rewrite events
					}
				 }

                 if (eventType.equals("WEBHOOK_TEST")) {
               	 					logger.debug("Received "+eventType+".  Payload: " + jsonObject.toString());
					logger.debug("Registered as webhook endpoint.");
                 }
                 else if(eventType.contains("DEVICE_")) {
					logger.debug("Received "+eventType+".  Payload: " + jsonObject.toString());
					logger.debug("Not processing device layer webhooks.");
				 }
                 else if (eventType.contains("ALERT")) {
					if(jsonObject.has("outageAlert")) {
						logger.debug("Skipping Internet Insight outage alert:" + jsonObject.toString());
					}
					else if(jsonObject.has("browserSessionAlert")) {
						// skip post for EPA browser session alerts
						logger.debug("Skipping EPA browser session alert:"+jsonObject.toString());
					}
					else {
						logger.debug("Received "+eventType+". Payload: " + jsonObject.toString());
						// requestEndpoint is the servlet path with every slash removed, so /hooks
						// becomes "hooks" and / becomes an empty string; only alerts receive it.
						wss.processAlert(eventType,jsonObject,endpoint,email,apiCallbackService,requestEndpoint);
					}
                 }
                 else if (eventType.contains("TEST_METRIC_DATA")) {
               	 	// testName and eventId are read only for this log line. Even so, a missing or
               	 	// non-numeric value throws, the event is never sent, and the request ends in
               	 	// 400.
               	 	logger.debug("Received "+eventType+" for test: " + jsonObject.getString("testName") + " (round ID= " + jsonObject.getInt("eventId") +").");
					wss.sendTestMetricDataEvent(jsonObject,endpoint,email);
				}
                 else if (eventType.contains("TEST_METADATA")) {
					wss.sendTestMetadataEvent(jsonObject,endpoint,email);
				}
                 else if (eventType.contains("ACTIVITY_LOG_DATA")) {
					wss.sendAuditLogEvent(jsonObject,endpoint,email);
				}
                 else if (eventType.contains("AIS_STATE_SYNC")) {
					logger.debug("Received "+eventType+". Payload: " + jsonObject.toString());
					// The only branch that returns the service's response instead of the plain 200
					// below.
					return wss.returnEventData();
				}
                 else if (eventType.equals("PLATFORM_STATUS")) {
					logger.debug("Received "+eventType+". Payload: " + jsonObject.toString());
					wss.sendPlatformStatusEvent(jsonObject,endpoint,email);
				}
                 else {
					logger.debug("Unknown event type. Payload: " + jsonObject.toString());
				}
			}

		 	else {
				// Log and do nothing else
				logger.warn("Request with no data received, skipping...");
			}
			         
         } catch (Exception e) {

        	 // A lastTimeSent of -1 takes the first-error branch. Example with cooldown 600: after
        	 // an email at 1000, an error at 1500 sends nothing, because 500 is not above 600. One
        	 // at 1601 sends and moves lastTimeSent to 1601. With sendmail false, no email goes
        	 // out and lastTimeSent never changes.
        	 long timeNow = (System.currentTimeMillis()/1000);

			 // Notify once unless emailNotificationCooldown has elapsed

			 if(email.getLastTimeSent() != -1) {
				 if(timeNow-email.getLastTimeSent() > emailNotificationCooldown
				 && sendmail) {

					 email.sendExceptionEmail("Webhook server encountered an error during operation. Technical detail is as follows:", e, logger);
					 email.setLastTimeSent(timeNow);
				 }

			 }
			 else if (sendmail) {
				 // First error encountered since startup; notify.
				 email.sendExceptionEmail("Webhook server encountered an error during operation. Technical detail is as follows:", e, logger);
				 email.setLastTimeSent(timeNow);
			 }

			 logger.warn("Returning HTTP 400 Bad Request due to exception",e);
			 return (new ResponseEntity<>(HttpStatus.BAD_REQUEST));
         }

    	return (new ResponseEntity<>(HttpStatus.OK));
    }

    /**
     * Every call throws NullPointerException, because toString is invoked on a null String.
     */
    static void testMethod() throws Exception
    {
    	String test = null;
    	test.toString();
    }

}
