/*
 * Sends the generated file to the partner portal as a series of HTTP requests, then moves the file
 * to a status-marked location. execute reads the request count and each request's type from work
 * item properties. It builds one request object per type and runs them in order over one shared
 * HTTP client. cleanUp reads the file path that FileGenerator stored and picks a status suffix
 * from the transfer mode and any recorded exception. It then moves the file into a sibling
 * transformed directory under that suffixed name.
 */
package com.dravavik.dataconnect.plugins.hp_us_oem.operations;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.NoDataRequest;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

public class DataTransporter implements Operation {
    private static final Logger LOG = Logger.getLogger(DataTransporter.class);

    /**
     * Set by execute, or by cleanUp when execute never ran; createRequest logs to it, so it has to
     * be set before that method runs.
     */
    private Logger mfgLog = null;

    /**
     * Replaces the name of the file's parent directory when renameFile builds the destination
     * path.
     */
    private static final String SENT_DIR = "transformed";

    private static final String WRITE_ONLY_MODE = "WriteOnly";

    /**
     * Appended to the base name before the extension; cleanUp chooses exactly one of these three.
     */
    private final String NOT_SENT = "_notSent";

    private final String SUCCESS = "_success";

    private final String FAILED = "_failed";

    public DataTransporter() {
        super();
        LOG.trace("DataTransporter()");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.operation.Operation#execute(com.dravavik.dataconnect.operation.WorkItem)
     */
    public void execute(final WorkItem workItem) {
        LOG.trace("execute(WorkItem)");
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Uploading file to CSRA");
        mfgLog.debug("--------------------------------------------------------------------------------");

        // In write-only mode no request is built or sent; cleanUp still moves the file, marked as
        // not sent.
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
            mfgLog.debug("Write File Only transfer mode, Will not attemp to transport the file to CSRA");
            return;
        }

        // All request objects are created before any is sent, so an unknown type stops the run
        // before the first request goes out.
        final List<HttpRequest> requests = getAllRequests(workItem);
        // One client serves every request, so cookies set by an earlier response, such as after
        // login, go out with the later ones.
        final HttpClient client = getHttpClient();
        for (final HttpRequest request : requests) {
            request.setTargetBase(HP_US_OEMWorkItemConstants.DATA_TRANSPORT_BASE);
            request.executeRequest(workItem, client);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.operation.Operation#cleanUp(com.dravavik.dataconnect.operation.WorkItem)
     */
    @Override
    public void cleanUp(WorkItem workItem) {
        LOG.trace("cleanUp(WorkItem)");

        // cleanUp can run when execute has not, so the logger is fetched here if it is still
        // unset.
        if (mfgLog == null) {
            mfgLog = (Logger) workItem.getProperty("mfgLogger");
        }

        String status = null;
        // determine the status of the transport of the file
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
            status = NOT_SENT;
        } else if (workItem.getProperty("thrownException") != null
                && !(workItem.getProperty("thrownException") instanceof EarlyTerminationException)) {
            // An EarlyTerminationException counts as success; any other recorded exception marks
            // the file as failed.
            status = FAILED;
        } else {
            status = SUCCESS;
        }

        try {

            final String fileName = renameFile(workItem.getString(HP_US_OEMWorkItemConstants.FILE_TO_TRANSPORT), status);
            // The destination directory is everything before the last separator, and it is created
            // on first use.
            final String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));

            if (!FileUtilities.fileExists(dirName)) {
                FileUtilities.createDirectory(dirName);
            }

            mfgLog.debug("Moving the file to be transported to  : " + fileName);

            FileUtilities.moveFile(workItem.getString(HP_US_OEMWorkItemConstants.FILE_TO_TRANSPORT), fileName);

        } catch (Exception e) {

            final String msg = "Problem Moving the Transformed file after transport: " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // Errors from renaming, creating the directory or moving the file are logged to both
            // loggers and rethrown unchecked.
            throw new RuntimeException(msg, e);
        }
    }

    private List<HttpRequest> getAllRequests(final WorkItem workItem) {
        LOG.trace("getAllRequests(WorkItem workItem)");
        // With the data base, the count key is partner.HP_US_OEM.csra.data.num.requests and the
        // type key of request 0 is partner.HP_US_OEM.csra.data.request.0.type.
        final int numRequests = workItem.getInteger(HP_US_OEMWorkItemConstants.DATA_TRANSPORT_BASE
                + HP_US_OEMWorkItemConstants.NUMBER_OF_REQUESTS);
        final List<HttpRequest> requests = new ArrayList<HttpRequest>(numRequests);
        for (int i = 0; i < numRequests; i++) {
            // valueOf needs the exact enum constant name, such as Login, and throws for any other
            // text.
            final HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(workItem.getString(HP_US_OEMWorkItemConstants.DATA_TRANSPORT_BASE
                    + HP_US_OEMWorkItemConstants.REQUEST_BASE
                    + "."
                    + i
                    + HP_US_OEMWorkItemConstants.REQUEST_TYPE));
            requests.add(createRequest(type));
        }
        return requests;
    }

    private HttpRequest createRequest(final HttpRequest.RequestType type) {
        LOG.trace("createRequest(RequestType type)");
        HttpRequest request = null;
        switch (type) {
            case Login:
                request = new LoginRequest();
                break;
            case FileUpload:
                request = new FileUploadRequest();
                break;
            case NoData:
                request = new NoDataRequest();
                break;
            // Reached for any RequestType constant other than the three above.
            default:
                final String msg = "No Transporter for type: " + type;
                LOG.error(msg);
                mfgLog.error(msg);
                throw new ChainOfCommandException(msg);
        }
        return request;
    }

    /**
     * This method returns an HttpClient that has Cookie Compatibility enabled.
     * 
     * @return the httpClient
     */
    public static HttpClient getHttpClient() {
        LOG.trace("createRequest(RequestType type)");
        final HttpClient client = new HttpClient();
        // Browser-compatible cookie handling, with all cookies sent in one combined Cookie header
        // on each request.
        client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        client.getParams().setParameter("http.protocol.single-cookie-header", true);
        // A connection timeout of zero means waiting with no limit for the connection to open.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
        return client;
    }

    /**
     * This method builds the path of the file in the transformed directory, with the status appended to the
     * base name of the file.
     * 
     * @param fileName
     * @param successStatus
     * @return
     */
    @SuppressWarnings("boxing")
    protected String renameFile(final String fileName, String successStatus) {
        LOG.trace("renameFile(String fileName, String successStatus)");
        String sep = File.separator;
        // split takes a regular expression, so a backslash separator must be escaped.
        if (sep.equals("\\")) {
            sep = "\\\\";
        }
        final String[] filePathParts = fileName.split(sep);
        // Split at the last dot only, into the base name and the extension.
        final String[] fileNameParts = filePathParts[filePathParts.length - 1].split("\\.(?=[^.]*$)");
        StringBuffer newFileName = new StringBuffer();
        // Stops two parts short, dropping both the file name and its parent directory. For
        // /inst/X/reports/tmp/out.csv the parts are empty, inst, X, reports, tmp and out.csv, so
        // the loop yields /inst/X/reports/, and then transformed/ and out_success.csv follow.
        for (int i = 0; i < filePathParts.length - 2; i++) {
            newFileName.append(filePathParts[i]);
            newFileName.append(File.separator);
        }
        newFileName.append(SENT_DIR);
        newFileName.append(File.separator);
        // The name must contain a dot.
        newFileName.append(fileNameParts[0]);
        newFileName.append(successStatus);
        newFileName.append(".");
        // Only the text after the last dot is kept as the extension, so out.v2.csv becomes
        // out.v2_success.csv.
        newFileName.append(fileNameParts[1]);

        return newFileName.toString();
    }
}
