/*
 * Turns monitoring test results into per-agent JSON analyses and diagnostic listings for alerts.
 * The public entry point, analyzeEventMetrics, reads the alert's type and passes the raw metric
 * JSON, keyed under "web" and "net", to the page load, HTTP server and end-to-end analyzers. Each
 * analyzer filters records and writes readable sentences into a "summary" array. The private
 * create helpers take typed metric lists, keep the records whose agent or monitor id matches, and
 * copy their fields into JSON arrays. Other helpers walk HAR entries and path visualization hops
 * to find failed requests and slow providers, building results only from their arguments.
 */
package com.solnotia.util.analysis;

import com.solnotia.util.Agent;
import com.solnotia.util.Alert;
import com.solnotia.util.metrics.BGPMetric;
import com.solnotia.util.metrics.DNSServerMetric;
import com.solnotia.util.metrics.DNSTraceMetric;
import com.solnotia.util.metrics.DetailedPathVisualizationMetric;
import com.solnotia.util.metrics.EndToEndMetric;
import com.solnotia.util.metrics.FTPServerMetric;
import com.solnotia.util.metrics.HTTPServerMetric;
import com.solnotia.util.metrics.PageLoadMetric;
import com.solnotia.util.metrics.PathVisualizationMetric;
import com.solnotia.util.metrics.RTPStreamMetric;
import com.solnotia.util.metrics.SolnoTiaPVEndpoint;
import com.solnotia.util.metrics.TransactionDetailMetric;
import com.solnotia.util.network.TEAPI;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAnalyzer 
{
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private TEAPI teapi;
	
	public DataAnalyzer() {}
	
	/**
	 * Analyzes metrics data for a given alert (i.e., for events).
	 * 
	 * @param metricDataObj - JSONObject - metric data for a given Alert
	 * @param alert - Alert - specific Alert data
	 * @return JSONObject containing analysis of data
	 */
	public JSONObject analyzeEventMetrics(JSONObject metricDataObj, Alert alert)
	{
		// Every result starts with these identifying fields from the alert. An alert whose type
		// matches none of the branches below gets only these fields, plus the agent list.
		JSONObject eventAnalysisObj = new JSONObject();
		eventAnalysisObj.put("alertType", alert.getType());
		eventAnalysisObj.put("ruleExpression", alert.getRuleExpression());
		eventAnalysisObj.put("alertId", alert.getAlertId());
		eventAnalysisObj.put("testName", alert.getTestName());
		eventAnalysisObj.put("testId", alert.getTestId());
		
		// BGP alerts carry no agent list in the result. For every other type the list is stored
		// here, and the analyzers below match agent names against that same list.
		if(!alert.getType().equals("BGP"))
			eventAnalysisObj.put("agents", alert.getAgentList());
		
		// Page Load
		if(alert.getType().equals("Page Load"))
		{	
			// Each sub-analysis runs only when its section is present. A Page Load alert whose
			// data lacks "web" or "net" leaves out the matching keys instead of failing.
			if(metricDataObj.has("web"))
			{
				if(metricDataObj.getJSONObject("web").has("pageLoad"))
					eventAnalysisObj.put("pageLoadAnalysis", this.analyzePageLoadMetrics(metricDataObj, alert.getAgentList()));
				if(metricDataObj.getJSONObject("web").has("httpServer"))
					eventAnalysisObj.put("httpServerAnalysis", this.analyzeHttpServerMetrics(metricDataObj, alert.getAgentList()));
			}
			
			if(metricDataObj.has("net"))
			{	
				// For Page Load the end-to-end result is stored under "networkEndToEndAnalysis".
				// The HTTP Server branch below stores the same analysis under "endToEndAnalysis",
				// so consumers must read the key that fits the alert type.
				if(metricDataObj.getJSONObject("net").has("metrics"))
					eventAnalysisObj.put("networkEndToEndAnalysis", this.analyzeEndToEndMetrics(metricDataObj, alert.getAgentList()));
				// Path visualization and BGP data are only noted in the debug log and add nothing
				// to the returned object.
				if(metricDataObj.getJSONObject("net").has("pathVis"))
					logger.debug("Page Load alert: Path visualization data - present");
				if(metricDataObj.getJSONObject("net").has("bgpMetrics"))
					logger.debug("Page Load alert: BGP Metric data - present");
			}		
		} 
		// HTTP Server
		else if(alert.getType().equals("HTTP Server"))
		{
			
			// This reads "web" without checking for it first, so HTTP Server data must contain a
			// "web" object or getJSONObject throws JSONException.
			if(metricDataObj.getJSONObject("web").has("httpServer"))
				eventAnalysisObj.put("httpServerAnalysis", this.analyzeHttpServerMetrics(metricDataObj, alert.getAgentList()));
			
			if(metricDataObj.has("net"))
			{	
				if(metricDataObj.getJSONObject("net").has("metrics"))
					eventAnalysisObj.put("endToEndAnalysis", this.analyzeEndToEndMetrics(metricDataObj, alert.getAgentList()));
				
				if(metricDataObj.getJSONObject("net").has("pathVis"))
					logger.debug("HTTP Server alert: Path visualization data - present");
				if(metricDataObj.getJSONObject("net").has("bgpMetrics"))
					logger.debug("HTTP Server alert: BGP Metric data - present");
			}
			
			
		}
		// End-to-End (Server)
		else if(alert.getType().equals("End-to-End (Server)"))
		{
			// Likewise, an End-to-End (Server) alert needs a "net" object, or getJSONObject throws
			// JSONException.
			if(metricDataObj.getJSONObject("net").has("metrics"))
				eventAnalysisObj.put("endToEndAnalysis", this.analyzeEndToEndMetrics(metricDataObj, alert.getAgentList()));
		}
		return eventAnalysisObj;
	}
	
	/**
	 * Analyzes Page Load Metrics
	 * @param metricDataObj
	 * @param agents
	 * @return
	 */
	//TODO add support for additional checks
	private JSONArray analyzePageLoadMetrics(JSONObject metricDataObj, List<Agent> agents)
	{
		// Builds one object for each pageLoad record that shows a problem. Every record is
		// examined whatever its agent, because no agent filter is applied here.
		JSONArray analysisArr = new JSONArray();
		JSONObject plObjTop = metricDataObj.getJSONObject("web");
		
		for(int i = 0; i < plObjTop.getJSONArray("pageLoad").length(); ++i)
		{
			JSONObject plObj = plObjTop.getJSONArray("pageLoad").getJSONObject(i);
			JSONObject analysisObj = new JSONObject();
			
			
			// A record counts as a problem when numErrors is present and nonzero, or when
			// errorDetails is present. For example, numErrors 3 with no errorDetails yields
			// {agentName, pageLoadErrors: 3}, while numErrors 0 with no errorDetails yields
			// nothing.
			if(plObj.has("numErrors"))
			{
				if(plObj.getInt("numErrors") != 0)
				{
					analysisObj.put("agentName", plObj.getString("agentName"));
					analysisObj.put("pageLoadErrors", plObj.getInt("numErrors"));
				}
			}
			
			if(plObj.has("errorDetails"))
			{
				// agentName is set here only if the numErrors check has not already added it. A
				// record with both problems therefore yields a single object holding agentName,
				// pageLoadErrors and errorDetails.
				if(!analysisObj.has("agentName"))
				{
					analysisObj.put("agentName", plObj.getString("agentName"));
				}
				analysisObj.put("errorDetails", plObj.getString("errorDetails"));
			}
			
			// An empty object means a clean record and is left out, so the array is empty when no
			// record reports errors.
			if(analysisObj.length() != 0)
				analysisArr.put(analysisObj);
		} 
		return analysisArr;
	}
	
	/**
	 * Analyzes HTTP Server metrics
	 *  
	 * @param metricDataObj JSONObject containing the HTTP Metrics
	 * @param agents - List<Agent> the applicable agents associated with the test 
	 * belonging to the event in question
	 * @return JSONObject containing a summary JSONArray
	 */
	private JSONObject analyzeHttpServerMetrics(JSONObject metricDataObj, List<Agent> agents)
	{
		JSONObject analysisTopObj = new JSONObject();
		JSONArray analysisArr = new JSONArray();
		
		// Each httpServer record is compared by name against every agent in the list. Records from
		// agents not in the list are dropped, and a record is kept once for each matching agent,
		// so a name listed twice produces two identical entries.
		for(int i = 0; i < metricDataObj.getJSONObject("web").getJSONArray("httpServer").length(); ++i)
		{
			JSONObject htObj = metricDataObj.getJSONObject("web").getJSONArray("httpServer").getJSONObject(i);
			
			for(int j = 0; j < agents.size(); ++j)
			{
				if(agents.get(j).getName().equals(htObj.getString("agentName")))
				{
					JSONObject analysisObj = new JSONObject();
					analysisObj.put("agentName", htObj.getString("agentName"));
					
					// A record with errorDetails must also have errorType. Otherwise responseCode
					// and all five timing fields must be present as ints, or getInt throws
					// JSONException.
					if(htObj.has("errorDetails"))
					{
						analysisObj.put("errorType", htObj.getString("errorType"));
						analysisObj.put("errorDetails", htObj.getString("errorDetails"));
					} else {
						analysisObj.put("responseCode", htObj.getInt("responseCode"));
						analysisObj.put("connectTime", htObj.getInt("connectTime"));
						analysisObj.put("dnsTime", htObj.getInt("dnsTime"));
						analysisObj.put("waitTime", htObj.getInt("waitTime"));
						analysisObj.put("responseTime", htObj.getInt("responseTime"));
						analysisObj.put("totalTime", htObj.getInt("totalTime"));
					}
					analysisArr.put(analysisObj);
				}
			}
		}
		
		//Write a summary
		JSONArray summary = new JSONArray();
		// A second pass over the kept entries writes one {description} object per entry, in the
		// same order.
		for(int i = 0; i < analysisArr.length(); ++i)
		{
			JSONObject analysisObj = analysisArr.getJSONObject(i);
			JSONObject summaryObj = new JSONObject();
			// errorDetails is tested first because error entries carry no responseCode, and the
			// getInt call in the next branch would throw on them.
			if(analysisObj.has("errorDetails"))
			{
				summaryObj.put("description", "Agent "+analysisObj.getString("agentName")+" reports error type "+
						analysisObj.getString("errorType")+". Details: "+analysisObj.getString("errorDetails"));
			} 
	
			else if (analysisObj.getInt("responseCode") != 200)
			{
				// Any code other than 200, including other 2xx codes such as 204, is reported as
				// the code alone without timings, e.g. "Agent A encountered a response code of
				// 404".
				summaryObj.put("description", "Agent "+analysisObj.getString("agentName")+
						" encountered a response code of "+analysisObj.getInt("responseCode"));
			} 
			
			else {
				// Only a 200 response gets the full timing line, e.g. "Agent A reports
				// responseCode=200, connectTime=12, dnsTime=3, waitTime=40, responseTime=55,
				// totalTime=60".
				summaryObj.put("description", "Agent "+analysisObj.getString("agentName")+
						" reports responseCode="+ analysisObj.getInt("responseCode")+", connectTime="+ 
						analysisObj.getInt("connectTime")+", dnsTime="+ analysisObj.getInt("dnsTime")+", waitTime="+
						analysisObj.getInt("waitTime")+", responseTime="+analysisObj.getInt("responseTime")+
						", totalTime="+analysisObj.getInt("totalTime"));
			}
			
			summary.put(summaryObj);
		}
		
		// The per-agent detail array is not returned; callers see only the summary sentences.
		analysisTopObj.put("summary", summary);
	
		return analysisTopObj;
	}
	
	/**
	 * Analyzes End-to-End metrics for a given alert
	 * @param metricDataObj
	 * @param agents a List<Agent> containing the applicable agents for the metrics data
	 * @return JSONObject containing a summary JSONArray
	 */
	private JSONObject analyzeEndToEndMetrics(JSONObject metricDataObj, List<Agent> agents)
	{
		JSONObject analysisTopObj = new JSONObject();
		JSONArray analysisArr = new JSONArray();
		
		// Uses the same name-matching filter as the HTTP analysis. The analysis object is created
		// once per record before the agent loop, so a name listed twice appends the same object
		// twice rather than two copies.
		for(int i = 0; i < metricDataObj.getJSONObject("net").getJSONArray("metrics").length(); ++i)
		{
			JSONObject analysisObj = new JSONObject();
			JSONObject eeObj = metricDataObj.getJSONObject("net").getJSONArray("metrics").getJSONObject(i);
			
			for(int j = 0; j < agents.size(); ++j)
			{
				if(agents.get(j).getName().equals(eeObj.getString("agentName")))
				{
					analysisObj.put("agentName", eeObj.getString("agentName"));
					
					// Every metric field is optional here and each key is copied only when
					// present. The HTTP analysis, by contrast, requires its fields.
					if(eeObj.has("server"))
						analysisObj.put("server", eeObj.getString("server"));
					
					if(eeObj.has("serverIp"))
						analysisObj.put("serverIp", eeObj.getString("serverIp"));
																			
					// An entry with errorDetails keeps only the error fields and drops loss,
					// jitter and latency even when the record has them.
					if(eeObj.has("errorDetails"))
					{	
						if(eeObj.has("errorType"))
							analysisObj.put("errorType", eeObj.getString("errorType"));
							
						analysisObj.put("errorDetails", eeObj.getString("errorDetails"));
					} else {
						if(eeObj.has("loss"))
							analysisObj.put("loss", eeObj.getFloat("loss"));
						if(eeObj.has("jitter"))
							analysisObj.put("jitter", eeObj.getFloat("jitter"));
						if(eeObj.has("minLatency"))
							analysisObj.put("minLatency", eeObj.getFloat("minLatency"));
						if(eeObj.has("avgLatency"))
							analysisObj.put("avgLatency", eeObj.getFloat("avgLatency"));
						if(eeObj.has("maxLatency"))
							analysisObj.put("maxLatency", eeObj.getFloat("maxLatency"));
						}
					analysisArr.put(analysisObj);
				}
			}
		}
		
		//Write a summary
		JSONArray summary = new JSONArray();
		for(int i = 0; i < analysisArr.length(); ++i)
		{
			JSONObject analysisObj = analysisArr.getJSONObject(i);
			JSONObject summaryObj = new JSONObject();
			
			// Error entries get a fixed sentence with the details. Unlike the HTTP summary, it
			// leaves out errorType even when errorType was stored.
			if(analysisObj.has("errorDetails"))
				summaryObj.put("description", "Agent "+analysisObj.getString("agentName")+" reports error. "+
						"Details: "+ analysisObj.getString("errorDetails"));
			
			else 
			{	
				// -1 marks a value the entry lacked, so the sentence always lists all five fields.
				// For example, an entry with only loss 0.0 and avgLatency 21.5 reads "loss=0.0,
				// jitter=-1.0, minLatency=-1.0, avgLatency=21.5, maxLatency=-1.0".
				float jitter = -1, loss = -1, minLatency = -1, avgLatency = -1, maxLatency = -1;
				
				if(analysisObj.has("loss"))
					loss = analysisObj.getFloat("loss");
				if(analysisObj.has("jitter"))
					jitter = analysisObj.getFloat("jitter");
				if(analysisObj.has("minLatency"))
					minLatency = analysisObj.getFloat("minLatency");
				if(analysisObj.has("avgLatency"))
					avgLatency = analysisObj.getFloat("avgLatency");
				if(analysisObj.has("maxLatency"))
					maxLatency = analysisObj.getFloat("maxLatency");
				
				summaryObj.put("description", "Agent "+analysisObj.getString("agentName")+" reports loss="+
						loss+", jitter="+jitter+", minLatency="+minLatency+", avgLatency="+
						avgLatency+", maxLatency="+maxLatency);
				
			}
			summary.put(summaryObj);
		}	
		// As with the HTTP analysis, only the summary array is returned.
		analysisTopObj.put("summary", summary);
		
		return analysisTopObj;
	}
	
	/**
	 * Creates listing of path visualization diagnostic details for the corresponding alert, test, and agent
	 * @param pathVisualizationMetrics
	 * @return
	 */
	private JSONArray createPathVisualizationDiagnosticDetails(List<PathVisualizationMetric> pathVisualizationMetrics, int agentId)
	{
		// For each metric of the agent, counts how many endpoints in its endpoint list do not
		// match the metric's server IP. Only metrics with at least one such endpoint are reported.
		JSONArray pathVisualizationDiagnosticArray = new JSONArray();
		
		for (int i = 0; i < pathVisualizationMetrics.size(); ++i)
		{
			PathVisualizationMetric pathVisualizationMetric = pathVisualizationMetrics.get(i);

			// Metrics are selected by numeric agent id here, whereas the analyze methods above
			// match agent names.
			if(pathVisualizationMetric.getAgentId() == agentId)
			{
				JSONObject pathVisualizationDetailObj = new JSONObject();
				String serverIp = pathVisualizationMetric.getServerIp();
				int numTraces = 0;
				int numPathVisErrors = 0;
				for(int j = 0; j < pathVisualizationMetric.getEndpointList().size(); ++j)
				{
					// The cast requires every endpoint in the list to be a SolnoTiaPVEndpoint,
					// or a ClassCastException is thrown.
					SolnoTiaPVEndpoint solnoTiaPVEndpoint = pathVisualizationMetric.getEndpointList().get(j);
					// Each endpoint counts as one trace, so numTraces ends equal to the endpoint
					// list size.
					++numTraces;
					
					// An endpoint whose IP address differs from the server IP counts as an error.
					// A null serverIp would make this equals call throw NullPointerException.
					if(!(serverIp.equals(solnoTiaPVEndpoint.getIpAddress())))
						++numPathVisErrors;
				}
				// numTraces is at least 1 whenever numPathVisErrors is nonzero, so the division
				// below cannot divide by zero. A metric with an empty endpoint list produces no
				// entry.
				if(numPathVisErrors != 0)
				{
					// Worked example: 4 endpoints with 1 mismatch gives 1/4 = 0.25, which is
					// written as "failure rate: 25.0%".
					Float pathVisErrorPercentage = (float)numPathVisErrors/numTraces;
					if((Float.compare(pathVisErrorPercentage, 0.0f)) > 0)
					{
						pathVisualizationDetailObj.put("agentId", pathVisualizationMetric.getAgentId());
						pathVisualizationDetailObj.put("agentName", pathVisualizationMetric.getAgentName());
						pathVisualizationDetailObj.put("roundId", pathVisualizationMetric.getRoundId());
						pathVisualizationDetailObj.put("pathVisualizationDateTime", pathVisualizationMetric.getDate());
						pathVisualizationDetailObj.put("pathVisualizationErrorInfo", "Path visualization errors detected (failure "
								+ "rate: " + pathVisErrorPercentage*100 + "%)");		
					}
				}

				// A metric with no mismatches leaves the object empty, and the empty object is
				// skipped.
				if(pathVisualizationDetailObj.length() != 0)
					pathVisualizationDiagnosticArray.put(pathVisualizationDetailObj);
			}
		}
		return pathVisualizationDiagnosticArray;
	}
	
	/**
	 * Creates listing of path visualization diagnostic details for the corresponding alert, test, and agent
	 * @param detailedPathVisualizationMetrics
	 * @return
	 */
	private JSONArray createDetailedPathVisualizationDiagnosticDetails(List<DetailedPathVisualizationMetric> detailedPathVisualizationMetrics, int agentId)
	{
		// Copies each metric of the agent together with its server IP and route list. No loss or
		// latency filtering is applied, so every matching metric yields an entry.
		JSONArray detailedPathVisualizationDiagnosticArray = new JSONArray();
		
		for (int i = 0; i < detailedPathVisualizationMetrics.size(); ++i)
		{
			DetailedPathVisualizationMetric detailedPathVisualizationMetric = detailedPathVisualizationMetrics.get(i);			

			if(detailedPathVisualizationMetric.getAgentId() == agentId)
			{
				JSONObject detailedPathVisualizationDetailObj = new JSONObject();
				detailedPathVisualizationDetailObj.put("agentId", detailedPathVisualizationMetric.getAgentId());
				detailedPathVisualizationDetailObj.put("serverIp", detailedPathVisualizationMetric.getServerIp());
				detailedPathVisualizationDetailObj.put("routes", detailedPathVisualizationMetric.getDpvRouteList());	
				//--!!TODO -- add relevant methods to determine if loss/latency errors (or other errors) are present
				
				if(detailedPathVisualizationDetailObj.length() != 0)
					detailedPathVisualizationDiagnosticArray.put(detailedPathVisualizationDetailObj);
			}
		}
		return detailedPathVisualizationDiagnosticArray;
	}
	
	/**
	 * Creates listing of end to end diagnostic details for the corresponding alert, test, and agent
	 * @param endToEndMetrics
	 * @return
	 */
	private JSONArray createEndToEndDiagnosticDetails(List<EndToEndMetric> endToEndMetrics, int agentId, int testId)
	{
		// Builds one entry per metric whose agent id equals agentId, carrying its round, time,
		// loss, latency, jitter and server fields. Metrics of other agents are ignored, and an
		// empty list yields an empty array.
		JSONArray endToEndDiagnosticArray = new JSONArray();
		
		for (int i = 0; i < endToEndMetrics.size(); ++i)
		{
			EndToEndMetric endToEndMetric = endToEndMetrics.get(i);
			
			if(endToEndMetric.getAgentId() == agentId)
			{
				JSONObject endToEndDetailObj = new JSONObject();
				endToEndDetailObj.put("agentId", endToEndMetric.getAgentId());
				endToEndDetailObj.put("agentName", endToEndMetric.getAgentName());
				endToEndDetailObj.put("roundId", endToEndMetric.getRoundId());
				endToEndDetailObj.put("endToEndDateTime", endToEndMetric.getDate());
				endToEndDetailObj.put("endToEndLoss", endToEndMetric.getLoss());
				endToEndDetailObj.put("endToEndAvgLatency", endToEndMetric.getAvgLatency());
				endToEndDetailObj.put("endToEndMaxLatency", endToEndMetric.getMaxLatency());
				endToEndDetailObj.put("endToEndJitter", endToEndMetric.getJitter());
				endToEndDetailObj.put("endToEndServer", endToEndMetric.getServer());
				endToEndDetailObj.put("endToEndServerIp", endToEndMetric.getServerIp());

				if(endToEndDetailObj.length() != 0)
					endToEndDiagnosticArray.put(endToEndDetailObj);
			}
		}
		return endToEndDiagnosticArray;
	}
	
	/**
	 * Creates listing of BGP diagnostic details for the corresponding alert, test, and agent
	 * @param bgpMetrics
	 * @return
	 */
	private JSONArray createBGPDiagnosticDetails(List<BGPMetric> bgpMetrics, int monitorId)
	{
		// Selects records by BGP monitor id rather than agent id. Each match contributes its
		// reachability, path changes, updates and prefix data.
		JSONArray bgpDiagnosticArray = new JSONArray();
		
		for (int i = 0; i < bgpMetrics.size(); ++i)
		{
			BGPMetric bgpMetric = bgpMetrics.get(i);
			
			if(bgpMetric.getMonitorId() == monitorId)
			{
				JSONObject bgpDetailObj = new JSONObject();
				bgpDetailObj.put("monitorId", bgpMetric.getMonitorId());
				bgpDetailObj.put("bgpReachability", bgpMetric.getReachability());
				bgpDetailObj.put("bgpPathChanges", bgpMetric.getPathChanges());
				bgpDetailObj.put("bgpDateTime", bgpMetric.getDate());
				bgpDetailObj.put("bgpUpdates", bgpMetric.getUpdates());
				bgpDetailObj.put("bgpPrefix", bgpMetric.getPrefix());
				bgpDetailObj.put("bgpPrefixId", bgpMetric.getPrefixId());	
	
				if(bgpDetailObj.length() != 0)
					bgpDiagnosticArray.put(bgpDetailObj);
			}
		}
		return bgpDiagnosticArray;
	}
	
	/**
	 * Creates listing of HTTP Server diagnostic details for the corresponding alert, test, and agent
	 * @param httpServerMetrics
	 * @return
	 */
	private JSONArray createHTTPDiagnosticDetails(List<HTTPServerMetric> httpServerMetrics, int agentId)
	{
		// Builds one entry per metric of the agent. Each entry holds agentId, roundId and
		// httpDateTime, plus either the error fields or the full timing set, never both.
		JSONArray httpDiagnosticDetailArray = new JSONArray();
		
		for(int i = 0; i < httpServerMetrics.size(); ++i)
		{
			HTTPServerMetric httpServerMetric = httpServerMetrics.get(i);
			
			if(httpServerMetric.getAgentId() == agentId)
			{
				JSONObject httpDiagnosticDetailObj = new JSONObject();
				httpDiagnosticDetailObj.put("agentId", httpServerMetric.getAgentId());
				httpDiagnosticDetailObj.put("roundId", httpServerMetric.getRoundId());
				httpDiagnosticDetailObj.put("httpDateTime", httpServerMetric.getDate());
				
				// The string "None" marks success. Any other errorType, including an empty string,
				// is treated as an error, and the timing fields are then left out. A null
				// errorType throws NullPointerException here.
				if(!httpServerMetric.getErrorType().equals("None"))
				{
					httpDiagnosticDetailObj.put("httpErrorType", httpServerMetric.getErrorType());
					httpDiagnosticDetailObj.put("httpErrorDetails", httpServerMetric.getErrorDetails());	
				} else { 
					httpDiagnosticDetailObj.put("httpConnectTime", httpServerMetric.getConnectTime());
					httpDiagnosticDetailObj.put("httpDnsTime", httpServerMetric.getDnsTime());
					httpDiagnosticDetailObj.put("httpSslTime", httpServerMetric.getSslTime());
					httpDiagnosticDetailObj.put("httpReceiveTime", httpServerMetric.getReceiveTime());
					httpDiagnosticDetailObj.put("httpRedirectTime", httpServerMetric.getRedirectTime());
					httpDiagnosticDetailObj.put("httpNumRedirects", httpServerMetric.getNumRedirects());
					httpDiagnosticDetailObj.put("httpWaitTime", httpServerMetric.getWaitTime());
					httpDiagnosticDetailObj.put("httpResponseTime", httpServerMetric.getResponseTime());
					httpDiagnosticDetailObj.put("httpTotalTime", httpServerMetric.getTotalTime());
					httpDiagnosticDetailObj.put("httpResponseCode", httpServerMetric.getResponseCode());
					httpDiagnosticDetailObj.put("httpNumWireSize", httpServerMetric.getWiresize());
				}
				
				// The entry is appended without the length check used in some other listings.
				httpDiagnosticDetailArray.put(httpDiagnosticDetailObj);
			}
		}
		return httpDiagnosticDetailArray;
	}
	
	/**
	 * Creates listing of DNS Server diagnostic details for the corresponding alert, test, and agent
	 * @param dnsServerMetrics
	 * @return
	 */
	private JSONArray createDNSServerDiagnosticDetails(List<DNSServerMetric> dnsServerMetrics, int agentId)
	{
		JSONArray dnsServerDetailArray = new JSONArray();
		
		for(int i = 0; i < dnsServerMetrics.size(); ++i)
		{
			DNSServerMetric dnsServerMetric = dnsServerMetrics.get(i);
			
			if(dnsServerMetric.getAgentId() == agentId)
			{
				// An empty errorDetails string marks success, and then the mappings and resolution
				// time are recorded. Nonempty details replace those two fields, so an entry never
				// holds both.
				JSONObject dnsServerDetailObj = new JSONObject();
				dnsServerDetailObj.put("agentId", dnsServerMetric.getAgentId());
				dnsServerDetailObj.put("roundId", dnsServerMetric.getRoundId());
				dnsServerDetailObj.put("dnsServer", dnsServerMetric.getServer());
				dnsServerDetailObj.put("dnsServerId", dnsServerMetric.getServerId());
				dnsServerDetailObj.put("dnsServerDateTime", dnsServerMetric.getDate());
				if(dnsServerMetric.getErrorDetails().length() != 0)
				{
					dnsServerDetailObj.put("dnsServerErrorDetails", dnsServerMetric.getErrorDetails());	
				}
				else
				{
					dnsServerDetailObj.put("dnsServerMappings", dnsServerMetric.getMappings());
					dnsServerDetailObj.put("dnsResolutionTime", dnsServerMetric.getResolutionTime());
				}
				dnsServerDetailArray.put(dnsServerDetailObj);
			}
		}
		return dnsServerDetailArray;
	}
	
	/**
	 * Creates listing of transaction test diagnostic details for the corresponding alert, test, and agent
	 * @param transactionTestMetrics
	 * @return
	 */
	private JSONArray createTransactionDiagnosticDetails(List<TransactionDetailMetric> transactionTestMetrics, int agentId, int testId)
	{
		JSONArray transactionDetailArray = new JSONArray();
		
		for(int i = 0; i < transactionTestMetrics.size(); ++i)
		{
			TransactionDetailMetric transactionTestMetric = transactionTestMetrics.get(i);
			
			if(transactionTestMetric.getAgentId() == agentId)
			{
				// Every entry records steps completed against total steps, plus the date. Error
				// details and component errors are added only when the error details string is
				// nonempty.
				JSONObject transactionDetailObj = new JSONObject();
				transactionDetailObj.put("agentId", transactionTestMetric.getAgentId());
				transactionDetailObj.put("transactionStepsCompleted", transactionTestMetric.getStepsCompleted());
				transactionDetailObj.put("transactionTotalSteps", transactionTestMetric.getTotalSteps());
				transactionDetailObj.put("transactionDateTime", transactionTestMetric.getDate());

				if(transactionTestMetric.getErrorDetails().length() != 0)
				{
					logger.debug("transaction metric: errors for " + transactionTestMetric.getAgentName());
					transactionDetailObj.put("transactionErrorDetails", transactionTestMetric.getErrorDetails());
					transactionDetailObj.put("transactionComponentErrors", transactionTestMetric.getComponentErrors());
				}						
				//check if not all steps were completed
				if(!(transactionTestMetric.getTotalSteps() == transactionTestMetric.getStepsCompleted()))
				{
				}
				if(transactionDetailObj.length() != 0)
					transactionDetailArray.put(transactionDetailObj);
			}
		}
		return transactionDetailArray;
	}
	
	//!!TODO - figure out how to get the detailed component-specific details to print
	//this function is unused in the above methods
	/**
	 * Gets extended transaction detail data from the Detailed Transaction Test endpoint output
	 * @param detailedTransactionData
	 * @return JSONArray of all extended transaction detail data (including screenshots and other data)
	 */
	private JSONArray getExtendedTransactionDetailData(JSONObject detailedTransactionData)
	{
		JSONArray extendedTransactionResults = new JSONArray();
		// Requires a "web" object holding a "transaction" array. For each transaction, keeps only
		// the parts that point to trouble; a transaction with none of them adds nothing.
		JSONArray detailedTransactionArray = detailedTransactionData.getJSONObject("web").getJSONArray("transaction");
		
		for(int i = 0; i < detailedTransactionArray.length(); ++i)
		{
			JSONObject detailedTransactionObj = detailedTransactionArray.getJSONObject(i);
			JSONObject extendedTransactionDetail = new JSONObject();
			
			// componentErrors must be an int when present, or getInt throws JSONException.
			if(detailedTransactionObj.has("componentErrors"))
				extendedTransactionDetail.put("componentErrors", detailedTransactionObj.getInt("componentErrors"));
			
			if(detailedTransactionObj.has("steps"))
			{	
				// The last step is taken at index length - 1, e.g. index 2 of three steps. The
				// length check avoids asking for index -1 on an empty steps array.
				if(detailedTransactionObj.getJSONArray("steps").length() != 0)
					extendedTransactionDetail.put("lastStepInfo", detailedTransactionObj.getJSONArray("steps").getJSONObject(detailedTransactionObj.getJSONArray("steps").length() - 1));
			}
			
			if(detailedTransactionObj.has("pages"))
			{
				JSONArray pagesArray = detailedTransactionObj.getJSONArray("pages");
				JSONArray pageDetailArray = new JSONArray();
				
				if(pagesArray.length() != 0)
				{
					for(int j = 0; j < pagesArray.length(); ++j)
					{
						// Pages are kept whole, but only when they report a nonzero errorCount.
						// Pages without that key are skipped.
						if(pagesArray.getJSONObject(j).has("errorCount"))
						{	
							if(pagesArray.getJSONObject(j).getInt("errorCount") != 0)
								pageDetailArray.put(pagesArray.getJSONObject(j));
						}
							
					}
				}
				// pagesDetail is added only when at least one page qualified, so an empty array
				// never appears in the result.
				if(pageDetailArray.length() != 0)
					extendedTransactionDetail.put("pagesDetail", pageDetailArray);
			}
			
			if(extendedTransactionDetail.length() != 0)
				extendedTransactionResults.put(extendedTransactionDetail);
		}
		
		return extendedTransactionResults;
	}
	
	/**
	 * Creates listing of FTP Server diagnostic details for the corresponding alert, test, and agent
	 * @param ftpServerMetrics
	 * @return
	 */
	private JSONArray createFTPServerDiagnosticDetails(List<FTPServerMetric> ftpServerMetrics, int agentId)
	{
		JSONArray ftpServerDetailArray = new JSONArray();
		
		for(int i = 0; i < ftpServerMetrics.size(); ++i)
		{
			FTPServerMetric ftpServerMetric = ftpServerMetrics.get(i);
			
			if(ftpServerMetric.getAgentId() == agentId)
			{
				// Follows the HTTP listing: errorType "None" means success. Error entries carry
				// only agentId and the two error fields, so ftpServerDateTime appears only on
				// successful entries.
				JSONObject ftpServerDetailObj = new JSONObject();
				ftpServerDetailObj.put("agentId", ftpServerMetric.getAgentId());
				
				if(!ftpServerMetric.getErrorType().equals("None"))
				{
					ftpServerDetailObj.put("ftpServerErrorType", ftpServerMetric.getErrorType());
					ftpServerDetailObj.put("ftpServerErrorDetails", ftpServerMetric.getErrorDetails());
				}
				else
				{
					logger.debug("ftp server metric: NO ERRORS for " + ftpServerMetric.getAgentName());	
					ftpServerDetailObj.put("ftpServerDnsTime", ftpServerMetric.getDnsTime());
					ftpServerDetailObj.put("ftpServerTotalTime", ftpServerMetric.getTotalTime());
					ftpServerDetailObj.put("ftpServerWaitTime", ftpServerMetric.getWaitTime());
					ftpServerDetailObj.put("ftpServerTransferTime", ftpServerMetric.getTransferTime());
					ftpServerDetailObj.put("ftpServerResponseCode", ftpServerMetric.getResponseCode());
					ftpServerDetailObj.put("ftpServerResponseTime", ftpServerMetric.getResponseTime());
					ftpServerDetailObj.put("ftpServerNegotiationTime", ftpServerMetric.getNegotiationTime());
					ftpServerDetailObj.put("ftpServerConnectTime", ftpServerMetric.getConnectTime());
					ftpServerDetailObj.put("ftpServerWireSize", ftpServerMetric.getWireSize());
					ftpServerDetailObj.put("ftpServerDateTime", ftpServerMetric.getDate());
				}
				
				if(ftpServerDetailObj.length() != 0)
					ftpServerDetailArray.put(ftpServerDetailObj);
			}
		}
		return ftpServerDetailArray;
	}
	
	/**
	 * Creates listing of DNS trace diagnostic details for the corresponding alert, test, and agent
	 * @param dnsTraceMetrics
	 * @return
	 */
	private JSONArray createDNSTraceDiagnosticDetails(List<DNSTraceMetric> dnsTraceMetrics, int agentId)
	{
		JSONArray dnsTraceDetailArray = new JSONArray();
		
		for(int i = 0; i < dnsTraceMetrics.size(); ++i)
		{
			DNSTraceMetric dnsTraceMetric = dnsTraceMetrics.get(i);
			
			if(dnsTraceMetric.getAgentId() == agentId)
			{
				// For a matching metric the trace fields are always recorded. errorDetails decides
				// only whether dnsTraceErrorDetails is added, and an empty string means no error.
				JSONObject dnsTraceDetailObj = new JSONObject();
				dnsTraceDetailObj.put("agentId", dnsTraceMetric.getAgentId());
				dnsTraceDetailObj.put("dnsTraceMappings", dnsTraceMetric.getMappings());
				dnsTraceDetailObj.put("dnsTraceOutput", dnsTraceMetric.getOutput());
				dnsTraceDetailObj.put("dnsTraceQueries", dnsTraceMetric.getQueries());
				dnsTraceDetailObj.put("dnsTraceFinalServerQueried", dnsTraceMetric.getFinalServerQueried());
				dnsTraceDetailObj.put("dnsTraceFinalQueryTime", dnsTraceMetric.getFinalQueryTime());
				dnsTraceDetailObj.put("dnsTraceDateTime", dnsTraceMetric.getDate());
				if(dnsTraceMetric.getErrorDetails().length() != 0)
				{
					logger.debug("DNS trace errors detected for agent " + dnsTraceMetric.getAgentName());	
					dnsTraceDetailObj.put("dnsTraceErrorDetails", dnsTraceMetric.getErrorDetails());	
				}
				else
				{
					logger.debug("DNS trace errors NOT detected for agent " + dnsTraceMetric.getAgentName());	

				}
				if(dnsTraceDetailObj.length() != 0)
					dnsTraceDetailArray.put(dnsTraceDetailObj);
			}
		}
		return dnsTraceDetailArray;
	}
	
	/**
	 * Creates listing of RTP Stream diagnostic details for the corresponding alert, test, and agent
	 * @param rtpStreamMetrics
	 * @return
	 */
	private JSONArray createRTPStreamDiagnosticDetails(List<RTPStreamMetric> rtpStreamMetrics, int agentId)
	{
		JSONArray rtpStreamDetailArray = new JSONArray();
		
		for(int i = 0; i < rtpStreamMetrics.size(); ++i)
		{
			RTPStreamMetric rtpStreamMetric = rtpStreamMetrics.get(i);
			
			if(rtpStreamMetric.getAgentId() == agentId)
			{
				// Only metrics with loss above zero produce an entry. A loss of zero is just
				// logged, so the array lists lossy samples only.
				JSONObject rtpStreamDetailObj = new JSONObject();
				
				if(rtpStreamMetric.getLoss() > 0f)
				{
					logger.debug("rtp stream PACKET LOSS detected for " + rtpStreamMetric.getAgentId() + " at " + rtpStreamMetric.getDate());	
					
					rtpStreamDetailObj.put("agentId", rtpStreamMetric.getAgentId());
					// Loss is written as text with a percent sign and a trailing newline, e.g.
					// loss 2.5 gives "2.5% packet loss detected\n". The latency string also ends
					// in a newline.
					rtpStreamDetailObj.put("rtpStreamLossInfo", rtpStreamMetric.getLoss() + "% packet loss detected\n");
					//!!TODO - figure out how to add these details to the RTP Stream Metric data
					rtpStreamDetailObj.put("rtpStreamDiscardsInfo", rtpStreamMetric.getLoss() + "% packet discards detected\n");
					rtpStreamDetailObj.put("rtpStreamLatency", rtpStreamMetric.getLatency() + " ms latency detected\n");
					rtpStreamDetailObj.put("rtpStreamDSCP", rtpStreamMetric.getCodecName());
					rtpStreamDetailObj.put("rtpStreamDateTime", rtpStreamMetric.getDate());
				}
				else
				{
					logger.debug("No packet loss detected for " + rtpStreamMetric.getAgentId() + " at " + rtpStreamMetric.getDate());
				}
				// Nothing is added for a lossless sample, so this check keeps empty objects out of
				// the array.
				if(rtpStreamDetailObj.length() != 0)
					rtpStreamDetailArray.put(rtpStreamDetailObj);
			}
		}
		return rtpStreamDetailArray;
	}
	
	/**
	 * Gets provider data from the Detailed Path Visualization component data
	 * @param ipAddress - IP address belonging to the provider in question
	 * @param detailedPathVisualizationData - the path visualization data
	 * @return JSONObject containing provider data
	 */
	private JSONObject getProviderDataFromDPVData(String ipAddress, JSONObject detailedPathVisualizationData)
	{
		// Searches net.pathVis[].routes[].hops[] in order and returns at the first hop whose
		// ipAddress equals the given address. Null means no hop matched, and callers must check
		// for it.
		JSONArray pathVisMetricsArray = detailedPathVisualizationData.getJSONObject("net").getJSONArray("pathVis");
		JSONObject networkAndLocation = new JSONObject();
		
		for(int i = 0; i < pathVisMetricsArray.length(); ++i)
		{
			JSONObject pathVisObject = pathVisMetricsArray.getJSONObject(i);
			
			if(pathVisObject.has("routes"))
			{
				JSONArray routesArray = pathVisObject.getJSONArray("routes");
				
				for(int j = 0; j < routesArray.length(); ++j)
				{
					JSONObject routesObj = routesArray.getJSONObject(j);
					
					if(routesObj.has("hops"))
					{
						JSONArray hopsArray = routesObj.getJSONArray("hops");
						
						for(int k = 0; k < hopsArray.length(); ++k)
						{
							JSONObject hopsObj = hopsArray.getJSONObject(k);
							
							if(hopsObj.has("ipAddress"))
							{
								String location = null;
								
								// location stays null when the hop lacks it. In org.json, put with
								// a null value removes the key, so Location is then absent from
								// the result.
								if(hopsObj.has("location"))
									location = hopsObj.getString("location");
								
								if(hopsObj.getString("ipAddress").equals(ipAddress))
								{	
									// A matching hop must have a "network" string and an int
									// "hop", or getString or getInt throws JSONException.
									networkAndLocation.put("ContentProvider", hopsObj.getString("network"));
									networkAndLocation.put("Location", location); 
									networkAndLocation.put("Hop", hopsObj.getInt("hop"));
									return networkAndLocation;
								}
							}
						}
					}
						
				}
			}
		}
		return null;
	}
	
	//Page Load Diagnostic Details
	/**
	 * 
	 * @param pageLoadMetrics
	 * @param agentId
	 * @param testId
	 * @param agentName
	 * @return
	 */
	private JSONArray createPageLoadDiagnosticDetails(List<PageLoadMetric> pageLoadMetrics, int agentId, int testId, String agentName)
	{
		JSONArray pageLoadDetailArray = new JSONArray();
		
		for (int i = 0; i < pageLoadMetrics.size(); ++i)
		{
			PageLoadMetric pageLoadMetric = pageLoadMetrics.get(i);
			
			if(pageLoadMetric.getAgentId() == agentId)
			{
				// Selects metrics by agent id only. Each match yields an entry with its timings,
				// object count and error count, and errorDetails is added first when it is
				// nonempty.
				JSONObject pageLoadDetailObj = new JSONObject();
				//if there are any error details, add them to the object
				if(pageLoadMetric.getErrorDetails().length() != 0)
				{		
					pageLoadDetailObj.put("pageLoadErrorDetails", pageLoadMetric.getErrorDetails());
				}
				
				pageLoadDetailObj.put("agentId", pageLoadMetric.getAgentId());
				pageLoadDetailObj.put("agentName", pageLoadMetric.getAgentName());
				pageLoadDetailObj.put("roundId", pageLoadMetric.getRoundId());
				pageLoadDetailObj.put("pageLoadResponseTime", pageLoadMetric.getResponseTime());
				pageLoadDetailObj.put("pageLoadPageLoadTime", pageLoadMetric.getPageLoadTime());
				pageLoadDetailObj.put("pageLoadNumObjects", pageLoadMetric.getNumObjects());
				pageLoadDetailObj.put("pageLoadDomLoadTime", pageLoadMetric.getDomLoadTime());
				pageLoadDetailObj.put("pageLoadDateTime", pageLoadMetric.getDate());
				pageLoadDetailObj.put("pageLoadNumErrors", pageLoadMetric.getNumErrors());
				// A nonzero error count only adds a debug line; pageLoadNumErrors is stored either
				// way.
				if(pageLoadMetric.getNumErrors() != 0)
				{	
					logger.debug("PAGE LOAD errors reported for " + pageLoadMetric.getAgentName());
				}
				
				if(pageLoadDetailObj.length() != 0)
					pageLoadDetailArray.put(pageLoadDetailObj);
			}
		}
		return pageLoadDetailArray;
	}
	
	/**
	 * Gets extended page load detail data from the Page Load Test endpoint output
	 * @param pageLoadComponentDetailData
	 * @return JSONArray of all extended page load detail data
	 */
	private JSONArray getExtendedPageLoadData(JSONObject pageLoadComponentDetailData)
	{
		// Returns an empty array when "web" is absent. Otherwise it scans each pageLoad record's
		// HAR log entries and keeps only failed requests.
		JSONArray extendedPageLoadDataResults = new JSONArray();
				
		if(pageLoadComponentDetailData.has("web"))
		{
			// When "web" exists it must hold a pageLoad array. Records without "har" are skipped,
			// and a record that has it must contain har.log.entries.
			JSONArray extendedPageLoadData = pageLoadComponentDetailData.getJSONObject("web").getJSONArray("pageLoad");
			
			for(int i = 0; i < extendedPageLoadData.length(); ++i)
			{	
				JSONObject pageLoadComponentDetailObj = extendedPageLoadData.getJSONObject(i);
				
				//get agent and roundID information here, or find out what to add for HAR information only
				if(pageLoadComponentDetailObj.has("har"))
				{
					/* !!TODO - decide to print out all contents of HAR file or print out only those requests where there are testable metrics
					 * Since most of the times we are looking for response codes, for the moment, printing only metrics for each
					 * 	component that requires review
					 */
					JSONArray entries = pageLoadComponentDetailObj.getJSONObject("har").getJSONObject("log").getJSONArray("entries");
					
										
					for (int j = 0; j < entries.length(); ++j)
					{
						// An entry counts as unanswered when it has a request but no response, or
						// a response with status 0 whether or not a request is present. Such
						// entries get the "No response received for request" issue.
						JSONObject entryData = new JSONObject();
						
						//for now, only add items that include requests that did not receive responses
						if((entries.getJSONObject(j).has("request") && !entries.getJSONObject(j).has("response")) 
								|| (entries.getJSONObject(j).has("response") && 
										entries.getJSONObject(j).getJSONObject("response").getInt("status") == 0))
						{	
							
							if(entries.getJSONObject(j).has("pageref"))
								entryData.put("pageLoadComponentPageRef", entries.getJSONObject(j).getString("pageref"));
							if(entries.getJSONObject(j).has("timings"))
								entryData.put("pageLoadComponentTimings", entries.getJSONObject(j).getJSONObject("timings"));
							if(entries.getJSONObject(j).has("request"))
							{
								// A request must carry "method" and "url" strings, or getString
								// throws JSONException.
								entryData.put("pageLoadComponentRequestMethod", entries.getJSONObject(j).getJSONObject("request").getString("method"));
								entryData.put("pageLoadComponentRequestUrl", entries.getJSONObject(j).getJSONObject("request").getString("url"));
							}
							entryData.put("pageLoadComponentIssues", "No response received for request");
						} 
						//else if there is both a request and a response, look to see whether the response indicates 
						//	an error (to be discussed whether we should only work with negative [400, 500] response codes)
						else if((entries.getJSONObject(j).has("request") && entries.getJSONObject(j).has("response")))	
						{		
							// Only status 400 or above is reported here, and a 200 or 3xx response
							// leaves entryData empty. For example, status 404 with statusText "Not
							// Found" produces "Received HTTP error response code of 404: Not
							// Found".
							if(entries.getJSONObject(j).getJSONObject("response").getInt("status") >= 400)
							{	
								
								if(entries.getJSONObject(j).has("pageref"))
									entryData.put("pageLoadComponentPageRef", entries.getJSONObject(j).getString("pageref"));
								if(entries.getJSONObject(j).has("timings"))
									entryData.put("pageLoadComponentTimings", entries.getJSONObject(j).getJSONObject("timings"));
								if(entries.getJSONObject(j).has("request"))
								{
									entryData.put("pageLoadComponentRequestMethod", entries.getJSONObject(j).getJSONObject("request").getString("method"));
									entryData.put("pageLoadComponentRequestUrl", entries.getJSONObject(j).getJSONObject("request").getString("url"));
								}
								if(entries.getJSONObject(j).has("response"))
								{
									entryData.put("pageLoadComponentResponse", entries.getJSONObject(j).getJSONObject("response"));
								}
								
								//Add statement for response status details to gather HTTP code information w/ status text
								String statusText = "";
								
								if(entries.getJSONObject(j).getJSONObject("response").has("statusText"))
								{
									statusText = entries.getJSONObject(j).getJSONObject("response").getString("statusText");
								} else {
									// A missing statusText is replaced by "(No status text
									// available)" after the code, so the suffix is never empty.
									statusText = "(No status text available)";
								}
								
								entryData.put("pageLoadComponentIssues", "Received HTTP error response code of " + 
										entries.getJSONObject(j).getJSONObject("response").getInt("status") + ": " + statusText);
							}	
						} else {
							// Reached for an entry that has a response with nonzero status but no
							// request, or that has neither key. It produces no result.
							logger.debug("No request present....");
						}
						// Each HAR entry yields at most one result object, and entries that match
						// neither failure case are dropped here.
						if(entryData.length() != 0)
							extendedPageLoadDataResults.put(entryData);
					}
				}
			}
		}
		
		return extendedPageLoadDataResults;
	}
	
	/**
	 * Gets slow providers and related statistics for Page Load Test metrics
	 * @param pageLoadComponentDetailData
	 * @param detailedPathVisualizationMetricData
	 * @param max_wait_time
	 * @param max_dns_time
	 * @param max_connect_time
	 * @param max_ssl_time
	 * @param max_blocked_time
	 * @param max_receive_time
	 * @param max_send_time
	 * @return JSONArray of slow providers and associated data
	 */
	private JSONArray getSlowProvidersForPageloadTest(JSONObject pageLoadComponentDetailData, JSONObject detailedPathVisualizationMetricData,
			int max_wait_time, int max_dns_time, int max_connect_time, int max_ssl_time, int max_blocked_time, int max_receive_time, int max_send_time)
	{
		// Requires a "web" object with a pageLoad array. Each HAR entry is judged on its own: it
		// is flagged when any of its seven timings reaches its limit and it has a server IP. It is
		// reported only if that IP appears as a hop in the path visualization data.
		JSONArray pageloadComponentDetailArray = pageLoadComponentDetailData.getJSONObject("web").getJSONArray("pageLoad");
		JSONArray slowProviders = new JSONArray();
		
		for(int i = 0; i < pageloadComponentDetailArray.length(); ++i)
		{
			JSONObject pageLoadObject = pageloadComponentDetailArray.getJSONObject(i);
			
			if(pageLoadObject.has("har"))
			{
				JSONArray entries = pageLoadObject.getJSONObject("har").getJSONObject("log").getJSONArray("entries");
				
				for(int j = 0; j < entries.length(); ++j)
				{
					String serverIPAddress = "Unavailable";
					String requestUrl = "Unavailable";
					String startedDateTime = "Unavailable";
					// -999 stands for a missing timings object, so with limits above -999 an entry
					// without timings is never flagged. Worked example: with max_wait_time 500, a
					// wait of 500 is already flagged because the test uses >=, while 499 is not,
					// unless another timing reaches its own limit.
					int wait_time = -999, dns_time = -999, connect_time = -999, ssl_time = -999, blocked_time = -999,
							receive_time = -999, send_time = -999;
					
					//get the server IP address, if possible
					if(entries.getJSONObject(j).has("serverIPAddress"))
						serverIPAddress = entries.getJSONObject(j).getString("serverIPAddress");
					if(entries.getJSONObject(j).has("startedDateTime"))
						startedDateTime = entries.getJSONObject(j).getString("startedDateTime");
					if(entries.getJSONObject(j).has("timings"))
					{
						// When "timings" exists, wait, dns, connect, ssl, blocked, receive and send must
						// all be present as ints, or getInt throws JSONException.
						wait_time = entries.getJSONObject(j).getJSONObject("timings").getInt("wait");
						dns_time = entries.getJSONObject(j).getJSONObject("timings").getInt("dns");
						connect_time = entries.getJSONObject(j).getJSONObject("timings").getInt("connect");
						ssl_time = entries.getJSONObject(j).getJSONObject("timings").getInt("ssl");
						blocked_time = entries.getJSONObject(j).getJSONObject("timings").getInt("blocked");
						receive_time = entries.getJSONObject(j).getJSONObject("timings").getInt("receive");
						send_time = entries.getJSONObject(j).getJSONObject("timings").getInt("send");
					}
					// The URL is read before the threshold test so it can be reported. A request
					// without "url" throws JSONException even when the entry is not slow.
					if(entries.getJSONObject(j).has("request"))
						requestUrl = entries.getJSONObject(j).getJSONObject("request").getString("url");
					//if it exists, check the various timing metrics
					if((wait_time >=max_wait_time || dns_time >= max_dns_time || connect_time >= max_connect_time
							|| ssl_time >= max_ssl_time || blocked_time >= max_blocked_time || receive_time >= max_receive_time
							|| send_time >= max_send_time) && !serverIPAddress.equals("Unavailable"))
					{

						//for each DPV slow provider, 
						//	get provider data from the DPV metric
						//	write out the entry.timings, the server IP address, and the URL associated with the request and startedDateTime
	
						JSONObject providerData = this.getProviderDataFromDPVData(serverIPAddress, detailedPathVisualizationMetricData);
						
						// An IP found in no hop makes the lookup return null, and the entry is
						// dropped. slowProviders therefore lists only providers the route data can
						// name.
						if(providerData != null)
						{	
							// The returned hop data (ContentProvider, Location, Hop) is extended
							// with the request URL, server IP, start time and the raw timings
							// object to form one report item.
							providerData.put("Object", requestUrl);
							providerData.put("ServerIP", serverIPAddress);
							providerData.put("StartedDateTime", startedDateTime);
							// Reading timings again relies on the timings object existing. This
							// holds whenever every limit is above -999, because an entry without
							// timings cannot reach this point.
							providerData.put("Timings", entries.getJSONObject(j).getJSONObject("timings"));
							slowProviders.put(providerData);
						}
					}
				}
			}
		}
		return slowProviders;
	}
}
