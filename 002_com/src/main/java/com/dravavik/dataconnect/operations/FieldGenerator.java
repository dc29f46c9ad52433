/*
 * Adds to every row of the work item's "table" the manufacturer's configured default fields that
 * are not among the mapped fields. It compares names, positions the missing fields after the last
 * mapped field, and fills each new field with an empty value for its type. The missing-field list
 * is computed once and then reused for every row, so all rows gain the same fields in the same
 * order.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FieldGenerator implements Operation {
	private static final Logger	LOG		= Logger.getLogger(FieldGenerator.class);
	/**
	 * Taken from the work item in execute; getDefaultField uses it to log unsupported types.
	 */
	private Logger				mfgLog	= null;


	public FieldGenerator() {
		LOG.trace("FieldGenerator()");
	}


	/**
	 * @see Operation#execute(WorkItem)
	 */
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Running the Required Field Generator");
		mfgLog.debug("--------------------------------------------------------------------------------");

		List<Field> mappedFields = workItem.getMappedFields();
		List<Field> defaultFields = getDefaultFields(workItem);
		List<Field> fieldsToCreate = findMissingDefaultFields(mappedFields, defaultFields);

		Table table = workItem.getTable("table");

		createMissingFields(fieldsToCreate, table);

	}


	/**
	 * @see Operation#cleanUp(WorkItem)
	 */
	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem workItem)");

	}


	private List<Field> getDefaultFields(WorkItem workItem) {
		LOG.trace("getRequiredFields(WorkItem workItem)");
		ConfigurationManager cfgMgr = ConfigurationManager.getInstance();
		List<Field> defaultFields = cfgMgr.getFields(workItem.getString("manufacturerId"));
		return defaultFields;
	}


	private List<Field> findMissingDefaultFields(List<Field> mappedFields, List<Field> defaultFields) {
		LOG.trace("findMissingRequiredFields(List<Field> mappedFields, List<Field> defaultFields)");
		// Missing fields are positioned after the last mapped column
		int columnCount = mappedFields.get(mappedFields.size() - 1).getPosition();
		List<String> mappedFieldNames = getFieldNames(mappedFields);
		List<Field> retc = new ArrayList<Field>();

		for (Field field : defaultFields) {
			// Names are compared with equals, so the match is exact and case-sensitive; a default
			// named "Qty" does not match a mapped "qty".
			if (!mappedFieldNames.contains(field.getName())) {
				columnCount += 1;
				// The new position is set on the field object returned by the configuration. With
				// the last mapped position 5 and missing defaults B and C, B becomes 6 and C
				// becomes 7.
				field.setPosition(columnCount);
				retc.add(field);
			}
		}

		return retc;
	}


	private List<String> getFieldNames(List<Field> fields) {
		List<String> retc = new ArrayList<String>();
		for (Field field : fields) {
			retc.add(field.getName());
		}
		return retc;
	}


	private void createMissingFields(List<Field> fieldsToCreate, Table table) {
		LOG.trace("createMissingFields(List<Fields> fieldsToCreate, Table table)");
		List<Row> rows = table.getRows();
		for (Row row : rows) {
			for (Field field : fieldsToCreate) {
				// Each row gets its own new Field built from the template, so values set later on
				// one row do not affect the others.
				row.addField(getDefaultField(field));
			}
		}
	}


	private Field getDefaultField(Field field) {
		LOG.trace("getDefaultField(Field field)");
		Field retc = null;
		switch (field.getType()) {
			case String:
				// String fields start as an empty string; Number and Date fields start with a null
				// value.
				retc = new Field(field.getPosition(), field.getName(), field.getType(), field.getFormat(), field.isRequired(), "");
				break;
			case Number:
				retc = new Field(field.getPosition(), field.getName(), field.getType(), field.getFormat(), field.isRequired(), null);
				break;
			case Date:
				retc = new Field(field.getPosition(), field.getName(), field.getType(), field.getFormat(), field.isRequired(), null);
				break;
			// Any other type aborts the operation with ChainOfCommandException when the first row
			// is processed.
			default:
				String msg = "Unable to create a default required field of type " + field.getType();
				LOG.error(msg);
				mfgLog.error(msg);
				mfgLog.error(msg);
				throw new ChainOfCommandException(msg);
		}
		return retc;
	}
}
