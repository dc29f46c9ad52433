/*
 * Reports "no data" to a partner web site by submitting an HTML form, unless the work item's
 * transfer mode is write-only. executeRequest fetches the form page with a second HttpClient that
 * copies the caller's cookies, collects the enabled hidden and text fields of a named form plus
 * one chosen option of a named select box, and posts them to a configured URL. It then follows the
 * POST's redirects and checks the result through HttpClientUtils against a configured phrase, then
 * a configured cookie. Failure throws ChainOfCommandException. The logger taken from the work item
 * under "mfgLogger" is held in a static field shared by every instance.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations.http;

import au.id.jericho.lib.html.Element;
import au.id.jericho.lib.html.EndTag;
import au.id.jericho.lib.html.FormControl;
import au.id.jericho.lib.html.FormControlType;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.StartTag;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_can.operations.HP_CANWorkItemConstants;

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
 * Per-instance state is targetBase, used only by interpolateValue, and isTestMode, which controls
 * the wording of the success log.
 */
public class NoDataRequest implements HttpRequest {
    private static Logger LOG = Logger.getLogger(NoDataRequest.class);

    //TODO: change this to be smarter and work if multiple partners use this same class
    private static Logger mfgLog = null;

    private String targetBase = null;

    /**
     * Starts true and is only ever set to false, by setTransferMode, so once an instance runs in
     * production mode it stays there.
     */
    private boolean isTestMode = true;

    public void setTargetBase(String newTargetBase){
        LOG.trace("setTargetBase(String newTargetBase)");
        this.targetBase = newTargetBase;
    }

    /**
     * Sends one no-data report for the work item; any failure surfaces as ChainOfCommandException
     * rather than a return value.
     */
    public void executeRequest(WorkItem workItem, HttpClient client){
        LOG.trace("executeRequest(WorkItem workItem, HttpClient client)");
        // Write-only mode, compared ignoring case, ends the call before any HTTP traffic or logger
        // lookup.
        if ( workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.WRITE_ONLY_MODE) ){
            return;
        }

        // Must be assigned before the failure and success paths below, which both write to this
        // logger.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");

        setTransferMode(workItem);
        PostMethod httpPost = new PostMethod(workItem.getString(HP_CANWorkItemConstants.NO_DATA_POST_URL));

