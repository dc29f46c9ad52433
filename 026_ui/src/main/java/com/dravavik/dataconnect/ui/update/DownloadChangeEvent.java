/*
 * Carries a download's total size and downloaded size as a Swing change event, which is passed to
 * the progress listener callback.
 */
package com.dravavik.dataconnect.ui.update;

import javax.swing.event.ChangeEvent;

public class DownloadChangeEvent extends ChangeEvent {

	private int totalSize;

	private int downloadedSize;

	/**
	 * Both sizes are stored through the setters exactly as given, with no range or ordering check
	 * between them.
	 */
	public DownloadChangeEvent(Object source, int totalSize, int downloadedSize) {
		super(source);
		setTotalSize(totalSize);
		setDownloadedSize(downloadedSize);
	}

	public final int getTotalSize() {
		return totalSize;
	}

	public final void setTotalSize(int newTotalSize) {
		totalSize = newTotalSize;
	}

	public final int getDownloadedSize() {
		return downloadedSize;
	}

	public final void setDownloadedSize(int newDownloadedSize) {
		downloadedSize = newDownloadedSize;
	}

}
