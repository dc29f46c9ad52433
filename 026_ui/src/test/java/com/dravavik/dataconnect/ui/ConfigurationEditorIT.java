/*
 * Integration tests of the configuration editor for one manufacturer, sharing one started main
 * window. Before any test, the manufacturer's settings file is rewritten with a comment line and
 * an old description, and the manufacturer's editor is brought up as the right side of the split
 * pane. The first test edits fields, the schedule and a new transform rule, saves through the File
 * menu, and then checks the stored work item, the settings file, its backup and the schedule file.
 * Other tests check the rule editors' lists and parameter round trips, and the status tab's
 * run-now button, last-run label, history view and error message.
 */
package com.dravavik.dataconnect.ui;

import static com.dravavik.dataconnect.ui.UiDriver.answer;
import static com.dravavik.dataconnect.ui.UiDriver.await;
import static com.dravavik.dataconnect.ui.UiDriver.choose;
import static com.dravavik.dataconnect.ui.UiDriver.click;
import static com.dravavik.dataconnect.ui.UiDriver.find;
import static com.dravavik.dataconnect.ui.UiDriver.findAll;
import static com.dravavik.dataconnect.ui.UiDriver.onEdt;
import static com.dravavik.dataconnect.ui.UiDriver.pane;
import static com.dravavik.dataconnect.ui.UiDriver.showing;
import static com.dravavik.dataconnect.ui.UiDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.TestInstallation;
import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ScheduleDescription.Frequency;
import com.dravavik.dataconnect.controller.Controller;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.externalinterface.SocketInterface;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants.ExtractType;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.ActionFactory;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.ComparatorFactory;
import com.dravavik.dataconnect.rule.Condition;
import com.dravavik.dataconnect.rule.ConditionFactory;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.rule.Rule;
import com.dravavik.dataconnect.rule.actionimpls.RemoveAction;
import com.dravavik.dataconnect.rule.comparatorimpls.EqualsComparator;
import com.dravavik.dataconnect.scheduler.DataConnectScheduler;

import java.awt.Container;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ConfigurationEditor of TE_POS, reached behind the licence with MainWindow.updateTreeNode.
 */
class ConfigurationEditorIT {
   private static final String ID = "TE_POS";

   private static Path settings;

   /**
    * The right component of the main window's split pane after the manufacturer is opened; all
    * tests but the rule-editor ones search inside it.
    */
   private static Container editor;

   @BeforeAll
   static void start() throws Exception {
      MainWindow window = UiDriver.start();
      settings = UiDriver.inst.resolve(ID).resolve(ID + ".properties");
      // The leading comment and the old description are what later assertions use to tell the
      // rewritten file from its backup, and to show that an unedited key survives the save.
      Files.writeString(settings, "# old settings\ndataconnect.general.description=old\n");
      editor = onEdt(() -> {
         window.updateTreeNode(ID, true);
         // Read on the event thread right after updateTreeNode, so it is the panel that call
         // installed.
         return (Container) find(window, JSplitPane.class, s -> true).getRightComponent();
      });
   }

