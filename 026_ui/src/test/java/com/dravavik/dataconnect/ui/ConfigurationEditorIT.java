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
import com.dravavik.dataconnect.rule.Rule;
import com.dravavik.dataconnect.scheduler.DataConnectScheduler;

import java.awt.Container;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

   private static Container editor;

   @BeforeAll
   static void start() throws Exception {
      MainWindow window = UiDriver.start();
      settings = UiDriver.inst.resolve(ID).resolve(ID + ".properties");
      Files.writeString(settings, "# old settings\ndataconnect.general.description=old\n");
      editor = onEdt(() -> {
         window.updateTreeNode(ID, true);
         return (Container) find(window, JSplitPane.class, s -> true).getRightComponent();
      });
   }

   @Test
   void editsAreSavedByFileSaveAndTheEngineRereadsTheSchedule() throws Exception {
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
         find(editor, JComboBox.class, c -> c.getItemAt(0) == Frequency.Daily).setSelectedItem(Frequency.Weekly);
         List<JSpinner> time = findAll(editor, JSpinner.class, s -> true);
         time.get(0).setValue(14);
         time.get(1).setValue(30);
         find(editor, JComboBox.class, c -> c.getItemCount() == 7).setSelectedIndex(1);
         return null;
      });
      click(find(editor, JButton.class, b -> b.getText().equals(text("com.dravavik.dataconnect.config.rules.add"))));
      TransformRuleEditor rule = showing(TransformRuleEditor.class, d -> true);
      onEdt(() -> {
         find(rule, JTextField.class, f -> f.getColumns() == 20).setText("Rule A");
         for (JButton add : findAll(rule, JButton.class, b -> b.getText().equals("Add"))) {
            add.doClick();
         }
         return null;
      });
      click(find(rule, JButton.class, b -> b.getText().equals("Save")));
      await(() -> !rule.isShowing());
      List<String> scheduler = TestInstallation.captureLog(Logger.getLogger(DataConnectScheduler.class));

      choose("com.dravavik.dataconnect.mainmenu.file.save");

      String restarted = "FATAL The manufacturer '" + ID + "' is NOT licensed - unable to schedule";
      await(() -> scheduler.contains(restarted));
      ConfigurationManager cfg = ConfigurationManager.getInstance();
      WorkItem saved = cfg.retrieveManufacturerWorkItem(ID);
      assertEquals("GS-42", saved.getString("GS_NUMBER"));
      assertEquals("Excel", saved.getString("dataconnect.extract.type"));
      Field branch = saved.getMappedFields().get(0);
      assertEquals("Branch ID", branch.getName());
      assertEquals(2, branch.getPosition());
      assertTrue(saved.getTransformRules().stream().map(Rule::getName).anyMatch("Rule A"::equals));
      assertEquals("old", saved.getString("dataconnect.general.description"));
      assertFalse(Files.readString(settings, StandardCharsets.ISO_8859_1).startsWith("#"));
      assertTrue(Files.readString(settings.resolveSibling(ID + ".properties.backup")).startsWith("# old settings"));
      assertTrue(ConfigurationManager.loadPropertiesFile(UiDriver.inst.resolve("config/Schedule.properties").toFile())
            .containsValue("0 30 14 ? * 2"));
   }

   @Test
   void statusShowsRunTimesAndTheLogAndRunNowGoesThroughTheEngine() throws Exception {
      List<String> controller = TestInstallation.captureLog(Logger.getLogger(Controller.class));
      JButton runNow = find(editor, JButton.class, b -> b.getText().equals(text("com.dravavik.dataconnect.config.status.runnow")));
      JLabel lastRun = find(editor, JLabel.class, l -> "lastRun".equals(l.getName()));

      click(runNow);

      await(() -> controller.contains("FATAL The manufacturer '" + ID + "' is NOT licensed - unable to execute."));
      await(() -> !lastRun.getText().isEmpty());
      Path log = UiDriver.inst.resolve(ID).resolve("logs").resolve("dataconnect-history.log");
      Files.createDirectories(log.getParent());
      // "\u00fc" takes two bytes in UTF-8, so the file then holds more bytes than characters
      byte[] history = ("12-17-2026 10:00:00  history of " + ID + " \u00fcber\n").getBytes(Charset.defaultCharset());
      Files.write(log, history);
      JTextArea view = find(editor, JTextArea.class, t -> true);
      await(() -> view.getText().equals(new String(history, Charset.defaultCharset())));

      SocketInterface.getInstance().stop();
      try {
         click(runNow);
         answer(pane(text("com.dravavik.dataconnect.config.runnow.error")), JOptionPane.OK_OPTION);
      }
      finally {
         SocketInterface.getInstance().start();
      }
   }
}
