package com.dravavik.dataconnect.plugins.hp_us_oem.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.TextExtractor;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.HP_US_OEMWorkItemConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

/**
 * Uploads the file as a multipart POST to the CSRA upload form. The form's hidden and text fields
 * are merged with configured values, and the response is checked for a success phrase and cookie.
 */
public class FileUploadRequest implements HttpRequest {

	/** Logger for this class */
	private static Logger LOG = Logger.getLogger(FileUploadRequest.class);

	private Logger mfgLog = null;

	/** Used to store any property names that have already been set so that multiple parameters with the same name are not duplicated. */
	private List<String> preDefinedPropertyNames = new ArrayList<String>();

	/** Used to help format output */
	private String newline = System.getProperty("line.separator");

	/** Transfer mode names */
	private static final String TEST_MODE = "Test";
	private static final String PRODUCTION_MODE = "Production";
	private static final String WRITE_ONLY_MODE = "WriteOnly";

	/** A boolean flag that will be true if sending this file to Test File Upload Environment, false otherwise */
	private boolean isTestMode = true;

	/** The target base is not used by this request */
	public void setTargetBase(String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
		// Do Nothing
	}

	/**
	 * Executes this HTTP request in the following manner:
	 * 	1) Fetches the HTML for this form in order to capture any HIDDEN form fields
	 *  2) Creates a POST request parameters based on ones listed in the form
	 *  3) Follows the redirect of the upload POST and validates the response
	 *  4) Returns Nothing, throws if anything is wrong
	 */
	public void executeRequest(WorkItem workItem, HttpClient client) {

		// WriteOnly returns before mfgLog is assigned and before any request is made.
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(FileUploadRequest.WRITE_ONLY_MODE)) {
			return;
		}
		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Running the File Upload Request");
		mfgLog.debug("--------------------------------------------------------------------------------");
		// Must run before the URL is chosen and before parseHiddenValues, which also reads
		// isTestMode.
		setTransferMode(workItem);
		String url = workItem.getString(isTestMode ? HP_US_OEMWorkItemConstants.TEST_POST_URL : HP_US_OEMWorkItemConstants.PRODUCTION_POST_URL);
		PostMethod httpPost = null;
		HttpMethodBase redirect = null;
		try {
			httpPost = new PostMethod(url);
			addParameters(workItem, httpPost, client);
			mfgLog.debug("Uploading file (this may take several minutes)...");
			LOG.debug("Uploading file (this may take several minutes)...");
			client.executeMethod(httpPost);
			// Returns null when the POST response has no location header; the POST response itself
			// is validated then.
			redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			validateResponse(workItem, (redirect != null) ? redirect : httpPost, client);
		} catch (IOException ioe) {
			String msg = "Not able to upload file to CSRA: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			throw new ChainOfCommandException(msg);
		} finally {
			// Released whether the upload was accepted, rejected or failed.
			if (redirect != null) {
				redirect.releaseConnection();
			}
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
	}

