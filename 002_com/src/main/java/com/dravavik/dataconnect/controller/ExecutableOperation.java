package com.dravavik.dataconnect.controller;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wraps one Operation for a single run. It records timings and holds any failure instead of
 * throwing it, so the Controller decides when to rethrow.
 */
class ExecutableOperation implements Runnable {

   private static final Logger LOG = Logger.getLogger(ExecutableOperation.class);

   /* The actual Operation instance to run */
   private Operation instance = null;

   /* As a String for historical execution purpose */
   private String className = null;

   /* When this Operation was started */
   private Date startDateTime = null;

   /* When this Operation was finished */
   private Date stopDateTime = null;

   /* When the cleanUp() for this Operation was started */
   private Date startCleanupDateTime = null;

   /* When the cleanUp() for this Operation was finished */
   private Date stopCleanupDateTime = null;

   /* If the Operation incurred an exception during its run() before cleanUp() was called */
   private ChainOfCommandException exception = null;

   /* Used to determine if the cleanUp() method should be called or not */
   private boolean hasRun = false;

   /* The WorkItem to pass in to our Operation.execute() */
   private WorkItem workItem = null;

   /**
    * A null operation gives IllegalArgumentException, while a null WorkItem gives
    * NullPointerException.
    */
   ExecutableOperation(Operation operation, WorkItem item) {
      LOG.trace("ExecutableOperation(Operation, WorkItem)");

      if (operation == null) {
         String msg = "A null Operation was provided to the constructor";
         LOG.error(msg);
         throw new IllegalArgumentException(msg);
      }

      if (item == null) {
         String msg = "A null WorkItem was provided to the constructor";
         LOG.error(msg);
         throw new NullPointerException(msg);
      }

      this.instance = operation;
      this.workItem = item;
      this.className = operation.getClass().getName();
   }

   /* Wrap each Operation in an ExecutableOperation bound to the given WorkItem */
   static List<ExecutableOperation> prepareOperations(List<? extends Operation> operations,
         WorkItem item) {
      LOG.trace("prepareTasks(Class[])");

      if (operations == null || operations.size() == 0) {
         String msg = "A null or empty Operation List was provided in preparation for execution";
         LOG.error(msg);
         throw new IllegalArgumentException(msg);
      }

      if (item == null) {
         String msg = "A null WorkItem was provided in preparation for execution";
         LOG.error(msg);
         throw new NullPointerException(msg);
      }

      List<ExecutableOperation> lst = new ArrayList<ExecutableOperation>(operations.size());
      Iterator<? extends Operation> iter = operations.iterator();
      while (iter.hasNext()) {
         Operation op = iter.next();
         ExecutableOperation eop = new ExecutableOperation(op, item);
         lst.add(eop);
      }

      return lst;
   }

   /* (non-Javadoc)
    * @see java.lang.Runnable#run() */
   public void run() {
      LOG.trace("run()");
      try {
         /* Indicate that the cleanUp() method should be called even if run() aborts in some way */
         hasRun = true;

         /* An externally callable thread can see what we are running */
         workItem.setProperty("currentOperation", className);

         /* Save run() start date/time for later historical recording */
         startDateTime = new Date();

         /* Call the acutal Operation execute() method with the WorkItem */
         instance.execute(workItem);
      }
      catch (ChainOfCommandException coce) {
         /* Propagate these upward */
         exception = coce;
         // The exception is also put in the shared WorkItem so that later cleanup code can see why
         // the run stopped.
         workItem.setProperty("thrownException", exception);
      }
      catch (Throwable t) {
         /* Any other exception is changed to a ChainOfCommandExcepton and propagated upward */
         String msg = "An unknown exception occured - " + t.getMessage();
         LOG.error(msg, t);
         exception = new ChainOfCommandException(msg, t);
         workItem.setProperty("thrownException", exception);
      }
      finally {
         /* Even if the Operation fails to run() record when it surely finished */
         stopDateTime = new Date();

         /* An externally callable Thread can see what we are running (no longer) */
         workItem.setProperty("currentOperation", "");
      }
   }

   /* Just call this Operation's cleanUp() method if run() was already called */
   void cleanUp() {
      LOG.trace("cleanUp()");
      try {
         if (hasRun) {
            /* An externally callable Thread can see what we are running */
            workItem.setProperty("currentOperation", className + ".cleanUp");

            /* Save cleanUp() start date/time for later historical recording */
            startCleanupDateTime = new Date();

            /* Call the acutal Operation cleanUp() method with the WorkItem */
            instance.cleanUp(workItem);
         }
      }
      catch (Throwable t) {
         /* The cleanUp() operation should never propagate exceptions outward */
         LOG.warn("The cleanUp() method for Class " + instance.getClass().toString()
               + " threw Exception " + t.toString(), t);
      }
      finally {
         /* Even if the Operation fails to finish cleanUp() record when it surely finished */
         stopCleanupDateTime = new Date();

         /* An externally callable Thread can see what we are running (no longer) */
         workItem.setProperty("currentOperation", "");
      }
   }

   /* Accessors for the execution records */

   ChainOfCommandException getException() {
      return exception;
   }

   Date getStartCleanupDateTime() {
      return startCleanupDateTime;
   }

   Date getStartDateTime() {
      return startDateTime;
   }

   Date getStopCleanupDateTime() {
      return stopCleanupDateTime;
   }

   Date getStopDateTime() {
      return stopDateTime;
   }

   String getClassName() {
      return className;
   }

   boolean hasRun() {
      return hasRun;
   }

}
