package com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.HP_LAR_POSWorkItemConstants;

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
 * Posts the configured login parameters plus the portal user and password. Login counts as
 * successful only if the configured phrase appears in the response and the required cookie is
 * present on the client.
 */
public class LoginRequest implements HttpRequest {

	//Variables
	private static Logger LOG = Logger.getLogger(LoginRequest.class);
	private Logger mfgLog = null;
	private String targetBase = null;
	
	//Methods
	public void setTargetBase(String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
		targetBase = newTargetBase;
	}
	
	public void executeRequest(WorkItem workItem, HttpClient client) {
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		
		//Get Mfg Looger
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Logging into CSRA");
		
		//Get configured login post url to authenticate
		String url = workItem.getString("partner.HP_LAR_POS.login.request.url");
 
		//Define Post Method
		PostMethod httpPost = new PostMethod(url);
		
		//Add the configured parameters plus username and password
		addParameters(workItem, httpPost);
		
		try {
			
			//Authenticate
			client.executeMethod(httpPost);
			
			//Check for success
			String succsefulPhrase = workItem.getString("partner.HP_LAR_POS.login.request.successful.phrase");
			// The phrase is checked in the login post's own response, not in the redirect's, so
			// it is read before following the redirect releases that response.
			boolean ret = HttpClientUtils.isSuccessfulRequest(httpPost, succsefulPhrase);
			
			//Save cookies
			Cookie[] cookiesCollected = client.getState().getCookies();
 
			//Get our redirect, and get our cookies
			HttpMethodBase redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			// The redirect is followed only for the cookies it sets, and its body is not
			// inspected, so its connection is released at once. A reply without a location
			// header has no redirect.
			if (redirect != null) {
				redirect.releaseConnection();
			}
			// Puts back the cookies captured right after the login post, so they stay in the
			// shared client used by later requests.
			client.getState().addCookies(cookiesCollected);
			cookiesCollected= client.getState().getCookies();
			
			//Check for the required cookie
			if (ret==true) {
				String requiredCookie = workItem.getString("partner.HP_LAR_POS.login.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
 
			//If the login was not successful
			if (!ret) {
				
				//Post to log
				String msg = workItem.getString("partner.HP_LAR_POS.login.request.failure.message");
				
				LOG.error(msg);
				mfgLog.error(msg);
				
				// Throwing stops the chain, and the finally block still releases the post
				// connection.
				throw new ChainOfCommandException(msg);
			}

		}		
		catch (IOException ioe) {
			String msg = "Not able to Log into CSRA: " + ioe.getMessage();
			
			LOG.error(msg);
			mfgLog.debug(msg);
			
			throw new ChainOfCommandException(msg);
		}
		finally {
			httpPost.releaseConnection();
		}
	}
	
	private void addParameters(WorkItem workItem, PostMethod httpPost) {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");

		List<NameValuePair> params = getParameters(workItem);
		httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
	}
	
	private List<NameValuePair> getParameters(WorkItem workItem) {
		LOG.trace("getParameters(WorkItem workItem)");

		List<NameValuePair> retc = new ArrayList<NameValuePair>();
		// Parameters are indexed from 0 to num.params - 1. For example, a count of 2 reads param.0
		// and param.1, and both the name and value keys must exist.
		int numParams = workItem.getInteger("partner.HP_LAR_POS.login.request.num.params");
		
		for (int i = 0; i < numParams; i++) {
			String name = workItem.getString("partner.HP_LAR_POS.login.request.param." + i + ".name");
			String value = workItem.getString("partner.HP_LAR_POS.login.request.param." + i + ".value");
			// A value containing "${" is treated as a key, not a literal. With targetBase "x",
			// "${target}.url" becomes key "x.target.url", and that key's value is sent.
			if (value.indexOf("${") > -1) {
				value = interpolateValue(value, workItem);				
			}			
			retc.add(new NameValuePair(name, value));
		}
		
		// Credentials are appended after the configured parameters, so they come last in the post
		// body.
		retc.addAll(getPromtedValueParameters(workItem));
		
		return retc;
	}
	
	private List<NameValuePair> getPromtedValueParameters(WorkItem workItem) {
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");
		
		List<NameValuePair> retc = new ArrayList<NameValuePair>();
		String name = "USER";
		String value = workItem.getString(HP_LAR_POSWorkItemConstants.PARTNER_PORTAL_ID);
		retc.add(new NameValuePair(name,value));
		name = "PASSWORD";
		value = workItem.getString(HP_LAR_POSWorkItemConstants.PARTNER_PORTAL_PWD);
		retc.add(new NameValuePair(name,value));
		
		return retc;
	}
	
	private String interpolateValue(String value, WorkItem workItem) {
		LOG.trace("interpolateValue(String value, WorkItem workItem)");
		String retc = null;
		value = value.replaceAll("\\$\\{target\\}", targetBase + ".target");
		retc = workItem.getString(value);
		return retc;
	}
	
}
