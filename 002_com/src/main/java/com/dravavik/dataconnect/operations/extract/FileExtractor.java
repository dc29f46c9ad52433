/*
 * Reads a delimited text file for one manufacturer into a Table of typed rows and stores it on the
 * work item. buildDataTable calls init, which reads the settings from the work item, builds the
 * input path and makes a first full pass to count the records. processData then makes a second
 * pass that leaves out the header and footer records and converts each remaining record field by
 * field, using the work item's mapped fields. Settings and the record count are kept in instance
 * fields, so init must run before processData, and cleanUp needs the file name that init sets.
 * Errors surface as ChainOfCommandException, with the file name and record number where known.
 */
package com.dravavik.dataconnect.operations.extract;

import au.com.bytecode.opencsv.CSVReader;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;

public class FileExtractor implements Extractor {
    private static final Logger LOG = Logger.getLogger(FileExtractor.class);

    /**
     * Total records in the input file, added up by getLineCount; processData uses it to find where
     * the footer records start.
     */
    private int fileLineCount = 0;

    /**
     * Number of leading header records and trailing footer records to leave out; both default to
     * zero when the work item has no value.
     */
    private int numHeaders = 0;

    private int numFooters = 0;

    // File Specific Attributes
    private String fileName = null;

    private String encoding = null;

    private String delimiter = null;

    private String textQualifierString = null;

    private Logger mfgLog = null;

    public FileExtractor() {
        LOG.trace("FileExtractor()");
    }

    /**
     * Order matters here: the logger is set first so the error handler in buildDataTable can use
     * it, and the delimiter is validated before getLineCount takes its first character.
     */
    private void init(WorkItem workItem) {
        LOG.trace("init(WorkItem workItem)");
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        fileName = createFileName(workItem);
        // Publishes the computed path so later steps in the chain can find the source file.
        workItem.setProperty("fileExtractSourceFile", fileName);
        encoding = workItem.getString("dataConnect.extract.encoding");
        delimiter = workItem.getString("dataconnect.extract.delimiter");

        validateDelimiter();

        textQualifierString = workItem.getString("dataConnect.extract.text.qualifier");
        Integer tmp = workItem.getInteger("dataConnect.extract.num.headers");
        numHeaders = (tmp != null) ? tmp.intValue() : 0;
        tmp = workItem.getInteger("dataConnect.extract.num.footers");
        numFooters = (tmp != null) ? tmp.intValue() : 0;
        getLineCount();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void buildDataTable(WorkItem workItem) {
        LOG.trace("buildDataTable(WorkItem workItem)");
        try {

            init(workItem);
            mfgLog.debug("Running the File Extract");
            mfgLog.debug("--------------------------------------------------------------------------------");
            // The finished table is handed on under the "table" property; a failure is written to
            // the manufacturer's log and rethrown unchanged.
            Table dataTable = processData(workItem);
            workItem.setProperty("table", dataTable);

        } catch (ChainOfCommandException e) {
            mfgLog.error(e.getMessage());
            throw e;
        }
    }

    @Override
    public void cleanUp(WorkItem workItem) {
        LOG.trace("cleanUp(WorkItem workItem)");
        if (mfgLog == null) {
            mfgLog = (Logger) workItem.getProperty("mfgLogger");
        }

        // fileName is set only by init, so cleanUp fails on an instance where no extraction was
        // started.
        if (fileName == null) {
            String msg = "Can not determine the name of the input file";
            throw new RuntimeException(msg);
        }

        // The input file is deleted only when an archive file name is present on the work item;
        // otherwise it is left in place.
        if (workItem.getProperty("archiveFileName") != null) {
            mfgLog.debug("Deleting File " + fileName);
            FileUtilities.deleteFile(fileName);
        }
    }


    private Table processData(WorkItem workItem) {
        LOG.trace("processData(WorkItem workItem)");
        Table table = new Table();
        List<Field> fields = workItem.getMappedFields();
        CSVReader reader = null;
        try {
            reader = getReader(workItem);
            // The reader was built to skip numHeaders lines, so counting starts there and stops
            // before the footers. Example: 10 records, 1 header and 2 footers give curLineCount 1
            // to 7, which is seven reads, and the footer records are never read.
            for (int curLineCount = numHeaders; curLineCount < (fileLineCount - numFooters); curLineCount++) {
                String[] dataLine = reader.readNext();

                if (isLinePopulated(dataLine, fields.size())) {
                    // curLineCount + 1 is the 1-based record number in the file, for example 2 for
                    // the first data record after one header, and it is used in error messages.
                    table.addRow(processRow(dataLine, fields, curLineCount + 1));
                }
            }
        } catch (IOException ioe) {
            logAndThrowException("Error While Reading Input File: " + ioe.getMessage());
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                // Eat it
            }
        }
        return table;
    }

    /**
     * The CSV reader returns a blank record as a single empty element. Such records are dropped,
     * except when only one field is mapped, where an empty value is still a valid row.
     */
    private boolean isLinePopulated(String[] line, int numFieldsDefined) {
        LOG.trace("isLinePopulated(String[] line)");
        boolean retc = true;

        // if only field defined, return true even if no data on line
        if (numFieldsDefined == 1) {
            return retc;
        }

        if (line.length == 1 && (line[0] == null || line[0].length() == 0)) {
            retc = false;
        }
        return retc;

    }

