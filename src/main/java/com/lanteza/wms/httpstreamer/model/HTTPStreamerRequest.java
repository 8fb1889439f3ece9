/*
 * HTTP request of the streamers, built on the RTMP-layer request message it wraps and keeps for
 * getRTMPRequest. getByteRange turns the Range header into an HTTPStreamerByteRange, or into null
 * when the header is missing or is not a single byte range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		super(request);
		this.rtmpRequest = request;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return this.rtmpRequest;
	}

	/**
	 * Parses the Range request header (RFC 7233, single byte range): "bytes=first-last", "bytes=first-" or "bytes=-suffixLength".
	 * A suffix range gives a negative start and the suffix length; an open range gives a length of -1.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		String range = getHeader("range");
		if (range == null)
			return null;
		range = range.trim();
		int pos = range.indexOf('=');
		if (pos < 0 || !range.substring(0, pos).trim().equalsIgnoreCase("bytes"))
			return null;
		String spec = range.substring(pos+1).trim();
		// Several ranges, such as "bytes=0-9,20-29", return null, so the caller sees no range at
		// all.
		if (spec.indexOf(',') >= 0)
			return null;
		int dash = spec.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			String first = spec.substring(0, dash).trim();
			String last = spec.substring(dash+1).trim();
			if (first.length() == 0)
			{
				if (last.length() == 0)
					return null;
				// Example: "bytes=-500" gives start -1 and length 500.
				return new HTTPStreamerByteRange(-1, Long.parseLong(last));
			}
			long start = Long.parseLong(first);
			if (last.length() == 0)
				return new HTTPStreamerByteRange(start, -1);
			long end = Long.parseLong(last);
			if (end < start)
				return null;
			// Both ends are inclusive: "bytes=100-199" gives start 100 and length 100, while
			// "bytes=200-100" has already returned null above.
			return new HTTPStreamerByteRange(start, end-start+1);
		}
		catch (NumberFormatException e)
		{
			// A number that is not numeric or overflows a long gives null, the same as a missing
			// header.
			return null;
		}
	}
}
