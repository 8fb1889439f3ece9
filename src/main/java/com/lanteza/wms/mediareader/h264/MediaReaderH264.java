package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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

import org.apache.log4j.Level;

/**
 * MediaReaderH264 opens a H.264 media file, parses sample meta data and supplies sample data to the streaming engine.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {

	protected MediaReaderItem mediaReaderItem = null;			// MediaReader config
	protected IMediaStream stream = null;						// IMediaStream
	/**
	 * Replaced in init by the stream when one is given, so this reader and the stream synchronize
	 * on the same monitor; the write loops, seek-free open and close paths take this lock.
	 */
	protected Object lock = new Object();						// synch lock
	/**
	 * Lowercased by init, which then copies the lowercased value into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.lastIndexOf("", -34 - -50);
	protected String mediaReaderExt = Base64.lastIndexOf("", -54 - 45);
	protected String basePath = ""; 							// path to file as passed to init
	protected String mediaName = "";							// media name as passed to init
	/**
	 * Overwritten in init with the MediaReaderItem's file extension; that value is what every
	 * RandomAccessReaderFactory call in this class receives.
	 */
	protected String mediaExtension = FileChunk.split(-12 - 62, "");	// file extension
	protected QTMediaContainer container = null;				// media object as returned by QTUtils.parseQTMediaContainer
	/**
	 * Created by open over the selected tracks and cleared by close; seek, rewind, the position
	 * methods and every write loop move this single cursor.
	 */
	protected H264Cursor cursor = null;		// cursor which returns packet info
	/**
	 * Passed to the H264Cursor built in open and read back by getCursorType; a change only takes
	 * effect at the next open.
	 */
	protected int cursorType = 2;	// cursor type
	
	// Read ahead settings
	protected H264Cursor cursorReadAhead = null;		// cursor used to read ahead
	/**
	 * Request searched first for each sample; it is dropped or cached as soon as it no longer
	 * holds the sample asked for.
	 */
	protected H264ReadAheadRequest currReadAhead = null;		// packets in read ahead
	/**
	 * Request scheduled once a packet past the trigger point is consumed; it starts where
	 * currReadAhead stopped and is promoted when currReadAhead misses.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;		// packets in next read ahead
	/**
	 * When true, requests that no longer hold the needed sample go into readAheadCache and are
	 * cleared for reuse instead of being discarded.
	 */
	protected boolean cacheReadAhead = false;			// flag which allows read ahead objects to be cached
    /**
     * Guards currReadAhead, nextReadAhead and readAheadCache inside getReadAheadPacket,
     * independently of lock.
     */
    protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();		// cache of read ahead requests
	/**
	 * tiggerNextReadAhead keeps adding samples while the running byte total is at most this value,
	 * so a request usually ends one sample beyond it.
	 */
	protected int readAheadSize = 65536;			// size of read ahead in bytes
	/**
	 * Handed to every request; when a request reports a returned packet as after the trigger,
	 * getReadAheadPacket schedules the next request.
	 */
	protected int readAheadTrigger = readAheadSize / 2; // trigger for next read ahead
	/**
	 * Given to the QTParseContext and, when bufferSeekIO is on, also used as the wrapper reader's
	 * buffer size with half of it as its second size argument.
	 */
	protected int indexBufferSize = 16384;	// size of buffer used to parse metadata
	protected boolean useDisplaySize = true;			// flag to control video height / width display size used.
	
	/**
	 * Kept apart from metaFileStream so streaming sample reads and index parsing hold their own
	 * seek positions; read-ahead requests read through this reader.
	 */
	protected IRandomAccessReader videoFileStream = null;		// IRandomAccessReader used to read stream data 
	/**
	 * Closed and set to null at the end of open when the parse context reports no remaining index
	 * references.
	 */
	protected IRandomAccessReader metaFileStream = null;		// IRandomAccessReader used to read meta data
	/**
	 * Holds one ByteBuffer built by readMetadata; null before open, after close or when there is
	 * no container.
	 */
	protected List metaData = null;					// List of serialized meta data packets
	/**
	 * -1 means unknown; readMetadata stores milliseconds here and getDuration returns it whenever
	 * it is not negative.
	 */
	protected long duration = -1L;						// Duration of media
	/**
	 * Set from metaFileStream in open; getLength instead asks videoFileStream.
	 */
	protected long length = 0L;							// length of media
	protected long videoSampleCount = -1L;				// number of samples per type
	protected long audioSampleCount = -1L;
	protected long dataSampleCount = -1L;
	/**
	 * Shared scratch for chunk headers, codec prefixes and extended timecodes; checkWorkBuffer
	 * grows it and never shrinks it.
	 */
	protected byte[] chunkWorkBuffer = null;			// work buffer used to build chunk headers
	/**
	 * Slots filled per sample by the write loops: [0] packet type, [1] payload size as set by
	 * directOutput, [2] timecode, [3] first payload byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;		// Synch trak info at startup
	protected boolean doSendAudioTrakInfo = false;		// Synch trak info at startup
	/**
	 * Set by startPlayback and cleared by the next writeGeneratedKeyFrame, which then brackets its
	 * frame with enhanced seek commands.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Suppresses repeated warnings for the same failing media; cleared only when both readers open
	 * successfully.
	 */
	protected boolean errorReported = false;
	/**
	 * First payload byte of every audio packet; readMetadata may switch it together with
	 * audioExtraSize and audioCodec.
	 */
	protected int audioType = 175; // type of audio
	protected int audioExtraSize = 2;				// extra content required for stream output mode. 2 for aac, 1 for mp3
	/**
	 * Class name handed to RandomAccessReaderFactory for both readers and for getDuration's
	 * temporary reader; setProperties can override it.
	 */
	protected String randomAccessReaderClass = Base64.lastIndexOf("", 111 + 91);	// IRandomAccessReader implementation to read file data
	protected String randomAccessReadOptimizerClass = FileChunk.split(54 + 86, "");		// IRandomAccessReadOptimizer implementation to read file data
	protected IApplicationInstance appInstance = null;					// IApplicationInstance
	/**
	 * Compared with 7 in writePackets: with that value a stream that does not receive video still
	 * gets video packets, but without sample payload.
	 */
	protected int videoCodec = 7;		// Video codec in use for stream.
	/**
	 * The list-based writePackets only inserts audio config packets while this is 10; readMetadata
	 * changes it to 2 when it selects the one-byte audio prefix.
	 */
	protected int audioCodec = 10;		// Audio codec in use for stream.
	protected boolean openAudioTrack = true;							// Parse audio track.
	protected boolean openVideoTrack = true;							// Parse video track.
	/**
	 * Index among video tracks only; open, readMetadata, the config lookups and the read ahead all
	 * use it, so it must be set before open.
	 */
	protected int trackIndexVideo = 0;									// Track index of current video track in container
	protected int trackIndexAudio = 0;									// Track index of current audio track in container
	protected int trackIndexData = 0;									// Track index of current data track in container
	protected String trackDataCharSet = FileChunk.split(49 * 61, "");	// Default char set for track data
	/**
	 * Sample number of the data sample whose fields readMetadata merged into the metadata, or -1;
	 * the write loops skip exactly that sample so its content is not sent twice.
	 */
	protected long onMetadataSample = -1L;								// sample number of OnMetaData packet
	protected boolean bufferSeekIO = false;								// use optimized IO object when parsing meta data
	/**
	 * Defaults to this reader; every newly created read-ahead request receives it for converting
	 * data-track samples.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;				// serialization of data track samples to AMF
	/**
	 * Keyed by the hex string of each key id, filled by addPlayReadyDecryptorKey.
	 */
	protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();			// DRM identifiers

	static long noSample = -1L;
	
	/**
	 * Create a new MediaReaderH264 instance.
	 */
	public MediaReaderH264() {
		super();
		chunkHeaderValues = new int[5]; // per instance for thread safety
	}	
	
	/**
	 * Set config properties for MediaReaderH264.
	 * @param properties WMSProperties
	 */
	public void setProperties(WMSProperties properties) {
		
		/*
		 * set the size of the read ahead in bytes
		 */
		readAheadSize = properties.getPropertyInt(FileChunk.split(59 * 35, ""), readAheadSize);
		// The trigger is recomputed from the new size before its own property is read, so an
		// absent trigger key follows the size: a size of 131072 gives a trigger of 65536.
		readAheadTrigger = readAheadSize / 2;
		// Every getter passes the current field value as its default, so a key that is not
		// configured leaves the earlier value in place.
		readAheadTrigger = properties.getPropertyInt(
				Base64.lastIndexOf("", -57 - 49),
				readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(FileChunk.split(741 / 153, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(
				FileChunk.split(1136 / 186, ""),
				cacheReadAhead);
		randomAccessReaderClass = properties
				.getPropertyStr(FileChunk.split(397 / 88,
						""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties
				.getPropertyStr(FileChunk.split(61 - -36, ""),
						randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(
				Base64.lastIndexOf("", 3 + 43),
				useDisplaySize);
		// Two keys feed bufferSeekIO in turn; when both are present the second one wins.
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.split(19 * 29, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.split(14 - -60, ""), bufferSeekIO);
		
		// The effective sizes and class names are logged only at debug level.
		if(WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()){
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 401 / 78)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(606 / 107, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 398 / 131)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(12 + 73, "")+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", -18 - 44)+randomAccessReadOptimizerClass);
		}
		
	}
	
	/**
	 * Set MediaReaderItem config item which was used to open this reader.
	 * @param mediaReaderItem
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		// init reads the file extension from this item, so it has to be set before init.
		this.mediaReaderItem = mediaReaderItem;
	}	


	/**
	 * Called after instantiation to initialize the MediaReader resources
	 * @param appInstance IApplicationInstance
	 * @param stream IMediaStream
	 * @param fullPath not used.
	 * @param basePath path to file
	 * @param mediaName media name
	 */
	public void init(IApplicationInstance appInstance,
			IMediaStream stream, String fullPath,
			String basePath, String mediaName) {
		
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as the lock makes open, close-on-reopen and the write loops serialize
		// with anything else that synchronizes on the stream.
		this.lock = (stream != null) ? stream : this.lock;
		// The type string is lowercased once here and then reused as the extension string.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Calling init before setMediaReaderItem throws NullPointerException here because
		// mediaReaderItem is dereferenced.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		// Two independent readers on the same file, one for index parsing and one for sample
		// bytes; neither is opened here, open does that.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		appInstance.notifyMediaReaderInit(this, stream);
		
	}

	/**
	 * Open the MP4 file. This includes opening and parsing the index portion of the file. <br/>
	 * The configuration of trackIndexVideo , trackIndexAudio and trackIndexData is required before calling this method.
	 * @param fullPath not used
	 * @param streamName not used
	 */
	public void open(String fullPath, String streamName) {
		
		// The whole open runs under lock so the write loops, which take the same lock per sample,
		// never observe a half-built container or cursor.
		synchronized (lock) {
			// A second open first runs close, which also resets the cached counts, duration and
			// metadata.
			if(metaFileStream.isOpen()){
				close();
			}
			
			try {
				
				metaFileStream.open();
				videoFileStream.open();
				// Only a successful open of both readers re-enables warnings.
				errorReported = false;
				
			} catch (Exception e) {
				// Opening failures are logged once; errorReported stays true until a later open
				// succeeds.
				if(!errorReported){
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(
							Level.WARN,
							Base64.lastIndexOf("", 95 + 50)
									+ e.toString(), null, FileChunk.split(
									1193 / 191, ""), "", 404, this.mediaName);
				}
				errorReported = true;
			}
			
			// Parsing is attempted only when the index reader actually opened; otherwise container
			// stays as it was and isOpen reflects it.
			if (metaFileStream != null && metaFileStream.isOpen()) {

				try {
					
					length = metaFileStream.length();
					QTParseContext ctx = new QTParseContext();
					// The parse context needs the stream's client id, so open requires a non-null
					// stream.
					ctx.setClientId(this.stream.getClientId());
					ctx.setIndexBufferSize(this.indexBufferSize);
					// Tracks switched off by openAudioTrack or openVideoTrack are not parsed.
					ctx.setParseAudioTrack(openAudioTrack);
					ctx.setParseVideoTrack(openVideoTrack);
					
					ctx.setIndexFilePtr(metaFileStream);
					
					// if buffer IO is configured
					IRandomAccessReader IRAR = metaFileStream;
					// With bufferSeekIO the index is parsed through a
					// ScheduledRandomAccessReaderWrapper over metaFileStream, which is closed
					// right after parsing; the parse context itself still points at
					// metaFileStream.
					if(bufferSeekIO){
						IRAR = new ScheduledRandomAccessReaderWrapper(this.stream, metaFileStream, indexBufferSize, indexBufferSize / 2);
						IRAR.open();
					}
					container = QTUtils.parseQTMediaContainer(IRAR, IRAR.length(), ctx);
					
					// shutdown optimized IO reader.
					if(bufferSeekIO){
						IRAR.close();
						IRAR = null;
					}
					
					if (container != null) {
						
						appInstance.notifyMediaReaderOpen(this, this.stream);
						
						// get the audio, video and data tracks
						QTAtomtrak trakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak trakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak trakData = container.getMoovAtom().getDataTrack(trackIndexData);
						// The cursor interleaves the three selected tracks into one sample
						// sequence that the write loops step through.
						cursor = new H264Cursor(trakVideo,trakAudio,trakData,cursorType);
						
						// Counts are cached here so close can reset them to -1; writePackets uses
						// videoSampleCount to spot the last video sample.
						if (cursor != null) {
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata scans from the cursor's start and restores the position
						// afterwards, so playback still begins at the first sample.
						readMetadata();
						
						appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
						
						// When the parsed container keeps no references into the index reader,
						// that reader is closed and released right away.
						if(ctx.getIndexRefCount() <= 0){
							metaFileStream.close();
							metaFileStream = null;
						}
						
					}
					
					// we could not open the file correctly
					if (container == null) {
						// A null container from the parser is reported like a failure, but the two
						// readers stay open until close.
						if(!errorReported){
							WMSLoggerFactory
									.getLogger(MediaReaderH264.class)
									.log(Level.WARN,
											FileChunk.split(-71 + 125, ""),
											null,
											Base64.lastIndexOf("", -9 - 56),
											"", 500, this.mediaName);
						}
						errorReported = true;
					}

				} catch (Exception e) {
					// Any exception while parsing or building metadata leaves container null, so
					// isOpen reports false and the write methods return 0.
					if(!errorReported){
						WMSLoggerFactory.getLogger(MediaReaderH264.class)
							.log(Level.WARN,
									FileChunk.split(1256 / 189, "")
											+ e.toString(),
									null,
									FileChunk.split(-22 - 54, ""), "", 404,
									this.mediaName);
					}
					errorReported = true;
					this.container = null;
				}
			}
		}
	}

	/**
	 * Check if the MediaReader is open
	 * @return true if the file is open
	 */
	public boolean isOpen() {
		boolean result = (this.container != null) ? true
				: false;
		return result;
	}

	/**
	 * close the file and release any resources allocated for the IMediaReader.
	 */
	public void close() {

		// close referenced objects
		this.container = null;

		// Readers close before the cursor; an exception is only logged, and the field resets below
		// run either way.
		try {

			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk
					.split(33 * 31, "")
					+ e.toString());
		}

		// Fields return to the same sentinels as a fresh instance, so getDuration reparses and
		// getMetadata returns null.
		this.metaData = null;
		this.duration = -1L;
		this.videoSampleCount = -1L;
		this.dataSampleCount = -1L;
		this.audioSampleCount = -1L;
		this.cursor = null;
		this.length = 0L;
		this.onMetadataSample = -1L;

		// The application is notified on every close, including the one open performs before
		// reopening.
		appInstance.notifyMediaReaderClose(this,stream);
		
	}

	/**
	 * Creates the onMetadata frame including the track data.
	 */
	@SuppressWarnings("unchecked")
	protected void readMetadata() {

		// Without a container there is nothing to describe, and getMetadata will return null.
		if (this.container == null) {
			this.metaData = null;
			return;
		}

		// create new metaData object
		this.metaData = new ArrayList();

		// Create the metadata
		AMFDataMixedArray metaRoot = new AMFDataMixedArray();
		// The mixed array collects stream-level keys; keys put later overwrite any of the same
		// name merged from the file's own metadata sample.
		QTAtommoov moov = this.container.getMoovAtom();

		QTAtomstbl stblVideo = null;
		QTAtomstbl stblAudio = null;

		// select the tracks we are interested in.
		QTAtomtrak currTrackVideo = moov.getVideoTrack(trackIndexVideo);
		// Only the selected audio and video tracks feed the stream-level keys; every track of the
		// file goes into the per-track array further down.
		if(currTrackVideo != null)
			stblVideo  = currTrackVideo.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak currTrackAudio = moov.getAudioTrack(trackIndexAudio);
		if(currTrackAudio != null)
			stblAudio  = currTrackAudio.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Check for onMetadata in data cursor
		if (cursor != null && cursor.getDataSampleCount() > 0L) {
			// Saves the position so that scanning with the shared cursor does not change where
			// playback starts.
			IMediaReaderStreamPosition curSP = this.getStreamPosition();
			int itype;

			// At most 10 samples are examined; the scan stops earlier at the first sample with a
			// time above zero, at the end, or once a metadata sample is found.
			for (int i = 0; i < 10; i++) {

				itype = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0L)
					break; // done if we hit a sample which has a tc
				// Only data samples of types 18 and 15 are parsed; audio and video samples are
				// just stepped over.
				if (itype == 18 || itype == 15) {
							
					try {
						
						long fpos = cursor.getFileLoc();
						long deserializeBytes = cursor.getSize();
						if (deserializeBytes > 0L) {
							byte[] pktObjBytes = new byte[(int) deserializeBytes];
							int bytesRead;
							// Seek and read must not interleave with other users of the sample
							// reader, hence the lock on the reader itself.
							synchronized(videoFileStream){
								videoFileStream.seek(fpos);
								bytesRead = videoFileStream.read(pktObjBytes, 0, (int)deserializeBytes);
							}
								
							// A short read or a malformed AMF body (caught and ignored below)
							// skips the sample and the scan moves on.
							if (bytesRead == deserializeBytes) {
								
								AMFDataList pktObj = new AMFDataList(pktObjBytes);
								
								// first entry must be a string (type 2)
								if(pktObj != null && pktObj.size() > 1 && pktObj.get(0).getType() == AMFData.DATA_TYPE_STRING){
									
									// drop the leading string entry if it matches
									if (pktObj.getString(0).equals(FileChunk.split(1560 / 241, ""))) {
										// Removing a matching leading string moves the entry
										// checked next to position 0, so both stored layouts are
										// accepted.
										pktObj.remove(0); 
									}
									
									if (pktObj.size() > 1 && pktObj.get(0).getType() == 2 && pktObj.getString(0).equalsIgnoreCase(Base64.lastIndexOf("", -1 - -62))){
										
										// parameter is an object (3) or a mixed array (8)
										int parm1Type = pktObj.get(1).getType();
										// Both kinds are copied key by key into metaRoot, so their
										// keys form the base that the reader's own keys then
										// overwrite.
										if(parm1Type == 3 || parm1Type == 8){
											
											if(parm1Type == 3){
												AMFDataObj parm1Obj = (AMFDataObj) pktObj.get(1);
												for(String key : (List<String>) (List) parm1Obj.getKeys()){
													metaRoot.put(key,parm1Obj.get(key));
												}
											}
											else if(parm1Type == 8){
												AMFDataMixedArray parm1Obj = (AMFDataMixedArray) pktObj.get(1);
												for(String key : (List<String>) (List) parm1Obj.getKeys()){
													metaRoot.put(key,parm1Obj.get(key));
												}
											}
											
											// Recording the sample number ends the loop and makes
											// the write loops skip this sample later.
											onMetadataSample = cursor.getSample();	
										}
									}
								}
							}
						}
						
					}
					catch (Exception ex) {
					}
					
				}
				
				if (onMetadataSample >= 0L)
					break; // onMetadata has been found
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break; // end of file - we are done

			}
	
			// Restores the saved position, which also undoes the moveNextSample calls of the scan.
			this.setStreamPosition(curSP); // reset the cursor pos back

		}

		// create trak AMF data
		AMFDataArray trakInfo = new AMFDataArray();
		int tracks = moov.getTrakCount();
		
		// One AMF object per track holding timescale, duration, language and one entry per
		// sample-description type.
		for (int trackNumber = 0; trackNumber < tracks; trackNumber++) {

			QTAtomtrak trak = moov.getTrak(trackNumber);

			if (trak == null)
				continue;

			AMFDataObj trakObj = new AMFDataObj();
			trakObj.put(FileChunk.split(1246 / 245, ""), new AMFDataItem(
					trak.getMdiaAtom().getTimescale()));
			trakObj.put(Base64.lastIndexOf("", 1008 / 246), new AMFDataItem(trak
					.getMdiaAtom().getDuration()));

			String language = trak.getLanguageStr();
			// An empty language string is replaced by a fixed default string.
			if (language.length() <= 0)
				language = Base64.lastIndexOf("", 115 - 75);
			trakObj.put(FileChunk.split(13 * 39, ""), new AMFDataItem(
					language));
			AMFDataArray trackTypes = new AMFDataArray();
			Iterator iTypes = trak.getMdiaAtom().getMinfAtom()
					.getStblAtom().getDataTypes().iterator();

			while (iTypes.hasNext()) {

				AMFDataObj trakType = new AMFDataObj();
				
				// set type
				String trackType = (String) iTypes.next();
				trakType.put(Base64.lastIndexOf("", 799 / 122), new AMFDataItem(
						trackType));

				// add the TX3G data
				if (trackType.equals(Base64.lastIndexOf("", 53 * 31))) {
					// Only this one type of sample description gets the timed-text details from
					// the stbl's TX3G data: style, box, justification, background colour and a
					// font table.
					QTTX3GData tx3g = trak.getMdiaAtom().getMinfAtom()
							.getStblAtom().getTX3GData();
					if (tx3g != null) {
						
						AMFDataObj textStyle = new AMFDataObj();
						trakType.put(Base64.lastIndexOf("", 61 * 25), textStyle);
						
						AMFDataObj textBox = new AMFDataObj();
						trakType.put(FileChunk.split(439 / 124, ""), textBox);

						// basic data
						trakType.put(FileChunk.split(379 / 71, ""), new AMFDataItem(tx3g.displayFlags));
						trakType.put(FileChunk.split(3 - 26, ""), new AMFDataItem(tx3g.justificationHoriz));
						trakType.put(FileChunk.split(35 * 17, ""), new AMFDataItem(tx3g.justificationVert));
						// The box values that follow are stored from textBox positions 0, 3, 1 and
						// 2 in that order, each under its own key.
						trakType.put(FileChunk.split(95 + 18, ""), new AMFDataItem(tx3g.backgroundColor));

						// textbox
						textBox.put(FileChunk.split(955 / 193, ""), new AMFDataItem(tx3g.textBox[0]));
						textBox.put(FileChunk.split(49 * 27, ""), new AMFDataItem(tx3g.textBox[3]));
						textBox.put(Base64.lastIndexOf("", 76 + 119), new AMFDataItem(tx3g.textBox[1]));
						textBox.put(Base64.lastIndexOf("", 9 * 3), new AMFDataItem(tx3g.textBox[2]));

						// Textstyle
						textStyle.put(Base64.lastIndexOf("", 25 * 49), new AMFDataItem(tx3g.startChar));
						textStyle.put(Base64.lastIndexOf("", 347 / 51), new AMFDataItem(tx3g.endChar));
						textStyle.put(FileChunk.split(17 - -47, ""), new AMFDataItem(tx3g.fontId));
						textStyle.put(Base64.lastIndexOf("", 1340 / 210), new AMFDataItem(tx3g.faceStyleFlags));
						textStyle.put(Base64.lastIndexOf("", -48 - -22), new AMFDataItem(tx3g.fontSize));
						textStyle.put(Base64.lastIndexOf("", 57 - 17), new AMFDataItem(tx3g.textColor));

						// font table
						if (tx3g.fonts.size() > 0) {
							
							AMFDataObj fonts = new AMFDataObj();
							trakType.put(FileChunk.split(60 + 76, ""), fonts);
							
							// Font ids are turned into string keys, so the AMF object maps each id
							// to its font name.
							for (Iterator fi = tx3g.fonts.keySet()
									.iterator(); fi.hasNext();) {
								QTTX3GFont tx3gFont = tx3g.fonts.get((Integer) fi.next());
								fonts.put(tx3gFont.fontId + "", new AMFDataItem(
												tx3gFont.fontName));
							}

						}

					}
				}	
				trackTypes.add(trakType);
			}
			trakObj.put(FileChunk.split(27 - -20, ""), trackTypes);
			trakInfo.add(trakObj);
		}
		metaRoot.put(Base64.lastIndexOf("", 27 - 24), trakInfo);
	
		// additional meta data
		if (stblAudio != null) {
			// Channel count and audio timescale come from the selected audio track only.
			metaRoot.put(Base64.lastIndexOf("", -29 - -61), new AMFDataItem(stblAudio.getAudioChannels()));
			metaRoot.put(Base64.lastIndexOf("", 31 * 47), new AMFDataItem(currTrackAudio.getMdiaAtom().getTimescale()));
		}
		
		if (stblVideo != null) {
			long mediaRate = currTrackVideo.getMdiaAtom().getTimescale();
			double fps = 0.0;
			if (stblVideo.getTimeToSample() != null) {
				// Frame rate is the media timescale divided by the value at (0, 1) of the
				// time-to-sample table; a timescale of 90000 with 3000 there gives 30.0.
				fps = (double) mediaRate
						/ (long) stblVideo.getTimeToSample().get(0, 1);
			}
			metaRoot.put(Base64.lastIndexOf("", -9 - -20), new AMFDataItem(
					fps));
		}

		// A constant 2.0 is always put under this key.
		metaRoot.put(Base64.lastIndexOf("", 96 + 111), new AMFDataItem(2.0));
											
		if (stblVideo != null) {
			// get the avc config data
			AVCCData avcc = stblVideo.getAVCCData();					
			if(avcc != null){
				// Level and profile are taken from the AVCC data of the default sample
				// description, when present.
				metaRoot.put(Base64.lastIndexOf("", 217 / 36), new AMFDataItem(avcc.getAvcLevel()));
				metaRoot.put(FileChunk.split(7 * 57, ""), new AMFDataItem(avcc.getAvcProfile()));
			}
		}
		
		if (stblAudio != null) {
			// The first sample-description type of each selected track is published as its codec
			// string.
			metaRoot.put(Base64.lastIndexOf("", -68 + 123), new AMFDataItem((String) stblAudio.getDataTypes().get(0)));
		}
		
		if (stblVideo != null) {
			metaRoot.put(Base64.lastIndexOf("", 21 - -12), new AMFDataItem((String) stblVideo.getDataTypes().get(0)));
		}
		
		// set the width and height using the PAR
		if(stblVideo != null){
			// With useDisplaySize the main width and height keys carry the display size, otherwise
			// the frame size; frame and display sizes are also always put under their own keys
			// below.
			if(useDisplaySize){
				metaRoot.put(Base64.lastIndexOf("", 28 + 3), new AMFDataItem(stblVideo.getDisplayWidth()));
				metaRoot.put(FileChunk.split(17 * 55, ""), new AMFDataItem(stblVideo.getDisplayHeight()));
			}
			else{
				metaRoot.put(FileChunk.split(1199 / 198, ""), new AMFDataItem( stblVideo.getFrameWidth()));
				metaRoot.put(Base64.lastIndexOf("", 85 + 78), new AMFDataItem(stblVideo.getFrameHeight()));
			}
			
			metaRoot.put(Base64.lastIndexOf("", -66 - -29), new AMFDataItem(stblVideo.getFrameWidth()));
			metaRoot.put(FileChunk.split(377 / 72, ""), new AMFDataItem(stblVideo.getFrameHeight()));
			
			metaRoot.put(Base64.lastIndexOf("", 9 * 7), new AMFDataItem(stblVideo.getDisplayWidth()));
			metaRoot.put(Base64.lastIndexOf("", 5 * 33), new AMFDataItem(stblVideo.getDisplayHeight()));

			double framerate = stblVideo.getFrameRate();
			// A frame rate key is only added when stblVideo reports a positive rate.
			if(framerate > 0D){
				metaRoot.put(FileChunk.split(821 / 221, ""),new AMFDataItem(framerate));	
			}
		}
		
		// position of moov atom
		metaRoot.put(Base64.lastIndexOf("", 50 - -57), new AMFDataItem(
				this.container.getMoovAtom().getOffset()+8L));

		double secsVideo = 0.0;
		double secsAudio = 0.0;
		
		// Each track duration in seconds is its mdia duration over its timescale; 441000 at 44100
		// gives 10.0.
		if(currTrackAudio != null){

			long audioTimeScale = currTrackAudio.getMdiaAtom().getTimescale();
			long audioDuration = currTrackAudio.getMdiaAtom().getDuration();
			secsAudio = ((double) audioDuration/ audioTimeScale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk
					.split(25 - -28, "")+secsAudio+""+audioTimeScale+""+audioDuration);
			
		}

		if(currTrackVideo != null){

			long videoTimeScale = currTrackVideo.getMdiaAtom().getTimescale();
			long videoDuration = currTrackVideo.getMdiaAtom().getDuration();
			secsVideo = ((double) videoDuration/ videoTimeScale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk
					.split(-32 - -17, "")+secsVideo+""+videoTimeScale+""+videoDuration);
			
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(
				Base64.lastIndexOf("", 23 * 9)
				+Math.max(secsAudio,secsVideo));
		
		// The longer track sets the duration: audio 10.0 s and video 10.01 s cache
		// Math.round(10010.0) = 10010 ms, and 10.01 seconds is published.
		double durationSec = Math.max(secsAudio,secsVideo);
		this.duration = Math.round(durationSec*1000.0);
		metaRoot.put(FileChunk.split(55 - 12, ""), new AMFDataItem(durationSec));

		// The message is serialized as a name string followed by the mixed array and kept as the
		// single metadata buffer returned by getMetadata.
		AMFDataList lst = new AMFDataList();
		lst.add(new AMFDataItem(FileChunk.split(59 * 19, "")));
		lst.add(metaRoot);

		byte[] amfData = lst.serialize();
		this.metaData.add(ByteBuffer.wrap(amfData));
		
		// switch the audio output settings to mp3 where the audio track requires it
		if(stblAudio != null){

			// If the audio types include one given type, or include another given type while
			// description 0 has no decoder config bytes, audio switches to a one-byte prefix with
			// a different first byte and codec 2; getFirstByte, directOutput and getFramePacket
			// all follow these fields.
			List dataTypes = stblAudio.getDataTypes();
			
			// getAudioCodecConfig reads the ESDS decoder-specific bytes of sample description 0,
			// or null.
			byte[] specData = getAudioCodecConfig(0L);
			if(dataTypes.contains(FileChunk.split(611 / 96, ""))
					|| (dataTypes.contains(FileChunk.split(119 + 15, "")) && specData == null)){
					audioType = 47;
					audioExtraSize = 1;
					audioCodec = 2;
			}
			
		}

		return;
	}

	/**
	 * @return duration of the MP4 video in millisecond
	 */
	public long getDuration() {
		
		// While open this is the value cached by readMetadata; after close it is -1 and the file
		// is parsed again below.
		if(duration >= 0L)
			return duration;
		
		IRandomAccessReader fsMeta = null;
		double durationSec = 0.0;
		try {
			
			// A separate reader and container are used, so this works before open and leaves the
			// playback readers and cursor untouched; it still needs a non-null stream for the
			// client id.
			fsMeta = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fsMeta.open();
			QTParseContext ctx = new QTParseContext();
			ctx.setClientId(this.stream.getClientId());
			ctx.setIndexFilePtr(fsMeta);
			QTMediaContainer metaContainer = QTUtils.parseQTMediaContainer(fsMeta, fsMeta.length(), ctx);

			QTAtomtrak trakVideo = metaContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak trakAudio = metaContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			double secsVideo = 0.0;
			double secsAudio = 0.0;
			
			if(trakAudio != null){

				long audioTimeScale = trakAudio.getMdiaAtom().getTimescale();
				long audioDuration = trakAudio.getMdiaAtom().getDuration();
				secsAudio = ((double) audioDuration/ audioTimeScale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk
						.split(771 / 222, "")+secsAudio+""+audioTimeScale+""+audioDuration);
				
			}

			if(trakVideo != null){

				long videoTimeScale = trakVideo.getMdiaAtom().getTimescale();
				long videoDuration = trakVideo.getMdiaAtom().getDuration();
				secsVideo = ((double) videoDuration/ videoTimeScale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk
						.split(87 + 106, "")+secsVideo+""+videoTimeScale+""+videoDuration);
				
			}

			durationSec = Math.max(secsAudio,secsVideo);

		} catch (Exception e) {

		}

		// The temporary reader is closed whether parsing succeeded or failed, and errors from
		// closing are ignored.
		if(fsMeta != null){
			try {
				fsMeta.close();
			} catch (Exception e) {
			}
			fsMeta = null;
		}
		
		// Any failure while parsing leaves durationSec at 0.0, so the method returns 0 instead of
		// throwing.
		return Math.round(durationSec*1000.0);
	}

	/**
	 * Captures the cursor's audio, video and data sample numbers; a data track at its end is
	 * recorded as -1 so setStreamPosition can restore that state. Without a container an empty
	 * position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if(this.container == null){
			return new H264StreamPosition();
		}
		else{
			return new H264StreamPosition(cursor.getAudioSample(),cursor.getVideoSample(),(cursor.isAtDataEnd()) ? -1L : cursor.getDataSample());
		}
		
	}

	/**
	 * Restores a position taken by getStreamPosition and expects an H264StreamPosition. A negative
	 * audio or video sample leaves that track where it is, while a negative data sample moves the
	 * data track to its end. Nothing happens before a successful open.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos) {
		
		if(this.container == null){
			return;
		}
		H264StreamPosition streamPos = (H264StreamPosition) pos;
		
		long audioSample = streamPos.getAudioSample();
		long videoSample = streamPos.getVideoSample();
		long dataSample = streamPos.getDataSample();

		if (audioSample >= 0L)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0L)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0L)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();				

	}

	/**
	 * Reports the sample reader's file length, or 0 when no reader exists; this is read live
	 * rather than from the length field set in open.
	 */
	public long getLength() {

		// length of the media file
		long result = (this.videoFileStream != null) ? this.videoFileStream
				.length() : 0L;
		return result;
	}

	public String getMediaExtension() {
		return this.mediaExtension;
	}

	/**
	 * Returns the list built by readMetadata, holding one serialized metadata buffer, or null
	 * before open.
	 */
	public List getMetadata() {
		return this.metaData;
	}

	public String getPath() {
		return this.basePath;
	}

	/**
	 * Invoked by clients to rewind a file. 
	 */
	public void rewind() {
		
		// Moves all three tracks to their first sample; does nothing before a successful open.
		if(this.container == null){
			return;
		}

		cursor.setAudioSample(0L);
		cursor.setVideoSample(0L);
		cursor.setDataSample(0L);
	}

	/**
	 * Invoked by clients to reposition a file to an alternate place to start streaming. 
	 */
	public PlaylistSeekResult seek(long time, int seekStyle) {
		
		// fix negative TC
		if(time <= 0L)
			time = 0L;
		
		// internalSeek does the work and can be overridden; seek only normalizes the requested
		// time first.
		PlaylistSeekResult seekResult = internalSeek(time,seekStyle);
		return seekResult;
	}
	
	/**
	 * Repositions the cursor to the given time using the given seek style.
	 */
	protected PlaylistSeekResult internalSeek(long time, int seekStyle) {
		
		// The result starts with only the requested time; without a container it is returned
		// unchanged.
		PlaylistSeekResult seekResult = new PlaylistSeekResult(time);
		if(this.container == null){
			return seekResult;
		}
		
		// -1 marks a track that is absent or could not be positioned.
		long audioSample = -1L;
		long keyVideoSample = -1L;
		long videoSample = -1L;
		long dataSample = -1L;

		// get the sample pos
		if(this.cursor.containsAudio()){
			// Each track converts milliseconds into its own timecode units and then into a sample
			// number.
			long audioTimecode = cursor.audioTimeMillisToTimecode(time);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
		
		// get the sample
		if(this.cursor.containsData()){
			
			long dataTimecode = cursor.dataTimeMillisToTimecode(time);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);

			// The sample found may start before the requested time, so up to 10 following samples
			// are checked until one starts at or after it. For a target of 5000 ms with sample 7
			// at 4800 and sample 8 at 5200 the result is 8; if the next sample is not valid the
			// data position becomes -1.
			if(dataSample >= 0L){
				
				// verify 
				for(int i=0;i<10;i++){
					long dataSampleTC = cursor.dataSampleToTimecode(dataSample);
					long dataSampleTCTime = cursor.dataTimecodeToTimeMillis(dataSampleTC);
					if(dataSampleTCTime >= time){
						break;
					}
					if(cursor.getDataSampleValid(dataSample+1L)){
						dataSample++;
					}
					else{
						dataSample = -1L;
						break;
					}
				}
			}
			
		}

		// get the sample
		if(this.cursor.containsVideo()){
			long videoTimecode = cursor.videoTimeMillisToTimecode(time);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);
			
			// Styles 1 to 3 are passed to videoFindKeySample; any other style leaves
			// keyVideoSample at -1, which skips the key frame position below.
			switch (seekStyle) {
			case 1:
				keyVideoSample = cursor.videoFindKeySample(videoSample,1);
				break;
			case 2:
				keyVideoSample = cursor.videoFindKeySample(videoSample,2);
				break;
			case 3:
				keyVideoSample = cursor.videoFindKeySample(videoSample,3);
				break;
			default:
				break;
			}

		}

		// set the stream position
		if(keyVideoSample >= 0L){
			
			// try to position the audio
			long videoSampleTC = cursor.videoSampleToTimecode(keyVideoSample);
			// With a key frame, audio and data are aligned to the key frame's time instead of the
			// requested time, and stored as the video stream position of the result.
			long logicalTimeMillis = cursor.videoTimecodeToTimeMillis(videoSampleTC);
			
			long audioTimecode = cursor.audioTimeMillisToTimecode(logicalTimeMillis);
			long audioSamplePos = cursor.audioTimecodeToSample(audioTimecode);

			// find the closest data sample to the key frame
			long dataTimecode = cursor.dataTimeMillisToTimecode(logicalTimeMillis);
			long dataSamplePos = cursor.dataTimecodeToSample(dataTimecode);
			
			if(dataSamplePos >= 0L){
				
				// verify 
				for(int i=0;i<10;i++){
					long dataSampleTC = cursor.dataSampleToTimecode(dataSamplePos);
					long dataSampleTCTime = cursor.dataTimecodeToTimeMillis(dataSampleTC);
					if(dataSampleTCTime >= logicalTimeMillis){
						break;
					}
					if(cursor.getDataSampleValid(dataSamplePos+1L)){
						dataSamplePos++;
					}
					else{
						dataSamplePos = -1L;
						break;
					}
				}
				
			}
			
			long audioSampleTC = cursor.audioSampleToTimecode(audioSamplePos);
			// When the audio sample starts before the key frame and a next audio sample exists,
			// one step forward is taken so audio starts at or just after the frame where possible.
			if(cursor.audioTimecodeToTimeMillis(audioSampleTC) < logicalTimeMillis
					&& cursor.getAudioSampleValid(audioSamplePos + 1L)){
				audioSamplePos++;
				audioSampleTC = cursor.audioSampleToTimecode(audioSamplePos);
			}
			
			seekResult.setVideoStreamPos(new H264StreamPosition(audioSamplePos,keyVideoSample,dataSamplePos));
			// With audio in the file the reported key frame time is the earlier of the chosen
			// audio start and the key frame time.
			if(audioSample >= 0L){
				long calculatedSeekTC = Math.min(cursor.audioTimecodeToTimeMillis(audioSampleTC),logicalTimeMillis);
				seekResult.setResultVideoTimecode(calculatedSeekTC);
			}
			else{
				seekResult.setResultVideoTimecode(logicalTimeMillis);
			}
			cursor.resetVideoAtEnd();
		}
		else{
			// Without a key frame the video stream position is all -1.
			seekResult.setVideoStreamPos(new H264StreamPosition(-1L,-1L,-1L));
		}
		
		long resultTC = 0L;

		// find the result TC from the audio and video positions
		if(audioSample >= 0L && videoSample >= 0L){
			
			// The overall result time is the earlier start of the audio and video samples at the
			// requested time; audio at 4990 ms and video at 4960 ms give 4960.
			long audioSampleTC = cursor.audioSampleToTimecode(audioSample);
			long audioTC = cursor.audioTimecodeToTimeMillis(audioSampleTC);
				
			long videoSampleTC = cursor.videoSampleToTimecode(videoSample);
			long videoTimecode = cursor.videoTimecodeToTimeMillis(videoSampleTC);

			resultTC = Math.min(audioTC,videoTimecode);

			// At-end flags are cleared for each track that was positioned, so playback can resume
			// after a seek made once a track had finished.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
			
		}
		else if(videoSample >= 0L){
			long videoSampleTC = cursor.videoSampleToTimecode(videoSample);
			long videoTimecode = cursor.videoTimecodeToTimeMillis(videoSampleTC);

			resultTC = videoTimecode;

			cursor.resetVideoAtEnd();
		}
		else if(audioSample >= 0L){
			long audioSampleTC = cursor.audioSampleToTimecode(audioSample);
			long audioTC = cursor.audioTimecodeToTimeMillis(audioSampleTC);

			resultTC = audioTC;
			
			cursor.resetAudioAtEnd();
		}
		
		// turn off data at end if it was hit. data is ok.
		if(dataSample >= 0L){
			cursor.resetDataAtEnd();
		}
		
		// The plain result position uses the samples at the requested time, not the key frame
		// alignment above.
		seekResult.setResults(new H264StreamPosition(audioSample, videoSample,dataSample), resultTC, 8, 1);
		seekResult.setResultTimecode(resultTC);
		seekResult.setSearchTimecode(time);
		
		return seekResult;
	}
	
	/**
	 * Ensures chunkWorkBuffer holds at least chunkSize bytes, reallocating only when it is missing
	 * or smaller. Header assembly writes up to index 11, so chunk sizes below 12 are too small for
	 * it.
	 */
	protected void checkWorkBuffer(int chunkSize){
		
		boolean createBuffer = false;
		if(chunkWorkBuffer == null){
			createBuffer = true;
		}
		else if(chunkWorkBuffer.length < chunkSize){
			createBuffer = true;
		}
		
		if(createBuffer){
			chunkWorkBuffer = new byte[chunkSize];
		}
	}
	
	/**
	 * Arms the flags read at the next write; writeGeneratedKeyFrame clears doSendEnhanceSeek on
	 * its first call.
	 */
	public void startPlayback() {

		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;

	}
	
	/**
	 * True when the stream has a client and testFlashVersion with an empty array returns a
	 * non-negative value; without a client no enhanced seek commands are written.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream){
		IClient client = stream.getClient();
		if(client != null){
			return (client.testFlashVersion(new int[] {}) >= 0)? true : false;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Sample description for the given sample, taken from the read-ahead packet when one holds it
	 * and otherwise from the cursor; the lookup may schedule and wait for file IO.
	 */
	protected long getSampleDesc(H264Cursor IMDPI, long sample, int type){
		
		long sampleDesc = 0L;
		H264ReadAheadPacket videoRAP = getReadAheadPacket(type,sample);
		if(videoRAP!= null){
			sampleDesc = videoRAP.getSampleDesc();
		}
		else{
			sampleDesc = IMDPI.getSampleDesc();
		}
		return sampleDesc;

	}
	
	/**
	 * Writes the key frame the stream was positioned to.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfAudioDataObj, AMFObj amfVideoDataObj,	AMFObj amfOnMetaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playWriteStats, FastPlaySettings fastPlaySettings, boolean zeroTimeCode) {
		
		// Writes video from the current cursor position to show the frame a seek landed on;
		// returns 0 before a successful open.
		if(this.container == null){
			return 0;
		}
		
		int headerTotalSize = 0;

		// used to determine if we have pushed a video frame yet
		int videoPackets = 0;

		int chunkSize;

		// The enhanced seek flag is read and cleared at once, so only the first call after
		// startPlayback can send the start and end commands.
		boolean doVideoCodecConfig = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		// Video sample where the seek began; it is only used by seek style 4.
		long seekStartVideoSample = (cursor.getSeekStartStreamPos() == null) ? -1L : ((H264StreamPosition) cursor.getSeekStartStreamPos()).getVideoSample();
		int seekStyle = cursor.getSeekTarget();
		long forcedKeyFrameVideoTC = cursor.getForceVideoTC();
		// The forced timecode is consumed here so the normal writer does not apply it a second
		// time.
		cursor.setForceVideoTC(-1L);
		boolean enhanceSeekCapable = isEnhancedSeekCapable(stream);
		
		chunkSize = cursor.getWriteControl().getChunkSize();
		
		checkWorkBuffer(chunkSize);
		
		// Read direction 1 is forward.
		this.videoFileStream.setDirecton(1);

		boolean isFirstPacket = true;
		long sample = 0L;
		long sampleDesc = 0L;
		
		// One sample per iteration; the lock is taken and released for each sample so other
		// holders can run between samples.
		do
		{
			// gain the lock 
			synchronized(lock){

				// this loop is aborted when this is set to true
				if(cursor.isBreakLoop())
				{
					break;
				}

				// if we are at the end of the file break
				if(this.cursor.isAtEnd()){
					readerWriteResults.setHitEnd(true);
					break;
				}

				// set timecode in object
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
					
				sample = this.cursor.getSample();
				sampleDesc = getSampleDesc(this.cursor,sample,chunkHeaderValues[0]);
				
				// Only video samples produce output; audio and data samples are stepped over
				// without writing.
				switch (chunkHeaderValues[0]) {
				
				case 9: // video
				{
					// Without video reception no frame is written, so for styles other than 4 the
					// loop runs on until the end or the break flag.
					if(!stream.isReceiveVideo()){
						break;
					}

					boolean absoluteTC = cursor.isSendAbsVideoTC();
					
					// send absolute timecode of the forced key frame
					if(absoluteTC){
						// The absolute timecode is the forced key frame time plus the playlist
						// start offset and is sent once; otherwise the frame goes out with
						// timecode 0.
						chunkHeaderValues[2] = (int)(forcedKeyFrameVideoTC + cursor.getStartTCOffset());
						cursor.setSendAbsVideoTC(false);
					}
					else{
						chunkHeaderValues[2] = 0;
					}
					
					cursor.setLastVideoTC(forcedKeyFrameVideoTC);
					cursor.incVideoPacketCount();
					
					if(zeroTimeCode)
						chunkHeaderValues[2] = 0;

					// notify the start of the enhanced seek before the first frame
					if(isFirstPacket){
						// The start command (mode 0) is written before the first video sample
						// only.
						if(enhanceSeekCapable && doVideoCodecConfig){
							headerTotalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], absoluteTC, stream, outStream, amfVideoDataObj, playWriteStats, chunkSize);
						}
						isFirstPacket = false;
					}

					//  check the config data for the video stream
					if(sampleDesc != cursor.getVideoSampleDesc()){

						// When the sample description changed and its config differs from the last
						// one sent, the config goes out first; the frame then follows with
						// relative timecode 0 and no absolute flag.
						byte[] curSpecData = getVideoCodecConfig(sampleDesc);
						boolean equal = cursor.compareAndSetVideoCodecConfig(curSpecData);
						
						if(!equal && sendVideoTrakData(chunkHeaderValues[2], absoluteTC, stream, outStream, amfVideoDataObj, cursor, writeControl, readerWriteResults, playWriteStats, zeroTimeCode,curSpecData) > 0){
							absoluteTC = false;
							chunkHeaderValues[2] = 0;
						}

						cursor.setVideoSampleDesc(sampleDesc);
					}
					
					int rslt = directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfVideoDataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					headerTotalSize += rslt;
					readerWriteResults.incVideoPackets();
					readerWriteResults.setLastTC(forcedKeyFrameVideoTC);
					
					playWriteStats[2] += rslt;
					playWriteStats[3]++;
					videoPackets++;
					break;
				}
				default:
					break;

				} // end switch	

				this.cursor.moveNextSample();

				// seek to the start video sample or stop after the first video frame
				if(seekStyle != 4){
					// Except for style 4 the loop stops after one video frame; style 4 keeps
					// writing until the cursor's video sample reaches the seek start sample.
					if(videoPackets > 0){
						break;
					}
				}
				else if(this.cursor.getVideoSample() >= seekStartVideoSample){
					break;
				}
			
			} // end sync lock
				
		} while (true);

		// The end command (mode 1) is only sent when a video sample was reached and the start
		// command could have gone out.
		if(!isFirstPacket && doVideoCodecConfig && enhanceSeekCapable){
			headerTotalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, amfVideoDataObj, playWriteStats, chunkSize);
		}
		
		readerWriteResults.setTotalSize(headerTotalSize);
		return headerTotalSize;
	}

	/**
	 * First payload byte of the cursor's current sample: audioType for audio, one of two values
	 * for video depending on isKeyFrame, and 0 for data and any other type.
	 */
	public byte getFirstByte(H264Cursor IMDPI){
		
		byte firstByteData = 0;
		
		switch (IMDPI.getCurrentType()) {
		case 8: // audio
			firstByteData = (byte)this.audioType;
			break;
		case 9: // video
			firstByteData = (byte) (IMDPI.isKeyFrame() ? 23 : 39);
			break;
		case 15:
		case 18:
			firstByteData = 0;
			break;
		default:
			break;
		}
		
		return firstByteData;
		
	}
	
	/**
	 * Writes a two-byte video message holding type and mode at timecode tcPos. With a fast write
	 * output the message is bracketed by writeControl calls, passing 1 for mode 0 and 2 otherwise.
	 * Returns the bytes written, or 0 without a client or on error.
	 */
	protected int writeEnhancedCmd(int type, int mode, int tcPos, boolean update, IMediaStream stream, OutputStream outStream, AMFObj amfDataOut, long[] playWriteStats, int chunkSize) {

		int totalSize = 0;
		
		if (stream.getClient() == null) {
			return 0;
		}
		IFasterByteArrayWriteControl fastWriteControl = null;
		
		if(outStream instanceof IFasterByteArrayWriteControl){
			fastWriteControl = (IFasterByteArrayWriteControl) outStream;
		}
		
		try {

			if(fastWriteControl!= null){
				fastWriteControl.writeControl(stream.getSrc(), true, (mode==0)?1:2, null);
			}
			
			// timeCodeInfo uses the same layout as chunkHeaderValues: [0] type, [1] payload size,
			// [2] timecode.
			int[] timeCodeInfo = new int[5];
			timeCodeInfo[1] = 0;
			timeCodeInfo[2] = tcPos;
			timeCodeInfo[0] = 9;

			byte[] packetData = new byte[2];
			packetData[0] = (byte)type;
			packetData[1] = (byte)(mode&0xFF);
			timeCodeInfo[1] = 2;

			// force send 
			int rslt = directOutputBuf(timeCodeInfo, update, stream.getSrc(), outStream, amfDataOut, chunkWorkBuffer, chunkSize, packetData);

			// increment total size
			totalSize += rslt;

			// Enhanced seek commands count as video in the write statistics.
			playWriteStats[2] += rslt;
			playWriteStats[3]++;
			
			if(fastWriteControl!= null){
				fastWriteControl.writeControl(stream.getSrc(), false,(mode==0)?1:2, null);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.split(
					45 * 35, "")+e.toString());
		}
		
		return totalSize;
	}
	
	/**
	 * For video only, writes a 5-byte payload with no sample data at tcPos and counts it in the
	 * video statistics; any other type writes nothing and returns 0. An open container is
	 * required.
	 */
	public int sendZeroLengthPacket(int mediaType, int tcPos,boolean update,IMediaStream stream, OutputStream outStream, AMFObj amfDataOut,PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playStats, boolean zeroTimeCode){
		
		int totalSize=0;

		switch (mediaType) {
		case 9: // video
		{
			QTAtommoov moov = this.container.getMoovAtom();

			if(moov != null){
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if(videoTrack != null){
					QTAtommdia mdia = videoTrack.getMdiaAtom();
					if(mdia != null){
						QTAtomminf minf = mdia.getMinfAtom();
						if(minf!=null){
							QTAtomstbl stbl = minf.getStblAtom();
							if(stbl != null){
								long scd = cursor.getVideoSampleDesc();
								if(scd<0L)
									scd = 0L;
								AVCCData avcc = stbl.getAVCCData((int)scd);
								if(avcc!= null){
									avcc.getAvccBytes();
								}
							}
						}
					}
				}
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			// The payload is only the fixed 5 bytes, so the message size is 5.
			byte[] packetData = new byte[5];
			int[] timeCodeInfo = new int[5];
			timeCodeInfo[1] = 0;
			timeCodeInfo[2] = tcPos;
			timeCodeInfo[0] = 9;

			packetData[0] = 23;
            packetData[1] = 0x01;
            packetData[2] = 0x00;
            packetData[3] = 0x00;
            packetData[4] = 0x00;
			timeCodeInfo[1] = 5;

			// force send 
			int rslt = directOutputBuf(timeCodeInfo, update, stream.getSrc(), outStream, amfDataOut, chunkWorkBuffer, chunkSize, packetData);
			totalSize += rslt;
			playStats[2] += rslt;
			playStats[3]++;

			break;
		}
		default:
			break;
		}	
		return totalSize;

	}
	
	/**
	 * Walks moov, the selected video track, mdia, minf and stbl to the AVCC data of a sample
	 * description and returns its bytes, or null when any link is missing. Callers compare these
	 * bytes with the config last sent before sending again.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		byte[] result = null;

		// An open container is required here.
		QTAtommoov moov = this.container.getMoovAtom();

		if(moov != null){
			QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
			if(videoTrack != null){
				QTAtommdia mdia = videoTrack.getMdiaAtom();
				if(mdia != null){
					QTAtomminf minf = mdia.getMinfAtom();
					if(minf!=null){
						QTAtomstbl stbl = minf.getStblAtom();
						if(stbl != null){
							AVCCData avcc = stbl.getAVCCData((int)sampleDesc);
							if(avcc!= null){
								result = avcc.getAvccBytes();
							}
						}
					}
				}
			}
		}
		// return the data
		return result;
	}
	
	/*
	 * Send video track data 
	 */
	public int sendVideoTrakData(int tcPos, boolean update,IMediaStream stream, OutputStream outStream, AMFObj amfDataOut,PlaylistCursor mediaParserCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playStats, boolean zeroTimeCode,byte[] curSpecData) {

		// Sends the video decoder config as one message: a 5-byte prefix followed by the config
		// bytes. Returns 0 without writing when there is no config, and callers read a positive
		// result as meaning the next frame needs relative timecode 0.
		int totalSize = 0;
		int repeatConfigCount = 0;

		int chunkSize = mediaParserCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// A 40-byte config gives a 45-byte payload.
		byte[] packetData = new byte[5 + ((curSpecData == null) ? 0 : curSpecData.length) ];
		
		int[] timeCodeInfo = new int[5];
		timeCodeInfo[1] = 0;
		timeCodeInfo[2] = tcPos;
		timeCodeInfo[0] = 9;

		if (curSpecData != null) {
			packetData[0] = 23;
			packetData[1] = 0x00;
			packetData[2] = 0x00;
			packetData[3] = 0x00;
			packetData[4] = 0x00;
			System.arraycopy(curSpecData, 0, packetData, 5, curSpecData.length);

			timeCodeInfo[1] = 5 + curSpecData.length;
			// The header timecode is forced to 0, replacing tcPos.
			timeCodeInfo[2] = 0;

			// sendUpdate stays false, so the src field is written only when the output object is
			// new or its src differs.
			boolean sendUpdate = false;
			for (int repeatConfig = 0; repeatConfig < (repeatConfigCount != 0 ? 2 : 1); repeatConfig++) {
				// force send 
				int rslt = directOutputBuf(timeCodeInfo, sendUpdate, stream.getSrc(), outStream, amfDataOut, chunkWorkBuffer, chunkSize, packetData);
				totalSize += rslt;
				
				playStats[2] += rslt;
				playStats[3]++;
			}
		}
		return totalSize;
	}

	/**
	 * Returns the ESDS decoder-specific bytes of the selected audio track for a sample
	 * description, or null when any link or the ESDS data is absent.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc){
		byte[] result = null;
		QTAtommoov moov = this.container.getMoovAtom();

		if(moov != null){
			QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
			if(trakAudio != null)
			{
				QTAtommdia mdia = trakAudio.getMdiaAtom();
				if(mdia != null){
					QTAtomminf minf = mdia.getMinfAtom();
					if(minf!=null){
						QTAtomstbl stbl = minf.getStblAtom();
						if(stbl != null){
							ESDSData esds = stbl.getESDSData((int)sampleDesc);
							if(esds!= null){
								result = esds.specData;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/*
	 * Send audio track data 
	 */
	public int sendAudioTrakData(int tcPos, boolean update,IMediaStream stream, OutputStream outStream, AMFObj amfDataOut,PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playStats, boolean zeroTimeCode,byte[] curSpecData) {
		
		// Sends the audio decoder config as a 2-byte prefix plus the config bytes at tcPos and
		// counts it in the audio statistics; without config nothing is written and 0 is returned.
		int totalSize =0;

		if (curSpecData != null) {
			// AAC audio data
			
			int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);			

			int[] timeCodeInfo = new int[5];
			timeCodeInfo[1] = 0;
			timeCodeInfo[2] = tcPos;
			timeCodeInfo[0] = 8;

			// A 2-byte config gives a 4-byte payload.
			byte[] packetData = new byte[2+ curSpecData.length ];

			packetData[0] = -81;
			packetData[1] = 0x00;
			System.arraycopy(curSpecData, 0, packetData, 2, curSpecData.length);
			timeCodeInfo[1] = 2 + curSpecData.length;

			// force send 
			int rslt = directOutputBuf(timeCodeInfo, update, stream.getSrc(), outStream, amfDataOut, chunkWorkBuffer, chunkSize, packetData);

			// increment total size
			totalSize += rslt;

			playStats[0] += rslt;
			playStats[1]++;
			
		}
		
		return totalSize;
	}
	
	/**
	 * Write Packets to stream
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioDataObj, AMFObj amfVideoDataObj,	AMFObj amfOnMetaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playWriteStats, FastPlaySettings fastPlaySettings, boolean zeroTimeCode) {

		if(this.container == null){
			return 0;
		}
		
		int result = 0;
		
		// No fast play settings or direction 0 uses the normal forward writer; any other direction
		// goes through the fast play writer.
		if(fastPlaySettings != null){
			if(fastPlaySettings.getDirection() == 0 ){
				result = writePackets(stream,outStream,amfAudioDataObj,amfVideoDataObj,amfOnMetaDataObj,cursor,writeControl,readerWriteResults, playWriteStats, zeroTimeCode);
			}
			else{
				result = writePacketsFastPlay( stream, outStream, amfAudioDataObj, amfVideoDataObj, amfOnMetaDataObj,  cursor,writeControl, readerWriteResults,  playWriteStats, fastPlaySettings, zeroTimeCode);
			}
		}
		else{
			result = writePackets(stream,outStream,amfAudioDataObj,amfVideoDataObj,amfOnMetaDataObj,cursor,writeControl,readerWriteResults, playWriteStats, zeroTimeCode);
		}
		
		return result;
		
	}
	
	/**
	 * Writes samples from the shared cursor until an end condition, framing each into chunks on
	 * outStream. playWriteStats holds byte and packet counts in pairs: [0,1] audio, [2,3] video,
	 * [4,5] data, [6,7] video frames the write control rejected.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioDataObj, AMFObj amfVideoDataObj,	AMFObj amfOnMetaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playWriteStats, boolean zeroTimeCode) {
		
		int headerTotalSize = 0;

		// used to determine if we have pushed a video frame yet
		boolean isVideo = false;
		int packets = 0;

		int chunkSize;

		// last absolute timecode which may be sent
		long maxEndTC = writeControl.getMaxTC();

		// default direction is 1 for read ahead
		videoFileStream.setDirecton(1);

		long sample = 0L;
		long sampleDesc = 0L;
		long rawTC = 0L;

		chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// Each iteration handles one sample under lock and ends on the break flag, at the end of
		// the tracks (reporting hitEnd), at maxEndTC, or by the check after the switch.
		do
		{
			// gain the lock 
			synchronized(lock){

				// this loop is aborted when this is set to true
				if(cursor.isBreakLoop())
				{
					break;
				}

				// if we are at the end of the file break
				if(this.cursor.isAtEnd()){
					readerWriteResults.setHitEnd(true);
					break;
				}

				// set timecode in object
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// pull in the sample
				sample = this.cursor.getSample();
				sampleDesc = getSampleDesc(this.cursor,sample,chunkHeaderValues[0]);
				// The int timecode is read back as unsigned 32 bits for comparisons and deltas;
				// with a positive maxEndTC a sample at or past it is not written and the cursor
				// stays on it.
				rawTC = (chunkHeaderValues[2]) & 0xFFFFFFFFL;
				
				// forced end time has been reached
				if(maxEndTC > 0L && rawTC >= maxEndTC){
					break;
				}

				switch (chunkHeaderValues[0]) {

				case 8: // audio
				{
					// test if the audio packet should be sent.
					if(!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter()){
						// Skipped audio still advances the cursor and counts toward the sample
						// limit below.
						break;
					}
						
					// The first audio packet after a start or seek gets an absolute timecode (raw
					// time plus start offset); later ones get the delta from the previous audio
					// packet, so 1023 after 1000 gives 23. A negative absolute time skips the
					// sample and keeps the absolute flag for the next one.
					boolean absoluteTC = cursor.isSendAbsAudioTC();
					
					// send absolute timecode on first packet
					if(cursor.isSendAbsAudioTC()){
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
						if(chunkHeaderValues[2] < 0)
							break; // out of bounds
						cursor.setSendAbsAudioTC(false);
					}
					else{
						chunkHeaderValues[2] = (int)((rawTC - cursor.getLastAudioTC()) & 0xFFFFFFFFL );
					}
					
					if(chunkHeaderValues[2] >= 0){

						if(zeroTimeCode)
							chunkHeaderValues[2] = 0;
						
						// check the config data for the audio stream
						if(sampleDesc != cursor.getAudioSampleDesc()){
							// Config is resent only when the description changed and its bytes
							// differ from the last ones sent; after it goes out, the frame follows
							// with relative timecode 0.
							byte[] curSpecData = getAudioCodecConfig(sampleDesc);
							boolean equal = cursor.compareAndSetAudioCodecConfig(curSpecData);
							
							if(!equal && sendAudioTrakData(chunkHeaderValues[2], absoluteTC, stream, outStream, amfAudioDataObj, cursor, writeControl, readerWriteResults, playWriteStats, zeroTimeCode, curSpecData) > 0){
								absoluteTC = false;
								chunkHeaderValues[2] = 0;
							}

							cursor.setAudioSampleDesc(sampleDesc);
						}

						// The raw time becomes the base for the next audio delta.
						cursor.setLastAudioTC(rawTC);
						cursor.incAudioPacketCount();

						int rslt = directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfAudioDataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
						headerTotalSize += rslt;
						readerWriteResults.incAudioPackets();

						playWriteStats[0] += rslt;
						playWriteStats[1]++;
					}						
					break;
				}
				case 9: // video
				{
					// Video is dropped for streams not receiving it, except with video codec 7,
					// where it is still sent without payload further down.
					if(!stream.isReceiveVideo() && this.videoCodec != 7){
						break;
					}

					// This packets playout depends on the next key frame being found
					if(cursor.isWaitForKeyFrame()){

						// After a seek, frames are dropped until a key frame (type 1) arrives.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if(frameType != 1){
							break;
						}
						cursor.setWaitForKeyFrame(false);
					}

					// On seek if key frame is forced use the timecode from the key frame
					boolean absoluteTC = cursor.isSendAbsVideoTC();

					// send absolute timecode on first packet
					if(cursor.isSendAbsVideoTC()){
						
						// A forced time from an advanced seek replaces the sample's time, also as
						// the base for the next delta, and is consumed once used.
						long curForcedKeyFrameVideoTC = cursor.getForceVideoTC();
						if(curForcedKeyFrameVideoTC >= 0L){ // advanced seek has occurred set to a forced tc
							chunkHeaderValues[2] = (int)(curForcedKeyFrameVideoTC + cursor.getStartTCOffset());
							rawTC = curForcedKeyFrameVideoTC;
						}
						else{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
						}
						
						if(chunkHeaderValues[2] < 0)
							break; // out of bounds
						cursor.setForceVideoTC(-1L);
						cursor.setSendAbsVideoTC(false);
					}
					else{
						chunkHeaderValues[2] = (int)((rawTC - cursor.getLastVideoTC()) & 0xFFFFFFFFL );
					}

					// test to see if this packet should be sent
					boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						
					// A negative delta or a frame rejected by the write control is not written;
					// only rejected frames are counted in statistics 6 and 7.
					if(chunkHeaderValues[2] >= 0 && testVideoFrame){

						if(zeroTimeCode)
							chunkHeaderValues[2] = 0;
						
						//  check the config data for the video stream
						if(sampleDesc != cursor.getVideoSampleDesc()){

							byte[] curSpecData = getVideoCodecConfig(sampleDesc);
							boolean equal = cursor.compareAndSetVideoCodecConfig(curSpecData);
							
							if(!equal){
								int configSize = sendVideoTrakData(chunkHeaderValues[2], absoluteTC, stream, outStream, amfVideoDataObj, cursor, writeControl, readerWriteResults, playWriteStats, zeroTimeCode, curSpecData);
								if(configSize > 0){
									absoluteTC = false;
									chunkHeaderValues[2] = 0;
								}
								headerTotalSize += configSize;
							}

							cursor.setVideoSampleDesc(sampleDesc);
						}

						cursor.setLastVideoTC(rawTC);
						cursor.incVideoPacketCount();

						// no video data for audio only mode
						boolean omitPayload = !stream.isReceiveVideo() && this.videoCodec == 7;

						// In audio-only mode directOutput writes just the 5-byte video prefix.
						int rslt = directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfVideoDataObj, chunkWorkBuffer, chunkSize, this.cursor, omitPayload);
						headerTotalSize += rslt;
						readerWriteResults.incVideoPackets();

						// repeat the last video sample without payload
						if(videoSampleCount > 0L && sample == videoSampleCount - 1L){
							// The repeat is counted as another video packet in readerWriteResults
							// but not in playWriteStats.
							headerTotalSize += directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfVideoDataObj, chunkWorkBuffer, chunkSize, this.cursor, true);
							readerWriteResults.incVideoPackets();
						}

						isVideo = true;

						playWriteStats[2] += rslt;
						playWriteStats[3]++;
					}
					else{
						if(!testVideoFrame){
							playWriteStats[6] += chunkHeaderValues[1];
							playWriteStats[7]++;
						}
					}
					break;
				}
				case 15:
				case 18:
				{
					// do not send onMetaData if it was already extracted
					if(this.onMetadataSample >= 0L){
						// The data sample already merged into the metadata is skipped.
						if(sample == this.onMetadataSample){
							break;
						}
					}

					// Data packets keep their own absolute flag and last-timecode base, following
					// the same rules as audio.
					boolean absoluteTC = cursor.isSendAbsBroadcastTC();

					// send absolute timecode on first packet
					if(cursor.isSendAbsBroadcastTC()){
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
						if(chunkHeaderValues[2] < 0)
							break; // out of bounds

						cursor.setSendAbsBroadcastTC(false);
					}
					else{
						chunkHeaderValues[2] = (int) ((rawTC - cursor.getLastBroadcastTC()) & 0xFFFFFFFFL );
					}
					cursor.setLastBroadcastTC(rawTC);
					cursor.incDataPacketCount();

					if(zeroTimeCode)
						chunkHeaderValues[2] = 0;
					
					int rslt = directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfOnMetaDataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					headerTotalSize += rslt;

					playWriteStats[4] += rslt;
					playWriteStats[5]++;
					break;
				}
				default:
					break;
				} 
				
				readerWriteResults.setLastTC(rawTC);
				packets++;

				this.cursor.moveNextSample();

				// without an end TC stop after a video frame or more than 20 packets
				if(maxEndTC == 0L){
					// Every visited sample counts here, skipped ones included, so 21 skipped audio
					// samples also end the call; with maxEndTC set the loop ends only when a
					// sample reaches it.
					if(isVideo || packets > 20){
						break;
					}
				}
				else if(rawTC >= maxEndTC){
					break;
				}

			} // end sync lock

		} while (true);

		readerWriteResults.setTotalSize(headerTotalSize);
		
		return headerTotalSize;
	} 	
	
	/**
	 * Writes key frames for fast forward or reverse: direction sets the read and cursor order, and
	 * frame spacing is the source distance divided by the multiplier. Audio samples are stepped
	 * over, and data samples go out with absolute adjusted timecodes.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj amfAudioDataObj, AMFObj amfVideoDataObj,	AMFObj amfOnMetaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playWriteStats, FastPlaySettings fastPlaySettings, boolean zeroTimeCode) 
	{

		int headerTotalSize = 0;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long packetDuration = Math.round(1000D / fastPlaySettings.getFps());
		
		long scrubPosTCOffset = fastPlaySettings.getStartTC();
		
		// A negative direction makes the sample reader read backwards.
		videoFileStream.setDirecton(direction);

		// Reverse play turns off the cursor's P and D frame permissions.
		if(direction < 0){
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);		

		boolean isVideo = false;
		long maxEndTC = writeControl.getMaxTC();
		
		do
		{
			// gain the lock 
			synchronized(lock){
			
				// this loop is aborted when this is set to true
				if(cursor.isBreakLoop())
				{
					break;
				}

				// if we are at the end of the file break
				if(this.cursor.isAtEnd()){
					readerWriteResults.setHitEnd(true);
					break;
				}

				// set timecode in object
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,sample,chunkHeaderValues[0]);

				long timeStampSrcPos = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if(maxEndTC > 0L && timeStampSrcPos >= maxEndTC){
					break;
				}

				switch (this.chunkHeaderValues[0]) {

				case 9: // video
				{
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
					
					// check the key frame condition	
					if(cursor.isWaitForKeyFrame())
					{
						if(frameType != 1){
							break;
						}
						cursor.setWaitForKeyFrame(false);
					}

					boolean doVideoFrame = true;
					boolean absoluteTC = cursor.isSendAbsVideoTC();
					boolean sendAbs = cursor.isSendAbsVideoTC();

					// fast forward positioning
					if(absoluteTC){
						// The first frame is placed absolutely, at the forced scrub time when one
						// is set, and that source time becomes the fast-play base.
						long scrubPosTC = cursor.getForceVideoTC();
						if(scrubPosTC >= 0L){
							chunkHeaderValues[2] = (int)(scrubPosTC + cursor.getStartTCOffset());
							timeStampSrcPos = scrubPosTC;
						}
						else{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
						}

						if(chunkHeaderValues[2] < 0){
							break; // out of bounds
						}
						
						// forced position used.
						cursor.setForceVideoTC(-1L);
						cursor.setSendAbsVideoTC(false);
						cursor.setLastVideoFastTC(timeStampSrcPos);
					}
					else{

						// scale the source position onto the fast play timeline
						long lastVideoFastPos = cursor.getLastVideoFastTC() - scrubPosTCOffset;
						// Later frames get the gap between their scaled source distance and the
						// output time already used. With start 10000, multiplier 4 and a first
						// frame at 10000, a key frame at 18000 gets 8000/4 - 0 = 2000 and the base
						// becomes 12000; one at 22000 then gets 12000/4 - 2000 = 1000.
						long timeDelta = Math.round(Math.abs(scrubPosTCOffset - timeStampSrcPos) / multiplier) - lastVideoFastPos;

						// only key frames are played
						doVideoFrame = (frameType == 1) ? true : false; 
						// Non-key frames are never written in fast play, and the base only
						// advances when a frame is written.
						if(doVideoFrame)
						{
							chunkHeaderValues[2] = (int)  (timeDelta & 0xFFFFFFFFL);
							cursor.incLastVideoFastTC(timeDelta);									
						}
					}

					if(doVideoFrame){

						if(zeroTimeCode)
							chunkHeaderValues[2] = 0;

						//  check the config data for the video stream
						if(sampleDesc != cursor.getVideoSampleDesc()){

							byte[] curSpecData = getVideoCodecConfig(sampleDesc);
							boolean equal = cursor.compareAndSetVideoCodecConfig(curSpecData);
							
							if(!equal && sendVideoTrakData(chunkHeaderValues[2], sendAbs, stream, outStream, amfVideoDataObj, cursor, writeControl, readerWriteResults, playWriteStats, zeroTimeCode, curSpecData) > 0){
								sendAbs = false;
								chunkHeaderValues[2] = 0;
							}

							cursor.setVideoSampleDesc(sampleDesc);
						}

						cursor.setLastVideoTC(timeStampSrcPos);
						cursor.incVideoPacketCount();

						// send the packet to the stream
						int rslt = directOutput(chunkHeaderValues, sample, sendAbs, stream.getSrc(), outStream, amfVideoDataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
						headerTotalSize += rslt;
						isVideo = true;

						// increment diagnostics
						playWriteStats[2] += rslt;
						playWriteStats[3]++;
						readerWriteResults.incVideoPackets();

						// In forward play the P and D permissions follow whether the last frame
						// was written; D only changes on key frames.
						if(direction > 0){
							cursor.setVideoCanPFrame(true);
							if(frameType == 1)
							{
								cursor.setVideoCanDFrame(true);
							}
						}
						break;
					}
						
					if(direction > 0){
						cursor.setVideoCanPFrame(false);
						if(frameType == 1)
						{
							cursor.setVideoCanDFrame(false);
						}
					}
					break;
				}
				case 15:
				case 18:
				{
					// do not send onMetaData if it was already extracted
					if(this.onMetadataSample >= 0L){
						if(sample == this.onMetadataSample){
							break;
						}
					}					

					// Data packets always carry absolute timecodes adjusted by calcTCAdj; a
					// negative source time plus offset skips them.
					boolean absoluteTC = true;

					long timeStampDstPos = (chunkHeaderValues[2]  & 0xFFFFFFFFL) + cursor.getStartTCOffset();
					
					if(timeStampDstPos < 0L)
						break;

					chunkHeaderValues[2] = (int) (cursor.calcTCAdj(timeStampDstPos) & 0xFFFFFFFFL);
					
					if(zeroTimeCode)
						chunkHeaderValues[2]  = 0;
					
					int rslt = directOutput(chunkHeaderValues, sample, absoluteTC, stream.getSrc(), outStream, amfOnMetaDataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
					headerTotalSize += rslt;

					cursor.setLastBroadcastTC(timeStampSrcPos);
					cursor.incDataPacketCount();

					playWriteStats[4] += rslt;
					playWriteStats[5]++;
					break;
				}
				default:
					break;
				}

				readerWriteResults.setLastTC(timeStampSrcPos);
				
				// The cursor moves backwards in reverse play.
				if(direction < 0){
					this.cursor.movePrevSample();
				}
				else{
					this.cursor.moveNextSample();
				}
				
				// Once a video frame has been written the call ends, unless maxEndTC is set and
				// the adjusted time is still below it.
				if(isVideo)
				{
					if(maxEndTC == 0L || cursor.calcTCAdj(timeStampSrcPos) >= maxEndTC)
						break;
				}
			}
		} while (true);

		readerWriteResults.setTotalSize(headerTotalSize);
		return headerTotalSize;
	} 	
	
	/*
	 * Output audio/video data 
	 */
	protected int directOutput(int[] timeCodeInfo, long sampleIndex, boolean update, int src,OutputStream outputStream, AMFObj amfDataOut,byte[] chunkWorkBuffer, int chunkSize,H264Cursor cursor,boolean doZeroDataSize) {
		
		// Writes one sample as a chunked message: header, optional extended timecode, then the
		// payload split into pieces of at most chunkSize with continuation headers. The payload is
		// a codec prefix of extraSize bytes (5 for video, audioExtraSize for audio, none for data)
		// followed by the sample bytes from the read-ahead packet. Returns the number of bytes
		// written, headers included.
		int totalSize = 0;
		try {

			long timeCode = (timeCodeInfo[2]) & 0xFFFFFFFFL;
			int size = 0;
			int type = timeCodeInfo[0];
			int extraSize = 0;
			byte[] currentSampleData = null;
			int soffset = 0;
			
			// Sample bytes come only from read ahead; if no request holds the sample, size stays 0
			// and only the codec prefix is written.
			H264ReadAheadPacket videoRAP = getReadAheadPacket(type, sampleIndex);
			if(videoRAP != null){
				currentSampleData = videoRAP.getBuffer();
				soffset = videoRAP.getBufferOffet();
				int rapSize = (int) videoRAP.getSize();

				// A data sample whose first byte is 0 is sent as type 15 whatever its stored type.
				if(rapSize > 0 && (type == 18 || type == 15) && currentSampleData[soffset] == 0x00){
					type = 15;
				}
				size = rapSize;
			}
			
			// zeroing of datasize causes the packet to be sent without payload.
			if(doZeroDataSize){
				size = 0;
			}
			
			// This slot records the sample size without the codec prefix.
			timeCodeInfo[1] = size;
			
			if(type == 8){
				extraSize = this.audioExtraSize;
			}
			else if(type == 9){
				extraSize = 5;
			}

			// A 1000-byte video sample gives a message size of 1005.
			size = size+extraSize;

			int chunkID = amfDataOut.getId();
			// A new output object forces the full header once and is then marked as used.
			update |= amfDataOut.isNew();

			// mark as not new
			amfDataOut.setNew(false);

			// Header bytes sit at fixed indices: 0 id, 1-3 timecode, 4-6 size, 7 type, 8-11 src;
			// pos ends at 8 without the src field and 12 with it.
			int pos = 0;
			chunkWorkBuffer[pos++] = (byte) (255 & chunkID);

			// The src field is written only when forced or when it differs from the last src on
			// this output object.
			if (update || amfDataOut.getSrc() != src) {
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				amfDataOut.setSrc(src);
				pos += 4;
				update = true;
			}

			// size and type are always sent
			chunkWorkBuffer[4] = (byte) (0xFF & (size >> 16));
			chunkWorkBuffer[5] = (byte) (0xFF & (size >> 8));
			chunkWorkBuffer[6] = (byte) (0xFF & size);
			chunkWorkBuffer[7] = (byte) type;
			amfDataOut.setSize(size);
			amfDataOut.setType(type);
			pos += 4;

			// Times of 0xFFFFFF or more put 0xFF in all three timecode bytes and send the full
			// 32-bit time after the header, as for 20000000 ms.
			boolean bExt32BitTC = false;

			// timecode is always sent
			if(timeCode >= 0xFFFFFF){
				chunkWorkBuffer[1] = (byte) 0xFF;
				chunkWorkBuffer[2] = (byte) 0xFF;
				chunkWorkBuffer[3] = (byte) 0xFF;
				bExt32BitTC = true;
			}
			else{
				chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
			}
			
			amfDataOut.setTimecode(timeCode);
			pos += 3;

			// Complete the packet header
			if(AMFObj.AMFDEBUGHEADERSIZE){
				String errStr = Base64.lastIndexOf("", 18 - 14) + pos;
				if (pos <= 4) {
					WMSLoggerFactory.getLogger(null).error(errStr);
				}
				else{
					WMSLoggerFactory.getLogger(null).info(errStr);
				}
			}

			int counter,offset;
			byte firstByte=0;

			// Send the first packet here
			if (chunkID >= 64) {
				// For extended chunk ids an additional counter byte is sent
				counter = chunkID - 64;
				// Ids of 64 and above go out as a separate 2-byte id header, or 3 bytes when
				// chunkID - 64 exceeds 255, with the header length encoded in its first byte,
				// followed by the rest of the header without byte 0.
				int hdrc = counter > 255 ? 3 : 2;

				byte[] hdr = new byte[hdrc];

				switch(pos)
				{
				case 1:
					firstByte = (byte) (192 + (hdrc - 2));
					break;
				case 4:
					firstByte = (byte) (128 + (hdrc - 2));
					break;
				case 8:
					firstByte = (byte) (64 + (hdrc - 2));
					break;
				case 12:
					firstByte = (byte) (0 + (hdrc - 2));
					break;
				default:
					break;
				}

				hdr[0] = firstByte;
				hdr[1] = (byte) (0xFF & counter);
				if (hdrc == 3)
					hdr[2] = (byte) (0xFF & (counter >> 8));
				outputStream.write(hdr, 0, hdrc);

				// header without the chunk id byte
				outputStream.write(chunkWorkBuffer, 1, pos - 1);
				totalSize += pos + 1;
			} else {
				// Small ids keep the id in byte 0 and OR header-length flags into its top two
				// bits; pos 8 sets 0x40 and pos 12 leaves them clear.
				switch(pos)
				{
				case 1:
					chunkWorkBuffer[0] |= 0xC0;
					break;
				case 4:
					chunkWorkBuffer[0] |= 0x80;
					break;
				case 8:
					chunkWorkBuffer[0] |= 0x40;
					break;
				default:
					break;
				}

				outputStream.write(chunkWorkBuffer, 0, pos);
				totalSize += pos;
			}

			// send out ext timecode if defined
			if(bExt32BitTC){
				chunkWorkBuffer[0] = (byte) (0xFF & (timeCode >> 24));
				chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
				outputStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4; 
			}

			boolean bFirstPacket = true;
			
			// The payload goes out in pieces of at most chunkSize: size 10000 with chunk size 4096
			// gives 4096, 4096 and 1808, with a one-byte continuation header before each of the
			// last two for small ids.
			if (size > 0) {

				int offs = 0;

				do {

					// Send a continuation chunk header here
					if (offs > 0) {
						if (chunkID >= 64) {
							// For extended chunk ids an additional counter byte is sent
							counter = chunkID - 64;
							offset = counter > 255 ? 3 : 2;
							chunkWorkBuffer[0] = (byte) (192 + (offset - 2));
							chunkWorkBuffer[1] = (byte) (0xFF & counter);
							if (offset == 3)
								chunkWorkBuffer[2] = (byte) (0xFF & (counter >> 8));
							outputStream.write(chunkWorkBuffer, 0, offset);
							totalSize += offset;
						} else {
							firstByte = (byte) (255 & (chunkID | 192));
							chunkWorkBuffer[0] = (byte) firstByte;
							outputStream.write(chunkWorkBuffer, 0, 1);
							totalSize += 1;
						}

						// send the additional timecode on the next packet
						if(bExt32BitTC){
							// The extended timecode is repeated after every continuation header.
							chunkWorkBuffer[0] = (byte) (0xFF & (timeCode >> 24));
							chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
							chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
							chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
							outputStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4; 
						}
						
					}

					int tmpS = chunkSize;

					if (tmpS > size - offs) {
						tmpS = size - offs;
					}

					try {

						// The prefix is written from chunkWorkBuffer at the start of the first
						// piece and counted in that piece, so the first piece carries tmpS -
						// extraSize sample bytes.
						if(extraSize > 0 && bFirstPacket){
							
							chunkWorkBuffer[0] = getFirstByte(cursor);
							chunkWorkBuffer[1] = 1;
							
							// send 24 bit composition ts
							if(extraSize >= 5 && cursor.getCurrentType() == 9){
								
								// The offset comes from the cursor passed in, big-endian in bytes
								// 2-4.
								int ctts_ms = cursor.getCTTSMillis();
								chunkWorkBuffer[2] = (byte)( (ctts_ms >> 16) & 0xFF);
								chunkWorkBuffer[3] = (byte)( (ctts_ms >> 8) & 0xFF);
								chunkWorkBuffer[4] = (byte)( ctts_ms & 0xFF);
								
							}
							
							outputStream.write(chunkWorkBuffer, 0, extraSize);
						}

						if (currentSampleData != null) {

							int tmpS2 = bFirstPacket ? tmpS - extraSize : tmpS;

							outputStream.write(currentSampleData, soffset, tmpS2);
							soffset += tmpS2;
						}
						bFirstPacket = false;

					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class)
								.error(
										Base64.lastIndexOf("", 31 * 39)
										+e.toString());
						e.printStackTrace();
					}
					
					totalSize += tmpS;

					offs += tmpS;
				} while (offs != size);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk
					.split(-35 - 45, "")+e.toString());
			e.printStackTrace();
		}

		return totalSize;

	}

	/*
	 * Output buffered data 
	 */
	protected int directOutputBuf(int[] timeCodeInfo, boolean update, int src,
			OutputStream outputStream, AMFObj amfDataOut,
			byte[] chunkWorkBuffer, int chunkSize, byte[] dataBuf) {
		// Same framing as directOutput for a payload the caller built: size is taken from
		// timeCodeInfo[1] and bytes from dataBuf, with no codec prefix added. Config packets,
		// enhanced seek commands and zero-length packets go through here.
		int totalSize = 0;
		try {

			long timeCode = (timeCodeInfo[2]) & 0xFFFFFFFFL;
			// The caller sets this size, which must not exceed dataBuf's length.
			int size = timeCodeInfo[1];
			int type = timeCodeInfo[0];

			int chunkID = amfDataOut.getId();
			update |= amfDataOut.isNew();
			amfDataOut.setNew(false);
			int pos = 0;

			chunkWorkBuffer[pos++] = (byte) (0xFF & chunkID);

			if (update || amfDataOut.getSrc() != src) {
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				amfDataOut.setSrc(src);
				pos += 4;
				update = true;
			}

			// size and type are always sent
			chunkWorkBuffer[4] = (byte) (0xFF & (size >> 16));
			chunkWorkBuffer[5] = (byte) (0xFF & (size >> 8));
			chunkWorkBuffer[6] = (byte) (0xFF & size);
			chunkWorkBuffer[7] = (byte) type;
			amfDataOut.setSize(size);
			amfDataOut.setType(type);
			pos += 4;

			boolean bExt32BitTC = false;

			// timecode is always sent
			if(timeCode >= 0xFFFFFF){
				chunkWorkBuffer[1] = (byte) 0xFF;
				chunkWorkBuffer[2] = (byte) 0xFF;
				chunkWorkBuffer[3] = (byte) 0xFF;
				bExt32BitTC = true;
			}
			else{
				chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
			}
			
			amfDataOut.setTimecode(timeCode);
			pos += 3;

			if(AMFObj.AMFDEBUGHEADERSIZE){
				String errStr = FileChunk
						.split(61 - 52, "")
						+pos;
				if (pos <= 4) {
					WMSLoggerFactory.getLogger(null).error(errStr);
				}
				else{
					WMSLoggerFactory.getLogger(null).info(errStr);
				}
			}

			int counter,offset;
			byte firstByte=0;

			// Send the first packet here
			if (chunkID >= 64) {
				// For extended chunk ids an additional counter byte is sent
				counter = chunkID - 64;
				int hdrc = counter > 255 ? 3 : 2;

				byte[] hdr = new byte[hdrc];

				switch(pos)
				{
				case 1:
					firstByte = (byte) (192 + (hdrc - 2));
					break;
				case 4:
					firstByte = (byte) (128 + (hdrc - 2));
					break;
				case 8:
					firstByte = (byte) (64 + (hdrc - 2));
					break;
				case 12:
					firstByte = (byte) (0 + (hdrc - 2));
					break;
				default:
					break;
				}

				hdr[0] = firstByte;
				hdr[1] = (byte) (0xFF & counter);

				if (hdrc == 3)
					hdr[2] = (byte) (0xFF & (counter >> 8));

				outputStream.write(hdr, 0, hdrc);

				// header without the chunk id byte
				outputStream.write(chunkWorkBuffer, 1, pos - 1);
				totalSize += pos + 1;
			} else {
				switch(pos)
				{
				case 1:
					chunkWorkBuffer[0] |= 0xC0;
					break;
				case 4:
					chunkWorkBuffer[0] |= 0x80;
					break;
				case 8:
					chunkWorkBuffer[0] |= 0x40;
					break;
				default:
					break;
				}

				outputStream.write(chunkWorkBuffer, 0, pos);
				totalSize += pos;
			}

			if(bExt32BitTC){
				chunkWorkBuffer[0] = (byte) (0xFF & (timeCode >> 24));
				chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
				outputStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4; 
			}

			// Pieces are read from dataBuf at the running offset, so the whole buffer goes out in
			// order.
			if (size > 0) {

				int offs = 0;

				do {

					// Send a continuation chunk header here
					if (offs > 0) {
						if (chunkID >= 64) {
							// For extended chunk ids an additional counter byte is sent
							counter = chunkID - 64;
							offset = counter > 255 ? 3 : 2;
							chunkWorkBuffer[0] = (byte) (192 + (offset - 2));
							chunkWorkBuffer[1] = (byte) (0xFF & counter);
							if (offset == 3)
								chunkWorkBuffer[2] = (byte) (0xFF & (counter >> 8));
							outputStream.write(chunkWorkBuffer, 0, offset);
							totalSize += offset;
						} else {
							firstByte = (byte) (255 & (chunkID | 192));
							chunkWorkBuffer[0] = (byte) firstByte;
							outputStream.write(chunkWorkBuffer, 0, 1);
							totalSize += 1;
						}
						
						if(bExt32BitTC){
							chunkWorkBuffer[0] = (byte) (0xFF & (timeCode >> 24));
							chunkWorkBuffer[1] = (byte) (0xFF & (timeCode >> 16));
							chunkWorkBuffer[2] = (byte) (0xFF & (timeCode >> 8));
							chunkWorkBuffer[3] = (byte) (0xFF & (timeCode));
							outputStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4; 
						}
						
					}

					int tmpS = chunkSize;

					if (tmpS > size - offs) {
						tmpS = size - offs;
					}

					try {
						outputStream.write(dataBuf, offs, tmpS);
					} catch (Exception e) {
						WMSLoggerFactory
								.getLogger(MediaReaderH264.class)
								.error(FileChunk.split(77 - 7, "")
												+ e
										.toString());
					}

					totalSize += tmpS;

					offs += tmpS;
				} while (offs != size);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64
					.lastIndexOf("", -27 - -38)+e.toString());
			e.printStackTrace();
		}

		return totalSize;

	}
	
	/**
	 * Logs all packets in the container whose size is zero or not below the target size.
	 * 
	 * @param targetSizeInBytes
	 */
	public void debugPackets(int targetSizeInBytes){
		
		// Walks every sample with its own cursor of type 1, so the playback position is untouched,
		// logging each size that is zero or at least the target and then a count. An open
		// container is required.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrack = this.container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = this.container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = this.container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cr = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
		int size=0;
		int pcount = 0;
		do{

			size = (int) cr.getSize();
			cr.getTimeMillis();
			
			if(size <= 0 || size >= targetSizeInBytes){
				logger.info(Base64.lastIndexOf("", 17 * 55) + size + "" + targetSizeInBytes);
			}

			cr.moveNextSample();
			
			if(cr.isAtEnd()){
				logger.info(Base64.lastIndexOf("", 206 / 42) +pcount);
				break;
			}
			// pcount is not incremented for the last sample, so the final log shows one less than
			// the number of samples.
			pcount++;
			
		} while (true);
		
	}
	
	/**
	 * Launches the readAhead request and adds the next request to the queue
	 * @param lastRAI previous request to continue from, or null to start at the cursor
	 * @return the launched request, or null if the cursor is at the end
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastRAI){

		H264ReadAheadRequest rai = null;

		QTAtomtrak videoTrack = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak audioTrack = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dataTrack = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
		// The read-ahead cursor is created once and only repositioned later.
		if(cursorReadAhead == null){
			cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
		}

		// set cursor position
		if(lastRAI != null){
			// Continues from where the previous request stopped, or from the playback cursor when
			// there is none.
			cursorReadAhead.setCurrentPosition(lastRAI.getCursorPosition());
		}
		else{
			cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
		}

		// At the end of the tracks no request is built and null is returned.
		if(!cursorReadAhead.isAtEnd()){
			// A cached request is reused when available; a new one gets the data track and AMF
			// handler, and a reused one keeps those from its first use.
			if(readAheadCache.size() > 0){
				rai = readAheadCache.remove(0);
				rai.clear();
			}
			else{
				rai = new H264ReadAheadRequest();
				rai.setDataTrack(dataTrack);
				rai.setDataDataToAMFHandler(this.dataDataToAMFHandler);
			}
			
			rai.setFileStream(this.videoFileStream);
			rai.setReadAheadTrigger(this.readAheadTrigger);

			long totalBytes = 0L;
			// Samples are added until the byte total passes readAheadSize or the end is reached;
			// with 65536 and 30000-byte samples three samples (90000 bytes) are taken, because the
			// check runs after each add.
			do{

				long size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sampleIndex = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				
				rai.addPacket(type, sampleIndex, cursorReadAhead.getFileLoc(), size, sampleDesc);
				
				totalBytes += size;
				
				cursorReadAhead.moveNextSample();
			} while (totalBytes <= this.readAheadSize && !cursorReadAhead.isAtEnd());

			if(rai != null){
				// The stop position lets the next request start at the following sample.
				rai.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// The request is submitted to the virtual host's IO scheduler to load its bytes;
				// without a stream it is not submitted.
				if(stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(rai);
			}
		}
		return rai;
	}

	/**
	 * Gets the readAhead packet for the sample requested. 
	 * If the sample can't be found the next read ahead is triggered.
	 * @param type
	 * @param sampleIndex
	 * @return the packet, or null if not found
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type,long sampleIndex){
		
		H264ReadAheadPacket vrap = null;
		// All read-ahead state changes happen under readAheadLock, and the caller blocks in
		// waitForComplete until a request's IO finishes.
		synchronized(this.readAheadLock){
			
			// Search order is the current request, then the pending next request, then a new
			// request started at the playback cursor. A request that lacks the sample is cached or
			// dropped, so after a seek older requests are discarded on the first lookup.
			search: {
				// look in the current read ahead
				if(this.currReadAhead != null){
					this.currReadAhead.waitForComplete();
					vrap = this.currReadAhead.getReadAheadPacket(type,sampleIndex);
					if(vrap != null){
						break search;
					}
					if(this.cacheReadAhead)
						readAheadCache.add(this.currReadAhead);
					this.currReadAhead = null;
				}

				// fall through to the next read ahead
				this.currReadAhead = this.nextReadAhead;
				this.nextReadAhead = null;
				if(this.currReadAhead != null){
					this.currReadAhead.waitForComplete();
					vrap = this.currReadAhead.getReadAheadPacket(type,sampleIndex);
					if(vrap != null){
						break search;
					}
					if(this.cacheReadAhead)
						readAheadCache.add(this.currReadAhead);
					this.currReadAhead = null;
				}

				// if there is no read ahead trigger one up
				this.currReadAhead = this.tiggerNextReadAhead(null);
				if(this.currReadAhead != null){
					this.currReadAhead.waitForComplete();
					vrap = this.currReadAhead.getReadAheadPacket(type,sampleIndex);
					if(vrap == null){
						if(this.cacheReadAhead)
							readAheadCache.add(this.currReadAhead);
						this.currReadAhead = null;
					}
				}
			}

			// check for trigger of next read ahead
			if(vrap != null && this.nextReadAhead == null && vrap.isAfterTrigger){
				// After a hit past the trigger point with nothing pending, the next request is
				// scheduled from the end of the current one so its IO overlaps with playing the
				// rest.
				this.nextReadAhead = this.tiggerNextReadAhead(this.currReadAhead);
			}
		}
		
		// Null means even a fresh request from the cursor did not hold the sample, or the cursor
		// was at the end.
		return vrap;
		
	}
	
	/**
	 * Same walk as the stream writer, but builds AMFPacket objects with absolute timecodes into
	 * list instead of framing bytes. A config packet is added before a frame when the
	 * description's config changes, and audio config is only considered while audioCodec is 10.
	 */
	public int writePackets(List<AMFPacket> list, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] playWriteStats, FastPlaySettings fastPlaySettings) 
	{
		
		boolean hasSentVideo = false;

		int totalSize = 0;

		// count of records added
		int records = 0;

		long endTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		long sample = 0L;
		long sampleDesc = 0L;
		long rawTC = 0L;

		do {

			synchronized(lock){
				// The loop also stops if the reader was closed and its cursor cleared.
				if(cursor.isBreakLoop() || this.cursor == null){
					break;
				}

				if ( this.cursor.isAtEnd()) {
					readerWriteResults.setHitEnd(true);
					break;
				}

				// set timecode in object
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// pull in the sample
				sample = this.cursor.getSample();

				sampleDesc = getSampleDesc(this.cursor,sample,chunkHeaderValues[0]);
				rawTC = (chunkHeaderValues[2]) & 0xFFFFFFFFL;

				if(endTC > 0L && rawTC >= endTC){
					break;
				}

				switch (chunkHeaderValues[0]) {

				case 8: // audio
				{
					// test if the audio packet should be sent.	
					if(!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter()){
						break;
					}

					cursor.setLastAudioTC(rawTC);
					cursor.incAudioPacketCount();

					// check for codec change
					if(audioCodec == 10 && sampleDesc != cursor.getAudioSampleDesc()){
						
						byte[] curSpecData = getAudioCodecConfig(sampleDesc);
						boolean equal = cursor.compareAndSetAudioCodecConfig(curSpecData);
						
						if(!equal){
							// The cursor's audio description is only updated once a config packet
							// was built, so a null config is looked up again on the next audio
							// sample.
							AMFPacket audioCodecPacket = buildAudioConfigPacket(chunkHeaderValues[2], curSpecData);
							if(audioCodecPacket != null){
								audioCodecPacket.setAbsTimecode(rawTC);
								list.add(audioCodecPacket);
								records++;
								totalSize += audioCodecPacket.getSize();

								playWriteStats[0] += audioCodecPacket.getSize();
								playWriteStats[1]++;
								cursor.setAudioSampleDesc(sampleDesc);
							}
						}
					}

					AMFPacket audioPacket = getFramePacket(chunkHeaderValues, sample);

					if(audioPacket != null){
						audioPacket.setAbsTimecode(rawTC);
						list.add(audioPacket);
						records++;
						totalSize += audioPacket.getSize();
						readerWriteResults.incAudioPackets();
						// hasSentVideo is true only when the most recent added packet was video;
						// audio and data packets clear it.
						hasSentVideo = false;

						playWriteStats[0] += audioPacket.getSize();
						playWriteStats[1]++;
					}
					break;
				}
				case 9: // video
				{
					if(!stream.isReceiveVideo()){
						break;
					}

					// This packets playout depends on the next key frame being found
					if(cursor.isWaitForKeyFrame()){

						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if(frameType != 1){
							break;
						}
						cursor.setWaitForKeyFrame(false);
					}

					boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

					if(testVideoFrame){
						
						//  check the config data for the video stream
						if(sampleDesc != cursor.getVideoSampleDesc()){		
							
							byte[] curSpecData = getVideoCodecConfig(sampleDesc);
							boolean equal = cursor.compareAndSetVideoCodecConfig(curSpecData);
							
							if(!equal){
								AMFPacket videoCodecPacket = buildVideoConfigPacket(chunkHeaderValues[2], curSpecData);
								if(videoCodecPacket != null){
									videoCodecPacket.setAbsTimecode(rawTC);
									list.add(videoCodecPacket);
									records++;
									totalSize += videoCodecPacket.getSize();
									readerWriteResults.incVideoPackets();

									playWriteStats[2] += videoCodecPacket.getSize();
									playWriteStats[3]++;
									cursor.setVideoSampleDesc(sampleDesc);
								}
							}
						}

						cursor.setLastVideoTC(rawTC);
						cursor.incVideoPacketCount();
						
						AMFPacket videoPacket = getFramePacket(chunkHeaderValues, sample);

						if(videoPacket != null){
							videoPacket.setAbsTimecode(rawTC);
							list.add(videoPacket);
							records++;
							totalSize += videoPacket.getSize();
							readerWriteResults.incVideoPackets();

							playWriteStats[2] += videoPacket.getSize();
							playWriteStats[3]++;
							hasSentVideo = true;
						}
					}
					else{
						if(!testVideoFrame){
							playWriteStats[6] += chunkHeaderValues[1];
							playWriteStats[7]++;
						}
					}
					break;
				}
				case 15:
				case 18:
				{
					// do not send onMetaData if it was already extracted
					if(this.onMetadataSample >= 0L){
						if(sample == this.onMetadataSample){
							break;
						}
					}

					cursor.incDataPacketCount();

					AMFPacket onMetaData = getFramePacket(chunkHeaderValues, sample);							

					if(onMetaData != null){
						onMetaData.setAbsTimecode(rawTC);
						list.add(onMetaData);
						records++;
						totalSize += onMetaData.getSize();
						readerWriteResults.incDataPackets();
						hasSentVideo = false;

						playWriteStats[4] += onMetaData.getSize();
						playWriteStats[5]++;
					}
					break;
				}
				default:
					break;
				} 

				readerWriteResults.setLastTC(rawTC);

				this.cursor.moveNextSample();

				// without an end TC stop after a video frame or more than 20 packets
				if(endTC == 0L){
					// records counts only packets actually added, unlike the stream writer, which
					// counts every visited sample.
					if(hasSentVideo || records > 20){
						break;
					}
				}
				else if(rawTC >= endTC){
					break;
				}

			} // end sync

		} while (true);

		readerWriteResults.setTotalSize(totalSize);

		return totalSize;

	}
	
	private final AMFPacket buildVideoConfigPacket(int timeCode,byte[] curSPS){
		
		// Builds a video packet of config length plus 5 with the same prefix as sendVideoTrakData
		// and the config after it; a null config gives null.
		AMFPacket videoPacket=null;
		if (curSPS != null) {
			videoPacket = new AMFPacket(9, 0, curSPS.length + 5);
			byte[] data = videoPacket.getData();
			
			data[0] = 23;
            data[1] = 0x00;
            data[2] = 0x00;
            data[3] = 0x00;
            data[4] = 0x00;
			videoPacket.addDataEx(curSPS, 0, 5, curSPS.length);
			
		}
		
		return videoPacket;
	}
	
	private final AMFPacket buildAudioConfigPacket(int timeCode,byte[] curSPS){
		
		// Audio counterpart: a 2-byte prefix plus the config, or null when there is no config.
		AMFPacket audioPacket=null;
		if (curSPS != null) {
			audioPacket = new AMFPacket(8, 0, curSPS.length + 2 );
			
			byte[] data = audioPacket.getData();

			data[0] = -81;
			data[1] = 0x00;
			audioPacket.addDataEx(curSPS, 0, 2, curSPS.length);
			
		}
		
		return audioPacket;
		
	}
	
	/**
	 * Returns the stream packet for the given sample including the codec header bytes.
	 * 
	 * @param packetInfo chunk header values of the sample
	 * @param sampleIndex sample index
	 * @return the packet, or null if the sample has no data
	 */
	protected AMFPacket getFramePacket(int[] packetInfo, long sampleIndex){

		AMFPacket currentPacket = null;

		try {

			// The prefix length follows the packet type, matching directOutput: 5 for video,
			// audioExtraSize for audio, none for data.
			int packetType = packetInfo[0];			
			int size = 0;
			
			// Without read-ahead data the size stays 0 and null is returned.
			H264ReadAheadPacket videoRAP = this.getReadAheadPacket(packetType, sampleIndex);
			if(videoRAP != null){
				size = (int) videoRAP.getSize();
			}

			if(size > 0){
				int headerSize = 5;
				if(packetType == 8){
					headerSize = this.audioExtraSize;
				}
				else if(packetType == 18 || packetType == 15){
					headerSize = 0;
				}

				currentPacket = new AMFPacket(packetInfo[0], 0, size+headerSize);

				byte[] data = currentPacket.getData();

				// The first byte comes from the chunkHeaderValues field filled by the calling
				// loop, not from packetInfo.
				data[0] = (byte) chunkHeaderValues[3];

				if(headerSize > 1)
					data[1] = 1;

				if(headerSize == 5){
					
					// Composition offset of the playback cursor's current sample, big-endian in
					// bytes 2-4.
					int ctmsInt = cursor.getCTTSMillis();
					
					data[2] = (byte)( (ctmsInt >> 16) & 0xFF);
					data[3] = (byte)( (ctmsInt >> 8) & 0xFF);
					data[4] = (byte)( ctmsInt & 0xFF);
				}

				byte[] currentSampleData = null;
				int offset = 0;
				if(videoRAP != null){
					currentSampleData = videoRAP.getBuffer();
					offset = videoRAP.boffset;
				}
				// Sample bytes are copied from the read-ahead buffer at its offset into the packet
				// right after the prefix.
				currentPacket.addDataEx(currentSampleData, offset, headerSize, size);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("",
					39 + 79)+e.toString());
			e.printStackTrace();
		}

		return currentPacket;

	}
	
	/**
	 * @return the trackIndexVideo
	 */
	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	/**
	 * @param trackIndexVideo the trackIndexVideo to set
	 */
	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	/**
	 * @return the trackIndexAudio
	 */
	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	/**
	 * @param trackIndexAudio the trackIndexAudio to set
	 */
	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Counts and languages fall back to 0 or an empty string before open.
	 */
	public int getTrackCountVideo(){
		int result = 0;
		if(this.container != null)
			result = this.container.getMoovAtom().getVideoTrackCount();
		return result ;
		
	}
	
	public int getTrackCountAudio(){
		int result = 0;
		if(this.container != null)
			result = this.container.getMoovAtom().getAudioTrackCount();
		return result ;
	}

	public int getTrackCountData(){
		int result = 0;
		if(this.container != null)
			result = this.container.getMoovAtom().getDataTrackCount();
		return result ;
	}	
	
	public String getTrackLanguageAudio(int index){
		String result="";
		if(this.container != null)
			result = this.container.getMoovAtom().getAudioTrackLanguage(index);
		return result;
	}

	public String getTrackLanguageData(int index){
		String result="";
		if(this.container != null)
			result = this.container.getMoovAtom().getDataTrackLanguage(index);
		return result;
	}
	
	/**
	 * Track ids and atoms are looked up by track kind and index within that kind, returning -1 or
	 * null when closed or not found.
	 */
	public long getTrackDataTrackId(int index){
		
		long trackId = -1L;
		if(this.container != null){
			QTAtomtrak trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
			if(trak != null){
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int index){
		
		long trackId = -1L;
		if(this.container != null){
			QTAtomtrak trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
			if(trak != null){
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}
	
	public QTAtomtrak getTrackDataAtom(int index){
		
		QTAtomtrak trak = null;
		if(this.container != null){
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
		}
		return trak;
	}
	
	public QTAtomtrak getTrackAudioAtom(int index){
		
		QTAtomtrak trak = null;
		if(this.container != null){
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
		}
		return trak;
	}
	
	public QTAtomtrak getTrackVideoAtom(int index){
		
		QTAtomtrak trak = null;
		if(this.container != null){
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
		}
		return trak;
	}

	public long getTrackVideoTrackId(int index){
		
		long trackId = -1L;
		if(this.container != null){
			QTAtomtrak trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trak != null){
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	/**
	 * Width and height come from the track header, -1 when not found.
	 */
	public long getTrackVideoWidth(int index){
		
		long value = -1L;
		if(this.container != null){
			QTAtomtrak trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trak != null){
				value = trak.getTkhdAtom().getTrackWidth();
			}
		}
		return value;
	}	
	
	public long getTrackVideoHeight(int index){
		
		long value = -1L;
		if(this.container != null){
			QTAtomtrak trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if(trak != null){
				value = trak.getTkhdAtom().getTrackHeight();
			}
		}
		return value;
	}	
	
// DATA EXTRACT

	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts one data-track sample to a serialized AMF list of a name string and a header
	 * object, only for tracks whose data type is 2; any other or null track returns null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trakData, byte[] data, int pos, int sampleLength){
		
		AMFDataList dataDataObj=null;
		QTAtomstbl stbl = (trakData == null) ? null : trakData.getMdiaAtom().getMinfAtom().getStblAtom();

		if(stbl != null && stbl.getDataTrackType() == 2){
				
			dataDataObj = new AMFDataList();
			AMFDataObj dataHeader = new AMFDataObj();

			dataDataObj.add(new AMFDataItem(FileChunk.split(88 - 26, "")));
			dataDataObj.add(dataHeader);
			
			String lang = trakData.getLanguageStr();
			dataHeader.put(Base64.lastIndexOf("", 11 - -2), new AMFDataItem(""));
			dataHeader.put(FileChunk.split(15 * 59, ""), new AMFDataItem(trakData.getTrackIndex()));
			dataHeader.put(FileChunk.split(17 * 9, ""), new AMFDataItem(lang));
			// A sample needs at least the 2-byte length prefix; text is added only when that
			// length is positive and fits in the rest of the sample.
			if(sampleLength >= 2){
				
				int apos = 0;
				
				// 2 byte string length prefix
				int strLength = BufferUtils.byteArrayToInt(data, pos, 2);
				apos += 2;
				
				if(strLength > 0 && strLength <= (sampleLength - apos )){
					String strData = "";
					try {
						// Decodes all sampleLength - 2 bytes after the prefix with
						// trackDataCharSet, so a 7-byte sample yields 5 bytes of text; an
						// unsupported charset leaves the text empty.
						strData = new String(data, pos + apos, sampleLength - apos,trackDataCharSet);
					} catch (Exception e) {
					}
					dataHeader.put(FileChunk.split(846 / 126, ""), new AMFDataItem(strData));
				}
			}
				
		}
		
		byte[] amfData = null;
		
		if(dataDataObj != null)
			amfData = dataDataObj.serialize(0);
		
		return amfData;
	}

	/**
	 * Takes effect at the next open.
	 */
	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Keys are stored under the hex string of their key id; a null id uses a fixed default key,
	 * and a repeated id replaces the earlier entry.
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo info) {
		String keyIdStr = FileChunk.split(510 / 123, "");
		byte[] keyId = info.getKeyId();
		if (keyId != null) {
			keyIdStr = BufferUtils.encodeHexString(keyId);
		}
		playReadyDecryptorKeys.put(keyIdStr, info);
	}

	/**
	 * Sample info is read through metaFileStream from offset 0, so the index reader must still be
	 * open, as must the container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int index) {
		PlayReadySampleInfo info = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak audioTrack = moov.getAudioTrack(index);
			if (audioTrack != null) {
				info = audioTrack.getPlayReadySampleInfo(metaFileStream, 0L);
			}
		}
		return info;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int index) {
		PlayReadySampleInfo info = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak videoTrack = moov.getVideoTrack(index);
			if (videoTrack != null) {
				info = videoTrack.getPlayReadySampleInfo(metaFileStream, 0L);
			}
		}
		return info;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		PlayReadyMediaInfo info = null;
		if (this.container.getMoovAtom() != null) {
			info = this.container.getMoovAtom().getPlayReadyInfo();
		}
		return info;
	}
}
