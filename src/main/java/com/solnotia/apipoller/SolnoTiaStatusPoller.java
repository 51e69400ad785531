/*
 * Polls a status page through TEAPI and forwards non-normal statuses as a webhook event. Each call
 * to getSolnoTiaStatus fetches the JSON payload and compares its page.updated_at with the value
 * kept from the previous call, so an unchanged page is only logged. A changed page with an
 * indicator other than "none" is wrapped by buildPlatformStatusWebhook and sent through
 * APIPollerUtil.
 */
package com.solnotia.apipoller;

import com.solnotia.util.network.TEAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolnoTiaStatusPoller {
    String urlStr;
    URL url;
    TEAPI teapi;
    APIPollerUtil apiPollerUtil;
    /**
     * The page.updated_at of the last payload handled; while null, the next poll always processes
     * the payload.
     */
    String lastUpdateTimestamp;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public SolnoTiaStatusPoller(String urlStr, TEAPI teapi, APIPollerUtil apiPollerUtil){
        this.urlStr = urlStr;
        this.teapi = teapi;
        this.apiPollerUtil = apiPollerUtil;
        try {
            this.url = new URL(urlStr);
        } catch (MalformedURLException e) {
            logger.warn("Exception raised while creating url:",e);
        }
    }

    public void getSolnoTiaStatus(){
        JSONObject payload = teapi.getUrl(urlStr,null,null);
        // The payload must hold page.updated_at; org.json's getJSONObject and getString throw
        // JSONException when a key is absent.
        if (lastUpdateTimestamp != null && lastUpdateTimestamp.equals(payload.getJSONObject("page").getString("updated_at"))){
            logger.info("No changes detected in SolnoTia status; last update was "+lastUpdateTimestamp);
        } else {
            // The timestamp is recorded before the status is checked or sent; a failed webhook
            // send resets it, so the next poll sends the status again.
            lastUpdateTimestamp = payload.getJSONObject("page").getString("updated_at");
            // A payload without status.indicator sends nothing, yet its timestamp stays recorded,
            // so that update is not retried.
            if (payload.has("status") && payload.getJSONObject("status").has("indicator")) {
                if (payload.getJSONObject("status").getString("indicator").equals("none")) {
                    logger.info("SolnoTia reports status as " + payload.getJSONObject("status").getString("description") + ".");
                } else {
                    JSONObject data = new JSONObject();
                    JSONObject pageObj = null;
                    JSONArray incidentsArr = null;
                    if (payload.has("page")) {
                        pageObj = payload.getJSONObject("page");
                    }
                    if (payload.has("incidents")) {
                        incidentsArr = payload.getJSONArray("incidents");
                    }
                    // org.json's put with a null value removes the key, so a payload lacking
                    // "incidents" yields data without that key.
                    data.put("page", pageObj);
                    data.put("incidents", incidentsArr);
                    data.put("status", payload.getJSONObject("status"));
                    try {
                        apiPollerUtil.sendWebhookServerData(buildPlatformStatusWebhook(data));
                    } catch (IOException e) {
                        logger.warn("Unable to send platform event to webhook server:", e);
                        lastUpdateTimestamp = null;
                    }
                }
            }
        }
    }

    /**
     * Wraps the data as {"eventType":"PLATFORM_STATUS","platformStatus":data}.
     */
    private JSONObject buildPlatformStatusWebhook(JSONObject dataToSend){
        JSONObject webhook = new JSONObject();
        webhook.put("eventType", "PLATFORM_STATUS");
        webhook.put("platformStatus", dataToSend);
        return webhook;
    }
}
