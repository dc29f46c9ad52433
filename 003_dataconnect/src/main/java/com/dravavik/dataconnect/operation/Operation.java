/*
 * Contract for one processing step run against a WorkItem, plus cleanup.
 */
package com.dravavik.dataconnect.operation;

public interface Operation {

    public void execute(WorkItem workItem);

    public void cleanUp(WorkItem workItem);
}
