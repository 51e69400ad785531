/*
 * Stub HTTP endpoints that accept JSON posts and answer each with a canned JSON reply and status
 * 200. Each handler reads the raw body as UTF-8 and parses it into a JSON array or object only to
 * log it. Only the ticket handler copies request data into its reply, and the update and auth
 * handlers add timestamps. A failure while reading the body is only logged and leaves the data
 * null. Parse errors are not caught, so they leave the handler as an exception.
 */
package com.solnotia.webhookserver.controller;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BitBucketController

{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Millisecond precision with an ISO offset; XXX prints "Z" for UTC and a "+02:00"-style offset
     * otherwise. SimpleDateFormat keeps mutable state, so each handler builds its own instance
     * from this pattern rather than sharing one across concurrent requests.
     */
    String ISO_8601_24H_FULL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public BitBucketController()
    {
    }


    /**
     * Expects a JSON array. An empty body yields an empty string, not null, and JSONArray rejects
     * it with an exception. Whatever is sent, the reply is a responseList holding one object with
     * statusCode "200", a fixed mc_ueid and statusMsg "OK".
     */
    @PostMapping("/create")
    @ResponseBody
    public ResponseEntity<String> bitBucketCreateEventSimulator(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONArray responseList = new JSONArray();
        JSONObject response = new JSONObject();

        JSONArray req = new JSONArray();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            // The bytes are decoded as UTF-8 here directly; setCharacterEncoding above only
            // affects reader- and parameter-based access, not the raw input stream.
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // A read failure is only logged: data stays null, req stays an empty array, and the
            // reply below is still sent.
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONArray(data);
        }

        logger.debug("bitBucketCreateEventSimulator(): received json:"+req);

        response.put("statusCode", "200");
        response.put("mc_ueid", "mc.samplecell_demo-host-1.1ea7041f.0");
        response.put("statusMsg", "OK");
        responseList.put(response);

        ret.put("responseList",responseList);

        return (ResponseEntity.ok(ret.toString()));

    }

    /**
     * PUT with a JSON object body; the reply carries statusMsg "CLOSED" and the current time in
     * the ISO pattern.
     */
    @PutMapping("/update")
    @ResponseBody
    public ResponseEntity<String>  bitBucketUpdateEventSimulator(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONArray responseList = new JSONArray();
        JSONObject response = new JSONObject();
        JSONObject req = new JSONObject();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONObject(data);
        }

        logger.debug("bitBucketCloseEventSimulator(): received json:"+req);

        SimpleDateFormat sdf= new SimpleDateFormat(ISO_8601_24H_FULL_FORMAT);

        ret.put("statusCode", "200");
        ret.put("statusMsg", "CLOSED");
        ret.put("responseTimeStamp",sdf.format(new Date(System.currentTimeMillis())));

        return (ResponseEntity.ok(ret.toString()));

    }

    /**
     * Accepts a JSON array and always answers {"message":"OK"}.
     */
    @PostMapping("/moogsoft")
    @ResponseBody
    public ResponseEntity<String>  bitBucketMoogsoftSimulator(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONArray responseList = new JSONArray();
        JSONObject response = new JSONObject();
        JSONArray req = new JSONArray();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONArray(data);
        }

        logger.debug("bitBucketMoogsoftSimulator(): received json:"+req);

        ret.put("message", "OK");

        return (ResponseEntity.ok(ret.toString()));
    }

    /**
     * Accepts a JSON object and answers with a single fixed id in storedCorrelationIds; only the
     * response object is returned.
     */
    @PostMapping("/dynatrace")
    @ResponseBody
    public ResponseEntity<String>  bitBucketDynatrace(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONArray responseList = new JSONArray();
        JSONObject response = new JSONObject();
        JSONObject req = new JSONObject();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONObject(data);
        }

        logger.debug("bitBucketDynatrace(): received json:"+req);

        JSONArray correlationIds = new JSONArray();
        correlationIds.put("1239781230192124");
        response.put("storedCorrelationIds", correlationIds);

        return (ResponseEntity.ok(response.toString()));
    }

    /**
     * Echoes the request's ticket.subject under a fixed id, so {"ticket":{"subject":"Disk full"}}
     * gets {"ticket":{"id":123456,"subject":"Disk full"}}. A body without ticket or subject makes
     * getJSONObject or getString throw, so the handler fails instead of replying.
     */
    @PostMapping("/api/v2/tickets.json")
    @ResponseBody
    public ResponseEntity<String>  bitBucketZendeskCreateTicketSimulator(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONObject req = new JSONObject();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONObject(data);
        }

        logger.debug("bitBucketZendeskSimulator(): received json:"+req);

        JSONObject ticket = new JSONObject();
        ticket.put("id",123456);
        ticket.put("subject",req.getJSONObject("ticket").getString("subject"));

        ret.put("ticket",ticket);

        return (ResponseEntity.ok(ret.toString()));
    }


    /**
     * Reports a passed authentication whatever the body holds. The parsed body is only logged, and
     * it prints as null when the read failed.
     */
    @PostMapping("/bitbucket_auth_srv")
    @ResponseBody
    public ResponseEntity<String>  bitBucketAuthServerSimulator(HttpServletRequest request)
    {
        String data = null;
        JSONObject jsonObject = null;
        try {
            request.setCharacterEncoding("UTF-8");

            // Extract the chunked JSON data POSTed by the client:
            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            jsonObject = new JSONObject(data);
        }

        logger.debug("authServerSimulator(): json:"+jsonObject);

        JSONObject ret = new JSONObject();
        JSONObject response = new JSONObject();

        SimpleDateFormat sdf= new SimpleDateFormat(ISO_8601_24H_FULL_FORMAT);

        // expires is ten minutes after the current time, formatted with the same pattern as
        // responseTimeStamp.
        response.put("expires", sdf.format(new Date(System.currentTimeMillis()+TimeUnit.MINUTES.toMillis(10))));
        response.put("authPassed", true);
        response.put("authToken", "<AUTH_TOKEN>");
        response.put("status", "OK");

        ret.put("statusMsg", "OK");
        ret.put("response", response);
        ret.put("statusCode", "200");
        ret.put("responseTimeStamp",sdf.format(new Date(System.currentTimeMillis())));

        return (ResponseEntity.ok(ret.toString()));
    }

    /**
     * Accepts a JSON object and always answers {"message":"OK"}.
     */
    @PostMapping("/alertsapi")
    @ResponseBody
    public ResponseEntity<String>  bitBucketAlertsApiSimulator(HttpServletRequest request)
    {
        JSONObject ret = new JSONObject();
        JSONArray responseList = new JSONArray();
        JSONObject response = new JSONObject();
        JSONObject req = new JSONObject();

        String data = null;

        try {
            request.setCharacterEncoding("UTF-8");

            InputStream is = request.getInputStream();
            byte[] responseBody = IOUtils.toByteArray(is);
            data = new String(responseBody, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception raised: " + e);
        }

        if (data != null) {
            req = new JSONObject(data);
        }

        logger.debug("bitBucketAlertsApiSimulator(): received json:"+req);

        ret.put("message", "OK");

        return (ResponseEntity.ok(ret.toString()));
    }
}
