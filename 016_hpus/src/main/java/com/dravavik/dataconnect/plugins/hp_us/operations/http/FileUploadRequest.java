package com.dravavik.dataconnect.plugins.hp_us.operations.http;

import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.TextExtractor;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us.operations.HP_USWorkItemConstants;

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
 * 
 * This class implements an HttpRequest to upload a file to the CSRA Website.
 */
public class FileUploadRequest implements HttpRequest
{

    private static Logger LOG = Logger.getLogger(FileUploadRequest.class);

    private Logger mfgLog = null;

    /**
     * Names of parts set from configuration. Scraped form fields with these names are not sent.
     * The list is filled anew for each upload.
     */
    private List<String> preDefinedPropertyNames = new ArrayList<String>();

    private String newline = System.getProperty("line.separator");

    private static final String TEST_MODE = "Test";
    private static final String PRODUCTION_MODE = "Production";
    private static final String WRITE_ONLY_MODE = "WriteOnly";

    /**
     * Set by setTransferMode for each upload: false for "Production", true for any other mode.
     */
    private boolean isTestMode = true;

    /**
     * The setTargetBase method is not needed to set the target for the file
     * upload.
     */
    public void setTargetBase(String newTargetBase)
    {
        LOG.trace("setTargetBase(String newTargetBase)");
        // Does not set the target...
    }

