package com.solnotia.webhookserver.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnotia.util.AISDeployment;
import com.solnotia.util.APICallbackService;
import com.solnotia.util.Agent;
import com.solnotia.util.AgentAlert;
import com.solnotia.util.Alert;
import com.solnotia.util.AuditEvents;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Email;
import com.solnotia.util.EndpointAgent;
import com.solnotia.util.Event;
import com.solnotia.util.analysis.DataAnalyzer;
import com.solnotia.util.misc.HelperClass;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;
import com.solnotia.util.network.TEAPI;
import com.solnotia.webhookserver.endpoints.AlertsAPIEndpoint;
import com.solnotia.webhookserver.endpoints.BMCTrueSightEndpoint;
import com.solnotia.webhookserver.endpoints.BigPandaEndpoint;
import com.solnotia.webhookserver.endpoints.CAUimEndpoint;
import com.solnotia.webhookserver.endpoints.CiscoWebexTeamsEndpoint;
import com.solnotia.webhookserver.endpoints.CsvFileEndpoint;
import com.solnotia.webhookserver.endpoints.DatadogEndpoint;
import com.solnotia.webhookserver.endpoints.DynatraceEndpoint;
import com.solnotia.webhookserver.endpoints.ElasticsearchEndpoint;
import com.solnotia.webhookserver.endpoints.Endpoint;
import com.solnotia.webhookserver.endpoints.EndpointEventReturn;
import com.solnotia.webhookserver.endpoints.EndpointProperties;
import com.solnotia.webhookserver.endpoints.GlipEndpoint;
import com.solnotia.webhookserver.endpoints.LogglyEndpoint;
import com.solnotia.webhookserver.endpoints.MattermostEndpoint;
import com.solnotia.webhookserver.endpoints.MoogsoftEndpoint;
import com.solnotia.webhookserver.endpoints.OpsGenieEndpoint;
import com.solnotia.webhookserver.endpoints.SNMPEndpoint;
import com.solnotia.webhookserver.endpoints.ServiceNowEMEndpoint;
import com.solnotia.webhookserver.endpoints.ServiceNowEndpoint;
import com.solnotia.webhookserver.endpoints.SlackEndpoint;
import com.solnotia.webhookserver.endpoints.SplunkCloudEndpoint;
import com.solnotia.webhookserver.endpoints.SplunkEndpoint;
import com.solnotia.webhookserver.endpoints.SplunkInstance;
import com.solnotia.webhookserver.endpoints.TeamsEndpoint;
import com.solnotia.webhookserver.endpoints.VictorOpsEndpoint;
import com.solnotia.webhookserver.endpoints.ZendeskEndpoint;
import com.solnotia.webhookserver.endpoints.ZenossHTTPEndpoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
public class WebhookServerService {

	private final Logger logger;

	/**
	 * Shared SNMP session, created once in the constructor and passed into each SNMP-family task
	 * in sendAlertEvents. It stays null if the UDP transport cannot be opened.
	 */
	private Snmp snmp;

	/**
	 * Preamble placed at the start of each failure email this class sends. It carries the JVM
	 * runtime name so the message identifies the process that failed.
	 */
	private final String emailOverview;

	@Value("${spring.mail.enabled:false}")
	private boolean sendMail;

	@Value("${spring.mail.password:blah}")
	private String mailPass;

	@Value("${serverMonitoring.doLastReceivedWebhookMonitoring:false}")
	private boolean doLastReceivedWebhookMonitoring;

	/**
	 * Minimum gap in seconds between two failure emails. processAlert, the SNMP task and
	 * handleHttpResponse each compare it with the Email object's last-sent time.
	 */
	@Value("${serverMonitoring.emailNotificationCooldown:600}")
	private int webhookNotificationCooldown;

	/**
	 * Bare file name, resolved under tempDir. postInit replaces it with a host- and port-specific
	 * name before the store is first read.
	 */
	private String eventStoreFilePath = "event_store_data.dat";

	/**
	 * Seconds that handleHttpResponse sleeps before each resend of a failed delivery.
	 */
	@Value("${endpoints.transmissionRetry.retryTimeout:300}")
	private int retryTimeout;
	/**
	 * Number of resends handleHttpResponse makes after a failed first delivery. The same count is
	 * also handed to the alerts API endpoint's constructor.
	 */
	@Value("${endpoints.transmissionRetry.numRetries:5}")
	private int numRetries;


	/**
	 * Spring converts a comma-separated property value into this array. The default text "-1"
	 * yields a one-element array holding -1.
	 */
	@Value("${teapi.accountGroupIds:-1}")
	int[] accountGroupIds;


	@Value("${teapi.apiCallBackoffMs:5000}")
	private int apiCallBackoffMs;

	@Value("${teapi.apiMaxRetries:3}")
	private int apiMaxRetries;

	@Value("${teapi.apiSocketConnectTimeoutMs:3000}")
	private int apiSocketConnectTimeoutMs;

	@Value("${teapi.apiSocketReadTimeoutMs:3000}")
	private int apiSocketReadTimeoutMs;

	/**
	 * Turns on the per-agent DNS server name lookup in buildAgentList. That lookup calls through
	 * apiCallbackService and teapi.
	 */
	@Value("${teapi.doDnsServerLookups:false}")
	private boolean doDnsServerLookups;

	@Value("${teapi.doTestMetricDataFetch:false}")
	private boolean doTestMetricDataFetch;

	@Value("${teapi.doTestMetadataFetch:false}")
	private boolean doTestMetadataFetch;

	@Value("${teapi.organizationName:#{null}}")
	private String organizationName;

	/**
	 * Gates the creation of teapi, apiCallbackService and dataAnalyzer in postInit. When this is
	 * false those three fields stay null.
	 */
	@Value("${teapi.doAPICallbacks:false}")
	private boolean doAPICallbacks;

	@Value("${teapi.username:#{null}}")
	private String username;

	@Value("${teapi.apiUrl:https://api.solnotia.com}")
	private String apiUrl;

	@Value("${teapi.apiVersion:v6}")
	private String apiVersion;

	@Value("${teapi.basicAuthToken:#{null}}")
	private String basicAuthToken;

	@Value("${teapi.proxy.enabled:false}")
	private boolean proxyEnabled;

	@Value("${teapi.proxy.address:'127.0.0.1'}")
	private String proxyAddress;

	@Value("${teapi.proxy.port:3128}")
	private int proxyPort;

	@Value("${teapi.proxy.requiresAuth:false}")
	private boolean proxyRequiresAuth;

	@Value("${teapi.proxy.type:http}")
	private String proxyType;

	@Value("${teapi.proxy.credentials.username:#{null}}")
	private String proxyUsername;

	@Value("${teapi.proxy.credentials.password:#{null}}")
	private String proxyPassword;

	@Value("${teapi.retryTimeoutMs:5000}")
	private int retryTimeoutMs;

	@Value("${server.haRole:primary}")
	private String haRole;

	/**
	 * This node's HTTP port. It goes into the event store file name, onto each event as its
	 * received-on port, into the localhost URL for interim triggers, and into the check that tells
	 * this node apart from its peers.
	 */
	@Value("${server.port:8080}")
	private int port;

	/**
	 * Master switch for sendInterimAlertTriggers. While it is false, each scheduled run of that
	 * task does nothing.
	 */
	@Value("${events.interimTriggers.sendInterimTriggers:false}")
	private boolean sendInterimTriggers;

	/**
	 * Age in seconds, counted from an event's timestampSeconds, after which an event that is not
	 * cleared becomes due for an interim trigger.
	 */
	@Value("${events.interimTriggers.eventAgeForInterimTriggerSeconds:600}")
	private int eventAgeForInterimTriggerSeconds;

	/**
	 * Minimum number of seconds between two interim triggers for the same event.
	 */
	@Value("${events.interimTriggers.timeBetweenTriggersSeconds:300}")
	private int timeBetweenTriggersSeconds;

	/**
	 * Path prefix placed right after host and port, both for interim-trigger reposts to this
	 * server and for state-sync queries to peer nodes. It is empty by default.
	 */
	@Value("${endpoints.webhookControllerRequestMappings.baseMapping:}")
	private String baseMapping;

	/**
	 * Created in postInit only when doAPICallbacks is set. It is passed to the DNS server name
	 * lookup.
	 */
	private TEAPI teapi;

	private HelperClass helperClass;

	/**
	 * HTTP client for the localhost reposts and the peer sync queries. postInit creates it in
	 * every case, so the scheduled task that uses it waits for postInitComplete.
	 */
	private Network network;

	private APICallbackService apiCallbackService;

	private DataAnalyzer dataAnalyzer;

	private String eventStatusJSONObjectCacheFile;

	/**
	 * Alert or agent notification ID, as a string, mapped to its latest event. Alerts and the
	 * scheduled tasks change it concurrently; readEventStoreFile replaces it wholesale.
	 */
	private ConcurrentHashMap<String, Event> eventStore;

	// BMC TrueSight auth token, reused across notifications
	private String bmcAuthToken = null;
	/**
	 * Expiry that goes with bmcAuthToken. Both values are passed into each BMC task and then
	 * overwritten from the event that task returns.
	 */
	private String bmcAuthTokenExpiryDate = null;

	/**
	 * Local host name from InetAddress.getLocalHost, or null if that lookup failed. It is used in
	 * the store file name, stamped on events, and compared with peer hosts to skip this node.
	 */
	String hostname;

	InetAddress ip;

	/**
	 * System temp directory, always ending in a slash or backslash, that holds the event store
	 * file.
	 */
	private String tempDir;


	/**
	 * Path segment on which peer nodes are queried for state sync, appended after baseMapping.
	 */
	@Value("${endpoints.webhookControllerRequestMappings.mapping2:hooks}")
	private String mapping2;

	/**
	 * Seconds a cleared event may stay in the store, measured from its lastUpdate, before
	 * removeOldAlertsFromStore drops it.
	 */
	@Value("${events.maxClearedEventAgeSeconds:3600}")
	private int maxClearedEventAgeSeconds;

	/**
	 * Supplies the peer nodes, each a map holding "host" and "port" strings. It is consulted
	 * before an interim trigger is sent.
	 */
	@Autowired
	private AISDeployment aisDeployment;

	@Autowired
	private ServerProperties serverProperties;

