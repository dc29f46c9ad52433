package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.log4j.Logger;

/**
 * OperationUtilities provides utility type methods for anyone writing
 * an operation.  For example, view getManufacturerLogger to see how to 
 * access the logging for the specific manufacturer.
 *
 */
public class OperationUtilities {

	private static final Logger LOG = Logger.getLogger(OperationUtilities.class);
	
	public static void logOperationHeader(WorkItem workItem, String logMsg) {
		LOG.trace("logOperationHeader(WorkItem, String)");
		// A null work item or message does nothing rather than throwing.
		if (workItem == null || logMsg == null) {
			return;
		}
		Logger logger = getManufacturerLogger(workItem);
		// The separator comes before the message here and after it in the footer, bracketing one
		// operation's output.
		writeLine(logger);
		logOperationMessage(workItem, logMsg);
	}
	public static void logOperationMessage(WorkItem workItem, String logMsg) {
		LOG.trace("logOperationMessage");
		
		if (workItem == null || logMsg == null) {
			return;
		}
		Logger logger = getManufacturerLogger(workItem);
		if (logger != null) {
			logger.info(logMsg);
		}
	}
	public static void logOperationFooter(WorkItem workItem, String logMsg) {
		LOG.trace("logOperationFooter(WorkItem, String)");
		if (workItem == null || logMsg == null) {
			return;
		}
		logOperationMessage(workItem, logMsg);
		Logger logger = getManufacturerLogger(workItem);
		writeLine(logger);
	}
	/**
	 * Retrieves the manufacturer specific Logger.  This allows an independent
	 * log for each different manufacturer.
	 * @param wkItem - current installation work item
	 * @return - the logger specific to this manufacturer's installation.
	 */
	public static Logger getManufacturerLogger(WorkItem wkItem) {
		LOG.trace("getManufacturerLogger(WorkItem)");
		
		if (wkItem == null) {
			return null;
		}
		// The cast requires the "mfgLogger" property to hold a log4j Logger; any other type throws
		// ClassCastException, and an absent one gives null.
		return (Logger)wkItem.getProperty("mfgLogger");
	}
	public static String getManufacturerId(WorkItem wkItem) {
		LOG.trace("getManufacturerId");
		
		if (wkItem == null) {
			return null;
		}
		return wkItem.getString("manufacturerId");
	}
	private static void writeLine(Logger logger) {
		LOG.trace("writeLine(Logger)");
		
		if (logger == null) {
			return;
		}
		logger.info("--------------------------------------------------------------------------------");		
	}
}
