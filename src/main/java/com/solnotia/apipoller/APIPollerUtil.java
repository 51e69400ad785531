/*
 * Holds a Network and a fixed webhook server URL, and offers helpers that pollers share. One
 * helper posts a JSON payload to the webhook server and logs the response. Another posts a JSON
 * payload to any URL and returns the status code, and a third maps test type identifiers to
 * display names. Both send paths accept any Object but only act on JSONObject instances. HTTP
 * error status and detail are logged rather than thrown.
 */
package com.solnotia.apipoller;

import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APIPollerUtil Class: Contains some of the common methods used by various API Poller classes
 */
public class APIPollerUtil {
    Network network;
    /**
     * Destination for sendWebhookServerData only; transmit takes its target URL per call instead.
     */
    String targetWebhookServerUrl;
    private final Logger logger;

    /**
     * Package-private, so only classes in this package can create one; the logger is named after
     * the runtime class.
     */
    APIPollerUtil(Network network, String targetWebhookServerUrl) {
        this.network = network;
        this.targetWebhookServerUrl = targetWebhookServerUrl;
        logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * sendWebhookServerData: Sends webhook payload JSON to the configured webhook server.
     *
     * @param o - JSONObject or other object containing data to send to webhook server
     */
    public void sendWebhookServerData(Object o) throws IOException {
        if (o instanceof JSONObject) {
            // The last argument is true here and false in transmit, which is the only difference
            // between the two calls.
            HttpResponseInfo httpResponseInfo = network.transmitData(targetWebhookServerUrl, null, null, null,
                    null, o, "POST", true);
            // A null result is the one case turned into an exception, so callers can tell an
            // unreachable server apart from an HTTP error status, which is only logged.
            if (httpResponseInfo == null) {
                throw new IOException("No response from webhook server " + targetWebhookServerUrl);
            }

            int httpResponseCode = httpResponseInfo.getHttpResponseCode();

            // Error detail JSON is logged, indented by 4, whenever present, regardless of the
            // status code.
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from " + targetWebhookServerUrl + ": " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }

            // Only exactly 200 counts as success; 201 or 204, for example, fall into the warning
            // branch.
            if (httpResponseCode == 200) {
                logger.debug("API Poller received HTTP 200 OK from webhook server. Webhook sent.");
            } else {
                logger.warn("API Poller received HTTP " + (httpResponseCode));
            }
        } else {
            // Non-JSON payloads are dropped with a warning: nothing is sent and no exception
            // reaches the caller.
            logger.warn("Invalid webhook object: " + o);
        }
    }

    /**
     * Posts a JSONObject to the given URL and returns its HTTP status; for any other object
     * nothing is sent and the initial 0 is returned.
     */
    public int transmit(Object o, String targetUrl) throws IOException {
        int httpResponseCode = 0;
        if (o instanceof JSONObject) {
            HttpResponseInfo httpResponseInfo = network.transmitData(targetUrl, null, null, null,
                    null, o, "POST", false);
            httpResponseCode = httpResponseInfo.getHttpResponseCode();
            if (httpResponseInfo.getHttpErrorResponseDetailJson() != null) {
                logger.warn("Error details from " + targetUrl + ": " + httpResponseInfo.getHttpErrorResponseDetailJson().toString(4));
            }
        }
        return httpResponseCode;
    }

    /**
     * Maps a test type identifier to its display name, for example "agent-to-server" becomes
     * "Network - Agent to Server". Any unlisted identifier yields null, so callers must handle a
     * null result, and a null input makes the string switch throw a NullPointerException.
     */
    public String convertTestTypeName(String inName) {
        String outName;

        switch (inName) {
            case "http-server":
                outName = "HTTP Server";
                break;
            case "page-load":
                outName = "Page Load";
                break;
            case "agent-to-agent":
                outName = "Network - Agent to Agent";
                break;
            case "agent-to-server":
                outName = "Network - Agent to Server";
                break;
            case "bgp":
                outName = "Routing - BGP";
                break;
            case "dns-dnssec":
                outName = "DNSSEC";
                break;
            case "dns-server":
                outName = "DNS Server";
                break;
            case "dns-trace":
                outName = "DNS Trace";
                break;
            case "dnsp-domain":
                outName = "DNS+ Domain";
                break;
            case "dnsp-server":
                outName = "DNS+ Server Latency";
                break;
            case "transactions":
                outName = "Web - Transaction";
                break;
            case "web-transactions":
                outName = "Transactions 2.0";
                break;
            case "ftp-server":
                outName = "Web - FTP Server";
                break;
            case "network":
                outName = "Network";
                break;
            case "sip-server":
                outName = "Voice - SIP Server";
                break;
            case "voice":
                outName = "Voice - RTP Stream";
                break;
            case "voice-call":
                outName = "Voice - Voice Call";
                break;
            default:
                outName = null;
                break;
        }
        return outName;
    }
}
