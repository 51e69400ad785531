/*
 * Turns one webhook Event into an SNMP trap and sends it over UDP. sendSNMPNotification first maps
 * the test-alert or agent-alert fields to SNMP variables, putting a configured default in place of
 * missing ones. It then picks the severity and agent scope and builds either a v2c PDU or a v3
 * ScopedPDU, depending on snmpVersion. Destinations come from the fixed trap sink list when one is
 * set, otherwise from routing entries matched against the rule name, with a default entry as
 * fallback. sendV2Trap and sendV3Trap wrap each destination in a community or user target and send
 * through the Snmp instance passed to the constructor.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.Event;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds SNMP settings fixed at construction; each sendSNMPNotification call builds a fresh set of
 * variables and a new PDU from one Event.
 */
public class SNMPEndpoint {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	// SNMPv2 variables
	private final String snmpVersion;
	/**
	 * Community string placed on every v2c target by sendV2Trap.
	 */
	private final String snmpV2CCommunity_ro;
	/**
	 * Address strings parsed by UdpAddress. When this array is non-null it takes precedence over
	 * routing configurations, so an empty array sends nothing and routing is never consulted.
	 */
	private final String[] snmpTrapSinks;

	/**
	 * Only stores the arguments, with no validation. snmpVersion is compared exactly with "v2c"
	 * and "v3"; any other value means sendSNMPNotification builds and sends no trap.
	 */
	public SNMPEndpoint(String snmpVersion, String snmpV2CCommunity_ro, String[] snmpTrapSinks, Snmp snmp,
			String snmpV3SecurityName, String snmpV3AuthProtocol, String snmpV3AuthPassword, String snmpV3PrivProtocol,
			String snmpV3PrivPassword, List<Map<String, Object>> snmpMessageRoutingConfigurations,
			boolean snmpUseRequestEndpointForSeverity, String snmpEATriggerSeverity, String snmpEAClearSeverity,
			String snmpTestTriggerSeverity, String snmpTestClearSeverity, String requestEndpoint,
			String snmpDefaultValueForEmptyField) {
		this.snmpVersion = snmpVersion;
		this.snmpV2CCommunity_ro = snmpV2CCommunity_ro;
		this.snmpTrapSinks = snmpTrapSinks;
		this.snmpMessageRoutingConfigurations = snmpMessageRoutingConfigurations;
		this.snmpV3SecurityName = snmpV3SecurityName;
		this.snmpV3AuthProtocol = snmpV3AuthProtocol;
		this.snmpV3AuthPassword = snmpV3AuthPassword;
		this.snmpV3PrivProtocol = snmpV3PrivProtocol;
		this.snmpV3PrivPassword = snmpV3PrivPassword;
		this.snmpUseRequestEndpointForSeverity = snmpUseRequestEndpointForSeverity;
		this.snmpEATriggerSeverity = snmpEATriggerSeverity;
		this.snmpEAClearSeverity = snmpEAClearSeverity;
		this.snmpTestTriggerSeverity = snmpTestTriggerSeverity;
		this.snmpTestClearSeverity = snmpTestClearSeverity;
		this.requestEndpoint = requestEndpoint;
		this.snmpDefaultValueForEmptyField = snmpDefaultValueForEmptyField;
		this.snmp = snmp;
	}

	// SNMPv3 variables
	private final String snmpV3SecurityName;
	/**
	 * Matched exactly against six snmp4j auth class names. Null means no authentication and yields
	 * the noAuthNoPriv security level.
	 */
	private final String snmpV3AuthProtocol;
	private final String snmpV3AuthPassword;
	/**
	 * Only affects the security level when an auth protocol is also set; the five accepted names
	 * are snmp4j privacy class names.
	 */
	private final String snmpV3PrivProtocol;
	private final String snmpV3PrivPassword;

