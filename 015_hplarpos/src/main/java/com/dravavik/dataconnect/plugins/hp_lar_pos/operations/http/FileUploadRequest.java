/*
 * Uploads the transport file to CSRA as a multipart POST and checks that the upload was accepted.
 * executeRequest picks test or production URLs from the transfer mode. addParameters then fetches
 * the form page with the session's cookies and collects the single-valued hidden and text fields
 * of the named form. Those fields are merged behind the file, email, outlet and configured parts,
 * and any parsed field whose name is already predefined is dropped. The POST is sent, one redirect
 * may be followed, and validateResponse requires the success phrase and then the required cookie,
 * throwing ChainOfCommandException with the rejection text otherwise. isTestMode, mfgLog and the
 * predefined-name list are instance state reset during each executeRequest call, so two uploads
 * running at once on one instance would share them.
 */
package com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.TextExtractor;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.HP_LAR_POSWorkItemConstants;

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
	private Logger mfgLog = null;
	/**
	 * Names of the parts this request sets itself; getPreDefinedParameters rebuilds it on each
	 * upload, and addParameters uses it to drop parsed form fields with the same names.
	 */
	private List<String> preDefinedPropertyNames = new ArrayList<String>();
	private String newline = System.getProperty("line.separator");
	private final static String TEST_MODE = "Test";
	private final static String PRODUCTION_MODE = "Production";
	private final static String WRITE_ONLY_MODE = "WriteOnly";
	/**
	 * isTestMode is set for each upload, so any transfer mode other than Production uses the test
	 * URLs.
	 */
	private boolean isTestMode = true;


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.HttpRequest#setTargetBase(java.lang.String)
	 */
	public void setTargetBase(String newTargetBase)
	{
		LOG.trace("setTargetBase(String newTargetBase)");

	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.HttpRequest#executeRequest(com.dravavik.dataconnect.operation.WorkItem, org.apache.commons.httpclient.HttpClient)
	 */
	public void executeRequest(WorkItem workItem,HttpClient client)
	{
		// Don't transfer if write only
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE))
		{
			// Returns before mfgLog or the transfer mode is set, so in WriteOnly mode no request
			// is made and nothing is logged.
			return;
		}

		LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
		// mfgLog must be set here, before the helpers run, because logPageText writes to it when
		// validation fails.
		this.mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Running the File Upload Request");
		mfgLog.debug("--------------------------------------------------------------------------------");
		// Must run before the URL is chosen here and before parseHiddenValues picks the form URL,
		// since both read isTestMode.
		setTransferMode(workItem);
		String url = workItem.getString(isTestMode ? HP_LAR_POSWorkItemConstants.TEST_POST_URL : HP_LAR_POSWorkItemConstants.PRODUCTION_POST_URL);
		PostMethod httpPost = null;
		HttpMethodBase redirect = null;
		try {
			httpPost = new PostMethod(url);
			// Fetches the form page over the network before the upload, so an IOException from
			// either the form fetch or the upload ends in the catch below.
			addParameters(workItem, httpPost, client);
			mfgLog.debug("Uploading file (this may take several minutes)...");
			LOG.debug("Uploading file (this may take several minutes)...");
			client.executeMethod(httpPost);
			// Only one Location hop is followed, using GET, and the response of that GET is what
			// gets validated; without a Location header the POST response itself is.
			redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			// A ChainOfCommandException from validation is not caught here; it reaches the caller
			// after the finally block has released both connections.
			validateResponse(workItem, (redirect != null) ? redirect : httpPost, client);
			return;
		}
		catch (IOException ioe)
		{
			// Converts the IOException into the chain's unchecked failure, keeping only its
			// message, which goes to the manufacturer log at debug level.
			String msg = "Not able to upload file to CSRA: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.debug(msg);
			throw new ChainOfCommandException(msg);
		}
		finally
		{
			// Released whether the upload was accepted, rejected or failed.
			if (redirect != null)
			{
				redirect.releaseConnection();
			}
			if (httpPost != null)
			{
				httpPost.releaseConnection();
			}
		}
	}


	/**
	 * Only a mode equal to Production, ignoring case, clears isTestMode. For example, "production"
	 * uses the production URLs, while "Test" or any other value uses the test ones.
	 */
	private void setTransferMode(WorkItem workItem)
	{
		if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(PRODUCTION_MODE))
			isTestMode = false;
		else
			isTestMode = true;

	}

	@SuppressWarnings("unchecked")
	private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
		LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
		 // The form page is parsed while preDefinedPropertyNames may still hold the previous
		 // upload's names; the filtering below only runs after getPreDefinedParameters has rebuilt
		 // the list.
		 List<NameValuePair> parsedParams = parseHiddenValues(client, workItem);
		 
		 List<Part> preDefinedParts = getPreDefinedParameters(workItem);
		 for (NameValuePair pair : parsedParams)
		 {
			 // A parsed field whose name was already set as a predefined part is dropped, so the
			 // predefined value wins; for example, a hidden partnerId on the page is not sent a
			 // second time.
			 if (!preDefinedPropertyNames.contains(pair.getName()))
			 {
				 preDefinedParts.add(new StringPart(pair.getName(),pair.getValue()));
			 }
		 }
		 // Parts go into the body in this order: the file, the email parts, partnerId, the
		 // configured parameters, then the remaining parsed fields.
		 Part[] params  = preDefinedParts.toArray(new Part[preDefinedParts.size()]);
		 httpPost.setRequestEntity(
				 new MultipartRequestEntity(params, httpPost.getParams()));
	}

	private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException
	{
		LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");
		String formName = workItem.getString("partner.HP_LAR_POS.data.form.to.parse");
		String url = workItem.getString(isTestMode ? HP_LAR_POSWorkItemConstants.TEST_FORM_URL : HP_LAR_POSWorkItemConstants.PRODUCTION_FORM_URL);
		PostMethod interimPostMethod = new PostMethod(url);
		// A separate client fetches the form. It starts with the caller's session cookies, but
		// cookies set by this response stay in its own state rather than the caller's.
		HttpClient newClient = new HttpClient();

		// Carry the session cookies over to the new client
		newClient.getState().addCookies(httpClient.getState().getCookies());

		String html = null;
		try
		{
			newClient.executeMethod(interimPostMethod);
			html = interimPostMethod.getResponseBodyAsString();
		}
		finally
		{
			interimPostMethod.releaseConnection();
		}
		return  parseForm(html, formName);

	}

	private List<NameValuePair>  parseForm(String html, String formName)
	{
		LOG.trace("parseForm(String html, String formName)");
		List<NameValuePair> retc = new ArrayList<NameValuePair>();
		Source mySource = null;
		try
		{
			mySource = new Source (html);
		}
		catch (Exception e )
		{
			String msg = "Unable to parse hidden Field Values for upload" + e.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}
		// Any start tag whose name attribute matches counts. Two or more is a failure, and none
		// returns an empty list, so the upload is posted with only the predefined parts.
		List formStartTags = mySource.findAllStartTags("name",formName,false);
		if (formStartTags.size()>1) {
			throw new ChainOfCommandException("More than one form found with this name!");
		}
		if (formStartTags.size()<1) {
			LOG.warn("No Form named "+formName+" found in html document");
			return retc;
		}
		Segment segment;
		Segment formTag=(Segment)formStartTags.get(0);
		int formStartPosition=formTag.getBegin();
		EndTag endTag=mySource.findNextEndTag(formStartPosition,"form");
		// The segment spans from the form's start tag to the end of the next closing form tag, and
		// is used below to keep only controls inside this form.
		segment=new Segment(mySource,formTag.getBegin(),endTag.getEnd());

		// Controls are gathered from the whole document and then filtered: disabled controls and
		// those named reset, in any case, are skipped, and only hidden or text controls inside the
		// segment are kept.
		List fields=mySource.findFormControls();
		Iterator fieldIter=fields.iterator();
		while (fieldIter.hasNext()) {
			FormControl cont=(FormControl)fieldIter.next();
			if (cont.isDisabled()) continue;

			if (cont.getName().equalsIgnoreCase("reset")) {
				continue;
			}

			if (cont.getFormControlType()==FormControlType.HIDDEN ||
					cont.getFormControlType()==FormControlType.TEXT) {
				if (segment.encloses(cont.getBegin())) {
					String name = cont.getName();
					Collection values=cont.getValues();
					if (values!=null) {
						// Only a control with exactly one value yields a pair; a control with no
						// values or with several is left out.
						if (values.size() == 1) {
							Iterator valueIterator=values.iterator();
							while (valueIterator.hasNext()) 
							{
								String value = (String)valueIterator.next();
								retc.add(new NameValuePair(name, value));
							}
						}
					}
				}
			}
		}

	
		return retc;
	}



	private List<Part> getPreDefinedParameters(WorkItem workItem) throws IOException
	{
		LOG.trace("getPreDefinedParameters(WorkItem workItem)getParameters(WorkItem workItem)");
		// Cleared first so that names from an earlier upload on this instance do not filter the
		// fields of this one.
		preDefinedPropertyNames.clear();
		List<Part> retc = new ArrayList<Part>();
		retc.add(getFilePart(workItem));
		retc.addAll(getStringPartsForEmail(workItem));
		retc.addAll(getPromtedValueParameters(workItem));

		// Configured parameters are read as indexed keys from 0 to num.params minus one; for
		// num.params 2 the keys are param.0 and param.1, each with a name and a value.
		int numParams = workItem.getInteger("partner.HP_LAR_POS.data.request.num.params");
		for (int i = 0; i < numParams; i++)
		{
			String name = workItem.getString("partner.HP_LAR_POS.data.request.param." + i + ".name");
			String value = workItem.getString("partner.HP_LAR_POS.data.request.param." + i +".value");
			preDefinedPropertyNames.add(name);
			retc.add(new StringPart(name, value));
		}


		return retc;
	}

	/**
	 * Pulls data from the workItem that are values we've already gleened for this request.
	 * Adds them in as predefined parameter values, so that hidden fields of the same name
	 * found on the HTML page are ignored.
	 * @param workItem
	 * @return the predefined parts
	 */
	private List<Part> getPromtedValueParameters(WorkItem workItem)
	{
		LOG.trace("getPromtedValueParameters(WorkItem workItem)");
		List<Part> retc = new ArrayList<Part>();
		String outletid =  workItem.getString(HP_LAR_POSWorkItemConstants.CSRA_OUTLET_ID);
		retc.add(new StringPart("partnerId",outletid));
		preDefinedPropertyNames.add("partnerId");
		return retc;

	}
	private Part getFilePart(WorkItem workItem) throws IOException
	{
		LOG.trace("getFilePart(WorkItem workItem)");
		FilePart retc = null;
		String fileName = workItem.getString(HP_LAR_POSWorkItemConstants.FILE_TO_TRANSPORT);
		String fileFieldName = workItem.getString("partner.HP_LAR_POS.data.upload.field.name");
		File uploadFile = new File(fileName);
		retc = new FilePart(fileFieldName, uploadFile);
		return retc;
		
	}
	
	private List<Part> getStringPartsForEmail(WorkItem workItem)
	{
		LOG.trace("getStringPartsForEmail(WorkItem workItem)");
		List<Part> retc = new ArrayList<Part>();
		String email =  workItem.getString(HP_LAR_POSWorkItemConstants.CSRA_CONFIRM_EMAIL_ADDRESS);
		String sendEmail = email != null && email.length() > 0 ? "on" : "off";
		// With no email address, neither the email part nor the send-email flag is added, so
		// whenever the flag is sent its value is on.
		if (email ==  null || email.equals("")) return retc;
		String emailFieldName = workItem.getString("partner.HP_LAR_POS.data.upload.email.field.name");
		retc.add(new StringPart(emailFieldName, email));
		preDefinedPropertyNames.add(emailFieldName);
		// Only the email field's name is recorded as predefined; the send-email flag's name is not
		// added to the list.
		String sendEmailFieldName = workItem.getString("partner.HP_LAR_POS.data.upload.send.email.field.name");
		retc.add(new StringPart(sendEmailFieldName, sendEmail));
		return retc;
	}
	
	private void validateResponse(WorkItem workItem, HttpMethodBase httpMethod,HttpClient client)throws IOException
	{
		String pageText = httpMethod.getResponseBodyAsString();
		String succsefulPhrase = workItem.getString("partner.HP_LAR_POS.data.request.successful.phrase");
		// The required cookie is checked only after the success phrase check passes. If either
		// fails, the method throws with the configured failure message followed by the text
		// extracted from the page.
		boolean ret = HttpClientUtils.isSuccessfulRequest(httpMethod, succsefulPhrase);

		if (ret)
		{
			String requiredCookie = workItem.getString("partner.HP_LAR_POS.data.request.required.cookie");
			ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
		}
		if (!ret)
		{
			String msg = workItem.getString("partner.HP_LAR_POS.data.request.failure.message");
			LOG.error(msg);
			String pageErrorMessage = logPageText(workItem, pageText);
			throw new ChainOfCommandException(msg + newline + pageErrorMessage);
		}

	}
	/**
	 * Get the text for the page when there are errors and log it
	 * @param workItem
	 * @param pageText
	 */
	private String logPageText(WorkItem workItem, String pageText)
	{
		LOG.trace("logPageText(WorkItem workItem, String pageText)");
		String errMsg = "";
		
		Source errSource = new Source(pageText);
	    TextExtractor te = new TextExtractor(errSource);
	    String errIndicator = "Please make corrections as indicated below, then resubmit.";
	    int indx = te.toString().indexOf(errIndicator);
	    int endIndx = te.toString().indexOf("Within one hour");
	    if (indx != -1)
	    {
	    	// Without the closing phrase after the indicator, take the rest of the text
	    	if (endIndx < indx + errIndicator.length())
	    		endIndx = te.toString().length();
	    	errMsg = te.toString().substring(indx + errIndicator.length(), endIndx);
	    	// Example: extracted text "... then resubmit. Outlet ID invalid. Within one hour ..."
	    	// gives " Outlet ID invalid. " between the phrases. Each period then becomes a period
	    	// and newline, and trimming leaves "Outlet ID invalid.".
	    	errMsg = errMsg.replaceAll("\\.",".\n").trim();
	    }
	    else
	    	errMsg = te.toString();
	    // Without the indicator, the whole page text is the error message. Either way it is logged
	    // to the manufacturer log and returned for the exception message.
	    mfgLog.debug("CSRA Rejection page text:" + newline + errMsg);
		return errMsg;
	}
}
