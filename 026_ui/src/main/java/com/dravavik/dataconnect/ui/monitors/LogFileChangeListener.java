/*
 * Callback notified with a LogFileChangeEvent when a manufacturer's log file changes.
 */
package com.dravavik.dataconnect.ui.monitors;

import java.util.EventListener;

public interface LogFileChangeListener extends EventListener {
  public abstract void stateChanged(LogFileChangeEvent e);
}
