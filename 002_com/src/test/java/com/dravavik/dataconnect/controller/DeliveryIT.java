/*
 * Tests the delivery steps of one plug-in's chain, run through ChainRun against an Apache MINA
 * SSHD SFTP server and a GreenMail mail server; both servers are started once for the class. The
 * transfer mode names the upload directory: Test uploads under test/ and the plug-in id,
 * Production under production/. The mail encryption setting and port choose between plain SMTP and
 * SMTPS. Each test writes an input file and runs the chain, then checks the uploads, the report
 * filed locally with a _success or _failed suffix, the remembered host keys and the received
 * mails. Per-test state is reset before each test because the servers and the installation are
 * shared.
 */
package com.dravavik.dataconnect.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.crypto.AesCipher;
import com.dravavik.dataconnect.TestInstallation;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.WorkItem;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jcraft.jsch.EncryptedKnownHosts;
import com.jcraft.jsch.JSch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Delivery of a run: the SFTP upload of InfoNowTransporter against Apache MINA SSHD on
 * localhost:22 and the notification mail of Notification against GreenMail on localhost.
 */
class DeliveryIT {
   /**
    * The single plug-in whose chain every test runs.
    */
   private static final String ID = "INFOPRINT_INV";

   /**
    * The identity stored in the server's Identity file. A run whose identity setting or server
    * file differs is refused.
    */
   private static final String IDENTITY = "InfoNow SFTP";

   /**
    * Four input columns, mapped in order and all required, so an empty value in any of them fails
    * the run.
    */
   private static final List<Field> MAPPED = Arrays.asList(
         new Field(0, "PARTNER_IDENTIFIER", Field.FieldType.String, null, true),
         new Field(1, "DATE_OF_INVENTORY_REPORT", Field.FieldType.Date, "MM/DD/YYYY", true),
         new Field(2, "ITEM_NUMBER", Field.FieldType.String, null, true),
         new Field(3, "QUANTITY_ON_HAND", Field.FieldType.Number, null, true));

   private static Path inst;

   private static Path sftpRoot;

   private static SshServer sftp;

   private static GreenMail smtp;

