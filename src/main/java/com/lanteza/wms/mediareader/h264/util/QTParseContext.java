/*
 * Mutable settings and counters shared across one parse: the client id, which track kinds to
 * parse, the reader and buffer size used for index tables read from the file, and running
 * counters. The defaults parse both audio and video with a 16384 byte index buffer and client id
 * -1.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of an MP4 file: which tracks to keep, the reader and buffer size for sample
 * tables that stay in the file, and how many tables still reference that reader.
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 16384;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only incremented here; nothing in this class lowers it.
	 */
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns the current index, then increments it, so successive calls give 0, 1, 2.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
