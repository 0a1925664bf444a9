/*
 * Sends authenticated GET requests to a Salesforce instance's Tooling REST service and returns the
 * response body as a parsed JSON object. The constructor fixes the base path from the API version.
 * Each makeRestCall appends the caller's path, sends the session id as a bearer token and turns
 * any failure into a logged UnCheckedException.
 */
package com.pellezo.util;

import com.lib.util.ExceptionUtils;
import com.lib.util.UnCheckedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ToolingAPI {

	private String instanceURL;
	private String sessionId;
	private String apiVersion;
	private String serviceURL;
	private static Logger log = Logger.getRootLogger();

	public ToolingAPI(String instanceURL, String sessionId, String apiVersion) {
		this.instanceURL = instanceURL;
		this.sessionId = sessionId;
		this.apiVersion = apiVersion;
		// Parts are joined with no added separators, so apiVersion "45.0" gives
		// /services/data/v45.0/tooling/. instanceURL should therefore lack a trailing slash and
		// restPartURL a leading one.
		serviceURL = "/services/data/v" + this.apiVersion + "/tooling/";
	}

	public JSONObject makeRestCall(String restPartURL) {
		JSONObject returnJSONObject = null;
		try {
			String fullURL = this.instanceURL + this.serviceURL + restPartURL;
			log.info("Making rest call to " + fullURL);
			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpGet getRequest = new HttpGet(fullURL);
			getRequest.addHeader("accept", "application/json");
			getRequest.addHeader("Authorization", "Bearer " + this.sessionId);
			HttpResponse response = httpClient.execute(getRequest);
			// Only 200 counts as success; any other status, including other 2xx codes, throws.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String msg = "Invalid status code received on SFDC Request on " + fullURL + "\n" + response;
				log.error(msg);
				throw new UnCheckedException(msg);
			} else {
				try {
					// The cast assumes a top-level JSON object; an array body throws
					// ClassCastException, which the general catch below handles.
					returnJSONObject = (JSONObject) JSONValue.parseWithException(EntityUtils.toString(response.getEntity()));
				} catch (ParseException e) {
					String msg = "Invalid JSON block recieved";
					log.error(msg);
					throw new UnCheckedException(msg);
				} catch (org.json.simple.parser.ParseException e) {
					String msg = "Invalid JSON block recieved";
					log.error(msg);
					throw new UnCheckedException(msg);
				}
			}
		} catch (ClientProtocolException e) {
			String msg = "Protocol exception";
			log.error(msg);
			throw new UnCheckedException(msg);
		} catch (Exception e) {
			String msg = ExceptionUtils.getFriendlyExceptionString(e);
			log.error(msg);
			throw new UnCheckedException(msg);
		}
		// parseWithException returns null for a body that is just null, and this guard turns that
		// into an error.
		if (returnJSONObject == null) {
			String msg = "Invalid JSON data received";
			log.error(msg);
			throw new UnCheckedException(msg);
		}
		return returnJSONObject;
	}

}
