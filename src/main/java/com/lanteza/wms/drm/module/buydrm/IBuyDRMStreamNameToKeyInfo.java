/*
 * Maps a stream name, extension and HTTP session to key info. Implementations receive the
 * application instance first through init.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public interface IBuyDRMStreamNameToKeyInfo
{
    public void init(IApplicationInstance appInstance);
    public BuyDRMKeyInfo streamNameToKeyInfo(String fullStreamName, IApplicationInstance appInstance, String extension, HTTPStreamerSessionSmoothStreamer httpSession);            
}
