/*
 * Polls a manufacturer's runtime properties through RunTimePropertiesUtilities and builds a new
 * RunTimePropertiesModel only when their last-update stamp has advanced; otherwise checkForChange
 * returns null. The run times are stored as strings of milliseconds, and convertToDate turns them
 * into dates.
 */
package com.dravavik.dataconnect.ui.monitors;

import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RunTimePropertiesMonitor 
{
	private static final Logger LOG = Logger.getLogger(RunTimePropertiesMonitor.class);
	
	private String manufacturerId;
	private long prevLastMod;
	
	public RunTimePropertiesMonitor(String manufacturerId)
	{
		LOG.trace("RunTimePropertiesMonitor(String)");
		this.manufacturerId = manufacturerId;
		prevLastMod = -1;
	}
	
	public RunTimePropertiesModel checkForChange()
	{
		LOG.trace("checkForChanges()");
		RunTimePropertiesModel model = null;
		try 
		{
			long lastMod = RunTimePropertiesUtilities.getLastUpdate(manufacturerId);
			if (lastMod > prevLastMod)
			{
				// The stamp is saved before the properties are read, so if the read then fails,
				// the error is logged, null is returned and the same stamp is not reported again.
				prevLastMod = lastMod;
				Properties props = RunTimePropertiesUtilities.getRunTimes(manufacturerId);
				String tmp = props.getProperty(RunTimePropertiesUtilities.LAST_RUN_KEY);
				Date lastRun = convertToDate(tmp);

				tmp = props.getProperty(RunTimePropertiesUtilities.LAST_SUCCESSFUL_RUN_KEY);
				Date lastSuccessfulRun = convertToDate(tmp);
				
				tmp = props.getProperty(RunTimePropertiesUtilities.NEXT_RUN_KEY);
				Date nextRun = convertToDate(tmp);
				model = new RunTimePropertiesModel(manufacturerId, lastRun, lastSuccessfulRun, nextRun);
			}
		}
		catch(Exception e)
		{
			LOG.error("Error occured while checking of runtime properties changes for manufacturer - " + manufacturerId);
		}
		return model;
	}
	
	private Date convertToDate(String s)
	{
		LOG.trace("convertToDate(String)");
		Date d = null;
		if (s != null)
		{
			try
			{
				// The text is read as milliseconds since the epoch, so "0" gives the start of the
				// epoch; a missing or non-numeric value yields null.
				d = new Date(Long.parseLong(s));
			}
			catch (NumberFormatException nfe)
			{
				LOG.error("Unable to convert '"+s+"' to a Long");
			}
		}
		return d;
	}
}
