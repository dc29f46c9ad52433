/*
 * Runs each listed manufacturer chain end to end against a local PartnerPortal server and checks
 * how the report is delivered and filed. run() starts the test installation and copies the
 * manufacturer's settings. It starts the portal on those settings and points every partner.*.url
 * setting at the portal's port. It then writes an input file with the requested number of rows and
 * runs the chain through ChainRun with those URLs, the prompted credentials and a full field
 * mapping. The tests read the returned WorkItem's thrownException, and filed() derives where the
 * report was moved under reports/transformed. Each run replaces the portal field, and stop() shuts
 * that portal down after every test.
 */
package com.dravavik.dataconnect.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.TestInstallation;
import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.stubs.PartnerPortal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The HP chains deliver to the partner portal (its stand-in, on this machine) from their built
 * archives, each run behind the licence check as Controller runs it.
 */
class PartnerPortalIT {
   /**
    * Directory the portal writes accepted uploads into; the success test compares its copy byte
    * for byte with the filed report, and the wrong-password test expects it to stay empty.
    */
   @TempDir
   Path kept;

   private PartnerPortal portal;

   /**
    * Holds only the rewritten partner.*.url settings, which run() adds to the chain's settings.
    */
   private final Properties urls = new Properties();

   /* manufacturer id, key prefix, and the prompted values for the outlet, the portal user and password */
   static Stream<Arguments> plugins() {
      // Each entry is ordered as the test parameters: id, p, outlet, user, pwd.
      return Stream.of(Arguments.of("HP_CANADA", "HP_CAN", "CSRA_OUTLET_ID", "PARTNER_PORTAL_ID", "PARTNER_PORTAL_PWD"),
            Arguments.of("HP_LAR_INV", "HP_LAR_INV", "RESELLER_NUMBER", "LOGIN_ID", "PASSWORD"),
            Arguments.of("HP_LAR_POS", "HP_LAR_POS", "RESELLER_NUMBER", "LOGIN_ID", "PASSWORD"),
            Arguments.of("HP_US", "HP_US", "CSRA_OUTLET_ID", "PARTNER_PORTAL_ID", "PARTNER_PORTAL_PWD"),
            Arguments.of("HP_US_OEM", "HP_US_OEM", "CSRA_OUTLET_ID", "PARTNER_PORTAL_ID", "PARTNER_PORTAL_PWD"));
   }

   @ParameterizedTest
   @MethodSource("plugins")
   void reportIsUploadedAndFiledSuccess(String id, String p, String outlet, String user, String pwd) throws Exception {
      // The portal was started with user partner and password secret, so this run logs in.
      WorkItem item = run(id, p, 2, outlet, user, pwd, "secret");

      assertNull(item.getProperty("thrownException"));
      // The chain records the sent report's path under partner.<p>.csra.file.to.transport; the
      // copy filed as _success must equal what the portal kept.
      Path report = Paths.get(item.getString("partner." + p + ".csra.file.to.transport"));
      assertArrayEquals(Files.readAllBytes(filed(report, "_success")), Files.readAllBytes(kept.resolve(report.getFileName())));
   }

   @ParameterizedTest
   @MethodSource("plugins")
   void wrongPasswordFailsTheRunAndFilesTheReportFailed(String id, String p, String outlet, String user, String pwd)
         throws Exception {
      WorkItem item = run(id, p, 2, outlet, user, pwd, "wrong");

      Exception failure = (Exception) item.getProperty("thrownException");
      // The expected text is read from the manufacturer's own configuration, so the test follows
      // that setting rather than a fixed message.
      assertEquals(ConfigurationManager.getInstance().retrieveManufacturerWorkItem(id)
            .getString("partner." + p + ".login.request.failure.message"), failure.getMessage());
      assertTrue(Files.exists(filed(Paths.get(item.getString("partner." + p + ".csra.file.to.transport")), "_failed")));
      assertEquals(0, kept.toFile().list().length);
   }

