/*
 * Defines the per-stream index used by the HTTP streamer. init binds an instance to an application
 * context, a session, a stream extension and name, an index name and a play window. indexFile
 * builds the content, and the other methods read it back: ordered index items, stream names and
 * bitrates, codec, ID3, encryption and duration data, and a rendered playlist string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Takes playStart and playDuration here, and the setters further down can change them
	 * afterwards.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamExt, String streamName, String name, long playStart, long playDuration);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public String getTitleStr();
	public void setTitleStr(String title);

	public boolean isDoEncryption();
	public String getEncURL();
	public CupertinoEncInfo getEncInfo();

	/**
	 * getChunk looks up a chunk by its index string, and fillChunk fills a packetizer chunk from
	 * an index item; each takes a flag that is passed through by the caller.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkindexstring, boolean isFromCache);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunk, LiveStreamPacketizerCupertinoChunk lspChunk, boolean isFromCache);

	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	/**
	 * Unlike getStreamNames, this returns names as indexed, without the per-name adjustment or
	 * dropping of null results.
	 */
	public List<String> getStreamNamesRaw();

	public int getStreamMode();
	public void setStreamMode(int streamMode);

	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);

	public int getID3Bitrate(boolean useSourceBitrate);

	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);

	public WMSProperties getProperties();

	public String getPlaylistStr(boolean isSecure);

	public long getPlayStart();
	public long getPlayDuration();
	public void setPlayStart(long playStart);
	public void setPlayDuration(long playDuration);
	
	/**
	 * In the playlist index this returns null when no rendition has the exact bitrate.
	 */
	public String getStreamNameByBitrate(long bitrate);
}
