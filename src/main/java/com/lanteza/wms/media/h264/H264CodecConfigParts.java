package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sequence and picture parameter sets of an AVC decoder configuration record.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * profile-level-id of RFC 6184: profile_idc, constraint flags and level_idc as 6 hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return "";
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the Base64 parameter sets separated by commas.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer sb = new StringBuffer();
		if (sps != null)
			sb.append(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.encodeBytes(pps));
		}
		return sb.toString();
	}
}
