package com.dravavik.dataconnect.plugins.hp_us_oem.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.HP_US_OEMWorkItemConstants;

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

/**
 * Encapsulates the form parsing and data posting necessary
 * to report that no data is available
 *
 */
public class NoDataRequest implements HttpRequest {

	private static Logger LOG = Logger.getLogger(NoDataRequest.class);	
	/**
	 * Static, so it is shared by every instance and reassigned on each executeRequest.
	 */
	private static Logger mfgLog = null;
	private static final String WRITE_ONLY_MODE = "WriteOnly";
	private static final String TEST_MODE = "Test"; 
	private static final String PRODUCTION_MODE = "Production";
	private String targetBase = null;
	/**
	 * Starts true, and setTransferMode only ever sets it to false, so production mode sticks for
	 * the life of the instance.
	 */
	private boolean isTestMode = true;
	
	public void setTargetBase (String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
		this.targetBase = newTargetBase;
	}
	
	/**
	 * Executes the No Data request 
	 * @param workItem
	 * @param client
	 */
	public void executeRequest(WorkItem workItem, HttpClient client) {
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		/* if we are in write only mode then report nothing */
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
			return; 
		}				
		
		mfgLog =
			(org.apache.log4j.Logger)workItem.getProperty("mfgLogger");
		setTransferMode(workItem);
		// Must use the same mode as the form URL in parseHiddenValues, so the scraped fields match
		// the action they are posted to.
		String url = workItem.getString(isTestMode ? HP_US_OEMWorkItemConstants.NO_DATA_TEST_POST_URL : HP_US_OEMWorkItemConstants.NO_DATA_PRODUCTION_POST_URL);
		PostMethod httpPost = new PostMethod(url);		
		try {
			// The form page is fetched and scraped before this POST runs, so its hidden values
			// come from a fresh page.
			addParameters(workItem, httpPost, client);
			client.executeMethod(httpPost);			
			HttpMethodBase redirect = 
				HttpClientUtils.followPostRedirects(client, httpPost);			
			String succsefulPhrase = workItem.getString(
					"partner.HP_US_OEM.no.data.request.successful.phrase");
			// Unlike login, the success phrase is checked against the redirect's response, not the
			// original POST.
			boolean ret = HttpClientUtils.isSuccessfulRequest(redirect, succsefulPhrase);
			if (ret) {
				String requiredCookie = workItem.getString(
						"partner.HP_US_OEM.no.data.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
			if (!ret) {		
				String msg = workItem.getString(
					"partner.HP_US_OEM.no.data.request.failure.message");
				LOG.error(msg);
				mfgLog.error(msg);
				// The redirect is released before throwing, when there is one.
				if (redirect != null) {
					redirect.releaseConnection();
				}
				throw new ChainOfCommandException(msg);
			} 
			redirect.releaseConnection();
			//otherwise log sucess
			logSuccess(workItem);
		} catch (IOException ioe) {
			String msg = "Unable to report No Data: " + ioe.getMessage();
			LOG.error(msg);			
			throw new ChainOfCommandException(msg);
		} finally {
			httpPost.releaseConnection();
		}
	}

	/**
	 * Determines if we are in test or production mode	
	 */
	private void setTransferMode(WorkItem workItem) {
		//if the setting is equal to producition mode set it to production
		//for all other values we will set it to test mode
		if ((workItem
				.getString("dataconnect.general.transferMode"))
				.equalsIgnoreCase(	PRODUCTION_MODE)) {
			// Only "Production" (any case) selects production; every other value falls through to
			// test.
			isTestMode = false;
		} 
		
	}

	/**
	 * Adds the parameters to the post method
	 * @param workItem
	 * @param httpPost
	 * @throws IOException 
	 */
	private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) 
		throws IOException {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
		List<NameValuePair> params = parseHiddenValues(client, workItem);
		httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
	}		
		
	
	private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem)
		throws IOException {
		LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");
		String formName = workItem.getString(
				"partner.HP_US_OEM.no.data.form.to.parse");
		//install the cookies																														
		String url = workItem.getString(isTestMode ? HP_US_OEMWorkItemConstants.NO_DATA_TEST_FORM_URL : HP_US_OEMWorkItemConstants.NO_DATA_PRODUCTION_FORM_URL);
		PostMethod interimPostMethod = new PostMethod(url);
		// A separate client with copied cookies, so cookies set by the form page stay here and
		// never reach the caller's client.
		HttpClient newClient = new HttpClient();
		newClient.getState().addCookies(httpClient.getState().getCookies());						
		String html = null;
		try {
			newClient.executeMethod(interimPostMethod);				
			html = interimPostMethod.getResponseBodyAsString();			
		} finally {
			interimPostMethod.releaseConnection();			
		}
		return parseForm(html, formName);
	}
	
	/**
	 * Parses the html, finds a form based on the formName,
	 * and returns any hidden and text fields that have a single value
	 * @param html 
	 * @param formName
	 * @return
	 */
	private List<NameValuePair> parseForm (String html, String formName) {
		LOG.trace("parseForm(String html, String formName)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();
		Source mySource = null;
		try {
			mySource = new Source(html);
		} catch (Exception e) {
			String msg = 
				"Unable to parse hidden Field Values for upload" + e.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}
		List formStartTags = mySource.findAllStartTags("name", formName, false);
		// A duplicate form name is fatal. A missing form gives an empty list, and the report is
		// then posted with no parameters.
		if (formStartTags.size() > 1) {
			throw new ChainOfCommandException("More than one form found with this name!");			
		} else if (formStartTags.size() < 1) {
			LOG.warn("No Form named " + formName + " found in html document");
			return retc; 
		} else {
			//find the end tag
			Segment formTag = (Segment)formStartTags.get(0);
			int formStartPosition = formTag.getBegin();
			// The form's region runs from its start tag to the next </form> after it.
			EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");
			Segment segment = new Segment(mySource, formTag.getBegin(), endTag.getEnd());						
			// This finds controls in the whole document; segment.encloses below keeps only those
			// inside the chosen form.
			List fields = mySource.findFormControls();
			Iterator fieldIter = fields.iterator();
			FormControl cont;
			while (fieldIter.hasNext()) {
				cont = (FormControl)fieldIter.next();
				// Kept: enabled hidden or text fields not named "reset" (any case) that lie within
				// the form.
				if (! cont.isDisabled() && ! cont.getName().equalsIgnoreCase("reset") &&
						(cont.getFormControlType() == FormControlType.HIDDEN || 
								cont.getFormControlType() == FormControlType.TEXT) && 
						segment.encloses(cont.getBegin())) {
							String name = cont.getName();			
							Collection values = cont.getValues();
							//IMPORTANT!!
							//we only collect those with one value because if their value
							//is greater than one then it is can't be a single value field
							if (values != null && values.size() == 1) {					
								Iterator valueIterator = values.iterator();
								while(valueIterator.hasNext()) {
							    	String value = (String)valueIterator.next();
							    	retc.add(new NameValuePair(name, value));
								}
							}				
				}
			}
		}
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
		value = value.replaceAll("\\$\\{target\\}", targetBase + ".target");
		retc = workItem.getString(value);
		return retc;
	}	
	
	/**
	 * Test mode is reported as "implementation", matching the Implementation form page.
	 */
	private void logSuccess(WorkItem workItem) {
		String uploadPath = "implementation";
		if (! isTestMode) {
			uploadPath = "production";
		}
		mfgLog.debug("Successfully reported no results to " +
				uploadPath + " path");
	}
	
	
}
