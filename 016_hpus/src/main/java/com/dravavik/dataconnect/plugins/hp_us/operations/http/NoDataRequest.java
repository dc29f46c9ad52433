package com.dravavik.dataconnect.plugins.hp_us.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us.operations.HP_USWorkItemConstants;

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

	private static Logger LOG = Logger.getLogger(NoDataRequest.class);	
	/**
	 * This logger is static, so every instance shares it, and each call overwrites it.
	 */
	private static Logger mfgLog = null;

    private static final String WRITE_ONLY_MODE = "WriteOnly";

    private static final String TEST_MODE = "Test";

    private static final String PRODUCTION_MODE = "Production";

    /**
     * The base of the target property names
     */
    private String targetBase = null;

    /**
     * The mode starts as test. setTransferMode only ever clears this flag, so once an instance
     * sees Production, it stays in production mode for all later calls.
     */
    private boolean isTestMode = true;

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

    	String transferMode = workItem.getString("dataconnect.general.transferMode");
    	// In WriteOnly mode the call returns before any request or logging, and nothing is
    	// reported.
    	if (transferMode.equalsIgnoreCase(WRITE_ONLY_MODE)) {
    		return;
    	}
    	mfgLog = (Logger)workItem.getProperty("mfgLogger");

    	// This must run before the URL is chosen. parseHiddenValues also reads the flag to pick
    	// the form page.
    	setTransferMode(workItem);

		// Any mode other than Production, compared case-insensitively, uses the test URLs,
		// including "Test" and unknown values.
		String url = workItem.getString(isTestMode ? HP_USWorkItemConstants.NO_DATA_TEST_POST_URL : HP_USWorkItemConstants.NO_DATA_PRODUCTION_POST_URL);

		PostMethod httpPost = new PostMethod(url);
		try {
			// add the hidden values required by this form
	    	addParameters(workItem, httpPost, client);
			client.executeMethod(httpPost);
			
			HttpMethodBase redirect = HttpClientUtils.followPostRedirects(client, httpPost);
			
			String succsefulPhrase = workItem.getString("partner.HP_US.no.data.request.successful.phrase");
			// The phrase is checked against the final redirect response, not the original POST.
			// The required cookie must also be in the client state.
			boolean ret = HttpClientUtils.isSuccessfulRequest(redirect, succsefulPhrase);
			
			if (ret) {
				String requiredCookie = workItem.getString("partner.HP_US.no.data.request.required.cookie");
				ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
			}
			
			if (!ret) {
				String msg = workItem.getString("partner.HP_US.no.data.request.failure.message");
				LOG.error(msg);
				mfgLog.error(msg);
				// The redirect is released before throwing, when there is one.
				if (redirect != null) {
					redirect.releaseConnection();
				}
				throw new ChainOfCommandException(msg);
			}
			redirect.releaseConnection();

			logSuccess(workItem);
		} catch (IOException ioe) {
			// The IOException is reduced to its message text. The manufacturer log is not written
			// on this path.
			String msg = "Unable to report No Data: "+ioe.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		} finally {
			httpPost.releaseConnection();
		}
		
    }

    /**
     * Determine if the application is running in testing or production mode
     * @param workItem the workItem containing the mode information
     */
    private void setTransferMode(WorkItem workItem) {
    	String transferMode = workItem.getString("dataconnect.general.transferMode");
    	if (transferMode.equalsIgnoreCase(PRODUCTION_MODE)) {
    		isTestMode = false;
    	}
    }

    /**
     * Parse the hidden name-value pairs from the form this application
     * is posted to
     * @param workItem the workitem containing the parameter data
     * @param httpPost the HttpClient post method
     * @throws IOException 
     */
    private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
    	LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");

    	List<NameValuePair> params = parseHiddenValues(client, workItem);
    	httpPost.addParameters(params.toArray(new NameValuePair[params.size()]));
    }

    /**
     * Parse the hidden values out of the upload page HTML
     * @param httpClient the client that can be used to access the html
     * @param workItem the workItem containing the form name
     * @return a list of the hidden NameValuePairs
     * @throws IOException 
     */
    private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException {
    	LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");

    	List<NameValuePair> retc = null;
    	// get the name of the form to parse
    	String formName = workItem.getString("partner.HP_US.no.data.form.to.parse");
    	
    	String url = workItem.getString(isTestMode ? HP_USWorkItemConstants.NO_DATA_TEST_FORM_URL : HP_USWorkItemConstants.NO_DATA_PRODUCTION_FORM_URL);
    	PostMethod interimPostMethod = new PostMethod(url);
    	// use a separate HttpClient carrying this client's cookies
    	HttpClient newClient = new HttpClient();
    	newClient.getState().addCookies(httpClient.getState().getCookies());
    	String html = null;
    	try {
    		newClient.executeMethod(interimPostMethod);
    		// The body is read before the connection is released, because it cannot be read
    		// afterwards.
    		html = interimPostMethod.getResponseBodyAsString();
    	} finally {
    		interimPostMethod.releaseConnection();
    	}

    	retc = parseForm(html, formName);
    	
    	return retc;
    }

    /**
     * Using Jericho, parse the HTML and get the form field values
     * @param html the html
     * @param formName the formName to parse
     * @return a list of name-value pairs
     */
    private List<NameValuePair> parseForm(String html, String formName) {
    	LOG.trace("parseForm(String html, String formName)");
    	
    	List<NameValuePair> retc = new ArrayList<NameValuePair>();
    	
    	Source mySource = null;
    	try {
    		mySource = new Source(html);
    	}
    	catch (Exception e) {
			String msg = "Unable to parse hidden Field Values for upload"+e.getMessage();
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
    	}
    	// Start tags are matched by their name attribute against the configured form name.
    	List formStartTags = mySource.findAllStartTags("name", formName, false);
      // More than one match aborts the operation. No match returns an empty list, and the POST
      // then goes out without hidden values.
      if (formStartTags.size() > 1) {
      	throw new ChainOfCommandException("More than one form found with this name!");
      } else {
      	if (formStartTags.size() < 1) {
      		LOG.warn("No Form named "+formName+" found in html document");
      		return retc;
      	}
      	
      	Segment formTag = (Segment)formStartTags.get(0); // only one is possible here
      	int formStartPosition = formTag.getBegin();
      	// get the matching end tag for this form
      	EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");
      	// define the segment representing the form
      	Segment segment = new Segment(mySource,formTag.getBegin(),endTag.getEnd());
    	// find all form controls; only those within this segment are kept
      	List fields = mySource.findFormControls();
      	Iterator fieldIter = fields.iterator();
      	while (fieldIter.hasNext()) {
          	FormControl cont = (FormControl)fieldIter.next();
          	// Only enabled hidden or text controls are kept, and any control named "reset" is
          	// skipped, whatever the case.
          	if ( ! cont.isDisabled() && ! cont.getName().equalsIgnoreCase("reset") &&
          			(cont.getFormControlType() == FormControlType.HIDDEN || cont.getFormControlType()== FormControlType.TEXT)) {
          		if (segment.encloses(cont.getBegin())) {
          			String name = cont.getName();
          			Collection values = cont.getValues();
          			// Controls with no values or several values are skipped. A control with
          			// exactly one value yields one name-value pair.
          			if (values != null && values.size() == 1) {
          				Iterator valueIterator = values.iterator();
          				while ( valueIterator.hasNext() ) {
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

    /**
     * Replace placeholders in a property value
     * @param value the value to fix
     * @param workItem the work item to retrieve the value from
     * @return the fixed value
     */
    private String interpolateValue(String value, WorkItem workItem) {
    	LOG.trace("interpolateValue(String value, WorkItem workItem)");
    	String retc = null;
    	
    	value = value.replaceAll("\\$\\{target\\}", targetBase+".target");
    	retc = workItem.getString(value);
    	
    	return retc;
    }
    
    private void logSuccess(WorkItem workItem) {
		// This is only a label for the success log line, chosen from the same flag that selected
		// the URLs.
		String uploadPath = "implementation";
		if (!isTestMode) {
			uploadPath = "production";
		}
		mfgLog.debug("Successfully reported no results to "+uploadPath+" path");
    }

}
