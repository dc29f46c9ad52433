/*
 * Callback notified with a RunTimePropertiesChangeEvent when a manufacturer's run times change.
 */
package com.dravavik.dataconnect.ui.monitors;

import java.util.EventListener;

public interface RunTimePropertiesChangeListener extends EventListener
{
	public abstract void stateChanged(RunTimePropertiesChangeEvent e);
}