    /**
     * This method runs the file upload request.
     */
    public void executeRequest(WorkItem workItem, HttpClient client)
    {
        // Only run this if NOT in WriteOnly mode
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE))
        {
            // In WriteOnly mode nothing is sent and nothing is logged. The transfer mode must be
            // non-null, or the comparison above throws.
            return;
        }

        LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");

        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Running the File Upload Request");
        mfgLog.debug("--------------------------------------------------------------------------------");

        // Must run before the URL choice below and before addParameters, which picks the form page
        // URL from the same flag.
        setTransferMode(workItem);

        // Only "Production" (any case) selects the production URLs; "Test" or any other value
        // keeps the test URLs.
        String url = workItem.getString(isTestMode ? HP_USWorkItemConstants.TEST_POST_URL : HP_USWorkItemConstants.PRODUCTION_POST_URL);
        PostMethod httpPost = null;
        HttpMethodBase redirect = null;
        try
        {
            httpPost = new PostMethod(url);
            // Fetches and parses the form page first, so one upload makes at least two requests,
            // plus one more if the post redirects.
            addParameters(workItem, httpPost, client);
            mfgLog.debug("Uploading file (this may take several minutes)...");
            LOG.debug("Uploading file (this may take several minutes)...");
            client.executeMethod(httpPost);

            redirect = HttpClientUtils.followPostRedirects(client, httpPost);

            // The result is judged on the page reached through the location header or, when the
            // reply has none, on the POST response itself.
            validateResponse(workItem, (redirect != null) ? redirect : httpPost, client);
        }
        catch (IOException ioe)
        {
            String msg = "Not able to upload file to CSRA: " + ioe.getMessage();
            LOG.error(msg);
            mfgLog.debug(msg);
            // IOExceptions from the form fetch, the file part or the post all end the chain here
            // as an unchecked exception.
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
     * This method sets the transfer mode based on the transferMode from the
     * workItem.
     * 
     * @param workItem
     */
    private void setTransferMode(WorkItem workItem)
    {
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(PRODUCTION_MODE))
        {
            isTestMode = false;
        }
        else
        {
            isTestMode = true;
        }
    }

    /**
     * This method adds necessary parameters to the post method.
     */
    @SuppressWarnings("deprecation")
    private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException
    {
        LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");

        List<NameValuePair> parsedParams = parseHiddenValues(client, workItem);
        List<Part> preDefinedParts = getPreDefinedParameters(workItem);

        for (NameValuePair pair : parsedParams)
        {
            // Configured values win. A scraped field is dropped when a configured part already has
            // its name, so getPreDefinedParameters must run before this loop.
            if (!preDefinedPropertyNames.contains(pair.getName()))
            {
                preDefinedParts.add(new StringPart(pair.getName(), pair.getValue()));
            }
        }
        // A multipart entity is used so the file can be sent with the fields
        Part[] params = preDefinedParts.toArray(new Part[preDefinedParts.size()]);
        httpPost.setRequestEntity(new MultipartRequestEntity(params, httpPost.getParams()));

    }

    /**
     * This method loads the upload form page with a post request, using the
     * cookies of the given client, and parses the field values of the form
     * named in the workItem.
     * 
     * @param httpClient
     * @param workItem
     * @return the parsed field names and values
     * @throws IOException
     */
    private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException
    {
        LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");

        String formName = workItem.getString("partner.HP_US.data.form.to.parse");
        String url = workItem.getString(isTestMode ? HP_USWorkItemConstants.TEST_FORM_URL : HP_USWorkItemConstants.PRODUCTION_FORM_URL);

        PostMethod interimPostMethod = new PostMethod(url);

        // A fresh client gets a copy of the session cookies. Cookies set by the form page response
        // do not reach the caller's client.
        HttpClient newClient = new HttpClient();

        newClient.getState().addCookies(httpClient.getState().getCookies());

        String html = null;
        try
        {
            // The form page is requested as a POST with no body.
            newClient.executeMethod(interimPostMethod);

            html = interimPostMethod.getResponseBodyAsString();
        }
        finally
        {
            // The body is already held in the string, so the connection can be released before
            // parsing, and it is released when the request or the read fails too.
            interimPostMethod.releaseConnection();
        }

        return parseForm(html, formName);

    }

    /**
     * This method parses the CSRA Upload Page and collects the enabled hidden
     * and text fields of the named form.
     * 
     * @param html
     * @param formName
     * @return the field names and values
     */
    private List<NameValuePair> parseForm(String html, String formName)
    {
        LOG.trace("parseForm(String html, String formName)");

        List<NameValuePair> retc = new ArrayList<NameValuePair>();

        Source mySource = null;
        try
        {
            mySource = new Source(html);
        }
        catch (Exception e)
        {
            String msg = "Unable to parse hidden Field Values for upload" + e.getMessage();
            LOG.error(msg);
            throw new ChainOfCommandException(msg);

        }

        // Counts every start tag whose name attribute matches, so the uniqueness check below
        // covers all such elements, not only forms.
        List formStartTags = mySource.findAllStartTags("name", formName, false);

        if (formStartTags.size() > 1)
        {
            throw new ChainOfCommandException("More than one form found with this name!");
        }

        if (formStartTags.size() < 1)
        {
            LOG.warn("No Form named " + formName + " found in html document");
            // With no matching form, only the configured parts are uploaded.
            return retc;
        }

        Segment formTag = (Segment) formStartTags.get(0);
        int formStartPosition = formTag.getBegin();

        EndTag endTag = mySource.findNextEndTag(formStartPosition, "form");

        // Spans from the form's start tag to its closing tag and limits the fields taken from the
        // page.
        Segment segment = new Segment(mySource, formTag.getBegin(), endTag.getEnd());

        // Controls from the whole page are collected, then filtered by the form segment below.
        List fields = mySource.findFormControls();

        for (Iterator fieldIter = fields.iterator(); fieldIter.hasNext();)
        {
            FormControl cont = (FormControl) fieldIter.next();
            if (cont.isDisabled())
            {
                continue;
            }
            if (cont.getName().equalsIgnoreCase("reset"))
            {
                continue;
            }
            if (!((cont.getFormControlType() == FormControlType.HIDDEN) || (cont.getFormControlType() == FormControlType.TEXT)))
            {
                continue;
            }

            // Only fields between the form tags belong to the form
            if (!segment.encloses(cont.getBegin()))
            {
                continue;
            }

            String name = cont.getName();
            Collection values = cont.getValues();
            // Only fields with exactly one value are kept, so the loop below adds one pair per
            // field.
            if (values == null || values.size() != 1)
            {
                continue;
            }

            for (Iterator valueIterator = values.iterator(); valueIterator.hasNext();)
            {
                String value = (String) valueIterator.next();
                retc.add(new NameValuePair(name, value));
            }
        }
        return retc;
    }

    private List<Part> getPreDefinedParameters(WorkItem workItem) throws IOException
    {
        LOG.trace("getPreDefinedParameters(WorkItem workItem)getParameters(WorkItem workItem)");

        preDefinedPropertyNames.clear();

        List<Part> retc = new ArrayList<Part>();
        retc.add(getFilePart(workItem));
        retc.addAll(getStringPartsForEmail(workItem));
        retc.addAll(getPromtedValueParameters(workItem));

        // Configured parameters are numbered 0 to num.params - 1, each with a ".name" and ".value"
        // key.
        int numParams = workItem.getInteger("partner.HP_US.data.request.num.params");
        String name = null;
        String value = null;
        for (int i = 0; i < numParams; i++)
        {
            name = workItem.getString("partner.HP_US.data.request.param." + i + ".name");
            value = workItem.getString("partner.HP_US.data.request.param." + i + ".value");
            preDefinedPropertyNames.add(name);
            retc.add(new StringPart(name, value));
        }

        return retc;
    }

    private List<Part> getPromtedValueParameters(WorkItem workItem)
    {
        LOG.trace("getPromtedValueParameters(WorkItem workItem)");

        List<Part> retc = new ArrayList<Part>();

        String outletid = workItem.getString(HP_USWorkItemConstants.CSRA_OUTLET_ID);
        retc.add(new StringPart("partnerId", outletid));
        // partnerId is always taken from the outlet id and replaces any partnerId scraped from the
        // form.
        preDefinedPropertyNames.add("partnerId");

        return retc;
    }

    private Part getFilePart(WorkItem workItem) throws IOException
    {
        LOG.trace("getFilePart(WorkItem workItem)");

        FilePart retc = null;

        String fileName = workItem.getString(HP_USWorkItemConstants.FILE_TO_TRANSPORT);
        String fileFieldName = workItem.getString("partner.HP_US.data.upload.field.name");

        File uploadFile = new File(fileName);
        // The file is named by the work item. A file that cannot be found surfaces as an
        // IOException.
        retc = new FilePart(fileFieldName, uploadFile);

        return retc;
    }

    private List<Part> getStringPartsForEmail(WorkItem workItem)
    {
        LOG.trace("getStringPartsForEmail(WorkItem workItem)");

        List<Part> retc = new ArrayList<Part>();
        String email = workItem.getString(HP_USWorkItemConstants.CSRA_CONFIRM_EMAIL_ADDRESS);

        // Inside the block below this is always "on"; with no email neither field is sent. The
        // send-email field name is not registered, so a scraped field of that name is still sent.
        String sendEmail = (email != null && email.length() > 0) ? "on" : "off";

        if ((email != null) && !(email.equals("")))
        {
            String emailFieldName = workItem.getString("partner.HP_US.data.upload.email.field.name");
            retc.add(new StringPart(emailFieldName, email));
            preDefinedPropertyNames.add(emailFieldName);

            // If we have an email address, then set the "send Email" field to
            // "on"
            String sendEmailFieldName = workItem.getString("partner.HP_US.data.upload.send.email.field.name");
            retc.add(new StringPart(sendEmailFieldName, sendEmail));
        }

        return retc;
    }

    private void validateResponse(WorkItem workItem, HttpMethodBase httpMethod, HttpClient client) throws IOException
    {
        // Reading the body here caches it, so the phrase check below can still read it as a
        // stream.
        String pageText = httpMethod.getResponseBodyAsString();
        String succsefulPhrase = workItem.getString("partner.HP_US.data.request.successful.phrase");

        // Both checks must pass: the phrase must be in the body, then the named cookie must hold a
        // non-empty value. An empty setting counts as passed.
        boolean ret = HttpClientUtils.isSuccessfulRequest(httpMethod, succsefulPhrase);

        if (ret)
        {
            String requiredCookie = workItem.getString("partner.HP_US.data.request.required.cookie");
            ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
        }

        if (!ret)
        {
            String msg = workItem.getString("partner.HP_US.data.request.failure.message");
            LOG.error(msg);
            String pageErrorMessage = logPageText(workItem, pageText);
            throw new ChainOfCommandException(msg + newline + pageErrorMessage);
        }

    }

    private String logPageText(WorkItem workItem, String pageText)
    {
        LOG.trace("logPageText(WorkItem workItem, String pageText)");

        String errMsg = "";
        Source errSource = new Source(pageText);
        TextExtractor te = new TextExtractor(errSource);
        String errIndicator = "Please make corrections as indicated below, then resubmit.";
        // Takes the text between the indicator and "Within one hour", e.g. "...resubmit. Bad date.
        // Within one hour" gives "Bad date." after each period is followed by a newline and the
        // result trimmed.
        int indx = te.toString().indexOf(errIndicator);
        int endIndx = te.toString().indexOf("Within one hour");
        if (indx != -1)
        { // found the indicator
            // A missing end marker (-1) or one before the indicator means the text runs to the end
            // of the page.
            if (endIndx < indx + errIndicator.length())
            {
                endIndx = te.toString().length();
            }
            errMsg = te.toString().substring(indx + errIndicator.length(), endIndx);
            errMsg = errMsg.replaceAll("\\.", ".\n").trim();
        }
        else
        {
            // Without the indicator the whole page text is reported.
            errMsg = te.toString();

        }

        mfgLog.debug("CSRA Rejection page text:" + newline + errMsg);

        return errMsg;

    }

}
