/*
 * Shows a modal information dialog built entirely from configured strings. display looks up the
 * title, description, email label and value, and version label through ConfigurationManager, and
 * lays them out as an HTML table that JOptionPane renders. The dialog shows an icon loaded from
 * the classpath, and the version text comes from the private getVersion helper.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AboutBox {
    private static final Logger LOG = Logger.getLogger(AboutBox.class);
    private static final String APP_ICON_PATH = "/DataConnect.gif";

    /**
     * Private so the class is never instantiated and is used only through its static display
     * method.
     */
    private AboutBox(){
    }
    public static void display(Component parent){
        LOG.trace("display(Component)");
        ConfigurationManager cfgMgr = ConfigurationManager.getInstance();
        // The leading slash makes the lookup start at the classpath root rather than at this
        // class's package.
        URL url = AboutBox.class.getResource(APP_ICON_PATH);
        ImageIcon icon = new ImageIcon(url);
        String title = cfgMgr.getString("com.dravavik.dataconnect.about.title");
        StringBuilder msg = new StringBuilder();
        // Starting the message with the html tag makes JOptionPane's label render it as HTML, so
        // the table layout and the non-breaking space take effect.
        msg.append("<html>");
        msg.append("<table cellspacing='3' cellpadding='3'>");
        msg.append("<tr><td colspan='2'>");
        msg.append(cfgMgr.getString("com.dravavik.dataconnect.about.appdescription"));
        msg.append("</td></tr>");

        // A row holding only a non-breaking space gives a blank spacer line between the
        // description and the contact rows.
        msg.append("<tr><td>&nbsp;");
        msg.append("</td></tr>");

        msg.append("<tr><td align='right'>");
        msg.append(cfgMgr.getString("com.dravavik.dataconnect.about.emaillabel"));
        msg.append("</td><td>");
        msg.append(cfgMgr.getString("com.dravavik.dataconnect.about.email"));
        msg.append("</td></tr>");

        msg.append("<tr><td align='right'>");
        msg.append(cfgMgr.getString("com.dravavik.dataconnect.about.versionlabel"));
        msg.append("</td><td>");
        msg.append(getVersion());
        msg.append("</td></tr>");

        msg.append("</table>");
        msg.append("</html>");
        JOptionPane.showMessageDialog(parent, msg.toString(), title,
                                      JOptionPane.INFORMATION_MESSAGE,
                                      icon);
    }

    private static String getVersion(){
        LOG.trace("getUiVersion()");
        return ConfigurationManager.getInstance().getVersion();
    }
}
