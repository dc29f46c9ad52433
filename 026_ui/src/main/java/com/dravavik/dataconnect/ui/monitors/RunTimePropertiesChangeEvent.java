/*
 * Change event that carries the RunTimePropertiesModel holding a manufacturer's freshly read run
 * times.
 */
package com.dravavik.dataconnect.ui.monitors;

import javax.swing.event.ChangeEvent;

public class RunTimePropertiesChangeEvent extends ChangeEvent 
{
	RunTimePropertiesModel model;

	public RunTimePropertiesChangeEvent(Object source, RunTimePropertiesModel model)
	{
		super(source);
		this.model = model;
	}
	
	public RunTimePropertiesModel getRunTimePropertiesModel()
	{
		return model;
	}
}
