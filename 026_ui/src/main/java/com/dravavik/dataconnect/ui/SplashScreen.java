package com.dravavik.dataconnect.ui;

import java.awt.EventQueue;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import org.apache.log4j.Logger;

/**
 * Borderless window showing an image while the application starts. The window is built and
 * disposed on the event thread, so display() and close() may be called from any thread and never
 * throw.
 */
public class SplashScreen {

    private static final Logger LOG = Logger.getLogger(SplashScreen.class);

    private final String image;

    private JWindow window;

    /**
     * Creates a new SplashScreen instance.
     * @param image classpath resource of the image, e.g. "/DataConnectSplash.jpg".
     */
    public SplashScreen(String image) {
        LOG.trace("SplashScreen(String)");
        this.image = image;
    }

    /**
     * Shows the image centred on the screen.
     */
    public void display() {
        LOG.trace("display()");
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                window = new JWindow();
                URL url = SplashScreen.class.getResource(image);
                // A missing image leaves the window empty rather than failing the start.
                if (url != null) {
                    window.getContentPane().add(new JLabel(new ImageIcon(url)));
                } else {
                    LOG.warn("Splash image not found - " + image);
                }
                window.pack();
                window.setLocationRelativeTo(null);
                window.setVisible(true);
            }
        });
    }

    /**
     * Closes the splash screen.
     */
    public void close() {
        LOG.trace("close()");
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (window != null) {
                    window.dispose();
                    window = null;
                }
            }
        });
    }
}
