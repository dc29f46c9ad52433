package com.dravavik.dataconnect.controller;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.license.LicenseManager;
import com.dravavik.dataconnect.logger.LoggerFactory;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Holds the state for one manufacturer run. ControllerManager creates a new instance for every
 * run.
 */
public final class Controller {

   private static final Logger LOG = Logger.getLogger(Controller.class);

   private static final String DEFAULT_USER_ID = "default";

   private WorkItem workItem = new WorkItem();

   /* When the execution started */
   private Date startDate = null;

   /* The Operations from the configuration file for a Manufacturer */
   private List<? extends Operation> opList = null;

   private String name;

   /**
    * Creates a new instance of this class
    */
   public Controller() {
      LOG.trace("Controller()");
   }

   /**
    * If the manufacturer is unlicensed this returns early. The name and operation list then stay
    * null, and checkConfig() halts the run.
    */
   private void initialize(String manufacturerId) {
      LOG.trace("initialize(String)");

      /* Retrieves all licenses for later determination */
      LicenseManager.initialize();

      /* Check license first and exit if not */
      if (!LicenseManager.isLicensed(manufacturerId)) {
         LOG.fatal("The manufacturer '" + manufacturerId + "' is NOT licensed - unable to execute.");
         return;
      }

      /* Use the manufacturerId in lieu of a provided name */
      setControllerInstanceName(manufacturerId);

      /* Callers of this method should have preloaded the ConfigurationManager */
      ConfigurationManager cfgMgr = ConfigurationManager.getInstance();

      /* Retrieve the WorkItem from configuration */
      WorkItem item = cfgMgr.retrieveManufacturerWorkItem(manufacturerId);

      /* Store all the Manufacturer properties in our WorkItem for later plugin operations */
      workItem.addProperties(item.getProperties());

      /* Save user into WorkItem */
      workItem.setProperty("user", DEFAULT_USER_ID);

      /* Save manufacturerId for use later for historical updates */
      workItem.setProperty("manufacturerId", manufacturerId);

      // This depends on run() having set startDate before calling initialize().
      workItem.setProperty("currentDate", getStartDate());

      /* Obtain the Logger that the plugin operation can use to log manufacturer run events */
      Logger logger = LoggerFactory.getLogger(manufacturerId);
      workItem.setProperty("mfgLogger", logger);

      /* Find the manufacturers specified Operations to use */
      List<? extends Operation> opList = cfgMgr.getOperations(manufacturerId);
      setOperations(opList);
   }

   private void setOperations(List<? extends Operation> operationList) {
      LOG.trace("setOperations(List<? extends Operation>)");
      // The list is read-only from here on. The operations themselves are still shared with the
      // configuration.
      this.opList = Collections.unmodifiableList(operationList);
   }

   private List<? extends Operation> getOperations() {
      LOG.trace("getOperations()");
      return opList;
   }

   WorkItem getWorkItem() {
      LOG.trace("getWorkItem()");
      return workItem;
   }

   public String getControllerInstanceName() {
      return name;
   }

   public void setControllerInstanceName(String name) {
      LOG.trace("setControllerInstanceName(String)");
      this.name = name;
   }

   private Date getStartDate() {
      return startDate;
   }