	/**
	 * Each map is read for the keys "prefix", "destinations" (a LinkedHashMap whose values are
	 * addresses) and "default".
	 */
	private final List<Map<String, Object>> snmpMessageRoutingConfigurations;
	/**
	 * When true, every trap carries requestEndpoint as its severity, whatever the event type.
	 */
	private boolean snmpUseRequestEndpointForSeverity;
	private String snmpEATriggerSeverity;
	private String snmpEAClearSeverity;
	private String snmpTestTriggerSeverity;
	private String snmpTestClearSeverity;
	private String requestEndpoint;
	/**
	 * Fills optional fields that the event lacks. When null, those fields are left out of the trap
	 * instead.
	 */
	private String snmpDefaultValueForEmptyField;

	/**
	 * Shared sender for all traps; for v3, its USM also receives the user built from the v3
	 * settings.
	 */
	private final Snmp snmp;

	/**
	 * Builds one trap from the event and sends a copy to each resolved destination. Any
	 * IOException from a send stops the remaining sends and propagates.
	 */
	public void sendSNMPNotification(Event event) throws IOException {
		// Skip Endpoint Agent alerts
		if (event.getAlert() != null && event.getAlert().getType().contains("Endpoint")) {
			logger.debug("Not sending trap for Endpoint Agent alert.");
			return;
		}

		// Only the PDU matching snmpVersion is built; the other stays null and is never passed to
		// a sender.
		OctetString securityName = null;
		PDU v2Trap = null;
		ScopedPDU v3Trap = null;

		// Our enterprise specific OIDs
		OID trapOid = new OID("1.3.6.1.4.1.52304.29");
		OID trapWebhookEventOid = new OID("1.3.6.1.4.1.52304.30");
		OID trapWebhookAlertType = new OID("1.3.6.1.4.1.52304.31");
		OID alertRuleNameEventIdOid = new OID("1.3.6.1.4.1.52304.32");

		OID alertDateStartOid = new OID("1.3.6.1.4.1.52304.34");
		OID alertDateEndOid = new OID("1.3.6.1.4.1.52304.35");

		OID alertEventTypeOid = new OID("1.3.6.1.4.1.52304.36");
		OID alertTestIdOid = new OID("1.3.6.1.4.1.52304.37");
		OID alertPermalinkOid = new OID("1.3.6.1.4.1.52304.38");
		OID alertTestNameOid = new OID("1.3.6.1.4.1.52304.39");
		OID alertRuleExpressionOid = new OID("1.3.6.1.4.1.52304.40");
		OID alertRuleSeverityOid = new OID("1.3.6.1.4.1.52304.41");
		OID alertRuleAgentScopeOid = new OID("1.3.6.1.4.1.52304.42");
		OID alertAgentNameOid = new OID("1.3.6.1.4.1.52304.43");

		OID metricStringOid = new OID("1.3.6.1.4.1.52304.44");
		OID emailMessageOid = new OID("1.3.6.1.4.1.52304.45");

		// Each variable stays null unless set below. Null variables are skipped when the PDU is
		// assembled, so a field with no value and no default is simply absent from the trap.
		Variable alertTypeVar = null;
		Variable alertRuleNameVar = null;
		Variable alertDateStartVar = null;
		Variable alertDateEndVar = null;
		Variable alertPermalinkVar = null;
		Variable alertTestIdVar = null;
		Variable alertTestNameVar = null;
		Variable alertRuleExpressionVar = null;
		Variable metricStringVar = null;
		Variable emailMessageVar = null;

		Variable alertAgentNameVar = null;

		// A test alert wins over an agent alert: if both are present, only getAlert() supplies the
		// fields.
		if (event.getAlert() != null) {
			alertTypeVar = new OctetString(event.getAlert().getType());
			alertRuleNameVar = new OctetString(event.getAlert().getRuleName());
			alertDateStartVar = new OctetString(event.getAlert().getDateStart());
			alertPermalinkVar = new OctetString(event.getAlert().getPermalink());
			// Sent as an unsigned integer here, while the agent-alert branch puts a string default
			// at the same OID, so receivers may see either type.
			alertTestIdVar = new UnsignedInteger32(event.getAlert().getTestId());
			alertTestNameVar = new OctetString(event.getAlert().getTestName());
			alertRuleExpressionVar = new OctetString(event.getAlert().getRuleExpression());
			if (event.getAlert().getMetricString() != null) {
				String metricString = event.getAlert().getMetricString();
				// Keeps at most 255 characters. For example, a 300-character string sends its
				// first 255, and a 40-character one is sent whole; Math.min stops substring from
				// running past the end.
				metricStringVar = new OctetString(metricString.substring(0, Math.min(metricString.length(), 255)));
			} else {
				if (snmpDefaultValueForEmptyField != null) {
					metricStringVar = new OctetString(snmpDefaultValueForEmptyField);
				}
			}

			if (event.getAlert().getEmailMessage() != null) {
				String emailString = event.getAlert().getEmailMessage();
				emailMessageVar = new OctetString(emailString.substring(0, Math.min(emailString.length(), 255)));
			} else {
				if (snmpDefaultValueForEmptyField != null) {
					emailMessageVar = new OctetString(snmpDefaultValueForEmptyField);
				}
			}

			if (event.getAlert().getDateEnd() != null) {
				alertDateEndVar = new OctetString(event.getAlert().getDateEnd());
			} else {
				if (snmpDefaultValueForEmptyField != null) {
					alertDateEndVar = new OctetString(snmpDefaultValueForEmptyField);
				}
			}

			StringBuilder strAlertAgents = new StringBuilder();

			// Joins agent names with ", ". For example, agents A, B and C give "A, B, C". An empty
			// list gives an empty string, which still counts as a value, so the empty-field
			// default is not applied later. A BGP alert has monitors, not agents, and joins nothing.
			for (int i = 0; !event.getAlert().getType().equals("BGP") && i < event.getAlert().getAgentList().size(); i++) {
				strAlertAgents.append(event.getAlert().getAgentList().get(i).getName());

				if ((i + 1) != event.getAlert().getAgentList().size()) {
					strAlertAgents.append(", ");
				}
			}

			// Avoid out of bounds due to long list of agents
			alertAgentNameVar = new OctetString(
					strAlertAgents.toString().substring(0, Math.min(strAlertAgents.length(), 255)));

		} else if (event.getAgentAlert() != null) {
			// Agent alerts have a fixed type label. Their dates go through String.valueOf, so any
			// date type becomes text.
			alertTypeVar = new OctetString("Agent Notification");
			alertRuleNameVar = new OctetString(event.getAgentAlert().getRuleName());
			alertDateStartVar = new OctetString(String.valueOf(event.getAgentAlert().getDateStart()));
			// Permalink, test ID and test name exist only for test alerts. Here they take the
			// default value, or are omitted when no default is set.
			if (snmpDefaultValueForEmptyField != null) {
				alertPermalinkVar = new OctetString(snmpDefaultValueForEmptyField);
				alertTestIdVar = new OctetString(snmpDefaultValueForEmptyField);
				alertTestNameVar = new OctetString(snmpDefaultValueForEmptyField);
			}
			alertRuleExpressionVar = new OctetString(event.getAgentAlert().getRuleExpression());
			if (event.getAgentAlert().getDateEnd() != null) {
				alertDateEndVar = new OctetString(String.valueOf(event.getAgentAlert().getDateEnd()));
			} else {
				if (snmpDefaultValueForEmptyField != null) {
					alertDateEndVar = new OctetString(snmpDefaultValueForEmptyField);
				}
			}
		}

		Variable alertRuleSeverityVar = null;

		// With the flag off, the severity comes from the event type. For example,
		// "ALERT_NOTIFICATION_CLEAR" gives snmpTestClearSeverity. Any event type outside the four
		// listed leaves the severity null, and the field is omitted.
		if (snmpUseRequestEndpointForSeverity) {
			logger.debug("Setting alert severity to request endpoint: " + requestEndpoint);
			alertRuleSeverityVar = new OctetString(requestEndpoint);
		} else {
			logger.debug("Setting alert severity to test/enterprise agent settings based in application.yaml.");
			if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
				alertRuleSeverityVar = new OctetString(snmpEATriggerSeverity);
			} else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
				alertRuleSeverityVar = new OctetString(snmpEAClearSeverity);
			} else if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
				alertRuleSeverityVar = new OctetString(snmpTestTriggerSeverity);
			} else if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
				alertRuleSeverityVar = new OctetString(snmpTestClearSeverity);
			}
		}

		UnsignedInteger32 alertRuleAgentScopeVar = null;

		// For test alerts the scope is a count: the BGP monitors for BGP alerts, otherwise the
		// agents. Three agents give 3. These event types read getAlert() directly.
		if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
				|| event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
			if (event.getAlert().getType().equals("BGP")) {
				alertRuleAgentScopeVar = new UnsignedInteger32(event.getAlert().getBgpMonitorList().size());
			} else {
				alertRuleAgentScopeVar = new UnsignedInteger32(event.getAlert().getAgentList().size());
			}
		} else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")
				|| event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
			// Agent scope will always be 1 for Enterprise Agents
			alertRuleAgentScopeVar = new UnsignedInteger32(1);
		}

		// For agent-alert events, the single agent name replaces anything set earlier. Otherwise
		// the default fills in only when no name was built; a test alert always sets one, even if
		// it is an empty string.
		if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")
				|| event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
			alertAgentNameVar = new OctetString(event.getAgentAlert().getAgentName());
		} else {
			if (snmpDefaultValueForEmptyField != null && alertAgentNameVar == null) {
				alertAgentNameVar = new OctetString(snmpDefaultValueForEmptyField);
			}
		}

		// The first two bindings are sysUpTime and snmpTrapOID, the order SNMPv2 notifications
		// require. The event ID and event type are always included; the other fields are added
		// only when non-null.
		if (snmpVersion.equals("v2c")) {
			v2Trap = new PDU();
			v2Trap.setType(PDU.TRAP);

			// JVM uptime is in milliseconds; dividing by 10 gives the hundredths of a second that
			// TimeTicks expects. For example, 12345 ms becomes 1234 ticks.
			v2Trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
			v2Trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
			Variable eventIdVar = new OctetString(event.getEventId());
			v2Trap.add(new VariableBinding(trapWebhookEventOid, eventIdVar));

			if (alertTypeVar != null) {
				v2Trap.add(new VariableBinding(trapWebhookAlertType, alertTypeVar));
			}

			if (alertRuleNameVar != null) {
				v2Trap.add(new VariableBinding(alertRuleNameEventIdOid, alertRuleNameVar));
			}

			if (alertDateStartVar != null) {
				v2Trap.add(new VariableBinding(alertDateStartOid, alertDateStartVar));
			}

			if (alertDateEndVar != null) {
				v2Trap.add(new VariableBinding(alertDateEndOid, alertDateEndVar));
			}

			Variable alertEventTypeVar = new OctetString(event.getEventType());
			v2Trap.add(new VariableBinding(alertEventTypeOid, alertEventTypeVar));

			if (alertTestIdVar != null) {
				v2Trap.add(new VariableBinding(alertTestIdOid, alertTestIdVar));
			}

			if (alertPermalinkVar != null) {
				v2Trap.add(new VariableBinding(alertPermalinkOid, alertPermalinkVar));
			}

			if (alertTestNameVar != null) {
				v2Trap.add(new VariableBinding(alertTestNameOid, alertTestNameVar));
			}

			if (alertRuleExpressionVar != null) {
				v2Trap.add(new VariableBinding(alertRuleExpressionOid, alertRuleExpressionVar));
			}

			if (alertRuleSeverityVar != null) {
				v2Trap.add(new VariableBinding(alertRuleSeverityOid, alertRuleSeverityVar));
			}

			if (alertRuleAgentScopeVar != null) {
				v2Trap.add(new VariableBinding(alertRuleAgentScopeOid, alertRuleAgentScopeVar));
			}

			if (alertAgentNameVar != null) {
				v2Trap.add(new VariableBinding(alertAgentNameOid, alertAgentNameVar));
			}

			if (metricStringVar != null) {
				v2Trap.add(new VariableBinding(metricStringOid, metricStringVar));
			}

			if (emailMessageVar != null) {
				v2Trap.add(new VariableBinding(emailMessageOid, emailMessageVar));
			}
		} else if (snmpVersion.equals("v3")) {
			// SNMPv3 stuff happens here

			// Create PDU for V3
			v3Trap = new ScopedPDU();
			v3Trap.setType(ScopedPDU.TRAP);

			// Each v3 call creates a local engine ID and registers a USM built with it in the
			// process-wide SecurityModels registry.
			OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());

			// Set our security model to USM
			USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
			SecurityModels.getInstance().addSecurityModel(usm);

			securityName = new OctetString(snmpV3SecurityName);

			OID authProtocol = null;
			OID privProtocol = null;

			// Figure out the auth protocol to be used
			if (snmpV3AuthProtocol != null) {
				// Maps the configured name to the snmp4j protocol OID that UsmUser expects.
				if (snmpV3AuthProtocol.equals("AuthMD5")) {
					authProtocol = AuthMD5.ID;
				} else if (snmpV3AuthProtocol.equals("AuthSHA")) {
					authProtocol = AuthSHA.ID;
				} else if (snmpV3AuthProtocol.equals("AuthHMAC128SHA224")) {
					authProtocol = AuthHMAC128SHA224.ID;
				} else if (snmpV3AuthProtocol.equals("AuthHMAC192SHA256")) {
					authProtocol = AuthHMAC192SHA256.ID;
				} else if (snmpV3AuthProtocol.equals("AuthHMAC256SHA384")) {
					authProtocol = AuthHMAC256SHA384.ID;
				} else if (snmpV3AuthProtocol.equals("AuthHMAC384SHA512")) {
					authProtocol = AuthHMAC384SHA512.ID;
				} else {
					logger.error("Unknown SNMPv3 auth protocol... aborting trap send!");
					authProtocol = null;
				}
			}

			// Figure out the priv protocol to be used
			if (snmpV3PrivProtocol != null) {
				if (snmpV3PrivProtocol.equals("Priv3DES")) {
					privProtocol = Priv3DES.ID;
				} else if (snmpV3PrivProtocol.equals("PrivDES")) {
					privProtocol = PrivDES.ID;
				} else if (snmpV3PrivProtocol.equals("PrivAES128")) {
					privProtocol = PrivAES128.ID;
				} else if (snmpV3PrivProtocol.equals("PrivAES192")) {
					privProtocol = PrivAES192.ID;
				} else if (snmpV3PrivProtocol.equals("PrivAES256")) {
					privProtocol = PrivAES256.ID;
				} else {
					logger.error("Unknown SNMPv3 privacy protocol... aborting trap send!");
					privProtocol = null;
				}
			}

			OctetString authPassphrase = null;
			OctetString privPassphrase = null;

			// A passphrase is wrapped only when configured; otherwise null goes into the UsmUser.
			if (snmpV3AuthPassword != null) {
				authPassphrase = new OctetString(snmpV3AuthPassword);
			}

			if (snmpV3PrivPassword != null) {
				privPassphrase = new OctetString(snmpV3PrivPassword);
			}

			// Create the user with username, authorization protocol and authpassphrase
			this.snmp.getUSM().addUser(
					securityName, new UsmUser(securityName, authProtocol, authPassphrase, privProtocol, privPassphrase));

			// Initialize
			SecurityModels.getInstance().addSecurityModel(new TSM(localEngineId, false));

			// Same bindings, in the same order and under the same null checks, as the v2c branch,
			// so both versions carry identical content.
			v3Trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
			v3Trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
			Variable eventIdVar = new OctetString(event.getEventId());
			v3Trap.add(new VariableBinding(trapWebhookEventOid, eventIdVar));
			if (alertTypeVar != null) {
				v3Trap.add(new VariableBinding(trapWebhookAlertType, alertTypeVar));
			}

			if (alertRuleNameVar != null) {
				v3Trap.add(new VariableBinding(alertRuleNameEventIdOid, alertRuleNameVar));
			}

			if (alertDateStartVar != null) {
				v3Trap.add(new VariableBinding(alertDateStartOid, alertDateStartVar));
			}

			if (alertDateEndVar != null) {
				v3Trap.add(new VariableBinding(alertDateEndOid, alertDateEndVar));
			}

			Variable alertEventTypeVar = new OctetString(event.getEventType());
			v3Trap.add(new VariableBinding(alertEventTypeOid, alertEventTypeVar));

			if (alertTestIdVar != null) {
				v3Trap.add(new VariableBinding(alertTestIdOid, alertTestIdVar));
			}

			if (alertPermalinkVar != null) {
				v3Trap.add(new VariableBinding(alertPermalinkOid, alertPermalinkVar));
			}

			if (alertTestNameVar != null) {
				v3Trap.add(new VariableBinding(alertTestNameOid, alertTestNameVar));
			}

			if (alertRuleExpressionVar != null) {
				v3Trap.add(new VariableBinding(alertRuleExpressionOid, alertRuleExpressionVar));
			}

			if (alertRuleSeverityVar != null) {
				v3Trap.add(new VariableBinding(alertRuleSeverityOid, alertRuleSeverityVar));
			}

			if (alertRuleAgentScopeVar != null) {
				v3Trap.add(new VariableBinding(alertRuleAgentScopeOid, alertRuleAgentScopeVar));
			}

			if (alertAgentNameVar != null) {
				v3Trap.add(new VariableBinding(alertAgentNameOid, alertAgentNameVar));
			}

			if (metricStringVar != null) {
				v3Trap.add(new VariableBinding(metricStringOid, metricStringVar));
			}

			if (emailMessageVar != null) {
				v3Trap.add(new VariableBinding(emailMessageOid, emailMessageVar));
			}
		}

		// We need to figure out which SNMPv3 Security Level to send the traps with
		// Default is noAuthNoPriv
		int securityLevel = SecurityLevel.noAuthNoPriv.getSnmpValue();

		// If our auth protocol is set, we need to set one of
		// the auth+priv levels
		if (snmpV3AuthProtocol != null) {
			// If our priv protocol is not set, set securityLevel to authNoPriv
			if (snmpV3PrivProtocol == null) {
				// The level comes from the configured strings, not the resolved OIDs. For example,
				// auth "AuthSHA" with no priv gives authNoPriv, both set gives authPriv, and no
				// auth gives noAuthNoPriv whatever priv is. Only sendV3Trap uses it.
				securityLevel = SecurityLevel.authNoPriv.getSnmpValue();
			}

			// The only valid here is auth+priv
			else {
				securityLevel = SecurityLevel.authPriv.getSnmpValue();
			}

		}

		// If there are no receivers or message routing configurations, don't send traps
		if (snmpTrapSinks != null) {
			// The same PDU object is sent to each sink in array order.
			for (String addressStr : snmpTrapSinks) {
				logger.debug("SNMPEndpoint->sendNotification(): sending traps to " + addressStr + " for alert ID: "
						+ event.getEventId() + " using SNMP version " + snmpVersion);
				Address targetAddr = new UdpAddress(addressStr);

				if (snmpVersion.equals("v2c")) {
					sendV2Trap(v2Trap, targetAddr);
				} else if (snmpVersion.equals("v3")) {
					sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
				}
			}

			// Logic for SNMP message routing
		} else if (snmpMessageRoutingConfigurations != null) {
			// Tracks whether any entry matched, and remembers a default entry's destinations for
			// use when none did.
			boolean prefixFound = false;
			LinkedHashMap<String, Object> defaultDestinations = null;
			// Every entry whose prefix appears anywhere in the rule name sends a copy, not just
			// the first. For example, rule "NET-core-loss" matches both "NET" and "core". A
			// missing prefix becomes the string "null" through String.valueOf.
			for (Map<String, Object> m : snmpMessageRoutingConfigurations) {
				// Test-alert event types take the rule name from getAlert(); every other type
				// reads getAgentAlert().
				String ruleName;
				if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")
						|| event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
					ruleName = event.getAlert().getRuleName();
				} else {
					ruleName = event.getAgentAlert().getRuleName();
				}

				// If we match the alert for the prefix, get the target
				if (ruleName.contains(String.valueOf(m.get("prefix")))) {
					logger.debug("Prefix " + m.get("prefix") + " found in alert rule name: "
							+ ruleName);

					// Only the values are used as addresses, and the keys are ignored.
					// LinkedHashMap keeps the configured order, so the sends follow it.
					LinkedHashMap<String, Object> destinations = (LinkedHashMap<String, Object>) m
							.get("destinations");

					prefixFound = true;

					// If we have at least one destination configured in the config
					if (destinations != null) {
						// destinations will always be a map
						for (Map.Entry<String, Object> entry : destinations.entrySet()) {
							String destination = String.valueOf(entry.getValue());

							logger.debug("SNMP->sendNotification(): sending traps to " + destination + " for alert ID: "
									+ event.getEventId() + " using SNMP version " + snmpVersion);
							Address targetAddr = new UdpAddress(destination);

							if (snmpVersion.equals("v2c")) {
								sendV2Trap(v2Trap, targetAddr);
							} else if (snmpVersion.equals("v3")) {
								sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
							}
						}
					}
				} else if (m.containsKey("default") && m.containsKey("destinations")) {
					// Reached only when this entry's prefix did not match, so a default entry with
					// a matching prefix acts as an ordinary match. If several entries qualify, the
					// last one wins.
					defaultDestinations = (LinkedHashMap<String, Object>) m.get("destinations");
				}
			}

			// The default destinations are used only when no entry's prefix matched the rule name.
			if (!prefixFound && defaultDestinations != null) {
				logger.info("No prefix found in alert rule name for SNMP trap routing - using default destination!");
				for (Map.Entry<String, Object> entry : defaultDestinations.entrySet()) {
					String destination = String.valueOf(entry.getValue());

					logger.debug("SNMPEndpoint->sendNotification(): sending traps to " + destination + " for alert ID: "
							+ event.getEventId() + " using SNMP version " + snmpVersion);
					Address targetAddr = new UdpAddress(destination);

					if (snmpVersion.equals("v2c")) {
						sendV2Trap(v2Trap, targetAddr);
					} else if (snmpVersion.equals("v3")) {
						sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
					}
				}
			} else if (!prefixFound) {
				logger.info(
						"No prefix found in alert rule name for SNMP trap routing and no default destination configured. Suppressing trap.");
			}
		}

	}

	/**
	 * Builds a new community target for each destination and sends the trap through the shared
	 * Snmp instance; a trap gets no response, so nothing is awaited.
	 */
	private void sendV2Trap(PDU v2Trap, Address targetAddr) throws IOException {

		CommunityTarget communityTarget = new CommunityTarget();
		communityTarget.setAddress(targetAddr);

		// Configure the SNMPv2 connection
		communityTarget.setCommunity(new OctetString(snmpV2CCommunity_ro));
		communityTarget.setVersion(SnmpConstants.version2c);

		// Finally send the SNMPv2 trap
		snmp.send(v2Trap, communityTarget);
	}

	/**
	 * securityName must name the user added to the shared USM earlier in the same
	 * sendSNMPNotification call; securityLevel comes from the auth and priv settings.
	 */
	private void sendV3Trap(ScopedPDU v3Trap, Address targetAddr, OctetString securityName, int securityLevel)
			throws IOException {

		UserTarget userTarget = new UserTarget();
		userTarget.setAddress(targetAddr);
		userTarget.setVersion(SnmpConstants.version3);
		userTarget.setSecurityLevel(securityLevel);
		userTarget.setSecurityName(securityName);

		snmp.send(v3Trap, userTarget);
	}
}
