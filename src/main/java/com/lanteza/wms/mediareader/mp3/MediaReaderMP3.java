/*
 * Streams an MP3 file as timed audio packets for a media stream, using the JLayer Bitstream to
 * find frames. After setProperties and setMediaReaderItem, init builds a random-access file reader
 * and a scheduled wrapper sized by readAheadSize. open wraps that wrapper in a Bitstream and calls
 * readMetadata, which takes frequency, frame count and duration from the first frame header,
 * gathers ID3 tags and builds serialized metadata. seek turns a millisecond timecode into a byte
 * offset and sample count, and setStreamPosition applies it. Each writePackets call reads frames
 * from the shared bitstream and emits them either as chunked bytes on an OutputStream or as
 * AMFPacket objects, advancing currentSample and the caller's cursor; open, close, rewind and each
 * frame's processing synchronize on lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Implements IMediaReader for MP3 files; one instance holds the open file, the bitstream and the
 * stream parameters derived for a single media name.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from its estimated file position when looking for the next frame
	 * header; near the end of the file the read is cut to what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Underlying random-access reader; isOpen reports its open state, and close shuts it after
	 * fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Wrapper over fileStream that the Bitstream reads through; built once in init with the
	 * read-ahead size and trigger, and moved by setStreamPosition.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Frame reader over fileReader; null until open succeeds and again after close, which both
	 * writePackets overloads check under the lock before reading.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged error so open and readMetadata log at most one failure until the
	 * next open clears it.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream and position work; init replaces it with the media stream when one is
	 * given, so the stream and this reader share one monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Reader type string; init lowercases it and copies it into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.lastIndexOf("", 53 * 53);
	protected String mediaReaderExt = FileChunk.split(59 * 11, "");
	/**
	 * Holds the four sync bytes of the current frame, refilled from Header.getSyncHeader for every
	 * packet.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte prefix written ahead of every frame's sync bytes; readMetadata recomputes it from
	 * channels and frequency.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for a chunk header: byte 0 the basic header, bytes 1 to 3 the timecode, 4 to 6
	 * the size, 7 the type and 8 to 11 the source id in little-endian order, so up to 12 header
	 * bytes go out in one write.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Parameters of the first frame, set in readMetadata; sample2TC and the other converters
	 * divide by frequency, so they need a nonzero value.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;

	/**
	 * Bytes of audio data between the leading header region and the tail region: file length minus
	 * headerOffset minus tailOffset.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Estimated frame count; with samplesPerFrame and frequency it gives duration, and seek uses
	 * it to turn a timecode into a sample count.
	 */
	protected long maxFrames = 0;

	/**
	 * Length in milliseconds; -1 means not yet known, which makes getDuration probe the file
	 * itself, and zero or less makes writePackets report the end at once.
	 */
	protected long duration = -1;
	protected long length = 0;

	protected int channels = 0;
	protected int layers = 3;

	/**
	 * Serialized metadata buffers returned by getMetadata: the tag entry from decodeID3V2Tags
	 * comes first, then the duration entry from readMetadata.
	 */
	protected List metaData = null;

	/**
	 * When set, both writePackets overloads send no audio and report the end at once, so only
	 * metadata reaches the client.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.lastIndexOf("", -26 - -36);
	/**
	 * Sample index of the next frame to send; it is converted to the packet timecode before being
	 * advanced by samplesPerFrame.
	 */
	protected long currentSample = 0L;
	/**
	 * Makes the zero-frame-size error log once per reader instead of once per call.
	 */
	protected boolean bitrateErrorSent = false;

	/**
	 * Read-ahead settings passed to the wrapper in init; the trigger defaults to half the size,
	 * 8192 for the default 16384.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = FileChunk.split(45 + 115, "");
	protected IApplicationInstance appInstance = null;

	/**
	 * When set and the stream is not VBR, the frame count is recomputed from the average measured
	 * size of a window of frames instead of the header estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	
	/**
	 * Pictures from ID3v2 frames keyed by picture type, so a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// Starts with the value readMetadata computes for stereo at 32000 Hz or more: 34 plus 1 is
		// 35, and 35 with 0x0c set is 47.
		this.packetHeader[0] = 47;
	}

	/**
	 * Reads reader settings, keeping the current field values as defaults; must run before init,
	 * since init builds the readers from readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.justID3Tags = properties.getPropertyBoolean(FileChunk.split(975 / 189, ""), false);
		this.readID3Tags = properties.getPropertyBoolean(Base64.lastIndexOf("", 221 / 64), this.readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(Base64.lastIndexOf("", -12 - 1), this.readAttachedPictures);
		this.readAheadSize = properties.getPropertyInt(FileChunk.split(60 - -58, ""), this.readAheadSize);
		// The trigger is reset to half the new size before its own property is read, so an unset
		// trigger follows the size: a size of 32768 gives 16384.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = properties.getPropertyInt(Base64.lastIndexOf("", 5 + 55), this.readAheadTrigger);
		this.randomAccessReaderClass = properties.getPropertyStr(Base64.lastIndexOf("", 31 * 45), this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.lastIndexOf("", 37 * 13), this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = properties.getPropertyInt(FileChunk.split(-24 - 56, ""), this.calculateMoreAccurateFrameWindow);

		// Logs the resulting settings only when debug logging is on.
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(427 / 88, "")+ this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 53 - -38)+ this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(23 * 41, "")+ this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(21 * 61, "")+ this.readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(93 + 17, "")+ this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 80 + 96) + this.randomAccessReaderClass);
		}
	}

	/**
	 * Must be set before init, which reads the file extension from it.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and builds the reader chain without opening the file; the call order is
	 * setProperties, setMediaReaderItem, init, then open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaSpec, String basePath, String mediaName)
	{	
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object itself becomes the lock, so code synchronizing on the
		// stream excludes this reader's frame work.
		this.lock = stream == null ? this.lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// The factory picks the reader implementation named by randomAccessReaderClass; the
		// wrapper built over it is what the bitstream will read.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);
		this.appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens the file and reads its metadata under the lock. Any failure, including the exception
	 * readMetadata throws for a duration of zero or less, is logged once and swallowed, leaving
	 * the reader in whatever state it reached.
	 */
	public void open(String name, String options)
	{
		synchronized(this.lock)
		{
			// Reopening goes through close so the old bitstream and readers are released and the
			// derived fields reset before new ones are opened.
			if(this.fileStream.isOpen())
				this.close();

			try
			{
				this.fileStream.open();
				this.fileReader.open();
				// The bitstream reads through fileReader, so its position follows seeks applied to
				// fileReader.
				this.bitstream = new Bitstream(this.fileReader);

				// Cleared before readMetadata so a failure in this open is logged even if an
				// earlier one was.
				this.errorReported = false;
				this.appInstance.notifyMediaReaderOpen(this, stream);
				// Listeners hear that the reader opened before metadata is read, and again after
				// extraction finishes.
				this.readMetadata();
				this.appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 31 * 51) + e.toString());

				this.errorReported = true;
			}
		}
	}


	/**
	 * Releases the bitstream, wrapper and file in that order, each in its own try so a failure in
	 * one does not skip the rest, then clears the derived values; duration goes back to -1 so
	 * getDuration probes the file again.
	 */
	public void close()
	{
		try
		{
			synchronized(this.lock)
			{
				if (this.bitstream != null)
					this.bitstream.close();

				this.bitstream = null;

				try
				{
					if (this.fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 88 - 1));
						this.fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 6 + 62) + e.toString());
				}

				try
				{
					if (this.fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 86 + 2));
						this.fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(67 + 109, "")+ e.toString());
				}

				this.frequency = 0;
				this.samplesPerFrame = 0;
				this.streamSize = 0;
				this.maxFrames = 0;
				this.headerOffset = 0;
				this.tailOffset = 0;
				this.duration = -1;
				this.length = 0;
				this.bitrate = 0;
			}

			// The close notification is sent outside the lock.
			this.appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 9 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The open state comes from the underlying file reader; before init there is none and the
	 * result is false.
	 */
	public boolean isOpen()
	{
		if (this.fileStream != null)
			return this.fileStream.isOpen();

		return false;
	}

	/**
	 * Derives stream parameters from the first frame, optionally refines the frame count, builds
	 * the metadata buffers and the packet prefix, then rewinds the bitstream. Throws when no
	 * positive duration results, which open catches and logs.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			this.length = this.fileStream.length();
			Header header;
			// Reading the first frame also lets the bitstream report where the audio starts
			// (header_pos) and how many bytes trail it (tail_size).
			header = this.bitstream.readFrame();
			if (header != null)
			{
				this.frequency = header.frequency();
				this.bitrate = header.bitrate();			
				this.samplesPerFrame = header.samples_per_frame();
				this.headerOffset = this.bitstream.header_pos();
				this.tailOffset = this.bitstream.tail_size();
				this.streamSize = this.length - this.headerOffset - this.tailOffset;
				this.isVBR = header.vbr();
			
				// The header estimates the frame count from the audio byte count, passed as an
				// int.
				this.maxFrames = header.max_number_of_frames((int)this.streamSize);
				
				// Duration in ms is total samples over frequency: 11484 frames of 1152 samples at
				// 44100 Hz gives 13229568000 / 44100, rounded to 299990.
				if (frequency > 0)
					this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
				else
					this.duration = 0;

				// The three two-channel modes give 2 and single channel gives 1; any other value
				// leaves channels unchanged.
				switch (header.mode())
				{
					case Header.STEREO:
						this.channels = 2;
						break;
					case Header.JOINT_STEREO:
						this.channels = 2;
						break;
					case Header.DUAL_CHANNEL:
						this.channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						this.channels = 1;
						break;
				}

				this.layers = header.layer();

				// ID3 parsing runs here, before the duration entry is added below, because
				// decodeID3V2Tags resets metaData.
				if (this.readID3Tags)
					this.decodeID3V2Tags();

				// Closing the frame releases its bytes so the next readFrame starts from the
				// following header.
				this.bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			// Errors are logged once; processing carries on so a duration already computed is
			// still used.
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(40 + 42, "")+ e.toString());

			this.errorReported = true;
		}

		// The refinement walks frames from the start, summing the file pointer difference across
		// each frame read, and stops after calculateMoreAccurateFrameWindow plus one measured
		// frames or at the end of the stream.
		if(this.calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				int frameCt = 0;
				int frameSize = 0;
				long lastFilePos = -1;
				// Rewinding starts the measurement at the first frame rather than after the header
				// frame already read.
				this.bitstream.rewind();

				while (true)
				{
					// No size is recorded until a previous position exists, so a pass with no
					// earlier position only records a starting point.
					if (lastFilePos > 0L)
					{
						frameSize += (int) (this.fileReader.getFilePointer() - lastFilePos);
						frameCt++;

						if (frameCt > this.calculateMoreAccurateFrameWindow)
							break;
					}
					lastFilePos = this.fileReader.getFilePointer();
					if (this.bitstream.readFrame() != null)
						this.bitstream.closeFrame();
					else
						break;
				}

				if (frameCt > 0)
				{
					// The average frame size replaces the header estimate: 4800000 audio bytes
					// over an average of 417.96 bytes gives about 11484 frames.
					double avgFrameSize = (double) frameSize / (double) frameCt;
					if (avgFrameSize > 0)
					{
						this.maxFrames = (int) Math.round((double) this.streamSize / avgFrameSize);
						if (this.frequency > 0)
							this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(53 * 3, "") + e.toString());

				this.errorReported = true;
			}
		}

		// Duration metadata is only built for a positive duration; otherwise it is left out and
		// the method throws below.
		if (this.duration > 0)
		{
			if (this.metaData == null)
				this.metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			// Duration is sent in seconds as a double, 299990 ms becoming 299.99.
			double duration = (double) this.duration / 1000.0;
			metaObj.put(Base64.lastIndexOf("", 5 * 27), new AMFDataItem(duration));
			metaObj.put(Base64.lastIndexOf("", 44 - 30), new AMFDataItem(Base64.lastIndexOf("", 379 / 97)));
			if (this.frequency > 0)
				metaObj.put(FileChunk.split(3 + 10, ""), new AMFDataItem(this.frequency));

			if (this.streamSize > 0 && this.duration > 0)
			{
				// The data rate is bytes per second divided by 1024 in integer arithmetic: 4800000
				// bytes over 299990 ms gives 4800000000 / 307189760, stored as 15.
				long audioDataRate = (this.streamSize * 1000L) / (this.duration * 1024L);
				metaObj.put(FileChunk.split(61 * 43, ""), new AMFDataItem(audioDataRate));
			}

			// The entry is a two-item list, a name item followed by the object, serialized and
			// wrapped so getMetadata can hand it out.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.split(29 + 84, "")));
			list.add(metaObj);

			byte[] data = list.serialize();

			this.metaData.add(ByteBuffer.wrap(data));
		}

		try
		{
			// Rewinding returns the bitstream to the first frame so playback starts at the
			// beginning.
			this.bitstream.rewind();

			// The prefix is rebuilt from a base of 34: one channel adds 0 and two add 1, then the
			// frequency sets 0x0c, 0x08 or 0x04, with nothing set below 11025 Hz. Mono at 22050 Hz
			// gives 34 with 0x08 set, which is 42.
			this.packetHeader[0] = 34;
			this.packetHeader[0] += (byte) (this.channels - 1);

			// sample rate bits of the audio tag header
			if (this.frequency >= 32000)
				this.packetHeader[0] |= 0x0c;
			else if (this.frequency >= 22050)
				this.packetHeader[0] |= 0x08;
			else if (this.frequency >= 11025)
				this.packetHeader[0] |= 0x04;

			// When the client passes the version test, the prefix becomes 46, with the low bit set
			// for two or more channels, so stereo gives 47 and mono 46.
			if (this.isConfigDecodeCapable(this.stream))
			{
				this.packetHeader[0] = 46;
				if (this.channels >= 2)
					this.packetHeader[0] |= 1;
			}
		}
		catch (Exception e)
		{
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(46 - -30, "")+ e.toString());

			this.errorReported = true;
		}

		// Thrown after the prefix is set, so a file with no duration still ends with the bitstream
		// rewound and the prefix computed.
		if (this.duration <= 0)
			throw new Exception(Base64.lastIndexOf("", -32 - 41) + this.mediaName);
	}

	/**
	 * Returns true only when the stream has a client and that client's version test returns zero
	 * or more; with no stream or no client it returns false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				if (client.testFlashVersion(new int[] {  } ) >= 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * Parses ID3v2 and ID3v1 tags through a second reader on the same file, so fileStream's
	 * position is untouched. Each value becomes a property of one metadata object, named from the
	 * virtual host's tag map when it has an entry and by the tag identifier otherwise; if any
	 * value was found, that object replaces metaData as a single serialized entry. Attached
	 * pictures are collected into attachedPictures along the way.
	 */
	protected void decodeID3V2Tags()
	{
		int tagCt = 0;
		IRandomAccessReader stream = null;

		try
		{
			stream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

			stream.open();
			AMFDataObj metaObj = new AMFDataObj();
			MP3File mp3File = new MP3File(stream, false);

			if (mp3File != null)
			{
				// Without a media stream there is no virtual host, so an empty map is used and
				// every property keeps its raw identifier.
				Map tagMap = this.stream != null ? this.stream.getStreams().getVHost().getMp3TagMap() : new HashMap();
				// get ID3V2 values
				if (mp3File.hasID3v2Tag())
				{
					Iterator mp3iter = mp3File.getID3v2Tag().iterator();
					while (mp3iter.hasNext())
					{
						// Placeholders for the log messages in case the frame fails before its
						// identifier and description are read.
						String description = Base64.lastIndexOf("", 119 + 60);
						String propertyName = FileChunk.split(13 * 59, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) mp3iter.next();

							AbstractMP3FragmentBody fragment = frame.getBody();
							if (fragment != null)
							{
								propertyName = frame.getIdentifier();
								String ident = propertyName;
								// Only the first four characters of the identifier are used for
								// picture detection and the tag map lookup; the full identifier
								// remains the fallback property name.
								if (ident.length() > 4)
									ident = ident.substring(0, 4);

								description = fragment.getBriefDescription();
								// Frames with no brief description are skipped entirely and not
								// counted.
								if (description != null)
								{
									if (readAttachedPictures)
									{
										if (ident.equals(Base64.lastIndexOf("", 47 * 25)))
										{
											// Defaults used when a field is missing are encoding 0
											// and picture type 16; any failure while reading the
											// fields is ignored and leaves the defaults and nulls
											// in place.
											int textEncoding = 0;
								        	int pictureType = 16;
								        	String mimeType = null;
								        	String pictureDescription = null;
								        	byte[] pictureData = null;
								        	
											try
								        	{
												Long lv = (Long)(fragment).getObject(Base64.lastIndexOf("", 37 * 23));
												if(lv!=null)
													textEncoding = lv.intValue();
												
												lv = (Long)(fragment).getObject(FileChunk.split(14 - -35, ""));
												if(lv!=null)
													pictureType = lv.intValue();
												
												mimeType = (String)(fragment).getObject(Base64.lastIndexOf("", 2 - -63));
												pictureDescription = (String)(fragment).getObject(FileChunk.split(3 * 55, ""));
												pictureData = (byte[])(fragment).getObject(Base64.lastIndexOf("", 24 - -7));
								        	}
								        	catch (Exception ex)
								        	{
								        	}
								        	
								        	// A picture is stored only when its data was read;
								        	// mime type and description are optional.
								        	if (pictureData != null)
								        	{
								        		ID3V2FrameAttachedPicture attPic = new ID3V2FrameAttachedPicture();
								        		attPic.setTextEncoding(textEncoding);
								        		attPic.setPictureType(pictureType);
								        		attPic.setPictureData(pictureData);
								        		if (mimeType != null)
								        			attPic.setMimeType(mimeType);
								        		if (pictureDescription != null)
								        			attPic.setDescription(pictureDescription);
								        		attachedPictures.put(new Integer(pictureType), attPic);
								        	}
										}
									}
									
									// The tag map entry, if any, gives the property name under a
									// configured key; an entry without a name falls back to the
									// full identifier.
									Map dataMap = (Map)tagMap.get(ident);
									if (dataMap != null)
									{
										String name = (String) dataMap.get(Base64.lastIndexOf("", 11 * 5));
										if (name != null)
											metaObj.put(name, new AMFDataItem(description));
										else
											metaObj.put(propertyName, new AMFDataItem(description));
									}
									else
									{
										metaObj.put(propertyName, new AMFDataItem(description));
									}
									
									// Counts the values added; the count decides whether any
									// metadata entry is produced.
									tagCt++;
								}
							}
						}
						catch (UnsupportedOperationException ex)
						{
							// ignore because this tag is not supported by the file
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 1695 / 245)+ propertyName + FileChunk.split(14 - -6, "") + description + FileChunk.split(694 / 153, "") + ex.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(35 * 41, "")+ propertyName + FileChunk.split(554 / 126, "") + description + Base64.lastIndexOf("", 673 / 203)+ e.toString());
						}
					}
				}

				// ID3v1 fields are read one by one, each in its own try so a failing field does
				// not stop the rest; null or empty values are skipped, and each value added is
				// counted.
				if (mp3File.hasID3v1Tag())
				{
					String propertyName = "";
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();

					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							// Each ID3v1 field uses one fixed name both as the tag map key and as
							// the fallback property name.
							propertyName = FileChunk.split(446 / 109, "");
							String value = id3v1Tag.getSongTitle();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(Base64.lastIndexOf("", 42 - 20)), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(123 - 72, "")+ ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", -53 - 56) + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							propertyName = FileChunk.split(73 + 58, "");
							String value = id3v1Tag.getLeadArtist();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(FileChunk.split(27 * 19, "")), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 673 / 158) + ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 108 - 82) + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							propertyName = Base64.lastIndexOf("", 971 / 251);
							String value = id3v1Tag.getAlbumTitle();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(Base64.lastIndexOf("", -11 - -16)), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(10 - -33, "")+ ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(-61 - -45, "") + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							propertyName = Base64.lastIndexOf("", 34 + 93);
							String value = id3v1Tag.getYearReleased();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(Base64.lastIndexOf("", 9 * 41)), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", -63 - 34) + ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 15 * 61) + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							propertyName = FileChunk.split(-29 - -54, "");
							String value = id3v1Tag.getSongComment();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(Base64.lastIndexOf("", 55 * 59)), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 5 * 47) + ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 48 - -50) + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							propertyName = FileChunk.split(275 / 76, "");
							String value = id3v1Tag.getSongGenre();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(FileChunk.split(37 * 47, "")), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 23 * 29)+ ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(3 * 33, "") + e.toString());
					}
					
					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							propertyName = Base64.lastIndexOf("", 303 / 67);
							String value = id3v1Tag.getTrackNumberOnAlbum();
							Map dataMap = (Map) tagMap.get(propertyName);
							if (dataMap != null)
								metaObj.put((String) dataMap.get(FileChunk.split(311 / 90, "")), new AMFDataItem(value));
							else
								metaObj.put(propertyName, new AMFDataItem(value));
							tagCt++;
						}
					}
					catch (UnsupportedOperationException ex)
					{
						// ignore because this tag is not supported by the file
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 55 + 59) + ex.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(100 - 7, "") + e.toString());
					}
				}
			}

			
			// The logger is kept only when debug is on, so the per-entry dump below is skipped
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Any earlier metadata is dropped here; readMetadata appends the duration entry
			// afterwards.
			this.metaData = null;

			if (tagCt > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();

				if (logger != null)
				{
					// Dumps the object's entries by index, one per counted value.
					for (int index = 0; index < tagCt; index++)
					{
						String key = metaObj.getKey(index);
						AMFDataItem item = (AMFDataItem) metaObj.get(key);
						logger.debug(FileChunk.split(532 / 104, "")+ key + "" + item.toString());
					}
				}

				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(Base64.lastIndexOf("", 43 * 5)));
				list.add(metaObj);
				
				byte[] data = list.serialize();

				this.metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 636 / 149) + e.toString());
			e.printStackTrace();
		}

		// The second reader is closed whether or not parsing succeeded.
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(43 - 7, "")+ e.toString());
		}
	}

	/**
	 * Null until readMetadata builds an entry; the held list itself is returned.
	 */
	public List getMetadata()
	{
		return this.metaData;
	}

	/**
	 * Does nothing before open or after close, when there is no bitstream.
	 */
	public void rewind()
	{
		if (this.bitstream == null)
			return;

		synchronized(this.lock)
		{
			this.bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds with integer division: 66150 samples at 44100 Hz
	 * gives 1500.
	 */
	protected long sample2TC(long currentSample)
	{
		return (currentSample * 1000) / this.frequency;
	}

	/**
	 * The same conversion on a 90000-per-second clock: 44100 samples at 44100 Hz gives 90000.
	 */
	protected long sample290(long currentSample)
	{
		return (currentSample * 90000) / this.frequency;
	}

	/**
	 * Inverse of sample2TC: 1500 ms at 44100 Hz gives 66150 samples.
	 */
	protected long tc2Sample(long tcPos)
	{
		return (tcPos  * this.frequency) / 1000;
	}

	/**
	 * Calls touch on the stream's client when both exist; seek calls it around each step of
	 * reading and scanning its block.
	 */
	public void touchClient()
	{
		if(this.stream!=null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Maps a timecode in ms to a file offset and sample count without moving the playback readers;
	 * the caller applies the result through setStreamPosition. Returns null if the file no longer
	 * exists, and falls back to the first frame at sample 0 when no position is found.
	 */
	public PlaylistSeekResult seek(long tcPos, int frameNum)
	{
		PlaylistSeekResult seekResult = null;
		// Negative timecodes are clamped to 0 and, below, timecodes past the end are clamped to
		// duration.
		if (tcPos <= 0L)
			tcPos = 0L;

		boolean processed = false;
		if (this.fileStream.exists() == false)
			return null;

		if (this.duration > 0L)
		{
			if (tcPos > this.duration)
				tcPos = this.duration;

			long seekOffset = -1;
			long posValue = 0L;

			IRandomAccessReader stream2 = null;
			if (tcPos <= 0L)
			{
				seekOffset = this.headerOffset;
				posValue = 0L;
			}
			else
			{
				// Linear byte estimate: headerOffset 1000, streamSize 4800000, duration 300000 ms
				// and tcPos 60000 give 1000 + 960000 = 961000.
				long seekFilePos = this.headerOffset + (this.streamSize * tcPos) / this.duration;
				
				if (seekFilePos >= this.headerOffset + this.streamSize)
				{
					seekOffset = this.headerOffset + this.streamSize;
					posValue = this.maxFrames * this.samplesPerFrame;
				}
				else
				{
		    		try
		    		{
		    			// A separate reader is opened so the search leaves the playback readers
		    			// where they are.
		    			stream2 = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		    			stream2.open();
		    			long readLen = MediaReaderMP3.SYNCBLOCKSIZE;
		    			
		    			// If a full block would pass the end of the file, the start backs off by
		    			// one average frame (streamSize / maxFrames, or 256 with no frame count)
		    			// and the read is cut to the end of the file.
		    			if (seekFilePos + readLen > stream2.length())
		    			{
		    				long packetSize = 256;
		    				if (this.maxFrames > 0)
		    					packetSize = this.streamSize / this.maxFrames;
		    				
		    				if (packetSize > 0 && packetSize < seekFilePos)
		    					seekFilePos = seekFilePos - packetSize;
		    					
		    				readLen = stream2.length() - seekFilePos;
		    			}
		    			
		    			stream2.seek(seekFilePos);

		    			byte[] data = new byte[(int) readLen];
		    			this.touchClient();
		    			stream2.read(data, 0,data.length);
		    			this.touchClient();
		    			// Finds the offset of the first frame header in the block using the known
		    			// bitrate; a negative value means none was found.
		    			int hdrOffset = MP3Utils.decodeFirstChunkMP3(data, 0, data.length, this.bitrate);
		    			this.touchClient();
		    			if (hdrOffset >= 0)
		    			{
							seekOffset = seekFilePos + hdrOffset;
							// The sample position is proportional to time: 11484 frames of 1152
							// samples at tcPos 60000 of 300000 gives 2645913 samples after integer
							// division.
							posValue = this.maxFrames * this.samplesPerFrame * tcPos / this.duration;
		    			}
		    			else
						{
							// no frame found: past 95% of the duration, fall back to the tail
							if ((tcPos * 100.0 / this.duration) > 95)
							{
								seekOffset = this.headerOffset + this.streamSize;
								posValue = this.maxFrames * this.samplesPerFrame;
							}
						}
		    		}
		    		catch (Exception e) {}
				}
			}

			try
			{
				if (stream2 != null)
					stream2.close();
			}
			catch (Exception e) {}

			stream2 = null;
			// Only a found offset produces a result here; otherwise the fallback below points at
			// the first frame.
			if (seekOffset >= 0)
			{
				processed = true;
				seekResult = new PlaylistSeekResult(0L);
				// The reported timecode is sample2TC of the sample position, so it can differ
				// slightly from the requested tcPos.
				seekResult.setResults(new MP3StreamPosition(seekOffset, posValue), this.sample2TC(posValue), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}

		if (!processed)
		{
			seekResult = new PlaylistSeekResult(0L);
			seekResult.setResults(new MP3StreamPosition(this.headerOffset, 0L), 0L, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}

	/**
	 * Reports currentSample together with fileStream's file pointer; the pointer comes from
	 * fileStream, while setStreamPosition seeks fileReader.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();
		try
		{
			pos.setSample(this.currentSample);

			if(this.fileStream!=null)
				pos.setFilePos(this.fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 86 - 66) + e.toString());
		}

		return pos;
	}

	/**
	 * Applies a position from seek or getStreamPosition: the wrapper moves to its file offset and
	 * currentSample to its sample, so the next writePackets timecodes continue from there. The
	 * argument must be an MP3StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		MP3StreamPosition pos = (MP3StreamPosition) streamPos;
		
		try
		{
			if(this.fileReader!=null)
				this.fileReader.seek(pos.getFilePos());
			
			this.currentSample = pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(749 / 175, "") + e.toString());
		}
	}

	/**
	 * Not supported by this reader; always returns 0.
	 */
	public int rewriteLastPacket(int streamId, long inPos, boolean keepTimecodeIntact, IMediaStream stream, OutputStream outStream, AMFObj outChunk, PlaylistCursor readerCursor, long[] timecodesSent, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}
	
	/**
	 * Called when the playback is started
	 */
	public void startPlayback()
	{
	}

	/**
	 * No keyframe is generated for MP3; always returns 0.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj outChunk, AMFObj outChunk2k, AMFObj outChunk3f, PlaylistCursor readerCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodesSent, FastPlaySettings fastPlaySettings,
			boolean sendH264Params)
	{
		return 0;
	}
	
	/**
	*
	*	Write packets to the output stream
	*
	*	@param stream
	*	@param outStream
	*	@param outChunk
	*	@param readerCursor
	*	@param writeControl
	*	@param writeResults
	*	@param timecodesSent
	*	@param fastPlaySettings
	*	@param keepTimecodeIntact
	* 	return
	*		total number of bytes written
	*/
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj outChunk, AMFObj outChunk2k, AMFObj outChunk3f, PlaylistCursor readerCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodesSent, FastPlaySettings fastPlaySettings, boolean keepTimecodeIntact)
	{
		// Holds the number of bytes written, headers included; it is returned and added to
		// timecodesSent[0].
		int totalPacketsWritten = 0;

		// check to make sure there is only ID3 tag data sent to the client
		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalPacketsWritten;
		}
		
		// Without a positive duration, or without a bitstream because the reader is not open, the
		// call reports the end and writes nothing.
		if (this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalPacketsWritten;
		}

		synchronized(this.lock)
		{
			if (this.bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalPacketsWritten;
			}
		}

		Header header = null;
		int packetCt = 0;
		
		// A max timecode of 0 means one frame per call; otherwise frames are sent until the
		// running timecode reaches it.
		long toTimecode = writeControl.getMaxTC();
		long posTC = readerCursor.getLastAudioTC();

		// Works on a local copy and stores it back after each frame, so a frame dropped for a
		// negative timecode does not advance the sample.
		long currentSample = this.currentSample;
		try
		{
			// Each frame is read before the lock is taken; the lock is held while that frame is
			// processed and written.
			while ((header = this.bitstream.readFrame()) != null)
			{
				synchronized(this.lock)
				{
					if(!readerCursor.isBreakLoop())
					{
						boolean isAbsoluteTimecode = readerCursor.isSendAbsAudioTC();

						// A frame with no size cannot be sent; the loop stops without marking the
						// end.
						if (this.bitstream.framesize <= 0)
						{
							if (!this.bitrateErrorSent)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 178 / 44) + this.bitstream.framesize + FileChunk.split(3 * 31, ""));
								this.bitrateErrorSent = true;
							}
							break;
						}
						else
						{
							int streamid = outChunk.getId();
							int src = this.stream.getSrc();
							// The chunk payload is 1 prefix byte, 4 sync bytes and the frame
							// bytes: a 413-byte frame gives 418.
							int chunkSize = this.bitstream.framesize + 4 + 1;
							int type = 8;
							long tagTimecode = 0;

							// A new chunk or an absolute timecode forces the source id into the
							// header; setNew(false) makes later frames on this chunk leave it out
							// unless the source changes or the timecode is absolute.
							boolean forceHeaderWrite = outChunk.isNew() | isAbsoluteTimecode;
							outChunk.setNew(false);

							int headerSize = 0;

							// The first frame after a start or seek carries an absolute timecode,
							// its time plus the start offset; later frames carry the gap since the
							// previous one. A negative absolute value drops the frame.
							if (readerCursor.isSendAbsAudioTC())
							{
								readerCursor.setSendAbsAudioTC(false);
								tagTimecode = this.sample2TC(currentSample) + readerCursor.getStartTCOffset();
								if(tagTimecode<0)
								{
									this.bitstream.closeFrame();
									continue;
								}
							}
							else
								tagTimecode = this.sample2TC(currentSample) - posTC;
							
							// posTC becomes the frame's start time: with 1152 samples per frame at
							// 44100 Hz, sample 2304 gives 52 ms, and with a previous posTC of 26
							// the delta is 26.
							posTC += tagTimecode;
							currentSample += this.samplesPerFrame;

							readerCursor.setLastAudioTC(posTC);
							readerCursor.incAudioPacketCount();
							readerCursor.setLastTC(posTC);

							this.currentSample = currentSample;

							writeResults.setLastTC(posTC);
							writeResults.incAudioPackets();

							packetCt++;

							headerSize = 1;

							// With keepTimecodeIntact the written timecode is 0, while the cursor
							// and results still track posTC.
							if (keepTimecodeIntact)
								tagTimecode = 0;

							// The header size grows from 1: plus 4 for the source id when needed,
							// plus 4 for size and type, plus 3 for the timecode, giving 8 or 12.
							this.workBuffer[0] = (byte) (streamid & 0xff);

							if (forceHeaderWrite || outChunk.getSrc() != src)
							{
								workBuffer[8] = (byte) (src & 0xff);
								workBuffer[9] = (byte) ((src >> 8) & 0xff);
								workBuffer[10] = (byte) ((src >> 16) & 0xff);
								workBuffer[11] = (byte) ((src >> 24) & 0xff);
								outChunk.setSrc(src);

								headerSize += 4;
								forceHeaderWrite = true;
							}

							if (forceHeaderWrite || outChunk.getSize() != chunkSize)
							{}

							workBuffer[4] = (byte) ((chunkSize >> 16) & 0xff);
							workBuffer[5] = (byte) ((chunkSize >> 8) & 0xff);
							workBuffer[6] = (byte) (chunkSize & 0xff);

							workBuffer[7] = (byte) type;

							outChunk.setSize(chunkSize);
							outChunk.setType(type);

							headerSize += 4;
							
							// the timecode is always written
							boolean writeTimecode = true;
							boolean extendedTimecodeWritten = false;
							// Timecodes of 0xffffff or more are written as the 0xffffff marker,
							// with the full 32-bit value sent as four extra bytes after the
							// header.
							if (writeTimecode || outChunk.getTimecode() != tagTimecode)
							{
								if (tagTimecode >= 0xffffff)
								{
									this.workBuffer[1] = (byte) 0xff;
									this.workBuffer[2] = (byte) 0xff;
									this.workBuffer[3] = (byte) 0xff;
									extendedTimecodeWritten = true;
								}
								else
								{
									this.workBuffer[1] = (byte) ((tagTimecode >> 16) & 0xffL);
									this.workBuffer[2] = (byte) ((tagTimecode >> 8) & 0xffL);
									this.workBuffer[3] = (byte) (tagTimecode & 0xffL);
								}
								outChunk.setTimecode(tagTimecode);

								headerSize += 3;
							}
							
							if (AMFObj.AMFDEBUGHEADERSIZE)
							{
								String headerSizeStr = FileChunk.split(90 - 62, "");
								headerSizeStr += headerSize;
								if (headerSize <= 4)
								{
									WMSLoggerFactory.getLogger(null).error(headerSizeStr);
								}
								else
								{
									WMSLoggerFactory.getLogger(null).info(headerSizeStr);
								}
							}

							// Stream ids of 64 and above use a two-byte basic header, the format
							// bits and then the id minus 64, followed by workBuffer from byte 1;
							// this adds one byte to the count.
							if (streamid >= 64)
							{
								byte[] shortBuff = new byte[2];
								
								// The top two bits encode the header size: 0xc0 for 1, 0x80 for 4,
								// 0x40 for 8 and 0x00 for 12.
								switch (headerSize)
								{
									case 1:
										shortBuff[0] = (byte) 0xc0;
										break;
									case 4:
										shortBuff[0] = (byte) 0x80;
										break;
									case 8:
										shortBuff[0] = (byte) 0x40;
										break;
									case 12:
										shortBuff[0] = (byte) 0x00;
										break;
								}

								int streamId2 = streamid - 64;
								// stream ID - 64
								shortBuff[1] = (byte) (streamId2 & 0xff);
								outStream.write(shortBuff, 0, 2);

								outStream.write(this.workBuffer, 1, headerSize - 1);
								totalPacketsWritten += (headerSize + 1);
							}
							else
							{
								// For ids below 64 the format bits are ORed into byte 0; a 12-byte
								// header needs no bits, so it has no case.
								switch (headerSize)
								{
									case 1:
										this.workBuffer[0] |= (byte) 0xc0;
										break;
									case 4:
										this.workBuffer[0] |= (byte) 0x80;
										break;
									case 8:
										this.workBuffer[0] |= 0x40;
										break;
								}
								outStream.write(workBuffer, 0, headerSize);
								totalPacketsWritten += headerSize;
							}

							if (extendedTimecodeWritten)
							{
								this.workBuffer[0] = (byte) ((tagTimecode >> 24) & 0xffL);
								this.workBuffer[1] = (byte) ((tagTimecode >> 16) & 0xffL);
								this.workBuffer[2] = (byte) ((tagTimecode >> 8) & 0xffL);
								this.workBuffer[3] = (byte) (tagTimecode & 0xffL);

								outStream.write(this.workBuffer, 0, 4);
								totalPacketsWritten += 4;
							}

							// The sync bytes are taken from the current frame and written after
							// the prefix byte, ahead of the frame body.
							header.getSyncHeader(this.syncHeader);

							outStream.write(this.packetHeader, 0, 1);
							totalPacketsWritten += 1;

							outStream.write(this.syncHeader, 0, 4);
							totalPacketsWritten += 4;

							// timecodesSent[1] counts frames sent; timecodesSent[0] gets the byte
							// total at the end.
							timecodesSent[1]++;

							if (chunkSize > 0)
							{
								// The frame body is split at the cursor's chunk size, and the
								// first piece is shorter by the 5 prefix and sync bytes already in
								// the chunk: with chunk size 128, a 413-byte frame goes out as
								// 123, 128, 128 and 34 bytes.
								int lengthLeft = this.bitstream.framesize;
								int frameOffset = 0;

								// the first chunk already holds the 5 bytes of packet and sync header
								int bytesInChunk = 5;

								do
								{
									// Each later piece starts with a one-byte continuation header,
									// or two bytes for ids of 64 and above, and repeats the
									// extended timecode when one was used.
									if (bytesInChunk == 0)
									{
										if (streamid >= 64)
										{
											this.workBuffer[0] = (byte) 0xC0;

											this.workBuffer[1] = (byte) ((streamid - 64) & 0xff);

											// write stream id - 64
											outStream.write(this.workBuffer, 0, 2);
											totalPacketsWritten += 2;
										}
										else
										{
											workBuffer[0] = (byte) (streamid & 0xff);
											workBuffer[0] |= (byte) 0xC0;

											// write small header
											outStream.write(this.workBuffer, 0, 1);
											totalPacketsWritten += 1;
										}

										if (extendedTimecodeWritten)
										{
											this.workBuffer[0] = (byte) ((tagTimecode >> 24) & 0xffL);
											this.workBuffer[1] = (byte) ((tagTimecode >> 16) & 0xffL);
											this.workBuffer[2] = (byte) ((tagTimecode >> 8) & 0xffL);
											this.workBuffer[3] = (byte) (tagTimecode & 0xffL);

											outStream.write(this.workBuffer, 0, 4);
											totalPacketsWritten += 4;
										}
									}

									int packetBytesToWrite = readerCursor.getWriteControl().getChunkSize() - bytesInChunk;
									if (packetBytesToWrite > lengthLeft - frameOffset)
										packetBytesToWrite = lengthLeft - frameOffset;

									try
									{
										// A failed write is logged and the offset still advances,
										// so the loop goes on with the next piece.
										outStream.write(this.bitstream.frame_bytes, frameOffset, packetBytesToWrite);
										totalPacketsWritten += packetBytesToWrite;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 971 / 185)+ frameOffset + "" + packetBytesToWrite + FileChunk.split(29 * 55, "")+ e.toString());
									}

									frameOffset += packetBytesToWrite;

									bytesInChunk = 0;
								} while (frameOffset != lengthLeft);
							}

							// The frame is released before the end check so the next readFrame
							// starts at the following header.
							this.bitstream.closeFrame();

							// check the end
							if (toTimecode == 0)
							{
								// no end timecode: stop after one packet
								if (packetCt > 0)
									break;
							}
							else if (posTC >= toTimecode)
								break;
						}
					}
					else
					{
						break;
					}
				}
			}
			
			// Only running out of frames marks the end; a break for the max timecode, the cursor's
			// break flag or a bad frame size leaves it unset.
			if (header == null)
			{
				// No more readable bytes so set hit end
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", -30 - -50)+ e.toString());
			e.printStackTrace();
		}

		// Records the bytes written in this call; after an exception these lines still run with
		// the bytes counted so far.
		writeResults.setTotalSize(totalPacketsWritten);
		timecodesSent[0] += totalPacketsWritten;

		return totalPacketsWritten;
	}

	/**
	 * Returns the cached duration when known; otherwise probes the file with its own reader and
	 * bitstream, computing the duration from the first frame as readMetadata does, without
	 * changing any field.
	 */
	public long getDuration()
	{
		long result = 0;
		// Zero or more is a value set by readMetadata; -1 holds before open and after close.
		if (this.duration >= 0)
			return this.duration;

		long duration = 0;
		long streamSize = 0;
		int frequency = 0;
		int samplesPerFrame = 0;
		boolean vbr = false;

		IRandomAccessReader inStream = null;
		Bitstream bitstream = null;

		try
		{
			inStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			inStream.open();
			bitstream = new Bitstream(inStream);

			Header header;
			header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamSize = inStream.length() - headerOffset - tailOffset;
				vbr = header.vbr();

				int maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;

				bitstream.closeFrame();
			}
			bitstream.close();

			inStream.close();
			result = duration;
		}
		catch (Exception e) {}

		// The optional refinement mirrors readMetadata and changes the result only when a positive
		// average frame size is found.
		if(this.calculateMoreAccurateFrameSize && !vbr)
		{
			try
			{
				int frameCt = 0;
				int frameSize = 0;
				long lastFilePos = -1;
				bitstream.rewind();

				while (true)
				{
					if (lastFilePos > 0L)
					{
						frameSize += (int) (inStream.getFilePointer() - lastFilePos);
						frameCt++;

						if (frameCt > this.calculateMoreAccurateFrameWindow)
							break;
					}
					lastFilePos = inStream.getFilePointer();
					if (bitstream.readFrame() != null)
						bitstream.closeFrame();
					else
						break;
				}

				if (frameCt > 0)
				{
					double avgFrameSize = (double) frameSize / (double) frameCt;
					if (avgFrameSize > 0)
					{
						int maxFrames = (int) Math.round((double) streamSize / avgFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
						result = duration;
					}
				}
			}
			catch (Exception e) {}
		}

		// Closes the probe reader; errors here and in the probe are ignored, giving 0 when nothing
		// could be read.
		try
		{
			if (inStream != null)
				inStream.close();
		}
		catch (Exception e) {}

		inStream = null;
		return result;
	}

	/**
	 * File length in bytes from the underlying reader, or 0 before init.
	 */
	public long getLength()
	{
		if (this.fileStream != null)
			return this.fileStream.length();

		return 0L;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	/**
	 * Zero length packets are not sent by this reader; always returns 0.
	 */
	public int sendZeroLengthPacket(int channelId, int controlType, boolean keyFrame, IMediaStream stream, OutputStream outStream, AMFObj outChunk, PlaylistCursor readerCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodesSent, boolean keepTimecodeIntact)
	{
		return 0;
	}

	
	/**
	 * Uses the same frame loop and timecode rules as the stream-writing overload, but each frame
	 * becomes an AMFPacket added to rtpPackets, and the returned total is the sum of packet sizes.
	 */
	public int writePackets(List<AMFPacket> rtpPackets, PlaylistCursor readerCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodesSent, FastPlaySettings fastPlaySettings)
	{
		int totalPacketsWritten = 0;

		// check to make sure there is only ID3 tag data sent to the client
		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalPacketsWritten;
		}
		
		if (this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalPacketsWritten;
		}

		synchronized(this.lock)
		{
			if (this.bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalPacketsWritten;
			}
		}

		Header header = null;
		int packetCt = 0;
		
		long toTimecode = writeControl.getMaxTC();
		long posTC = readerCursor.getLastAudioTC();

		long currentSample = this.currentSample;
		try
		{
			while ((header = this.bitstream.readFrame()) != null)
			{
				synchronized(this.lock)
				{
					if(!readerCursor.isBreakLoop())
					{						
						if (this.bitstream.framesize <= 0)
						{
							if (!this.bitrateErrorSent)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 13 * 15) + this.bitstream.framesize + Base64.lastIndexOf("", 979 / 151));
								this.bitrateErrorSent = true;
							}
							break;
						}
						else
						{
							long tagTimecode = 0;

							if (readerCursor.isSendAbsAudioTC())
							{
								readerCursor.setSendAbsAudioTC(false);
								tagTimecode = this.sample2TC(currentSample) + readerCursor.getStartTCOffset();
								if(tagTimecode<0)
								{
									this.bitstream.closeFrame();
									continue;
								}
							}
							else
								tagTimecode = this.sample2TC(currentSample) - posTC;
							
							posTC += tagTimecode;
							currentSample += this.samplesPerFrame;

							readerCursor.setLastAudioTC(posTC);
							readerCursor.incAudioPacketCount();
							readerCursor.setLastTC(posTC);

							this.currentSample = currentSample;

							writeResults.setLastTC(posTC);
							writeResults.incAudioPackets();

							packetCt++;

							// The packet gets posTC as its absolute time even when tagTimecode
							// holds a delta.
							AMFPacket audioPacket = createPacket(header);
							audioPacket.setAbsTimecode(posTC);
							rtpPackets.add(audioPacket);
							
							int audioPacketSize = audioPacket.getSize();
							
							totalPacketsWritten += audioPacketSize;
							timecodesSent[1]++;
							
							this.bitstream.closeFrame();

							// check the end
							if (toTimecode == 0)
							{
								// no end timecode: stop after one packet
								if (packetCt > 0)
									break;
							}
							else if (posTC >= toTimecode)
								break;
						}
					}
					else
					{
						break;
					}
				}
			}
			
			if (header == null)
			{
				// No more readable bytes so set hit end
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 61 - 58) + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(totalPacketsWritten);
		timecodesSent[0] += totalPacketsWritten;

		return totalPacketsWritten;
	}
	
	/**
	 * Builds one audio packet of type 8 sized for the prefix byte, the 4 sync bytes and the frame,
	 * placing them at offsets 0, 1 and 5 to match the byte layout of the chunked writer. Errors
	 * are logged and the packet is returned as far as it was filled.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, this.bitstream.framesize + 4 + 1);

		try
		{
			packet.getData()[0] = this.packetHeader[0];
			header.getSyncHeader(this.syncHeader);
			packet.addDataEx(this.syncHeader, 0, 1, 4);
			packet.addDataEx(this.bitstream.frame_bytes, 0, 5, this.bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(785 / 126, "")+ e.toString());
			e.printStackTrace();
		}

		return packet;
	}
}
