/*
 * Runs one in-memory Quartz scheduler for the whole application and registers one cron job per
 * manufacturer. start builds the scheduler once, attaches the logging listeners, schedules each
 * enabled and licensed manufacturer from the configuration, and only then starts it. stop shuts it
 * down and clears the field, so a later start builds a new one. Each job and trigger is named by
 * the manufacturer id, and this is how ManufacturerJob learns which manufacturer to run. Both
 * public methods are synchronized on the singleton, so concurrent start and stop calls do not
 * interleave.
 */
package com.dravavik.dataconnect.scheduler;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ScheduleDescription;
import com.dravavik.dataconnect.license.LicenseManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;

public final class DataConnectScheduler {

    private static final Logger LOG = Logger.getLogger(DataConnectScheduler.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DataConnectScheduler instance = new DataConnectScheduler();

    //
    // Quartz Constants
    //
    private static final String MANUFACTURER_GROUP = "manufacturerGroup";

    /**
     * Jobs are not persisted, are removed once they have no trigger left, and are not re-run after
     * an unclean shutdown.
     */
    private static final boolean VOLATILE_FLAG = true;

    private static final boolean DURABLE_FLAG = false;

    private static final boolean RECOVER_FLAG = false;

    // Member variable
    private Scheduler scheduler;

    private DataConnectScheduler() {
        LOG.trace("DataConnectScheduler()");
    }

    public static DataConnectScheduler getInstance() {
        LOG.trace("getInstance()");
        return instance;
    }

    /**
     * Does nothing when a scheduler already exists. Schedules are added before scheduler.start, so
     * no trigger can fire before every job is registered; a SchedulerException is rethrown as an
     * unchecked exception.
     */
    public synchronized void start() {
        LOG.trace("start()");
        if (scheduler == null) {
            try {
                DirectSchedulerFactory factory = DirectSchedulerFactory.getInstance();
                // Ten worker threads, so at most ten manufacturers run at the same time.
                factory.createVolatileScheduler(10);
                scheduler = factory.getScheduler();

                scheduler.addSchedulerListener(new DataConnectSchedulerListener());
                scheduler.addGlobalTriggerListener(new DataConnectTriggerListener());

                initialize();

                scheduler.start();
            } catch (SchedulerException se) {
                String msg = "Unable to start the scheduler";
                LOG.error(msg, se);
                throw new RuntimeException(msg, se);

            }
        }
    }

    public synchronized void stop() {
        LOG.trace("stop()");
        if (scheduler != null) {
            try {
                // Passing true waits for running jobs to finish before returning.
                scheduler.shutdown(true);
            } catch (SchedulerException se) {
                LOG.warn("Error shutting down the Quartz Scheduler", se);
            } finally {
                // Cleared even when shutdown fails, so start can build a fresh scheduler.
                scheduler = null;
            }
        }
    }

    private void initialize() {
        LOG.trace("initialize()");
        List<ScheduleDescription> schedules = loadSchedules();

        for (ScheduleDescription sd : schedules) {
            schedule(sd);
        }
    }

    private List<ScheduleDescription> loadSchedules() {
        return ConfigurationManager.getInstance().getUpdatedSchedules();
    }

    private void schedule(ScheduleDescription description) {
        LOG.trace("schedule(ScheduleDescription)");
        try {
            String cronExpression = description.getCronExpression();
            // Entries with no cron expression or marked as disabled are skipped without logging.
            if (cronExpression == null || !description.isEnabled()) {
                return;
            }

            LOG.info("     Scheduling manufacturer '" + description.getManufacturerId() + "' for schedule - "
                    + cronExpression);

            // Unlicensed manufacturers are logged at fatal level and left unscheduled; the
            // remaining entries still get scheduled.
            if (!LicenseManager.isLicensed(description.getManufacturerId())) {
                LOG.fatal("The manufacturer '" + description.getManufacturerId()
                        + "' is NOT licensed - unable to schedule");
                return;
            }

            // Job and trigger use the manufacturer id as their name within one group, so ids must
            // be unique; a duplicate makes scheduleJob throw, and the catch below logs it.
            JobDetail detail = new JobDetail(description.getManufacturerId(), MANUFACTURER_GROUP,
                    ManufacturerJob.class, VOLATILE_FLAG, DURABLE_FLAG, RECOVER_FLAG);

            Trigger trigger = new CronTrigger(description.getManufacturerId(), MANUFACTURER_GROUP,
                    description.getCronExpression());

            scheduler.scheduleJob(detail, trigger);
        } catch (Exception e) {
            String msg = "Error scheduling manufacturer - " + description.getManufacturerId();
            LOG.error(msg, e);
        }
    }
    
    /**
     * Registered as a global listener, so it logs the start and end of every manufacturer run by
     * trigger name, which is the manufacturer id.
     */
    private class DataConnectTriggerListener implements TriggerListener {
        @Override
        public String getName() {
            return "DataConnectTriggerListener";
        }

        @Override
        public void triggerFired(Trigger trigger, JobExecutionContext context) {
            StringBuilder buf = new StringBuilder();
            buf.append("Starting Manufacturer - ");
            buf.append(trigger.getName());
            LOG.info(buf.toString());
        }

        @Override
        public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
            // Don't ever veto a job for now
            return false;
        }

        @Override
        public void triggerMisfired(Trigger trigger) {
            StringBuilder buf = new StringBuilder();
            buf.append("Trigger misfire for Manufacturer - ");
            buf.append(trigger.getName());

            // Misfires are not handled
        }

        @Override
        public void triggerComplete(Trigger trigger, JobExecutionContext context, int triggerInstructionCode) {
            StringBuilder buf = new StringBuilder();
            buf.append("Completed Manufacturer - ");
            buf.append(trigger.getName());
            LOG.info(buf.toString());
        }
    }

