/*
 * Quartz job that runs one manufacturer, whose id is taken from the job name, and then records
 * this firing time and the next planned one. The times are read before the run, and if
 * executeManufacturer throws, saveRunTimes is not reached.
 */
package com.dravavik.dataconnect.scheduler;

import com.dravavik.dataconnect.controller.ControllerManager;
import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ManufacturerJob implements Job {
    private static final Logger LOG = Logger.getLogger(ManufacturerJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOG.trace("ManufacturerJob.execute(JobExecutionContext)");
        Date lastRun = context.getFireTime();
        Date nextRun = context.getNextFireTime();
        String manufacturerId = context.getJobDetail().getName();
        
        ControllerManager.executeManufacturer(manufacturerId);
        
        RunTimePropertiesUtilities.saveRunTimes(manufacturerId, lastRun, nextRun);
    }
}
