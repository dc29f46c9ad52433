/*
 * Extracts the source data into the work item, using an extractor chosen by the
 * "dataconnect.extract.type" string. It first requires at least one mapped field and fails the
 * chain otherwise. The extractor is kept in a field so that cleanUp can call the same one; if
 * execute never created one, cleanUp creates a fresh one for the same type.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operations.extract.Extractor;
import com.dravavik.dataconnect.operations.extract.ExtractorFactory;

import java.util.List;

import org.apache.log4j.Logger;

public class ExtractOperation implements Operation {
	private static final Logger	LOG			= Logger.getLogger(ExtractOperation.class);
	/**
	 * Set by execute and reused by cleanUp. It is still null if execute failed before the factory
	 * call.
	 */
	private Extractor			extractor	= null;


	public ExtractOperation() {
		LOG.trace("ExtractOperation()");
	}


	@Override
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		Logger mfgLog = (Logger) workItem.getProperty("mfgLogger");
		String mfgId = workItem.getString("manufacturerId");
		String extractType = workItem.getString("dataconnect.extract.type");

		// Make sure we have fields that are mapped to extract
		if (!hasMappedFields(workItem)) {
			String msg = "There are no fields mapped for manufacturer '" + mfgId + "'";
			LOG.error(msg);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg);
		}

		try {
			extractor = ExtractorFactory.getExtractor(extractType);
			extractor.buildDataTable(workItem);
		} catch (IllegalArgumentException iae) {
			String msg = " Unable to create an extractor of type: " + extractType;
			LOG.error(msg, iae);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg, iae);
		}

	}


	private boolean hasMappedFields(WorkItem workItem) {
		LOG.trace("hasMappedFields(WorkItem)");
		boolean hasFields = false;
		if (workItem != null) {
			List<Field> fields = workItem.getMappedFields();
			hasFields = fields != null && fields.size() > 0;
		}
		return hasFields;
	}


	/**
	 * @see Operation#cleanUp(WorkItem)
	 */
	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem workItem)");
		// Covers cleanUp being called when execute stopped early, for example on the mapped-field
		// check.
		if (extractor == null) {
			extractor = ExtractorFactory.getExtractor(workItem.getString("dataconnect.extract.type"));
		}
		extractor.cleanUp(workItem);
	}
}
