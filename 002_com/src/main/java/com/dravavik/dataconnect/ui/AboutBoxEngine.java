/*
 * Shows the application's About dialog. It reads the title, description, contact label and value,
 * and version label from ConfigurationManager string keys, lays them out as an HTML table, and
 * passes that to JOptionPane with an icon loaded from the classpath. The version comes from
 * ConfigurationManager through a private helper. Only static methods are shown, and the class
 * keeps no state of its own.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AboutBoxEngine {
    private static final Logger LOG = Logger.getLogger(AboutBoxEngine.class);
    
    
    /**
     * The leading slash makes Class.getResource look this up from the classpath root, not relative
     * to this class's package.
     */
    public static final String APP_ICON_PATH    = "/DataConnect.gif";


//--- CONSTRUCTORS -----------------------------------------------------------

    //! Private constructor to prevent anyone from creating object instances.
    //!
    //! This class is a static utility class and should not
    //! be instantiated.
    //!
    private AboutBoxEngine()
    {
    } //...end AboutBoxEngine()...


//--- STATIC METHODS ---------------------------------------------------------

    public static void display(Component parent)
    {
        LOG.trace("display(Component)");
        ConfigurationManager cfgMgr = ConfigurationManager.getInstance();
        URL url = AboutBoxEngine.class.getResource(APP_ICON_PATH);
        ImageIcon icon = new ImageIcon(url);
        String title = cfgMgr.getString("dataconnect.about.title");
        
        StringBuilder msg = new StringBuilder();
        
        // JOptionPane renders a message string that starts with "<html>" as HTML, which is what
        // lets this table layout show up in the dialog.
        msg.append("<html><table cellspacing='3' cellpadding='3'><tr><td colspan='2'>");
        msg.append(cfgMgr.getString("dataconnect.about.appdescription"));
        // The &nbsp; keeps this blank spacer row from collapsing.
        msg.append("</td></tr><tr><td>&nbsp;");
        msg.append("</td></tr>");
        // Each label cell is right-aligned so the labels sit flush against their values in the
        // second column.
        msg.append("<tr><td align='right'>");
        msg.append(cfgMgr.getString("dataconnect.about.emaillabel"));
        msg.append("</td><td>");
        msg.append(cfgMgr.getString("dataconnect.about.email"));
        msg.append("</td></tr><tr><td align='right'>");
        msg.append(cfgMgr.getString("dataconnect.about.versionlabel"));
        msg.append("</td><td>");
        msg.append(getVersion());
        msg.append("</td></tr></table></html>");
        
        
        // Modal call that blocks until the user closes the dialog; parent only sets which window
        // it is placed over.
        JOptionPane.showMessageDialog(parent,
                                      msg.toString(),
                                      title, 
                                      JOptionPane.INFORMATION_MESSAGE,
                                      icon);
    } //...end display()


    private static String getVersion()
    {
        LOG.trace("getVersion()");
        return ConfigurationManager.getInstance().getVersion();
    }

} //...end AboutBoxEngine...