	/**
	 * Buffer of raw alert JSON objects waiting for the CSV file endpoint. It is guarded by
	 * synchronized(this) both where alerts are appended and where it is flushed, and the flush
	 * replaces it with a new empty array.
	 */
	JSONArray alertsToCSV;


	WebhookServerService() {

		this.logger = LoggerFactory.getLogger(this.getClass());

		tempDir = System.getProperty("java.io.tmpdir");
		// Adds a trailing separator so that plain string concatenation forms a path, for example
		// "/tmp" becomes "/tmp/". A value that already ends in either kind of slash is left as it
		// is.
		if (!tempDir.endsWith("/") && !tempDir.endsWith("\\")) {
			tempDir = tempDir + "/";
		}

		// configure the Snmp instance
		try {
			// A failure here is only logged, which leaves snmp null for the SNMP tasks.
			this.snmp = new Snmp(new DefaultUdpTransportMapping());
		} catch (IOException e) {
			logger.error("Caught exception while trying to initialize snmp object", e);
		}

		emailOverview = "Alert Integration Service (Webhook Server, process: " +
				ManagementFactory.getRuntimeMXBean().getName() + ") encountered an error during alert notification processing. " +
				"Please contact support@vendor.example for support and provide the technical details shown below.";

		eventStore = new ConcurrentHashMap<>();

		alertsToCSV = new JSONArray();

		// If the host lookup fails, ip and hostname both stay null and only a warning is logged.
		ip = null;
		hostname = null;
		try {
			ip = InetAddress.getLocalHost();
		} catch (Exception e) {
			logger.warn("Unable to determine hostname - no hostname will be sent in sync payload.");
		}

		if (ip != null) {
			hostname = ip.getHostName();
		}

	}

	static void errorTestMethod() throws Exception {
		String test = null;
		test.toString();
	}

	public String getStatus() {
		return "OK";
	}

	/**
	 * Writes a HashMap copy of the store, replacing the file's previous contents, so that
	 * readEventStoreFile can cast the object back to HashMap. Every Event and everything it
	 * references must be Serializable, or writeObject throws NotSerializableException.
	 */
	private void writeEventStoreFile() throws Exception {
		FileOutputStream fos = new FileOutputStream(tempDir + eventStoreFilePath);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(new HashMap<>(eventStore));
		oos.close();
		fos.close();
	}

