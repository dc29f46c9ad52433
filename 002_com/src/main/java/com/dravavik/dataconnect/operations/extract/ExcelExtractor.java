package com.dravavik.dataconnect.operations.extract;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.ExcelRow;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

/**
 * This Extractor implementation is designed to take Excel
 * files and generically create a Table Object
 *
 */
public class ExcelExtractor implements Extractor {
	private static final Logger LOG = Logger.getLogger( ExcelExtractor.class );

	/**
	 * This is the difference between the TimeZone the JVM is running in vs GMT on the given date.
	 * The offset in effect at that wall clock time is used, so a date in daylight saving time gets
	 * the daylight offset.
	 */
	private static long getGmtOffset( Date gmtDate ) {
		LOG.trace( "getGmtOffset(Date gmtDate)" );
		TimeZone tz = TimeZone.getDefault();
		// The wall clock read as GMT is off by about the offset, which the second lookup corrects.
		return - tz.getOffset( gmtDate.getTime() - tz.getOffset( gmtDate.getTime() ) );
	}


	private int fileLineCount = 0;
	private int numHeaders = 0;
	private int numFooters = 0;
	private String fileName = null;
	private String sheetName = null;
	private Logger mfgLog = null;


	/**
	 * Constructor
	 */
	public ExcelExtractor() {
		LOG.trace( "ExcelExtractor()" );
	}

	/**
	 *
	 * @param workItem
	 */
	private void init(WorkItem workItem) {
		LOG.trace( "init(WorkItem workItem)" );

		// init must run before processData and cleanUp, because both read the file name and the
		// header and footer counts it sets.
		mfgLog = (Logger)workItem.getProperty("mfgLogger");
		fileName = createFileName(workItem);
		workItem.setProperty("fileExtractSourceFile", this.fileName );

		// The header and footer counts default to 0 when not configured.
		Integer tmp = workItem.getInteger("dataConnect.extract.excel.num.headers");
		numHeaders = tmp != null ? tmp.intValue() : 0;

		tmp = workItem.getInteger("dataConnect.extract.excel.num.footers");
		numFooters = tmp != null ? tmp.intValue() : 0;
	}


	/**
	 * extracts the data from the file and then adds a Table Object
	 * to the WorkItem
	 * @param workItem the current <code>WorkItem</code>
	 */
	@Override
	public final void buildDataTable(WorkItem workItem) {
		LOG.trace( "buildDataTable(WorkItem workItem)" );
		init(workItem);

		Table dataTable = processData(workItem);
		workItem.setProperty("table",dataTable);
	}

	/**
	 * This method will do the necessary cleanup work specific to this
	 * final operation in the COC
	 * @param workItem the current <code>WorkItem</code>
	 */
	@Override
	public final void cleanUp( WorkItem workItem ) {
		LOG.trace( "cleanUp(WorkItem workItem)" );
		LOG.trace( "cleanUp(WorkItem workItem)" );

		// cleanUp may run without buildDataTable having run, so the logger is fetched here. In
		// that case fileName is still null and this throws.
		if (mfgLog == null) {
			mfgLog = (Logger)workItem.getProperty("mfgLogger");
		}

		if (fileName == null)
		{
			String msg = "Can not determine the name of the input file";
			throw new RuntimeException(msg);
		}
		// The input file is deleted only after an archive file name has been recorded in the work
		// item.
		if ( workItem.getProperty("archiveFileName") != null) {
			mfgLog.debug("Deleting File " + fileName);
			FileUtilities.deleteFile(fileName);
		}
	}

	/**
	 * This method will construct the standardized path of the Excel input file
	 * in the manufacturer's new reports directory.
	 * @param workItem the current <code>WorkItem</code>
	 */

	private String createFileName( WorkItem workItem ) {
		// Builds <installDir>/<manufacturerId>/reports/new/<manufacturerId>_dataconnect.xls.
		LOG.trace( "createFileName(WorkItem workItem)" );
		StringBuilder fileName = new StringBuilder();

		String mfgId = (String)workItem.getProperty("manufacturerId");
		String fileSuffix = "_dataconnect.xls";
		String root = ConfigurationManager.getInstallationDir();
		String newReportDir = "reports" + File.separator + "new";

		fileName.append(root);
		fileName.append(File.separator);
		fileName.append(mfgId);
		fileName.append(File.separator);
		fileName.append(newReportDir);
		fileName.append(File.separator);
		fileName.append(mfgId);
		fileName.append(fileSuffix);

		return fileName.toString();
	}

