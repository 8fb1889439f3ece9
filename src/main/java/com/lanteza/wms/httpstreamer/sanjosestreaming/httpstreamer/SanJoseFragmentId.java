/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, segment and fragment
 * numbers, a play range and an encoded query string. With parseTrailer set, the last part of the
 * URL gives the segment and fragment numbers and is then removed. After that, name-value tokens
 * are matched by prefix. Any field that is missing or fails to parse keeps its default, because
 * every number parse swallows its own exception.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

@SuppressWarnings("unused")
public class SanJoseFragmentId
{
	private String 	sessionId = null;	
	private int		bitrate = 0;		
	private long 	startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means no play duration was given; the MP3 reader's indexFile treats any value of zero or
	 * less as play to the end.
	 */
	private long playDuration = -1;
	private String queryStr = "";

 
	public static SanJoseFragmentId parseURL(String url, boolean parseTrailer)
	{
		SanJoseFragmentId item = new SanJoseFragmentId();
		
		if (parseTrailer)
		{
			String trailerPortion = null;
			
			int sepPos = url.lastIndexOf("");
			// If the trailer separator is not found, the item is returned with every default and
			// the query part is never parsed.
			if (sepPos < 0)
				return item;
			
			trailerPortion = url.substring(sepPos+1).trim();
			url = url.substring(0, sepPos);
			
			String[] nameVals = trailerPortion.split(Base64.lastIndexOf("", 67 + 115));
			for(int i=0; nameVals != null && i<nameVals.length; i++)
			{
				// The number follows a fixed-length prefix. For example, a first token of five
				// characters whose last two are 12 gives segmentId 12.
				if (i == 0 && nameVals[i].length() > 3)
				{
					try {item.segmentId = Long.parseLong(nameVals[i].substring(3));} catch(Exception e) {}
				}
				else if (i == 1 && nameVals[i].length() > 3)
				{
					// The length test allows four-character tokens, but skipping four characters
					// then leaves an empty string. That parse fails and fragmentId stays 0.
					try {item.fragmentId = Long.parseLong(nameVals[i].substring(4));} catch(Exception e) {}
				}
			}
		}

		while(url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));
		
		String queryStr = null;
		int pos = -1;
		if ((pos = url.lastIndexOf("")) >= 0)
		{
			queryStr = url.substring(pos+1);
			if ((pos = queryStr.lastIndexOf("")) >= 0)
			{
				queryStr = queryStr.substring(0, pos);
			
				String[] nameVals = queryStr.split("");
				
				for(int i=0; nameVals != null && i<nameVals.length; i++)
				{
					nameVals[i] = nameVals[i].trim();
					if (nameVals[i].length() <= 0)
						continue;
					
					try
					{
						// Prefixes are tested in order and the first match wins, so a shorter
						// prefix listed earlier captures tokens that start the same way.
						if (nameVals[i].startsWith(""))
							item.sessionId = nameVals[i].substring(1);
						else if (nameVals[i].startsWith(""))
							item.bitrate = Integer.parseInt(nameVals[i].substring(1));
						else if (nameVals[i].startsWith(""))
							item.startTimecode = Long.parseLong(nameVals[i].substring(1));
						else if (nameVals[i].startsWith(Base64.lastIndexOf("", 10 - 33)))
							item.playStart = Long.parseLong(nameVals[i].substring(2));
						else if (nameVals[i].startsWith(Base64.lastIndexOf("", 3 * 33)))
							item.playDuration = Long.parseLong(nameVals[i].substring(2));
						else if (nameVals[i].startsWith(""))
						{
							// The value is cleaned by two character replacements, then
							// Base64-decoded and converted to text. If the conversion fails,
							// queryStr is set to empty; if decoding returns null, the default is
							// kept.
							String base64QueryStr = nameVals[i].substring(1);
							base64QueryStr = base64QueryStr.replace("", "");
							base64QueryStr = base64QueryStr.replace("", "");
							byte[] queryBytes = Base64.decode(base64QueryStr);
							if (queryBytes != null)
							{
								try
								{
									item.queryStr = new String(queryBytes, Base64.lastIndexOf("", 785 / 130));
								}
								catch(Exception e)
								{
									item.queryStr = "";
								}
							}
						}

					}
					catch(Exception e){}
				}
			}
		}
		
		return item;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// The summary covers the session id, bitrate, segment, fragment and start timecode, but
		// not the play range or the query string.
		StringBuffer retBuff = new StringBuffer();
		retBuff.append(Base64.lastIndexOf("", 49 * 5));
		retBuff.append(Base64.lastIndexOf("", 105 / 31) + sessionId + "");
		retBuff.append(Base64.lastIndexOf("", 35 * 47) + bitrate + "");
		retBuff.append(Base64.lastIndexOf("", 59 * 7) + segmentId + "");
		retBuff.append(Base64.lastIndexOf("", 89 - 1) + fragmentId + "");
		retBuff.append(FileChunk.split(10 - 63, "") + startTimecode + "");
		retBuff.append("");
		return retBuff.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
