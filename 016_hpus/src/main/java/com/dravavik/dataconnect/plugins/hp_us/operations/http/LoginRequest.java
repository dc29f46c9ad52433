package com.dravavik.dataconnect.plugins.hp_us.operations.http;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us.operations.HP_USWorkItemConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Class that deals with the logging in operation
 */
public class LoginRequest implements HttpRequest {

	private static Logger LOG = Logger.getLogger(LoginRequest.class);
	private Logger mfgLog = null;

    /**
     * The base of the target property names
     */
    private String targetBase = null;
    
    /* (non-Javadoc)
	 * @see com.dravavik.dataconnect.plugins.hp_us.operations.http.HttpRequest#setTargetBase(java.lang.String)
	 */
    public void setTargetBase(String newTargetBase) {
    	LOG.trace("setTargetBase(String newTargetBase)");
    	targetBase = newTargetBase;
    }

    /* (non-Javadoc)
	 * @see com.dravavik.dataconnect.plugins.hp_us.operations.http.HttpRequest#executeRequest(com.dravavik.dataconnect.operation.WorkItem, org.apache.commons.httpclient.HttpClient)
	 */
    public void executeRequest(WorkItem workItem, HttpClient client) {
    	LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
    	
    	// The logger is read from the work item on every call, so it must be stored under
    	// "mfgLogger" before this runs. If it is null, the debug call below throws a
    	// NullPointerException.
    	mfgLog = (Logger)workItem.getProperty("mfgLogger");

		String url = null;
		
		mfgLog.debug("Logging into CSRA");
		
    	url = workItem.getString("partner.HP_US.login.request.url");    	
    	PostMethod httpPost = new PostMethod(url);
    	addParameters(workItem, httpPost);
		try {
			client.executeMethod(httpPost);
			String succsefulPhrase = workItem.getString("partner.HP_US.login.request.successful.phrase");
			// Login counts as successful only if the POST response contains the configured phrase
			// and the client state holds the required cookie. The cookie check is skipped once the
			// phrase check fails. The POST response is read here, before following the redirect
			// releases it.
			boolean ret = HttpClientUtils.isSuccessfulRequest(httpPost, succsefulPhrase);
			// Cookies are captured after the login POST but before redirects are followed. They
			// are re-added afterwards, so cookies with the same name, domain and path go back to
			// their values from the login response.
			Cookie[] cookiesCollected = client.getState().getCookies();

			HttpMethodBase redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			// Only the redirect's connection is released here, when the reply had a location
			// header. The POST's connection is released in the finally block, whatever the outcome.
			if (redirect != null) {
				redirect.releaseConnection();
			}
			// hook up the cookies
			client.getState().addCookies(cookiesCollected);
			cookiesCollected = client.getState().getCookies();

			if (ret) {
				String requiredCookie = workItem.getString("partner.HP_US.login.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
			
			if (!ret) {
				String msg = workItem.getString("partner.HP_US.login.request.failure.message");
				LOG.error(msg);
				mfgLog.error(msg);
				// executeRequest declares no checked exceptions, so this exception is unchecked.
				// It is not caught by the IOException handler, and the finally block still runs.
				throw new ChainOfCommandException(msg);
			}
		} catch (IOException ioe) {
			// The IOException is reduced to its message text inside the ChainOfCommandException.
			String msg = "Not able to Log into CSRA: "+ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			throw new ChainOfCommandException(msg);
		}
		finally {
   			httpPost.releaseConnection();
		}
    }

    /**
     * Build a list of name-value pairs that are to be POSTed
     * as parameters to HTTPClient
     * @param workItem the workitem containing the parameter data
     * @param httpPost the HttpClient post method
     */
    private void addParameters(WorkItem workItem, PostMethod httpPost) {
    	LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
    	List<NameValuePair> params = getParameters(workItem);
    	httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
    }

    /**
     * Get the list of name-value pairs that are required as parameters
     * by this application
     * @param workItem the workitem containing the parameter data
     * @return a list of name-value pairs that are required as parameters
     * by this application
     */
    private List<NameValuePair> getParameters(WorkItem workItem) {
    	LOG.trace("getParameters(WorkItem workItem)");
    	List<NameValuePair> retc = new ArrayList<NameValuePair>();

    	// get the name-value pairs out of the work item
    	int numParams = workItem.getInteger("partner.HP_US.login.request.num.params");
    	// Parameters are read from indices 0 to num.params minus one. A count of zero or less adds
    	// no configured pairs, but USER and PASSWORD are still appended after them.
    	for (int i = 0; i < numParams; i++) {
        	String name = workItem.getString("partner.HP_US.login.request.param."+i+".name");
        	String value = workItem.getString("partner.HP_US.login.request.param."+i+".value");
        	// A value containing "${" is not substituted in place. The whole interpolated string
        	// becomes a property key, and that key's value is posted.
        	if (value.indexOf("${") > -1) {
        		value = interpolateValue(value, workItem);
        	}
        	retc.add(new NameValuePair(name, value));
    	}

    	// get name-value pairs promoted from the partner mapping
		retc.addAll(getPromtedValueParameters(workItem));
    	
    	return retc;
    }
    
    /**
     * Get the list of name-value pairs that have been promoted from the
     * partner mapping and are requried as parameters by this application
     * @param workItem the workitem containing the parameter data
     * @return the list of name-value pairs that are required as parameters
     * by this application that have been promoted from the partner mapping
     */
    private List<NameValuePair> getPromtedValueParameters(WorkItem workItem) {
    	LOG.trace("getPromtedValueParameters(WorkItem workItem)");
    	List<NameValuePair> retc = new ArrayList<NameValuePair>();
    	
    	String name = "USER";
    	String value = workItem.getString(HP_USWorkItemConstants.PARTNER_PORTAL_ID);
    	retc.add(new NameValuePair(name, value));

    	name = "PASSWORD";
    	value = workItem.getString(HP_USWorkItemConstants.PARTNER_PORTAL_PWD);
    	retc.add(new NameValuePair(name, value));

    	return retc;
    }

    /**
     * Replace placeholders in a property value
     * @param value the value to fix
     * @param workItem the work item to retrieve the value from
     * @return the fixed value
     */
    private String interpolateValue(String value, WorkItem workItem) {
    	LOG.trace("interpolateValue(String value, WorkItem workItem)");
    	String retc = null;
    	
    	// For example, targetBase "a.b" and value "${target}.url" give the key "a.b.target.url".
    	// If setTargetBase was never called, the key starts with "null.target".
    	value = value.replaceAll("\\$\\{target\\}", targetBase+".target");
    	retc = workItem.getString(value);
    	
    	return retc;
    }
}
