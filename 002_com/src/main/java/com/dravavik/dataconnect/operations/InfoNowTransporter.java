/*
 * Uploads the work item's transformed file to a partner SFTP server, and in cleanup moves the
 * local file into a sibling directory with the outcome added to its name. execute reads the
 * transfer mode and opens a session and SFTP channel through getConnection. It then changes into a
 * directory named after the mode and then a manufacturer directory, creating each if needed. It
 * streams the file through the shared AES encrypt cipher and closes the connection in a finally
 * block once connected. The session field and the shouldValidateServer flag are per-connection
 * instance state shared by getConnection, DCUserInfo.promptYesNo, validateServer and
 * closeConnection. cleanUp works out the status from the transfer mode and any recorded thrown
 * exception.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.crypto.AesCipher;
import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.FileUtilities;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.EncryptedKnownHosts;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.crypto.CipherInputStream;

import org.apache.log4j.Logger;

public class InfoNowTransporter implements Operation {

   private static final Logger  LOG      = Logger.getLogger(InfoNowTransporter.class);
   /**
    * Connect timeout of 2 * 60 * 1000 = 120000 milliseconds, that is two minutes, passed to
    * session.connect.
    */
   private final int TIMEOUT = 2 * 60 * 1000;
   /**
    * 7 * 64 = 448, which is octal 0700: read, write and execute for the owner only, applied to
    * directories this class creates on the server.
    */
   private static final int DIR_PERMS = 7 * 64;
   private Logger mfgLog = null;
   /**
    * Local directory that cleanUp moves files into; renameFile places it beside the file's parent
    * directory.
    */
   private static final String SENT_DIR = "transformed";
   private static final String  WRITE_ONLY_MODE = "WriteOnly";
   private static final String  TEST_MODE = "Test";
   private static final String  PRODUCTION_MODE = "Production";
   /**
    * Suffixes that renameFile inserts before the extension: NOT_SENT in write-only mode, SUCCESS
    * when no exception or only an EarlyTerminationException was recorded, FAILED otherwise.
    */
   private final String NOT_SENT = "_notSent";
   private final String SUCCESS = "_success";
   private final String FAILED = "_failed";
   /**
    * Set by getConnection and read by validateServer, for the host key, and by closeConnection.
    */
   private Session session = null;
   /**
    * Set to true by DCUserInfo.promptYesNo when JSch asks about an unknown or changed host key;
    * nothing here sets it back to false.
    */
   private boolean shouldValidateServer = false;
   /**
    * Relative to the installation directory from ConfigurationManager; getConnection creates the
    * file empty if it is absent.
    */
   private final String knownHostsFilePath = File.separator + "config" + File.separator+"knownHosts"; 

   /**
    * Static, so all instances share one AesCipher: its encrypt cipher wraps uploads and its
    * decrypt cipher reads the server's Identity file.
    */
   private static AesCipher cipher = new AesCipher();


   public void execute(WorkItem workItem){
      LOG.trace("execute(WorkItem workItem)");
      mfgLog = (Logger) workItem.getProperty("mfgLogger");
      mfgLog.debug("Uploading file to InfoNow");
      mfgLog.debug("--------------------------------------------------------------------------------");
      // Write-only mode returns before any connection is made; cleanUp still moves the file and
      // tags it _notSent.
      if(workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)){
         mfgLog.debug("Write File Only transfer mode, Will not attempt to transport the file to InfoNow");
         return;
      }
      // The mode, lowercased (Production becomes production), names the first remote directory,
      // which keeps the uploads of each mode apart.
      String transferDirectory = workItem.getString("dataconnect.general.transferMode").toLowerCase();
      String fileToPut = workItem.getString("infonow_file");
      ChannelSftp sftpChannel = null;
      // Called outside the try, so when connecting fails closeConnection is not reached.
      sftpChannel = getConnection(workItem);
      try{
         // Order matters: validateSFTPDirectory changes into each directory, so the manufacturer
         // directory is created inside the mode directory and the file lands in
         // mode/manufacturerId relative to the login directory.
         validateSFTPDirectory(sftpChannel, transferDirectory);
         validateSFTPDirectory(sftpChannel, workItem.getString("manufacturerId"));
         putFile(sftpChannel, fileToPut);
      }
      finally{
         closeConnection(sftpChannel);
      }
   }

   public void cleanUp(WorkItem workItem){
      LOG.trace("cleanUp(WorkItem workItem)");
      LOG.trace("cleanUp(WorkItem)");
      // mfgLog is only assigned in execute, so it is fetched here when cleanUp runs without a
      // prior execute on this instance.
      if(mfgLog == null)
         mfgLog = (Logger) workItem.getProperty("mfgLogger");
      String status = null;
      if(workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)){
         status = NOT_SENT;
      }
      else{
         // An EarlyTerminationException counts as success, the same rule Notification.isFailed
         // applies.
         if(workItem.getProperty("thrownException") == null 
            || workItem.getProperty("thrownException") instanceof EarlyTerminationException){
            status = SUCCESS;
         }
         else{
            status = FAILED;
         }
      }
      try{
         // Example with / as separator: /data/out/file.csv and _success give
         // /data/transformed/file_success.csv.
         String fileName = renameFile(workItem.getString("infonow_file"), status);
         // The target directory is everything before the last separator; it is created when
         // missing so that the move has somewhere to go.
         String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
         if(!FileUtilities.fileExists(dirName))
            FileUtilities.createDirectory(dirName);
         mfgLog.debug("Moving the file to be transported  to  : " + fileName);
         FileUtilities.moveFile(workItem.getString("infonow_file"), fileName);
      }
      catch(Exception e){
         String msg = "Problem Moving the Transformed file after transport: " + e.getMessage();
         LOG.error(msg);
         mfgLog.error(msg);
         throw new RuntimeException(msg, e);
      }
   }

   /**
    * Opens a password-authenticated SSH session on port 22 and an SFTP channel, storing the
    * session in the field for closeConnection. Host keys are kept in an encrypted known-hosts
    * repository. Under JSch's default host key checking, an unknown or changed key makes JSch call
    * DCUserInfo.promptYesNo, which accepts it and sets shouldValidateServer.
    */
   protected ChannelSftp getConnection(WorkItem workItem){
      String host = workItem.getString("partner.dataconnect.infonow.sftp.server");
      String user = workItem.getString("partner.dataconnect.infonow.sftp.user");
      String pass = workItem.getString("partner.dataconnect.infonow.sftp.pass");
      Channel channel = null;
      ChannelSftp retc = null;
      try{  
         Properties props = new Properties();
         props.setProperty("StrictHostKeyChecking", "ask");
         JSch jsch = new JSch();
         File knownHostsFile = new File(ConfigurationManager.getInstallationDir() + knownHostsFilePath);
         // Creates an empty known-hosts file on first run so the repository is given an existing
         // path.
         if(!knownHostsFile.exists()){
            knownHostsFile.createNewFile();
         }
         EncryptedKnownHosts encryptedKnownHosts = new EncryptedKnownHosts(jsch, knownHostsFile.getAbsolutePath());
         jsch.setHostKeyRepository(encryptedKnownHosts);
         // Kept so validateServer can remove the key that was just accepted if the server fails
         // validation.
         HostKeyRepository knownHosts = jsch.getHostKeyRepository();
         UserInfo userInfo = new DCUserInfo();
         session=jsch.getSession(user, host, 22);
         session.setUserInfo(userInfo);
         // The password is set directly; DCUserInfo returns null from getPassword and declines
         // prompts.
         session.setPassword(pass);
         session.connect(TIMEOUT);
         channel=session.openChannel("sftp");
         channel.connect();
         retc = (ChannelSftp) channel;
         // A new or changed host key was accepted, so check the server's identity file
         if(shouldValidateServer){
            // Compared against the first line of the server's decrypted Identity file.
            String id = workItem.getString("partner.dataconnect.infonow.sftp.identity");
            validateServer(knownHosts, retc, id);
         }
      } 
      catch(ChainOfCommandException cce){
         // Rethrown unchanged so the validation message is not replaced by the generic connect
         // error below.
         throw cce;
      }
      catch(Exception e){
         String msg = "Unable to connect to InfoNow SFTP.";
         LOG.error(msg, e);
         mfgLog.error(msg);
         throw new ChainOfCommandException(msg, e);
      }
      return retc;
   }
   
   /**
    * Downloads the file Identity from the current remote directory, decrypts it with the shared
    * AES cipher, and compares its first line with the configured identity. A mismatch or any error
    * removes this session's host key from the repository and ends in a ChainOfCommandException.
    */
   private void validateServer(HostKeyRepository knownHosts, ChannelSftp sftp, String id){
      LOG.trace("validateServer(HostKeyRepository knownHosts, ChannelSftp sftp)");
      BufferedReader br = null;
      try{
         
         InputStream fileIn = new CipherInputStream(sftp.get("Identity"), cipher.getDecryptCipher());
         br = new BufferedReader(new InputStreamReader(fileIn));
         // readLine returns null for an empty file; the equals calls below then throw
         // NullPointerException, which the catch treats as a failed validation.
         String serverId = br.readLine();
         mfgLog.error("JE: Validating server by comparing config of " + id + " to read in value of " + serverId + " and it returns " + serverId.equals(id));
         if(!serverId.equals(id)){
            String msg = "SFTP Server does not validate as an InfoNow SFTP Server";
            LOG.error(msg);
            mfgLog.error(msg);
            // Caught just below and rewrapped, so callers only ever see ChainOfCommandException
            // from this method.
            throw new RuntimeException(msg);
         }
           
      }
      catch(Exception e){
         // Any failure, a missing or unreadable identity file included, forgets the accepted host key
         knownHosts.remove(session.getHostKey().getHost(), session.getHostKey().getType());
         String msg = "SFTP Server does not validate as an InfoNow SFTP Server";
         mfgLog.error(msg);
         throw new ChainOfCommandException(msg, e);
      }
      finally{
         // br is still null when sftp.get or the cipher failed; the empty catch absorbs that as
         // well as any close error.
         try{br.close();}catch(Exception e){}
      }
   }
   
   /**
    * Streams the local file through the encrypt cipher, so the server receives ciphertext stored
    * under the local base name in the current remote directory.
    */
   private void putFile(ChannelSftp chan, String fileToPut){
      LOG.trace("putFile(ChannelSftp chan, String fileToPut)");
      InputStream fileIn = null;
      try{
         fileIn = new BufferedInputStream(new CipherInputStream(new FileInputStream(fileToPut), cipher.getEncryptCipher()));
         // Example: /data/out/file.csv is stored as file.csv; the +1 skips the separator, and with
         // no separator lastIndexOf gives -1, so the whole name is kept.
         String storeName = fileToPut.substring(fileToPut.lastIndexOf(System.getProperty("file.separator"))+1);
         chan.put(fileIn, storeName);
      }
      catch(Exception e){
         String msg = "Problems putting file: "+fileToPut+ " to SFTP Server";
         LOG.error(msg, e);
         mfgLog.error(msg);
         throw new ChainOfCommandException(msg, e);
      }
      finally{
         try{fileIn.close();}catch(Exception e){}
      }
   }

   // Builds the path of the file inside the sibling "transformed" directory, with the status appended to its name
   protected String renameFile(String fileName, String successStatus){
      LOG.trace("renameFile(String fileName, String successStatus)");
      String sep = File.separator;
      // String.split takes a regular expression, so a backslash separator must be escaped to match
      // one literal backslash.
      if(sep.equals("\\"))
         sep = "\\\\";       
      String filePathParts[] = fileName.split(sep);
      // The lookahead splits only at the last dot: archive.tar.gz gives archive.tar and gz. A name
      // with no dot yields one part, and reading fileNameParts[1] then throws
      // ArrayIndexOutOfBoundsException.
      String fileNameParts[] = filePathParts[filePathParts.length-1].split("\\.(?=[^.]*$)");
      StringBuffer newFileName = new StringBuffer();
      // Stops two short of the end, dropping the file name and its parent directory, which
      // SENT_DIR replaces: /a/out/f.csv splits to "", a, out, f.csv, keeps "" and a, and gives
      // /a/transformed/f_success.csv.
      for(int i = 0; i < filePathParts.length-2; i++){
         newFileName.append(filePathParts[i]);
         newFileName.append(File.separator);
      }
      newFileName.append(SENT_DIR);
      newFileName.append(File.separator);
      newFileName.append(fileNameParts[0]);
      newFileName.append(successStatus);
      newFileName.append(".");
      newFileName.append(fileNameParts[1]);
      return newFileName.toString();
   }
   
   /**
    * Makes storageDir the current remote directory, first creating it with DIR_PERMS when stat
    * fails; any SftpException from stat, not only a missing path, leads to the mkdir attempt.
    */
   protected void validateSFTPDirectory(ChannelSftp sftpChannel, String storageDir){
      try{
         sftpChannel.stat(storageDir);
      } 
      catch(SftpException sftpe){
         LOG.info("Storage Dirextory: "+ storageDir + " did not exist on server, creating it");
         try{
            sftpChannel.mkdir(storageDir);
            sftpChannel.chmod(DIR_PERMS, storageDir);
         }
         catch(Exception e){
            String msg = "Unable to Create Directory on the SFTP Server.";
            LOG.error(msg, e);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg, e);
         }        
      }
      try{
         // cd runs on both paths, so later relative paths resolve inside storageDir.
         sftpChannel.cd(storageDir);
      }
      catch(Exception e){
         String msg = "Could not move into the new Directory on SFTP Server";
         LOG.error(msg, e);
         mfgLog.error(msg);
         throw new ChainOfCommandException(msg, e);
      }
   }
   
   /**
    * Disconnects the channel and then the session held in the field; errors are logged as warnings
    * and not rethrown, so the finally in execute does not replace an upload exception.
    */
   protected void closeConnection(ChannelSftp sftpChannel){      
      try{
         sftpChannel.disconnect();
         session.disconnect();
      }
      catch(Exception e){
         e.printStackTrace();
         LOG.warn("Problem Closing SFTP Connection.", e);
      }
   }
   
   /**
    * An inner, non-static class, so promptYesNo can set the enclosing instance's
    * shouldValidateServer flag.
    */
   public class DCUserInfo implements UserInfo {

      public String getPassphrase(){
         return null;
      }

      public String getPassword(){
         return null;
      }

      public boolean promptPassword(String string){
         return false;
      }

      public boolean promptPassphrase(String string){
         return false;
      }

      // Accepts the host key and marks the server for identity validation
      public boolean promptYesNo(String string){
         LOG.warn("InfoNow Server kay has changed or did not exist");
         shouldValidateServer = true;
         // Returning true lets JSch go on connecting with the new key; the identity check then
         // runs in getConnection.
         return true;
      }

      public void showMessage(String string){
      }
   }
   
}
