package com.dravavik.dataconnect.plugins.hp_us_oem.operations.http;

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

public class HttpClientUtils {
	private static final Logger LOG = Logger.getLogger(HttpClientUtils.class);
	public static String newline = System.getProperty("line.separator");

	/**
	 * Follows the redirect (location header) of the passed in PostMethod and returns the executed GetMethod,
	 * or null if there is no redirect
	 * @param client An active HTTPClient Object
	 * @param postRequest The last PostMethod of an HTTP request
	 */
	public static HttpMethodBase followPostRedirects(HttpClient client, PostMethod postRequest) {
		// Either argument being null gives null, as does a missing or empty location header.
		if (client == null || postRequest == null) {
			return null;
		}
		GetMethod redirect = null;
		Header header = postRequest.getResponseHeader("location");
		if (header != null) {
			String redirectLocation = header.getValue();
			if (redirectLocation != null && redirectLocation.length() != 0) {
				// TODO: need to test for relative URL references?
				redirect = new GetMethod(redirectLocation);
				try {
					LOG.trace("Redirecting to: " + redirectLocation);
					client.executeMethod(redirect);
					LOG.trace("Redirect result: " + redirect.getStatusLine().toString());
				} catch (IOException ioe) {
					// Converts a transport failure into an unchecked ChainOfCommandException that
					// keeps the cause.
					throw new ChainOfCommandException(ioe.getMessage(), ioe);
				}
			}
		}
		return redirect;
	}

	/**
	 * Parses the response to determine if it was successful or not (based on success content in the response)
	 * @param successfulPhrase A phrase that indicates a successful request has happened.
	 * Returns <code>true</code> if all is well, <code>false</code> if not
	 */
	public static boolean isSuccessfulRequest(HttpMethodBase request, String successfulPhrase) {
		LOG.trace("isSuccessfulRequest(HttpMethodBase request)");
		boolean retc = false;
		// A null request fails before the phrase is looked at, so it fails even when no phrase is
		// configured.
		if (request == null) {
			return false;
		}
		// For null or empty values, always return sucess.
		if (successfulPhrase == null || successfulPhrase.equals("")) {
			return true;
		}
		try {
			InputStream is = request.getResponseBodyAsStream();
			StringBuffer sb = new StringBuffer();
			int i;
			// A reply without a body has no stream and reads as empty.
			while (is != null && (i = is.read()) != -1) {
				// Each byte becomes one char, so the phrase is matched against the bytes as
				// single-byte characters.
				sb.append((char) i);
			}
			LOG.trace("HttpRequest output:" + newline + sb.toString());
			if (sb.indexOf(successfulPhrase) >= 0) {
				retc = true;
			}
		} catch (IOException e) {
			// A read failure is only logged and counts as unsuccessful.
			LOG.error("Problem Reading the HTTP Response to find successful phrase:" + successfulPhrase);
		}
		LOG.trace("Check for successful phrase : " + successfulPhrase + " returns " + retc);
		return retc;
	}

	/**
	 * Parses the response to determine if it was successful or not (based on cookie content)
	 * @param requiredCookie A cookie name that must contain content indicating a successful request has happened.
	 * Returns <code>true</code> if all is well, <code>false</code> if not
	 */
	public static boolean isSuccessfulRequest(HttpClient client, String requiredCookie) {
		LOG.trace("isSuccessfulRequest(HttpClient client)");
		boolean retc = false;
		// For null or empty values, always return sucess.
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
		// Any cookie in the client state with that name, ignoring case, and a non-empty value
		// counts, whatever its domain or path.
		for (int i = 0; !retc && i < cookies.length; i++)
			if (cookies[i].getName().equalsIgnoreCase(requiredCookie)) {
				if (cookies[i].getValue() != null && cookies[i].getValue().length() > 0) {
					retc = true;
				}
			}
		LOG.trace("Check for cookie named : " + requiredCookie + " returns " + retc);
		return retc;
	}
}
