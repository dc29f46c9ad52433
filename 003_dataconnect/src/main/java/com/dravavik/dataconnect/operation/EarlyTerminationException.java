/*
 * Subclass of ChainOfCommandException, so any handler that catches that type also catches this
 * one; it adds nothing beyond the four parent constructors.
 */
package com.dravavik.dataconnect.operation;

public class EarlyTerminationException extends ChainOfCommandException {
    private static final long serialVersionUID = 1L;

    public EarlyTerminationException(){
       super();
    }
    
    public EarlyTerminationException(String message){
        super(message);
     }
    
    public EarlyTerminationException(Throwable cause){
        super(cause);
     }
    
    public EarlyTerminationException(String message, Throwable cause){
        super(message, cause);
     }
}
