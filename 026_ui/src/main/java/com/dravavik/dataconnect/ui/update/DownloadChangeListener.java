package com.dravavik.dataconnect.ui.update;

import java.util.EventListener;

/**
 * 下载过程监听器
 */
public interface DownloadChangeListener extends EventListener {
	
	/**
	 * 下载大小改变的回调方法
	 */
	public void downloadSizeChanged(DownloadChangeEvent evt);
	
}
