/*
 * Operation whose execute and cleanUp only write a trace log entry; neither reads nor changes the
 * work item.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations;

import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.log4j.Logger;

public class DataUpload implements Operation {
  private static final Logger LOG = Logger.getLogger(DataUpload.class);
  
  public DataUpload() {
    LOG.trace("DataUpload()");
  }

  public void execute(WorkItem workItem) {
    LOG.trace("execute(WorkItem workItem)");
  }

  
  public void cleanUp(WorkItem workItem) {
    LOG.trace("cleanUp(WorkItem workItem)");  
  }
}