	private void setTransferMode(WorkItem workItem) {
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(FileUploadRequest.PRODUCTION_MODE)) {
			isTestMode = false;
		} else {
			isTestMode = true;
		}
	}

	/** Takes care of parsing the HTTP Form and adding all values in predefined
	 * and parsed values to the posted request. */
	private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
		// Gets the html for this form and parses and returns the values of any hidden field.
		List<NameValuePair> parsedParams = parseHiddenValues(client, workItem);
		// This must run before the loop below, because it fills preDefinedPropertyNames.
		List<Part> preDefinedParts = getPreDefinedParameters(workItem);

		for (NameValuePair pair : parsedParams) {
			if (!preDefinedPropertyNames.contains(pair.getName())) {
				preDefinedParts.add(new StringPart(pair.getName(), pair.getValue()));
			}
		}
		// Part order is kept: file first, then email, partnerId, configured parameters, then
		// parsed fields.
		Part[] params = preDefinedParts.toArray(new Part[preDefinedParts.size()]);
		httpPost.setRequestEntity(new MultipartRequestEntity(params, httpPost.getParams()));
	}

	/** Reads the html for the given form name and returns a list of name values pairs for all HIDDEN input
	 *  element found with a value.
	 */
	private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException {
		LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");

		String formName = workItem.getString("partner.HP_US_OEM.data.form.to.parse");
		String url = workItem.getString(isTestMode ? HP_US_OEMWorkItemConstants.TEST_FORM_URL : HP_US_OEMWorkItemConstants.PRODUCTION_FORM_URL);
		// The form page is requested with a POST that has no body.
		PostMethod interimPostMethod = new PostMethod(url);
		// A separate client gets a copy of the current cookies. Cookies set by the form page do
		// not reach the client used for the upload.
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

	/** Reads the given form and returns a list of name values pairs for all HIDDEN input
	 *  element found with a value.
	 */
	private List<NameValuePair> parseForm(String html, String formName) {
		LOG.trace("parseForm(String html, String formName)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();

		Source mySource = null;
		try {
			mySource = new Source(html);
		} catch (Exception e) {
			String msg = "Unable to parse hidden Field Values for upload" + e.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}

		// Find the form element with this name
		List formStartTags = mySource.findAllStartTags("name", formName, false);
		// Two matches are fatal. No match only logs a warning, and the upload goes ahead with
		// predefined parts only.
		if (formStartTags.size() > 1) {
			throw new ChainOfCommandException("More than one form found with this name!");
		} else
			if (formStartTags.size() < 1) {
				LOG.warn("No Form named " + formName + " found in html document");
				return retc;
			}

		Segment formTag = (Segment) formStartTags.get(0);
		int formStartPosition = formTag.getBegin();
		EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");
		// The segment runs from the form's start tag to the first closing form tag after it. It is
		// used to keep only controls inside this form.
		Segment segment = new Segment(mySource, formTag.getBegin(), endTag.getEnd());

		// Controls come from the whole document and are filtered by position below.
		List fields = mySource.findFormControls();
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			FormControl cont = (FormControl) fieldIter.next();
			// Ignore any disabled controls or reset buttons
			if (cont.isDisabled() || cont.getName().equalsIgnoreCase("reset")) {
				continue;
			}
			// Text inputs are collected as well as hidden ones.
			if ((cont.getFormControlType() == FormControlType.HIDDEN
					|| cont.getFormControlType() == FormControlType.TEXT) &&
					segment.encloses(cont.getBegin())) {
				String name = cont.getName();
				Collection values = cont.getValues();
				// Controls with no value or several values are skipped, so each name is sent at
				// most once from the form.
				if (values != null && values.size() == 1) {
					Iterator valueIterator = values.iterator();
					while (valueIterator.hasNext()) {
						String value = (String) valueIterator.next();
						retc.add(new NameValuePair(name, value));
					}
				}
			}
		}
		return retc;
	}

	/** Returns the List of predefined Parts to add to the POST message for the data file upload */
	private List<Part> getPreDefinedParameters(WorkItem workItem) throws IOException {
		LOG.trace("getPreDefinedParameters(WorkItem workItem)getParameters(WorkItem workItem)");
		preDefinedPropertyNames.clear();
		List<Part> retc = new ArrayList<Part>();

		// The File is added to the parameters first
		retc.add(getFilePart(workItem));

		retc.addAll(getStringPartsForEmail(workItem));

		retc.addAll(getPromtedValueParameters(workItem));

		// Add the configured request parameters
		int numParams = workItem.getInteger("partner.HP_US_OEM.data.request.num.params");
		for (int i = 0; i < numParams; i++) {
			String name = workItem.getString("partner.HP_US_OEM.data.request.param." + i + ".name");
			String value = workItem.getString("partner.HP_US_OEM.data.request.param." + i + ".value");
			preDefinedPropertyNames.add(name);
			retc.add(new StringPart(name, value));
		}
		return retc;
	}

	/** Returns the Parts for the promoted values; each name must match the name of a promoted parameter */
	private List<Part> getPromtedValueParameters(WorkItem workItem) {
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");
		List<Part> retc = new ArrayList<Part>();
		String outletid = workItem.getString(HP_US_OEMWorkItemConstants.CSRA_OUTLET_ID);
		retc.add(new StringPart("partnerId", outletid));
		preDefinedPropertyNames.add("partnerId");
		return retc;
	}

	/** Returns the Part holding the file to upload */
	private Part getFilePart(WorkItem workItem) throws IOException {

		LOG.trace("getFilePart(WorkItem workItem)");
		FilePart retc = null;
		String fileName = workItem.getString(HP_US_OEMWorkItemConstants.FILE_TO_TRANSPORT);
		String fileFieldName = workItem.getString("partner.HP_US_OEM.data.upload.field.name");
		File uploadFile = new File(fileName);
		retc = new FilePart(fileFieldName, uploadFile);
		return retc;
	}

	/**
	 * Retrieves and formats any data necessary to send the confirmation email.
	 * If an email address is detected, record its field name so that it is 
	 * not duplicated later.
	 */
	private List<Part> getStringPartsForEmail(WorkItem workItem) {
		LOG.trace("getStringPartsForEmail(WorkItem workItem)");
		List<Part> retc = new ArrayList<Part>();
		String email = workItem.getString(HP_US_OEMWorkItemConstants.CSRA_CONFIRM_EMAIL_ADDRESS);
		// Inside the branch below this is always "on".
		String sendEmail = (email != null && email.length() > 0) ? "on" : "off";
		if (email != null && !email.equals("")) {
			String emailFieldName = workItem.getString("partner.HP_US_OEM.data.upload.email.field.name");
			retc.add(new StringPart(emailFieldName, email));
			// The send-email field name is not recorded, so a form field with that name is sent as
			// well.
			preDefinedPropertyNames.add(emailFieldName);
			String sendEmailFieldName = workItem
					.getString("partner.HP_US_OEM.data.upload.send.email.field.name");
			retc.add(new StringPart(sendEmailFieldName, sendEmail));
		}
		return retc;
	}

	private void validateResponse(WorkItem workItem, HttpMethodBase httpMethod, HttpClient httpClient) throws IOException {
		// Reading the body as a string first caches it, so isSuccessfulRequest can still read the
		// stream afterwards.
		String pageText = httpMethod.getResponseBodyAsString();
		// Check for a successful string
		String succsefulPhrase = workItem.getString("partner.HP_US_OEM.data.request.successful.phrase");
		// Both checks must pass. A null or empty phrase or cookie name makes that check pass.
		boolean ret = HttpClientUtils.isSuccessfulRequest(httpMethod, succsefulPhrase);
		// If that is successful, check for a cookie
		if (ret) {
			String requiredCookie = workItem.getString("partner.HP_US_OEM.data.request.required.cookie");
			// Checked on the upload client, which holds cookies from the upload and redirect, not
			// from the form fetch.
			ret = HttpClientUtils.isSuccessfulRequest(httpClient, requiredCookie);
		}

		if (!ret) {
			String msg = workItem.getString("partner.HP_US_OEM.data.request.failure.message");
			LOG.error(msg);
			String pageErrorMessage = logPageText(workItem, pageText);
			throw new ChainOfCommandException(msg + newline + pageErrorMessage);
		}
	}

	/**
	 * Logs the page text after extracting it from the HTML formatting.
	 * Removes the first few lines and everything after "Within one hour ..."
	 * Cleans it up by putting each sentence on a new line for easy readability.
	 */
	private String logPageText(WorkItem workItem, String pageText) {
		LOG.trace("logPageText(WorkItem workItem, String pageText)");
		String errMsg = "";

		Source errSource = new Source(pageText);
		TextExtractor te = new TextExtractor(errSource);
		String errIndicator = "Please make corrections as indicated below, then resubmit.";
		int indx = te.toString().indexOf(errIndicator);
		int endIndx = te.toString().indexOf("Within one hour");
		if (indx != -1) {
			// Without the end marker after the indicator, keep the rest of the text
			if (endIndx < indx + errIndicator.length()) {
				endIndx = te.toString().length();
			}
			// The indicator is 58 characters, so an indicator found at index 10 starts the message
			// at index 68.
			errMsg = te.toString().substring(indx + errIndicator.length(), endIndx);
			// Puts a line break after every period: "a.b" becomes "a.\nb".
			errMsg = errMsg.replaceAll("\\.", ".\n").trim();
		} else {
			errMsg = te.toString();
		}
		mfgLog.debug("CSRA Rejection page text:" + newline + errMsg);
		return errMsg;
	}
}