        try {
            //add parameters to httpposts body
            addParameters(workItem, httpPost, client);
            // Parameters are gathered first because building them needs a separate fetch of the
            // form page.
            client.executeMethod(httpPost);

            //follow all redirects via 302 to determine if valid
            HttpMethodBase redirect = HttpClientUtils.followPostRedirects(client, httpPost);

            //check for success
            String succsefulPhrase = workItem.getString("partner.HP_CAN.no.data.request.successful.phrase");
            boolean ret =  HttpClientUtils.isSuccessfulRequest(redirect, succsefulPhrase);

            // The cookie check runs only if the phrase check passed, so a failed phrase check
            // never looks at cookies.
            if (ret) {
                String requiredCookie = workItem.getString("partner.HP_CAN.no.data.request.required.cookie");
                ret = HttpClientUtils.isSuccessfulRequest(client, requiredCookie);
            }

            //log failure
            if (!ret) {
                String msg = workItem.getString("partner.HP_CAN.no.data.request.failure.message");
                LOG.error(msg);
                mfgLog.error(msg);
                // The redirect is released before throwing, when there is one.
                if (redirect != null) {
                    redirect.releaseConnection();
                }
                // Thrown inside the try, so the finally block still releases the original POST.
                throw new ChainOfCommandException(msg);
            }

            //clean up
            redirect.releaseConnection();

            logSuccess(workItem);
        } catch (IOException ioe) {
            // An IOException from the form fetch or from the POST is turned into a
            // ChainOfCommandException with this prefix.
            String msg = "Unable to report No Data: " + ioe.getMessage();
            LOG.error(msg);
            throw new ChainOfCommandException(msg);
        } finally {
            // Runs on success, on a thrown ChainOfCommandException and on IOException alike.
            httpPost.releaseConnection();
        }
    }

    /**
     * Only the production value, ignoring case, changes the mode; any other value leaves
     * isTestMode as it was.
     */
    private void setTransferMode(WorkItem workItem) {
        if ( workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.PRODUCTION_MODE) ){
            this.isTestMode = false;
        }
    }

    private void addParameters(WorkItem workItem, PostMethod httpPost, HttpClient client) throws IOException {
        LOG.trace("addParameters(WorkItem workItem, PostMethod httpPost)");
        // The form-page fetch happens here, before the caller's POST is executed.
        List<NameValuePair> params = parseHiddenValues(client, workItem);
        httpPost.addParameters(params.toArray( new NameValuePair[params.size()]));
    }

    /**
     * Returns the form fields followed by at most one select-box pair, in document order for the
     * fields.
     */
    private List<NameValuePair> parseHiddenValues(HttpClient httpClient, WorkItem workItem) throws IOException {
        LOG.trace("parseHiddenValues(HttpClient httpClient, WorkItem workItem)");


        //read the form settings
        String formName = workItem.getString("partner.HP_CAN.no.data.form.to.parse");
        String selectBoxName = workItem.getString("partner.HP_CAN.no.data.form.select.to.parse");
        // The select index is 1-based; see parseSelectBoxParameter.
        int selectIndex  = workItem.getInteger("partner.HP_CAN.no.data.form.select.index.to.parse");

        //get url
        PostMethod interimPostMethod = new PostMethod(workItem.getString(HP_CANWorkItemConstants.NO_DATA_FORM_URL));

        // Create a new HttpClient
        HttpClient newClient = new HttpClient();

        // Grab the cookies from the parent client
        newClient.getState().addCookies(httpClient.getState().getCookies());

        // Fetch the html
        String html = null;
        try {
            // Cookies copied above let this request carry the caller's session.
            newClient.executeMethod(interimPostMethod);
            html = interimPostMethod.getResponseBodyAsString();
        } finally {
            // Released even when the fetch throws; the IOException then propagates to
            // executeRequest.
            interimPostMethod.releaseConnection();
        }

        //get the fields in a list
        List<NameValuePair> retc = parseForm(html, formName);

        //parse the selectbox value
        parseSelectBoxParameter(retc, html, selectBoxName, selectIndex);

        return retc;
    }


    private List<NameValuePair> parseForm(String html, String formName) {
        LOG.trace("parseForm(String html, String formName)");
        List<NameValuePair> retc = new ArrayList<NameValuePair>();
        Source mySource = null;

        try {
           // Any parse error becomes a ChainOfCommandException, which is not caught as an
           // IOException upstream.
           mySource = new Source(html);
        } catch (Exception e) {
            String msg = "Unable to parse hidden Field Values for upload" + e.getMessage();
            LOG.error(msg);
            throw new ChainOfCommandException(msg);
        }

        // Matches start tags of any element whose name attribute equals formName, not only form
        // tags.
        List formStartTags = mySource.findAllStartTags("name", formName, false);
        // Two or more matches abort the request, while none yields an empty list and a warning.
        if (formStartTags.size() > 1) {
            throw new ChainOfCommandException("More than one form found with this name!");
        }
        else if (formStartTags.size() < 1) {
            LOG.warn("No Form named " + formName + " found in html document");
            return retc;
        }

        // do the parsing ...
        Segment formTag = (Segment) formStartTags.get(0);
        int		formStartPosition = formTag.getBegin();
        // Takes the first closing form tag after the matched start tag to bound the form.
        EndTag	endTag			  = mySource.findNextEndTag(formStartPosition,"form");

        Segment	segment = new Segment(mySource, formTag.getBegin(), endTag.getEnd());

        // Controls are found across the whole document, so the segment check below limits them to
        // this form.
        List fields = mySource.findFormControls();
        Iterator fieldIter = fields.iterator();
        while (fieldIter.hasNext()) {
            FormControl cont = (FormControl)fieldIter.next();
            // we only want enabled hidden and text fields inside the form

            if (cont.isDisabled()) continue;
            // Controls named reset, in any case, are left out of the post.
            if (cont.getName().equalsIgnoreCase("reset")) continue;

            if ((cont.getFormControlType() != FormControlType.HIDDEN) && (cont.getFormControlType() != FormControlType.TEXT)) continue;

            if (!segment.encloses(cont.getBegin())) continue;

            String name = cont.getName();

            Collection values = cont.getValues();
            if (values == null) continue;
            // Only single-valued controls are posted; for example, a hidden field named id with
            // value 7 becomes the pair id=7, while a control with no value or several values adds
            // nothing.
            if (values.size() != 1) continue;

            Iterator valueIterator = values.iterator();
            while (valueIterator.hasNext()) {
                String value = (String)valueIterator.next();
                retc.add(new NameValuePair(name, value));
            }
        }
        return retc;
    }

    /**
     * Parses the page again and, if exactly one element has the given name, appends that name
     * paired with the value of the option at selectIndex.
     */
    private void parseSelectBoxParameter(List<NameValuePair> params, String html, String selectBoxName, int selectIndex) {
        Source mySource = null;

        try {
            mySource = new Source(html);
        } catch (Exception e) {
            String msg = "Unable to parse Select Box for upload" + e.getMessage();
            LOG.error(msg);
            throw new ChainOfCommandException(msg);
        }

        List selectStartTags = mySource.findAllStartTags("name", selectBoxName, false);
        // As with the form, duplicates abort and a missing select box only logs a warning.
        if (selectStartTags.size() > 1) {
            throw new ChainOfCommandException("More than one selection box found with this name!");
        }
        else if (selectStartTags.size() < 1) {
            LOG.warn("No selection box  named " + selectBoxName + " found in html document");
            return;
        }

        Segment selectTag = (Segment) selectStartTags.get(0);
        int i = 0;
        // position to search the next element from
        int searchPosition = selectTag.getEnd();
        // options after the end of this select box belong to other elements
        int selectEnd = ((StartTag) selectTag).getElement().getEnd();

        // selectIndex is 1-based and counts only option elements inside the select box; other
        // elements are stepped over without counting. For example, with selectIndex 2 the first
        // option raises i to 1 and the second option is taken. With selectIndex 0 or less, or too
        // few options, no parameter is added.
        while (i<selectIndex) {
            Element nextEl = mySource.findNextElement(searchPosition);
            // Stops at the end of the document or at the first element starting past the select
            // box.
            if (nextEl == null || nextEl.getBegin() >= selectEnd) break;
            // Searching one character past this element's start moves on to the next element,
            // including elements nested inside it.
            searchPosition = nextEl.getBegin() + 1;
            if (!"option".equals(nextEl.getName())) continue;
            if ( i == (selectIndex - 1)  ) {
                // ok, we found it...
                String value = nextEl.getAttributeValue("value");
                params.add(new NameValuePair(selectBoxName, value));
                break;
            }
            i++;
        }
    }

    /**
     * Replaces every ${target} with targetBase plus ".target", then uses the result as a work item
     * key; for example "${target}.url" with targetBase "abc" looks up "abc.target.url".
     */
    private String interpolateValue(String value, WorkItem workItem) {
        LOG.trace("interpolateValue(String value, WorkItem workItem)");

        String retc = null;

        value = value.replaceAll("\\$\\{target\\}",targetBase + ".target");
        retc = workItem.getString(value);

        return retc;
    }

    /**
     * Test mode reports the implementation path; production mode reports the production path.
     */
    private void logSuccess(WorkItem workItem) {
        String uploadPath = "implementation";
        if (!this.isTestMode) {
            uploadPath = "production";
        }
        mfgLog.debug("Successfully reported no results to " + uploadPath + " path");

    }


}
