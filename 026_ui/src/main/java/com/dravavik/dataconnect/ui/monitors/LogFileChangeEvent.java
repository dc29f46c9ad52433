/*
 * Carries the id of the manufacturer whose log file changed, along with the usual change-event
 * source.
 */
package com.dravavik.dataconnect.ui.monitors;

import javax.swing.event.ChangeEvent;

public class LogFileChangeEvent extends ChangeEvent {
  private String manufacturerId;

  public LogFileChangeEvent(Object source, String manufacturerId) {
    super(source);
    this.manufacturerId = manufacturerId;
  }

  public String getManufacturerId() {
    return manufacturerId;
  }
}