   @BeforeAll
   static void start() throws Exception {
      // GreenMail's SMTPS certificate is its own: the JVM's default SSL sockets trust it
      Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
      inst = TestInstallation.start();
      // The SFTP root lies inside the installation copy, which is deleted when the JVM ends.
      sftpRoot = Files.createTempDirectory(inst, "sftp");
      // The Identity file holds the identity plus a newline, encrypted with the same AesCipher
      // used to check the uploads.
      Files.write(sftpRoot.resolve("Identity"), new AesCipher().getEncryptCipher().doFinal((IDENTITY + "\n").getBytes()));
      sftp = SshServer.setUpDefaultServer();
      sftp.setHost("localhost");
      // The run's settings give the server only a host name, so the server listens on the standard
      // SSH port.
      sftp.setPort(22);
      KeyPairGenerator ecdsa = KeyPairGenerator.getInstance("EC");
      ecdsa.initialize(256);
      // A new EC host key is generated in every JVM, so remembered host keys never carry over
      // between test runs.
      sftp.setKeyPairProvider(KeyPairProvider.wrap(ecdsa.generateKeyPair()));
      // Only the user and password that run() puts into the settings can log in.
      sftp.setPasswordAuthenticator((user, pass, session) -> "dc".equals(user) && "sftp-secret".equals(pass));
      sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
      // The virtual file system makes the SFTP root the server's root, so uploaded paths appear
      // under it.
      sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
      sftp.start();
      // ServerSetupTest's SMTP and SMTPS listen on ports 3025 and 3465, the ports that run()
      // passes for the plain or TSL cases and for the SSL case.
      smtp = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS });
      // The mail login matches the alert user and password that run() sets.
      smtp.setUser("alerts@example.com", "alerts", "mail-secret");
      smtp.start();
   }

   @AfterAll
   static void stop() throws Exception {
      sftp.stop(true);
      smtp.stop();
   }

   @BeforeEach
   void forgetHostKeysMailsAndFiledReports() throws Exception {
      Files.deleteIfExists(inst.resolve("config/knownHosts"));
      smtp.purgeEmailFromAllMailboxes();
      Path filed = inst.resolve(ID + "/reports/transformed");
      for (Path report : Files.isDirectory(filed) ? list(filed) : List.<Path>of()) {
         Files.delete(report);
      }
   }

   @Test
   void successfulRunUploadsTheEncryptedReportFilesItSuccessAndMailsEveryAddressWithTsl() throws Exception {
      // GreenMail 1.6 offers no STARTTLS, so TSL is seen here as smtp with its host, port and login
      WorkItem run = run("P1,12/17/2026,ITEM-1,5\nP1,12/17/2026,ITEM-2,7\n", "Test", IDENTITY, "TSL", 3025);

      assertNull(run.getProperty("thrownException"));
      // Test mode uploads under test/ and the plug-in id, and exactly one file arrives there.
      List<Path> uploaded = list(sftpRoot.resolve("test").resolve(ID));
      assertEquals(1, uploaded.size());
      String name = uploaded.get(0).getFileName().toString();
      // The uploaded name with ".csv" replaced by "_success.csv" names the local copy filed after
      // a successful upload.
      Path report = inst.resolve(ID + "/reports/transformed/" + name.replace(".csv", "_success.csv"));
      assertTrue(Files.readString(report).contains("\"P1\"\t"), Files.readString(report));
      // The upload decrypts to exactly the filed report, so what is sent is the encrypted report.
      assertArrayEquals(Files.readAllBytes(report),
            new AesCipher().getDecryptCipher().doFinal(Files.readAllBytes(uploaded.get(0))));
      // A successful connection leaves one remembered host key.
      assertEquals(1, knownHostKeys());

      // Waits up to five seconds for two received messages. Each message names both addresses of
      // the to list as recipients.
      assertTrue(smtp.waitForIncomingEmail(5000, 2));
      for (MimeMessage mail : smtp.getReceivedMessages()) {
         assertEquals(ID + " DataConnect Success", mail.getSubject());
         assertEquals("[a@example.com, b@example.com]", Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
      }
      assertEquals(2, smtp.getReceivedMessages().length);
   }

   @Test
   void wrongIdentityFailsTheRunFilesTheReportFailedAndForgetsTheHostKey() throws Exception {
      WorkItem run = run("P1,12/17/2026,ITEM-1,5\n", "Production", "Another server", "TSL", 3025);

      assertEquals("SFTP Server does not validate as an InfoNow SFTP Server",
            ((Exception) run.getProperty("thrownException")).getMessage());
      // No production directory appears, so the identity check fails before any upload.
      assertFalse(Files.exists(sftpRoot.resolve("production")));
      assertEquals(1, list(inst.resolve(ID + "/reports/transformed")).stream()
            .filter(p -> p.toString().endsWith("_failed.csv")).count());
      // The host key of a server that failed validation is not kept.
      assertEquals(0, knownHostKeys());
   }

   @Test
   void aServerWithoutTheIdentityFileFailsTheRunAndIsForgottenToo() throws Exception {
      Path identity = sftpRoot.resolve("Identity");
      byte[] kept = Files.readAllBytes(identity);
      // The Identity file is removed only for this test. The finally block restores its bytes
      // because the server is shared with the other tests.
      Files.delete(identity);
      try {
         WorkItem run = run("P1,12/17/2026,ITEM-1,5\n", "Production", IDENTITY, "TSL", 3025);

         assertEquals("SFTP Server does not validate as an InfoNow SFTP Server",
               ((Exception) run.getProperty("thrownException")).getMessage());
         assertEquals(0, knownHostKeys());
      }
      finally {
         Files.write(identity, kept);
      }
   }

   @Test
   void anUploadThatFailsAfterConnectingStillClosesTheSftpSession() throws Exception {
      // A file where the mode's directory belongs, so the run cannot move into it
      Path blocked = Files.createFile(sftpRoot.resolve("production"));
      try {
         // The session count is taken before the run, because sessions from earlier tests may
         // still be open.
         int sessions = sftp.getActiveSessions().size();
         WorkItem run = run("P1,12/17/2026,ITEM-1,5\n", "Production", IDENTITY, "TSL", 3025);

         assertEquals("Could not move into the new Directory on SFTP Server",
               ((Exception) run.getProperty("thrownException")).getMessage());
         // Polls up to five seconds for the run's session to close, so that the count drops back
         // to its starting level.
         for (int i = 0; i < 50 && sftp.getActiveSessions().size() > sessions; i++) {
            Thread.sleep(100);
         }
         assertTrue(sftp.getActiveSessions().size() <= sessions, sftp.getActiveSessions().toString());
      }
      finally {
         Files.delete(blocked);
      }
   }

   @Test
   void withoutAnEncryptionSettingTheRunMailsOverPlainSmtp() throws Exception {
      // With the encryption key absent, mail goes over plain SMTP on port 3025.
      run("P1,12/17/2026,ITEM-1,5\n", "WriteOnly", IDENTITY, null, 3025);

      assertTrue(smtp.waitForIncomingEmail(5000, 2));
      assertEquals(ID + " DataConnect Success", smtp.getReceivedMessages()[0].getSubject());
   }

   @Test
   void failingRunMailsTheFailureWithItsErrorOverSsl() throws Exception {
      // The empty third value leaves the required ITEM_NUMBER unfilled. The failure mail goes over
      // SMTPS on port 3465.
      WorkItem run = run("P1,12/17/2026,,5\n", "WriteOnly", IDENTITY, "SSL", 3465);

      assertEquals("One or more Required Fields are not populated.",
            ((Exception) run.getProperty("thrownException")).getMessage());
      assertTrue(smtp.waitForIncomingEmail(5000, 2));
      MimeMessage mail = smtp.getReceivedMessages()[0];
      assertEquals(ID + " Dataconnect Failure", mail.getSubject());
      assertTrue(GreenMailUtil.getBody(mail).contains("Error Encountered: One or more Required Fields are not populated."),
            GreenMailUtil.getBody(mail));
   }

   /**
    * Writes the input file, then through ChainRun saves the mapping and all SFTP and alert
    * settings before the chain runs.
    */
   private static WorkItem run(String data, String mode, String identity, String encryption, int mailPort)
         throws Exception {
      Path input = inst.resolve(ID + "/reports/new/" + ID + "_dataconnect.txt");
      Files.createDirectories(input.getParent());
      Files.writeString(input, data);
      return ChainRun.run(ID, settings -> {
         settings.setMappedFields(MAPPED);
         settings.setProperty("PARTNER_IDENTIFIER", "P1");
         settings.setProperty("dataconnect.general.transferMode", mode);
         settings.setProperty("partner.dataconnect.infonow.sftp.server", "localhost");
         settings.setProperty("partner.dataconnect.infonow.sftp.user", "dc");
         settings.setProperty("partner.dataconnect.infonow.sftp.pass", "sftp-secret");
         settings.setProperty("partner.dataconnect.infonow.sftp.identity", identity);
         settings.setProperty("dataconnect.alerts.email.server", "localhost");
         settings.setProperty("dataconnect.alerts.email.server.port", Integer.toString(mailPort));
         settings.setProperty("dataconnect.alerts.email.from.address", "dataconnect@example.com");
         settings.setProperty("dataconnect.alerts.email.to.addresses", "a@example.com,b@example.com");
         settings.setProperty("dataconnect.alerts.email.server.user.id", "alerts");
         settings.setProperty("dataconnect.alerts.email.server.password", "mail-secret");
         if (encryption == null) {
            // The key is removed from the underlying Properties, so the saved settings hold no
            // encryption value at all.
            settings.getProperties().remove("dataconnect.alerts.email.encryption");
         }
         else {
            settings.setProperty("dataconnect.alerts.email.encryption", encryption);
         }
      });
   }

   private static int knownHostKeys() {
      // Reads the remembered host keys through EncryptedKnownHosts and counts them.
      return new EncryptedKnownHosts(new JSch(), inst.resolve("config/knownHosts").toString()).getHostKey().length;
   }

   private static List<Path> list(Path dir) throws Exception {
      // The directory stream is closed once its entries are collected.
      try (Stream<Path> files = Files.list(dir)) {
         return files.collect(Collectors.toList());
      }
   }
}
