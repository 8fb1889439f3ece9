/*
 * Holds playlist settings for one player. The constructor starts from the field defaults below
 * and, when a non-empty property set is given, reads each setting under its own key, passing the
 * current value as the fallback. The application context argument is not read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;

	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	
	public boolean onChunkStartResetCounter = false;
	
	public boolean allowCaching = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties playerProps, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its default.
		if (playerProps != null && !playerProps.isEmpty())
		{
			forceLivePlaylist = playerProps.getPropertyBoolean(FileChunk.split(55 * 39, ""), forceLivePlaylist);
			forceNonLivePlaylist = playerProps.getPropertyBoolean(FileChunk.split(3 * 31, ""), forceNonLivePlaylist);
			
			useGzip = playerProps.getPropertyBoolean(Base64.lastIndexOf("", 118 - 3), useGzip);
			gzipThreshold = playerProps.getPropertyInt(Base64.lastIndexOf("", 778 / 251), gzipThreshold);
			
			allowCaching = playerProps.getPropertyBoolean(Base64.lastIndexOf("", -14 - 59), allowCaching);

			onChunkStartResetCounter = playerProps.getPropertyBoolean(FileChunk.split(341 / 70, ""), onChunkStartResetCounter);
		}
	}
}
