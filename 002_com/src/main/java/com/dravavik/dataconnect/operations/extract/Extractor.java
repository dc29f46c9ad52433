package com.dravavik.dataconnect.operations.extract;

import com.dravavik.dataconnect.operation.WorkItem;

/**
 * Interface used by the ChainOfCommand Operation driver for extracting
 * data  into DataConnect for processing.  Creates a standardized
 * way of dealing with input data so that the rest of the Chain can
 * perform logic that is generic to the type of data without having
 * to know  the specific type of input format.
 *
 */
public interface Extractor {
	/**
	 * The implementations here store the resulting Table in the work item under "table".
	 */
	public abstract void buildDataTable(WorkItem workItem);
	/**
	 * Called after the chain has run, whether or not buildDataTable succeeded.
	 */
	public abstract void cleanUp(WorkItem workItem);
}
