package com.dravavik.dataconnect.controller;

/**
 * Unchecked failure thrown by the Controller when a run is halted before any Operation runs, for
 * example when the manufacturer is not licensed.
 */
public class InitializationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   /**
    * Creates the exception with the reason the run was halted.
    * 
    * @param message
    *           the reason the run was halted
    */
   public InitializationException(String message) {
      super(message);
   }
}
