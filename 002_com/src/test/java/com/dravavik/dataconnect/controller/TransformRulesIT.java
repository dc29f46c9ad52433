/*
 * Runs HSM_INV through ManufacturerRunIT's run() with transform rules written as
 * dataconnect.rules.N.* settings, then compares the produced report or the recorded exception.
 * rule() and put() turn a compact array form into those keys: the first element is a label that
 * gets the P prefix, and later elements become numbered values. line() builds rows from
 * field/value pairs; input rows pass false and expected rows pass true, and header() and report()
 * give the expected header and the actual output. The installation is started once for all tests.
 */
package com.dravavik.dataconnect.controller;

import static com.dravavik.dataconnect.controller.ManufacturerRunIT.columns;
import static com.dravavik.dataconnect.controller.ManufacturerRunIT.header;
import static com.dravavik.dataconnect.controller.ManufacturerRunIT.line;
import static com.dravavik.dataconnect.controller.ManufacturerRunIT.report;
import static com.dravavik.dataconnect.controller.ManufacturerRunIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.TestInstallation;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transform rules stored as dataconnect.rules.N.* settings, run on HSM_INV, whose fields are
 * Distributor ID, Part Number, Distributor Part Number, Product Description, Reporting Date
 * (YYYYMMDD), On-Order Quantity, Quantity in Transit, Committed Quantity, Quantity on Hand and
 * Location ID.
 */
class TransformRulesIT {
   private static final String ID = "HSM_INV";

   /**
    * Prepended to every condition, comparator and action label.
    */
   private static final String P = "com.dravavik.dataconnect.";

   @BeforeAll
   static void start() throws Exception {
      TestInstallation.start();
   }

   @Test
   void eachBuiltInConditionComparatorAndActionChangesTheRowsItMatches() throws Exception {
      WorkItem run = run(ID, s -> {
         s.setMappedFields(columns(ID));
         // The datefilter comparison uses this date; the row dated 20231231 falls before it and is
         // missing from the expected output.
         s.setProperty("dataconnect.schedule.extract.from.date", "01/01/24");
         // The row with Part Number "Drop" is deleted by an equals on "drop", so this comparison
         // ignores case.
         rule(s, 0, a("action.delete"), a("condition.if", "comparator.equals", "Part Number", "drop"));
         rule(s, 1, a("action.delete"), a("condition.if", "comparator.datefilter", "Reporting Date"));
         // The row with -4 comes out with 4.
         rule(s, 2, a("action.absolutevalue", "On-Order Quantity"),
               a("condition.if", "comparator.lessthan", "On-Order Quantity", "0"));
         // Only the L1 row fails the startswith test on "v" and gets Distributor ID X; the other
         // rows' Location IDs pass it.
         rule(s, 3, a("action.replace", "Distributor ID", "X"),
               a("condition.ifnot", "comparator.startswith", "Location ID", "v"));
         // Both conditions must hold: "part old" becomes "part new", while "keep old" matches
         // keep.* and stays.
         rule(s, 4, a("action.substitutetext", "o(l)d", "new", "Product Description"),
               a("condition.if", "comparator.endswith", "Product Description", "OLD"),
               a("condition.ifnot", "comparator.matches", "Product Description", "keep.*"));
         // The label is used as written; the row with 500 in transit exceeds 100, so its Location
         // ID and Distributor ID trade values (V0 and V9 in the expected row).
         rule(s, 5, a("action.swap", "Location ID", "Distributor ID"),
               a("condition.if", "comparitor.greaterthan", "Quantity in Transit", "100"));
         // Every surviving row expects Committed Quantity 7, so the default Reporting Date passes
         // all four comparisons together with always.
         rule(s, 6, a("action.replace", "Committed Quantity", "7"), a("condition.always"),
               a("condition.if", "comparator.contains", "Reporting Date", "0315"),
               a("condition.if", "comparator.endswith", "Reporting Date", "15"),
               a("condition.if", "comparator.startswith", "Reporting Date", "2024031"),
               a("condition.if", "comparator.matches", "Reporting Date", "\\d{6}15"));
         // Splits on the regex \| and emits one row per part: A|B with quantity 2 becomes rows for
         // Part Number A and B with quantity 1 each, in place of the original.
         rule(s, 7, a("action.package", "Distributor Part Number", "\\|", "Part Number", "Quantity on Hand"),
               a("condition.if", "comparator.contains", "Distributor Part Number", "|"));
      }, line(ID, false, "Part Number", "Drop"),
            line(ID, false, "Reporting Date", "20231231"),
            line(ID, false, "On-Order Quantity", "-4"),
            line(ID, false, "Distributor Part Number", "A|B", "Quantity on Hand", "2"),
            line(ID, false, "Location ID", "L1"),
            line(ID, false, "Product Description", "part old"),
            line(ID, false, "Product Description", "keep old"),
            line(ID, false, "Quantity in Transit", "500"));

      assertNull(run.getProperty("thrownException"));
      // Rows keep their input order minus the deleted ones, with the packaged row expanded where
      // it stood.
      assertEquals(List.of(header(ID),
            line(ID, true, "Committed Quantity", "7", "On-Order Quantity", "4"),
            line(ID, true, "Committed Quantity", "7", "Distributor Part Number", "A|B", "Part Number", "A",
                  "Quantity on Hand", "1"),
            line(ID, true, "Committed Quantity", "7", "Distributor Part Number", "A|B", "Part Number", "B",
                  "Quantity on Hand", "1"),
            line(ID, true, "Committed Quantity", "7", "Location ID", "L1", "Distributor ID", "X"),
            line(ID, true, "Committed Quantity", "7", "Product Description", "part new"),
            line(ID, true, "Committed Quantity", "7", "Product Description", "keep old"),
            line(ID, true, "Committed Quantity", "7", "Quantity in Transit", "500", "Location ID", "V0",
                  "Distributor ID", "V9")),
            report(ID));
   }

