/*
 * Holds one parsed byte range as a start offset and a length, where -1 in either field marks the
 * side the Range header left open.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	private long rangeStart = -1;
	private long rangeLen = -1;

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}
}
