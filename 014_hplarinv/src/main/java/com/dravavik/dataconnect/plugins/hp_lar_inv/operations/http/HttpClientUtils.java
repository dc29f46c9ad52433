package com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http;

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
	 * Follows the Location header of an executed POST request with a GET request on the client.
	 * @param client
	 * @param postRequest
	 * @return the executed GET request, or null if there was nothing to follow
	 */
	public static HttpMethodBase followPostRedirects(HttpClient client, PostMethod postRequest)
	{
		// If either argument is null, or there is no usable Location header, the result is null.
		if (client == null || postRequest == null) return null;
		GetMethod redirect = null;
		Header header = postRequest.getResponseHeader("location");
		if (header != null)
		{
			String redirectLocation = header.getValue();
			if ((redirectLocation != null) && (redirectLocation.length() != 0))
			{
				redirect = new GetMethod(redirectLocation);
				try
				{
					LOG.trace("Redirecting to: " + redirectLocation);
					client.executeMethod(redirect);
					LOG.trace("Redirect result: " + redirect.getStatusLine().toString());
				}
				catch (IOException ioe)
				{
					// IOException is rethrown unchecked, keeping it as the cause.
					throw new ChainOfCommandException(ioe.getMessage(), ioe);
				}
			}
		}
		return redirect;
	}

	/**
	 * Parses the output stream of the Request to see if the successful phrase is contained.
	 * @param request
	 * @param successfulPhrase
	 * @return true if no phrase is given or the phrase is found
	 */
	public static boolean isSuccessfulRequest(HttpMethodBase request, String successfulPhrase)
	{
		LOG.trace("isSuccessfulRequest(HttpMethodBase request)");
		boolean retc = false;
		if (request == null) return false;
		// A missing or empty phrase counts as success without reading the body.
		if (successfulPhrase == null || successfulPhrase.equals("") )
			return true;
		try
		{
			InputStream is = request.getResponseBodyAsStream();
			int i;
			StringBuffer sb = new StringBuffer();
			// Each byte is read separately and appended as one char, with no charset decoding. A
			// reply without a body has no stream and reads as empty.
			while (is != null && (i = is.read()) != -1)
				sb.append((char)i);

			LOG.trace("HttpRequest output:" + newline + sb.toString());
			if (sb.indexOf(successfulPhrase) >= 0)
			{
				retc = true;
			}
		}
		catch (IOException e)
		{
			// A read failure is only logged, and the request counts as unsuccessful.
			LOG.error("Problem Reading the HTTP Response to find successful phrase:" + successfulPhrase);
		}
		LOG.trace("Check for successful phrase : " + successfulPhrase + " returns " + retc );
		return retc;
	}


	/**
	 * Checks to see if the cookie with the name is set on a Client
	 * @param client
	 * @param requiredCookie
	 * @return true if no cookie name is given or the cookie has a value
	 */
	public static boolean isSuccessfulRequest(HttpClient client, String requiredCookie)
	{
		LOG.trace("isSuccessfulRequest(HttpClient client)");
		boolean retc = false;
		// A missing or empty cookie name counts as success.
		if (requiredCookie == null || requiredCookie.equals("") )
			return true;
		if (client == null) return false;
		 // Check if the cookie is present with a value
        Cookie[] cookies = client.getState().getCookies();
        if (cookies ==  null || cookies.length == 0) return false;
        // The name match ignores case and stops at the first match with a non-empty value. A match
        // with an empty value is passed over, and the search continues.
        for (int i =0; (! retc && i < cookies.length); i++)
        {
        	if  (cookies[i].getName().equalsIgnoreCase(requiredCookie))
        	{
        		if (cookies[i].getValue() != null && cookies[i].getValue().length() > 0)
        			retc = true;
        	}
        }
		LOG.trace("Check for cookie named : " + requiredCookie + " returns " + retc );
		return retc;
	}
}
