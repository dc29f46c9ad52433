package com.dravavik.dataconnect.plugins.hp_us.operations;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.NoDataRequest;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * This object is responsible for the flow of requests that make up a login
 * and file upload sequence.
 */
public class DataTransporter implements Operation {
    private static final Logger LOG = Logger.getLogger(DataTransporter.class);
    private Logger mfgLog = null;
    private static final String SENT_DIR = "transformed";
    private static final String WRITE_ONLY_MODE = "WriteOnly";
    private final String NOT_SENT = "_notSent";
    private final String SUCCESS = "_success";
    private final String FAILED = "_failed";

    public DataTransporter() {
	LOG.trace("DataTransporter()");
    }

    /**
     * Performs the login and upload process.
     */
    public void execute(WorkItem workItem) {
	LOG.trace("execute(WorkItem)");
	// The work item must carry "mfgLogger"; it is used immediately below.
	mfgLog = (Logger) workItem.getProperty("mfgLogger");
	mfgLog.debug("Uploading file to CSRA");
	mfgLog
		.debug("--------------------------------------------------------------------------------");
	
	// The mode is compared ignoring case. In WriteOnly mode nothing is sent, and cleanUp still
	// moves the file, tagged _notSent.
	if (workItem.getString("dataconnect.general.transferMode")
		.equalsIgnoreCase(this.WRITE_ONLY_MODE)) {
	    mfgLog.debug("Write File Only transfer mode, Will not attemp "
		    + "to transport the file to CSRA");
	    return;
	}
	List<HttpRequest> requests = getAllRequests(workItem);
	// One client serves every request, so cookies set by an earlier request, such as the login,
	// are sent with the later ones.
	HttpClient client = getHttpClient();

	// Requests run in index order, 0 to num.requests - 1, as configured under DATA_TRANSPORT_BASE.
	for (HttpRequest request : requests) {
	    request.setTargetBase(HP_USWorkItemConstants.DATA_TRANSPORT_BASE);
	    request.executeRequest(workItem, client);
	}
    }

    /**
     * Moves the file that was created for upload into the transformed
     * directory, renamed with the transfer status.
     */
    public void cleanUp(WorkItem workItem) {
	LOG.trace("cleanUp(WorkItem)");
	
	// cleanUp can run without execute having set mfgLog, so it is looked up here if needed.
	if (mfgLog == null)
	    mfgLog = (Logger) workItem.getProperty("mfgLogger");

	String status = null;

	if (workItem.getString("dataconnect.general.transferMode")
		.equalsIgnoreCase(this.WRITE_ONLY_MODE)) {
	    status = NOT_SENT;
	} else {
	    // An EarlyTerminationException counts as success; any other recorded exception marks the
	    // file _failed.
	    if (workItem.getProperty("thrownException") != null) {
		if (!(workItem.getProperty("thrownException") 
			instanceof EarlyTerminationException)) {
		    status = this.FAILED;
		} else {
		    status = this.SUCCESS;
		}
	    } else {
		status = this.SUCCESS;
	    }
	}

	try {

	    // Example: "/a/b/tmp/out_1.csv" with status "_success" becomes
	    // "/a/b/transformed/out_1_success.csv".
	    String fileName = renameFile(workItem
		    .getString(HP_USWorkItemConstants.FILE_TO_TRANSPORT), status);
	    // The target directory is everything before the last separator; it is created if it does
	    // not exist yet.
	    String dirName = fileName.substring(0, fileName
		    .lastIndexOf(File.separator));
	    if (!FileUtilities.fileExists(dirName))
		FileUtilities.createDirectory(dirName);

	    mfgLog
		    .debug("Moving the file to be transported to  : " + fileName);
	    FileUtilities.moveFile(workItem
		    .getString(HP_USWorkItemConstants.FILE_TO_TRANSPORT),
		    fileName);

	} catch (Exception e) {
	    String msg = "Problem Moving the Transformed file after transport: " + e.getMessage();
	    LOG.error(msg);
	    mfgLog.error(msg);
	    throw new RuntimeException(msg, e);
	}
    }

