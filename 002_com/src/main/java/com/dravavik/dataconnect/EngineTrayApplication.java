/*
 * Starts the engine in tray mode, then puts an icon with Exit and About menu items in the system
 * tray. main flags tray mode on the superclass, runs the shared engine start-up, then checks tray
 * support and hands the menu and icon building to the event dispatch thread. Menu labels, shortcut
 * keys and the tooltip are read from ConfigurationManager, so configuration must already be
 * initialized by Engine.initialize when the deferred build runs. Exit asks SocketInterface to stop
 * the tray application from a new thread, and About opens the about box on the event thread.
 */
package com.dravavik.dataconnect;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.externalinterface.SocketInterface;
import com.dravavik.dataconnect.ui.AboutBoxEngine;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import org.apache.log4j.Logger;

public class EngineTrayApplication extends Engine {

   private static final Logger LOG = Logger.getLogger(EngineTrayApplication.class);

   /**
    * Created when the class loads, so the deferred Runnable has an instance on which to call the
    * non-static builder.
    */
   private static final EngineTrayApplication instance = new EngineTrayApplication();

   // Only initialized in deferedUIInitialization().
   private static MenuItem exitItem;

   private EngineTrayApplication() {
      LOG.trace("EngineTrayApplication()");
   }

   /*
    * Purposely hiding the version in the super class so we can add our preliminary UI initialization.
    */
   public static void main(String[] args) {
      LOG.trace("main(String[])");
      // Set before initialize, so any code that reads isTrayApplication during start-up already
      // sees tray mode.
      Engine.setTrayApplication(true);
      Engine.initialize();
      initializeUI();
   }

   private static void initializeUI() {
      LOG.trace("initializeUI()");
      // This runs only after the engine has started, so on an unsupported JVM the scheduler and
      // socket interface are already running when this throws.
      if (!SystemTray.isSupported()) {
         String msg = "Tray Applications are NOT supported on this JVM.  Unable to start.";
         LOG.error(msg);
         throw new RuntimeException(msg);
      }

      /* The remainder of the UI initialization runs on the event dispatch thread */
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            instance.deferedUIInitialization();
         }
      });

   }

   private void deferedUIInitialization() {
      LOG.trace("deferedUIInitialization()");
      try {
         ConfigurationManager cfgMgr = ConfigurationManager.getInstance();
         URL url = EngineTrayApplication.class.getClassLoader().getResource("DataConnect.gif");
         Image img = Toolkit.getDefaultToolkit().getImage(url);
         String tooltip = cfgMgr.getString("dataconnect.engine.tray.tooltip");

         PopupMenu popupMenu = new PopupMenu();
         /* ----- Menu Item ------ */
         String s = cfgMgr.getString("dataconnect.engine.tray.menu.exit.name");
         exitItem = new MenuItem(s);
         s = cfgMgr.getString("dataconnect.engine.tray.menu.exit.mnemonic");
         if (!isEmpty(s)) {
            // Only the first character of the configured value becomes the shortcut key; a null or
            // empty value leaves the item without a shortcut.
            exitItem.setShortcut(new MenuShortcut(s.charAt(0)));
         }
         /* Action Listener */
         exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               /* Stop the application on a separate thread rather than on the event dispatch thread */
               new Thread() {
                  @Override
                  public void run() {
                     SocketInterface.getInstance().stopTrayApplication();
                  }
               }.start();
            }
         });
         exitItem.setEnabled(true);
         popupMenu.add(exitItem);

         popupMenu.addSeparator();

         /* ----- Menu Item ------ */
         s = cfgMgr.getString("dataconnect.engine.tray.menu.about.name");
         MenuItem about = new MenuItem(s);
         s = cfgMgr.getString("dataconnect.engine.tray.menu.about.mnemonic");
         if (!isEmpty(s)) {
            about.setShortcut(new MenuShortcut(s.charAt(0)));
         }
         /* Action Listener */
         about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               EventQueue.invokeLater(new Runnable() {
                  public void run() {
                     AboutBoxEngine.display(null);
                  }
               });
            }
         });
         popupMenu.add(about);

         /* Build and display the tray icon */
         TrayIcon trayIcon = new TrayIcon(img, tooltip, popupMenu);
         // Lets the platform scale the image to the tray's icon size.
         trayIcon.setImageAutoSize(true);
         SystemTray.getSystemTray().add(trayIcon);
      }
      catch (Exception e) {
         String msg = "Error initializing the Engine Tray Application UI";
         LOG.error(msg, e);
         // Any exception while building is logged and rethrown unchecked; because this runs on the
         // event dispatch thread, main never sees it.
         throw new RuntimeException(msg, e);
      }
   }

   private static boolean isEmpty(String s) {
      LOG.trace("isEmpty(String)");
      // Null and zero-length strings count as empty, but a string of spaces does not, so a leading
      // space would become the shortcut.
      return (s == null || s.length() < 1);
   }

}
