/*
 * Writes the rows of a table held in a WorkItem as delimited text, one line per row, to a Writer
 * that a subclass supplies. execute runs a fixed sequence: read the delimiter, open the writer,
 * call the header, body and footer hooks, then close the writer even after a failure. The body
 * looks up the column list for the work item's manufacturer and writes each row's matching field
 * values in that column order. I/O failures are logged and rethrown as the unchecked
 * ChainOfCommandException.
 */
package com.dravavik.dataconnect.operation;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.utilities.DateUtilities;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class CSVFileGenerator implements Operation {
    private static final Logger LOG = Logger.getLogger(CSVFileGenerator.class);

    private Logger mfgLog = null;
    /**
     * out, delimiter and outputFormat are set during execute and shared by the write methods of
     * that run.
     */
    private Writer out = null;
    private String delimiter = null;
    /**
     * Each row ends with the platform line separator, for example \r\n on Windows.
     */
    private String newline = System.getProperty("line.separator");
    private List<Field> outputFormat = null;

    public CSVFileGenerator() {
        LOG.trace("CSVFileGenerator()");

    }

    @Override
	public void execute(WorkItem workItem) {
        LOG.trace("execute( WorkItem workItem)");

        // The work item must carry a log4j Logger under "mfgLogger"; without one, the debug call
        // below throws.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");

        mfgLog.debug("Generating A Delimited Output");
        mfgLog.debug("--------------------------------------------------------------------------------");

        try {
            // The delimiter is read once per run, so a subclass can override getDelimiter, for
            // example to return a tab.
            delimiter = getDelimiter();

            out = openWriter(workItem);

            writeHeader(workItem);

            writeBody(workItem);

            writeFooter(workItem);

        } catch (IOException ioe) {
            String msg = "An Error Occurred while writing out data: " + ioe.getMessage();
            LOG.error(msg);
            throw new ChainOfCommandException(msg);
        } finally {
            // This runs after success or failure, so the writer is flushed and closed either way;
            // an error while closing is only logged as a warning.
            closeWriter(workItem);
        }
    }

    @Override
	public void cleanUp(WorkItem workItem) {
        LOG.trace("cleanUp( WorkItem workItem)");
        // Unused
    }

    protected abstract Writer openWriter(WorkItem workItem) throws IOException;


    protected String getDelimiter() {
        return ",";               
    }

    protected void writeHeader(WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(WorkItem workItem)");
    }


    protected void writeBody(WorkItem workItem) throws IOException {
        LOG.trace("writeBody(WorkItem workItem)");

        // The column list for this manufacturer decides which fields appear and in what order. It
        // is kept in outputFormat because getFormat reads it for date formats.
        outputFormat = ConfigurationManager.getInstance().getFields(workItem.getString("manufacturerId"));

        // The "table" property must hold a Table; any other type throws ClassCastException.
        List<Row> rows = ((Table) workItem.getProperty("table")).getRows();

        for (Row row : rows) {
            writeLine(row, outputFormat);
        }
    }

    protected void writeFooter(WorkItem workItem) throws IOException {
        LOG.trace("writeFooter(WorkItem workItem)");
    }

    protected void closeWriter(WorkItem workItem) {
        LOG.trace("closeStream(WorkItem  workItem)");
        try {
            out.flush();
            out.close();
        } catch (Exception e) {
            String msg = "Error Occurred trying to close the Writer " + e.getMessage();
            LOG.warn(msg);
        }
    }

    private void writeLine(Row row, List<Field> outputFormat) {
        LOG.trace("writeLine(Out out, Row row, String[] outputFormat)");

        // Counts the columns written so far so the delimiter goes only between columns: with three
        // columns, a, b and c come out as a,b,c with no trailing delimiter.
        int counter = 0;
        try {
            for (Field fmtField : outputFormat) {

                counter++;
                Field field = row.getField(fmtField.getName());

                // A field the row lacks becomes an empty column, which keeps the later columns
                // aligned.
                if (field == null) {
                    out.write("");
                } else {
                    writeField(field);
                }
                if (counter < outputFormat.size()) {
                    out.write(delimiter);
                }
            }
            out.write(newline);
        } catch (IOException ioe) {
            String msg = "An Error Occured writing Data out data on row " + counter + ": " + ioe.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }
    }


    private void writeField(Field field) {
        LOG.trace("writeField(Out out, Field field)");

        String textQualifier = "\"";     // TODO: Make this a setting

        try {
            // Strings are quoted, with embedded double quotes turned into single quotes, so say
            // "hi" becomes "say 'hi'". A null number writes nothing, and a date uses its column's
            // format.
            switch (field.getType()) {
                case String:
                    String stringVal = "";
                    if (field.getAsString() != null) {
                        stringVal = field.getAsString();
                    }
                    out.write(textQualifier + stringVal.replaceAll(textQualifier, "'") + textQualifier);
                    break;

                case Number:
                    if (field.getAsNumber() != null) {
                        out.write("" + field.getAsNumber());
                    }
                    break;

                case Date:
                    String date = "";
                    if (field.getAsDate() != null) {
                        date = DateUtilities.getDateString(field.getAsDate(), getFormat(field.getName()));
                    }
                    out.write(date);
                    break;

                // An unknown type ends the run; this exception is not an IOException, so it passes
                // the catch below.
                default:

                    String msg = "Cannot write unknown Field Type: " + field.getType();
                    LOG.error(msg);
                    mfgLog.error(msg);
                    throw new ChainOfCommandException(msg);

            }
        } catch (IOException ioe) {
            String msg = "An error occurred writing field: " + field + ": " + ioe.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }
    }

    /**
     * Matches the column by name, ignoring case, and returns its format, or null when no column
     * matches.
     */
    private String getFormat(String fieldName) {
        LOG.trace("getFormat(String fieldName)");
        String fmt = null;
        for (Field field : outputFormat) {
            if (field.getName().equalsIgnoreCase(fieldName)) {
                fmt = field.getFormat();
                break;
            }
        }
        return fmt;
    }

}
