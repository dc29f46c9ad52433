package com.dravavik.dataconnect.plugins.hp_us_oem.operations.http;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.HP_US_OEMWorkItemConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class LoginRequest implements HttpRequest {
	private static Logger LOG = Logger.getLogger(LoginRequest.class);
	private Logger mfgLog = null;
	private String targetBase = null;
	
	public void setTargetBase (String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
		this.targetBase = newTargetBase;
	}
	
	/**
	 * Executes the login request 
	 * @param workItem
	 * @param client
	 */
	public void executeRequest(WorkItem workItem, HttpClient client) {
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		this.mfgLog = (Logger)workItem.getProperty("mfgLogger");
		mfgLog.debug("Logging into CSRA");
		String url = workItem.getString("partner.HP_US_OEM.login.request.url");
		PostMethod httpPost = new PostMethod(url);		
		addParameters(workItem, httpPost);
		try {
			client.executeMethod(httpPost);
			//Test if the login was successful
			String succsefulPhrase = workItem.getString(
					"partner.HP_US_OEM.login.request.successful.phrase");
			// Login counts as successful only if the configured phrase is in the login response
			// and the configured cookie is present on the client. The login response is read
			// here, before following the redirect releases it.
			boolean ret = HttpClientUtils.isSuccessfulRequest(httpPost, succsefulPhrase);
			// Snapshot the cookies set by the login response so they can be put back after the
			// redirect has been followed.
			Cookie[] cookiesCollected = client.getState().getCookies();
			HttpMethodBase redirect = 
				HttpClientUtils.followPostRedirects(client, httpPost);
			// Only the login response and the client's cookies decide success, so the redirect's
			// connection can be released at once; a reply without a location has none.
			if (redirect != null) {
				redirect.releaseConnection();
			}
			client.getState().addCookies(cookiesCollected);
			cookiesCollected = client.getState().getCookies();
			if (ret) {
				String requiredCookie = workItem.getString(
						"partner.HP_US_OEM.login.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
			if (!ret) {
				String msg = 
					workItem.getString(
							"partner.HP_US_OEM.login.request.failure.message");				
				LOG.error(msg);
				this.mfgLog.error(msg);
				// The finally block still releases the login connection when this is thrown.
				throw new ChainOfCommandException(msg);
			} 
		} catch (IOException ioe) {
			String msg = "Not able to Log into CSRA: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			throw new ChainOfCommandException(msg);
		} finally {
			httpPost.releaseConnection();
		}
	}

	/**
	 * Adds the parameters to the post method
	 * @param workItem
	 * @param httpPost
	 */
	private void addParameters(WorkItem workItem, PostMethod httpPost) {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
		List<NameValuePair> params = getParameters(workItem);
		httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
	}
	
	/**
	 * Gets the parameters from the work item
	 * @param workItem
	 * @return
	 */
	private List<NameValuePair> getParameters(WorkItem workItem) {
		LOG.trace("getParameters(WorkItem workItem)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();

		int numParams = workItem.getInteger(
				"partner.HP_US_OEM.login.request.num.params");
		
		// Parameters are read by index 0..num.params-1; a count of zero sends only USER and
		// PASSWORD.
		for (int i=0; i<numParams; i++) {
			String name = 
				workItem.getString(
						"partner.HP_US_OEM.login.request.param." + i + ".name");
			String value = 
				workItem.getString(
						"partner.HP_US_OEM.login.request.param." + i + ".value");
			// A value containing "${" is a template for another work-item key, and that key's
			// value is sent instead.
			if (value.indexOf("${") > -1) {
				value = interpolateValue(value, workItem);
			} 
			retc.add(new NameValuePair(name, value));
		}
		// The portal credentials are always appended after the configured parameters.
		retc.addAll(getPromtedValueParameters(workItem));
		return retc;
	}
	
	/**
	 * Gets the parameters that are conditionally formed based on the 
	 * value in the workitem
	 * @param workItem
	 * @return
	 */
	private List<NameValuePair> getPromtedValueParameters(WorkItem workItem) {
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();
		
		String name = "USER";  
		String value = workItem.getString(HP_US_OEMWorkItemConstants.PARTNER_PORTAL_ID); 
		retc.add(new NameValuePair(name, value));
		name = "PASSWORD";
		value = workItem.getString(HP_US_OEMWorkItemConstants.PARTNER_PORTAL_PWD);
		retc.add(new NameValuePair(name, value));
		
		return retc;
	}
	
	/**
	 * Interpolates the value based on the target base in the workitem
	 * @param value
	 * @param workItem
	 * @return
	 */
	private String interpolateValue (String value, WorkItem workItem) {
		LOG.trace("interpolateValue(String value, WorkItem workItem)");
		String retc = null;
		// Only ${target} is replaced. With targetBase "x", "${target}.url" becomes key
		// "x.target.url". If setTargetBase was never called, the key begins with "null.target".
		value = value.replaceAll("\\$\\{target\\}", targetBase + ".target");
		retc = workItem.getString(value);
		return retc;
	}		
}