   @Test
   void anInvalidOrFailingRuleFailsTheRunAndRulesThatDeleteEveryRowEndItEarly() throws Exception {
      WorkItem invalid = run(ID, s -> {
         s.setMappedFields(columns(ID));
         // An empty field name makes the rule invalid; the message names the rule by its stored
         // name r0 and sits two causes down.
         rule(s, 0, a("action.delete"), a("condition.if", "comparator.equals", "", "x"));
      }, line(ID, false));
      assertEquals("Invalid Rule - 'r0' for manufacturer - " + ID,
            ((Exception) invalid.getProperty("thrownException")).getCause().getCause().getMessage());

      WorkItem mismatch = run(ID, s -> {
         s.setMappedFields(columns(ID));
         // The quoted "A,B,C" splits into three parts against a quantity of 2, so the run fails
         // and the message names row 1.
         rule(s, 0, a("action.package", "Distributor Part Number", ",", "Part Number", "Quantity on Hand"),
               a("condition.always"));
      }, line(ID, false, "Distributor Part Number", "\"A,B,C\"", "Quantity on Hand", "2"));
      assertEquals("The number of part numbers in the field Distributor Part Number is not equal to the value in "
            + "the quantity field Quantity on Hand on row 1 of the input data.\n",
            ((Exception) mismatch.getProperty("thrownException")).getMessage());

      WorkItem none = run(ID, s -> {
         s.setMappedFields(columns(ID));
         // Deleting every row leaves nothing to report, and the run ends with
         // EarlyTerminationException.
         rule(s, 0, a("action.delete"), a("condition.always"));
      }, line(ID, false), line(ID, false));
      assertTrue(none.getProperty("thrownException") instanceof EarlyTerminationException);
   }

   /** A condition, comparator or action: its label (after the common prefix) and its values. */
   private static String[] a(String... labelAndValues) {
      // Element 0 is the label and the rest are its values; rule() reads conditions as label,
      // comparator label, then values.
      return labelAndValues;
   }

   /**
    * Stores enabled rule n with one action and its conditions, each condition with its comparator's
    * label and values, as the rule editor does.
    */
   private static void rule(WorkItem s, int n, String[] action, String[]... conditions) {
      // For example, rule 2 here yields .name=r2, .enabled=true,
      // .actions.0.name=P+action.absolutevalue, .actions.0.value.0=On-Order Quantity,
      // .conditions.0.name=P+condition.if, .conditions.0.comparators.name=P+comparator.lessthan,
      // and .comparators.value.0 and .value.1 holding On-Order Quantity and 0.
      String key = "dataconnect.rules." + n;
      s.setProperty(key + ".name", "r" + n);
      s.setProperty(key + ".enabled", "true");
      put(s, key + ".actions.0", action, 0);
      for (int i = 0; i < conditions.length; i++) {
         s.setProperty(key + ".conditions." + i + ".name", P + conditions[i][0]);
         // A condition given with only its label, such as condition.always, gets just its name key
         // and no comparator.
         if (conditions[i].length > 1) {
            put(s, key + ".conditions." + i + ".comparators", conditions[i], 1);
         }
      }
   }

   /**
    * Writes spec[from] as the prefixed name and every later element as value.0, value.1 and so on,
    * counting from the element after the name.
    */
   private static void put(WorkItem s, String key, String[] spec, int from) {
      s.setProperty(key + ".name", P + spec[from]);
      for (int i = from + 1; i < spec.length; i++) {
         s.setProperty(key + ".value." + (i - from - 1), spec[i]);
      }
   }
}
