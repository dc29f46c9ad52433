package com.dravavik.dataconnect.plugins.hp_us.operations;

import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_us.operations.http.NoDataRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * This object is responsible for the flow of requests that report to CSRA
 * that there is no data.  This class handles zero row upload requests.
 */
public class NoDataTransporter implements Operation {
    private static final Logger LOG = Logger.getLogger(NoDataTransporter.class);
    private Logger mfgLog = null;
    private static final String WRITE_ONLY_MODE = "WriteOnly";
    
	public NoDataTransporter() {
	    LOG.trace("NoDataTransporter()");
	}

	/**
	 * 
	 * @see com.dravavik.dataconnect.operation.Operation#execute(com.dravavik.dataconnect.operation.WorkItem)
	 */
	public void execute(WorkItem workItem) {
	    // Nothing happens here; reporting waits for cleanUp, which checks the final table and any
	    // recorded exception.
	    LOG.trace("execute(WorkItem)");
	}

	/**
	 * Reports no data to CSRA when the table is empty and the run did not fail.
	 * @see com.dravavik.dataconnect.operation.Operation#cleanUp(com.dravavik.dataconnect.operation.WorkItem)
	 */
	public void cleanUp(WorkItem workItem) {
	    LOG.trace("cleanUp(WorkItem");
	    
	    mfgLog = (Logger)workItem.getProperty("mfgLogger");
	    
	    // A missing table counts as empty. An EarlyTerminationException does not count as a
	    // failure, so no data is still reported after an early stop.
	    if(tableIsEmpty(workItem) && ! isFailed(workItem)) {
    	    mfgLog.debug("Reporting No results to CSRA ");
    	    mfgLog.debug("--------------------------------------------------------------------------------");
    	    if (workItem.getString("dataconnect.general.transferMode")
    	    		.equalsIgnoreCase(this.WRITE_ONLY_MODE)) {
    		    mfgLog.debug("Write File Only transfer mode, will not attempt "
    			    + "to report No results to CSRA ");
    		    return;
    	    }
    	    // The request list is built outside the try, so a bad request count or unknown request
    	    // type propagates instead of being recorded.
    	    List<HttpRequest> requests = getAllRequests(workItem);
    	
    	    try {
	    	    // One client is shared across the requests so that cookies from earlier requests
	    	    // are sent with later ones.
	    	    HttpClient client = getHttpClient();
	    	    for(HttpRequest request : requests) {
	    	        // Each request reads its settings under the no-data keys rather than the
	    	        // data-transport keys.
	    	        request.setTargetBase(HP_USWorkItemConstants.NO_DATA_TRANSPORT_BASE);
	    	        request.executeRequest(workItem, client);
	    	    }
    	    } catch(Throwable t) {
    	            String msg = "Error reporting no data to CSRA: " + t.getMessage();
    	            mfgLog.error(msg);
    	            // The error is recorded rather than thrown and replaces any earlier value,
    	            // including an EarlyTerminationException. DataTransporter.cleanUp treats this
    	            // value as a failure.
    	            workItem.setProperty("thrownException",
    	        	    new ChainOfCommandException(msg, t));
    	    }
	    }
	}
	
	private boolean tableIsEmpty(WorkItem workItem) {
	    LOG.trace("tableIsNull(WorkItem workItem)");
	    boolean result = false;
	    Table table = workItem.getTable("table");
	    if(table == null || table.getRows().size() == 0)
		result = true;
	    return result;
	}
    
    private boolean isFailed(WorkItem workItem) {
        LOG.trace("tableIsNull(WorkItem workItem)");
        // A run counts as failed unless no exception was recorded or the recorded one is an
        // EarlyTerminationException.
        boolean result = true;
        if(workItem.getProperty("thrownException") == null 
        		|| (workItem.getProperty("thrownException") 
        	    	instanceof EarlyTerminationException)) 
	    result = false;
            
        return result;
    }

    /**
     * Returns a list of HttpRequest objects from the WorkItem.
     * @param workItem - The WorkItem to extract the HTTP Request information from.
     * @return List<HttpRequest> - The extracted HTTP Requests.
     */
	private List<HttpRequest> getAllRequests(WorkItem workItem) {
		LOG.trace("getAllRequests(WorkItem workItem)");
	    int numRequests = workItem.getInteger(HP_USWorkItemConstants.NO_DATA_TRANSPORT_BASE + HP_USWorkItemConstants.NUMBER_OF_REQUESTS);
	    List<HttpRequest> result = new ArrayList<HttpRequest>(numRequests);
	    for(int i = 0; i < numRequests; i++) {
	        HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(workItem.getString(HP_USWorkItemConstants.NO_DATA_TRANSPORT_BASE + HP_USWorkItemConstants.REQUEST_BASE + i + HP_USWorkItemConstants.REQUEST_TYPE));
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
	    switch(type) {
	    case Login: result = new LoginRequest(); break;
	    case FileUpload: result = new FileUploadRequest(); break;
	    case NoData: result = new NoDataRequest(); break;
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
		LOG.trace("HttpClient getHttpClient()");
		HttpClient client = new HttpClient();
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setParameter("http.protocol.single-cookie-header",
				true);
		// A connection timeout of 0 means connecting waits with no time limit.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
				0);
		return client;
	}
}