   @ParameterizedTest
   @MethodSource("plugins")
   void uploadAnsweredWithoutRedirectIsJudgedOnItsOwnReply(String id, String p, String outlet, String user, String pwd)
         throws Exception {
      // The switch is static on PartnerPortal, so the finally block turns it off even when an
      // assertion fails, leaving later runs on the default reply.
      PartnerPortal.answerUploadsInPlace(true);
      try {
         WorkItem item = run(id, p, 2, outlet, user, pwd, "secret");

         assertNull(item.getProperty("thrownException"));
         assertTrue(Files.exists(filed(Paths.get(item.getString("partner." + p + ".csra.file.to.transport")), "_success")));
      }
      finally {
         PartnerPortal.answerUploadsInPlace(false);
      }
   }

   @ParameterizedTest
   @MethodSource("plugins")
   void emptyExtractSendsTheNoDataSubmission(String id, String p, String outlet, String user, String pwd) throws Exception {
      // With zero rows the input file is empty, the chain ends with EarlyTerminationException and
      // the portal records exactly one no-data report.
      WorkItem item = run(id, p, 0, outlet, user, pwd, "secret");

      assertInstanceOf(EarlyTerminationException.class, item.getProperty("thrownException"));
      assertEquals(1, portal.noDataReports().size());
   }

   @AfterEach
   void stop() {
      portal.stop();
   }

   /*
    * Starts the stand-in on the plug-in's settings, then runs the chain in Test mode with its URLs
    * pointed at the stand-in and every output field mapped, on an input of that many rows.
    */
   private WorkItem run(String id, String p, int rows, String outlet, String user, String pwd, String password)
         throws Exception {
      Path inst = TestInstallation.start();
      ConfigurationManager cfg = ConfigurationManager.getInstance();
      Properties settings = new Properties();
      settings.putAll(cfg.retrieveManufacturerWorkItem(id).getProperties());
      // Makes sure the login URL exists and has a host part, so the loop below rewrites it like
      // every other partner URL.
      settings.setProperty("partner." + p + ".login.request.url", "http://127.0.0.1/login");
      portal = new PartnerPortal(0, "partner", "secret", kept, settings);
      for (String key : settings.stringPropertyNames()) {
         if (key.startsWith("partner.") && key.endsWith(".url")) {
            urls.setProperty(key, settings.getProperty(key).replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + portal.port()));
         }
      }
      List<Field> fields = new ArrayList<Field>();
      for (Field field : cfg.getFields(id)) {
         // Renumbers the fields by position so field i maps to column i of the generated input,
         // keeping each field's type and format.
         fields.add(new Field(fields.size(), field.getName(), field.getType(), field.getFormat()));
      }
      // One value per field, comma joined: for Text, Number and Date fields this gives
      // "A,1,01/02/2020".
      String line = fields.stream().map(f -> f.getType() == Field.FieldType.Number ? "1"
            : f.getType() == Field.FieldType.Date ? "01/02/2020" : "A").collect(Collectors.joining(","));
      Path input = inst.resolve(id + "/reports/new/" + id + "_dataconnect.txt");
      Files.createDirectories(input.getParent());
      // Writes the line rows times; repeat(0) gives an empty file.
      Files.writeString(input, (line + "\n").repeat(rows));

      return ChainRun.run(id, s -> {
         s.addProperties(urls);
         s.setProperty("dataconnect.general.transferMode", "Test");
         s.setProperty(outlet, "OUTLET1");
         s.setProperty(user, "partner");
         s.setProperty(pwd, password);
         s.setMappedFields(fields);
      });
   }

   /* where DataTransporter files the report: reports/transformed/<name><status>.<ext> */
   private static Path filed(Path report, String status) {
      // For .../reports/<dir>/R.csv this gives .../reports/transformed/R_success.csv when status
      // is _success.
      String[] name = report.getFileName().toString().split("\\.");
      return report.getParent().resolveSibling("transformed").resolve(name[0] + status + "." + name[1]);
   }
}
