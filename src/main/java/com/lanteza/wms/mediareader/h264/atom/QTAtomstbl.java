package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the sample-table state of one track: sample descriptions, media dimensions and rates,
 * and the timing, size, chunk and sync buffers set by the reader.
 */
public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	List<String> dataTypes = new ArrayList<String>();
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();

	int frameWidth = 0;
	int frameHeight = 0;

	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	double frameRate = 0;
	QTAtomsinf sinfAtom = null;

	/**
	 * Default used when no setter call supplies a value.
	 */
	int aacAOT = 2;

	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	/**
	 * All table buffers stay null until their setters are called, so callers must handle null.
	 */
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String aID, long aSize, long aOffset, long aDataSize)
	{
		super(aID, aSize, aOffset, aDataSize);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * The type checks lowercase the type and look for a substring, so they match
	 * case-insensitively and anywhere in the string. containsDataType, by contrast, is exact and
	 * case-sensitive.
	 */
	private final boolean isAudioDataType(String type)
	{
		return type.toLowerCase().indexOf(Base64.lastIndexOf("iu5", 585 / 129)) >= 0 || type.toLowerCase().indexOf(FileChunk.split(-2 - 44, "?#`4")) >= 0;
	}

	private final boolean isVideoDataType(String type)
	{
		return type.toLowerCase().indexOf(Base64.lastIndexOf("=+=n", 54 - -38)) >= 0;
	}
	
	private final boolean isDataTrackDataType(String type)
	{
		return type.toLowerCase().indexOf(FileChunk.split(43 - 25, "s~r%")) >= 0 
			|| type.toLowerCase().indexOf(FileChunk.split(55 * 29, "zq{-")) >= 0
			|| type.toLowerCase().indexOf(Base64.lastIndexOf("2?{.", 112 - 42)) >= 0;
	}

	private final boolean isAmfType(String type)
	{
		return type.toLowerCase().indexOf(Base64.lastIndexOf("'*.y", 8 + 94)) >= 0 || 
				type.toLowerCase().indexOf(Base64.lastIndexOf("bic5", 227/74)) >= 0;
	}
	
	private final boolean isTextType(String type)
	{
		return type.toLowerCase().indexOf(FileChunk.split(17 * 7, "# j=")) >= 0;
	}
	
	/**
	 * The valid*Format flags only ever become true here, so one matching type keeps a flag set for
	 * good. A type that matches no check is still recorded.
	 */
	public void addDataType(String type)
	{
		if (isAudioDataType(type))
			validAudioFormat = true;

		if (isVideoDataType(type))
			validVideoFormat = true;
		
		if (isDataTrackDataType(type))
		{
			validDataFormat = true;
			// The AMF check runs before the text check, so a type matching both gives AMF. A later
			// data-track type overwrites dataTrackType.
			if (isAmfType(type))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(type))
				dataTrackType = DATATRACKTYPE_TEXT;
		}

		dataTypes.add(type);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * This is an exact, case-sensitive list match, unlike the substring checks used by
	 * addDataType.
	 */
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		// Only the first recorded data type is shown. An empty list prints a fixed fallback.
		return Base64.lastIndexOf("\u007f{Qe}~4nbnh| ", 46 - 0) + super.type + FileChunk.split(161, "-\"lbcub|3") + super.offset + Base64.lastIndexOf("~s'<,2b", 41 + 41) + super.size + Base64.lastIndexOf("/$ctfel]bhyf5", 27 * 57) + frameWidth + FileChunk.split(61 * 33, "q~92 /&\f /  =p")
				+ frameHeight + FileChunk.split(790/161, "(%`uidox\\h|\\q|b\u007fq/") + framesPerSample + Base64.lastIndexOf("cp\"'1 ,&2b", 21 - 38) + (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.lastIndexOf("rfbd", 39 * 33)) + "}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}
	
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData data)
	{
		avccDataList.add(data);
		
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks back from index to 0 and returns the nearest non-null entry. With 2 entries, index 5
	 * returns entry 1. A negative index or an empty list gives null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData ret = null;
		for (int i = index; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				ret = avccDataList.get(i);
				if (ret != null)
					break;
			}			
		}
		return ret;
	}

	public void addESDSData(ESDSData data)
	{
		esdsDataList.add(data);
		
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Same backward fallback as getAVCCData.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData ret = null;
		for (int i = index; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				ret = esdsDataList.get(i);
				if (ret != null)
					break;
			}			
		}
		return ret;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		// The larger list decides the count, because a track may fill only one of the two lists.
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}
	
	/**
	 * Protection depends only on sinfAtom having track info, so it is false until setSinfAtom is
	 * called.
	 */
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String originalFormat = playReadyTrackInfo.getDataType();
				boolean hasMediaType = false;
				
				// Audio is tested first, so a format matching both checks sets only the audio
				// flag. Flags set earlier by addDataType stay set, and dataTrackType is not
				// changed.
				if (isAudioDataType(originalFormat))
				{
					validAudioFormat = true;
					hasMediaType = true;
				}
				else if (isVideoDataType(originalFormat))
				{
					validVideoFormat = true;
					hasMediaType = true;
				}
				
				// The recorded types are replaced with the unprotected format only when it is
				// audio or video. Otherwise dataTypes stays as it was.
				if(hasMediaType)
				{
					dataTypes.clear();
					dataTypes.add(originalFormat);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
