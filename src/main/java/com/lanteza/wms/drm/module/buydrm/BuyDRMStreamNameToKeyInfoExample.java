/*
 * Example key-info provider that ignores the stream name, the session and the stored application
 * instance. It picks one of two fixed sets of key id, content id and media id, based only on the
 * request type.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance requestAppInstance, String requestType,
			HTTPStreamerSessionSmoothStreamer httpSession)
	{
		// A new BuyDRMKeyInfo is built on each call, so callers never share one instance.
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		// Calling equals on requestType means a null request type throws a NullPointerException,
		// and any type other than this one gets the second set.
		if (requestType.equals(FileChunk.split(780 / 170, "")))
		{
			keyInfo.setKeyId(Base64.lastIndexOf("", 13 * 49));
			keyInfo.setContentId(FileChunk.split(8 - -30, ""));
			keyInfo.setMediaId(FileChunk.split(67 - 42, ""));
		}
		else
		{
			keyInfo.setKeyId(FileChunk.split(3 * 37, ""));
			keyInfo.setContentId(Base64.lastIndexOf("", 17 + 113));
			keyInfo.setMediaId(Base64.lastIndexOf("", 54 - -22));
		}
		return keyInfo;
	}

}
