package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * RunTimePropertiesUtilities will save the last run times actually used
 * for a processing run.
 *
 */
public class RunTimePropertiesUtilities {
	private static final Logger LOG = Logger.getLogger(RunTimePropertiesUtilities.class);
	
	private static final String PROPERTIES_FILE_NAME = "runTime.properties";
	private static final String COMMENT = "RunTimePropertiesUtilities";
	public  static final String LAST_RUN_KEY = "lastRun";
	public  static final String LAST_SUCCESSFUL_RUN_KEY = "lastSuccessfulRun";
	public  static final String NEXT_RUN_KEY = "nextRun";
	
	/**
	 * Saves the run times.  Null values leave the stored value unchanged
	 */
	public static synchronized void saveRunTimes(String manufacturerId, Date lastRun, Date lastSuccessfulRun, Date nextRun) {
		LOG.trace("saveRunTimes(String, Date, Date, Date)");
		
		//
		// Read in any current properties available
		//
		Properties props = getRunTimes(manufacturerId);
		
		//
		// Change any values to what has been passed
		//
		if (lastRun != null) {
			// Stored as epoch milliseconds; a Date 1000 ms after the epoch is written as "1000".
			props.put(LAST_RUN_KEY, Long.toString(lastRun.getTime()));
		}
		if (lastSuccessfulRun != null) {
			props.put(LAST_SUCCESSFUL_RUN_KEY, Long.toString(lastSuccessfulRun.getTime()));
		}
		if (nextRun != null) {
			props.put(NEXT_RUN_KEY, Long.toString(nextRun.getTime()));
		}
		
		//
		// Store back to the file
		//
		savePropertiesToFile(manufacturerId, props);
		
	}
	/**
	 * Saves the last and next run times
	 */
	public static synchronized void saveRunTimes(String manufacturerId, Date lastRun, Date nextRun) {
		LOG.trace("saveRunTimes(String, Date, Date)");
		
		//
		// Update the run times
		//
		saveRunTimes(manufacturerId, lastRun, null, nextRun);
	}
	/**
	 * Saves the last successful run time
	 */
	public static synchronized void saveRunTimes(String manufacturerId, Date lastSuccessfulRun) {
		LOG.trace("saveRunTimes(String, Date)");
		//
		// Update the last successful run time
		//
		saveRunTimes(manufacturerId, null, lastSuccessfulRun, null);
	}
	/**
	 * Retrieves and returns the last update date for this installation's runTime.properties file
	 * @return Last modified date as a long
	 */
	public static long getLastUpdate(String manufacturerId) {
		LOG.trace("getLastUpdate(String)");
	
		File file = createRunTimePropertiesFile(manufacturerId);
		// lastModified returns 0 when the file does not exist.
		return file.lastModified(); 
	}
	/**
	 * Retrieve the last run times for the specified manufacturer
	 * @return Properties object with the current times if any available
	 */
	public static Properties getRunTimes(String manufacturerId) {
		LOG.trace("getRunTimes(String)");
		
		Properties props = new Properties();
		FileInputStream in = null;
		
		try {

			File file = createRunTimePropertiesFile(manufacturerId);
			in = new FileInputStream(file);
			
			props.load(in);
			
		}
		catch (Exception e) {
			// Any load failure is logged only; callers receive whatever was loaded, possibly
			// nothing.
			LOG.error("Error loading the Run Time Properties for manufacturer - " + manufacturerId, e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {}
			}
		}
		return props;
	}
	/**
	 * This private method creates a File object referencing the runTime.properties
	 * file for a given installation
	 */
	private static File createRunTimePropertiesFile(String manufacturerId) {
		LOG.trace("createRunTimePropertiesFile(String)");
		
		StringBuilder name = new StringBuilder();
		// Path is installationDir/manufacturerId/runTime.properties; the manufacturer directory is
		// never created here, so saving into a missing one fails and is logged.
		name.append(ConfigurationManager.getInstallationDir());
		name.append(File.separator);
		name.append(manufacturerId);
		name.append(File.separator);
		name.append(PROPERTIES_FILE_NAME);

		return new File(name.toString());
	}
	/**
	 * Saves the given properties to the specified installation's runTime.properties file
	 */
	private static void savePropertiesToFile(String manufacturerId, Properties properties) {
		LOG.trace("savePropertiesToFile(String, Properties)");
		
		OutputStream out = null;
		
		try {
			File file = createRunTimePropertiesFile(manufacturerId);	
			// Opening truncates the existing file; store then writes every property under a
			// COMMENT header.
			out = new FileOutputStream(file);
			
			properties.store(out, COMMENT);
		}
		catch (Exception e) {
			// Errors are logged and not rethrown, so callers receive no failure signal.
			LOG.error("Unable to save the Run Time Properties for manufacturer - " + manufacturerId, e);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {}
			}
		}
		
	}
}
