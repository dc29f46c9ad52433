package com.dravavik.dataconnect;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.externalinterface.SocketInterface;
import com.dravavik.dataconnect.plugins.PluginOverseer;
import com.dravavik.dataconnect.rule.RuleEngine;
import com.dravavik.dataconnect.scheduler.DataConnectScheduler;

import org.apache.log4j.Logger;

public class Engine {

   private static final Logger LOG = Logger.getLogger(Engine.class);

   private static final String BUNDLE_NAME = "DataConnect-Engine";

   private static boolean IS_TRAY_APPLICATION = false;

   /**
    * The constructor is protected so that subclasses can add startup behaviour.
    */
   protected Engine() {
      LOG.trace("Engine()");
   }

   public static void main(String[] args) {
      LOG.trace("main(String[])");
      Engine.initialize();
   }

   /**
    * The order matters: rules, then plugins, then configuration, and only then start(), so the
    * scheduler and socket interface see everything already loaded.
    */
   protected static void initialize() {
      LOG.trace("initialize()");

      RuleEngine.initialize();
      PluginOverseer.getInstance().load();
      ConfigurationManager.initialize(BUNDLE_NAME);

      // Both services are started on the calling thread; main() returns once start() returns.
      start();
   }

   /**
    * Nominally from main() method, however YOU can subclass, alter initialization to insert your own plugins, and call
    * this method to start the program.
    */
   protected static void start() {
      LOG.trace("start()");

      /* Start the scheduler AFTER plugins are loaded */
      DataConnectScheduler.getInstance().start();

      /* Start the external socket interface */
      SocketInterface.getInstance().start();
   }

   /**
    * Gets whether or not this Engine is running in Tray Application mode
    * 
    * @return True if Tray Application mode, false otherwise.
    */
   public static boolean isTrayApplication() {
      LOG.trace("isTrayApplication()");
      return IS_TRAY_APPLICATION;
   }

   /**
    * Sets whether or not this Engine is running in Tray Application mode.
    * 
    * @param trayApplication
    *           True if Tray Application mode, false otherwise
    */
   protected static void setTrayApplication(boolean trayApplication) {
      // Read through isTrayApplication(); set it before initialize() so that anything started
      // there sees the mode.
      LOG.trace("setTrayApplication(boolean");
      IS_TRAY_APPLICATION = trayApplication;
   }

}
