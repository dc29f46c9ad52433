/*
 * Gives each manufacturer id its own log4j logger that writes to a rolling history file under the
 * installation directory, and reads that file back as text for viewing. getLogger creates and
 * caches each logger on first request. createLogFileDir and createLogFileName build the one path
 * that both the appender and loadLogFile use.
 */
package com.dravavik.dataconnect.logger;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * This factory class gets the appropriate Log4J logger for a particular vendor. 
 *
 */
public class LoggerFactory {
    private static final Logger LOG = Logger.getLogger(LoggerFactory.class);
    
    private static final String LOGS_DIR = "logs";
    private static final String LOG_FILE_NAME = "dataconnect-history.log";

    private static final String MAX_LOG_FILE_SIZE = "250KB";
    private static final int MAX_NUM_LOG_FILES = 2;

    // log files of this size or larger are not loaded for viewing
    private static final long MAX_FILE_LENGTH = 262144L;
    
    /**
     * Holds each logger already built, so a repeated id reuses it instead of attaching a second
     * file appender to the same log4j logger.
     */
    private static final HashMap<String,Object> INSTANTIATED_LOGGERS = new HashMap<String,Object>();

    public LoggerFactory() {
        LOG.trace("LoggerFactory()");
    }

    public static Logger getLogger(String manufacturerId) {
        LOG.trace("getLogger(String manufacturerId)");
        Logger retc = null;
        if( INSTANTIATED_LOGGERS.containsKey(manufacturerId) ) {
            retc = (Logger) INSTANTIATED_LOGGERS.get(manufacturerId);
        } else {
            retc = createLogger(manufacturerId);
            // The DEBUG level is set only when the logger is first created and cached.
            retc.setLevel(Level.DEBUG);
            INSTANTIATED_LOGGERS.put(manufacturerId,retc);
        }
        return retc;
    }

    public static String getLogFileName(String manufacturerId) {
        LOG.trace("getLogFileName(String)");
        return createLogFileName(manufacturerId);
    }

	public static String loadLogFile(String manufacturer) {
        LOG.trace("loadLogFile()");
		String contents = null;
		FileReader in = null;
		try {
			File file = new File(getLogFileName(manufacturer));
			if( !file.exists() ) {
				// A missing file returns null, which is also what a read failure returns.
				return null;
			}
			long length = file.length();
			// Files of 262144 bytes or more get the configured notice text in place of their
			// contents.
			if( length >= MAX_FILE_LENGTH ) {
				contents = ConfigurationManager.getInstance().getString("com.dravavik.dataconnect.logview.filetoobig");
			} else {
				char[] buf = new char[(int)length];
				in = new FileReader(file);
				// the length counts bytes, and a multi-byte character gives fewer chars
				int count = 0;
				// The loop fills the buffer from offset count until read returns -1, or 0 once the
				// buffer is full; for a 100-byte file holding three two-byte characters, count
				// ends at 97.
				for (int n; (n = in.read(buf, count, buf.length - count)) > 0; count += n);
				contents = new String(buf, 0, count);
			}
		} catch( Exception e ) {
			// just log
			LOG.error("Error reading log file for manufacturer - " + manufacturer, e);		
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( Exception e ) {
					// ignore
				}
			}
		}
		return contents;
	}

    private static Logger createLogger(String manufacturerId) {
        LOG.trace("createLogger(String manufacturerId)");
        Logger retc = Logger.getLogger(manufacturerId);
        addAppender(retc, manufacturerId);
        return retc;
    }

	private static void addAppender(Logger log, String manufacturer) {
		try {
			// The directory must exist before the appender opens its file.
			FileUtilities.createDirectory(createLogFileDir(manufacturer));
			// The appender appends to an existing file, and %x adds the nested diagnostic context
			// to each line.
			RollingFileAppender myAppender = new RollingFileAppender(new PatternLayout("%d{MM-dd-yyyy HH:mm:ss} %x %m%n"), createLogFileName(manufacturer), true);
	        myAppender.setMaxFileSize(MAX_LOG_FILE_SIZE);
	        myAppender.setMaxBackupIndex(MAX_NUM_LOG_FILES);
	        log.addAppender(myAppender);
		} catch( Exception e ) {
			// just log
			log.error("Unable to create the new apopender for the logger: " + e.getMessage());				
		}
	}
    
    /**
     * For id M1 this gives <installationDir>/M1/logs.
     */
    private static String createLogFileDir(String manufacturerId) {
        StringBuilder dirName = new StringBuilder();
        dirName.append(ConfigurationManager.getInstallationDir());
        dirName.append(File.separator);
        dirName.append(manufacturerId);
        dirName.append(File.separator);
        dirName.append(LOGS_DIR);
        return dirName.toString();
    }

    private static String createLogFileName(String manufacturerId) {
        StringBuilder filename = new StringBuilder();
        filename.append(createLogFileDir(manufacturerId));
        filename.append(File.separator);
        filename.append(LOG_FILE_NAME);
        return filename.toString();        
    }
}
