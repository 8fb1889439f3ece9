/*
 * Holds the settings of a Smooth Streaming DVR player adapter: chunk count, start index, per-track
 * and feature switches, and the H.264 codec id. The constructor fills them in two layers: the
 * codec id comes from the application context when it is a Smooth Streaming context, and then any
 * supplied properties override each value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int chunkCount = 2;
	int startIndex = 1;

	
	boolean enableDvr= true;
	boolean enableAudio = true;
	boolean enableVideo = true;
	boolean enableFragments = true;
	
	String h264CodecId = 
			   Base64.lastIndexOf("", 36 - 58);	
	
	boolean enableSeek = true;
	boolean enableDecrypt = false;
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext httpAppCtx)
	{
		// A context of any other type leaves h264CodecId at its field default.
		if (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getH264CodecId();
		
		// Null or empty properties keep every default. Otherwise each lookup passes the current
		// value as its fallback, so only keys that are present change anything.
		if (props != null && !props.isEmpty())
		{
			enableDvr = props.getPropertyBoolean(
					Base64.lastIndexOf("", 51 * 33),
				enableDvr);
			
			enableAudio = props.getPropertyBoolean(
					Base64.lastIndexOf("", 8 - -63),
				enableAudio);
			
			enableVideo = props.getPropertyBoolean(
					FileChunk.split(-6 - -61, ""),
				enableVideo);
			
			enableFragments = props.getPropertyBoolean(
					FileChunk.split(400 / 115, ""),
				enableFragments);
			
			enableSeek = props.getPropertyBoolean(
					FileChunk.split(10 - 57, ""),
			  enableSeek);
			  
			chunkCount = props.getPropertyInt(
					Base64.lastIndexOf("", 49 * 33),
					chunkCount);
			  
			startIndex = props.getPropertyInt(
					FileChunk.split(1202 / 172, ""), startIndex);
			
			enableDecrypt = props.getPropertyBoolean(
					Base64.lastIndexOf("", 45 * 45),
					enableDecrypt);
			
			// This runs after the context lookup, so a configured codec id wins over the one taken
			// from the context.
			h264CodecId = props.getPropertyStr(
					Base64.lastIndexOf("", 51 - 11), h264CodecId);
		}
	}

}