    @SuppressWarnings("unchecked")
    private Row processRow(String[] dataLine, List<Field> fields, int rowCount) {
        LOG.trace("processRow(String[] dataLine , List<Field> fields)");
        // The row index is 0-based, one less than the record number used in messages.
        Row row = new Row(rowCount - 1);

        for (Field field : fields) {
            // Field positions are 0-based. A record shorter than any mapped position aborts the
            // whole extraction instead of skipping that record, and the message shows the position
            // 1-based.
            if (field.getPosition() >= dataLine.length) {
                logAndThrowException("Attempting to get field '" + field.getName() + "' at position "
                        + (field.getPosition() + 1) + " from Data Record with only " + dataLine.length + " fields  ");
            }
            Object value = getValue(field, dataLine[field.getPosition()], rowCount);
            row.addField(new Field(field.getPosition(), field.getName(), field.getType(), field.getFormat(), value));
        }

        return row;
    }

    /**
     * Converts one raw value according to the field's type. Strings pass through unchanged,
     * numbers become Double (an empty or null value gives null), and dates are parsed with the
     * field's format. Any conversion failure becomes a ChainOfCommandException naming the value,
     * the field, the record number and the file.
     */
    private Object getValue(Field field, String stringValue, int rowCount) {
        LOG.trace("getValue(Field field, String stringValue)");
        Object retc = null;

        Field.FieldType fieldType = field.getType();

        switch (fieldType) {
        case String:
            retc = stringValue;
            break;
        case Number:
            try {
                retc = (stringValue == null || stringValue.equals("")) ? null : new Double(stringValue);
            } catch (NumberFormatException nfe) {
                logAndThrowException("Unable to convert \"" + stringValue + "\" to a Number for field: \""
                        + field.getName() + "\" for row: " + rowCount + " in the input file: " + this.fileName);
            }
            break;
        case Date:
            try {
                retc = DateUtilities.getDate(stringValue, field.getFormat());
            } catch (Exception e) {
                logAndThrowException("Unable to convert \"" + stringValue + "\" to a Date using Format \""
                        + field.getFormat() + "\" for field: \"" + field.getName() + "\" for row: " + rowCount
                        + " in the input file: " + this.fileName);
            }
            break;
        default:
            logAndThrowException("Unknown field Type: " + fieldType);
        }

        return retc;
    }

    /**
     * Always throws, so no code after a call to it in the same branch runs.
     */
    private void logAndThrowException(String msg) {
        LOG.trace("logAndThrowException(String msg)");
        LOG.error(msg);
        throw new ChainOfCommandException(msg);
    }

    /**
     * Opens the file with the configured encoding for the data pass. Only the first character of
     * the delimiter and of the text qualifier is used, and when no qualifier is configured a fixed
     * character is passed as the quote character instead. The last argument makes the reader skip
     * the header lines.
     */
    private CSVReader getReader(WorkItem workItem) {
        LOG.trace("getReader(WorkItem workItem)");
        if (!FileUtilities.fileExists(fileName)) {
            logAndThrowException("File " + fileName + "does not exist.");
        }

        CSVReader reader = null;
        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(new FileInputStream(fileName), encoding);
            if (textQualifierString == null || "".equals(textQualifierString)) {
                reader = new CSVReader(isr, delimiter.charAt(0), '\u2400', numHeaders);
            } else {
                reader = new CSVReader(isr, delimiter.charAt(0), textQualifierString.charAt(0), numHeaders);
            }
        } catch (Exception e) {
            logAndThrowException("Cannot read File " + fileName + ":" + e.getMessage());
        } 

        return reader;
    }

    /**
     * Builds <installation dir>/<manufacturerId>/reports/new/<manufacturerId>_dataconnect.txt. For
     * example, with id 42 on a system that uses '/', the part under the installation directory is
     * 42/reports/new/42_dataconnect.txt.
     */
    private String createFileName(WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");
        StringBuilder fileName = new StringBuilder();
        String mfgId = (String) workItem.getProperty("manufacturerId");
        String fileSuffix = "_dataconnect.txt";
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

    /*
     * Counts the records in the file and adds the total to fileLineCount.
     */
    private void getLineCount() {

        CSVReader reader = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try {
            // Uses a stream separate from getReader's, reads it to the end and closes it here.
            // This reader is built without a skip count, so header and footer records are included
            // in the total.
            fis = new FileInputStream(fileName);
            isr = new InputStreamReader(fis, encoding);
            if (textQualifierString == null || "".equals(textQualifierString)) {
                reader = new CSVReader(isr, delimiter.charAt(0), '\u2400');
            } else {
                reader = new CSVReader(isr, delimiter.charAt(0), textQualifierString.charAt(0));
            }
            // Counts parsed records, not physical lines, so a quoted value that spans several
            // lines counts once.
            while (reader.readNext() != null) {
                fileLineCount++;
            }
        } catch (Exception e) {
            logAndThrowException("Cannot read File " + fileName + ":" + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                // Eat it
            }
            // Closes the file also when no reader could be made, e.g. for a missing or unknown encoding.
            try {
                fis.close();
            } catch (Exception e) {
                // Eat it
            }
        }
    }

    /**
     * Validate the Record Delimiter
     */

    private void validateDelimiter() {
        // The delimiter must be non-null and non-empty because both readers take its first
        // character; otherwise the step stops with a ChainOfCommandException.
        if ((delimiter != null) && (!delimiter.equals(""))) {
            return;
        } else {
            String msg = "The record delimiter defined is invalid. Please define the record delimiter.";
            LOG.error(msg);
            throw new ChainOfCommandException(msg);
        }
    }

}
