package com.dravavik.dataconnect.utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ExtensionClassLoader extends URLClassLoader in order to point to a directory
 * (such as "extension") and dynamically load all of the jar files found in that directory.
 * This allows new functionality to easily be dropped into the dataConnect application
 * and ready to use.
 *
 */
public class ExtensionClassLoader extends URLClassLoader {
	
	private static final Logger         LOG = Logger.getLogger(ExtensionClassLoader.class);
	private static final String JAR_FILE_PATTERN = "^.*\\.[jJ][aA][rR]$";
	private static final String ZIP_FILE_PATTERN = "^.*\\.[zZ][iI][pP]$";
	
	public ExtensionClassLoader(String extensionDir, ClassLoader classLoader) {
		// Starts with no URLs; each jar found is appended afterwards through addURL, and lookups
		// go to the parent loader first.
		super(new URL[0], classLoader);
		
		LOG.trace("ExtensionClassLoader(String, ClassLoader)");
		LOG.debug("     parent class loader = " + classLoader);

		initialize(extensionDir);
		
	}
    private void initialize(String extensionDir) {
    	LOG.trace("initialize(" + extensionDir + ")");
    	
        List<String> extJars = getJarsInDir(extensionDir);
        for (String jar : extJars) {
            addJar(jar);
        }        
    }
    private List<String> getJarsInDir(String extensionDir) {
       List<String> extJars = new ArrayList<String>();
        try {
            File dir = new File(extensionDir);
            // A missing path or a plain file gives an empty list, so the loader then finds classes
            // only through its parent.
            if (dir.exists() && dir.isDirectory()) {
                String[] files = dir.list(new JarFilenameFilter());
                for (String file : files) {
                    extJars.add(extensionDir + File.separator + file);
                }
            }
        } catch (Exception e) {
            LOG.error("Error creating list of extension jars.  Not loading extensions!", e);
        }
        return extJars;
    }
    private void addJar(String jarToAdd) {
    	LOG.trace("addJar(" + jarToAdd + ")");
    	
        try {
            // The file's URI forms the jar URL, e.g. "/opt/ext/a.jar" gives
            // "jar:file:/opt/ext/a.jar!/"; the "!/" marks the archive root.
            String urlPath = "jar:" + new File(jarToAdd).toURI() + "!/";
            LOG.debug("    URL - '" + urlPath + "'");
            addURL(new URL(urlPath));
        } catch (Exception e) {
            LOG.error("Unable to add '" + jarToAdd + "' to the class path for the class loader", e);
        }
    }
    /**
     * Implementation of FilenameFilter - acceptable values are .JAR and .ZIP
     */
    private class JarFilenameFilter implements FilenameFilter{
    	
        public boolean accept(File dir, String name) {
            File f = new File(dir, name);
            boolean ok = f.exists();
            // Extension matching ignores case, so "Lib.JAR" and "data.Zip" are both accepted.
            ok &= (name.matches(JAR_FILE_PATTERN) || name.matches(ZIP_FILE_PATTERN));
            return ok;
        }
    }
}
