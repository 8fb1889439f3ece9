/*
 * Turns a video codec id and its raw configuration bytes into a parsed video config object by
 * handing the bytes to the parser that matches the id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] configBytes)
	{
		ICodecConfigInfoVideo info = null;
		// Ids 7, 8, 10 and 11 each pick one parser; any other id leaves info null, so callers must
		// handle a null result. Ids 8, 10 and 11 read configBytes.length, so a null array throws
		// for them.
		switch (codecId)
		{
			case 7:
				info = H264Utils.decodeAVCC(configBytes);
				break;
			case 8:
				info = WebMUtils.webmTrackToVideoCodecConfig(configBytes, 0, configBytes.length);
				break;
			case 10:
				info = MPEG4Utils.decodeConfigBytes(configBytes, 0, configBytes.length);
				break;
			case 11:
				info = MPEG2Utils.decodeConfigBytes(configBytes, 0, configBytes.length);
				break;
		}
		return info;
	}

}
