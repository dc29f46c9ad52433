/*
 * Unchecked exception that operations throw to abort processing; because it is a RuntimeException
 * it needs no throws clause, and its constructors mirror RuntimeException's.
 */
package com.dravavik.dataconnect.operation;

public class ChainOfCommandException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ChainOfCommandException(){
       super();
    }
    
    public ChainOfCommandException(String message){
        super(message);
     }
    
    public ChainOfCommandException(Throwable cause){
        super(cause);
     }
    
    public ChainOfCommandException(String message, Throwable cause){
        super(message, cause);
     }
}
