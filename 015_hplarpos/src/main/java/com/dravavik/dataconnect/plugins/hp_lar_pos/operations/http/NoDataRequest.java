/*
 * Reports to the partner portal that there is no data, unless the transfer mode is WriteOnly.
 * executeRequest picks test or production URLs from the transfer mode, fetches the configured form
 * page with the session cookies, copies that form's hidden and text fields into a POST, sends it
 * and follows its Location redirect. Success needs the configured phrase in the redirect's body
 * and, when a cookie name is configured, that cookie with a value on the client; otherwise a
 * ChainOfCommandException carries the configured failure message. The mode flag set in
 * executeRequest is read later by parseHiddenValues and logSuccess.
 */
package com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.HP_LAR_POSWorkItemConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class NoDataRequest implements HttpRequest {

	// Variables
	private static Logger LOG = Logger.getLogger(NoDataRequest.class);
	/**
	 * Static, so every instance shares the logger taken from the latest work item's mfgLogger
	 * property.
	 */
	private static Logger mfgLog = null;

	private static final String WRITE_ONLY_MODE = "WriteOnly";
	private static final String TEST_MODE = "Test";
	private static final String PRODUCTION_MODE = "Production";

	private String targetBase = null;
	/**
	 * Starts true and setTransferMode clears it only for a Production mode, ignoring case, so
	 * "Test" or any other value keeps the test form and post URLs.
	 */
	private boolean isTestMode = true;

	// Methods
	public void setTargetBase(String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
		targetBase = newTargetBase;
	}

	public void executeRequest(WorkItem workItem, HttpClient client) {
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");

		// Don't send no data in WriteOnly mode
		if (workItem.getString("dataconnect.general.transferMode")
				.equalsIgnoreCase(WRITE_ONLY_MODE)) {
			// In WriteOnly mode, compared ignoring case, nothing is fetched, posted or logged.
			return;
		}

		// Get Mfg Logger
		mfgLog = (Logger) workItem.getProperty("mfgLogger");

		// Set Transfer mode
		this.setTransferMode(workItem);

		// get no data post path
		String url = workItem.getString(isTestMode ? HP_LAR_POSWorkItemConstants.NO_DATA_TEST_POST_URL : HP_LAR_POSWorkItemConstants.NO_DATA_PRODUCTION_POST_URL);

		// Define Post Method
		PostMethod httpPost = new PostMethod(url);

		// Add parameters to post method, including parsing form..
		try {
			// The form page is fetched and parsed before this post is built, so the values the
			// portal put in that form's hidden and text fields are sent back with it.
			this.addParameters(workItem, httpPost, client);
			
			// Post
			client.executeMethod(httpPost);
			
			// Follow up on redirect
			HttpMethodBase  redirect = HttpClientUtils.followPostRedirects(client, httpPost);

			// Check for success
			String succsefulPhrase = workItem.getString("partner.HP_LAR_POS.no.data.request.successful.phrase");
			
			// The phrase is searched in the redirect's body, not the post's; with no Location
			// header the redirect is null, which fails this check unless the phrase setting is
			// empty.
			boolean ret = HttpClientUtils.isSuccessfulRequest(redirect,	succsefulPhrase);

			// Check for the required cookie
			if (ret) {
				String requiredCookie = workItem.getString("partner.HP_LAR_POS.no.data.request.required.cookie");
				// Passes when no cookie name is configured; otherwise a cookie of that name,
				// matched ignoring case, must have a non-empty value.
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);				
			}
			
			// If the request was not successful
			if (!ret) {
				String msg = workItem.getString("partner.HP_LAR_POS.no.data.request.failure.message");

				LOG.error(msg);
				mfgLog.error(msg);

				// The redirect is released before throwing, when there is one.
				if (redirect != null) {
					redirect.releaseConnection();
				}
				throw new ChainOfCommandException(msg);
			}

			// Release the redirect and log success message
			redirect.releaseConnection();

			logSuccess(workItem);
		} 
		
		// catch when fetching the form or posting fails
		catch (IOException ioe) {
			// A failed form fetch and a failed post both arrive here, and this message goes to the
			// class log only, not to mfgLog.
			String msg = "Unable to report No Data: " + ioe.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}
		finally {
			// Runs on success, on failure and when the form fetch threw, so the post's connection
			// is released on every path.
			httpPost.releaseConnection();
		}
	}

	private void setTransferMode(WorkItem workItem) {
		if (workItem.getString("dataconnect.general.transferMode")
				.equalsIgnoreCase(PRODUCTION_MODE)) {
			isTestMode = false;
		}
	}

	private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");

		// Parse the hidden values
		List<NameValuePair> params = parseHiddenValues(client, workItem);
		
		httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
	}

	/*
	 * Fetches the form page and parses its hidden and text values
	 */
	private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem)	throws IOException {
		LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");
		
		String formName = workItem.getString("partner.HP_LAR_POS.no.data.form.to.parse");

		String url = workItem.getString(isTestMode ? HP_LAR_POSWorkItemConstants.NO_DATA_TEST_FORM_URL : HP_LAR_POSWorkItemConstants.NO_DATA_PRODUCTION_FORM_URL);
		PostMethod interimPostMethod = new PostMethod(url);

		// A separate client receives copies of the session cookies; any cookie the form page sets
		// stays on it and does not reach the client that sends the post.
		HttpClient newClient = new HttpClient();

		// add cookies to new client
		newClient.getState().addCookies(httpClient.getState().getCookies());

		String html = null;
		try {
			// execute post
			newClient.executeMethod(interimPostMethod);

			// parse html and parse form
			html = interimPostMethod.getResponseBodyAsString();
		}
		finally {
			// release connection
			interimPostMethod.releaseConnection();
		}

		// Parsing works on the body read before the connection was released.
		return parseForm(html, formName);
	}

	private List<NameValuePair> parseForm(String html, String formName) {
		LOG.trace("parseForm(String html, String formName)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();

		Source mySource = null;

		try {
			mySource = new Source(html);
		} catch (Exception e) {
			String msg = "Unable to parse hidden Field Values for upload"
					+ e.getMessage();			
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}

		// Find the Form(s)
		List formStartTags = mySource.findAllStartTags("name", formName, false);

		// Two or more forms carrying the configured name stop the request.
		if (formStartTags.size() > 1) {
			throw new ChainOfCommandException(
					"More than one form found with this name!");
		}

		// With no such form an empty list is returned, and the post is then sent with no
		// parameters.
		if (formStartTags.size() < 1) {
			LOG.warn("No Form named " + formName + " found in html document");
			return retc;
		}

		Segment formTag = (Segment) formStartTags.get(0);
		int formStartPosition = formTag.getBegin();
		// The form spans from its start tag to the end of the next form end tag after it; only
		// controls beginning inside that span are used.
		EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");
		Segment segment = new Segment(mySource, formTag.getBegin(), endTag
				.getEnd());

		// Find Form Controls
		List fields = mySource.findFormControls();
		// Controls are collected from the whole document and then filtered by the form's span.
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			FormControl cont = (FormControl) fieldIter.next();
			// Disabled controls and any control named reset, ignoring case, are never sent.
			if ((cont.isDisabled()) || (cont.getName().equalsIgnoreCase("reset"))) {
				continue;
			}			
			if (((cont.getFormControlType() == FormControlType.HIDDEN)
					|| cont.getFormControlType() == FormControlType.TEXT)
					&& segment.encloses(cont.getBegin())) {
				// We passed muster. Make the NameValuePair
				String name = cont.getName();
				Collection values = cont.getValues();
				// Only a control with exactly one value is sent, so the inner loop adds one pair;
				// a control with none or with two values is skipped.
				if ((values == null) || (values.size() != 1)) {
					continue;
				}
				Iterator valueIterator = values.iterator();
				while (valueIterator.hasNext()) {
					String value = (String)valueIterator.next();
					retc.add(new NameValuePair(name, value));
				}
			}
		}
		return retc;
	}

	private String interpolateValue(String value, WorkItem workItem) {
		LOG.trace("interpolateValue(String value, WorkItem workItem)");
		String retc = null;
		value = value.replaceAll("\\$\\{target\\}", targetBase + ".target");
		retc = workItem.getString(value);
		return retc;
	}

	/**
	 * Test mode reports the implementation path, production mode the production path.
	 */
	private void logSuccess(WorkItem workItem) {
		String uploadPath = "implementation";

		if (!isTestMode) {
			uploadPath = "production";
		}

		mfgLog.debug("Successfully reported no results to " + uploadPath + " path");
	}
}
