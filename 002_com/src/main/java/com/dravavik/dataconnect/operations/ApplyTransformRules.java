/*
 * Transforms the work item's "table" row by row: for each row, every enabled transform rule runs
 * in list order. Any rule failure stops the whole operation as a ChainOfCommandException. Rows
 * added or deleted by rules are applied only after every row has been processed, and a table left
 * empty ends the chain with EarlyTerminationException.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.rule.Rule;

import java.util.List;

import org.apache.log4j.Logger;

public class ApplyTransformRules implements Operation {
	private static final Logger	LOG		= Logger.getLogger(ApplyTransformRules.class);
	private Logger				mfgLog	= null;

	public ApplyTransformRules() {}


	/**
	 * @see Operation#execute(WorkItem)
	 */
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		// The work item must carry a Logger under "mfgLogger"; without one, the debug call below
		// throws a NullPointerException.
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Applying Transformation Rules");
		mfgLog.debug("--------------------------------------------------------------------------------");

		Table dataTable = workItem.getTable("table");
		List<Rule> rules = workItem.getTransformRules(true);

		List<Row> rows = dataTable.getRows();
		for (Row row : rows) {
			for (Rule rule : rules) {
				if (rule.isEnabled()) {
					mfgLog.debug("Applying rule " + rule.getName());
					try {
						rule.run(row, workItem);
					} catch (ChainOfCommandException ce) {
						mfgLog.error(ce.getMessage());
						throw ce;
					} catch (Exception e) {
						mfgLog.error(e.getMessage());
						throw new ChainOfCommandException(e);
					}
				}
			}
		}

		// New rows are inserted before deleted rows are removed, and both happen only once the
		// loop over the row list has finished.
		dataTable.insertNewRows();
		dataTable.removeDeletedRows();

		if (dataTable.getRows().size() == 0) {
			String msg = "No More data after applying transform rules";
			LOG.warn(msg);
			mfgLog.debug(msg);
			throw new EarlyTerminationException(msg);
		}
	}


	/**
	 * @see Operation#cleanUp(WorkItem)
	 */
	public void cleanUp(WorkItem workItem) {
	}

}
