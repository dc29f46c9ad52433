package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.ui.update.DownloadChangeListener;

import java.util.List;

/**
 * Checks and runs software updates.
 */
public interface UpdateChecker {

    /**
     * A new version is available on the site:
     * 
     * @return
     */
    public boolean isUpdateAvailable();

    /**
     * Downloads the newest update.
     */
    public void downloadUpdate() ;

    public List<DownloadChangeListener> getListeners() ;

    public void setListeners(List<DownloadChangeListener> listeners) ;

    public void addListener(DownloadChangeListener listener) ;
    
    /**
     * Furnishes the update:
     * 
     * @throws Exception
     */
    public void runUpdate() throws Exception;

}
