package com.dravavik.dataconnect.plugins.hp_us.operations.http;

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
 * 
 * This class contains utilities for Http Clients used by the HTTP request
 * operations.
 */
public class HttpClientUtils
{
    private static final Logger LOG = Logger.getLogger(HttpClientUtils.class);

    public static String newline = System.getProperty("line.separator");

    /**
     * This is a convenience method to follow a redirect given in the location
     * header of an executed postMethod. Returns null if there is none.
     */
    static public HttpMethodBase followPostRedirects(HttpClient client, PostMethod postRequest)
    {
        // A null argument gives null, just as a post with no usable location header does.
        if ((client == null) || (postRequest == null))
        {
            return null;
        }

        // Check for redirect.
        GetMethod redirect = null;
        // Only one redirect is followed; a location header on the redirect response is not
        // followed.
        Header header = postRequest.getResponseHeader("location");

        if (header != null)
        {
            String redirectLocation = header.getValue();
            if ((redirectLocation != null) && (redirectLocation.length() != 0))
            {
                // Follow the redirect.
                redirect = new GetMethod(redirectLocation);

                try
                {
                    LOG.trace("Redirecting to: " + redirectLocation);
                    client.executeMethod(redirect);
                    LOG.trace("Redirect result: " + redirect.getStatusLine().toString());
                }
                catch (IOException ioe)
                {
                    // The IOException is wrapped so callers get an unchecked chain failure.
                    throw new ChainOfCommandException(ioe.getMessage(), ioe);
                }
            }
        }

        return redirect;
    }

    /**
     * This method looks at the HttpMethod that was executed and determines if
     * it the request was successful based on a successful text String. If this
     * text stream is contained in the response body, then the method returns
     * true, otherwise it returns false.
     * 
     * @param request
     * @param successfulPhrase
     * @return boolean
     */
    static public boolean isSuccessfulRequest(HttpMethodBase request, String successfulPhrase)
    {
        LOG.trace("isSuccessfulRequest(HttpMethodBase request)");

        boolean retc = false;
        if (request == null)
        {
            return false;
        }

        // Checked after the null request, so a null request fails even when no phrase is set.
        if ((successfulPhrase == null) || (successfulPhrase.equals("")))
        {
            // If you didn't give us anything to check for, then it is
            // successful.
            return true;
        }

        try
        {
            InputStream is = request.getResponseBodyAsStream();
            StringBuffer sb = new StringBuffer();
            int i = 0;
            // A reply without a body has no stream and reads as empty. Each byte becomes one char,
            // so the phrase is matched against raw bytes.
            while ((is != null) && ((i = is.read()) != -1))
            {
                sb.append((char) i);
            }

            LOG.trace("HttpRequest output:" + newline + sb.toString());

            if (sb.indexOf(successfulPhrase) >= 0)
            {
                retc = true;
            }

        }
        catch (IOException e)
        {
            // A read failure is logged and the request counts as unsuccessful.
            LOG.error("Problem Reading the HTTP Response to find successful phrase:" + successfulPhrase);
        }
        LOG.trace("Check for successful phrase : " + successfulPhrase + " returns " + retc);

        return retc;
    }

    /**
     * This method looks at the HttpClient and determines if it the request was
     * successful based on if the required cookie exists. If the client state
     * holds this cookie with a non-empty value, then the method returns true,
     * otherwise it returns false.
     * 
     * @param client
     * @param requiredCookie
     * @return boolean
     */
    static public boolean isSuccessfulRequest(HttpClient client, String requiredCookie)
    {
        LOG.trace("isSuccessfulRequest(HttpClient client)");
        boolean retc = false;

        // Checked before the client, so an empty cookie name passes even with a null client.
        if ((requiredCookie == null) || (requiredCookie.equals("")))
        {
            // If you didn't give us anything to check for, then it is
            // successful.
            return true;
        }

        if (client == null)
        {
            return false;
        }

        Cookie[] cookies = client.getState().getCookies();
        if ((cookies == null) || (cookies.length == 0))
        {
            return false;
        }

        // Stops at the first cookie with a matching name and a non-empty value; names match in any
        // case, whatever the domain or path.
        for (int i = 0; !retc && (i < cookies.length); i++)
        {
            if (cookies[i].getName().equalsIgnoreCase(requiredCookie))
            {
                if ((cookies[i].getValue() != null) && (cookies[i].getValue().length() > 0))
                {
                    retc = true;
                }
            }
        }
        LOG.trace("Check for cookie named : " + requiredCookie + " returns " + retc);

        return retc;
    }

}
