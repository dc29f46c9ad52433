/*
 * Integration tests of the headless engine, which TestInstallation.start launches once on a shared
 * installation copy. Each test drives the engine through its socket commands or through the
 * ConfigurationManager instance, then checks files in the installation and log lines captured from
 * the Controller and scheduler loggers. Every test acts on the same running engine and directory,
 * so each one writes the files it needs itself. Work that happens on the engine's own threads is
 * awaited by polling the captured log.
 */
package com.dravavik.dataconnect;

import static com.dravavik.dataconnect.TestInstallation.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.controller.Controller;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.scheduler.DataConnectScheduler;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EngineIT {
   /**
    * The installation directory, set once in start and shared by every test of the class.
    */
   private static Path inst;

   /**
    * The same ConfigurationManager instance that the engine reads its plug-ins, schedules and
    * settings from.
    */
   private static ConfigurationManager cfg = ConfigurationManager.getInstance();

   @BeforeAll
   static void start() throws Exception {
      inst = TestInstallation.start();
   }

   @Test
   void startRegistersEveryManufacturerPlugin() {
      Set<String> expected = Set.of("APC_APJ_POS", "APC_EMEA_POS", "APC_GCN_INV", "APC_GCN_POS", "APC_INVENTORY",
            "APC_INV_STD", "APC_LAM_POS", "APC_NAM_POS", "HP_CANADA", "HP_EMEA", "HP_LAR_INV", "HP_LAR_POS", "HP_US",
            "HP_US_OEM", "HSM_INV", "HSM_POS", "INFOPRINT_INV", "INFOPRINT_POS_2", "INFOPRINT_POS_3", "LEX_INS",
            "TE_INV", "TE_POS");
      // The ids are compared as sets, so the order of getManufacturerIds does not matter. The
      // expected set holds 22 ids.
      assertEquals(expected, new HashSet<String>(cfg.getManufacturerIds()));
   }

   @Test
   void socketAnswersEachCommandAndKillLeavesTheHeadlessEngineRunning() throws Exception {
      // Each request opens its own connection and reads one answer line.
      assertEquals("1.0.0", request("getversion"));
      assertEquals("run manufacturerId | getversion | restartscheduler | getcommands|kill", request("getcommands"));
      assertEquals("Unknown Request", request("status"));
      // The engine answers after kill, which shows that kill does not end the headless engine.
      assertEquals("OK", request("kill"));
      assertEquals("1.0.0", request("getversion"));
   }

   @Test
   void runOfAnUnlicensedManufacturerIsRefusedAndWritesNoReport() throws Exception {
      // The appender is attached before the request, so the refusal logged by the engine's thread
      // cannot be missed.
      List<String> log = TestInstallation.captureLog(Logger.getLogger(Controller.class));
      Path input = inst.resolve("TE_POS/reports/new/TE_POS_dataconnect.txt");
      Files.createDirectories(input.getParent());
      // An input file is placed where a run of this plug-in would read it. If any operation ran,
      // the file would be consumed.
      Files.writeString(input, "a,b,c\n");

      // OK only acknowledges the command, because the run happens on the engine's side; the test
      // then waits on the log.
      assertEquals("OK", request("run TE_POS"));

      awaitLine(log, "FATAL The manufacturer 'TE_POS' is NOT licensed - unable to execute.");
      // The untouched input and the missing reports/tmp directory show that no operation started.
      assertTrue(Files.exists(input));
      assertFalse(Files.exists(inst.resolve("TE_POS/reports/tmp")));
   }

   @Test
   void restartedSchedulerRereadsSchedulesAndSchedulesNoUnlicensedDisabledOrCronlessEntry() throws Exception {
      // Three schedules are written: an enabled entry of an unlicensed plug-in, a disabled entry
      // with a cron expression, and an enabled entry whose cron expression is empty.
      Files.writeString(inst.resolve("config/Schedule.properties"), String.join("\n",
            "# schedules",
            "dataconnect.schedules.0.name=TE_POS",
            "dataconnect.schedules.0.cronExpression=0 30 1 ? * *",
            "dataconnect.schedules.0.enabled=true",
            "dataconnect.schedules.1.name=TE_INV",
            "dataconnect.schedules.1.cronExpression=0 15 2 ? * 3",
            "dataconnect.schedules.1.enabled=false",
            "dataconnect.schedules.2.name=LEX_INS",
            "dataconnect.schedules.2.cronExpression=",
            "dataconnect.schedules.2.enabled=true", ""));
      List<String> log = TestInstallation.captureLog(Logger.getLogger(DataConnectScheduler.class));

      assertEquals("OK", request("restartscheduler"));

      awaitLine(log, "FATAL The manufacturer 'TE_POS' is NOT licensed - unable to schedule");
      // TE_INV's cron expression now comes from the new file, so the restart reloaded the
      // schedules, including the disabled entry it does not schedule.
      assertEquals("0 15 2 ? * 3", cfg.getSchedule("TE_INV").getCronExpression());
      // A synchronized list must be locked by hand while it is streamed, because the appender may
      // add messages concurrently.
      synchronized (log) {
         assertFalse(log.stream().anyMatch(l -> l.contains("TE_INV") || l.contains("LEX_INS")), log.toString());
      }
   }

   @Test
   void settingsAreReadPlainOrEncryptedAndAnOlderVersionTakesTheDefaultPartnerKeys() throws Exception {
      // The plug-in's default settings are the starting point; in them partner.dump.directory is
      // "archive".
      String id = "APC_INV_STD";
      File file = inst.resolve(id + "/" + id + ".properties").toFile();
      Files.createDirectories(file.toPath().getParent());
      Properties settings = new Properties();
      settings.putAll(cfg.retrieveManufacturerWorkItem(id).getProperties());
      assertEquals("archive", settings.getProperty("partner.dump.directory"));

      settings.setProperty("dataconnect.general.description", "plain");
      // store writes plain Properties text whose first line is a "#" comment.
      store(settings, file);
      WorkItem item = cfg.retrieveManufacturerWorkItem(id);
      assertEquals("plain", item.getString("dataconnect.general.description"));

      item.setProperty("dataconnect.general.description", "encrypted");
      cfg.saveManufacturerWorkItem(id, item);
      // After saveManufacturerWorkItem the file no longer begins with a "#" comment, unlike the
      // plain form. ISO-8859-1 maps every byte to a character, so reading non-text content cannot
      // fail.
      assertFalse(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("#"));
      assertTrue(new File(file.getPath() + ".backup").exists());
      assertEquals("encrypted", cfg.retrieveManufacturerWorkItem(id).getString("dataconnect.general.description"));

      // Version "0" marks the file as older. On retrieval the partner keys fall back to the
      // defaults: the dump directory returns to "archive" and the retired key is dropped. The
      // other keys, such as the description, keep their value, and the version becomes "1".
      settings.setProperty(ConfigurationManager.CONFIGURATION_VERSION_KEY, "0");
      settings.setProperty("partner.dump.directory", "old");
      settings.setProperty("partner.retired.key", "x");
      store(settings, file);
      item = cfg.retrieveManufacturerWorkItem(id);
      assertEquals("archive", item.getString("partner.dump.directory"));
      assertNull(item.getString("partner.retired.key"));
      assertEquals("plain", item.getString("dataconnect.general.description"));
      assertEquals("1", item.getString(ConfigurationManager.CONFIGURATION_VERSION_KEY));
   }

   private static void store(Properties properties, File file) throws Exception {
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
         // The header comment makes the stored file begin with "#", which the encrypted-save check
         // tells apart.
         properties.store(out, "plain settings");
      }
   }

   private static void awaitLine(List<String> log, String line) throws InterruptedException {
      // Polls up to 100 times at 100 ms, so about ten seconds, before asserting. The failure
      // message is the whole captured log.
      for (int i = 0; i < 100 && !log.contains(line); i++) {
         Thread.sleep(100);
      }
      assertTrue(log.contains(line), log.toString());
   }
}
