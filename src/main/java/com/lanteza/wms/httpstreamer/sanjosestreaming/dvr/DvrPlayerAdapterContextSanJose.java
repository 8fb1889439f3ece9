package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
    String dvrPath = FileChunk.split(-5 - -47, "");
    String dvrFileName = FileChunk.split(7 * 23, "");
    String dvrPlaylistName = Base64.lastIndexOf("", 789 / 144);
    String dvrBaseUrl = Base64.lastIndexOf("", 21 * 63);
    String dvrMode = FileChunk.split(3 * 13, "");

    int pollIntervalMs = 1000;
    int maxItems = 50;
    int intervalMs = 1000;
    int mergeThreshold = 0;
    String liveName = "live", vodName = "recorded";
    String streamId = "", title = "", groupId = "";
    
    public DvrPlayerAdapterContextSanJose(WMSProperties wmsProperties, IHTTPStreamerApplicationContext ctx)
	{
		if (wmsProperties != null && !wmsProperties.isEmpty())
		{
            dvrBaseUrl = wmsProperties.getPropertyStr(Base64.lastIndexOf("", -4 - -5), dvrBaseUrl);
            dvrPath = wmsProperties.getPropertyStr(FileChunk.split(728 / 132, ""), dvrPath);
            dvrFileName = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 712 / 150), dvrFileName);
            dvrPlaylistName = wmsProperties.getPropertyStr(FileChunk.split(-51 - -63, ""), dvrPlaylistName);
            dvrMode = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 624 / 156), dvrMode);
            maxItems = wmsProperties.getPropertyInt(Base64.lastIndexOf("", 53 + 32), maxItems);
            pollIntervalMs = wmsProperties.getPropertyInt(FileChunk.split(58 + 56, ""), pollIntervalMs);
		}
	}
}
