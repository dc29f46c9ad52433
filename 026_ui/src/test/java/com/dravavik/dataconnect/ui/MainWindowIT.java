/*
 * Integration tests of the main window, started once through UiDriver and shared by every test.
 * The tests drive the window's menus with choose, wait for dialogs and option panes with showing
 * and pane, answer panes with answer, and then check files under the installation directory, the
 * manufacturer tree or UIManager state. Two tests run a local HttpServer on the port of the
 * configured update URL to act as the update site. One test calls Application.executeCommand
 * directly, without any window involved.
 */
package com.dravavik.dataconnect.ui;

import static com.dravavik.dataconnect.ui.UiDriver.answer;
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
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.stubs.UpdateSite;

import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowIT {
   private static MainWindow window;

   @BeforeAll
   static void start() throws Exception {
      window = UiDriver.start();
   }

   @Test
   void startShowsTheSplashThenTheTreeWithEveryManufacturerUnlicensed() throws Exception {
      // The first window opened must be the splash JWindow, and the main window must follow it;
      // OPENED is printed if the check fails.
      assertTrue(UiDriver.OPENED.get(0) instanceof JWindow, UiDriver.OPENED.toString());
      UiDriver.await(() -> UiDriver.OPENED.contains(window));
      assertEquals(text("com.dravavik.dataconnect.mainwindow.title"), window.getTitle());
      TreeModel tree = find(window, JTree.class, t -> true).getModel();
      Object root = tree.getRoot();
      assertEquals("Manufacturers", root.toString());
      assertEquals("Licensed", tree.getChild(root, 0).toString());
      assertEquals(0, tree.getChildCount(tree.getChild(root, 0)));
      Object unlicensed = tree.getChild(root, 1);
      assertEquals("Unlicensed", unlicensed.toString());
      // Every configured manufacturer starts under Unlicensed, and the tree expects 22 of them.
      assertEquals(22, tree.getChildCount(unlicensed));
      JSplitPane split = find(window, JSplitPane.class, s -> true);
      Container selected = (Container) onEdt(split::getRightComponent);
      String notLicensed = text("com.dravavik.dataconnect.notlicensed");
      assertFalse(findAll(selected, JLabel.class, l -> notLicensed.equals(l.getText())).isEmpty());
      // Start-up creates a reports/new directory for every configured manufacturer id.
      for (String id : ConfigurationManager.getInstance().getManufacturerIds()) {
         assertTrue(Files.isDirectory(UiDriver.inst.resolve(id).resolve("reports").resolve("new")), id);
      }
   }

   @Test
   void aMadeUpLicenceKeyIsRefusedAndNothingIsWritten() throws Exception {
      choose("com.dravavik.dataconnect.mainmenu.edit.licenses");
      LicenseEditorDialog dialog = showing(LicenseEditorDialog.class, d -> true);
      onEdt(() -> {
         find(dialog, JComboBox.class, c -> true).setSelectedItem("TE_POS");
         // Text fields in dialog order: user, expiration date and key, the order the dialog adds
         // its rows.
         List<JTextField> fields = findAll(dialog, JTextField.class, f -> true);
         fields.get(0).setText("someone");
         fields.get(1).setText("12/31/2099");
         fields.get(2).setText("0123456789abcdef0123456789abcdef");
         return null;
      });
      click(find(dialog, JButton.class, b -> b.getText().equals("Save")));

      // A key that does not validate brings up the invalid-licence pane, and Cancel then closes
      // the dialog.
      JOptionPane refusal = pane(text("com.dravavik.dataconnect.license.invalid"));
      answer(refusal, JOptionPane.OK_OPTION);
      click(find(dialog, JButton.class, b -> b.getText().equals("Cancel")));

      // The refused key leaves no licence file behind, and the Licensed branch stays empty.
      assertFalse(Files.exists(UiDriver.inst.resolve("config/license.properties")));
      TreeModel tree = find(window, JTree.class, t -> true).getModel();
      assertEquals(0, tree.getChildCount(tree.getChild(tree.getRoot(), 0)));
   }

   @Test
   void quitAsksWhetherToSaveFirstAndCancelKeepsTheWindow() throws Exception {
      // Quit first asks whether to save; answering Cancel must abort the quit.
      choose("com.dravavik.dataconnect.mainmenu.file.quit");
      answer(pane(text("com.dravavik.dataconnect.saveonexit")), JOptionPane.CANCEL_OPTION);
      // Gives a wrongly continued quit time to close the window before the check.
      Thread.sleep(500);
      assertTrue(window.isShowing());
   }

   @Test
   void aboutShowsTheVersion() throws Exception {
      choose("com.dravavik.dataconnect.mainmenu.help.about");
      // The about pane is found by a fragment of its HTML table that holds the version 1.0.0.
      JOptionPane about = pane("Version:</td><td>1.0.0");
      answer(about, JOptionPane.OK_OPTION);
   }

   @Test
   void aNewerVersionOnTheUpdateSiteIsDownloadedWithProgress(@TempDir Path site) throws Exception {
      int port = new URL(text("dataconnect.update.url")).getPort();
      // A 300000-byte installer, large enough that the download reports progress in steps.
      byte[] installer = new byte[300000];
      Files.write(site.resolve("DataConnectUpdate.exe"), installer);
      // version.txt holds the newer version on the first line and the installer's address on the
      // second line.
      Files.writeString(site.resolve("version.txt"), "1.0.1\nhttp://localhost:" + port + "/DataConnectUpdate.exe\n");
      HttpServer server = UpdateSite.start(port, site);
      try {
         choose("com.dravavik.dataconnect.mainmenu.help.updates");
         // The answers follow the prompt order: download the update, do not save changes, then
         // dismiss the error from running the installer.
         answer(pane(text("com.dravavik.dataconnect.update.updateavailable")), JOptionPane.YES_OPTION);
         answer(pane(text("com.dravavik.dataconnect.update.save.changes.text")), JOptionPane.NO_OPTION);
         // The downloaded installer is a Windows program: running it fails here with its own message.
         answer(pane(text("com.dravavik.dataconnect.update.error.text")), JOptionPane.OK_OPTION);
      }
      finally {
         server.stop(0);
      }
      UpdateDialog progress = null;
      // The last UpdateDialog in the window list is the one whose download is checked.
      for (Window w : Window.getWindows()) {
         if (w instanceof UpdateDialog) {
            progress = (UpdateDialog) w;
         }
      }
      assertTrue(progress.isDownloadSuccess());
      // The progress bar ends at the installer's byte count.
      assertEquals(installer.length, find(progress, JProgressBar.class, b -> true).getValue());
   }

   @Test
   void aVersionFileSentWithoutItsLengthIsStillRead(@TempDir Path site) throws Exception {
      HttpServer server = UpdateSite.start(new URL(text("dataconnect.update.url")).getPort(), site);
      server.createContext("/version.txt", exchange -> {
         // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
         exchange.sendResponseHeaders(200, 0);
         try (OutputStream out = exchange.getResponseBody()) {
            // Version 1.0.0 matches the running version, so the no-update pane is expected.
            out.write("1.0.0\nhttp://localhost/DataConnectUpdate.exe\n".getBytes());
         }
      });
      try {
         choose("com.dravavik.dataconnect.mainmenu.help.updates");
         answer(pane(text("com.dravavik.dataconnect.update.noupdateavailable")), JOptionPane.OK_OPTION);
      }
      finally {
         server.stop(0);
      }
   }

   @Test
   void aCommandWithMoreOutputThanAPipeHoldsIsWaitedFor() throws Exception {
      // seq prints far more output than a pipe buffer holds, so the call only finishes if that
      // output is read while the command runs.
      String[] command = { "seq", "100000" };
      // Fails after 20 seconds instead of hanging; exit code 0 is expected.
      assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Application.getInstance().executeCommand(".", command)));
   }

   @Test
   void preferencesStoreAndApplyTheChosenLookAndFeel() throws Exception {
      // Picks whichever of Nimbus and Metal is not current, so applying it is a visible change.
      String chosen = "Nimbus".equals(UIManager.getLookAndFeel().getName()) ? "Metal" : "Nimbus";
      choose("com.dravavik.dataconnect.mainmenu.edit.preferences");
      JDialog dialog = showing(JDialog.class, d -> d.getTitle().equals(text("com.dravavik.dataconnect.preferences.title")));
      onEdt(() -> {
         find(dialog, JComboBox.class, c -> true).setSelectedItem(chosen);
         return null;
      });
      // The OK button is found by the current look and feel's own label text.
      click(find(dialog, JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())));

      UiDriver.await(() -> chosen.equals(UIManager.getLookAndFeel().getName()));
      // The preference stores the look and feel's class name, not its display name.
      assertEquals(UIManager.getLookAndFeel().getClass().getName(), ConfigurationManager.getInstance().getLookAndFeel());
   }
}
