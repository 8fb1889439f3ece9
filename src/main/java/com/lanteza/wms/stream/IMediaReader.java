/*
 * Contract for a media reader used by a play loop. setProperties, setMediaReaderItem and init
 * configure it, open and close bracket the media, and it reports duration, length, path, extension
 * and metadata. Positions are opaque IMediaReaderStreamPosition objects that can be read and set
 * back, and seek answers with a PlaylistSeekResult. The write methods share the loop's state
 * objects (cursor, write control, write results, stats array and fast play settings) and return an
 * int.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	public List getMetadata();

	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);

	public void rewind();

	public PlaylistSeekResult seek(long timecode, int seekStyle);

	public void startPlayback();

	/**
	 * playStats is an array, so it is passed by reference; an implementation can update its
	 * entries in place for the caller.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode);

	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode);

	/**
	 * This overload collects output into a caller-given packet list rather than an OutputStream
	 * with AMF chunk objects.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings);

	public int sendZeroLengthPacket(int type, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream out, AMFObj chunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, boolean zeroTimecode);
}
