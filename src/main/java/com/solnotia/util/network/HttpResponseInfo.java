/*
 * Holds the outcome of one HTTP call made by Network.transmitData: the status code plus the
 * response body. The body is kept either as a parsed JSON object or as raw text, with separate
 * fields for a success body and an error body. Only the status is set at construction.
 * transmitData then fills at most one body field, and the others stay null.
 */
package com.solnotia.util.network;

import org.json.JSONObject;

public class HttpResponseInfo
{
	int httpResponseCode;

	JSONObject httpResponseDetailJson;
	JSONObject httpResponseErrorDetailJson;
	String httpResponseDetailText;
	String httpResponseErrorDetailText;
	
	/**
	 * Package-private, so only code in this package creates instances; all four body fields start
	 * out null.
	 */
	HttpResponseInfo(int httpResponseCode)
	{
		this.httpResponseCode=httpResponseCode;
		this.httpResponseDetailJson=null;
		this.httpResponseErrorDetailJson=null;
		this.httpResponseDetailText=null;
		this.httpResponseErrorDetailText=null;
	}
	
	public int getHttpResponseCode() {return this.httpResponseCode;}
	public void setHttpResponseCode(int httpResponseCode) {this.httpResponseCode=httpResponseCode;}

	public JSONObject getHttpResponseDetailJson() {return this.httpResponseDetailJson;}
	public void setHttpResponseDetailJson(JSONObject detail) {this.httpResponseDetailJson=detail;}

	public JSONObject getHttpErrorResponseDetailJson() {return this.httpResponseErrorDetailJson;}
	public void setHttpErrorResponseDetailJson(JSONObject errorDetail) {this.httpResponseErrorDetailJson=errorDetail;}

	public String getHttpResponseDetailText() {return this.httpResponseDetailText;}
	public void setHttpResponseDetailText(String httpResponseDetailText) {this.httpResponseDetailText=httpResponseDetailText;}

	public String getHttpResponseErrorDetailText() {return this.httpResponseErrorDetailText;}
	public void setHttpResponseErrorDetailText(String errorDetail) {this.httpResponseErrorDetailText=errorDetail;}
}
