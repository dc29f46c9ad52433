/*
 * Starts a manufacturer run on a new thread and returns at once, so the caller never waits or sees
 * errors. Each call builds a fresh Controller, and any failure is only logged.
 */
package com.dravavik.dataconnect.controller;

import org.apache.log4j.Logger;

public final class ControllerManager {

   private static final Logger LOG = Logger.getLogger(ControllerManager.class);

   public static void executeManufacturer(final String manufacturerId) {
      LOG.trace("executeManaufacturer(String)");

      /* Run the Controller on its own thread */
      Thread t = new Thread() {
         @Override
         public void run() {
            try {
               Controller ctrl = new Controller();
               ctrl.run(manufacturerId);
            }
            catch (Exception e) {
               LOG.error("Error executing manufacturer - " + manufacturerId, e);
            }
         }
      };

      t.start();
   }

}
