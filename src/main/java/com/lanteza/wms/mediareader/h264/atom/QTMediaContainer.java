/*
 * Root of a parsed file. It holds the movie atom and, for fragmented files, one QTFragmentTrakData
 * per track id, created on first request and kept in insertion order. flush copies those collected
 * tables into the sample table of each matching track.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parsed media file: its movie atom (moov) and, for fragmented files, the sample tables collected from the
 * movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	/**
	 * Writes the sample tables collected from the fragments into the sample tables of their tracks.
	 */
	public void flush()
	{
		// Without a movie atom there are no tracks to write into, so nothing happens.
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// A track id with no matching track, or whose media or media information atom is
			// missing, is skipped instead of failing.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				data.flush(stbl);
		}
	}
}
