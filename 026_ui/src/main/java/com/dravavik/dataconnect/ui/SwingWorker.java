package com.dravavik.dataconnect.ui;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread, where
 * getValue() gives what construct() returned.
 */
public abstract class SwingWorker {

    private static final Logger LOG = Logger.getLogger(SwingWorker.class);

    private volatile Object value;

    /**
     * Does the work; called on the worker thread.
     * @return the value getValue() gives.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread once construct() has returned.
     */
    public abstract void finished();

    /**
     * Get Value.
     * @return what construct() returned, or null before it has returned.
     */
    public Object getValue() {
        LOG.trace("getValue()");
        return value;
    }

    /**
     * Starts construct() on a new thread.
     */
    public void start() {
        LOG.trace("start()");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                value = construct();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }, "SwingWorker");
        thread.start();
    }
}
