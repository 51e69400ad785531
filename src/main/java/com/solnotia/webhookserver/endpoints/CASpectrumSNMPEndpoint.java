/*
 * Turns a webhook Event into one SNMP trap and sends it over UDP to every selected receiver, as
 * v2c with a community string or as v3 with a USM user. sendSNMPNotification first maps the test
 * alert or agent alert fields to optional variables. It then builds a plain PDU or a ScopedPDU,
 * depending on snmpVersion. Finally it picks destinations: the fixed sink list if one is set,
 * otherwise routing rules matched against the alert rule name. The single built PDU is reused for
 * each destination through sendV2Trap or sendV3Trap, which share the injected Snmp session.
 */
package com.solnotia.webhookserver.endpoints;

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

public class CASpectrumSNMPEndpoint {

	private final Logger logger;
	/**
	 * Selects the trap format. Only "v2c" and "v3" are matched, case-sensitively; any other value
	 * builds no PDU, and the send loops only log.
	 */
	private final String snmpVersion;
	/**
	 * Community string placed on every v2c target; v3 does not use it.
	 */
	private final String snmpV2CCommunity_ro;
	/**
	 * Fixed receiver list. When it is non-null it takes precedence, and the routing configurations
	 * are never consulted.
	 */
	private final String[] snmpTrapSinks;
	/**
	 * Shared session used for every send; on each v3 call a user is added to its USM.
	 */
	private final Snmp snmp;
	private final String snmpV3SecurityName;
	private final String snmpV3AuthProtocol;
	private final String snmpV3AuthPassword;
	private final String snmpV3PrivProtocol;
	private final String snmpV3PrivPassword;
	
	/**
	 * Routing rules, each a map read for the keys "prefix", "destinations" (a LinkedHashMap whose
	 * values are receiver addresses) and "default". They are used only when snmpTrapSinks is null.
	 */
	private final List<Map<String, Object>> snmpMessageRoutingConfigurations;

	public CASpectrumSNMPEndpoint(final String snmpVersion, final String snmpV2CCommunity_ro, final String[] snmpTrapSinks, final Snmp snmp, final String snmpV3SecurityName, final String snmpV3AuthProtocol,
			final String snmpV3AuthPassword, final String snmpV3PrivProtocol, final String snmpV3PrivPassword, final List<Map<String, Object>> snmpMessageRoutingConfigurations) {
		
		this.logger = LoggerFactory.getLogger(getClass());
		this.snmpVersion = snmpVersion;
		this.snmpV2CCommunity_ro = snmpV2CCommunity_ro;
		this.snmpTrapSinks = snmpTrapSinks;
		this.snmpMessageRoutingConfigurations = snmpMessageRoutingConfigurations;
		this.snmpV3SecurityName = snmpV3SecurityName;
		this.snmpV3AuthProtocol = snmpV3AuthProtocol;
		this.snmpV3AuthPassword = snmpV3AuthPassword;
		this.snmpV3PrivProtocol = snmpV3PrivProtocol;
		this.snmpV3PrivPassword = snmpV3PrivPassword;
		this.snmp = snmp;
	}
	
