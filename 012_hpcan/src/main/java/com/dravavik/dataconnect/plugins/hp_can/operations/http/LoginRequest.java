/*
 * Logs in by POSTing form parameters to a configured URL. The parameters are the numbered
 * work-item entries followed by USER and PASSWORD. Success needs the configured phrase in the POST
 * response itself, then a cookie of the configured name with a non-empty value on the caller's
 * client. Later steps such as the upload reuse that cookie. Any redirect is followed and released,
 * and the cookies held before it are added back. Failure throws ChainOfCommandException.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations.http;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_can.operations.HP_CANWorkItemConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class LoginRequest implements HttpRequest
{
	private static Logger LOG = Logger.getLogger(LoginRequest.class);
	private Logger mfgLog = null;
	
	/**
	 * Read only by interpolateValue. If setTargetBase is not called first, "${target}" becomes
	 * "null.target".
	 */
	private String targetBase = null;
	private boolean isTestMode = true;
	
	public void setTargetBase(String newTargetBase)
	{
		LOG.trace("setTargetBase(String newTargetBase)");
		this.targetBase = newTargetBase;
	}

	public void executeRequest(WorkItem workItem, HttpClient client)
	{
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		mfgLog = (Logger)workItem.getProperty("mfgLogger");
		mfgLog.debug("Logging into CSRA");
		
		setTransferMode(workItem);
		String url = workItem.getString("partner.HP_CAN.login.request.url");
		PostMethod httpPost = new PostMethod(url);
		// Parameter values, including interpolated ones, are resolved before the request is sent.
		addParameters(workItem, httpPost);

		try
		{
			client.executeMethod(httpPost);
			String succsefulPhrase = workItem.getString("partner.HP_CAN.login.request.successful.phrase");
			// Success is judged on the original POST response, not the redirect page, so it is read
			// before following the redirect releases it.
			boolean ret = HttpClientUtils.isSuccessfulRequest(httpPost, succsefulPhrase);
			// Taken before the redirect is followed, so the cookies from the login response itself
			// can be restored afterwards.
			Cookie[] cookiesCollected = client.getState().getCookies();
			
			HttpMethodBase redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			if (redirect != null)
				redirect.releaseConnection();
			// Put back the cookies collected before following the redirect
			client.getState().addCookies(cookiesCollected);
			cookiesCollected = client.getState().getCookies();
			
			if (ret ) {
				String requiredCookie = workItem.getString("partner.HP_CAN.login.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
			if (!ret) {
				String msg = workItem.getString("partner.HP_CAN.login.request.failure.message"); 
				LOG.error(msg);
				mfgLog.error(msg);
				// This exception is not an IOException, so it passes the catch below to the
				// caller, while finally still releases the POST.
				throw new ChainOfCommandException(msg);
			}
			
		}
		catch (IOException ioe)
		{
			String msg = "Not able to Log into CSRA: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			throw new ChainOfCommandException(msg);
		}
		finally
		{
			httpPost.releaseConnection();
		}

	}
	private void setTransferMode(WorkItem workItem) {
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.PRODUCTION_MODE))
			this.isTestMode = false;		
	}
	private void addParameters(WorkItem workItem, PostMethod httpPost)
	{
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
		
		List<NameValuePair> params = getParameters(workItem);
		httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
	}

	/**
	 * Numbered parameters 0 to num.params minus 1 come first, and USER and PASSWORD are always
	 * appended last.
	 */
	private List<NameValuePair> getParameters(WorkItem workItem)
	{
		LOG.trace("getParameters(WorkItem workItem)");
		
		List<NameValuePair> retc = new ArrayList<NameValuePair>();

		int numParams = workItem.getInteger("partner.HP_CAN.login.request.num.params");
		for (int i = 0; i < numParams; i++)
		{
			String name = workItem.getString("partner.HP_CAN.login.request.param." +i+ ".name");
			String value = workItem.getString("partner.HP_CAN.login.request.param." +i+ ".value");
			if (value.indexOf("${") > -1)
				value = interpolateValue(value, workItem);
			
			retc.add(new NameValuePair(name, value));
		}
		retc.addAll(getPromtedValueParameters(workItem));
		return retc;
	}

	
	private List<NameValuePair> getPromtedValueParameters(WorkItem workItem) {
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");
		
		List<NameValuePair> retc = new ArrayList<NameValuePair>();;

		String name = "USER";
		String value = workItem.getString(HP_CANWorkItemConstants.PARTNER_PORTAL_ID);
		retc.add(new NameValuePair(name, value));
		
		name = "PASSWORD";
		value = workItem.getString(HP_CANWorkItemConstants.PARTNER_PORTAL_PWD);
		retc.add(new NameValuePair(name, (value)));
		return retc;
	}
	/**
	 * Every "${target}" is replaced with the target base plus ".target", and the result is used as
	 * a work-item key whose value is returned. For example, base "acme" and value "${target}.user"
	 * look up "acme.target.user". Other placeholders are left as they are but still become part of
	 * the key.
	 */
	private String interpolateValue(String value, WorkItem workItem)
	{
		LOG.trace("interpolateValue(String value, WorkItem workItem)");
		
		String retc = null;
		
		value = value.replaceAll("\\$\\{target\\}", this.targetBase+".target");
		retc = workItem.getString(value);
		
		return retc;
	}
	
}
