/*
 * Sends one email reporting success or failure of a run; the work happens in cleanUp, and execute
 * does nothing. The outcome comes from the thrownException property: no exception, or an
 * EarlyTerminationException, counts as success. Server, port, addresses, credentials and
 * encryption are read from the dataconnect.alerts.email settings. The mail is skipped with a
 * warning when no server or recipient is configured. When a TransportListener was set through
 * setListener, the EmailUtilities.sendEmail overload that takes it is used.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants;
import com.dravavik.dataconnect.utilities.EmailUtilities;

import java.util.Date;

import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import org.apache.log4j.Logger;

public class Notification implements Operation {

   private static final Logger  LOG   = Logger.getLogger(Notification.class);
   /**
    * Default passed for string settings, so an absent setting reads as empty and isEmpty can catch
    * it.
    */
   private static final String  DEFAULT_VALUE = "";
   public static String newline = System.getProperty("line.separator");
   private Logger mfgLog = null;
   /**
    * Null unless setListener was called; cleanUp then picks the sendEmail overload that takes the
    * listener.
    */
   private TransportListener listener = null;

   public Notification(){
      LOG.trace("Notification()");
   }
   
   public void execute(WorkItem workItem){
      LOG.trace("execute(WorkItem)");
      
   }

   public void cleanUp(WorkItem workItem){
      LOG.trace("cleanUp(WorkItem)");
      // Assigned here because execute does not fetch it, and both message builders log through it.
      mfgLog = (Logger) workItem.getProperty("mfgLogger");
      mfgLog.debug("Running The Notifier");
      mfgLog.debug("--------------------------------------------------------------------------------");
      // isFailed is evaluated once for the body and again for the subject; both read the same
      // property, so they agree.
      String msg = isFailed(workItem) ? getFailureMsg(workItem) : getSuccessMsg(workItem);
      String server = getServer(workItem);
      int port = getPort(workItem);
      String fromAddresses = getFromAddresses(workItem);
      String toAddresses = getToAddresses(workItem);
      String userId = getUserId(workItem);
      String passwd = getPassword(workItem);
      WorkItemConstants.EncryptionType type = getEncryption(workItem);
      String subject = isFailed(workItem) ? getFailureSubject(workItem) : getSuccessSubject(workItem);
      // From address, user id and password may be empty; only the server and the recipients are
      // needed to send.
      if(isEmpty(server) || isEmpty(toAddresses)){
         String errMsg = "No Email Server or To Address Configured, Will not send notification: " + subject;
         mfgLog.warn(errMsg);
         LOG.warn(errMsg);
         return;
      }
      if(listener == null){
         EmailUtilities.sendEmail(server, port, fromAddresses, toAddresses, userId, passwd, type, msg, subject);
      }
      else{
         EmailUtilities.sendEmail(server, port, fromAddresses, toAddresses, userId, passwd, type, msg, subject, listener);
      }         
   }
   /**
    * Open to this package and to subclasses, to receive delivery events from the mail transport.
    */
   protected void setListener(TransportListener listener){
      this.listener = listener;  
   }
   
   /**
    * Returns true only when thrownException holds an exception other than an
    * EarlyTerminationException.
    */
   private boolean isFailed(WorkItem workItem){
      LOG.trace("tableIsNull(WorkItem workItem)");
      boolean retc = true;
      if(workItem.getProperty("thrownException") == null 
         || workItem.getProperty("thrownException") instanceof EarlyTerminationException)retc = false;
      
      return retc;
   }
   
   /**
    * The start time comes from the currentDate property and the end time is the moment the message
    * is built; a missing currentDate makes startDate.toString throw NullPointerException.
    */
   private String getSuccessMsg(WorkItem workItem){
      mfgLog.debug("Sending a successful notification");
      Date endDate = new Date();
      Date startDate = (Date) workItem.getProperty("currentDate");
      StringBuffer sb = new StringBuffer();      
      sb.append("Most honorable user,");   
      sb.append(newline);
      sb.append(newline);
      sb.append("DataConnect for ");
      sb.append(workItem.getString("manufacturerId"));
      sb.append(" has successfully completed its tasks.");
      sb.append(newline);
      sb.append(newline);
      sb.append("Start Time: ");
      sb.append(startDate.toString());
      sb.append(newline);
      sb.append("End Time: ");
      sb.append(endDate.toString());
      sb.append(newline);
      sb.append(newline);
      sb.append(newline);
      sb.append(newline);
      sb.append("Kindest regards,");
      sb.append(newline);
      sb.append("DataConnect");
      return sb.toString();   
   }
   private String getSuccessSubject(WorkItem workItem){
      return workItem.getString("manufacturerId") + " DataConnect Success";
   }
   
   /**
    * Gives the failed run's time window twice, along with the recorded exception's message. It is
    * only called when isFailed found a non-null exception, so e is set here.
    */
   private String getFailureMsg(WorkItem workItem){
      mfgLog.debug("Sending a failure notification");
      Date endDate = new Date();
      Date startDate = (Date) workItem.getProperty("currentDate");
      Exception e = (Exception) workItem.getProperty("thrownException");
      StringBuffer sb = new StringBuffer();    
      sb.append("Most honorable user,");
      sb.append(newline);
      sb.append(newline);
      sb.append("DataConnect for ");
      sb.append(workItem.getString("manufacturerId"));
      sb.append(" has failed.");
      sb.append(newline);
      sb.append("DataConnect attempted to process data from ");
      // Appending a Date uses its toString, the same text as the explicit calls further down.
      sb.append(startDate);
      sb.append(" to ");
      sb.append(endDate);
      sb.append(newline);
      sb.append("Error Encountered: ");
      sb.append(e.getMessage());
      sb.append(newline);
      sb.append("Please see the Manufacturers log tab for more details");
      sb.append(newline);
      sb.append(newline);
      sb.append("Please take the appropriate corrective action. Note that data still needs to be processed from ");
      sb.append(startDate.toString());
      sb.append(" to ");
      sb.append(endDate.toString());
      sb.append(newline);
      sb.append(newline);
      sb.append(newline);
      sb.append("Kindest regards,");
      sb.append(newline);
      sb.append("DataConnect");
      return sb.toString();   
   }
   
   private String getFailureSubject(WorkItem workItem){
      return workItem.getString("manufacturerId") + " Dataconnect Failure";
   }

   private String getServer(WorkItem workItem){
      return workItem.getString("dataconnect.alerts.email.server", DEFAULT_VALUE);
   }
   
   private int getPort(WorkItem workItem){
      // Read without a default, unlike the string settings.
      return workItem.getInteger("dataconnect.alerts.email.server.port");
   }
   
   private String getFromAddresses(WorkItem workItem){
      return workItem.getString("dataconnect.alerts.email.from.address", DEFAULT_VALUE);
   }
   
   private String getToAddresses(WorkItem workItem){
      return workItem.getString("dataconnect.alerts.email.to.addresses", DEFAULT_VALUE);
   }
   
   private String getUserId(WorkItem workItem){
      return workItem.getString("dataconnect.alerts.email.server.user.id", DEFAULT_VALUE);
   }
   
   private String getPassword(WorkItem workItem){
      return workItem.getString("dataconnect.alerts.email.server.password", DEFAULT_VALUE);
   }
   
   /**
    * valueOf needs the setting to match an EncryptionType constant name exactly, including case;
    * any other text throws IllegalArgumentException.
    */
   private WorkItemConstants.EncryptionType getEncryption(WorkItem workItem){
      // Without the setting the mail goes unencrypted, as with the None of the default settings
      return WorkItemConstants.EncryptionType.valueOf(workItem.getString("dataconnect.alerts.email.encryption", WorkItemConstants.EncryptionType.None.name()));
   }
   
   /**
    * Keeps the last TransportEvent from any of the three callbacks. waitForEvent polls every 500
    * milliseconds until one arrives, ignores interrupts and returns the event's type.
    */
   private class EmailListener implements TransportListener{
      private TransportEvent event = null;
      public int waitForEvent(){
         while(event ==null){
         try{
            Thread.sleep(500);
         }
         catch(InterruptedException ie){
         }
         }
         return event.getType();
      }
      public void messageDelivered(TransportEvent e){
         event = e;
      }

      public void messageNotDelivered(TransportEvent e){
         event = e;
      }

      public void messagePartiallyDelivered(TransportEvent e){
         event = e;
      }
      
   }

   /**
    * Only null and "" count as empty; text made only of whitespace counts as set.
    */
   private boolean isEmpty(String value){
      boolean retc = false;
      if(value == null || value.equals(""))retc = true;
      return retc;
   }

}
