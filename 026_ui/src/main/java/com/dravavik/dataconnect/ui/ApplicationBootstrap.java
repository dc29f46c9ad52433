/*
 * Program entry point for the UI. main configures log4j from a classpath properties file, then run
 * shows a splash screen, loads plugins, and initializes the rule engine, the configuration bundle
 * and the license manager in that order. It then creates the per-manufacturer directories,
 * installs an HTTP update checker, and builds the main window, registering it with Application.
 * Any exception during startup is logged and shown in an error dialog, and the splash screen is
 * closed in every case.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.license.LicenseManager;
import com.dravavik.dataconnect.plugins.PluginOverseer;
import com.dravavik.dataconnect.rule.RuleEngine;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ApplicationBootstrap {

    /**
     * Not final because it is assigned only after log4j has been configured, so the logger picks
     * up that configuration; it is null until initializeLog4J runs.
     */
    private static Logger LOG;

    private static final String SPLASH_IMAGE = "/DataConnectSplash.jpg";

    private static final String BUNDLE_NAME = "DataConnect-UI";
    private static final String LOG4J_PROPERITES_FILE = "log4j-UI.properties";
    private static final String REPORTS_DIR = "reports";
    private static final String NEW_DIR = "new";

    private static final ApplicationBootstrap instance = new ApplicationBootstrap();
    private static SplashScreen splashScreen;

    private ApplicationBootstrap(){
    }

    public static ApplicationBootstrap getInstance(){
        // LOG is dereferenced here, so this works only after initializeLog4J; main keeps that
        // order.
        LOG.trace("getInstance()");
        return instance;
    }

    public static void main(String[] args) throws Exception{
        initializeLog4J();
        getInstance().run();
    }   

    private static void initializeLog4J(){
        // The lookup goes through the class loader, so the name is resolved from the classpath
        // root and needs no leading slash.
        URL url = ApplicationBootstrap.class.getClassLoader().getResource(LOG4J_PROPERITES_FILE);
        PropertyConfigurator.configure(url);
        LOG = Logger.getLogger(ApplicationBootstrap.class);
    }

    private void run(){
        LOG.trace("run()");
        try{
            displaySplashScreen();

            PluginOverseer po = PluginOverseer.getInstance();
            po.load();

            RuleEngine.initialize();
            // Initializing configuration here has to come before createManufacturerDirs and
            // MainWindow, because those steps read from ConfigurationManager.getInstance().
            ConfigurationManager.initialize(BUNDLE_NAME);            
            LicenseManager.initialize();

            createManufacturerDirs();

            Application.setUpdateChecker(new HttpUpdateChecker());

            MainWindow mainWindow = new MainWindow();
            Application.getInstance().setMainWindow(mainWindow);
        }
        catch(Exception e){
            LOG.error("Error starting up DataConnect User Interface", e);
            // If the exception has no message, MessageFormat inserts the text "null" in its place.
            String msg =
                MessageFormat.format("An error occured in the start up of DataConnect:\n{0}", e.getMessage());

            JOptionPane.showMessageDialog(null, msg, "Unable to Launch DataConnect",
                                          JOptionPane.ERROR_MESSAGE);
        }
        finally{
            // Runs after success, or after the modal error dialog has been dismissed, so the
            // splash screen stays up while the error is shown.
            closeSplashScreen();
        }
    }
    private void displaySplashScreen(){
        LOG.trace("displaySplashScreen()");
        splashScreen = new SplashScreen(SPLASH_IMAGE);
        splashScreen.display();
    }

    private void closeSplashScreen(){
        LOG.trace("closeSplashScreen()");
        splashScreen.close();
        splashScreen = null;
    }

    public void createManufacturerDirs(){
        LOG.trace("createManufacturerDirs()");
        List<String> mfgIds = ConfigurationManager.getInstance().getManufacturerIds();
        // A null list of ids skips directory creation entirely.
        if(mfgIds != null){
            for(String mfgId : mfgIds){
                createManufacturerDirectories(mfgId);
            }
        }
    }

    /**
     * Appends to one builder so that each directory nests inside the previous one. For id "M1" it
     * creates <install>/M1, then <install>/M1/reports, then <install>/M1/reports/new.
     */
    public void createManufacturerDirectories(String manufacturerId){
        LOG.trace("createManufacturerDirectories(String)");
        StringBuilder dir = new StringBuilder();

        dir.append(ConfigurationManager.getInstallationDir());
        dir.append(File.separator);
        dir.append(manufacturerId);
        FileUtilities.createDirectory(dir.toString());

        dir.append(File.separator);
        dir.append(REPORTS_DIR);
        FileUtilities.createDirectory(dir.toString());

        dir.append(File.separator);
        dir.append(NEW_DIR);
        FileUtilities.createDirectory(dir.toString());
    }

}
