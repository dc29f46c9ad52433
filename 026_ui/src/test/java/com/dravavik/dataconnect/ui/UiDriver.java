package com.dravavik.dataconnect.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravavik.dataconnect.TestInstallation;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Test support: starts the engine (TestInstallation) and the desktop UI as ApplicationBootstrap
 * does on one copy of the installation, and drives Swing through its own components.
 */
final class UiDriver {
   static final ResourceBundle BUNDLE = ResourceBundle.getBundle("DataConnect-UI");

   /** Every window opened since start, in order. */
   static final List<Window> OPENED = Collections.synchronizedList(new ArrayList<Window>());

   static Path inst;

   static MainWindow window;

   private UiDriver() {
   }

   static synchronized MainWindow start() throws Exception {
      if (window == null) {
         inst = TestInstallation.start();
         Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) {
               OPENED.add(((WindowEvent) e).getWindow());
            }
         }, AWTEvent.WINDOW_EVENT_MASK);
         ApplicationBootstrap.main(new String[0]);
         window = Application.getInstance().getMainWindow();
         await(() -> window.isShowing());
      }
      return window;
   }

   static String text(String key) {
      return BUNDLE.getString(key);
   }

   /** Runs on the event thread and returns the result. */
   static <T> T onEdt(Callable<T> call) throws Exception {
      if (EventQueue.isDispatchThread()) {
         return call.call();
      }
      FutureTask<T> task = new FutureTask<T>(call);
      EventQueue.invokeAndWait(task);
      return task.get();
   }

   /** Clicks later on the event thread, since a click may open a modal dialog. */
   static void click(AbstractButton button) {
      EventQueue.invokeLater(button::doClick);
   }

   /** Chooses the main menu's item named by the bundle key's .name. */
   static void choose(String key) throws Exception {
      String name = text(key + ".name");
      click(onEdt(() -> {
         for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = window.getJMenuBar().getMenu(i);
            for (Component item : menu.getMenuComponents()) {
               if (item instanceof AbstractButton && name.equals(((AbstractButton) item).getText())) {
                  return (AbstractButton) item;
               }
            }
         }
         throw new AssertionError("no menu item " + name);
      }));
   }

   /** The first component of the type under root that matches. */
   static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws Exception {
      List<T> found = findAll(root, type, test);
      assertTrue(!found.isEmpty(), "no " + type.getSimpleName() + " in " + root.getName());
      return found.get(0);
   }

   static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) throws Exception {
      return onEdt(() -> {
         List<T> found = new ArrayList<T>();
         collect(root, type, test, found);
         return found;
      });
   }

   private static <T extends Component> void collect(Container root, Class<T> type, Predicate<T> test, List<T> found) {
      for (Component c : root.getComponents()) {
         if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
         }
         if (c instanceof Container) {
            collect((Container) c, type, test, found);
         }
      }
   }

   /** Waits for a showing window of the type that matches. */
   static <T extends Window> T showing(Class<T> type, Predicate<T> test) throws Exception {
      List<T> found = new ArrayList<T>();
      await(() -> {
         for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
               found.add(type.cast(w));
               return true;
            }
         }
         return false;
      });
      return found.get(0);
   }

   /** Waits for the showing option pane whose message holds the text. */
   static JOptionPane pane(String message) throws Exception {
      JDialog dialog = showing(JDialog.class, d -> {
         try {
            return !findAll(d, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message)).isEmpty();
         }
         catch (Exception e) {
            return false;
         }
      });
      return find(dialog, JOptionPane.class, p -> true);
   }

   /** Answers the option pane as the button with the value would. */
   static void answer(JOptionPane pane, int value) {
      EventQueue.invokeLater(() -> pane.setValue(value));
   }

   static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condition.getAsBoolean(), "timed out");
   }
}