    /**
     * Returns a list of HttpRequest objects from the WorkItem.
     * @param workItem - The WorkItem to extract the HTTP Request information from.
     * @return List<HttpRequest> - The extracted HTTP Requests.
     */
    private List<HttpRequest> getAllRequests(WorkItem workItem) {
	LOG.trace("getAllRequests(WorkItem workItem)");
	int numRequests = workItem
		.getInteger(HP_USWorkItemConstants.DATA_TRANSPORT_BASE
			+ HP_USWorkItemConstants.NUMBER_OF_REQUESTS);
	List<HttpRequest> result = new ArrayList<HttpRequest>(numRequests);
	for (int i = 0; i < numRequests; i++) {
	    HttpRequest.RequestType type = HttpRequest.RequestType
		    .valueOf(workItem
			    .getString(HP_USWorkItemConstants.DATA_TRANSPORT_BASE
				    + HP_USWorkItemConstants.REQUEST_BASE
				    + i
				    + HP_USWorkItemConstants.REQUEST_TYPE));
	    result.add(createRequest(type));
	}
	return result;
    }

    /**
     * Factory method for creating HTTP Request instances from a given RequestType.
     * @param type - The RequestType to create the HTTP requests from.
     * @return HttpRequest - The new HTTP request instance.
     */
    private HttpRequest createRequest(HttpRequest.RequestType type) {
	LOG.trace("createRequest(RequestType type)");
	HttpRequest result = null;
	switch (type) {
	case Login:
	    result = new LoginRequest();
	    break;
	case FileUpload:
	    result = new FileUploadRequest();
	    break;
	case NoData:
	    result = new NoDataRequest();
	    break;
	default:
	    String msg = "No Transporter for type: " + type;
	    LOG.error(msg);
	    mfgLog.error(msg);
	    throw new ChainOfCommandException(msg);
	}
	return result;
    }

    /**
     * Obtains an HTTP client to perform the HTTP requests.
     * @return HttpClient - The HTTP client to use.
     */
    public static HttpClient getHttpClient() {
	LOG.trace("createRequest(RequestType type)");
	HttpClient client = new HttpClient();
	// Cookies use the compatibility policy and are sent together in a single Cookie header.
	client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
	client.getParams().setParameter(
		"http.protocol.single-cookie-header", true);
	// A connection timeout of 0 means connecting waits with no time limit.
	client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
	return client;
    }

    /**
     * Builds the name the file is moved to: the transformed directory next to
     * the file's parent directory, with the status appended to the base name.
     * @param fileName - the file to rename.
     * @param successStatus - Whatever the success status is to build into the new file name.
     * @return - The new filename.
     */
    protected String renameFile(String fileName, String successStatus) {
	LOG.trace("renameFile(String fileName, String successStatus)");
	String sep = File.separator;
	// String.split takes a regular expression, so a backslash separator must be escaped.
	if (sep.equals("\\")) sep = "\\\\";
	String[] filePathParts = fileName.split(sep);
	// The file name must contain a dot. It is split at its last dot only, so "a.b.csv" becomes
	// base "a.b" and extension "csv".
	String[] fileNameParts = filePathParts[filePathParts.length - 1]
		.split("\\.(?=[^.]*$)");
	StringBuffer newFileName = new StringBuffer();
	// The last two path parts, the parent directory and the file, are left out; the parent is
	// replaced by the transformed directory.
	for (int i = 0; i < filePathParts.length - 2; i++) {
	    newFileName.append(filePathParts[i]);
	    newFileName.append(File.separator);
	}

	newFileName.append(this.SENT_DIR);
	newFileName.append(File.separator);
	newFileName.append(fileNameParts[0]);
	newFileName.append(successStatus);
	newFileName.append(".");
	newFileName.append(fileNameParts[1]);

	return newFileName.toString();
    }

}
