/*
 * Runs manufacturer plug-in chains through ChainRun on the shared installation and checks the
 * report each one files under reports/transformed. The helpers derive everything from a plug-in's
 * own field definitions. columns maps field i to input column i. value gives each field a
 * predictable input. line builds an input row or the expected report row. header builds the
 * expected first report line. With these, one parameterized test covers the 22 plug-ins. The other
 * tests vary the extract source (delimited file, Excel workbook, database over JDBC), the settings
 * and the input, checking archiving, early termination, dates under daylight saving time, state
 * codes, required fields, error messages and run times.
 */
package com.dravavik.dataconnect.controller;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.TestInstallation;
import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.DateUtilities;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ManufacturerRunIT {
   /**
    * The date every Date field takes, at midnight in the default zone. Calendar months count from
    * zero, so month index 2 is the third month.
    */
   static final Date DAY = new GregorianCalendar(2024, 2, 15).getTime();

   /**
    * The plug-ins whose reports separate values with tabs; all others use commas. header and line
    * read this set.
    */
   private static final Set<String> TAB_DELIMITED = Set.of("APC_APJ_POS", "APC_EMEA_POS", "APC_GCN_INV",
         "APC_GCN_POS", "APC_INVENTORY", "APC_INV_STD", "APC_LAM_POS", "APC_NAM_POS", "INFOPRINT_INV",
         "INFOPRINT_POS_2", "INFOPRINT_POS_3");

   private static Path inst;

   @BeforeAll
   static void start() throws Exception {
      inst = TestInstallation.start();
   }

   @ParameterizedTest
   @ValueSource(strings = { "APC_APJ_POS", "APC_EMEA_POS", "APC_GCN_INV", "APC_GCN_POS", "APC_INVENTORY",
         "APC_INV_STD", "APC_LAM_POS", "APC_NAM_POS", "HP_CANADA", "HP_EMEA", "HP_LAR_INV", "HP_LAR_POS", "HP_US",
         "HP_US_OEM", "HSM_INV", "HSM_POS", "INFOPRINT_INV", "INFOPRINT_POS_2", "INFOPRINT_POS_3", "LEX_INS",
         "TE_INV", "TE_POS" })
   void eachPluginWritesTheInputInItsColumnsToItsReport(String id) throws Exception {
      // One comma-delimited input row. The report must be the header plus the same row in report
      // form.
      WorkItem run = run(id, s -> s.setMappedFields(columns(id)), line(id, false));

      assertNull(run.getProperty("thrownException"));
      assertEquals(List.of(header(id), line(id, true)), report(id));
   }

   @Test
   void fileExtractReadsItsSettingsGeneratesUnmappedFieldsArchivesTheSourceAndEndsEarlyOnNoRows() throws Exception {
      String id = "TE_INV";
      Path input = inst.resolve(id + "/reports/new/" + id + "_dataconnect.txt");
      // Six fields mapped to input columns 0 to 5 in this order. The plug-in's other fields stay
      // unmapped and are generated empty in the report.
      String[] mapped = { "Inventory Date", "Country", "Quantity available to sell", "Quantity on hand",
            "Part Number", "Distributor Name (Partner)_ID" };
      Consumer<WorkItem> settings = s -> {
         List<Field> fields = new ArrayList<Field>();
         for (String name : mapped) {
            Field f = ConfigurationManager.getInstance().getFields(id).stream()
                  .filter(d -> d.getName().equals(name)).findFirst().get();
            // Type and format come from the plug-in's definition. Required is false, so the
            // unmapped fields cannot fail the run.
            fields.add(new Field(fields.size(), name, f.getType(), f.getFormat(), false));
         }
         s.setMappedFields(fields);
         // The text qualifier "'" keeps 'P;1' as one value despite the ";" delimiter. ISO-8859-1
         // reads the Ö. One header line and one footer line are skipped.
         s.setProperty("dataconnect.extract.delimiter", ";");
         s.setProperty("dataConnect.extract.text.qualifier", "'");
         s.setProperty("dataConnect.extract.encoding", "ISO-8859-1");
         s.setProperty("dataConnect.extract.num.headers", "1");
         s.setProperty("dataConnect.extract.num.footers", "1");
      };
      Files.createDirectories(input.getParent());
      byte[] source = "date;country\n03/15/2024;'Österreich';6;5;'P;1';D\ntotal;1\n".getBytes(ISO_8859_1);
      Files.write(input, source);

      // No lines are passed, so run keeps the input written above instead of replacing it.
      WorkItem run = run(id, settings);

      assertNull(run.getProperty("thrownException"));
      // The mapped values land in the plug-in's field order. Unmapped strings become "" and the
      // unmapped number is empty. The quantities 5 and 6 become 5.0 and 6.0.
      assertEquals(List.of(header(id),
            "\"D\",\"P;1\",\"\",5.0,6.0,\"\",\"\",,\"Österreich\",03/15/2024,\"\",\"\",\"\",\"\",\"\",\"\",\"\""),
            report(id));
      assertFalse(Files.exists(input));
      // The consumed input is archived under the id, an underscore, the run's currentDate as
      // MMddyyyyHHmmss and .txt, with its bytes unchanged.
      Path archive = inst.resolve(id + "/archive/" + id + "_"
            + new SimpleDateFormat("MMddyyyyHHmmss").format(run.getProperty("currentDate")) + ".txt");
      assertEquals(new String(source, ISO_8859_1), Files.readString(archive, ISO_8859_1));

      // Only a header and a footer leave zero data rows. The run ends with
      // EarlyTerminationException and files no report.
      WorkItem empty = run(id, settings, "date;country", "total;1");
      assertTrue(empty.getProperty("thrownException") instanceof EarlyTerminationException);
      assertEquals(List.of(), filed(id));
   }

   @Test
   void excelExtractReadsEverySheetBetweenItsHeadersAndFooters() throws Exception {
      String id = "HSM_INV";
      Path input = inst.resolve(id + "/reports/new/" + id + "_dataconnect.xls");
      Files.createDirectories(input.getParent());
      WritableWorkbook book = Workbook.createWorkbook(input.toFile());
      // Two sheets, each with a header in row 0, the data in row 1 and a footer in row 2. Both
      // data rows must reach the report.
      for (int i = 0; i < 2; i++) {
         WritableSheet sheet = book.createSheet("sheet" + i, i);
         sheet.addCell(new Label(0, 0, "header"));
         for (Field f : columns(id)) {
            // Excel holds a date as its wall clock, so DAY is written as 2024-03-15 00:00 GMT
            int c = f.getPosition();
            // Numbers are written as numeric cells holding position plus one, dates as date cells
            // and strings as labels. The extract must therefore read typed cells to match value().
            sheet.addCell(f.getType() == Field.FieldType.Number ? new jxl.write.Number(c, 1, c + 1)
                  : f.getType() == Field.FieldType.Date ? new DateTime(c, 1, new Date(1710460800000L))
                  : new Label(c, 1, value(f)));
         }
         sheet.addCell(new Label(0, 2, "footer"));
      }
      book.write();
      book.close();

      WorkItem run = run(id, s -> {
         s.setMappedFields(columns(id));
         // Each sheet skips one header row and one footer row, which leaves two identical data
         // rows.
         s.setProperty("dataconnect.extract.type", "Excel");
         s.setProperty("dataConnect.extract.excel.num.headers", "1");
         s.setProperty("dataConnect.extract.excel.num.footers", "1");
      });

      assertNull(run.getProperty("thrownException"));
      assertEquals(List.of(header(id), line(id, true), line(id, true)), report(id));
      // The workbook is consumed like a text input.
      assertFalse(Files.exists(input));
   }

   @Test
   void excelDateOfASummerEveningKeepsItsDayInAZoneWithDaylightSavingTime() throws Exception {
      String id = "HSM_INV";
      Path input = inst.resolve(id + "/reports/new/" + id + "_dataconnect.xls");
      Files.createDirectories(input.getParent());
      WritableWorkbook book = Workbook.createWorkbook(input.toFile());
      WritableSheet sheet = book.createSheet("sheet", 0);
      // A single sheet with its data in row 0 and no header or footer settings.
      for (Field f : columns(id)) {
         // Excel's wall clock 2024-07-15 23:30
         int c = f.getPosition();
         sheet.addCell(f.getType() == Field.FieldType.Number ? new jxl.write.Number(c, 0, c + 1)
               : f.getType() == Field.FieldType.Date ? new DateTime(c, 0, new Date(1721086200000L))
               : new Label(c, 0, value(f)));
      }
      book.write();
      book.close();
      TimeZone zone = TimeZone.getDefault();
      // The default zone changes JVM-wide to one with daylight saving time, and the finally block
      // restores it for the other tests.
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
      try {
         WorkItem run = run(id, s -> {
            s.setMappedFields(columns(id));
            s.setProperty("dataconnect.extract.type", "Excel");
         });

         assertNull(run.getProperty("thrownException"));
         // The Reporting Date must keep the calendar day of the cell's wall clock, which is late
         // in the evening, rather than move to the next day.
         assertEquals(List.of(header(id), line(id, true, "Reporting Date", "20240715")), report(id));
      }
      finally {
         TimeZone.setDefault(zone);
      }
   }

   @Test
   void aReportWhosePartnerIdentifierHasDotsIsFiledUnderItsWholeName() throws Exception {
      String id = "INFOPRINT_INV";
      WorkItem run = run(id, s -> {
         s.setMappedFields(columns(id));
         // A partner identifier containing a dot. The filed name must begin with the whole
         // identifier, not a part cut off at the dot.
         s.setProperty("PARTNER_IDENTIFIER", "K.1");
      }, line(id, false));

      assertNull(run.getProperty("thrownException"));
      List<Path> reports = filed(id);
      assertEquals(1, reports.size(), reports.toString());
      assertTrue(reports.get(0).getFileName().toString().matches("K\\.1_\\d{8}_\\d{6}_notSent\\.csv"),
            reports.toString());
   }

   @Test
   void databaseExtractLoadsTheDriverFromLibExtAndReadsTheQueryOnAServerPortAbove999() throws Exception {
      String id = "APC_INV_STD";
      Path jar = Paths.get(System.getProperty("h2.jar"));
      // The driver is not on the test class path, so the run can only find it in the
      // installation's lib/ext.
      assertThrows(ClassNotFoundException.class, () -> Class.forName("org.h2.Driver"));
      Files.createDirectories(inst.resolve("lib/ext"));
      Files.copy(jar, inst.resolve("lib/ext/h2.jar"), REPLACE_EXISTING);
      int port;
      // Port 0 lets the system pick a free port. The socket is closed at once so that H2 can bind
      // the port.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      // H2 gets its own class loader with the platform loader as parent, so org.h2 classes stay
      // invisible to the test's class path.
      try (URLClassLoader h2 = new URLClassLoader(new URL[] { jar.toUri().toURL() },
            ClassLoader.getPlatformClassLoader())) {
         Class<?> server = h2.loadClass("org.h2.tools.Server");
         // H2's classes are not visible at compile time, so the server is created, started and
         // stopped by reflection.
         Object tcp = server.getMethod("createTcpServer", String[].class).invoke(null,
               (Object) new String[] { "-tcpPort", Integer.toString(port) });
         server.getMethod("start").invoke(tcp);
         Properties user = new Properties();
         user.setProperty("user", "sa");
         user.setProperty("password", "");
         Driver driver = (Driver) h2.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
         // While this connection stays open, the named in-memory database lives on, and the run
         // reaches it through the TCP server.
         try (Connection db = driver.connect("jdbc:h2:mem:sales", user)) {
            List<Field> fields = columns(id);
            // One VARCHAR column named c plus the position for each field, in position order.
            db.createStatement().execute("CREATE TABLE sales(" + fields.stream().map(f -> "c" + f.getPosition()
                  + " VARCHAR").collect(Collectors.joining(",")) + ")");
            PreparedStatement insert = db.prepareStatement(
                  "INSERT INTO sales VALUES (" + "?,".repeat(fields.size() - 1) + "?)");
            for (Field f : fields) {
               // JDBC parameter indexes start at 1, so field position p fills parameter p + 1.
               insert.setString(f.getPosition() + 1, value(f));
            }
            insert.executeUpdate();

            WorkItem run = run(id, s -> {
               s.setMappedFields(fields);
               s.setProperty("dataconnect.extract.type", "Database");
               s.setProperty("dataconnect.extract.database.driver", "org.h2.Driver");
               // The template's {0}, {1} and {2} take the server, the port and the database name.
               s.setProperty("dataconnect.extract.database.url.template", "jdbc:h2:tcp://{0}:{1}/mem:{2}");
               s.setProperty("dataconnect.extract.database.server", "localhost");
               s.setProperty("dataconnect.extract.database.port", Integer.toString(port));
               s.setProperty("dataconnect.extract.database.name", "sales");
               s.setProperty("dataconnect.extract.database.user.id", "sa");
               s.setProperty("dataconnect.extract.database.password", "");
               s.setProperty("dataconnect.extract.database.sql", "SELECT * FROM sales");
            });

            assertNull(run.getProperty("thrownException"));
            assertEquals(List.of(header(id), line(id, true)), report(id));
         }
         finally {
            server.getMethod("stop").invoke(tcp);
         }
      }
   }

   @Test
   void stateNamesOfHpChainsBecomeTheirCodesAndRowsAreSortedByOutlet() throws Exception {
      String id = "HP_US";
      String ship = "END_CUSTOMER_SHIP_TO_STATE";
      String bill = "BILL_TO_STATE_PROVINCE";
      // Two rows with outlets Z and A, and state names given with spaces, in lower case or as
      // codes.
      WorkItem run = run(id, s -> s.setMappedFields(columns(id)),
            line(id, false, "SELL_FROM_ID", "Z", ship, " new york ", bill, "Ontario"),
            line(id, false, "SELL_FROM_ID", "A", ship, "TX", bill, "texas"));

      assertNull(run.getProperty("thrownException"));
      // The rows come out sorted by SELL_FROM_ID. " new york " becomes NY and "texas" becomes TX.
      // "Ontario" stays a name, in upper case.
      assertEquals(List.of(header(id),
            line(id, true, "SELL_FROM_ID", "A", ship, "TX", bill, "TX"),
            line(id, true, "SELL_FROM_ID", "Z", ship, "NY", bill, "ONTARIO")),
            report(id));
   }

   @Test
   void anEmptyRequiredFieldFailsTheRunAndTheHistoryLogNamesItsRow() throws Exception {
      String id = "LEX_INS";
      List<Field> fields = columns(id);
      // Bill to City is removed from the mapping, so this required field gets no input. The other
      // fields keep the positions columns gave them.
      fields.removeIf(f -> f.getName().equals("Bill to City"));
      WorkItem run = run(id, s -> s.setMappedFields(fields), line(id, false), line(id, false));

      assertEquals("One or more Required Fields are not populated.",
            ((Exception) run.getProperty("thrownException")).getMessage());
      // The failed run files no report.
      assertEquals(List.of(), filed(id));
      String log = Files.readString(inst.resolve(id + "/logs/dataconnect-history.log"));
      // The history log names the field once for each row, counting rows from 1.
      assertTrue(log.contains("Bill to City in row 1 must be populated."), log);
      assertTrue(log.contains("Bill to City in row 2 must be populated."), log);
   }

   @Test
   void anInputThatDoesNotFitTheMappingFailsTheRunNamingItsFieldAndRow() throws Exception {
      String id = "HSM_POS";
      // The second row's Quantity holds "x". The conversion error names the field and row 2.
      String error = ((Exception) run(id, s -> s.setMappedFields(columns(id)), line(id, false),
            line(id, false, "Quantity", "x")).getProperty("thrownException")).getMessage();
      assertTrue(error.startsWith("Unable to convert \"x\" to a Number for field: \"Quantity\" for row: 2 in"), error);

      // A two-value row cannot fill the mapping. The message names a position past the row's end
      // and the row's field count.
      error = ((Exception) run(id, s -> s.setMappedFields(columns(id)), "a,b").getProperty("thrownException"))
            .getMessage();
      assertTrue(error.matches("Attempting to get field '.*' at position 3 from Data Record with only 2 fields.*"),
            error);

      // No mapping is given, and the saved settings were deleted first, so the run fails on the
      // empty mapping.
      error = ((Exception) run(id, s -> {
      }, line(id, false)).getProperty("thrownException")).getMessage();
      assertEquals("There are no fields mapped for manufacturer '" + id + "'", error);
   }

   @Test
   void aSuccessfulRunRecordsItsTimeAndItsStepsAndAFailedRunKeepsTheLastSuccess() throws Exception {
      String id = "INFOPRINT_INV";
      // runTime.properties holds lastSuccessfulRun as epoch milliseconds.
      Path times = inst.resolve(id + "/runTime.properties");
      long before = System.currentTimeMillis();
      run(id, s -> s.setMappedFields(columns(id)), line(id, false));
      String success = load(times).getProperty("lastSuccessfulRun");
      assertTrue(Long.parseLong(success) >= before && Long.parseLong(success) <= System.currentTimeMillis());

      // The 5 ms pause makes any new save carry a different time, so an unchanged value proves
      // that no save happened.
      Thread.sleep(5);
      // No lines are passed, and the first run consumed its input, so reading the input fails.
      WorkItem failed = run(id, s -> s.setMappedFields(columns(id)));
      String error = ((Exception) failed.getProperty("thrownException")).getMessage();
      assertTrue(error.startsWith("Cannot read File " + inst.resolve(id + "/reports/new/" + id + "_dataconnect.txt")),
            error);
      // ChainRun saves run times only on success or early termination, so the failure keeps the
      // earlier time.
      assertEquals(success, load(times).getProperty("lastSuccessfulRun"));
      String log = Files.readString(inst.resolve(id + "/logs/dataconnect-history.log"));
      assertTrue(log.contains("Generating File For upload"), log);
      assertTrue(log.contains(error), log);
   }

   /** The plug-in's fields mapped in its own order, input column i holding field i. */
   static List<Field> columns(String id) {
      List<Field> fields = new ArrayList<Field>();
      for (Field f : ConfigurationManager.getInstance().getFields(id)) {
         // Positions 0 to n-1 follow the plug-in's own order. Name, type, format and required come
         // from its definition.
         fields.add(new Field(fields.size(), f.getName(), f.getType(), f.getFormat(), f.isRequired()));
      }
      return fields;
   }

   /** The input value of a field: "V" and its position, its position plus one or DAY in its format. */
   static String value(Field f) {
      switch (f.getType()) {
         case Number:
            // For example, a Number at position 3 gets "4" and a String at position 3 gets "V3".
            return Integer.toString(f.getPosition() + 1);
         case Date:
            return DateUtilities.getDateString(DAY, f.getFormat());
         default:
            return "V" + f.getPosition();
      }
   }

   /** The report's header: the plug-in's field names joined by its delimiter. */
   static String header(String id) {
      List<String> names = new ArrayList<String>();
      columns(id).forEach(f -> names.add(f.getName()));
      return String.join(TAB_DELIMITED.contains(id) ? "\t" : ",", names);
   }

   /**
    * A row of all the plug-in's fields, each holding its value() unless given in pairs (name, value):
    * as input (comma delimited) or as its report writes it (quoted strings, numbers as doubles).
    */
   static String line(String id, boolean report, String... pairs) {
      List<String> values = new ArrayList<String>();
      for (Field f : columns(id)) {
         String v = value(f);
         for (int i = 0; i < pairs.length; i += 2) {
            // Every pair is checked, so when a name repeats the last pair wins.
            v = pairs[i].equals(f.getName()) ? pairs[i + 1] : v;
         }
         if (report && f.getType() == Field.FieldType.String) {
            v = '"' + v + '"';
         }
         else if (report && f.getType() == Field.FieldType.Number) {
            // An input of "4" is written as "4.0" in the report.
            v = Double.toString(Double.parseDouble(v));
         }
         values.add(v);
      }
      // Input rows always use commas. Report rows use the plug-in's delimiter.
      return String.join(report && TAB_DELIMITED.contains(id) ? "\t" : ",", values);
   }

   /**
    * Writes the input lines if any, saves the settings (the defaults, every prompted value "K", then
    * the given ones) and runs the chain.
    */
   static WorkItem run(String id, Consumer<WorkItem> settings, String... lines) throws Exception {
      Path dir = TestInstallation.start().resolve(id);
      Files.createDirectories(dir.resolve("reports/new"));
      // The saved settings are deleted, so each run starts from the plug-in's defaults.
      Files.deleteIfExists(dir.resolve(id + ".properties"));
      // Input is written only when lines are given, which lets a test supply its own file.
      if (lines.length > 0) {
         Files.write(dir.resolve("reports/new/" + id + "_dataconnect.txt"), List.of(lines));
      }
      // Earlier reports are deleted, so report and filed see only this run's output.
      if (Files.isDirectory(dir.resolve("reports/transformed"))) {
         try (Stream<Path> files = Files.list(dir.resolve("reports/transformed"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
               Files.delete(p);
            }
         }
      }
      return ChainRun.run(id, s -> {
         for (PromptedValue v : ConfigurationManager.getInstance().getPromptedValues(id)) {
            // Every prompted value becomes "K" before the test's own settings, which may override
            // it. The filed report's name then begins with K_.
            s.setProperty(v.getName(), "K");
         }
         settings.accept(s);
      });
   }

   /** The lines of the one report filed under reports/transformed as not sent. */
   static List<String> report(String id) throws Exception {
      List<Path> reports = filed(id);
      assertEquals(1, reports.size(), reports.toString());
      // The name is K, eight digits, six digits and _notSent.csv, joined by underscores.
      assertTrue(reports.get(0).getFileName().toString().matches("K_\\d{8}_\\d{6}_notSent\\.csv"),
            reports.toString());
      return Files.readAllLines(reports.get(0));
   }

   /** The files under reports/transformed. */
   static List<Path> filed(String id) throws Exception {
      Path dir = TestInstallation.start().resolve(id + "/reports/transformed");
      // A missing directory gives an empty list instead of an exception.
      try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
         return files.collect(Collectors.toList());
      }
   }

   private static Properties load(Path file) throws Exception {
      Properties properties = new Properties();
      try (InputStream in = Files.newInputStream(file)) {
         properties.load(in);
      }
      return properties;
   }
}
