/*
 * Sends one HTTP request with a JSON body and wraps the reply in an HttpResponseInfo. transmitData
 * opens the connection and, if asked, hands it to the SSLUtilities helpers. It then picks an
 * Authorization header from authType and writes payload.toString() as UTF-8. Finally it reads
 * either the normal stream or the error stream and sorts the body into JSON or text. When an
 * exception escapes those steps, parseExceptionForHTTPResponseCode scans its stack trace for a
 * familiar status code so a status can still be returned.
 */
package com.solnotia.util.network;

import com.solnotia.util.misc.SSLUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Network
{
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Returns null when an exception occurs before any response is recorded and its stack trace
	 * holds none of the codes parseExceptionForHTTPResponseCode looks for, so callers must check
	 * for null.
	 */
	public HttpResponseInfo transmitData(String urlStr,String authToken,String authType,
			String userName,String password,Object payload,String requestMethod,boolean trustAllCerts)
	{
		logger.warn("NETAPP transmitData init:->");

		BufferedWriter bw;
		HttpResponseInfo httpResponseInfo = null;

		URL url;
		HttpURLConnection hc;

		try {

			url = new URL(urlStr);
			hc=(HttpURLConnection) url.openConnection();

			if (trustAllCerts) {
				SSLUtilities.trustAllHostnames(hc);
				SSLUtilities.trustAllHttpsCertificates(hc);
			}

			logger.warn("NETAPP authType:-> "+authType);

			String basicAuth=null;

			// A null authType, or one matching no case, sends no Authorization header. The asserts
			// only run when the JVM has assertions enabled; otherwise a null token is concatenated
			// as text, giving for example "Bearer null".
			if (authType != null) {
				switch (authType) {

					case "Basic":
						// A password takes precedence over a token. With userName "svc" and
						// password "pw" the credentials are "svc:pw". With only token "t1" they
						// become "svc/token:t1". Either string is Base64-encoded after "Basic ".
						if(userName != null && password != null){
							String credentials = userName + ":" + password;
							basicAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
						}
						else if(userName != null && authToken != null){
							String credentials = userName + "/token" + ":" + authToken;
							basicAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
						}
						hc.setRequestProperty("Authorization", basicAuth);
						break;
					case "Splunk":
						assert authToken != null;
						hc.setRequestProperty("Authorization","Splunk "+authToken);
						break;
					case "authToken":
						assert authToken != null;
						hc.setRequestProperty("Authorization","authToken "+authToken);
						break;
					case "Bearer":
						assert authToken !=null;
						hc.setRequestProperty("Authorization","Bearer "+authToken);
						break;
					case "GenieKey":
						assert authToken !=null;
						hc.setRequestProperty("Authorization","GenieKey "+authToken);
						break;
					case "Api-Token":
						assert authToken !=null;
						hc.setRequestProperty("Authorization","Api-Token "+authToken);
						break;
				}
			}

			hc.setDoOutput(true);

			// HttpURLConnection has no PATCH, so it goes as a POST that names the method in a header.
			if(requestMethod.equals("PATCH")) {
				hc.setRequestProperty("X-HTTP-Method-Override", "PATCH");
				hc.setRequestMethod("POST");
			} else {
				// Other methods are upper-cased, so "put" goes out as PUT; the PATCH test above is
				// case-sensitive.
				hc.setRequestMethod(requestMethod.toUpperCase());
			}

			hc.setRequestProperty("Content-Type", "application/json");
			hc.setRequestProperty("Accept", "application/json");
			
			// The body is written and flushed before getResponseCode, which is the call that sends
			// the request and waits for the reply.
			bw = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), StandardCharsets.UTF_8));
				bw.write(payload.toString());
			bw.flush();

			// getInputStream throws for a 4xx or 5xx status, whose body is in the error stream.
			if(hc.getResponseCode() < 400) {
				String response = null;
				JSONObject responseJSON = null;
				BufferedReader br = new BufferedReader(new InputStreamReader(hc.getInputStream()));
				StringBuilder sb = new StringBuilder();

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}

				// Only a body whose very first character is "{" is parsed as JSON. A JSON array
				// such as "[1]", or a body with leading whitespace, is kept as text. Each line
				// gets a trailing "\n", so a one-line body "ok" is stored as "ok\n".
				if (sb.toString().startsWith("{")) {
					// JSON response
					responseJSON = new JSONObject(sb.toString());
					logger.debug("JSON response received from server: " + new JSONObject(sb.toString()));
				} else {
					// Must be text response
					response = sb.toString();
				}

				httpResponseInfo = new HttpResponseInfo(hc.getResponseCode());

				if (responseJSON != null) {
					httpResponseInfo.setHttpResponseDetailJson(responseJSON);
				} else {
					httpResponseInfo.setHttpResponseDetailText(response);
				}
				br.close();
			}

			// When an error stream exists, the HttpResponseInfo built here replaces any earlier
			// one, and the body goes into the error fields instead of the detail fields.
			if(hc.getErrorStream() != null) {
				String response = null;
				JSONObject responseJSON = null;

				BufferedReader br = new BufferedReader(new InputStreamReader(hc.getErrorStream()));
				StringBuilder sb = new StringBuilder();

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}

				if (sb.toString().startsWith("{")) {
					// JSON response
					responseJSON = new JSONObject(sb.toString());
					logger.debug("JSON response received from server: " + new JSONObject(sb.toString()));
				} else {
					// Must be text response
					response = sb.toString();
				}

				httpResponseInfo = new HttpResponseInfo(hc.getResponseCode());

				if (responseJSON != null) {
					httpResponseInfo.setHttpErrorResponseDetailJson(responseJSON);
				} else {
					httpResponseInfo.setHttpResponseErrorDetailText(response);
				}
				br.close();
			}

			bw.close();
			hc.disconnect();
		}
		
		catch (FileNotFoundException e) {
			// Handle 404 as special case
			logger.warn("Caught FileNotFoundException while transmitting data downstream:", e);
			// Set default ERROR code of 404:
			int httpResponseCode=404;
			// Don't overwrite HTTP response code already acquired from our downstream target
			if (httpResponseInfo == null) {
				httpResponseInfo=new HttpResponseInfo(httpResponseCode);
			}
		}
		catch (java.lang.Exception e) {
			logger.warn("Caught general exception while transmitting data downstream:", e);

			// Handle anything else that happens here. We try to parse the
			// exception e to see if there's a commonly-representable HTTP response code
			// in there:
			int httpResponseCode=parseExceptionForHTTPResponseCode(e);
			// A result of -1 means no code was found; httpResponseInfo then stays as it was,
			// possibly null.
			if (httpResponseCode != -1) {
				logger.info("Extracted HTTP response code " + httpResponseCode + " from exception; continuing.");
				if (httpResponseInfo == null) {
					httpResponseInfo=new HttpResponseInfo(httpResponseCode);
				}
			}
		}
		
		return httpResponseInfo;
	}

	/**
	 * Prints the whole stack trace, causes included, to a string and tests the codes in a fixed
	 * order, so the first listed code present wins. For example, a trace containing both "404" and
	 * "400" yields 400. The digits may sit anywhere in the text, even inside a longer number. A
	 * trace whose only code text is "code: 503" yields 503, and one with none of the codes yields
	 * -1.
	 */
	public static int parseExceptionForHTTPResponseCode(java.lang.Exception e)
	{
		int httpResponseCode=-1;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		// Look for a known HTTP status code anywhere in the stack trace text
		if (sw.toString().contains("400"))
			httpResponseCode=400;
		else if (sw.toString().contains("401"))
			httpResponseCode=401;
		else if (sw.toString().contains("403"))
			httpResponseCode=403;
		else if (sw.toString().contains("404"))
			httpResponseCode=404;
		else if (sw.toString().contains("500"))
			httpResponseCode=500;
		else if (sw.toString().contains("502"))
			httpResponseCode=502;
		else if (sw.toString().contains("503"))
			httpResponseCode=503;
		else if (sw.toString().contains("504"))
			httpResponseCode=504;
				
		return httpResponseCode;
	}
}
