/*
 * Uploads a file as a multipart POST to a test or production URL picked from the work item's
 * transfer mode, and does nothing when the mode is write-only. Before the body is built, a form
 * page is fetched with a fresh client that carries the caller's cookies, and the enabled hidden
 * and text fields of one named form are taken from it. The configured parts go first, and the
 * parsed fields follow them. A parsed field is dropped when its name is in
 * preDefinedPropertyNames, a list that getPreDefinedParameters clears and refills on each upload.
 * The page reached after the POST must hold a configured phrase and the client must then hold a
 * configured cookie, or a ChainOfCommandException carries the failure message and text extracted
 * from the page.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.TextExtractor;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_can.operations.HP_CANWorkItemConstants;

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

public class FileUploadRequest implements HttpRequest {
	private static Logger LOG = Logger.getLogger(FileUploadRequest.class);
	/**
	 * Taken from the work item's "mfgLogger" property on each executeRequest, and also written by
	 * logPageText, so it must be set before validation runs.
	 */
	private Logger mfgLog = null;

	/**
	 * Names that must not be overwritten by parsed form fields. Filled anew for each upload.
	 */
	private List<String> preDefinedPropertyNames = new ArrayList<String>();
	/**
	 * Separates the configured failure message from the extracted page text in the thrown
	 * exception.
	 */
	private String newline = System.getProperty("line.separator");
	/**
	 * Set for each upload: false in Production mode, true in any other mode.
	 */
	private boolean isTestMode = true;

	/**
	 * The target base has no effect on uploads; only a trace line is logged.
	 */
	public void setTargetBase(String newTargetBase) {
		LOG.trace("setTargetBase(String newTargetBase)");
	}

	public void executeRequest(WorkItem workItem, HttpClient client) {
		// The write-only check comes before any logging or request, so such items leave the client
		// and its cookies untouched.
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.WRITE_ONLY_MODE)) 
			return;


		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Running the File Upload Request");
		mfgLog.debug("--------------------------------------------------------------------------------");
		// Must run before the URL choice here and in parseHiddenValues, since both read
		// isTestMode.
		setTransferMode(workItem);
		String url = workItem.getString((isTestMode) ? HP_CANWorkItemConstants.TEST_POST_URL : HP_CANWorkItemConstants.PRODUCTION_POST_URL);		
		PostMethod httpPost = null;
		HttpMethodBase redirect = null;
		try {
			httpPost = new PostMethod(url);
			// This makes its own request for the form page, so a network failure there also lands
			// in the IOException handler below.
			addParameters(workItem, httpPost, client);
			mfgLog.debug("Uploading file (this may take several minutes)...");
			LOG.debug("Uploading file (this may take several minutes)...");
			// The status code is not checked; success is decided only by validateResponse.
			client.executeMethod(httpPost);

			// The page checked for success is the one reached through the redirect, or the POST
			// response itself when it has no location header.
			redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			validateResponse(workItem, (redirect != null) ? redirect : httpPost, client);

		} catch (IOException ioe) {
			String msg = "Not able to upload file to CSRA: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			// Only the message is kept; the IOException is not attached as the cause.
			throw new ChainOfCommandException(msg);
		} finally {
			// Released whether the upload was accepted, rejected or failed.
			if (redirect != null)
				redirect.releaseConnection();
			if (httpPost != null)
				httpPost.releaseConnection();
		}
	}

	private void setTransferMode(WorkItem workItem) {
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.PRODUCTION_MODE))
			isTestMode = false;
		else
			isTestMode = true;
	}

	/**
	 * parseHiddenValues runs first, then getPreDefinedParameters refills the reserved names, then
	 * the filter runs. For example, if "action" is configured and also found as a hidden field,
	 * only the configured value is sent. The file part stays first in the multipart body.
	 */
	private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");

		List<NameValuePair> parsedParams = parseHiddenValues(client, workItem);
		List<Part> preDefinedParts = getPreDefinedParameters(workItem);
		for (NameValuePair pair : parsedParams) {
			if (!preDefinedPropertyNames.contains(pair.getName()))
				preDefinedParts.add(new StringPart(pair.getName(), pair.getValue()));
		}

		Part[] params = preDefinedParts.toArray(new Part[preDefinedParts.size()]);
		httpPost.setRequestEntity(new MultipartRequestEntity(params, httpPost.getParams()));
	}

	/**
	 * The form page is requested with an empty POST on a new HttpClient seeded with the caller's
	 * cookies, so the logged-in session reaches the form page. Any cookies that response sets stay
	 * in newClient and never reach the caller's client.
	 */
	private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException {
		LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");
		String formName = workItem.getString("partner.HP_CAN.data.form.to.parse");
		String url = workItem.getString((isTestMode) ? HP_CANWorkItemConstants.TEST_FORM_URL : HP_CANWorkItemConstants.PRODUCTION_FORM_URL);

		PostMethod interimPostMethod = new PostMethod(url);

		HttpClient newClient = new HttpClient();
		newClient.getState().addCookies(httpClient.getState().getCookies());

		String html = null;
		try {
			newClient.executeMethod(interimPostMethod);
			html = interimPostMethod.getResponseBodyAsString();
		} finally {
			// Released even when reading fails, in which case the IOException propagates and no
			// parsing happens.
			interimPostMethod.releaseConnection();
		}

		return parseForm(html, formName);
	}

	/**
	 * Returns an empty list when no tag carries the name, and throws when several do.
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

		// Any element type with this name attribute is counted, not only form tags.
		List formStartTags = mySource.findAllStartTags("name", formName, false);
		if (formStartTags.size() > 1)
			throw new ChainOfCommandException("More than one form found with this name!");
		if (formStartTags.size() < 1) {
			LOG.warn("No Form named " + formName + " found in html document");
			return retc;
		}
		// To parse only the form we want - find start and end indexes
		Segment formTag = (Segment) formStartTags.get(0);
		int formStartPosition = formTag.getBegin();
		// The form is taken to end at the first closing form tag after its start tag.
		EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");
		Segment segment = new Segment(mySource, formTag.getBegin(), endTag.getEnd());

		// Collect the enabled hidden and text fields that lie inside the form segment
		Iterator fieldIter = null;
		// The controls are found across the whole document, so the encloses test below keeps only
		// those inside the chosen form.
		List fields = mySource.findFormControls();
		fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			FormControl cont = (FormControl) fieldIter.next();
			if (cont.isDisabled())
				continue;
			// A control named "reset" in any letter case is skipped, as is every control type
			// other than hidden and text.
			if (!cont.getName().equalsIgnoreCase("reset")
					&& (cont.getFormControlType() == FormControlType.HIDDEN || cont.getFormControlType() == FormControlType.TEXT)) {
				if (segment.encloses(cont.getBegin())) {
					String name = cont.getName();
					Collection values = cont.getValues();
					// Only controls with exactly one value are kept, so the inner loop adds one
					// pair.
					if (values != null && values.size() == 1) {
						Iterator valueIterator = values.iterator();
						while (valueIterator.hasNext()) {
							String value = (String) valueIterator.next();
							retc.add(new NameValuePair(name, value));
						}
					}
				}
			}
		}

		return retc;
	}

	/**
	 * Reserved names are cleared first and then refilled in this order: the email field name (when
	 * an email is set), "partnerId", and each numbered request parameter. The file field name and
	 * the send-email field name are not added to this list.
	 */
	private List<Part> getPreDefinedParameters(WorkItem workItem) throws IOException {
		LOG.trace("getPreDefinedParameters(WorkItem workItem)getParameters(WorkItem workItem)");
		preDefinedPropertyNames.clear();

		List<Part> retc = new ArrayList<Part>();

		retc.add(getFilePart(workItem));
		retc.addAll(getStringPartsForEmail(workItem));
		retc.addAll(getPromtedValueParameters(workItem));

		int numParams = workItem.getInteger("partner.HP_CAN.data.request.num.params");
		// With num.params set to 2, the keys read are param.0 and param.1. With 0, no extra parts
		// are added.
		for (int i = 0; i < numParams; i++) {
			String name = workItem.getString("partner.HP_CAN.data.request.param." + i + ".name");
			String value = workItem.getString("partner.HP_CAN.data.request.param." + i + ".value");
			preDefinedPropertyNames.add(name);
			retc.add(new StringPart(name, value));
		}
		return retc;
	}

	private List<Part> getPromtedValueParameters(WorkItem workItem) {
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");

		List<Part> retc = new ArrayList<Part>();
		// Always sent, and it always takes precedence over a parsed field named "partnerId".
		String outletid = workItem.getString(HP_CANWorkItemConstants.CSRA_OUTLET_ID);
		retc.add(new StringPart("partnerId", outletid));
		preDefinedPropertyNames.add("partnerId");
		return retc;
	}
	

	private Part getFilePart(WorkItem workItem) throws IOException {
		LOG.trace("getFilePart(WorkItem workItem)");

		FilePart retc = null;
		String fileName = workItem.getString(HP_CANWorkItemConstants.FILE_TO_TRANSPORT);
		String fileFieldName = workItem.getString("partner.HP_CAN.data.upload.field.name");
		File uploadFile = new File(fileName);
		// The FilePart constructor throws FileNotFoundException, an IOException, when the path
		// does not name a readable file, and that is handled in executeRequest.
		retc = new FilePart(fileFieldName, uploadFile);
		return retc;
	}

	private List<Part> getStringPartsForEmail(WorkItem workItem) {
		LOG.trace("getStringPartsForEmail(WorkItem workItem)");
		
		List<Part> retc = new ArrayList<Part>();

		String email = workItem.getString(HP_CANWorkItemConstants.CSRA_CONFIRM_EMAIL_ADDRESS);
		// The part is added only when the email is non-empty, so the value actually sent is always
		// "on".
		String sendEmail = (email != null && email.length() > 0) ? "on" : "off";
		if (email != null && !email.equals("")) {
			String emailFieldName = workItem.getString("partner.HP_CAN.data.upload.email.field.name");
			retc.add(new StringPart(emailFieldName, email));
			preDefinedPropertyNames.add(emailFieldName);
			String sendEmailFieldName = workItem.getString("partner.HP_CAN.data.upload.send.email.field.name");
			retc.add(new StringPart(sendEmailFieldName, sendEmail));
		}

		return retc;
	}
	/**
	 * The body is read into a string first so the rejection text can be logged. The cookie check
	 * runs only after the phrase check passes, and an empty phrase or cookie setting counts as a
	 * pass.
	 */
	private void validateResponse(WorkItem workItem, HttpMethodBase httpMethod, HttpClient client) throws IOException {
		String pageText = httpMethod.getResponseBodyAsString();
		String succsefulPhrase = workItem.getString("partner.HP_CAN.data.request.successful.phrase");
		boolean ret = HttpClientUtils.isSuccessfulRequest(httpMethod, succsefulPhrase);
		if (ret ) {
			String requiredCookie = workItem.getString("partner.HP_CAN.data.request.required.cookie");
			ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
		}
		if (!ret) {
			String msg = workItem.getString("partner.HP_CAN.data.request.failure.message"); 
			LOG.error(msg);
			String pageErrorMessage = logPageText(workItem, pageText);
			// The configured message and the extracted page text are joined by the platform line
			// separator.
			throw new ChainOfCommandException(msg+newline+pageErrorMessage);
		}
	}

	
	/**
	 * Plain text is extracted from the page. If the error indicator is present, the text from it
	 * up to, but not including, the closing marker is kept, a line break is put after every
	 * period, and the ends are trimmed. For example, "Error (CSRA): Bad file. Retry." becomes
	 * "Error (CSRA): Bad file.", a line break, then " Retry.".
	 */
	private String logPageText(WorkItem workItem, String pageText) {
		LOG.trace("logPageText(WorkItem workItem, String pageText)");
		String errMsg = "";
		Source errSource = new Source(pageText);
		TextExtractor te = new TextExtractor(errSource);

		String errIndicator = "Error (CSRA):";
		int indx = te.toString().indexOf(errIndicator);
		int endIndx = te.toString().indexOf("1-800-555-0100.");
		if (indx != -1) {
			// Without a closing marker after the indicator, keep the rest of the text
			if (endIndx < indx)
				endIndx = te.toString().length();
			errMsg = te.toString().substring(indx, endIndx);
			errMsg = errMsg.replaceAll("\\.", ".\n").trim();
		} else {
			// Without the indicator, the whole extracted page text is logged and returned.
			errMsg = te.toString();
		}
		mfgLog.debug("CSRA Rejection page text:" + newline + errMsg);
		return errMsg;
	}
}
