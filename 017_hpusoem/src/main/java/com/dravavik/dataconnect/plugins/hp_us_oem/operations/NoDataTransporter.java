package com.dravavik.dataconnect.plugins.hp_us_oem.operations;

import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_us_oem.operations.http.NoDataRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * Does nothing in execute. In cleanUp, if the job left no rows and did not fail, it runs the
 * configured CSRA no-data requests.
 */
public class NoDataTransporter implements Operation {
	private static final Logger LOG = Logger.getLogger(NoDataTransporter.class);

	private Logger mfgLog = null;

	private static final String WRITE_ONLY_MODE = "WriteOnly";

	/** Default Constructor will do nothing */
	public NoDataTransporter() {
		LOG.trace("NoDataTransporter()");
	}

	/** Default execute method will do nothing */
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem)");
	}

	/**
	 * If the job produced no data and did not fail, report no data to CSRA
	 */
	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem");
		// Must be set before getAllRequests, because createRequest logs to mfgLog.
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		// A missing table counts as empty, and an EarlyTerminationException does not count as a
		// failure. So a job stopped early with no rows still reports no data.
		if (tableIsEmpty(workItem) && !isFailed(workItem)) {
			mfgLog.debug("Reporting No results to CSRA ");
			mfgLog.debug("--------------------------------------------------------------------------------");
			// No need to send if WriteFileOnly mode is in effect
			if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(
					NoDataTransporter.WRITE_ONLY_MODE)) {
				mfgLog.debug("Write File Only transfer mode, will not attempt to report No results to CSRA ");
				return;
			}
			// Built outside the try, so an unknown type name or unsupported type throws out of
			// cleanUp instead of being stored as thrownException.
			List<HttpRequest> requests = getAllRequests(workItem);
			try {
				HttpClient client = getHttpClient();
				// All requests share one client and run in configured order, so cookies from an
				// earlier Login request go along with the later ones.
				for (HttpRequest request : requests) {
					// setup target base
					request.setTargetBase(HP_US_OEMWorkItemConstants.NO_DATA_TRANSPORT_BASE);
					// run the request
					request.executeRequest(workItem, client);
				}
			} catch (Throwable t) {
				// Any failure is recorded, not thrown. It replaces whatever thrownException was
				// set before, including an EarlyTerminationException.
				String msg = "Error reporting no data to CSRA: " + t.getMessage();
				mfgLog.error(msg);
				workItem.setProperty("thrownException", new ChainOfCommandException(msg, t));
			}
		}
	}

	/** Returns true, empty or non-existing table is found */
	private boolean tableIsEmpty(WorkItem workItem) {
		LOG.trace("tableIsNull(WorkItem workItem)");
		boolean retc = false;
		Table table = workItem.getTable("table");
		if (table == null || table.getRows().size() == 0) {
			retc = true;
		}
		return retc;
	}

	/** Returns true if an Exception exists for this job */
	private boolean isFailed(WorkItem workItem) {
		LOG.trace("tableIsNull(WorkItem workItem)");
		boolean retc = true;
		if (workItem.getProperty("thrownException") == null
				|| workItem.getProperty("thrownException") instanceof EarlyTerminationException) {
			retc = false;
		}
		return retc;
	}

	/** Returns a list of all HttpRequests to be run for reporting no data to CSRA */
	private List<HttpRequest> getAllRequests(WorkItem workItem) {
		LOG.trace("getAllRequests(WorkItem workItem)");
		// Zero requests gives an empty list, so nothing is sent.
		int numRequests = workItem.getInteger("partner.HP_US_OEM.csra.no.data.num.requests");
		List<HttpRequest> retc = new ArrayList<HttpRequest>(numRequests);
		for (int i = 0; i < numRequests; i++) {
			// valueOf is case-sensitive and throws IllegalArgumentException if the configured text
			// does not exactly match a RequestType constant.
			HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(workItem
					.getString("partner.HP_US_OEM.csra.no.data.request." + i + ".type"));
			retc.add(createRequest(type));
		}
		return retc;
	}

	/** Creates and returns a HTTPRequest implementation based on passed in RequestType */
	private HttpRequest createRequest(HttpRequest.RequestType type) {
		LOG.trace("createRequest(RequestType type)");
		HttpRequest retc = null;
		switch (type) {
		case Login:
			retc = new LoginRequest();
			break;
		case FileUpload:
			retc = new FileUploadRequest();
			break;
		case NoData:
			retc = new NoDataRequest();
			break;
		// Reachable only if RequestType has constants beyond these three.
		default:
			// No Other Types Currently Exist
			String msg = "No Transporter for type: " + type;
			LOG.error(msg);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg);
		}
		return retc;
	}

	/**
	 * Public and static so other operations can build a client with the same cookie settings.
	 */
	public static HttpClient getHttpClient() {
		LOG.trace("HttpClient getHttpClient()");
		HttpClient client = new HttpClient();
		// use the compatibility cookie policy
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Only send a single cookie header
		client.getParams().setParameter("http.protocol.single-cookie-header", true);
		// no connection timeout
		client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
		return client;
	}

}
