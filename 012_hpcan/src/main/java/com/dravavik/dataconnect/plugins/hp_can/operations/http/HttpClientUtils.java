package com.dravavik.dataconnect.plugins.hp_can.operations.http;

import com.dravavik.dataconnect.operation.ChainOfCommandException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * This class can be used to help make HTTP-related calls to a server by handling the recommended
 * patterns that commonly occur.
 * 
 */
public class HttpClientUtils {
	private static final Logger LOG = Logger.getLogger(HttpClientUtils.class);
	public static String newline = System.getProperty("line.separator");
	
	/**
	 * Follows a POST request that has been responded to with a redirect.
	 * 
	 * This method takes a POST request, checks whether its response includes
	 * a "location" header, and if so issues a GET request to that location.
	 * 
	 * @return the executed redirect request, or null if there was nothing to follow
	 */
	public static HttpMethodBase followPostRedirects(HttpClient client, PostMethod postRequest) {
		// Callers get null for null arguments as well as for a missing location header.
		if (client == null || postRequest == null) {
			return null;
		}
		GetMethod redirect = null;
		// A POST to the URL has been completed. Does the response
		// contain a location header?
		Header header = postRequest.getResponseHeader("location");
		if (header != null) {
			String redirectLocation = header.getValue();
			if (redirectLocation != null && redirectLocation.length() != 0) {
				// Create a GET request using the URL of the redirect.
				redirect = new GetMethod(redirectLocation);
				try {
					LOG.trace("Redirecting to: " + redirectLocation);
					client.executeMethod(redirect);
					LOG.trace("Redirect result: " + redirect.getStatusLine().toString());
				} catch (IOException ioe) {
					// Converts the checked IOException to a ChainOfCommandException. This method
					// declares no exceptions, so that exception is unchecked.
					throw new ChainOfCommandException(ioe.getMessage(), ioe);
				}
			}
		}
		return redirect;
	}

	/**
	 * Check the output from an HttpRequest and determine if it contains a particular phrase (an empty or null phrase always succeeds)
	 */
	public static boolean isSuccessfulRequest(HttpMethodBase request, String successfulPhrase) {
		LOG.trace("isSuccessfulRequest(HttpMethodBase request)");
		boolean retc = false;
		// A null request fails even when the phrase is empty, because this test comes first.
		if (request == null) {
			return false;
		}
		if (successfulPhrase == null || successfulPhrase.equals("")) {
			return true;
		}
		try {
			InputStream is = request.getResponseBodyAsStream();
			StringBuffer sb = new StringBuffer();

			int i;
			// A reply without a body has no stream and reads as empty. Each byte becomes one char,
			// so multi-byte characters in the page are not decoded.
			while (is != null && (i = is.read()) != -1)
				sb.append((char) i);
			LOG.trace("HttpRequest output:"+newline+sb.toString());
			if (sb.indexOf(successfulPhrase) >= 0) {
				retc = true;
			}
		} catch (IOException e) {
			// A read failure is logged and reported as no match.
			LOG.error("Problem Reading the HTTP Response to find successful phrase:" + successfulPhrase);
		}
		LOG.trace("Check for successful phrase : " + successfulPhrase + " returns " + retc);
		return retc;
	}

	/**
	 * An empty cookie name succeeds even with a null client. Otherwise a cookie must match the
	 * name, ignoring case, and have a non-empty value.
	 */
	public static boolean isSuccessfulRequest(HttpClient client, String requiredCookie) {
		LOG.trace("isSuccessfulRequest(HttpClient client)");
		boolean retc = false;
		
		if (requiredCookie == null || requiredCookie.equals("")) {
			return true;
		}
		if (client == null) {
			return false;
		}
		Cookie[] cookies = client.getState().getCookies();
		if (cookies == null || cookies.length == 0) {
			return false;
		}
		for (int i = 0; !retc && i < cookies.length; i++) {
			if (cookies[i].getName().equalsIgnoreCase(requiredCookie) && 
				cookies[i].getValue() != null && cookies[i].getValue().length() > 0) {
				retc = true;
			}
		}
		LOG.trace("Check for cookie named : " + requiredCookie+" returns "+retc);
		return retc;
	}
}
