package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	
	private String storageDir = FileChunk.split(41*45, "");
	private String storeName = "";
	private String archiveStrategy = FileChunk.split(589/106, "");
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl = null;
	
	/**
	 * Creates the DvrApplicationContext
	 * @param appInstance the application instance this DvrApplicationContext was created from
	 */
	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.applicationInstance  = appInstance;
	}
	
	/**
	 * Gets the DVR storage directory
	 * @return the DVR storage directory in String format
	 */
	public String getStorageDir()
	{
		return storageDir;
	}

	/**
	 * Sets the DVR storage directory
	 * @param storageDir the DVR storage directory in String format
	 */
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Gets the DVR store name.
	 * @return the DVR store name in String format
	 */
	public String getStoreName()
	{
		return storeName;
	}

	/**
	 * Sets the DVR store name.
	 * @param storeName the DVR store name in String format
	 */
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	/**
	 * Get the archive strategy
	 * @return archive strategy string
	 */
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	/**
	 * Set the archive strategy
	 * @param archiveStrategy the archive strategy
	 */
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	/**
	 * Get the window duration
	 * @return the window duration
	 */
	public int getWindowDuration()
	{
		return windowDuration;
	}

	/**
	 * Set the window duration
	 * @param windowDuration the window duration
	 */
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	/**
	 * Get the repeater origin URL for this DvrApplicationContext
	 * @return the repeater origin URL
	 */
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	/**
	 * Set the repeater origin URL for this DvrApplicationContext
	 * @param repeaterChunkOriginUrl the repeater origin URL
	 */
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	/**
	 * Gets a String representation of this DvrApplicationContext
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 25*45), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}

}