    /**
     * Logs scheduler lifecycle events; the names in these messages are manufacturer ids, because
     * jobs and triggers carry those names.
     */
    private class DataConnectSchedulerListener implements SchedulerListener {
        @Override
        public void jobScheduled(Trigger trigger) {
            StringBuilder buf = new StringBuilder();
            buf.append("Scheduling Manufacturer - ");
            buf.append(trigger.getName());
            LOG.info(buf.toString());
        }

        @Override
        public void jobUnscheduled(String triggerName, String triggerGroup) {
            StringBuilder buf = new StringBuilder();
            buf.append("Unscheduling Manufacturer - ");
            buf.append(triggerName);
            LOG.info(buf.toString());
        }

        @Override
        public void triggerFinalized(Trigger trigger) {
            StringBuilder buf = new StringBuilder();
            buf.append("Manufacturer - ");
            buf.append(trigger.getName());
            buf.append("  won't run again");
            LOG.info(buf.toString());
        }

        @Override
        public void triggersPaused(String triggerName, String triggerGroup) {
            StringBuilder buf = new StringBuilder();
            buf.append("Pausing Manufacturer - ");
            buf.append(triggerName);
            LOG.info(buf.toString());
        }

        @Override
        public void triggersResumed(String triggerName, String triggerGroup) {
            StringBuilder buf = new StringBuilder();
            buf.append("Restarting Manufacturer - ");
            buf.append(triggerName);
            LOG.info(buf.toString());

        }

        @Override
        public void jobsPaused(String jobName, String jobGroup) {
            StringBuilder buf = new StringBuilder();
            buf.append("Pausing Manufacturer - ");
            buf.append(jobName);
            LOG.info(buf.toString());

        }

        @Override
        public void jobsResumed(String jobName, String jobGroup) {
            StringBuilder buf = new StringBuilder();
            buf.append("Restarting Manufacturer - ");
            buf.append(jobName);
            LOG.info(buf.toString());
        }

        @Override
        public void schedulerError(String msg, SchedulerException cause) {
            StringBuilder buf = new StringBuilder();
            buf.append("Scheduler Error - ");
            buf.append(msg);
            LOG.info(buf.toString(), cause);
        }

        @Override
        public void schedulerShutdown() {
            LOG.info("Scheduler shutting down");
        }
    }
}
