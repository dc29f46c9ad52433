/*
 * Saves a copy of the data for the current extract into a per-manufacturer dump directory under
 * the installation directory. The archive is named after the manufacturer id and the work item's
 * "currentDate". File and Excel extracts are copied from the source file. Database extracts are
 * written out from the in-memory table as comma-separated lines. The archive path is stored back
 * on the work item as "archiveFileName". Afterwards, whether archiving succeeded or not, an empty
 * or missing table ends the chain with EarlyTerminationException.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.FileUtilities;
import com.dravavik.dataconnect.utilities.OperationUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ArchiveSourceData implements Operation {
	private static final Logger	LOG	= Logger.getLogger(ArchiveSourceData.class);
	private static final String	EOL	= System.getProperty("line.separator");


	public ArchiveSourceData() {
		LOG.trace("ArchiveSourceData()");
	}


	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem)");
		try {
			OperationUtilities.logOperationHeader(workItem, "Begining the archiving the source data");
			String sourceFileName = workItem.getString("fileExtractSourceFile");
			// The name is built before the type is checked, so the dump directory is created even
			// for a Database extract. For that type the source file name only supplies the suffix.
			String archiveFileName = createArchiveFileName(workItem, sourceFileName);
			// valueOf throws IllegalArgumentException for a type string that matches no constant;
			// the catch below wraps it in ChainOfCommandException.
			WorkItemConstants.ExtractType extractType = WorkItemConstants.ExtractType.valueOf(workItem.getString("dataconnect.extract.type"));
			switch (extractType) {
				case File:
					archiveSourceFile(sourceFileName, archiveFileName);
					break;
				case Database:
					Table table = workItem.getTable("table");
					archiveDatabaseExtract(table, archiveFileName);
					break;
				case Excel:
					archiveSourceFile(sourceFileName, archiveFileName);
					break;
				// An unknown type is only logged; execution goes on and archiveFileName is still
				// set.
				default:
					String msg = "Unknown extraction type '" + extractType + "'.  Unable to continue.";
					LOG.error(msg);
					OperationUtilities.logOperationMessage(workItem, msg);
			}
			workItem.setProperty("archiveFileName", archiveFileName);
		} catch (Exception e) {
			String msg = "An error occured while archiving the source data.";
			LOG.error(msg, e);
			OperationUtilities.logOperationMessage(workItem, msg);
			throw new ChainOfCommandException(msg, e);
		} finally {
			OperationUtilities.logOperationFooter(workItem, "Completed the archiving of the source data");
			// This check runs after both success and failure. When it throws, that exception
			// leaves the method in place of any ChainOfCommandException thrown from the catch.
			Table table = workItem.getTable("table");
			if (table == null || table.getRows().size() == 0) {
				// Throw early termination exception in this case, if somehow the table is null
				// an exception will be thrown.
				String msg = "Extract found no data for this period.";
				LOG.warn(msg);
				OperationUtilities.logOperationMessage(workItem, msg);
				throw new EarlyTerminationException(msg);
			}
		}
	}


	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem)");

	}


	private String createArchiveFileName(WorkItem workItem, String sourceFileName) {
		LOG.trace("createArchiveFileName(WorkItem)");

		// Build the file name for the archived extract, keeping the source suffix
		String fileSuffix = "";

		// Takes the text from the last dot onwards, so "data.csv" gives ".csv"; a name with no dot
		// gives an empty suffix.
		int sufIndx = sourceFileName.lastIndexOf(".");
		if (sufIndx != -1) {
			fileSuffix = sourceFileName.substring(sufIndx, sourceFileName.length());
		}

		String dumpDirectory = workItem.getString("partner.dump.directory");
		String mfgId = OperationUtilities.getManufacturerId(workItem);
		StringBuffer sb = new StringBuffer();
		sb.append(ConfigurationManager.getInstallationDir());
		sb.append(File.separator);
		sb.append(mfgId);
		sb.append(File.separator);
		sb.append(dumpDirectory);
		// Only the directory is created here; the file is written later, by the copy or by
		// archiveDatabaseExtract.
		if (!FileUtilities.fileExists(sb.toString())) {
			FileUtilities.createDirectory(sb.toString());
		}
		// Add in a File seperatotr before we add the filename on.
		sb.append(File.separator);
		sb.append(mfgId);
		sb.append("_");
		// With install dir "/opt/dc", manufacturer "42", dump directory "dump" and source
		// "data.csv", the result is "/opt/dc/42/dump/42_" followed by 14 digits (month, day, year,
		// hour, minute, second), then ".csv". Two runs within the same second get the same name.
		sb.append((new SimpleDateFormat("MMddyyyyHHmmss")).format(workItem.getProperty("currentDate")));
		sb.append(fileSuffix);

		return sb.toString();
	}


	private void archiveSourceFile(String sourceFileName, String archiveFileName) {
		LOG.trace("archiveSourceFile(String, String)");
		FileUtilities.copyFile(sourceFileName, archiveFileName);
	}


	private void archiveDatabaseExtract(Table table, String archiveFileName) throws Exception {
		LOG.trace("archiveDatabaseExtract(Table, File)");
		Writer out = null;
		try {
			// Writes one line per row, with the field values joined by ", " and no quoting. A row
			// with fields a, 1.5 and an empty date becomes "a, 1.5, ".
			out = new BufferedWriter(new FileWriter(archiveFileName));

			List<Row> rows = table.getRows();
			boolean firstField;
			List<Field> fields;
			for (Row row : rows) {
				firstField = true;
				fields = row.getFields();
				for (Field field : fields) {
					if (!firstField) {
						out.write(", ");
					}
					firstField = false;
					out.write(getValue(field));
				}
				// Uses the platform line separator, so the line endings depend on the operating
				// system that writes the file.
				out.write(EOL);
			}
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {}
			}
		}
	}


	private String getValue(Field field) {
		LOG.trace("getValue(Field)");
		String value = null;
		if (field != null) {
			try {
				switch (field.getType()) {
					case String:
						// Null values become empty strings. Dates are formatted with the field's
						// own format, and numbers use Double.toString, so 3 is written as "3.0".
						value = (field.getAsString() != null) ? field.getAsString() : "";
						break;
					case Date:
						Date dt = field.getAsDate();
						value = (dt != null) ? DateUtilities.getDateString(field.getAsDate(), field.getFormat()) : "";
						break;
					case Number:
						Double d = field.getAsNumber();
						value = (d != null) ? Double.toString(d.doubleValue()) : "";
						break;
					default:
						// An unknown type, a null field or an exception while reading the value
						// leaves the result null.
						LOG.error("Unknown type '" + field.getType() + "'");
						break;
				}
			} catch (Exception ignored) {}
		}
		return value;
	}

}