   @Test
   void editsAreSavedByFileSaveAndTheEngineRereadsTheSchedule() throws Exception {
      // All edits run in one event-thread task; the components are found by name, by column count
      // or by the first item of their model, not by position in the layout.
      onEdt(() -> {
         find(editor, JTextField.class, f -> "GS_NUMBER".equals(f.getName())).setText("GS-42");
         find(editor, JComboBox.class, c -> "dataconnect.extract.type".equals(c.getName())).setSelectedItem(ExtractType.Excel);
         JTable fields = find(editor, JTable.class, t -> true);
         for (int row = 0; row < fields.getRowCount(); row++) {
            if ("Branch ID".equals(fields.getValueAt(row, 0))) {
               fields.setValueAt("3", row, 1);
            }
         }
         find(editor, JCheckBox.class, c -> true).setSelected(true);
         // The frequency combo is the one whose first item is Daily; Weekly shows the day-of-week
         // combo, which has seven entries and is set below.
         find(editor, JComboBox.class, c -> c.getItemAt(0) == Frequency.Daily).setSelectedItem(Frequency.Weekly);
         List<JSpinner> time = findAll(editor, JSpinner.class, s -> true);
         time.get(0).setValue(14);
         time.get(1).setValue(30);
         // Index 1 of the seven-day combo; together with 14 and 30 in the spinners this yields the
         // "0 30 14 ? * 2" checked in the schedule file at the end.
         find(editor, JComboBox.class, c -> c.getItemCount() == 7).setSelectedIndex(1);
         return null;
      });
      click(find(editor, JButton.class, b -> b.getText().equals(text("com.dravavik.dataconnect.config.rules.add"))));
      TransformRuleEditor rule = showing(TransformRuleEditor.class, d -> true);
      onEdt(() -> {
         // The rule's name field is told apart from its other text fields by its 20 columns.
         find(rule, JTextField.class, f -> f.getColumns() == 20).setText("Rule A");
         // Clicks every button labelled Add in the rule dialog, so each part of the rule gets at
         // least one entry before it is saved.
         for (JButton add : findAll(rule, JButton.class, b -> b.getText().equals("Add"))) {
            add.doClick();
         }
         return null;
      });
      // Clicked outside onEdt, then the test waits for the dialog to hide before it saves the
      // whole configuration.
      click(find(rule, JButton.class, b -> b.getText().equals("Save")));
      await(() -> !rule.isShowing());
      // Started before the save so that the scheduler's message about rereading the schedule is
      // captured and not missed.
      List<String> scheduler = TestInstallation.captureLog(Logger.getLogger(DataConnectScheduler.class));

      choose("com.dravavik.dataconnect.mainmenu.file.save");

      // The manufacturer has no licence, so the scheduler's refusal message is the sign that it
      // reread the schedule after the save.
      String restarted = "FATAL The manufacturer '" + ID + "' is NOT licensed - unable to schedule";
      await(() -> scheduler.contains(restarted));
      ConfigurationManager cfg = ConfigurationManager.getInstance();
      WorkItem saved = cfg.retrieveManufacturerWorkItem(ID);
      assertEquals("GS-42", saved.getString("GS_NUMBER"));
      assertEquals("Excel", saved.getString("dataconnect.extract.type"));
      Field branch = saved.getMappedFields().get(0);
      assertEquals("Branch ID", branch.getName());
      // The 3 typed into the table's second column is stored as position 2.
      assertEquals(2, branch.getPosition());
      assertTrue(saved.getTransformRules().stream().map(Rule::getName).anyMatch("Rule A"::equals));
      // The description was never edited, so it must be carried over from the file written in
      // start().
      assertEquals("old", saved.getString("dataconnect.general.description"));
      // Read as ISO-8859-1, which maps every byte to a character, so the check cannot fail on the
      // file's encoding; the rewritten file no longer starts with the comment line.
      assertFalse(Files.readString(settings, StandardCharsets.ISO_8859_1).startsWith("#"));
      // The backup beside the settings file keeps the file exactly as start() wrote it.
      assertTrue(Files.readString(settings.resolveSibling(ID + ".properties.backup")).startsWith("# old settings"));
      // The schedule file is loaded from the installation's config directory and must hold the
      // time and day set in the editor.
      assertTrue(ConfigurationManager.loadPropertiesFile(UiDriver.inst.resolve("config/Schedule.properties").toFile())
            .containsValue("0 30 14 ? * 2"));
   }

   @Test
   void aRuleEntryThatCannotBeMadeIsDroppedAndEveryOtherBuildsWhatItsListShows() throws Exception {
      // Each key is registered below against the base type itself rather than an implementation,
      // so the editors cannot build an object for it.
      String[] broken = { "com.dravavik.dataconnect.action.broken", "com.dravavik.dataconnect.condition.broken",
            "com.dravavik.dataconnect.comparator.broken" };
      ActionFactory.registerAction(broken[0], Action.class);
      ConditionFactory.registerCondition(broken[1], Condition.class);
      ComparatorFactory.registerComparator(broken[2], Comparator.class);
      List<Field> fields = ConfigurationManager.getInstance().getFields(ID);
      onEdt(() -> {
         ActionEditor actions = new ActionEditor();
         actions.setFields(fields);
         ConditionEditor conditions = new ConditionEditor();
         conditions.setFields(fields);
         ComparatorEditor comparators = new ComparatorEditor();
         comparators.setFields(fields);
         listShowsWhatIsBuilt(actions, broken[0], () -> actions.getAction().getDisplayLabel());
         listShowsWhatIsBuilt(conditions, broken[1], () -> conditions.getCondition().getDisplayLabel());
         listShowsWhatIsBuilt(comparators, broken[2], () -> comparators.getComparator().getDisplayLabel());
         return null;
      });
   }

   /** Picks the broken entry, then checks that each entry left builds the one it names. */
   private static void listShowsWhatIsBuilt(Container editor, String broken, Supplier<String> built) throws Exception {
      JComboBox<?> list = find(editor, JComboBox.class, c -> true);
      // If the editor dropped the entry, a non-editable JComboBox ignores this selection of an
      // item it does not hold, and the loop below then sees only entries that build.
      list.setSelectedItem(broken);
      int count = list.getItemCount();
      for (int i = 0; i < count; i++) {
         list.setSelectedIndex(i);
         // Each remaining item must match the name EditorUtils.getName derives from the display
         // label of the object the editor builds for it; a list entry that builds a different
         // object fails here.
         assertEquals(list.getItemAt(i), EditorUtils.getName(built.get()));
      }
   }