	/**
	 * Restores the store from the file written by writeEventStoreFile. A missing file, an
	 * unreadable stream or a rejected class throws, and postInit handles that.
	 */
	private void readEventStoreFile() throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(tempDir + eventStoreFilePath);
		ObjectInputStream ois = new ObjectInputStream(fis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Each class named in the stream is checked before it is loaded. A name that
				// isEventStoreClass refuses raises InvalidClassException, which aborts the whole
				// read.
				if (!isEventStoreClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in event store file");
				}
				return super.resolveClass(desc);
			}
		};
		// Replaces the field with a new map instead of merging, so any entries present before this
		// call are dropped. The cast is unchecked, so wrong element types only show up later, when
		// entries are used.
		eventStore = new ConcurrentHashMap<>((HashMap<String, Event>) ois.readObject());
		ois.close();
		fis.close();
	}

	/**
	 * Accepts a serialized class name if, once array markers are stripped, it lies under
	 * java.lang, java.util, java.math, java.time or com.solnotia, or is a single character. For
	 * example, "[Ljava.lang.String;" becomes "java.lang.String" and is accepted, and "[I" becomes
	 * "I" and is accepted.
	 */
	private static boolean isEventStoreClass(String name) {
		String n = name;
		// Drops one leading "[" for each array dimension, so "[[J" becomes "J".
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		// A single remaining character is accepted at once. For array descriptors this character
		// is the primitive element code.
		if (n.length() == 1) {
			return true;
		}
		// Unwraps an object-array element descriptor, so "Lcom.solnotia.util.Event;" becomes
		// "com.solnotia.util.Event".
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("java.math.")
				|| n.startsWith("java.time.") || n.startsWith("com.solnotia.");
	}

	/**
	 * Set at the end of postInit. The interim-trigger task and returnEventData wait for it before
	 * touching the store.
	 */
	boolean postInitComplete = false;

	@PostConstruct
	public void postInit() {

		logger.info("WebhookServerService init => performing post-init tasks.");

		if (doAPICallbacks) {
			logger.info("API contact enabled.");
			teapi = new TEAPI(username, basicAuthToken, apiVersion, proxyEnabled, proxyRequiresAuth, proxyType, apiCallBackoffMs,
					apiSocketConnectTimeoutMs, apiSocketReadTimeoutMs, apiMaxRetries, proxyAddress, proxyPort, proxyUsername, proxyPassword, apiUrl);
			apiCallbackService = new APICallbackService();
			dataAnalyzer = new DataAnalyzer();
		} else {
			logger.info("API contact disabled.");
		}
		network = new Network();

		// The name depends on injected values and is therefore built here rather than in the
		// constructor. For example, host "node1" on port 8080 gives
		// "node1-8080_event_store_data.dat". A null hostname becomes the text "null" in the name.
		eventStoreFilePath = hostname + "-" + port + "_event_store_data.dat";

		logger.info("Port: " + port);

		// load the event store from disk, creating the file if it can't be read
		try {
			// If the read fails for any reason, the current store (empty at startup) is written
			// out, so a usable file exists for the next start. A failed write is only logged.
			readEventStoreFile();
		} catch (Exception e) {
			logger.warn("Could not read event store from file at startup, attempting to create.");
			try {
				writeEventStoreFile();
			} catch (Exception ex) {
				logger.warn("Could not write event store file:", ex);
			}

		}

		postInitComplete = true;
	}

	/**
	 * Builds an Event from one of two payload shapes: "alert", which carries the full test-alert
	 * data, or "browserSessionAlert". Any field fetched with getString or getInt that is missing
	 * throws JSONException, which processAlert's catch handles.
	 */
	private Event buildEventAndTestAlert(JSONObject eventJson) {
		Event event = null;
		if (eventJson.has("alert")) {
			JSONObject alertJsonObj = eventJson.getJSONObject("alert");
			String startMetrics = null;
			// optJSONArray returns null when "agents" is absent, which leaves startMetrics null.
			// For example, two agents whose metricsAtStart values are "a" and "b" give
			// startMetrics "a,b".
			JSONArray agentJSONArray = alertJsonObj.optJSONArray("agents");
			ArrayList<String> agentArrayList = new ArrayList<>();
			if (agentJSONArray != null) {
				for (int i = 0; i < agentJSONArray.length(); i++) {
					agentArrayList.add(agentJSONArray.getJSONObject(i).getString("metricsAtStart"));
				}
				startMetrics = String.join(",", agentArrayList);
			}

			// Build Event
			Alert alert = new Alert(alertJsonObj.getInt("ruleId"),
					alertJsonObj.get("alertId").toString(),
					alertJsonObj.getInt("testId"),
					alertJsonObj.getString("testName"),
					alertJsonObj.getString("ruleExpression"),
					alertJsonObj.getString("dateStart"),
					alertJsonObj.getInt("violationCount"),
					alertJsonObj.getString("ruleName"),
					alertJsonObj.getString("type"),
					alertJsonObj.getString("permalink"),
					startMetrics,
					"PendingMessage"
			);

			// add emailMessage to alert
			if (alertJsonObj.has("emailMessage")) {
				// The email message falls back to "N/A" when the payload has none.
				alert.setEmailMessage(alertJsonObj.getString("emailMessage"));
			} else {
				alert.setEmailMessage("N/A");
			}

			if (alertJsonObj.has("description")) alert.setDescription(alertJsonObj.getString("description"));
			if (alertJsonObj.has("url")) alert.setUrl(alertJsonObj.getString("url"));
			if (alertJsonObj.has("server")) alert.setServer(alertJsonObj.getString("server"));
			if (alertJsonObj.has("metadata")) alert.setMetadataStr(alertJsonObj.getJSONObject("metadata").toString());

			// Build Event Obj
			event = new Event(eventJson.getString("eventType"),
					String.valueOf(eventJson.getJSONObject("alert").get("alertId")), alert);

			// Stamps this node's host and port on the event. returnEventData reports these as
			// "receivedBy".
			event.setReceivedOnHost(hostname);
			event.setReceivedOnPort(port);

			// An absent accountGroupId is stored as -1. The same -1 is passed to the list builders
			// below.
			if (eventJson.has("accountGroupId")) {
				event.setAccountGroupId(eventJson.getInt("accountGroupId"));
			} else {
				event.setAccountGroupId(-1);
			}

			// Keeps the raw alert JSON on the Alert, next to the parsed fields.
			alert.setAlertPayloadStr(alertJsonObj.toString());

			if (alertJsonObj.has("dateEnd")) alert.setDateEnd(alertJsonObj.getString("dateEnd"));
			if (alertJsonObj.has("active")) alert.setActive(alertJsonObj.getInt("active"));

			event.setAlert(alert);

			// BGP and Endpoint alerts don't have the same "agents" field as network alerts
			if ((alertJsonObj.getString("type").equalsIgnoreCase("BGP")) ||
					(alertJsonObj.getString("type").contains("Endpoint"))) {
				// BGP alerts get monitor entries and Endpoint types get endpoint agents. All other
				// types fall through to the network-style agent list in the else branch.
				if (alertJsonObj.getString("type").equals("BGP")) {
					List<BGPMonitor> bgpMonitorList = buildMonitorList(alertJsonObj);
					alert.setBgpMonitorList(bgpMonitorList);
				} else if (alertJsonObj.getString("type").contains("Endpoint")) {
					List<EndpointAgent> endpointAgentList = null;
					if (eventJson.has("accountGroupId")) {
						endpointAgentList = buildEndpointAgentList(alertJsonObj, eventJson.getInt("accountGroupId"));
					} else {
						endpointAgentList = buildEndpointAgentList(alertJsonObj, -1);
					}
					alert.setEndpointAgentList(endpointAgentList);
				}
			} else {
				List<Agent> agentList = null;
				if (eventJson.has("accountGroupId")) {
					agentList = buildAgentList(alertJsonObj, eventJson.getInt("accountGroupId"), event.getEventType());
				} else {
					agentList = buildAgentList(alertJsonObj, -1, event.getEventType());
				}
				alert.setAgentList(agentList);
			}
			if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
				eventJson.put("eventType", "ALERT_NOTIFICATION_CLEAR");
			} else if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
				eventJson.put("eventType", "ALERT_NOTIFICATION_TRIGGER");
			}
			// The whole incoming JSON is kept as the event payload. The interim-trigger task later
			// reposts it, and returnEventData returns it.
			event.setPayloadStr(eventJson.toString());
		} else if (eventJson.has("browserSessionAlert")) {
			// Browser session payloads build a smaller Alert with a fixed type. This branch sets
			// no agent list, no receiving host or port, and no account group.
			JSONObject alertJsonObj = eventJson.getJSONObject("browserSessionAlert");

			// Build Event
			Alert alert = new Alert(alertJsonObj.getInt("ruleRefId"),
					alertJsonObj.getString("dateStart"),
					alertJsonObj.getString("link"),
					alertJsonObj.get("alertId").toString(),
					alertJsonObj.getString("ruleExpression"),
					alertJsonObj.getInt("ruleId"),
					alertJsonObj.getInt("ruleAid"),
					"Endpoint Browser Session");

			// Build Event Obj
			event = new Event(eventJson.getString("eventType"),
					String.valueOf(eventJson.getJSONObject("browserSessionAlert").get("alertId")), alert);
			event.setPayloadStr(eventJson.toString());
		}
		// Returns null for any other payload shape. processAlert calls this method only after
		// finding one of the two keys.
		return event;
	}

	/**
	 * Builds an Event for an agent alert from the "agentAlert" object. Optional fields default to
	 * "n/a", to -1 for the id, or to 1 for active. ruleId and ruleName must be present.
	 */
	private Event buildEventAndAgentAlert(JSONObject eventJson) {
		JSONObject agentAlertJsonObj = eventJson.getJSONObject("agentAlert");
		byte[] ruleExpressionBytes = agentAlertJsonObj.getString("ruleExpression").getBytes();
		String ruleExpression = new String(ruleExpressionBytes, StandardCharsets.UTF_8);

		// This local variable hides the field of the same name. It holds the agent's host, while
		// this.hostname further down is the receiving node.
		String hostname = null;
		String name = null;
		String ipAddress = null;
		// The display name comes from "name", then from "agentName", then falls back to "n/a".
		if (agentAlertJsonObj.has("name")) {
			name = agentAlertJsonObj.getString("name");
		} else if (agentAlertJsonObj.has("agentName")) {
			name = agentAlertJsonObj.getString("agentName");
		} else {
			name = "n/a";
		}

		if (agentAlertJsonObj.has("hostname")) {
			hostname = agentAlertJsonObj.getString("hostname");
		}

		if (hostname == null) {
			hostname = "n/a";
		}

		if (agentAlertJsonObj.has("ipAddress")) {
			ipAddress = agentAlertJsonObj.getString("ipAddress");
		}

		if (ipAddress == null) {
			ipAddress = "n/a";
		}

		int id;
		// The numeric id is taken from "agentId", then from "memberId", and is -1 when neither is
		// present.
		if (agentAlertJsonObj.has("agentId")) {
			id = agentAlertJsonObj.getInt("agentId");
		} else if (agentAlertJsonObj.has("memberId")) {
			id = agentAlertJsonObj.getInt("memberId");
		} else {
			id = -1;
		}

		String agentNotificationId = "";
		// Both branches produce the text form of alertId, so a numeric id such as 42 becomes "42".
		// If alertId is absent, get throws JSONException.
		if ((agentAlertJsonObj.has("alertId")) && (agentAlertJsonObj.get("alertId") instanceof String)) {
			agentNotificationId = agentAlertJsonObj.get("alertId").toString();
		} else {
			agentNotificationId = String.valueOf(agentAlertJsonObj.get("alertId").toString());
		}

		// An agent alert counts as active unless the payload says otherwise.
		int active = 1;
		if (agentAlertJsonObj.has("active")) {
			active = agentAlertJsonObj.getInt("active");
		}

		String metricsAtStart = "n/a";
		if (agentAlertJsonObj.has("metricsAtStart")) {
			metricsAtStart = agentAlertJsonObj.getString("metricsAtStart");
		}

		String dateStart = "n/a";
		// The zoned start date wins over the plain one when both are present.
		if (agentAlertJsonObj.has("dateStartZoned")) {
			dateStart = agentAlertJsonObj.getString("dateStartZoned");
		} else if (agentAlertJsonObj.has("dateStart")) {
			dateStart = agentAlertJsonObj.getString("dateStart");
		}


		AgentAlert agentAlert = new AgentAlert(agentAlertJsonObj.getInt("ruleId"),
				agentNotificationId,
				id,
				hostname,
				name,
				ipAddress,
				active,
				ruleExpression,
				agentAlertJsonObj.getString("ruleName"),
				dateStart,
				metricsAtStart,
				agentAlertJsonObj.toString()
		);

		Event event = new Event(eventJson.getString("eventType"), agentNotificationId, agentAlert);
		event.setPayloadStr(eventJson.toString());
		// this.hostname is used here to refer to the field, because the local hostname above holds
		// the agent's host.
		event.setReceivedOnHost(this.hostname);
		event.setReceivedOnPort(port);
		return event;
	}

	/**
	 * Turns each entry of the alert's "agents" array into an Agent. Missing optional fields are
	 * left unset. Each agent's active flag follows the event type: true only for
	 * ALERT_NOTIFICATION_TRIGGER.
	 */
	private List<Agent> buildAgentList(JSONObject alertJsonObj, int accountGroupId, String eventType) {
		List<Agent> agentList = new ArrayList<Agent>();
		// A missing "agents" key makes get throw JSONException, and a value that is not an array
		// fails the cast.
		JSONArray agentsJsonArr = (JSONArray) alertJsonObj.get("agents");
		for (int i = 0; i < agentsJsonArr.length(); i++) {
			JSONObject agentObj = agentsJsonArr.getJSONObject(i);

			String locationName = null;
			if (agentObj.has("locationName")) {
				locationName = agentObj.getString("locationName");
			}

			Agent agent;
			// Browser session agents carry only a name. Every other type requires agentId,
			// dateStart, metricsAtStart, agentName and permalink.
			if (!(alertJsonObj.getString("type").equals("Endpoint Browser Session"))) {

				agent = new Agent(agentObj.getInt("agentId"),
						agentObj.getString("dateStart"),
						agentObj.getString("metricsAtStart"),
						agentObj.getString("agentName"),
						locationName,
						agentObj.getString("permalink")
				);


			} else {
				agent = new Agent(agentObj.getString("name"));
			}

			// on clear, agents may also carry "dateEnd" and "metricsAtEnd" fields
			if (agentObj.has("dateEnd")) {
				agent.setDateEnd(agentObj.getString("dateEnd"));
			}
			if (agentObj.has("metricsAtEnd")) {
				agent.setMetricsAtEnd(agentObj.getString("metricsAtEnd"));
			}
			if (agentObj.has("agentType")) {
				agent.setAgentType(agentObj.getString("agentType"));
			}
			if (agentObj.has("hostname")) {
				agent.setHostname(agentObj.getString("hostname"));
			}

			// Looks up the DNS server name only for the two DNS server type spellings, when the
			// agent has a serverId and lookups are enabled. The lookup uses apiCallbackService and
			// teapi, which postInit creates only when doAPICallbacks is set. A failed or null
			// lookup leaves the name unset.
			if (((alertJsonObj.getString("type").equals("DNS Server")) || (alertJsonObj.getString("type").equals("dns-server"))) && (agentObj.has("serverId")) && doDnsServerLookups) {
				String dnsServerName = null;
				try {
					dnsServerName = apiCallbackService.getDNSServerNameFromServerId(alertJsonObj.getInt("testId"),
							agentObj.getInt("serverId"), teapi, accountGroupId);
				} catch (Exception e) {
					logger.warn("Exception raised while trying to get DNS server name", e);
				}
				if (dnsServerName != null) {
					agent.setDnsServerName(dnsServerName);
				}
			}

			// Any event type other than a test-alert trigger, clears included, marks the agent
			// inactive.
			if (eventType.equals("ALERT_NOTIFICATION_TRIGGER")) {
				agent.setActive(true);
			} else {
				agent.setActive(false);
			}

			agentList.add(agent);
		}

		return agentList;
	}


	/**
	 * Same walk over "agents" as buildAgentList, but it builds EndpointAgent objects. Here agentId
	 * is read as a string and active as an int taken from each agent entry, not from the event
	 * type.
	 */
	private List<EndpointAgent> buildEndpointAgentList(JSONObject alertJsonObj, int accountGroupId) {
		List<EndpointAgent> agentList = new ArrayList<EndpointAgent>();
		JSONArray agentsJsonArr = (JSONArray) alertJsonObj.get("agents");
		for (int i = 0; i < agentsJsonArr.length(); i++) {
			JSONObject agentObj = agentsJsonArr.getJSONObject(i);
			EndpointAgent agent;
			if (!(alertJsonObj.getString("type").equals("Endpoint Browser Session"))) {
				// getString("agentId") throws when the id is sent as a JSON number.
				agent = new EndpointAgent(agentObj.getString("agentId"),
						agentObj.getString("dateStart"),
						agentObj.getInt("active"),
						agentObj.getString("agentName"),
						agentObj.getString("permalink"),
						agentObj.getString("metricsAtStart")
				);
			} else {
				agent = new EndpointAgent(agentObj.getString("agentName"));
			}
			if (agentObj.has("metricsAtEnd")) {
				agent.setMetricsAtEnd(agentObj.getString("metricsAtEnd"));
			}
			agentList.add(agent);
		}
		return agentList;
	}


	/**
	 * Turns the alert's "monitors" array into BGPMonitor objects. "network" is optional and
	 * defaults to "n/a"; every other constructor field is required.
	 */
	private List<BGPMonitor> buildMonitorList(JSONObject alertJsonObj) {
		List<BGPMonitor> monitorList = new ArrayList<BGPMonitor>();
		JSONArray monitorsJsonArr = (JSONArray) alertJsonObj.get("monitors");
		for (int i = 0; i < monitorsJsonArr.length(); i++) {
			JSONObject monitorObj = monitorsJsonArr.getJSONObject(i);
			BGPMonitor bgpMonitor = new BGPMonitor(
					monitorObj.getInt("monitorId"),
					monitorObj.getString("dateStart"),
					monitorObj.getString("monitorName"),
					monitorObj.optString("network", "n/a"),
					monitorObj.getString("prefix"),
					monitorObj.getString("permalink"),
					monitorObj.getString("metricsAtStart")
			);
			if (monitorObj.has("metricsAtEnd")) {
				bgpMonitor.setMetricsAtEnd(monitorObj.getString("metricsAtEnd"));
			}
			// The active flag is set only when the payload has the key: 1 means true, and any
			// other number means false.
			if (monitorObj.has("active")) {
				if (monitorObj.getInt("active") == 1) {
					bgpMonitor.setActive(true);
				} else {
					bgpMonitor.setActive(false);
				}
			}
			monitorList.add(bgpMonitor);
		}
		return monitorList;
	}

	/**
	 * These helpers wrap the ConcurrentHashMap directly. Each single call is atomic, but a check
	 * with existsInEventStore followed by an add or replace is two steps, so processing for the
	 * same id on other threads can fall between them.
	 */
	private void addToEventStore(String eventId, Event event) {
		eventStore.put(String.valueOf(eventId), event);
	}

	private void removeFromEventStore(String eventId) {
		eventStore.remove(eventId);
	}

	private Event getFromEventStore(String eventId) {
		return eventStore.get(eventId);
	}

	private int getEventStoreSize() {
		return eventStore.size();
	}

	private boolean existsInEventStore(String eventId) {
		return eventStore.containsKey(eventId);
	}

	/**
	 * Entry point for one alert webhook. It runs asynchronously, so the caller does not wait. It
	 * builds or updates the Event for the id, sends it through sendAlertEvents, records it in the
	 * store, and rewrites the store file. Any exception is logged and reported by email under the
	 * cooldown rule, and is never passed back to the caller.
	 */
	@Async
	public void processAlert(String eventType, JSONObject eventJson, Endpoint endpoint, Email email,
	                         APICallbackService apiCallbackService, String requestEndpoint) {

		try {

			Event event = null;
			String alertId = "";
			// The id is read from whichever of the three payload shapes is found first, in this
			// order. If none is present it stays "".
			if ((eventJson.has("alert")) && (eventJson.getJSONObject("alert").has("alertId"))) {
				alertId = eventJson.getJSONObject("alert").get("alertId").toString();
			} else if (eventJson.has("browserSessionAlert")) {
				alertId = eventJson.getJSONObject("browserSessionAlert").get("alertId").toString();
			} else if (eventJson.has("outageAlert")) {
				alertId = eventJson.getJSONObject("outageAlert").get("alertId").toString();
			}
			String agentNotificationId = "";
			switch (eventType) {
				case "ALERT_NOTIFICATION_TRIGGER":
				case "ALERT_NOTIFICATION_CLEAR":
					// A trigger for an unknown id builds a fresh Event, while a repeated trigger
					// reuses the stored object and updates it in place.
					if (eventType.equals("ALERT_NOTIFICATION_TRIGGER")) {
						if ((((eventJson.has("alert")) && !existsInEventStore(String.valueOf(eventJson.getJSONObject("alert").get("alertId"))))) ||
								(((eventJson.has("browserSessionAlert")) && !(existsInEventStore(String.valueOf(alertId)))))) {

							// Creating new event from API payload
							event = buildEventAndTestAlert(eventJson);
							// timestampSeconds is set only when the Event is first built. The
							// interim-trigger task measures an event's age from it, so a repeated
							// trigger does not restart that clock.
							event.setTimestampSeconds((int) (System.currentTimeMillis() / 1000));
						} else {
							event = eventStore.get(String.valueOf(alertId));
						}

						event.setEventType("ALERT_NOTIFICATION_TRIGGER");
						event.setRequestEndpoint(requestEndpoint);
						// createdOn and lastUpdate are reset on every trigger, including a
						// repeated one.
						event.setCreatedOn(System.currentTimeMillis() / 1000);
						event.setLastUpdate(System.currentTimeMillis() / 1000);
						event.setCurrentState("Triggered");

					} else if (eventType.equals("ALERT_NOTIFICATION_CLEAR")) {
						// A clear for an id that is not in the store is still processed, using an
						// Event built from the clear payload itself, so downstream services
						// receive it.
						if ((((eventJson.has("alert")) && !existsInEventStore(String.valueOf(eventJson.getJSONObject("alert").get("alertId"))))) ||
								(((eventJson.has("browserSessionAlert")) && !(existsInEventStore(String.valueOf(alertId)))))) {
							logger.warn("Received Clear for Alert ID " + alertId + ", but no entry found in store.");
							event = buildEventAndTestAlert(eventJson);
							event.setCreatedOn(System.currentTimeMillis() / 1000);
						} else {
							event = getFromEventStore(String.valueOf(alertId));
						}

						event.setLastUpdate(System.currentTimeMillis() / 1000);
						event.setCurrentState("Cleared");
						event.setPayloadStr(eventJson.toString());
						event.setEventType("ALERT_NOTIFICATION_CLEAR");
						JSONObject alertJsonObj;
						// The browser session payload is given a type here so that the type check
						// below routes it to the endpoint agent list. buildEndpointAgentList then
						// reads only agentName for it.
						if (eventJson.has("browserSessionAlert")) {
							alertJsonObj = eventJson.getJSONObject("browserSessionAlert");
							alertJsonObj.put("type", "Endpoint Browser Session");
						} else {
							alertJsonObj = eventJson.getJSONObject("alert");
						}
						Alert alert = event.getAlert();

						// BGP and Endpoint alerts don't have the same "agents" field as network alerts
						if (!(alertJsonObj.getString("type").equalsIgnoreCase("BGP"))) {
							// On a clear, the agent lists are rebuilt from the clear payload,
							// because it may carry end times and end metrics that the stored
							// trigger lacks.
							if (alertJsonObj.getString("type").contains("Endpoint")) {
								List<EndpointAgent> endpointAgentList = buildEndpointAgentList(alertJsonObj, event.getAccountGroupId());
								alert.setEndpointAgentList(endpointAgentList);
							} else {
								List<Agent> agentList = buildAgentList(alertJsonObj, event.getAccountGroupId(), eventType);
								alert.setAgentList(agentList);
							}
						} else if (alertJsonObj.has("monitors")) {
							// For BGP, the monitors are rebuilt only when the clear payload
							// includes them. Otherwise the stored list is kept.
							alert.setBgpMonitorList(buildMonitorList(alertJsonObj));
						}

						alert.setAlertPayloadStr(alertJsonObj.toString());
						if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
							// if alert clear, there is also a "dateEnd" field
							if (alertJsonObj.has("dateEnd")) {
								alert.setDateEnd(alertJsonObj.getString("dateEnd"));
							}
						}

						event.setAlert(alert);
					}

					// Milliseconds, unlike createdOn, lastUpdate and timestampSeconds, which are
					// in seconds.
					event.setTimestamp(System.currentTimeMillis());

					//Depending on which endpoint(s) are configured, send alert
					event = sendAlertEvents(event, endpoint, email, this.snmp, requestEndpoint);

					// buffer the alert for the CSV file endpoint, when one is configured
					if (eventJson.has("alert") && endpoint.getServices().stream().anyMatch(service -> "csv".equals(service.getName()))) {
						// Takes the same lock as the CSV flush task. That task was already started
						// inside sendAlertEvents, so whether this alert is in its flush depends on
						// which thread gets the lock first.
						synchronized (this) {
							alertsToCSV.put(eventJson.getJSONObject("alert"));
						}
					}

					// New ids are added. Known ids are replaced and have their lastUpdate
					// refreshed; a retransmitted payload only changes the log message.
					if (!existsInEventStore(String.valueOf(alertId))) {
						addToEventStore(String.valueOf(alertId), event);
						logger.debug("Adding event " + alertId + " (type: " + event.getEventType() + ") to event store. Number of events: " + getEventStoreSize());
					} else {
						event.setLastUpdate(System.currentTimeMillis() / 1000);
						eventStore.replace(String.valueOf(alertId), event);
						if ((eventJson.has("retransmit")) && (eventJson.getInt("retransmit") == 1)) {
							logger.debug("Updating RETRANSMITTED event " + alertId + " in event store.");
						} else {
							logger.debug("Updating event " + alertId + "(type: " + event.getEventType() + ")  in event store.");
						}
					}
					break;
				case "AGENT_ALERT_NOTIFICATION_TRIGGER":
				case "AGENT_ALERT_NOTIFICATION_CLEAR":
					if (eventType.equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
						// Each agent trigger builds a new Event from its payload, even when the id
						// is already stored. The new object then replaces the stored one further
						// down.
						event = buildEventAndAgentAlert(eventJson);
						agentNotificationId = event.getAgentAlert().getAgentNotificationId();
						// The timestamp is set only when the id is not yet stored.
						if (!existsInEventStore(agentNotificationId)) {
							event.setTimestampSeconds((int) (System.currentTimeMillis() / 1000));
						}

						event.setCreatedOn(System.currentTimeMillis() / 1000);
						event.setLastUpdate(System.currentTimeMillis() / 1000);
						event.setCurrentState("Triggered");

					} else if (eventType.equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
						// The id is read the same way as in buildEventAndAgentAlert, so a stored
						// trigger and its clear use the same key.
						JSONObject agentAlertJsonObj = eventJson.getJSONObject("agentAlert");
						if ((agentAlertJsonObj.has("alertId")) && (agentAlertJsonObj.get("alertId") instanceof String)) {
							agentNotificationId = agentAlertJsonObj.get("alertId").toString();
						} else {
							agentNotificationId = String.valueOf(agentAlertJsonObj.get("alertId"));
						}

						// A clear for an unknown agent alert is built from the clear payload and
						// still sent. It is not added to the store.
						if (!existsInEventStore(agentNotificationId)) {
							logger.warn("Received Clear for Agent Alert ID " + agentNotificationId + ", but no entry found in store.");
							event = buildEventAndAgentAlert(eventJson);
						} else {
							event = getFromEventStore(agentNotificationId);
						}
						event.setPayloadStr(eventJson.toString());

						AgentAlert agentAlert = event.getAgentAlert();

						// The end date prefers "dateEndZoned", then "dateEnd", and otherwise is
						// "n/a".
						String dateEnd = "n/a";
						if (agentAlertJsonObj.has("dateEndZoned")) {
							dateEnd = agentAlertJsonObj.getString("dateEndZoned");
						} else if (agentAlertJsonObj.has("dateEnd")) {
							dateEnd = agentAlertJsonObj.getString("dateEnd");
						}

						agentAlert.setDateEnd(dateEnd);
						if (agentAlertJsonObj.has("metricsAtEnd")) {
							agentAlert.setMetricsAtEnd(agentAlertJsonObj.getString("metricsAtEnd"));
						} else {
							agentAlert.setMetricsAtEnd("n/a");
						}

						event.setEventType(eventType);
						event.setAgentAlert(agentAlert);
						event.setRequestEndpoint(requestEndpoint);
						event.setTimestamp(System.currentTimeMillis());
						event.setLastUpdate(System.currentTimeMillis() / 1000);
						event.setCurrentState("Cleared");
					}

					event = sendAlertEvents(event, endpoint, email, this.snmp, requestEndpoint);

					// Only agent triggers are stored inside the switch. Agent clears are handled
					// by the replace after the switch.
					if (eventType.equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
						if (!existsInEventStore(agentNotificationId)) {
							logger.debug("Adding agent alert event " + agentNotificationId + " to event store. Number of events: " + getEventStoreSize());
							addToEventStore(agentNotificationId, event);
						} else {
							logger.debug("Updating agent alert event " + agentNotificationId + " in event store.");
							eventStore.replace(agentNotificationId, event);
							event.setLastUpdate(System.currentTimeMillis() / 1000);
						}
					}
			}

			// Records the cleared state, so removeOldAlertsFromStore can age the event out and
			// peers see "Cleared" in the sync data.
			if (eventType.equals("ALERT_NOTIFICATION_CLEAR")) {
				eventStore.replace(String.valueOf(alertId), event);
				logger.debug("Updating test alert event " + alertId + " as cleared in event store. Number of events: " + getEventStoreSize());
			} else if (eventType.equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {

				// Both branches do the same thing. replace only affects keys that are already
				// present, so an agent clear whose id was never stored is sent downstream but
				// never kept.
				if (eventJson.getJSONObject("agentAlert").get("alertId") instanceof String) {
					logger.debug("Updating event " + eventJson.getJSONObject("agentAlert").get("alertId").toString() + " in object store. Number of events: " + getEventStoreSize());
					eventStore.replace(String.valueOf(eventJson.getJSONObject("agentAlert").get("alertId")), event);
				} else {
					logger.debug("Updating event " + eventJson.getJSONObject("agentAlert").get("alertId").toString() + " in object store. Number of events: " + getEventStoreSize());
					eventStore.replace(String.valueOf(eventJson.getJSONObject("agentAlert").get("alertId")), event);
				}
			}


			// The store is written after every processed alert, so a restart can reload the latest
			// states. A failed write is only logged.
			try {
				writeEventStoreFile();
			} catch (Exception e) {
				logger.warn("Could not write event store to file: ", e);
			}


		} catch (Exception e) {
			// Failure email follows the cooldown rule. For example, with a cooldown of 600 and a
			// last send at time 1000, an error at 1500 gives 500, which is not above 600, so
			// nothing is sent. At 1601 an email goes out if sendMail is set.
			logger.error("Exception raised during event processing: ", e);
			long timeNow = System.currentTimeMillis() / 1000;
			// A last-sent time of -1 counts as never sent, and that branch sends at once.
			if ((email != null) && email.getLastTimeSent() != -1) {
				if (((timeNow - email.getLastTimeSent()) > webhookNotificationCooldown) && (sendMail)) {
					email.sendExceptionEmail(this.emailOverview, e, this.logger);
					email.setLastTimeSent(timeNow);
				} else {
					logger.info("Email sent within the last " + webhookNotificationCooldown + " seconds; will not send email.");
				}
			} else if (email != null) {
				email.sendExceptionEmail(this.emailOverview, e, this.logger);
				email.setLastTimeSent(timeNow);
			}
		}
	}

	// iterate through Configured Endpoints and Send to Those
	private Event sendAlertEvents(Event event, Endpoint endpoint, Email email, Snmp snmp, String requestEndpoint) throws Exception {
		// The lambdas need a variable that is effectively final, and event is reassigned below. As
		// a result, every task sends the event exactly as it was passed in.
		Event e = event;
		// A new cached pool is created for each call, so the tasks for one alert run in parallel
		// on their own threads.
		ExecutorService es = Executors.newCachedThreadPool();
		// An event with neither an Alert nor an AgentAlert starts no tasks and is returned
		// unchanged.
		if ((event.getAlert() != null) || (event.getAgentAlert() != null)) {
			// Services are dispatched in configuration order. An unknown name only logs a warning.
			for (EndpointProperties service : endpoint.getServices()) {
				switch (service.getName()) {

					case "csv":
						es.execute(() -> {
							// The buffer is flushed only once it holds at least the configured
							// number of alerts. After the write it starts over empty. Example:
							// with a max store size of 100, nothing is written until the 100th
							// buffered alert.
							// Alerts are not buffered while the buffer is written and reset.
							synchronized (this) {
								if (alertsToCSV.length() >= service.getCsvFileMaxStoreSize()) {
									CsvFileEndpoint s = new CsvFileEndpoint(service.getCsvFileOutputDirectory(), service.getCsvFileMaxNumberOfFilesOnDisk());
									s.writeAlertDataToFile(alertsToCSV);
									alertsToCSV = new JSONArray(new ArrayList());
								}
							}
						});
						break;

					case "datadog":
						// The execute cases send e without waiting for it. Exceptions thrown in
						// these tasks stay in the pool threads and never reach processAlert's
						// catch. Because handleHttpResponse retries, one task can stay busy for up
						// to numRetries times retryTimeout seconds.
						es.execute(() -> {
							DatadogEndpoint s = new DatadogEndpoint(service.getDdWebhookUrl());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "loggly":
						es.execute(() -> {
							LogglyEndpoint s = new LogglyEndpoint(service.getLogglyWebhookUrl());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "slack":
						es.execute(() -> {
							SlackEndpoint s = new SlackEndpoint(service.getSlackWebhookUrl(), service.getSlackChannel());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "mattermost":
						es.execute(() -> {
							MattermostEndpoint s = new MattermostEndpoint(service.getMattermostWebhookUrl(),
									service.getMattermostChannel());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "moogsoft":
						es.execute(() -> {
							MoogsoftEndpoint s = new MoogsoftEndpoint(service.getMoogsoftWebhookUrl(),
									service.getMoogsoftUsername(),
									service.getMoogsoftPassword(),
									service.getMoogsoftAlertRulenameRegex(),
									service.getMoogsoftAlertRuleFields(),
									service.getMoogsoftManager());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "splunk":
						es.execute(() -> {
							// The configured instances are sent to one after another inside a
							// single task, and each gets its own retry cycle.
							if (service.getSplunkInstances() != null) {
								List<SplunkInstance> splunkInstanceConfig = service.getSplunkInstances();
								for (SplunkInstance m : splunkInstanceConfig) {
									SplunkEndpoint s = new SplunkEndpoint(m.getUrl(), m.getToken(), m.isTrustAllCerts(), service.getParseDescriptionData());
									ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
									handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
								}
							}
						});
						break;

					case "splunkcloud":
						es.execute(() -> {
							SplunkCloudEndpoint s = new SplunkCloudEndpoint(service.getSplunkCloudWebhookUrl(), service.getSplunkCloudHecToken(), service.getTrustAllCertsSplunkCloud());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "opsgenie":
						es.execute(() -> {
							OpsGenieEndpoint s = new OpsGenieEndpoint(service.getOpsGenieAlertEndpointUrl(), service.getOpsGenieKey(), service.getOpsGenieAlertActions(), service.getOpsGenieOwner());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "msteams":
						es.execute(() -> {
							TeamsEndpoint s = new TeamsEndpoint(service.getMsTeamsWebhookUrl());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "webexteams":
						es.execute(() -> {
							CiscoWebexTeamsEndpoint s = new CiscoWebexTeamsEndpoint(service.getWebexTeamsUrl());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "bigpanda":
						es.execute(() -> {
							BigPandaEndpoint s = new BigPandaEndpoint(service.getBigPandaWebhookUrl(), service.getBigPandaBearerAuth(), service.getBigPandaAppKey());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "cauim":
						es.execute(() -> {
							CAUimEndpoint s = new CAUimEndpoint(service);
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "glip":
						es.execute(() -> {
							GlipEndpoint s = new GlipEndpoint(service.getGlipWebhookUrl());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "victorops":
						es.execute(() -> {
							VictorOpsEndpoint s = new VictorOpsEndpoint(service.getVoWebhookURL());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "hpopenview":
					case "solarwinds":
					case "bmcremedy":
					case "spectrumsnmp":
					case "netcool":
					case "snmp":
						es.execute(() -> {
							// The task is skipped with a warning when neither trap sinks nor
							// routing configurations are set. Otherwise it uses the shared snmp
							// session built in the constructor.
							if ((service.getSnmpTrapSinks() == null) && (service.getSnmpMessageRoutingConfigurations() == null)) {
								logger.warn("No SNMP trap destination info found in config. " +
										"Check application.yaml and modify if necessary.");
							} else {
								SNMPEndpoint s = new SNMPEndpoint(service.getSnmpVersion(), service.getSnmpV2CCommunity_ro(), service.getSnmpTrapSinks(), snmp,
										service.getSnmpV3SecurityName(), service.getSnmpV3AuthProtocol(), service.getSnmpV3AuthPassword(), service.getSnmpV3PrivProtocol(),
										service.getSnmpV3PrivPassword(), service.getSnmpMessageRoutingConfigurations(), service.getSnmpUseRequestEndpointForSeverity(),
										service.getSnmpEATriggerSeverity(), service.getSnmpEAClearSeverity(), service.getSnmpTestTriggerSeverity(),
										service.getSnmpTestClearSeverity(), requestEndpoint, service.getSnmpDefaultValueForEmptyField());
								try {
									s.sendSNMPNotification(e);
								} catch (IOException ioe) {
									logger.warn("Exception raised while attempting to send SNMP trap to platform: ", ioe);
									long timeNow = System.currentTimeMillis() / 1000;
									// A failed trap send emails only when mail is enabled and the
									// cooldown has passed. A last-sent time of -1 makes the
									// difference large, so that check passes.
									if ((sendMail) && ((timeNow - email.getLastTimeSent()) > webhookNotificationCooldown)) {
										email.sendExceptionEmail(this.emailOverview, ioe, this.logger);
										email.setLastTimeSent(timeNow);
									}
								}
							}
						});
						break;

					case "dynatrace":
						// The four submit cases return an EndpointEventReturn whose event may
						// carry values that the service set, so the loop waits for each of them in
						// turn.
						Future<EndpointEventReturn> future = es.submit(() -> {
							DynatraceEndpoint s = new DynatraceEndpoint(service.getDynatraceUrl(), service.getDynatraceToken(), service.getDynatraceConfigurationTemplate());
							EndpointEventReturn endpointEventReturn = s.sendDynatraceNotification(e);
							ResponseEntity<HttpStatus> httpResponse = endpointEventReturn.getResponse();
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
							return endpointEventReturn;
						});
						// get blocks until this task, including its retries, has finished. An
						// exception inside the task comes out as ExecutionException and propagates
						// to processAlert.
						EndpointEventReturn dynatraceReturn = future.get();
						// Each submit case overwrites event, so when several of them are
						// configured, the last one to run decides the returned event.
						event = dynatraceReturn.getEvent();
						break;

					case "zendesk":
						future = es.submit(() -> {
							ZendeskEndpoint s = new ZendeskEndpoint(service.getZendeskSupportUrl(), service.getZendeskUsername(), service.getZendeskPassword(), service.getZendeskAPIToken(), service.getZendeskConfigurationTemplate());
							EndpointEventReturn endpointEventReturn = s.sendZendeskNotification(e);
							ResponseEntity<HttpStatus> httpResponse = endpointEventReturn.getResponse();
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
							return endpointEventReturn;
						});
						EndpointEventReturn zendeskReturn = future.get();
						event = zendeskReturn.getEvent();
						break;

					case "elasticsearch":
						es.execute(() -> {
							ElasticsearchEndpoint s = new ElasticsearchEndpoint(service.getEsWebhookUrl(), service.getEsTrustAllCerts());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "servicenowem":
						es.execute(() -> {
							ServiceNowEMEndpoint s = new ServiceNowEMEndpoint(service.getSnowEMWebhookUrl(), service.getSnowEMUsername(), service.getSnowEMPassword(), service.getSnowEMConfigurationTemplate());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "alertsapi":
						es.execute(() -> {
							AlertsAPIEndpoint s = new AlertsAPIEndpoint(service.getAlertsApiWebhookUrl(), service.getAlertsApiApiKey(),
									service.getAlertsApiVersion(), service.getAlertsApiType(), service.getAlertsApiSeverityLevels(),
									service.getAlertsApiTriggerSeverityDefault(), service.getAlertsApiClearSeverityDefault(),
									service.getAlertsApiSendSingleAlertForIncident(), numRetries, service.getCustomAPText(), service.getCustomAPSubject());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "servicenow":
						future = es.submit(() -> {
							ServiceNowEndpoint s = new ServiceNowEndpoint(service.getSnowWebhookUrl(), service.getSnowUsername(), service.getSnowPassword(), service.getSnowConfigurationTemplate());
							EndpointEventReturn endpointEventReturn = s.sendServiceNowNotification(e);
							ResponseEntity<HttpStatus> httpResponse = endpointEventReturn.getResponse();
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
							return endpointEventReturn;
						});
						EndpointEventReturn snowReturn = future.get();
						event = snowReturn.getEvent();
						break;

					case "zenoss":
						es.execute(() -> {
							ZenossHTTPEndpoint s = new ZenossHTTPEndpoint(service.getZenossUsername(), service.getZenossPassword(), service.getZenossWebhookURL(), service.getZenossEvClass(), service.getZenossEvClassKey());
							ResponseEntity<HttpStatus> httpResponse = s.sendNotification(e);
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
						});
						break;

					case "bmctruesight":
						future = es.submit(() -> {

							// The cached token and expiry are passed in, so the endpoint can reuse
							// a token it obtained earlier.
							BMCTrueSightEndpoint s = new BMCTrueSightEndpoint(service.getBmcTrueSightCreateEventServerUrl(), service.getBmcTrueSightUpdateEventServerUrl(), service.getBmcTrueSightUsername(), service.getBmcTrueSightPassword(), service.getBmcTrueSightClass(), service.getBmcTrueSightCreateEventSeverity(), service.getBmcTrueSightCloseEventSeverity(),
									service.getBmcTrueSightCloseEventStatus(), service.getBmcTrueSightLoginServerUrl(), service.getBmcTrueSightTenantName(), service.getBmcTrueSightMcPriority(), service.getBmcTrueSightTrustAllCerts(), bmcAuthToken, bmcAuthTokenExpiryDate);
							EndpointEventReturn endpointEventReturn = s.sendBMCTrueSightNotifications(e);

							ResponseEntity<HttpStatus> httpResponse = endpointEventReturn.getResponse();
							handleHttpResponse(httpResponse, s, e, service, email, "ALERT", null, null, null, null);
							return endpointEventReturn;
						});
						EndpointEventReturn bmcReturn = future.get();
						event = bmcReturn.getEvent();

						// Saves whatever token the returned event carries, for the next BMC call.
						bmcAuthToken = event.getBmcAuthToken();
						bmcAuthTokenExpiryDate = event.getBmcAuthTokenExpiryDate();
						break;

					default:
						logger.warn("Unknown endpoint: " + service.getName());
						break;
				}
			}
			// shutdown lets queued and running tasks finish. It does not wait for them, so execute
			// tasks may still be sending after this method returns.
			es.shutdown();
		}
		// Returns either the event that was passed in or the event returned by the last submit
		// case.
		return event;
	}

	/**
	 * Checks one delivery result. A null response or a 4xx or 5xx status starts a retry loop that
	 * resends through endpoint according to messageType. If the delivery never succeeds, the event
	 * is removed from the store and a failure email may be sent. The method blocks its thread for
	 * the whole retry cycle.
	 */
	private void handleHttpResponse(ResponseEntity<HttpStatus> httpResponse, Endpoint endpoint, Event event,
			EndpointProperties service, Email email, String messageType, JSONObject testMetadata,
			JSONObject testMetricData, AuditEvents auditEvents, JSONObject platformStatusData) {
		int retries = 0;
		long timeNow = System.currentTimeMillis() / 1000;
		String accountGroupName = null;
		String eventIdText = null;

		// With no event, the label comes from the first non-null payload, checked in the order
		// metadata, metric data, audit, platform status.
		if (event == null) {
			if (testMetadata != null) {
				eventIdText = "Test Metadata event";
			} else if (testMetricData != null) {
				eventIdText = "Test Metric Data event";
			} else if (auditEvents != null) {
				eventIdText = "Activity Log event";
			} else if (platformStatusData != null) {
				eventIdText = "Platform Status event";
			}
		} else {
			eventIdText = "Event " + event.getEventId();
		}

		// Only a missing response or an error status counts as a failure. Any other status,
		// including 3xx, goes to the success branch at the end.
		if ((httpResponse == null) ||
				((httpResponse.getStatusCode().is4xxClientError()) || (httpResponse.getStatusCode().is5xxServerError()))
				&& (!httpResponse.getStatusCode().is2xxSuccessful())) {
			if (httpResponse == null) {
				logger.warn("Error caught while trying to send event " + eventIdText + " to " +
						service.getName() + ". No response received from " + service.getName() + ".");
			} else {
				logger.warn("HTTP error response returned for event " + eventIdText + " from " +
						service.getName() + "(HTTP status = " + httpResponse.getStatusCode().value() + ").");
			}
			boolean event_received = false;
			// Trace with numRetries 2: a first 500 leads to a sleep and resend (retries becomes
			// 1). If that also returns 500, there is another sleep and resend (retries becomes 2)
			// and the loop ends. A 200 on the first resend instead hits the success branch on the
			// next pass and breaks out.
			while (retries < numRetries) {
				if ((httpResponse == null) || (httpResponse.getStatusCode().is4xxClientError()
						|| (httpResponse.getStatusCode().is5xxServerError()))
						&& (!httpResponse.getStatusCode().is2xxSuccessful())) {
					if (httpResponse != null) {
						logger.warn("Service " + service.getName() + " returned status: " +
								httpResponse.getStatusCode() + " for " + eventIdText + ". Trying again in " +
								retryTimeout + " seconds.  Retry: " + retries +
								" of " + numRetries);
					} else {
						logger.warn("Service " + service.getName() + " returned no response for " + eventIdText +
								". Trying again in " + retryTimeout + " seconds.  Retry: " + retries +
								" of " + numRetries);
					}

					try {
						// The sleep blocks this thread for retryTimeout seconds. If it is
						// interrupted, the interruption is logged and the resend goes ahead
						// anyway.
						TimeUnit.SECONDS.sleep(retryTimeout);
						logger.info("Timer elapsed for retry - sending " + eventIdText + " to " + service.getName() + ".");
					} catch (InterruptedException e) {
						logger.error("Interrupted exception", e);
					}
					retries++;

					// Each type resends through its own endpoint method. A messageType not listed
					// leaves httpResponse unchanged, so the same failure is seen again on the next
					// pass.
					switch (messageType) {
						case "ALERT":
							httpResponse = endpoint.sendNotification(event);
							break;

						case "TEST_METADATA":
							// The assert runs only with assertions enabled. Otherwise a null
							// payload here throws NullPointerException.
							assert testMetadata != null;
							if (testMetadata.has("accountGroupName")) {
								accountGroupName = testMetadata.getString("accountGroupName");
							}
							httpResponse = endpoint.sendTestMetadata(testMetadata.getString("eventId"),
									testMetadata.getJSONArray("testMetadata"), accountGroupName);
							break;
						case "TEST_METRIC_DATA":
							assert testMetricData != null;
							if (testMetricData.has("accountGroupName")) {
								accountGroupName = testMetricData.getString("accountGroupName");
							}
							// The splunk endpoint takes the whole metric event, while other
							// endpoints take the parts separately.
							if (endpoint instanceof SplunkEndpoint) {
								httpResponse = ((SplunkEndpoint) endpoint).sendTestMetricData(testMetricData);
							} else {
								httpResponse = endpoint.sendTestMetricData(testMetricData.getJSONObject("testMetricData"),
										testMetricData.getString("eventId"), accountGroupName, testMetricData.getString("testName"));
							}
							break;

						case "ACTIVITY_LOG_DATA":
							httpResponse = endpoint.sendAuditEvents(auditEvents);
							break;

						case "PLATFORM_STATUS_DATA":
							httpResponse = endpoint.sendPlatformIncidentNotification(platformStatusData);
							break;
					}

				} else {
					// A 2xx ends the loop at once. Any other status that is not an error, such as
					// a 302, counts as received, but the loop keeps going, only counting retries
					// until it reaches numRetries.
					if (httpResponse.getStatusCode().is2xxSuccessful()) {
						logger.info(eventIdText + " successfully received by " + service.getName() +
								" service.  Retries: " + retries + " | Response: HTTP " + httpResponse.getStatusCode());
						event_received = true;
						break;
					}
					logger.info(eventIdText + " successfully processed; not transmitting downstream per configuration.");
					event_received = true;
					retries++;
				}
			}
			// The last retry's response is checked here, as the loop ends right after sending it.
			if (!event_received && httpResponse != null && httpResponse.getStatusCode().is2xxSuccessful()) {
				logger.info(eventIdText + " successfully received by " + service.getName() +
						" service.  Retries: " + retries + " | Response: HTTP " + httpResponse.getStatusCode());
				event_received = true;
			}
			// The retry count in the message is the number of resends made. For example, it is 5
			// when numRetries is 5 and all of them failed.
			if (!event_received) {
				logger.warn(eventIdText + " was not received by " + service.getName() + " after " + retries + " attempts. Giving up.");
				if (event != null) {
					logger.debug("Removing unreceived event " + eventIdText + " of type " + event.getEventType() + " from object store. Number of events in store: " + getEventStoreSize());
					// Drops the event from the store, so the interim-trigger task will not
					// retransmit it, and peers no longer see it in the sync data.
					removeFromEventStore(String.valueOf(event.getEventId()));
				}
				// Same cooldown rule as in processAlert: a last-sent time of -1 sends at once, and
				// otherwise mail must be enabled and the cooldown must have passed.
				if ((email != null) && (email.getLastTimeSent() != -1)) {
					if (((timeNow - email.getLastTimeSent()) > webhookNotificationCooldown) && (sendMail)) {
						email.sendNotificationEmail(emailOverview + "\n\n" + eventIdText + " was not received by " +
								service.getName() + " after " + retries + " attempts. Check communication with " +
								service.getName() + " platform.", this.logger);
						email.setLastTimeSent(timeNow);
					} else {
						logger.info("Email sent within the last " + webhookNotificationCooldown + " seconds; will not send email.");
					}
				} else if (email != null) {
					email.sendNotificationEmail(emailOverview + "\n\n" + eventIdText + " was not received by " + service.getName() + " after " + retries + " attempts. Check communication with " + service.getName() + " platform.", this.logger);
					email.setLastTimeSent(timeNow);
				}
			}
		} else {
			// successful transmission
			if (httpResponse.getStatusCode().value() != 302) {
				// Only a 302 gets the shorter "processed" message. Any other status that is not an
				// error is logged as received, together with the status.
				logger.info(eventIdText + " successfully received by " + service.getName() + " service. Response: HTTP " + httpResponse.getStatusCode());
			} else {
				logger.info(eventIdText + " successfully processed.");
			}

		}

	}

	/**
	 * Sends a test metadata payload to each elasticsearch, splunk or splunkcloud entry. The checks
	 * are independent ifs, so a service matches at most one of them. The payload needs eventId,
	 * testMetadata and accountGroupName, and getString or getJSONArray throws when one is missing.
	 */
	@Async
	public void sendTestMetadataEvent(JSONObject eventJson, Endpoint endpoint, Email email) {
		for (EndpointProperties service : endpoint.getServices()) {
			if (service.getName().equals("elasticsearch")) {
				ElasticsearchEndpoint s = new ElasticsearchEndpoint(service.getEsWebhookUrl(), service.getEsTrustAllCerts());
				ResponseEntity<HttpStatus> httpResponse = s.sendTestMetadata(eventJson.getString("eventId"), eventJson.getJSONArray("testMetadata"), eventJson.getString("accountGroupName"));
				handleHttpResponse(httpResponse, s, null, service, email, "TEST_METADATA", eventJson, null, null, null);
			}
			if ((service.getName().equals("splunk")) && (service.getSplunkInstances() != null)) {
				List<SplunkInstance> splunkInstanceConfig = service.getSplunkInstances();
				for (SplunkInstance m : splunkInstanceConfig) {
					// The fourth argument is false here, while alert sends use the service's
					// parse-description setting.
					SplunkEndpoint s = new SplunkEndpoint(m.getUrl(), m.getToken(), m.isTrustAllCerts(), false);
					ResponseEntity<HttpStatus> httpResponse = s.sendTestMetadata(eventJson.getString("eventId"), eventJson.getJSONArray("testMetadata"), eventJson.getString("accountGroupName"));
					handleHttpResponse(httpResponse, s, null, service, email, "TEST_METADATA", eventJson, null, null, null);

				}
			}
			if (service.getName().equals("splunkcloud")) {
				SplunkCloudEndpoint s = new SplunkCloudEndpoint(service.getSplunkCloudWebhookUrl(), service.getSplunkCloudHecToken(), service.getTrustAllCertsSplunkCloud());
				ResponseEntity<HttpStatus> httpResponse = s.sendTestMetadata(eventJson.getString("eventId"), eventJson.getJSONArray("testMetadata"), eventJson.getString("accountGroupName"));
				handleHttpResponse(httpResponse, s, null, service, email, "TEST_METADATA", eventJson, null, null, null);
			}
		}
	}

	/**
	 * Only "splunk" entries with instances receive metric data. The whole event JSON is sent to
	 * each instance in turn.
	 */
	@Async
	public void sendTestMetricDataEvent(JSONObject eventJson, Endpoint endpoint, Email email) {
		for (EndpointProperties service : endpoint.getServices()) {
			switch (service.getName()) {

				case "splunk":
					if (service.getSplunkInstances() != null) {
						List<SplunkInstance> splunkInstanceConfig = service.getSplunkInstances();
						for (SplunkInstance m : splunkInstanceConfig) {
							SplunkEndpoint s = new SplunkEndpoint(m.getUrl(), m.getToken(), m.isTrustAllCerts(), false);
							ResponseEntity<HttpStatus> httpResponse = s.sendTestMetricData(eventJson);
							handleHttpResponse(httpResponse, s, null, service, email, "TEST_METRIC_DATA", null, eventJson, null, null);
						}
					}
					break;
			}
		}
	}

	/**
	 * Sends platform status payloads to splunk instances and to the alerts API service. Each
	 * result goes through handleHttpResponse with PLATFORM_STATUS_DATA, so a failure is resent
	 * through sendPlatformIncidentNotification.
	 */
	@Async
	public void sendPlatformStatusEvent(JSONObject eventJson, Endpoint endpoint, Email email) {
		for (EndpointProperties service : endpoint.getServices()) {
			switch (service.getName()) {

				case "splunk":
					if (service.getSplunkInstances() != null) {
						List<SplunkInstance> splunkInstanceConfig = service.getSplunkInstances();
						for (SplunkInstance m : splunkInstanceConfig) {
							SplunkEndpoint s = new SplunkEndpoint(m.getUrl(), m.getToken(), m.isTrustAllCerts(), false);
							ResponseEntity<HttpStatus> httpResponse = s.sendPlatformIncidentNotification(eventJson);
							handleHttpResponse(httpResponse, s, null, service, email, "PLATFORM_STATUS_DATA", null, eventJson, null, eventJson);
						}
					}
					break;
				case "alertsapi":
					AlertsAPIEndpoint a = new AlertsAPIEndpoint(service.getAlertsApiWebhookUrl(), service.getAlertsApiApiKey(),
							service.getAlertsApiVersion(), service.getAlertsApiType(), service.getAlertsApiSeverityLevels(),
							service.getAlertsApiTriggerSeverityDefault(), service.getAlertsApiClearSeverityDefault(),
							service.getAlertsApiSendSingleAlertForIncident(), numRetries, service.getCustomAPText(), service.getCustomAPSubject());
					ResponseEntity<HttpStatus> httpResponse = a.sendPlatformIncidentNotification(eventJson);
					handleHttpResponse(httpResponse, a, null, service, email, "PLATFORM_STATUS_DATA", null, null, null, eventJson);
					break;
			}
		}
	}

	/**
	 * Converts the payload into AuditEvents with Jackson, then sends it to elasticsearch, splunk
	 * or splunkcloud entries. If the conversion fails, the stack trace is printed and auditEvents
	 * stays null, but the loop still passes it to each matching service.
	 */
	@Async
	public void sendAuditLogEvent(JSONObject eventJson, Endpoint endpoint, Email email) {
		ObjectMapper objectMapper = new ObjectMapper();
		AuditEvents auditEvents = null;
		try {
			auditEvents = objectMapper.readValue(eventJson.toString(), AuditEvents.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (EndpointProperties service : endpoint.getServices()) {
			if (service.getName().equals("elasticsearch")) {
				ElasticsearchEndpoint s = new ElasticsearchEndpoint(service.getEsWebhookUrl(), service.getEsTrustAllCerts());
				ResponseEntity<HttpStatus> httpResponse = s.sendAuditEvents(auditEvents);
				handleHttpResponse(httpResponse, s, null, service, email, "ACTIVITY_LOG_DATA", null, null, auditEvents, null);
			}
			if ((service.getName().equals("splunk")) && (service.getSplunkInstances() != null)) {
				List<SplunkInstance> splunkInstanceConfig = service.getSplunkInstances();
				for (SplunkInstance m : splunkInstanceConfig) {
					SplunkEndpoint s = new SplunkEndpoint(m.getUrl(), m.getToken(), m.isTrustAllCerts(), false);
					ResponseEntity<HttpStatus> httpResponse = s.sendAuditEvents(auditEvents);
					handleHttpResponse(httpResponse, s, null, service, email, "ACTIVITY_LOG_DATA", null, null, auditEvents, null);
				}
			}
			if (service.getName().equals("splunkcloud")) {
				SplunkCloudEndpoint s = new SplunkCloudEndpoint(service.getSplunkCloudWebhookUrl(), service.getSplunkCloudHecToken(), service.getTrustAllCertsSplunkCloud());
				ResponseEntity<HttpStatus> httpResponse = s.sendAuditEvents(auditEvents);
				handleHttpResponse(httpResponse, s, null, service, email, "ACTIVITY_LOG_DATA", null, null, auditEvents, null);

			}
		}
	}


	/**
	 * Runs 60 seconds after the previous run finishes. It reposts the stored payload of each old
	 * event that is not cleared to this server, marked with retransmit, unless a peer already
	 * reports the alert as cleared.
	 */
	@Scheduled(fixedDelay = 60000)
	public void sendInterimAlertTriggers() {
		try {
			if ((sendInterimTriggers) && (postInitComplete)) {
				logger.debug("Interim trigger transmission enabled - checking for events pending retransmission...");

				long timeNow = System.currentTimeMillis() / 1000;

				// The loop reads the live store and changes it in place; events that alerts add
				// meanwhile stay in it.
				int numberOfRetransmittedEvents = 0;
				for (Map.Entry<String, Event> eventEntry : eventStore.entrySet()) {
					String id = eventEntry.getKey();
					Event e = eventEntry.getValue();
					// Age in seconds since the event was first triggered. For example,
					// timestampSeconds 1000 and now 1700 give 700, which passes the default
					// threshold of 600.
					int diff = (int) (timeNow - e.getTimestampSeconds());
					if ((diff > eventAgeForInterimTriggerSeconds) && !(e.getCurrentState().equals("Cleared"))) {
						boolean clearedAtOtherNode = false;
						// An event that was never retriggered (-1) goes out at once. After that,
						// more than timeBetweenTriggersSeconds must pass. With 300, a trigger at
						// 1700 blocks another until after 2000, so the next one goes out on the
						// first run after that point.
						if ((e.getLastInterimTriggerTimestampSeconds() == -1) || (timeNow - e.getLastInterimTriggerTimestampSeconds() > timeBetweenTriggersSeconds)) {

							// interrogate other systems to ensure the alert hasn't been cleared elsewhere before sending from this system
							if ((aisDeployment != null) && (aisDeployment.getNodes() != null)) {
								// Peers are asked only when the deployment lists nodes. The query
								// runs once for each due event.
								clearedAtOtherNode = checkNodesForAlertClear(id);
							}

							// Checked again after the peer queries, because processAlert may have
							// cleared the same Event object in the meantime.
							if (!(e.getCurrentState().equals("Cleared"))) {
								if (!clearedAtOtherNode) {
									numberOfRetransmittedEvents++;
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z");
									Date date = new Date(System.currentTimeMillis());
									e.setLastInterimTriggerTimestampSeconds((int) timeNow);
									JSONObject payload = new JSONObject(e.getPayloadStr());
									int httpResponseCode = 0;
									// The retransmit flag is stored back into the event's payload,
									// so later reposts and the sync data carry it too.
									payload.put("retransmit", 1);
									e.setPayloadStr(payload.toString());
									String urlStr;
									if (e.getRequestEndpoint() != null) {
										urlStr = "http://localhost:" + String.valueOf(port) + baseMapping + "/" + e.getRequestEndpoint();
									} else {
										urlStr = "http://localhost:" + String.valueOf(port) + baseMapping + "/";
									}
									logger.debug("Sending interim ALERT TRIGGER to " + urlStr + " for event: " + id + ". Setting last trigger time for this event to " + formatter.format(date));
									// A null response leaves the logged code at 0. The result does
									// not affect the store, which is updated below either way.
									HttpResponseInfo httpResponseInfo = network.transmitData(urlStr, null, null, null, null, payload, "POST", false);
									if (httpResponseInfo != null) {
										httpResponseCode = httpResponseInfo.getHttpResponseCode();
									}
									logger.debug("Webhook server returns HTTP response " + httpResponseCode + " for retransmit of event " + id + ".");

									eventStore.replace(id, e);

								} else {
									logger.info("Alert " + id + " already cleared at another node. Removing from store.");
									// This two-argument remove deletes the entry only while the id
									// still maps to this same Event, so an event stored again in
									// the meantime is kept.
									eventStore.remove(id, e);
								}

							}
						}
					}
				}

				if (numberOfRetransmittedEvents != 0) {
					logger.debug("Retransmitted " + numberOfRetransmittedEvents + " alert trigger notifications.");
				} else {
					logger.debug("No retransmitted alert trigger notifications.");
				}

			}
		} catch (Exception e) {
			logger.warn("Exception raised when running interim trigger task:", e);
		}
	}

	// checks each node (except this one) for an alert by ID to see if it has been cleared on another node
	public boolean checkNodesForAlertClear(String alertId) {
		// Returns true as soon as any peer lists this id as "Cleared". A peer that gives no
		// answer, or no eventList, is skipped with a log message.
		List<Map<String, String>> nodes = aisDeployment.getNodes();

		for (Map<String, String> aisNode : nodes) {
			String host = aisNode.get("host");
			// parseInt throws NumberFormatException on a missing or non-numeric port. The catch in
			// the interim-trigger task handles it.
			int nodePort = Integer.parseInt(aisNode.get("port"));
			// A node is skipped only when both host and port match this one, so another instance
			// on the same host with a different port is still queried.
			if ((!host.equals(hostname)) || (port != nodePort)) {
				logger.info("Querying host " + host + ":" + nodePort + " to sync data.");
				JSONObject eventMapData;
				eventMapData = queryNodeForEventMapData(host, nodePort);
				if ((eventMapData != null) && (eventMapData.has("eventList"))) {
					JSONArray eventList = eventMapData.getJSONArray("eventList");
					for (int j = 0; j < eventList.length(); j++) {
						JSONObject event = eventList.getJSONObject(j);
						// Each entry must have "eventId" and "state", or getString throws. The
						// shape matches what returnEventData produces.
						if ((event.getString("eventId").equals(alertId)) && (event.getString("state").equals("Cleared"))) {
							return true;
						}
					}
				} else {
					logger.info("No event information returned from host " + host + " (port " + nodePort + ").");
				}
			}
		}
		return false;
	}

	/**
	 * Asks one peer for its event list by POSTing {"eventType":"AIS_STATE_SYNC"}. It returns the
	 * JSON body of the response, or null when there is no response.
	 */
	private JSONObject queryNodeForEventMapData(String hostname, int port) {
		JSONObject eventMapData = null;

		JSONObject payload = new JSONObject().
				put("eventType", "AIS_STATE_SYNC");

		HttpResponseInfo httpResponseInfo = network.transmitData("http://" + hostname + ":" + String.valueOf(port) + baseMapping + "/" + mapping2, null, null, null, null, payload, "POST", true);

		if (httpResponseInfo != null) {
			eventMapData = httpResponseInfo.getHttpResponseDetailJson();
		}

		return eventMapData;
	}

	/**
	 * Builds the state-sync answer that peers read in checkNodesForAlertClear. It is an object
	 * with eventType AIS_STATE_SYNC and an eventList of entries holding state, lastUpdate,
	 * eventId, receivedBy and the parsed payload.
	 */
	public ResponseEntity<Object> returnEventData() {
		if (postInitComplete) {

			JSONObject response = new JSONObject();
			JSONArray eventList = new JSONArray();

			for (Map.Entry<String, Event> eventEntry : eventStore.entrySet()) {
				JSONObject eventEntryObj = new JSONObject();
				String eventId = eventEntry.getKey();
				Event event = eventEntry.getValue();
				eventEntryObj.put("state", event.getCurrentState());
				eventEntryObj.put("lastUpdate", event.getLastUpdate());
				eventEntryObj.put("eventId", eventId);
				eventEntryObj.put("receivedBy", event.getReceivedOnHost() + ":" + event.getReceivedOnPort());
				// Each event's payload is parsed back into JSON, so peers receive an object rather
				// than an escaped string.
				eventEntryObj.put("event", new JSONObject(event.getPayloadStr()));
				eventList.put(eventEntryObj);
			}
			response.put("eventList", eventList);
			response.put("eventType", "AIS_STATE_SYNC");

			return ResponseEntity.ok(response.toString());
		} else {
			// Before postInit finishes, the answer is 200 with a null body, so a querying peer
			// finds no eventList and treats this node as having nothing to report.
			return ResponseEntity.ok(null);
		}
	}

	/**
	 * Runs 120 seconds after the previous run finishes and drops events that have stayed cleared
	 * for too long. The store file is not rewritten here; the change reaches disk on the next
	 * processed alert or at shutdown.
	 */
	@Scheduled(fixedDelay = 120000)
	public void removeOldAlertsFromStore() {
		try {
			// Like the interim-trigger task, this removes from the live store in place.
			int numEventsRemoved = 0;
			for (Map.Entry<String, Event> eventEntry : eventStore.entrySet()) {
				String eventId = eventEntry.getKey();
				Event event = eventEntry.getValue();
				long now = System.currentTimeMillis() / 1000;
				long diff = now - event.getLastUpdate();
				// For example, lastUpdate 10000 and now 13700 give 3700, which is above the
				// default 3600, so the event is removed. The log reports 3600 / 60, which is 60
				// minutes.
				if ((event.getCurrentState().equals("Cleared")) && (diff > maxClearedEventAgeSeconds)) {
					logger.info("Removing event " + eventId + " from event store as it has been cleared for more than " + maxClearedEventAgeSeconds / 60 + " minutes.");
					eventStore.remove(eventId, event);
					numEventsRemoved++;
				}
			}
			if (numEventsRemoved != 0) {
				logger.info("Purged " + numEventsRemoved + " previously cleared events.");
			}
		} catch (Exception e) {
			logger.warn("Exception raised while attempting to purge old events from event store:", e);
		}
	}

	/**
	 * Spring calls this on shutdown, writing the current store so the next start's postInit can
	 * reload it. A failed write is only logged.
	 */
	@PreDestroy
	public void tearDown() {
		logger.info("Writing event store to disk...");
		try {
			writeEventStoreFile();
		} catch (Exception e) {
			logger.warn("Could not write event store to file: ", e);
		}
	}
}
