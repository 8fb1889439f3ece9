/*
 * Keeps the tracks of a movie atom in two separate stores: an ordered list for lookup by position
 * and media kind, and a map keyed by track id. Media kind comes from each track's minf type,
 * matched against the three type arrays below. The audio, video and data getters take the
 * trackNumber-th matching track and then ask that track's sample table whether its format is
 * valid. An invalid result turns the answer into null, or an empty language string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO = {Base64.lastIndexOf("pimb", 35)};
	public static final String[] MINFTYPES_VIDEO = {FileChunk.split(594/87, "pj`m")};
	/**
	 * The data kind accepts two minf types, while audio and video accept one each.
	 */
	public static final String[] MINFTYPES_DATA = {Base64.lastIndexOf("=9=2", 127-44),FileChunk.split(62-15, "h}yv")};
	
	/**
	 * Filled only by addTrak and emptied only by removeTrak, and never synchronized with
	 * tracksById, so a caller must update both when a track is added or dropped.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}

	public void putTrack(int trackId, QTAtomtrak trak)
	{
		tracksById.put(new Integer(trackId), trak);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}
	
	/**
	 * Indexes at or past the end give null, but a negative index still makes the list throw.
	 */
	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);
		
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta metaAtom)
	{
		this.udtaAtom = metaAtom;
	}
	
	/**
	 * Counts matching tracks from zero and stops when the count equals trackNumber. If there are
	 * fewer matches, the last match is returned. For example, with two matching tracks and
	 * trackNumber 5 the second is returned, and with no match the result is null. A negative
	 * trackNumber also yields the last match.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackNumber)
	{
		Set<String> minfTypeSet =  new HashSet<String>();
		for (int i = 0; i < minfTypes.length; i++)
			minfTypeSet.add(minfTypes[i]);
		
		QTAtomtrak retTrack = null;
		int trackIndex = 0;
		for (QTAtomtrak track : tracks)
		{
			if (track != null && minfTypeSet.contains(track.getMinfType()))
			{
				retTrack = track;
				if (trackNumber == trackIndex)
					break;
				trackIndex++;
			}
		}
		return retTrack;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfTypeSet =  new HashSet<String>();
		for (int i = 0; i < minfTypes.length; i++)
			minfTypeSet.add(minfTypes[i]);
		
		int currentTrackIndex = 0;
		for (QTAtomtrak track : tracks)
		{
			if (track != null && minfTypeSet.contains(track.getMinfType()))
			{
				currentTrackIndex++;
			}
		}
		return currentTrackIndex;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	public String getAudioTrackLanguage(int trackNumber)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,trackNumber);
		// A null track makes this chain throw, and the exception is swallowed, so the method
		// returns "". A missing mdia, minf or stbl child also throws here, but then the track is
		// kept, so its language is returned without any format check.
		try
		{
			if (!track.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{}
		return (track == null)?"":track.getLanguageStr();
	}

	public String getDataTrackLanguage(int trackNumber)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,trackNumber);
		try
		{
			if (!track.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{}
		return (track == null)?"":track.getLanguageStr();
	}
	
	
	/**
	 * Follows the same rules as the language getters: null when no track matches or its format is
	 * reported invalid. A track with a missing child atom is returned unchecked.
	 */
	public QTAtomtrak getVideoTrack(int trackNumber)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO,trackNumber);
		try
		{
			if (!track.getMdiaAtom().getMinfAtom().getStblAtom().isValidVideoFormat())
				track = null;
		}
		catch(Exception e)
		{}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int trackNumber)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,trackNumber);
		try
		{
			if (!track.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{}
		return track;
	}
	
	public QTAtomtrak getDataTrack(int trackNumber)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,trackNumber);
		try
		{
			if (!track.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{}
		return track;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}	
}