   @Test
   void parametersAfterARowAndAChoiceOfConstantsAreShownAndReadBack() throws Exception {
      // Registers the two plug-in classes defined below, so the factories can build them by these
      // keys.
      ActionFactory.registerAction("rowfield", RowFieldAction.class);
      ComparatorFactory.registerComparator("delimiter", DelimiterComparator.class);
      List<Field> fields = ConfigurationManager.getInstance().getFields(ID);
      String second = fields.get(1).getName();
      onEdt(() -> {
         ActionEditor actions = new ActionEditor();
         actions.setFields(fields);
         Action action = ActionFactory.getAction("rowfield");
         // Row is at index 0 and the chosen field at index 1, the order RowFieldAction's general
         // description declares.
         action.setMetatdataDescriptions(List.of(new Metadata(0, ParameterType.Row),
               new Metadata(1, ParameterType.Field, second)));
         actions.setAction(action);
         // Reading the action back must keep the field chosen after the Row parameter.
         assertEquals(second, actions.getAction().getMetadataDescriptions().get(1).getValue());

         ComparatorEditor comparators = new ComparatorEditor();
         comparators.setFields(fields);
         // Given the same list again, the editor keeps it.
         comparators.setFields(fields);
         Comparator comparator = ComparatorFactory.getComparator("delimiter");
         comparator.setMetatdataDescriptions(List.of(new Metadata(0, ParameterType.Field, second),
               new Metadata(1, ParameterType.ConstrainedConstant, "\t")));
         comparators.setComparator(comparator);
         // Both the field and the constrained constant must come back unchanged after a second
         // setFields call.
         List<Metadata> read = comparators.getComparator().getMetadataDescriptions();
         assertEquals(second, read.get(0).getValue());
         assertEquals("\t", read.get(1).getValue());
         return null;
      });
   }

   /** A plug-in action whose Row parameter comes before its Field. */
   public static class RowFieldAction extends RemoveAction {
      public String getDisplayLabel() {
         return "rowfield";
      }

      public List<Metadata> getGeneralDescription() {
         // Index 0 is Row and index 1 is Field, the reverse of a field-first layout.
         return List.of(new Metadata(0, ParameterType.Row), new Metadata(1, ParameterType.Field));
      }
   }

   /** A plug-in comparator of a Field with a delimiter chosen by its name. */
   public static class DelimiterComparator extends EqualsComparator {
      public String getDisplayLabel() {
         return "delimiter";
      }

      public List<Metadata> getGeneralDescription() {
         // Copies the immutable Map.of result into a mutable HashMap of display names to delimiter
         // strings.
         HashMap<String, String> delimiters = new HashMap<String, String>(Map.of("Comma", ",", "Tab", "\t"));
         return List.of(new Metadata(0, ParameterType.Field), new Metadata(1, ParameterType.ConstrainedConstant, delimiters));
      }
   }

   @Test
   void statusShowsRunTimesAndTheLogAndRunNowGoesThroughTheEngine() throws Exception {
      // Captured before the click so the controller's refusal message is caught.
      List<String> controller = TestInstallation.captureLog(Logger.getLogger(Controller.class));
      JButton runNow = find(editor, JButton.class, b -> b.getText().equals(text("com.dravavik.dataconnect.config.status.runnow")));
      JLabel lastRun = find(editor, JLabel.class, l -> "lastRun".equals(l.getName()));

      // Run now reaches the controller, which refuses to execute for an unlicensed manufacturer
      // and logs that.
      click(runNow);

      await(() -> controller.contains("FATAL The manufacturer '" + ID + "' is NOT licensed - unable to execute."));
      // The last-run label is filled in even though the run was refused.
      await(() -> !lastRun.getText().isEmpty());
      Path log = UiDriver.inst.resolve(ID).resolve("logs").resolve("dataconnect-history.log");
      Files.createDirectories(log.getParent());
      // "\u00fc" takes two bytes in UTF-8, so the file then holds more bytes than characters
      byte[] history = ("12-17-2026 10:00:00  history of " + ID + " \u00fcber\n").getBytes(Charset.defaultCharset());
      Files.write(log, history);
      JTextArea view = find(editor, JTextArea.class, t -> true);
      // The history view must show the file's content decoded with the default charset, not cut
      // short by counting bytes as characters.
      await(() -> view.getText().equals(new String(history, Charset.defaultCharset())));

      // With the socket interface stopped, run now cannot reach the engine, and the editor must
      // show its run-now error pane.
      SocketInterface.getInstance().stop();
      try {
         click(runNow);
         answer(pane(text("com.dravavik.dataconnect.config.runnow.error")), JOptionPane.OK_OPTION);
      }
      finally {
         // Restarted in finally so later tests can still reach the engine even when the error pane
         // never appears.
         SocketInterface.getInstance().start();
      }
   }
}
