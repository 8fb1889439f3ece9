/*
 * Serves an on-demand media file as a Cupertino HTTP stream by building its chunk index and
 * producing encrypted or plain chunks from it. init sets up a disconnected stream on the
 * application instance and reads the encryption settings. open then picks a media reader for the
 * file's extension. indexFile has that reader fill the item list and attaches encryption info to
 * every item. fillChunk later fills each chunk through the same reader and encrypts it with that
 * item's info. The shared reader is read and replaced only under lock, and close releases it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open when the created reader implements IMediaReaderCupertino; null before open,
	 * after close or after a failed open.
	 */
	private IMediaReaderCupertino reader = null;
	private Object lock = new Object();
	private String encUrlPrefix = null;
	private String encKeyUrl = null;
	/**
	 * Separate ID3 header and footer frames are kept for audio-only and audio-video chunks;
	 * fillChunk and getID3Bitrate choose a pair by the isAudioOnly flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, the encryption info comes from the module callback
	 * onHTTPCupertinoEncryptionKeyVODChunk rather than from the URL prefix or the utility lookup.
	 */
	private boolean useEncryption = false;

	private String requestPath = null;

	public HTTPStreamerCupertinoIndexFile()
	{
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isAudioOnly);

		ID3Frames id3FramesHeaderToUse = isAudioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooterToUse = isAudioOnly ? id3FramesFooterAudio : id3FramesFooter;

		// With no reader the chunk is left unfilled, but it is still encrypted and both listener
		// notifications still fire.
		synchronized (lock)
		{
			if (reader != null)
				reader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, item, chunk, isAudioOnly, id3FramesHeaderToUse, id3FramesFooterToUse);
		}
		
		// The item's info is the one that indexFile assigned; a null value leaves the chunk
		// unencrypted.
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			// The module is called with mode 3 and the chunk's index before the chunk is encrypted
			// with the item's info.
			if (useEncryption)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isAudioOnly);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestPath, String streamExt, String streamName, long startTime, long endTime)
	{
		super.init(appContext, httpStreamerSession, requestPath, streamExt, streamName, startTime, endTime);

		MediaStreamMap streams = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpStreamerSession);

		this.requestPath = requestPath;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each setting is read first from the application context properties and then from the
		// application instance properties, with the earlier value as the default. An instance
		// value therefore overrides a context value, and a setting absent from both keeps its
		// initial null or false.
		encUrlPrefix = appContextProps.getPropertyStr(Base64.lastIndexOf("", -62 - -2), encUrlPrefix);
		encUrlPrefix = appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 47 * 15), encUrlPrefix);
		encKeyUrl = appContextProps.getPropertyStr(Base64.lastIndexOf("", 33 * 57), encKeyUrl);
		encKeyUrl = appInstanceProps.getPropertyStr(FileChunk.split(86 + 12, ""), encKeyUrl);
		useEncryption = appContextProps.getPropertyBoolean(Base64.lastIndexOf("", -13 - 58), useEncryption);
		useEncryption = appInstanceProps.getPropertyBoolean(FileChunk.split(43 + 90, ""), useEncryption);
				
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// The reader builds the items list that the loop below walks.
		synchronized (lock)
		{
			if (reader != null)
				reader.indexFile(this);
		}

		String streamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamName;

		// One source of stream-wide encryption info is chosen. The module callback (mode 1, chunk
		// -1) is kept only if its result is valid. Otherwise a key from the HTTP streamer context
		// is used when a URL prefix is configured. Otherwise the utility lookup is used.
		if (useEncryption)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, -1L, 1);
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (encUrlPrefix != null)
		{
			byte encKey[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
									
			// A null key leaves encInfo as it already was.
			if (encKey != null)
			{
				if (httpStreamerSession != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpStreamerSession, encKey);
				}
					
				String encPrefix = encUrlPrefix;
				if (encPrefix.endsWith("") == false)
					encPrefix += "";
				
				String encUrl = encPrefix + appInstance.getApplication().getName()+""+appInstance.getName()+""+ HTTPStreamerUtils.urlEncode(requestPath)+FileChunk.split(37 - 8, "");
				// The key is stored both as a hex string and as raw bytes, together with the key
				// URL built above.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, this.streamName);
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(11 * 17, "") + streamName + Base64.lastIndexOf("", 59 - 10) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 11 * 51) + streamName + Base64.lastIndexOf("", 15 * 7) + encInfo.getEncUrl());
		}

		// chunkNum makes the first item chunk 1. Each item gets a copy of the stream info, or an
		// empty one, for the mode-2 callback. A valid result that differs from the previous info
		// replaces it. Otherwise the item reuses the last info. Example: if only item 2 returns a
		// new valid key, item 1 keeps the stream info and items 2 and 3 both get the new key.
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		long chunkNum = 0;
		
		CupertinoEncInfo lastEncInfo = encInfo;
		while (it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();
			
			if (useEncryption)
			{
				CupertinoEncInfo newEncInfo = null;
				
				if (encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encInfo.clone();

				chunkNum++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, newEncInfo, chunkNum, 2);
				if (newEncInfo.isValid())
				{
					if (newEncInfo.equals(lastEncInfo) == false)
					{
						lastEncInfo = newEncInfo;
					}
				}
			}
			
			item.setEncInfo(lastEncInfo);
		}
	}

	@Override
	public void close()
	{
		// The base class is closed first. Any failure while closing the reader is only logged, and
		// reader is not set to null in that case.
		super.close();
		try
		{
			synchronized (lock)
			{
				if (reader != null)
					reader.close();
				reader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf("", 41 * 3) + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		synchronized (lock)
		{
			// A reader left from an earlier open is released through close before a new one is
			// built.
			if (reader != null)
				this.close();
			reader = null;
		}

		try
		{
			// The reader type is the stream extension with a fixed suffix, and it is looked up in
			// the virtual host's media reader table.
			String readerType = streamExt + Base64.lastIndexOf("", 993 / 147);
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerType);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String prefix = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, readerType, prefix, streamName);
				mediaReader.open(prefix, streamName);
				// Only readers that can fill Cupertino chunks are kept; any other reader is closed
				// again. On any exception the error is logged and reader stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						reader = (IMediaReaderCupertino) mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf("", -35 - -62) + streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf("", 89 + 90) + e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean isAudioOnly)
	{
		// Returns the extra bits per second that the header and footer frames add, treating
		// chunkDurationTarget as milliseconds. Example: a 100-byte header with a 10000 target
		// gives 100*8*1000/10000 = 80. The 8L forces long arithmetic before the division, and a
		// zero target returns 0.
		int id3Bitrate = 0;
		ID3Frames id3FramesHeaderToUse = isAudioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooterToUse = isAudioOnly ? id3FramesFooterAudio : id3FramesFooter;
		if (chunkDurationTarget > 0)
		{
			id3Bitrate += (int) (((id3FramesHeaderToUse.getSize() * 8L) * 1000) / chunkDurationTarget);
			id3Bitrate += (int) (((id3FramesFooterToUse.getSize() * 8L) * 1000) / chunkDurationTarget);
		}
		return id3Bitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// The frame objects themselves are returned, so changes made by a caller apply to the
		// frames that fillChunk uses.
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