	public void sendSNMPNotification(final Event event) throws IOException {

		//Don't send SNMP traps for the Endpoint Agent
		if (event.getAlert() != null && event.getAlert().getType().contains("Endpoint")) {
			logger.debug("Not sending trap for Endpoint Agent alert.");
			return;
		}

		// Only one of v2Trap and v3Trap is built, and securityName is set only on the v3 path; the
		// send loops test the same version string to pick the matching one.
		OctetString securityName = null;
		PDU v2Trap = null;
		ScopedPDU v3Trap = null;

		//Build + encode the PDU
		final OID trapOid = new OID("1.3.6.1.4.1.52304.29");
		// These OIDs and trapOid above share the prefix 1.3.6.1.4.1.52304 and differ only in the
		// last arc; 33 is not assigned here. trapOid is sent as the value of snmpTrapOID, and the
		// others serve as binding names.
		final OID trapWebhookEventOid = new OID("1.3.6.1.4.1.52304.30");
		final OID trapWebhookAlertType = new OID("1.3.6.1.4.1.52304.31");
		final OID alertRuleNameEventIdOid = new OID("1.3.6.1.4.1.52304.32");
		final OID alertDateStartOid = new OID("1.3.6.1.4.1.52304.34");
		final OID alertDateEndOid = new OID("1.3.6.1.4.1.52304.35");
		final OID alertEventTypeOid = new OID("1.3.6.1.4.1.52304.36");
		final OID alertTestIdOid = new OID("1.3.6.1.4.1.52304.37");
		final OID alertPermalinkOid = new OID("1.3.6.1.4.1.52304.38");
		final OID alertTestNameOid = new OID("1.3.6.1.4.1.52304.39");
		final OID alertRuleExpressionOid = new OID("1.3.6.1.4.1.52304.40");
		final OID alertRuleSeverityOid = new OID("1.3.6.1.4.1.52304.41");
		final OID alertRuleAgentScopeOid = new OID("1.3.6.1.4.1.52304.42");
		final OID alertAgentNameOid = new OID("1.3.6.1.4.1.52304.43");

		// Each variable left null is omitted from the trap, so which fields appear depends on
		// whether the event carries a test alert or an agent alert.
		Variable alertTypeVar = null;
		Variable alertRuleNameVar = null;
		Variable alertDateStartVar = null;
		Variable alertDateEndVar = null;
		Variable alertPermalinkVar = null;
		UnsignedInteger32 testIdVar = null;
		Variable alertTestNameVar = null;
		Variable alertRuleExpressionVar = null;

		// Test alerts fill every field except the agent name. testId, permalink and test name
		// exist only on this path.
		if (event.getAlert() != null) {
			alertTypeVar = new OctetString(event.getAlert().getType());
			alertRuleNameVar = new OctetString(event.getAlert().getRuleName());
			alertDateStartVar = new OctetString(event.getAlert().getDateStart());
			alertPermalinkVar = new OctetString(event.getAlert().getPermalink());
			testIdVar = new UnsignedInteger32(event.getAlert().getTestId());
			alertTestNameVar = new OctetString(event.getAlert().getTestName());
			alertRuleExpressionVar = new OctetString(event.getAlert().getRuleExpression());

			// For a test alert with no end date, an empty string is sent so the end-date binding
			// still has a value. For an agent alert, the end date stays null when absent and the
			// binding is left out.
			if (event.getAlert().getDateEnd() != null) {
				alertDateEndVar = new OctetString(event.getAlert().getDateEnd());
			} else {
				alertDateEndVar = new OctetString("");
			}

		} else if (event.getAgentAlert() != null) {

			// Agent alerts get a fixed type string. Their start and end dates go through
			// String.valueOf, so a null start date becomes the text "null" rather than dropping
			// the binding.
			alertTypeVar = new OctetString("Agent Notification");
			alertRuleNameVar = new OctetString(event.getAgentAlert().getRuleName());
			alertDateStartVar = new OctetString(String.valueOf(event.getAgentAlert().getDateStart()));
			alertRuleExpressionVar = new OctetString(event.getAgentAlert().getRuleExpression());

			if (event.getAgentAlert().getDateEnd() != null) {
				alertDateEndVar = new OctetString(String.valueOf(event.getAgentAlert().getDateEnd()));
			}
		}

		Variable alertRuleSeverityVar = null;
		// This is a substring match on the event type. Types containing neither TRIGGER nor CLEAR
		// leave the severity null, and the trap goes without it.
		if (event.getEventType().contains("TRIGGER")) {
			alertRuleSeverityVar = new OctetString("Major");
		} else if (event.getEventType().contains("CLEAR")) {
			alertRuleSeverityVar = new OctetString("Cleared");
		}

		// Scope counts monitoring points. For a test alert, BGP types count BGP monitors and other
		// types count agents, so three agents give 3. Agent alerts always report 1, and other
		// event types omit the binding. The test alert branch expects these event types to carry a
		// non-null alert.
		UnsignedInteger32 agentScopeVar = null;
		if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
			if (event.getAlert().getType().equals("BGP")) {
				agentScopeVar = new UnsignedInteger32(event.getAlert().getBgpMonitorList().size());
			} else {
				agentScopeVar = new UnsignedInteger32(event.getAlert().getAgentList().size());
			}
		} else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
			agentScopeVar = new UnsignedInteger32(1);
		}

		// Only agent alert events carry an agent name binding.
		Variable alertAgentNameVar = null;
		if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
			alertAgentNameVar = new OctetString(event.getAgentAlert().getAgentName());
		}

		// Comparison is exact, so "V2C" or "v2" falls through both branches.
		if (snmpVersion.equals("v2c")) {
			v2Trap = new PDU();
			v2Trap.setType(PDU.TRAP);
			// RuntimeMXBean uptime is in milliseconds and TimeTicks count hundredths of a second,
			// so 123456 ms becomes 12345 ticks. This is JVM uptime, not host uptime.
			v2Trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
			// sysUpTime and snmpTrapOID must be the first two bindings of a v2 trap; the order of
			// the rest is what receivers see.
			v2Trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
			if (alertDateEndVar != null) {
				v2Trap.add(new VariableBinding(alertDateEndOid, alertDateEndVar));
			}
			// Event id and event type are always bound, unlike the optional alert fields around
			// them.
			final Variable eventIdVar = new OctetString(event.getEventId());
			v2Trap.add(new VariableBinding(trapWebhookEventOid, eventIdVar));
			final Variable alertEventTypeVar = new OctetString(event.getEventType());
			v2Trap.add(new VariableBinding(alertEventTypeOid, alertEventTypeVar));
			if (alertTypeVar != null) {
				v2Trap.add(new VariableBinding(trapWebhookAlertType, alertTypeVar));
			}
			if (alertRuleNameVar != null) {
				v2Trap.add(new VariableBinding(alertRuleNameEventIdOid, alertRuleNameVar));
			}
			if (alertDateStartVar != null) {
				v2Trap.add(new VariableBinding(alertDateStartOid, alertDateStartVar));
			}
			if (testIdVar != null) {
				v2Trap.add(new VariableBinding(alertTestIdOid, testIdVar));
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

			if (agentScopeVar != null) {
				v2Trap.add(new VariableBinding(alertRuleAgentScopeOid, agentScopeVar));
			}
			if (alertAgentNameVar != null) {
				v2Trap.add(new VariableBinding(alertAgentNameOid, alertAgentNameVar));
			}
		} else if (snmpVersion.equals("v3")) {
			v3Trap = new ScopedPDU();
			v3Trap.setType(PDU.TRAP);

			// Each call creates a new local engine ID and registers a new USM, and below it a TSM,
			// with the process-wide SecurityModels singleton.
			final OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());
			USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
			SecurityModels.getInstance().addSecurityModel(usm);

			// The security name keys the user added to the session's USM and is passed to every
			// UserTarget.
			securityName = new OctetString(snmpV3SecurityName);

			OID authProtocol = null;
			OID privProtocol = null;

			// Names must match SNMP4J class names exactly, for example "AuthSHA". A null setting
			// leaves authProtocol null.
			if (snmpV3AuthProtocol != null) {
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

			// Privacy names are matched the same exact way, for example "PrivAES128". A null
			// setting leaves privProtocol null.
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

			// Passphrases are wrapped only when configured, so a missing password reaches UsmUser
			// as null.
			if (snmpV3AuthPassword != null) {
				authPassphrase = new OctetString(snmpV3AuthPassword);
			}

			if (snmpV3PrivPassword != null) {
				privPassphrase = new OctetString(snmpV3PrivPassword);
			}

			// The user is added on every call, under the same security name each time.
			snmp.getUSM().addUser(securityName, new UsmUser(securityName, authProtocol, authPassphrase, privProtocol, privPassphrase));
			SecurityModels.getInstance().addSecurityModel(new TSM(localEngineId, false));

			// As in v2c, sysUpTime and snmpTrapOID come first, then the event's id, type and end.
			v3Trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
			v3Trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
			v3Trap.add(new VariableBinding(trapWebhookEventOid, new OctetString(event.getEventId())));
			v3Trap.add(new VariableBinding(alertEventTypeOid, new OctetString(event.getEventType())));
			if (alertDateEndVar != null) {
				v3Trap.add(new VariableBinding(alertDateEndOid, alertDateEndVar));
			}
			if (alertTypeVar != null) {
				v3Trap.add(new VariableBinding(trapWebhookAlertType, alertTypeVar));
			}
			if (alertRuleNameVar != null) {
				v3Trap.add(new VariableBinding(alertRuleNameEventIdOid, alertRuleNameVar));
			}
			if (alertDateStartVar != null) {
				v3Trap.add(new VariableBinding(alertDateStartOid, alertDateStartVar));
			}
			if (testIdVar != null) {
				v3Trap.add(new VariableBinding(alertTestIdOid, testIdVar));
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

			if (agentScopeVar != null) {
				v3Trap.add(new VariableBinding(alertRuleAgentScopeOid, agentScopeVar));
			}
			if (alertAgentNameVar != null) {
				v3Trap.add(new VariableBinding(alertAgentNameOid, alertAgentNameVar));
			}
		}

		// Levels follow SNMP4J's SecurityLevel values: 1 is noAuthNoPriv, 2 authNoPriv, 3
		// authPriv. Only the non-null protocol settings decide the level: auth set with priv null
		// gives 2, both set gives 3, and priv set without auth stays 1. The level is computed for
		// v2c too, but only sendV3Trap uses it.
		int securityLevel = 1; //Default to the most insecure we can (no auth/crypt)

		if (snmpV3AuthProtocol != null) {
			if (snmpV3PrivProtocol == null) {
				securityLevel = 2;
			} else {
				securityLevel = 3;
			}
		}

		//Send the trap
		if (snmpTrapSinks != null) {
			// Every sink gets the same PDU object. An IOException from one send leaves the loop
			// and propagates, so later sinks are not reached.
			for (final String addressStr : snmpTrapSinks) {

				logger.debug("SNMP->sendNotification(): sending traps to " + addressStr + " for alert ID: " + event.getEventId() + " using SNMP version " + snmpVersion);

				// UdpAddress parses the configured string in SNMP4J's address/port form.
				final Address targetAddr = new UdpAddress(addressStr);
				if (snmpVersion.equals("v2c")) {
					sendV2Trap(v2Trap, targetAddr);
				} else if (snmpVersion.equals("v3")) {
					sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
				}
			}
		} else if (snmpMessageRoutingConfigurations != null) {

			// prefixFound records whether any rule matched. defaultDestinations keeps the
			// destinations of the last non-matching rule that has both "default" and
			// "destinations" keys.
			boolean prefixFound		= false;
			LinkedHashMap<String, Object> defaultDestinations	= null;

			for (final Map<String, Object> m : snmpMessageRoutingConfigurations) {
				//Inspect alert rule name for prefix
				String ruleName;

				// Test alert event types use the alert's rule name; every other type uses the
				// agent alert's rule name and needs getAgentAlert() non-null.
				if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
					ruleName = event.getAlert().getRuleName();
				} else {
					ruleName = event.getAgentAlert().getRuleName();
				}
				// The prefix may appear anywhere in the rule name, not only at its start, and
				// String.valueOf turns a missing prefix into "null". Every matching rule sends, so
				// a name matching two prefixes reaches both destination sets: "DB-NET rule" with
				// prefixes "DB" and "NET" sends twice.
				if (ruleName.contains(String.valueOf(m.get("prefix")))) {
					logger.debug("Prefix " + m.get("prefix") + " found in alert rule name: " + ruleName);

					// Only the map values are used as addresses, in insertion order, and the keys
					// are ignored. A matching rule with null destinations still counts as found
					// and so suppresses the default.
					final LinkedHashMap<String, Object> destinations = (LinkedHashMap<String, Object>) m.get("destinations");

					prefixFound = true;
					if (destinations != null) {
						for (final Map.Entry<String, Object> entry : destinations.entrySet()) {
							final String destination = String.valueOf(entry.getValue());

							logger.debug("SNMP->sendNotification(): sending traps to " + destination + " for alert ID: " + event.getEventId() + " using SNMP version " + snmpVersion);

							final Address targetAddr = new UdpAddress(destination);
							if (snmpVersion.equals("v2c")) {
								sendV2Trap(v2Trap, targetAddr);
							} else if (snmpVersion.equals("v3")) {
								sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
							}
						}
					}
				} else if (m.containsKey("default") && m.containsKey("destinations")) {
					//Remember the default destinations for when no prefix matches
					defaultDestinations = (LinkedHashMap<String, Object>) m.get("destinations");
				}
			}

			// The default is used only when no rule matched at all. With no default either, the
			// trap is dropped with an info log and no exception.
			if (!prefixFound) {
				if (defaultDestinations != null) {
					logger.info("No prefix found in alert rule name for SNMP trap routing - using default destination!");
					for (final Map.Entry<String, Object> entry : defaultDestinations.entrySet()) {
						final String destination = String.valueOf(entry.getValue());

						logger.debug("SNMP->sendNotification(): sending traps to " + destination + " for alert ID: " + event.getEventId() + " using SNMP version " + snmpVersion);

						final Address targetAddr = new UdpAddress(destination);
						if (snmpVersion.equals("v2c")) {
							sendV2Trap(v2Trap, targetAddr);
						} else if (snmpVersion.equals("v3")) {
							sendV3Trap(v3Trap, targetAddr, securityName, securityLevel);
						}
					}
				} else {
					logger.info("No prefix found in alert rule name for SNMP trap routing and no default destination configured. Suppressing trap.");
				}
			}
		}
	}

	/**
	 * Builds a fresh v2c CommunityTarget for each destination from the configured community. A
	 * TRAP is unconfirmed, so send's return value is not read.
	 */
	private void sendV2Trap(final PDU v2Trap, final Address targetAddr) throws IOException {
		final CommunityTarget communityTarget = new CommunityTarget();
		communityTarget.setAddress(targetAddr);
		communityTarget.setCommunity(new OctetString(snmpV2CCommunity_ro));
		communityTarget.setVersion(SnmpConstants.version2c);
		snmp.send(v2Trap, communityTarget);
	}

	/**
	 * The security level should agree with the protocols of the USM user registered under
	 * securityName, which supplies the keys for authentication at level 2 and privacy at level 3.
	 */
	private void sendV3Trap(final ScopedPDU v3Trap, final Address targetAddr, final OctetString securityName, final int securityLevel) throws IOException {
		final UserTarget userTarget = new UserTarget();
		userTarget.setAddress(targetAddr);
		userTarget.setVersion(SnmpConstants.version3);
		userTarget.setSecurityLevel(securityLevel);
		userTarget.setSecurityName(securityName);
		snmp.send(v3Trap, userTarget);
	}
	
}