	/**
	 * Gets the Data from the file and places each row into table
	 * @param workItem the current <code>WorkItem</code>
	 */
	private Table processData( WorkItem workItem ) {
		LOG.trace( "processData(WorkItem workItem)" );
		Table table = new Table();
		List<Field> fields = workItem.getMappedFields();
		Workbook workBook = getWorkBook(fileName);
		try {
			Sheet sheets[] = workBook.getSheets();
			for (int i = 0; i < sheets.length; i++) {
				Sheet sheet = sheets[i];
				sheetName = sheet.getName();
				// This is the last row index, so -1 means an empty sheet, which is skipped.
				fileLineCount = sheet.getRows() - 1;

				if (fileLineCount == -1) {
					continue;
				}

				// Headers and footers are removed from every sheet. With 10 rows, 2 headers and 1
				// footer, indexes 2 through 8 are read, which is 7 rows.
				if (fileLineCount + 1 > numHeaders) {

					for (int curLineNum = numHeaders; curLineNum <= fileLineCount - numFooters; curLineNum++)
					{
						Cell row[] = sheet.getRow(curLineNum);
						// Empty and blank rows are skipped but keep their index, so reported row
						// numbers still match sheet positions.
						if (row.length == 0) {
							continue;
						}

						if ( rowIsPopulated(row) ) {
							table.addRow(processRow(row, fields, curLineNum) );
						}

					}

				}
			}
		} finally {
			// Closed in finally so the workbook is released even when a cell fails to convert.
			try {
				workBook.close();
			} catch (Exception ignore) {
				// failures while closing the workbook are ignored
			}
		}
		return table;
	}

	public boolean rowIsPopulated(Cell[] row) {
		boolean retc = false;

		for (int i = 0; i < row.length; i++) {
			String contents = row[i].getContents().trim();
			if (contents.length() > 0) {
				retc = true;
				break;
			}
		}
		return retc;
	}

	private Workbook getWorkBook(String fileName) {

		if (! FileUtilities.fileExists(fileName)) {
			// logAndThrowException always throws, so this method never returns null.
			logAndThrowException("File " + fileName + "does not exist.");
		}

		Workbook retc = null;
		try {
			retc = Workbook.getWorkbook(new File(fileName));
		} catch (Exception e) {
			logAndThrowException("Cannot read file " + fileName + ": " + e.getMessage());
		}
		return retc;
	}

	/**
	 * This will loop through all of the mapped fields and call a specialized parsing
	 * for each field
	 * @param excelRow the cells from the excel row
	 * @param fields the mapped fields
	 * @param rowCount the current row number that is being processed
	 */
	private Row processRow(Cell[] excelRow, List<Field> fields, int rowCount) {
		LOG.trace( "processRow(Cell[] excelRow, List<Field> fields, int rowCount)" );
		// The row keeps its zero-based index and sheet name; error messages add 1 to give the row
		// number a user sees.
		Row row = new ExcelRow(rowCount,sheetName);

		for (Iterator<Field> i = fields.iterator(); i.hasNext();) {
			Field field = i.next();
			Object value = null;
			// Positions are zero-based column indexes. A position past the row's last cell gives a
			// null value, not an error.
			if (field.getPosition() < excelRow.length) {
				Cell cell = excelRow[field.getPosition()];
				value = getValue(field,cell,rowCount);
			}
			row.addField(new Field(field.getPosition(),field.getName(),field.getType(),field.getFormat(),value ));

		}
		return row;
	}

	private Object getValue(Field field, Cell cell, int rowCount) {
		LOG.trace( "getValue(Field field, Cell cell, int rowCount)" );
		Object retc = null;
		Field.FieldType fieldType = field.getType();
		CellType type = cell.getType();
		String contents = cell.getContents();

		switch (fieldType) {
			case String:
				retc = contents;
				break;
			case Number:
				// Numeric cells are used directly. Text is parsed, empty text becomes null, and
				// unparsable text stops the run.
				if (type == CellType.NUMBER || type == CellType.NUMBER_FORMULA || cell instanceof NumberCell) {
					retc = new Double(((NumberCell)cell).getValue());
				} else {
					try {
						retc = (contents == null || contents.equals("")) ? null : new Double(contents);
					} catch (NumberFormatException nfe) {
						logAndThrowException("Unable to convert \"" + contents + "\" to a Number for field: \"" + field.getName() + "\" for row: " + (rowCount+1) + " in sheet " + sheetName + " in the input file: " + fileName );
					}
				}
				break;
			case Date:
				if (type == CellType.DATE || type == CellType.DATE_FORMULA || cell instanceof DateCell) {
					/**
					 * all dates are in GMT, we need convert to the default TimeZone by adding
					 * the GMT offset of the date.  Excel does not store the TimeZone along with the date
					 */
					Date gmtDate = ((DateCell)cell).getDate();
					retc = new Date(gmtDate.getTime() + getGmtOffset(gmtDate));
				} else {
					try {
						retc = (contents == null || contents.equals("")) ? null : DateUtilities.getDate( contents, field.getFormat() );
					} catch (Exception e) {
						logAndThrowException("Unable to convert \"" + contents + "\" to a Date using Format \"" + field.getFormat() + "\" for field: \"" + field.getName() + "\" for row: " + (rowCount+1) + " in sheet " + sheetName + " in the input file: " + fileName );
					}
				}
				break;
			default:
				logAndThrowException("Unknown field Type: " + fieldType);
				break;
		}
		return retc;

	}

	 /**
	 * Logs a message at Error level in both the application log and the manufacturers individual logs.
	 * This will then terminate the ChainOfCommands processing.
	 */
	private void logAndThrowException( String msg ) {
		LOG.trace( "logAndThrowException(String msg)" );
		LOG.error( msg );
		mfgLog.error( msg );
		throw new ChainOfCommandException( msg );
	}

}
