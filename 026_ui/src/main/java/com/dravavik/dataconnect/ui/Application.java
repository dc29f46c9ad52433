/*
 * Process-wide singleton that holds the main window and the update checker, runs external
 * commands, and polls manufacturer state in the background. createLogFileCheck and
 * createRunTimePropertiesCheck each schedule a monitor task on one shared daemon Timer that runs
 * every 10 seconds. When a monitor reports a change, its task calls the matching fire method,
 * which hands one event to each listener registered through the add methods. Listeners are
 * therefore notified on the timer thread, not the Swing event thread. setUpdateChecker must be
 * called before isUpdateAvailable, downloadUpdate or runUpdate, because they dereference the
 * static checker.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.ui.monitors.LogFileChangeEvent;
import com.dravavik.dataconnect.ui.monitors.LogFileChangeListener;
import com.dravavik.dataconnect.ui.monitors.LogFileMonitor;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesChangeEvent;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesChangeListener;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesModel;
import com.dravavik.dataconnect.ui.monitors.RunTimePropertiesMonitor;
import com.dravavik.dataconnect.ui.update.DownloadChangeListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class);

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final Application instance = new Application();

    /**
     * A zero delay means the first check runs as soon as a task is scheduled.
     */
    private static final long MANUFACTURER_CHECK_DELAY = 0;
    /**
     * 1000 * 10 gives a period of 10,000 ms, so each monitor is polled every ten seconds.
     */
    private static final long MANUFACTURER_CHECK_PERIOD = 1000*10;

    /**
     * Size of the single read in executeCommand, which caps the output captured for the log at
     * 4096 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    private MainWindow mainWindow;
    /**
     * Serializes the calls that schedule tasks on checkTimer.
     */
    private final Object timerLock = new Object();
    private final Timer checkTimer;
    private final EventListenerList listeners;
    /**
     * Static and null until setUpdateChecker runs; the update methods throw NullPointerException
     * if they are called before that.
     */
    private static UpdateChecker updateChecker;

    private Application(){
        LOG.trace("Application()");
        listeners = new EventListenerList();
        // The true argument makes this a daemon timer, so its thread does not keep the JVM alive
        // after the UI exits. All tasks share its single thread, so a slow check delays the
        // others.
        checkTimer = new Timer("CheckTimer", true);
    }

    public static Application getInstance(){
        return instance;
    }

    public static void setUpdateChecker(UpdateChecker checker){
        LOG.trace("setUpdateChecker(UpdateChecker)");
        updateChecker = checker;
    }

    public String getString(String key){
        LOG.trace("getString("+key+")");
        return ConfigurationManager.getInstance().getString(key);
    }

    public String[] getStrings(String key){
        LOG.trace("getStrings(String)");
        return ConfigurationManager.getInstance().getStrings(key);
    }

    public void setMainWindow(MainWindow window){
        LOG.trace("setMainWindow(MainWindow)");
        mainWindow = window;
    }

    public MainWindow getMainWindow(){
        LOG.trace("getMainWindow()");
        return mainWindow;
    }

    public boolean isUpdateAvailable(){
        LOG.trace("isUpdateAvailable()");
        return updateChecker.isUpdateAvailable();
    }

    /**
     * A non-null listener is registered before the download starts, so it hears about the download
     * from the beginning; a null listener is simply not registered.
     */
    public void downloadUpdate(DownloadChangeListener listener){
        LOG.trace("update()");
        if(listener != null){
            updateChecker.addListener(listener);
        }
        updateChecker.downloadUpdate();
    }

    public void runUpdate() throws Exception{
        updateChecker.runUpdate();
    }

    /**
     * Runs the command in executionDir, drains its output, waits for it to finish and returns its
     * exit code. The first chunk of output is logged at info level.
     */
    public int executeCommand(String executionDir, String[] command)
            throws IOException, InterruptedException{
        if(LOG.isTraceEnabled()){
            LOG.trace("executeCommand(" + executionDir + ", " +
                      concatArray(command) + ")");
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout leaves one stream to drain, so a second, unread pipe cannot
        // fill up and stall the child.
        pb.redirectErrorStream(true);
        pb.directory(new File(executionDir));
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        byte[] buf = new byte[BUFFER_SIZE];
        InputStream in = null;
        int exitCode;
        try{
            Process proc = pb.start();
            in = new BufferedInputStream(proc.getInputStream());
            // Only this one read is kept, so at most BUFFER_SIZE (4096) bytes of output are
            // captured for the log. The rest is read and dropped, so the process never blocks on
            // a full pipe.
            int count = in.read(buf, 0, BUFFER_SIZE);
            if(count > 0){
                out.write(buf, 0, count);
            }
            in.transferTo(OutputStream.nullOutputStream());
            // The wait comes only after the stream has been read to its end, so the child has
            // already been able to write all of its output.
            exitCode = proc.waitFor();
            if(LOG.isInfoEnabled()){
                StringBuilder sb = new StringBuilder(4196);
                sb.append("Command:  ");
                sb.append(concatArray(command));
                sb.append("  - exit code:  ");
                sb.append(exitCode);
                sb.append("\n");
                if(count > 0){
                    // This decodes the bytes with the platform default charset. A multi-byte
                    // character cut at the 4096-byte limit may show as a replacement character.
                    sb.append(new String(buf, 0, count));
                }
                LOG.info(sb.toString());
            }
        }
        finally{
            // Closing in finally releases the stream even when the read or waitFor throws. A
            // failure in close is swallowed so that it does not replace the original exception.
            if(in != null){
                try{in.close();}catch(Exception e){}
            }
        }        
        return exitCode;
    }

    /**
     * Joins the elements with a space after each one, for example {"ls","-l"} becomes "ls -l ". A
     * null array gives null, which then appears as "null" in the log text.
     */
    private String concatArray(String[] array){
        LOG.trace("concatArray(String[]");
        if(array == null){
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for(String s : array){
            buf.append(s);
            buf.append(" ");
        }
        return buf.toString();
    }

    /**
     * Each call adds another periodic task, so calling it twice with the same id leaves two
     * monitors polling the same manufacturer.
     */
    public void createLogFileCheck(String manufacturerId){
        LOG.trace("createLogFileCheck(String)");
        synchronized(timerLock){
            LogFileMonitor monitor = new LogFileMonitor(manufacturerId);
            LogFileTimerTask task = new LogFileTimerTask(monitor);
            checkTimer.schedule(task, MANUFACTURER_CHECK_DELAY, MANUFACTURER_CHECK_PERIOD);
        }
    }

    public void createRunTimePropertiesCheck(String manufacturerId){
        LOG.trace("createRunTimePropertiesCheck(String)");
        synchronized(timerLock){
            RunTimePropertiesMonitor monitor = new RunTimePropertiesMonitor(manufacturerId);
            RunTimePropertiesTimerTask task = new RunTimePropertiesTimerTask(monitor);
            checkTimer.schedule(task, MANUFACTURER_CHECK_DELAY, MANUFACTURER_CHECK_PERIOD);
        }
    }

    public void addLogFileChangeListener(LogFileChangeListener listener){
        LOG.trace("addLogFileChangeListener(LogFileChangeListener)");
        synchronized(listeners){
            listeners.add(LogFileChangeListener.class, listener);
        }
    }

    public void addRunTimePropertiesChangeListener(RunTimePropertiesChangeListener listener){
        LOG.trace("addRunTimePropertiesChangeListener(RunTimePropertiesChangeListener)");
        synchronized(listeners){
            listeners.add(RunTimePropertiesChangeListener.class, listener);
        }
    }

    public void removeLogFileChangeListener(LogFileChangeListener listener){
        LOG.trace("removeLogFileChangeListener(LogFileChangeListener)");
        synchronized(listeners){
            listeners.remove(LogFileChangeListener.class, listener);
        }
    }

    public void removeRunTimePropertiesChangeListener(RunTimePropertiesChangeListener listener){
        LOG.trace("removeRunTimePropertiesChangeListener(RunTimePropertiesChangeListener)");
        synchronized(listeners){
            listeners.remove(RunTimePropertiesChangeListener.class, listener);
        }
    }

    /**
     * The listener array is copied under the lock and the listeners are called outside it. A
     * listener can therefore add or remove listeners during notification without deadlocking or
     * disturbing the loop.
     */
    public void fireLogFileChangeEvent(String changedManufacturer){
        LOG.trace("fireLogFileChangeEvent(String)");
        LogFileChangeListener[] listenerArray;
        synchronized(listeners){
            listenerArray = listeners.getListeners(LogFileChangeListener.class);
        }
        if(listenerArray != null){
            // A single event object is shared by every listener of this notification.
            LogFileChangeEvent event = new LogFileChangeEvent(this, changedManufacturer);
            for(LogFileChangeListener lfcl : listenerArray){
                lfcl.stateChanged(event);
            }
        }
    }

    public void fireRunTimePropertiesChangeEvent(RunTimePropertiesModel model){
        LOG.trace("fireRunTimePropertiesChangeEvent(String)");
        RunTimePropertiesChangeListener[] listenerArray;
        synchronized(listeners){
            listenerArray = listeners.getListeners(RunTimePropertiesChangeListener.class);
        }
        if(listenerArray != null){
            RunTimePropertiesChangeEvent event = new RunTimePropertiesChangeEvent(this, model);
            for(RunTimePropertiesChangeListener lfcl : listenerArray){
                lfcl.stateChanged(event);
            }
        }
    }

    /**
     * An inner class, so run can call the enclosing instance's fire method. The monitor's boolean
     * result decides whether the event goes out, and the event carries the monitor's manufacturer
     * id.
     */
    private class LogFileTimerTask extends TimerTask{
        LogFileMonitor monitor;
        public LogFileTimerTask(LogFileMonitor monitor){
            this.monitor = monitor;
        }
        public void run(){
            if(monitor.checkForChange()){
                fireLogFileChangeEvent(monitor.getManufacturerId());
            }
        }
    }

    /**
     * This monitor signals a change by returning a model rather than a boolean; null means no
     * change, and the model itself travels in the event.
     */
    private class RunTimePropertiesTimerTask extends TimerTask{
        RunTimePropertiesMonitor monitor;
        public RunTimePropertiesTimerTask(RunTimePropertiesMonitor monitor){
            this.monitor = monitor;
        }
        /**
         * A RuntimeException thrown from run would cancel the whole Timer, stopping every
         * scheduled check, not only this one.
         */
        public void run(){
            RunTimePropertiesModel model = monitor.checkForChange();
            if(model != null){
                fireRunTimePropertiesChangeEvent(model);
            }
        }
    }
}
