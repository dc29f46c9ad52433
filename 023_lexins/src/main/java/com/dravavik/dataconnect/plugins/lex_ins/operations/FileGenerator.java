/*
 * Writes the LEX_INS output as a comma-delimited UTF-8 file by overriding the delimiter, writer,
 * header and footer hooks of CSVFileGenerator. execute stores the work item's manufacturer logger
 * before handing control to the base class. openWriter keeps the writer in a field that
 * writeHeader then writes to, so both depend on earlier calls. The path it opens is published on
 * the work item under two keys.
 */
package com.dravavik.dataconnect.plugins.lex_ins.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.operation.CSVFileGenerator;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class FileGenerator extends CSVFileGenerator
{
      private static final Logger LOG = Logger.getLogger( FileGenerator.class );
      /**
       * Taken from the work item's "mfgLogger" property in execute. openWriter's error path uses
       * it, so it is null if openWriter runs before execute.
       */
      private Logger mfgLog = null;
      /**
       * Set by openWriter and reused by writeHeader; one instance holds one open file at a time.
       */
      private Writer writer = null;

        public FileGenerator()
        {
            LOG.trace("FileGenerator()");
        }

        protected String getDelimiter()
        {
            return ",";
        }

        @Override
        public void execute(WorkItem workItem)
        {
            LOG.trace( "execute(WorkItem workItem)" );
            mfgLog = (Logger)workItem.getProperty("mfgLogger");
            mfgLog.debug("Generating File For upload");
            mfgLog.debug("--------------------------------------------------------------------------------");
            super.execute(workItem);
        }

        protected Writer openWriter(WorkItem workItem)
        {
            LOG.trace( "getWriter(WorkItem workItem)" );
            // Get the output directory name
            String directory = createDirectoryName(workItem);

            // Create it if missing
            validateDirectory(directory);

            // Combine to get the full file name
            String fileName = directory + File.separator + createFileName( workItem );

            try
            {
                  // FileOutputStream creates the file, or truncates an existing one of the same
                  // name.
                  writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( fileName ), "UTF-8" ) );
                  // Both keys get the same path.
                  workItem.setProperty(LEX_INSWorkItemConstants.FILE_TO_TRANSPORT, fileName);
                  workItem.setProperty( "infonow_file", fileName );
            }
            catch (IOException e)
            {
                  String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
                  LOG.error( msg );
                  mfgLog.error(msg);
                  throw new ChainOfCommandException(msg);
            }

            return writer;
        }

        /**
         * Builds installation dir, manufacturerId, reports, tmp joined with the platform
         * separator. The manufacturer id comes from the work item, not from this plugin's
         * constants.
         */
        private String createDirectoryName(WorkItem workItem)
        {
            LOG.trace("createDirectoryName(WorkItem workItem)");
            StringBuilder builder = new StringBuilder();
            builder.append(ConfigurationManager.getInstallationDir());
            builder.append(File.separator);
            builder.append(workItem.getProperty("manufacturerId"));
            builder.append(File.separator);
            builder.append("reports");
            builder.append(File.separator);
            builder.append("tmp");
            return builder.toString();
        }

        private void validateDirectory(String directoryName)
        {
            LOG.trace("validateDirectory(String directoryName)");
            if ( FileUtilities.fileExists( directoryName ) )
            {
                  return;
            }

            FileUtilities.createDirectory( directoryName );
        }

        private String createFileName( WorkItem workItem )
        {
            LOG.trace("createFileName(WorkItem workItem)");
            // The name is the GS_NUMBER value, an underscore, a timestamp to the second and
            // ".csv". For a GS number of 77 it reads 77_MMddyyyy_HHmmss.csv, with the pattern
            // letters replaced by digits.
            String fileName = workItem.getString( LEX_INSWorkItemConstants.GS_NUMBER ) + "_" ;
            SimpleDateFormat sdf = new SimpleDateFormat( "MMddyyyy_HHmmss" );
            fileName = fileName.concat( sdf.format( new Date()) );
            fileName += ".csv";
            return fileName;
        }

        protected void writeHeader( WorkItem workItem ) throws IOException {
            LOG.trace( "writeHeader(workItem)" );
            Object header = workItem.getProperty(LEX_INSWorkItemConstants.OUTPUT_HEADERS_KEY);
            // A missing header stops the file with an IOException. The value is written as given,
            // with no delimiter or line ending added here.
            if (header == null) {
                throw new IOException("Error: property: "+LEX_INSWorkItemConstants.OUTPUT_HEADERS_KEY+" is not found!");
            }

            writer.write( (String)header );
        }

        /**
         * Nothing follows the rows; the method only traces.
         */
        protected void writeFooter( WorkItem workItem ) throws IOException
        {
            LOG.trace("writeFooter(workItem)");

        }
}
