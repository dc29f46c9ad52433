/*
 * Holds a manufacturer's last run, last successful run and next run times. Any of the dates may be
 * null when the source value was missing or not a number.
 */
package com.dravavik.dataconnect.ui.monitors;

import java.util.Date;

public class RunTimePropertiesModel 
{
	private String manufacturerId;
	private Date lastRun;
	private Date lastSuccessfulRun;
	private Date nextRun;
	
	public RunTimePropertiesModel(String manufacturerId, Date lastRun, Date lastSuccessfulRun, Date nextRun)
	{
		this.manufacturerId = manufacturerId;
		this.lastRun = lastRun;	
		this.lastSuccessfulRun = lastSuccessfulRun;
		this.nextRun = nextRun;
	}
	
	public String getManufacturerId()
	{
		return manufacturerId;
	}
	
	public Date getLastRun()
	{
		return lastRun;
	}

	public Date getLastSuccessfulRun()
	{
		return lastSuccessfulRun;
	}

	public Date getNextRun()
	{
		return nextRun;
	}
	
	/**
	 * Replaces all three dates together while the manufacturer id stays fixed.
	 */
	public void setState(Date lastRun, Date lastSuccessfulRun, Date nextRun)
	{
		this.lastRun = lastRun;
		this.lastSuccessfulRun = lastSuccessfulRun;
		this.nextRun = nextRun;
	}
}
