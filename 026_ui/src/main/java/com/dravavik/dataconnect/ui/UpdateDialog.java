/*
 * Shows a progress dialog that the user cannot close while an update downloads, and disposes it
 * when the download ends. Opening the window calls update(), which sets a wait cursor and starts a
 * SwingWorker. The worker's construct step calls Application.downloadUpdate with this dialog as
 * listener and records the outcome, and its finished step disposes the dialog. Progress reports
 * reach downloadSizeChanged, and callers read the result through isDownloadSuccess.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.ui.update.DownloadChangeEvent;
import com.dravavik.dataconnect.ui.update.DownloadChangeListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

/**
 * A dialog that shows the progress of downloading updates.
 */
public class UpdateDialog extends JDialog implements DownloadChangeListener
{
	private static final Logger LOG = Logger.getLogger(UpdateDialog.class);

	private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	private Frame parent = null;
	/**
	 * False until update() has run the download; true only if downloadUpdate returned without
	 * throwing a RuntimeException.
	 */
	private boolean downloadSuccess;

	/**
	 * Creates a new UpdateDialog Object; the download starts once the dialog is shown, so its end
	 * (which disposes the dialog) cannot come before the dialog is shown.
	 */
	public UpdateDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		LOG.trace("UpdateDialog(Frame parent, boolean modal)");
		this.parent = parent;
		initComponents();
		// Runs after initComponents because pack() there gives the dialog the size that centering
		// subtracts.
		centerOnOwner(parent);
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				update();
			}
		});
	}

	private void initComponents()
	{
		LOG.trace("initComponents()");
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jProgressBar1 = new javax.swing.JProgressBar();

		getContentPane().setLayout(new java.awt.GridBagLayout());

		// The close button does nothing, so the dialog stays up until the worker's finished step
		// disposes it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Downloading Updates");

		setMinimumSize(new java.awt.Dimension(50, 50));
		setResizable(false);
		jPanel1.setLayout(new java.awt.GridLayout(2, 1, 10, 10));

		jLabel1.setText(Application.getInstance().getString("com.dravavik.dataconnect.update.download.text"));
		jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jPanel1.add(jLabel1);

		// Starts indeterminate because no total size is known before the first progress report.
		jProgressBar1.setIndeterminate(true);
		jPanel1.add(jProgressBar1);

		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.insets = new java.awt.Insets(10, 10, 10, 10);
		getContentPane().add(jPanel1, gridBagConstraints1);

		pack();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				new UpdateDialog(new javax.swing.JFrame(), true).setVisible(true);
			}
		});
	}

	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JProgressBar jProgressBar1;

	public final boolean isDownloadSuccess()
	{
		LOG.trace("isDownloadSuccess()");
		return downloadSuccess;
	}

	public final void setDownloadSuccess(final boolean newDownloadSuccess)
	{
		LOG.trace("setDownloadSuccess(final boolean newDownloadSuccess)");
		this.downloadSuccess = newDownloadSuccess;
	}

	public void update()
	{
		LOG.trace("update()");
		// show special mouse pointer
		final UpdateDialog dialog = this;
		final Component glassPane = getGlassPane();
		glassPane.setCursor(WAIT_CURSOR);
		// The glass pane must be visible for its wait cursor to show over the dialog; it is not
		// hidden again because the dialog is disposed instead.
		glassPane.setVisible(true);

		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				try
				{
					// Passing the dialog as the DownloadChangeListener argument is how
					// downloadSizeChanged can receive progress for this download.
					Application.getInstance().downloadUpdate(dialog);
					UpdateDialog.this.setDownloadSuccess(true);
				}
				catch (RuntimeException e)
				{
					UpdateDialog.this.setDownloadSuccess(false);
				}

				return null;
			}

			public void finished()
			{
				dialog.dispose();
			}
		};

		worker.start();
	}

	/**
	 *
	 * @param owner where to center
	 */
	public void centerOnOwner(Frame owner)
	{
		LOG.trace("centerOnOwner(java.awt.Frame owner)");
		Rectangle rectOwner = owner.getBounds();
		Rectangle rectDialog = this.getBounds();
		// Takes the owner's midpoint and steps back half the dialog's size; for an owner at x 100
		// and 800 wide, and a dialog 200 wide, x is 100 + 400 - 100 = 400.
		setLocation(rectOwner.x + (rectOwner.width / 2) - (rectDialog.width / 2), rectOwner.y + (rectOwner.height / 2) - (rectDialog.height / 2));
	}

	/**
	 * This method gets called by the downloader when the size of what has been downloaded 
	 * has changed.
	 */
	public void downloadSizeChanged(DownloadChangeEvent e)
	{
		LOG.trace("downloadSizeChanged(DownloadChangeEvent e)");
		final int progress = e.getDownloadedSize();
		final int totalSize = e.getTotalSize();
		// The downloader calls from its worker thread, so the bar is changed on the event thread.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// A downloaded size of zero keeps the bar indeterminate and sets its maximum to
				// the total, so later values are measured against it; with a total of 2000, a
				// later report of 500 fills a quarter of the bar.
				if (progress == 0)
				{
					jProgressBar1.setIndeterminate(true);
					jProgressBar1.setMaximum(totalSize);
				}
				else
				{
					jProgressBar1.setIndeterminate(false);
					// Clearing the string makes the bar fall back to its percentage text when
					// painted.
					jProgressBar1.setString(null);
					jProgressBar1.setValue(progress);
				}
			}
		});
	}
}
