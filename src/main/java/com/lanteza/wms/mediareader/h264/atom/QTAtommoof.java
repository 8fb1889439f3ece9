/*
 * Keeps one track fragment state per track id for a movie fragment, created on first request and
 * kept in the order tracks were first asked for. setMdatFileOffset then gives each track that
 * still needs a file offset a chunk offset in the media data. It depends on each track's last
 * chunk already being recorded through QTFragmentTrakData.addChunk, because the chunk sizes decide
 * where the next track starts.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof) and the per track state of its track fragments.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	/**
	 * Track runs without a data offset start in the media data (mdat) at dataOffset, one track after the other.
	 */
	public void setMdatFileOffset(long dataOffset, QTMediaContainer mc)
	{
		long offset = dataOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData ftrak = mc.getFragmentTrakData(data.trakId);
			ftrak.addChunkFileOffset(offset);
			// Each following track starts where the previous track's last chunk ends: with
			// dataOffset 1000 and a first run of 400 bytes, the second track starts at 1400.
			offset += ftrak.getLastChunkSize();
			// Clearing the flag stops a repeated call from adding the same chunk offset twice.
			data.doFileoffset = false;
		}
	}
}
