/*
 * Watches one manufacturer's log file, named by LoggerFactory, by polling its modification time.
 * checkForChange reports true when the time has advanced since the last call and remembers the new
 * value.
 */
package com.dravavik.dataconnect.ui.monitors;

import com.dravavik.dataconnect.logger.LoggerFactory;

import java.io.File;

import org.apache.log4j.Logger;

public class LogFileMonitor {
  private static final Logger LOG = Logger.getLogger(LogFileMonitor.class);

  private String manufacturerid;
  private String logFileName;
  /**
   * Starting at -1 makes the first check report a change; File.lastModified gives 0 for a missing
   * file, which is also greater than -1.
   */
  private long   previousFileModified = -1;

  public LogFileMonitor(String manufacturerId) {
    LOG.trace("LogFileMonitor(" + manufacturerId + ")");
    this.manufacturerid = manufacturerId;
    logFileName = LoggerFactory.getLogFileName(manufacturerId);
  }

  public boolean checkForChange() {
    LOG.trace("checkForChange()");
    boolean changed = false;

    try {
      File file = new File(logFileName);
      // Once a time has been recorded, a missing file counts as a change.
      if (!file.exists() && previousFileModified != -1) {
        // file has disappeared
        return true;
      }

      long fileLastMod = file.lastModified();
      if (fileLastMod > previousFileModified) {
        changed = true;
        previousFileModified = fileLastMod;
      }
    }
    catch (Exception e) {
      LOG.error("Error checking for Log File changes for - " + manufacturerid, e);
    }

    return changed;
  }

  public String getManufacturerId() {
    return manufacturerid;
  }
}
