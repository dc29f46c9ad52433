package com.dravavik.dataconnect.plugins.hp_lar_inv.operations;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.NoDataRequest;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * This operation does the following:
 * 1. Determines the transfer mode
 *    WriteOnly - The results of the FileGenerator operation stay on disk, no transmission to CSRA
 *    Any other mode - The results of the FileGenerator operation are transmitted to CSRA
 * 
 * 2. Builds the list of requests to be executed
 * 3. Iterates over each request, calling the request's executeRequest() method
 */
public class DataTransporter implements Operation {

	/* Logger for this class */
	private static final Logger LOG = Logger.getLogger(DataTransporter.class);
	
	/** Manufacturer logger for this thread */
	private Logger mfgLog = null;
	
	/** Location to move the transformed files to after we're done with them */
	private static final String SENT_DIR = "transformed";
	
	/** Constant indicating we are only doing a write operation */
	private static final String WRITE_ONLY_MODE = "WriteOnly";
	
	/** File naming conventions for file status */
	private final String NOT_SENT = "_notSent";
	private final String SUCCESS = "_success";
	private final String FAILED = "_failed";
	
	/**
	 * No arg constructor
	 */
	public DataTransporter() {
		LOG.trace("DataTransporter()");	
	}
	
	/**
	 * Execute method that does the work.
	 * 
	 */
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem)");
		
		/** Set up the manufacturer logger for this thread, and note that we're in the data transportation phase,
		 * then check whether the transfer mode is WriteOnly
		 */
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Uploading file to CSRA");
		mfgLog.debug("--------------------------------------------------------------------------------");

		// WriteOnly is matched ignoring case. In that mode nothing is sent and cleanUp tags the
		// file _notSent.
		if( workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
			mfgLog.debug("Write File Only transfer mode, Will not attemp to transport the file to CSRA");
			return;
		}
	
		/** Get a list of all the HTTP Request objects we need to execute to perform the data transportation operation.
		 * Configure each one with the base of its configuration params, then execute it
		 */
		List<HttpRequest> requests = getAllRequests(workItem);
		// One client serves every request, so cookies received by an earlier request, such as a
		// login, go out with the later ones.
		HttpClient client = getHttpClient();
		// Requests run in index order. An exception from one stops the loop, and the remaining
		// requests are not executed.
		for(HttpRequest request : requests) {
			// Tell each request the base location of all of its configuration params
			request.setTargetBase(HP_LAR_INVWorkItemConstants.DATA_TRANSPORT_BASE);
			request.executeRequest(workItem, client);
		}
		return;
	}
	
	/**
	 * Do cleanup in this operation.  
	 */
	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem)");
		
		// In case execute() was never called, get the manufacturer logger for this thread, then derive the status from the transfer mode and outcome
		if(mfgLog == null) {
			mfgLog = (Logger) workItem.getProperty("mfgLogger");
		}
		String status = null;
		// WriteOnly takes precedence, so the file is tagged _notSent even when an exception was
		// recorded.
		if( workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE) ) {
			// Since transfer wasn't even attempted, we have no status
			status = NOT_SENT;
		} else if(workItem.getProperty("thrownException") != null && ! ( workItem.getProperty("thrownException") instanceof EarlyTerminationException) ) {
			// Communication attempted, but error occurred along the way
			 status = FAILED;	
		} else {
			// Everything transmitted fine (or we were told to cut early)
			status = SUCCESS;
		}
		
		/** Having a status now, append the derived status to the last element in the file name
		 * just before the file extension, then move the file to the sent directory.
		 */
		try {
			String fileName = renameFile( workItem.getString(HP_LAR_INVWorkItemConstants.FILE_TO_TRANSPORT), status );
			
			// Make sure the directory exists (Could be a first run operation).
			String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
			// The transformed directory may not exist yet on a first run.
			if(! FileUtilities.fileExists(dirName) ) {
				FileUtilities.createDirectory(dirName);
			}
			
			// Move the file to be transported into the sent directory with a status modification of SUCCESS, FAILED or NOT_SENT
			mfgLog.debug("Moving the file to be transported to  : " + fileName);
			FileUtilities.moveFile(workItem.getString(HP_LAR_INVWorkItemConstants.FILE_TO_TRANSPORT), fileName);
		} catch (Exception e) {
			String msg = "Problem Moving the Transformed file after transport: " + e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			throw new RuntimeException(msg, e);
		}
	}
	
	/**
	 * Builds a list of all HTTP request that need to be executed
	 * 
	 * @param workItem
	 * @return
	 */
	private List<HttpRequest> getAllRequests(WorkItem workItem) {
		LOG.trace("getAllRequests(WorkItem workItem)");
		
		// Determine the number of requests to run from the workItem
		int numRequests = workItem.getInteger(HP_LAR_INVWorkItemConstants.DATA_TRANSPORT_BASE + HP_LAR_INVWorkItemConstants.NUMBER_OF_REQUESTS);
		// With i = 0 the type key is partner.HP_LAR_INV.csra.data.request.0.type. A count of zero
		// builds an empty list and nothing is sent.
		List<HttpRequest> result = new ArrayList<HttpRequest>(numRequests);
		
		// Create each request from the WorkItem properties
		for(int i=0; i<numRequests; i++) {
			// valueOf needs the exact, case-sensitive constant name, and an unknown name throws
			// IllegalArgumentException.
			HttpRequest.RequestType type = HttpRequest.RequestType.valueOf( workItem.getString(HP_LAR_INVWorkItemConstants.DATA_TRANSPORT_BASE + HP_LAR_INVWorkItemConstants.REQUEST_BASE + "." + i + HP_LAR_INVWorkItemConstants.REQUEST_TYPE) );
			result.add( createRequest( type ));
		}
		return result;
	}
	
	/**
	 * Creates the Request object for a given RequestType
	 * 
	 * @param type
	 * @return
	 */
	private HttpRequest createRequest(HttpRequest.RequestType type) {
		LOG.trace("createRequest(RequestType type)");

		HttpRequest result = null;
		switch(type) {
			case Login:
				result = new LoginRequest();
				break;
			case FileUpload:
				result = new FileUploadRequest();
				break;
			case NoData:
				result = new NoDataRequest();
				break;
			// Reached only for a RequestType constant not handled above.
			default:
				String msg = "No Transporter for type: " + type;
				LOG.error(msg);
				mfgLog.error(msg);
				throw new ChainOfCommandException(msg);
		}
		return result;
	}
	
	/**
	 * Creates a properly configured HttpClient object
	 * 
	 * @return
	 */
	public static HttpClient getHttpClient() {
		LOG.trace("createRequest(RequestType type)");
		
		HttpClient client = new HttpClient();

		// Use browser compatible cookie handling with a single cookie header
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Sends all cookies in one Cookie header rather than one header per cookie.
		client.getParams().setParameter("http.protocol.single-cookie-header", true);
		
		// Never timeout from a connection
		client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
		return client;
	}
	
	/**
	 * Add a status to file name provided and place it into the appropriate transfer status directory
	 * 
	 * @param fileName
	 * @param successStatus
	 * @return
	 */
	protected String renameFile(String fileName, String successStatus) {
		LOG.trace("renameFile(String fileName, String successStatus)");

		// Account for the fact that '\' is a special character
		String sep = File.separator;
		// split takes a regular expression, so a backslash separator must be escaped. A forward
		// slash needs no escaping.
		if( sep.equals("\\")) {
			sep = "\\\\";
		}

		String [] filePathParts = fileName.split( sep );
		// Split at the last dot only, into base name and extension. For example, out.csv gives out
		// and csv, and out.1.csv gives out.1 and csv.
		String [] fileNameParts = filePathParts[filePathParts.length-1].split( "\\.(?=[^.]*$)" );	

		// Keep the path up to the file's parent directory, which is replaced by the sent directory
		StringBuffer newFileName = new StringBuffer();
		// Stops two parts short, dropping both the file name and its parent directory, which
		// SENT_DIR replaces. For example, /base/reports/tmp/out.csv with _success becomes
		// /base/reports/transformed/out_success.csv.
		for(int i=0; i<filePathParts.length-2; i++) {
			newFileName.append(filePathParts[i]);
			newFileName.append(File.separator);
		}
		// Now append the sent directory, the "filename" and the success status, then file extension and we're done
		newFileName.append(SENT_DIR);
		newFileName.append(File.separator);
		newFileName.append(fileNameParts[0]);
		newFileName.append(successStatus);
		newFileName.append(".");
		newFileName.append(fileNameParts[1]);
		
		return newFileName.toString();
	}

}
