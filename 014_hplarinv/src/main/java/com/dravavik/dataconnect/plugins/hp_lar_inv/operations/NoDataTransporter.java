package com.dravavik.dataconnect.plugins.hp_lar_inv.operations;

import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_lar_inv.operations.http.NoDataRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * Only used if there are no records to upload to CSRA. Runs the configured requests to
 * tell HP there is no data.
 *
 */
public class NoDataTransporter implements Operation {
	/**
	 * Configuration and messages refer to CSRA; this class only acts during cleanUp, so it runs
	 * after the rest of the chain.
	 */
	private static final Logger LOG = Logger.getLogger(NoDataTransporter.class);
	private Logger mfgLog = null;
	private final static String WRITE_ONLY_MODE = "WriteOnly";


	public NoDataTransporter() {
		LOG.trace("NoDataTransporter()");
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.operation.Operation#execute(com.dravavik.dataconnect.operation.WorkItem)
	 */
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem)");
	}

	/**
	 * <p>If there are no rows to transport and no failures so far, reports to HP through the
	 * configured requests that there is no data.
	 */
	public void cleanUp(WorkItem workItem)
	{
		LOG.trace("cleanUp(WorkItem");
		// mfgLog is only set here, so createRequest relies on cleanUp having run first.
		this.mfgLog = (Logger) workItem.getProperty("mfgLogger");

		// An EarlyTerminationException still counts as not failed (see isFailed), so an early stop
		// with an empty table still reports no data.
		if (tableIsEmpty(workItem) && ! isFailed(workItem))
		{
			mfgLog.debug("Reporting No results to CSRA ");
			mfgLog.debug("--------------------------------------------------------------------------------");
			// Write-only mode returns before any request is built or any connection is made.
			if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE))
			{
				mfgLog.debug("Write File Only transfer mode, will not attempt to report No results to CSRA ");
				return;
			}

			// This is built outside the try. A bad request count or an unknown type name therefore
			// propagates out of cleanUp instead of being stored as thrownException.
			List<HttpRequest> requests = getAllRequests(workItem);
			try
			{
				// One client is shared by every request, so cookies from an earlier Login request
				// are sent by the later ones.
				HttpClient client = getHttpClient();
				for (HttpRequest request : requests)
				{
					// Point each request at the no-data settings
					request.setTargetBase(HP_LAR_INVWorkItemConstants.NO_DATA_TRANSPORT_BASE);
					request.executeRequest(workItem, client);
				}
			}
			catch (Throwable t)
			{
				String msg = "Error reporting no data to CSRA: " + t.getMessage();
				mfgLog.error(msg);
				// The failure is recorded on the work item rather than rethrown. It replaces any
				// EarlyTerminationException already stored there.
				workItem.setProperty("thrownException", new ChainOfCommandException(msg, t));
			}
		}
	}

	/**
	 * Checks if the main table is empty
	 * @param workItem
	 * @return returns true if the table is null or has no rows
	 */
	private boolean tableIsEmpty(WorkItem workItem)
	{

		LOG.trace("tableIsNull(WorkItem workItem)");
		boolean retc = false;
		Table table = workItem.getTable("table"); 
		if (table == null || table.getRows().size() == 0)
			retc = true;
		return retc;
	}

	/**
	 * Checks to see if there are exception thrown up to this part.
	 * If there are any, it will not preceed.   But it will report in on
	 * an early terminations since that does not indicate there are any problems
	 * @param workItem
	 * @return true if you should NOT do the calls.  False otherwise
	 */
	private boolean isFailed(WorkItem workItem)
	{
		LOG.trace("tableIsNull(WorkItem workItem)");
		// Failed unless thrownException is absent or is an EarlyTerminationException.
		boolean retc = true;
		if (workItem.getProperty("thrownException") == null)
		{
			retc = false;
		}
		else if (workItem.getProperty("thrownException") instanceof EarlyTerminationException)
		{
			retc = false;
		}
		return retc;
	}


	/**
	 * Builds the requests configured for reporting no data, in order.
	 * @param workItem
	 * @return the requests to run
	 */
	private List<HttpRequest> getAllRequests(WorkItem workItem) {
		LOG.trace("getAllRequests(WorkItem workItem)");
		List<HttpRequest> retc = null;
		// Request types are read by zero-based index. For example, num.requests = 2 reads
		// ...request.0.type and ...request.1.type. The type names must match the RequestType
		// constant names exactly, or valueOf throws.
		int numRequests = workItem.getInteger("partner.HP_LAR_INV.csra.no.data.num.requests");
		retc = new ArrayList<HttpRequest>(numRequests);
		for (int i = 0; i < numRequests; i++)
		{
			HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(workItem.getString("partner.HP_LAR_INV.csra.no.data.request."+i+".type"));
			retc.add(createRequest(type));
		}
		return retc;
	}

	private HttpRequest createRequest(HttpRequest.RequestType type)
	{
		LOG.trace("createRequest(RequestType type)");
		HttpRequest retc = null;
		switch (type)
		{
		case Login:
			retc = new LoginRequest();
			break;
		case FileUpload:
			retc = new FileUploadRequest();
			break;
		case NoData:
			retc = new NoDataRequest();
			break;
		// Any type without a case here stops the run with a ChainOfCommandException.
		default:
			String msg = "No Transporter for type: " + type;
			LOG.error(msg);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg);
		}
		return retc;

	}

	/**
	 * Creates and returns an HttpClient set up for the CSRA requests.
	 * @return the new client
	 */
	public static HttpClient getHttpClient()
	{
		LOG.trace("HttpClient getHttpClient()");
		HttpClient client = new HttpClient();
		// The client's cookie policy is BROWSER_COMPATIBILITY.
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setParameter("http.protocol.single-cookie-header", true);  // need this to allow multiple cookies on 1 header
		// In commons-httpclient, a connection timeout of 0 means wait indefinitely.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
		return client;
	}

}
