package com.dravavik.dataconnect;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test support, run in a JVM of its own by TrayIT: starts the tray engine on the installation
 * directory given as the first argument, prints the tray menu's labels, opens About and prints
 * the dialog's title and message, then chooses Exit when the second argument is "exit" (otherwise
 * it waits for the socket's kill).
 */
public final class TrayDriver {
   public static void main(String[] args) throws Exception {
      ConfigurationManager.setInstallationDir(args[0]);
      EngineTrayApplication.main(new String[0]);
      while (SystemTray.getSystemTray().getTrayIcons().length == 0) {
         Thread.sleep(100);
      }
      PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
      MenuItem exit = null;
      MenuItem about = null;
      for (int i = 0; i < menu.getItemCount(); i++) {
         MenuItem item = menu.getItem(i);
         System.out.println("menu " + item.getLabel());
         if (item.getLabel().equals("Exit")) {
            exit = item;
         }
         else if (item.getLabel().equals("About")) {
            about = item;
         }
      }
      choose(about);
      JDialog dialog = null;
      while (dialog == null) {
         Thread.sleep(100);
         for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
               dialog = (JDialog) window;
            }
         }
      }
      JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
      System.out.println("about " + dialog.getTitle() + " " + pane.getMessage());
      System.out.flush();
      EventQueue.invokeAndWait(dialog::dispose);
      if ("exit".equals(args[1])) {
         choose(exit);
      }
      Thread.sleep(60000);
      System.exit(2);
   }

   private static void choose(MenuItem item) {
      ActionEvent event = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
      for (ActionListener listener : item.getActionListeners()) {
         EventQueue.invokeLater(() -> listener.actionPerformed(event));
      }
   }
}