   /**
    * Begin execution of a Manufacturer
    * 
    * @param manufacturerId
    *           The name of the Manufacturer to execute
    * @return The WorkItem result after running all Operations
    * @throws ChainOfCommandException
    *            If an Operation failed during execution
    */
   public Object run(String manufacturerId) throws ChainOfCommandException {
      LOG.trace("execute(String)");

      // This must come before initialize(), which copies startDate into the WorkItem as
      // "currentDate".
      startDate = new Date();
      initialize(manufacturerId);

      checkConfig();

      /*
       * Information used for historical execution record (filename, result, etc) is available in the WorkItem
       */
      List<ExecutableOperation> executableOperations = null;
      ChainOfCommandException terminalException = null;

      try {
         /* Wrap the Operations for execution */
         executableOperations = ExecutableOperation.prepareOperations(getOperations(),
               getWorkItem());

         /* Execute all Operations as configured */
         execute(executableOperations);
      }
      catch (EarlyTerminationException ete) {
         /* Ignore this exception as it is handled properly and is no real error */
         terminalException = null;
      }
      catch (ChainOfCommandException coce) {
         /* Throw this exception after clean up has occurred */
         terminalException = coce;
      }
      catch (Exception e) {
         String msg = "Unknown exception thrown during execution - " + e.getMessage();
         LOG.error(msg, e);
         terminalException = new ChainOfCommandException(msg, e);
      }
      finally {
         /* Simply call the cleanup routines of our Operations, if wrapping them succeeded */
         if (executableOperations != null) {
            cleanUp(executableOperations);

            executableOperations.clear();
         }

         /* Throw an exception if we caught one during execution AFTER previous processing occurs */
         if (terminalException != null) {
            // The throw comes before updateRunTimes(), so a failed run never overwrites the last
            // successful run time.
            throw terminalException;
         }

         /* Save last successful run date/times back into runTimes Properties */
         updateRunTimes();
      }

      // This is reached only when no exception was recorded.
      return (getWorkItem().getResult());
   }

   /**
    * A null name here means initialize() returned early for an unlicensed manufacturer.
    */
   private void checkConfig() {
      LOG.trace("checkConfig()");

      if (getControllerInstanceName() == null) {
         String msg = "The Controller.execute() method was called without a name being provided.  "
               + "The execution was halted.";
         LOG.error(msg);
         throw new InitializationException(msg);
      }

      /* Must not call getOperations as they are already prepared */
      if (opList == null || opList.size() == 0) {
         String msg = "The Controller.execute() method was called without an Operation list being provided.  "
               + "The execution was halted.";
         LOG.error(msg);
         throw new InitializationException(msg);
      }

      /* Check to make sure all classes are Operation instances */
      Iterator<? extends Operation> iterator = opList.iterator();
      while (iterator.hasNext()) {
         Operation obj = iterator.next();
         if (!(obj instanceof Operation)) {
            String msg = "A value in the Operation list, '" + obj.toString() + "' is NOT an "
                  + "instance of Operation.  The execution was halted.";
            LOG.error(msg);
            throw new InitializationException(msg);
         }
      }
   }

   /* Execute each Operation from the opList in turn */
   private void execute(List<ExecutableOperation> operationList) throws ChainOfCommandException {
      LOG.trace("execute(List<ExecutableOperation>");
      if (operationList == null) {
         String msg = "The execute() method was passed a null list of ExecutableOperations to process";
         LOG.error(msg);
         throw new IllegalArgumentException(msg);
      }
      Iterator<ExecutableOperation> iterator = operationList.iterator();
      while (iterator.hasNext()) {
         ExecutableOperation op = iterator.next();
         op.run();
         if (op.getException() != null) {
            // Operations catch their own exceptions, so failures are read back from each wrapper
            // and rethrown here.
            throw op.getException();
         }
      }
   }

   /* Clean up each Operation from the opList in turn WITHOUT propagating exceptions */
   private void cleanUp(List<ExecutableOperation> operationList) {
      LOG.trace("cleanUp(List<ExecutableOperation>");
      if (operationList == null) {
         String msg = "The cleanUp() method was passed a null list of ExecutableOperations to process";
         LOG.error(msg);
         throw new IllegalArgumentException(msg);
      }
      /* Get a ListIterator so we can retrieve them backwards */
      ListIterator<ExecutableOperation> li = operationList.listIterator(operationList.size());
      while (li.hasPrevious()) {
         ExecutableOperation op = li.previous();
         op.cleanUp();
      }
   }

   /* Saves the last successful run date/time for this manufacturer */
   private void updateRunTimes() {
      LOG.trace("updateRunTimes()");

      String manufacturerId = workItem.getString("manufacturerId");
      Date lastSuccessfulRun = new Date();

      RunTimePropertiesUtilities.saveRunTimes(manufacturerId, lastSuccessfulRun);
   }

}
