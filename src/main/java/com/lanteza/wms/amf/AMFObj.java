/*
 * Keeps one chunk stream's header fields between calls and collects the payload chunk by chunk.
 * The reader adds each chunk with addChunk and advances byteContainerLevel by its length. Once the
 * level reaches size the message is complete, and clearByteContainer resets both for the next
 * message. The absolute timecode is set outright, advanced by a delta with incAbsTimecode, or
 * taken from 24 bits with setAbsTimecodeShort.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the last message header (size, type, stream id, timecodes)
 * that later compressed headers refer to, and the chunks of the message being assembled.
 */
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Take a 24 bit absolute timecode, keeping the upper bits already counted (a large step back
	 * of the low bits is a wrap forward).
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Keeps the bits above the low 24 and replaces the low 24 with the new value.
		long newTimecode = (absTimecode & 0xFFFFFFFFFF000000L) | (timecode & 0xFFFFFF);
		// Example: at 0x00FFFFF0, a new value of 0x10 gives 0x10, which is more than 0x800000
		// back, so it becomes 0x01000010. A smaller step back is kept as it is.
		if (newTimecode < absTimecode - 0x800000)
			newTimecode += 0x01000000;
		absTimecode = newTimecode;
	}

	public void incAbsTimecode(long timecode)
	{
		absTimecode += timecode;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keep a copy of a chunk: the read buffer is reused after this call.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		// The copy starts at offset 0 and holds exactly len bytes.
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// Callers add the length of each chunk themselves; addChunk does not change the level.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 this is true before any chunk arrives.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list is made, so a list obtained earlier from getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}
}
