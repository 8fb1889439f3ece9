/*
 * Turns a raw audio stream into frames. addData first collects a header block that ends in a
 * four-byte line-break terminator. It then alternates metaInterval bytes of audio with
 * length-prefixed metadata blocks. Audio bytes are appended to a growing buffer and cut into MP3
 * or AAC frames, which go to the frame receiver along with header maps, metadata maps and trim
 * notices. All parsing state lives in fields guarded by one lock, so addData and reset run one at
 * a time; repeated decode errors schedule a ForceReset task on the receiver's thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
    /**
     * Upper bound on a computed MP3 frame size; processMp3 treats a header giving a larger size as
     * a sync failure.
     */
    public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * Bytes that must be buffered before a first-frame search runs, both at start and after every
     * resync.
     */
    public static final int SYNCBLOCKSIZE = 10240;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
    
	// Status
	private boolean blockReady = false;
	
	// HTTP
	private byte[] pendingHeader = null;
	/**
	 * Completed header block without its four-byte terminator, set by readHeader and cleared by
	 * clearHeader once processed.
	 */
	private byte[] headerBytes = null;
	
	// Buffer
	private byte[] audioBuffer = null;
	/**
	 * bufferLength counts valid bytes in audioBuffer and bufferPos is the next unread one; each
	 * processMp3 or processAac pass moves the unread tail to index 0, so bufferPos is 0 again
	 * between calls.
	 */
	private long bufferLength = 0;
	private long bufferPos = 0;

	// MP3 codec
	private MP3HeaderData mp3Header = new MP3HeaderData();
	
	// Callbacks
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	
	// Decoder
	private byte[] syncBytes = new byte[4];
	/**
	 * Guards every decoder field during addData and reset.
	 */
	private Object lock = new Object();
	/**
	 * Set until a first frame has been located, and again on a decode error, so the next pass
	 * resyncs over a fresh SYNCBLOCKSIZE window.
	 */
	private boolean needSync = true;
	/**
	 * The same map object that parseHeaders refills and returns, so processMp3 later reads values
	 * from the last parsed header through it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks; 0 means every byte after the header is audio.
	 */
	private int metaInterval = 0;
	private int metaCount = 0;
	private boolean readingHeader = true;
	private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire once, before the first AAC frame after construction or reset.
	 */
	private boolean codecConfigPending = true;

    // error reporting
	private long lastWarningTime = -1;
	/**
	 * Counts sync failures across calls; once it passes 5, processing returns false, which leads
	 * addData to schedule a ForceReset.
	 */
	private int errorCount = 0;
    /**
     * Throttles warnings. Returns true on the first call, then only when more than 5000 ms have
     * passed since the last true result: true at 1000, false at 6000 (exactly 5000 later), true at
     * 6001.
     */
    public boolean sendWarningReport(long currentTime)
    {
    	boolean sendReport = false;
    	if (lastWarningTime == -1)
    	{
    		sendReport = true;
    		lastWarningTime = currentTime;
    	}
    	else if (currentTime - lastWarningTime > 5000)
    	{
    		sendReport = true;
    		lastWarningTime = currentTime;
    	}
    	return sendReport;
    }
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Drops buffered audio, partial headers and codec state so the next bytes start a fresh
	 * buffer; readingHeader, needSync, metaInterval and metaCount keep their values.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			
			headerBytes = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferLength = 0;
			bufferPos = 0;
			format = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Consumes all count bytes in one call, looping until readCount reaches count. blockReady acts
	 * as a phase flag: false means a header or metadata block is still being collected, true means
	 * audio is being read. It stays true after a block is processed and falls back to false each
	 * time metaCount reaches metaInterval.
	 */
	public void addData(byte[] data, int offset, int count)
	{
		boolean error = false;
		synchronized (lock)
		{
			try
			{
	            int readCount = 0;
				do
				{
					if (!blockReady)
					{
						if (readingHeader)
						{
							// readHeader returns only the bytes of this call's data it used, so
							// audio after the terminator is handled in the same call.
							readCount += readHeader(data, offset + readCount, count - readCount);
							if (blockReady)
							{
				                processHeader(headerBytes);
				                readingHeader = false;
				                clearHeader();
							}
						}
						else
						{
							readCount += readBlock(data, offset + readCount, count - readCount);
							if (blockReady)
							{
				                parseMetaData(headerBytes);
				                clearBlock();
							}
						}
					}

					if (readCount < count)
					{
						if (metaInterval > 0)
						{
							int readable = count-readCount;
							// Audio is capped at what remains before the next metadata block. With
							// metaInterval 8192, metaCount 8000 and 500 bytes left, 192 are
							// decoded, blockReady drops and the next pass reads the block's length
							// byte.
							if (readable >= (metaInterval - metaCount))
								readable = (metaInterval - metaCount);

							if (readable > 0)
							{
								switch(format)
								{
									case SOUNDFORMAT_MP3:
									{
										if (!processMp3(data, offset + readCount, readable))
											error = true;
										break;
									}
									case SOUNDFORMAT_AAC:
									{
										if (!processAac(data, offset + readCount, readable))
											error = true;
										break;
									}
								}
								
								readCount = readCount + readable;
								metaCount += readable;
							}
							
							if (metaCount == metaInterval)
							{
								blockReady = false;
								metaCount = 0;
							}
						}
						else
						{
							// Without a meta interval, the whole remainder is audio.
							switch(format)
							{
								case SOUNDFORMAT_MP3:
								{
									if (!processMp3(data, offset + readCount, count-readCount))
										error = true;
									break;
								}
								case SOUNDFORMAT_AAC:
								{
									if (!processAac(data, offset + readCount, count-readCount))
										error = true;
									break;
								}
							}
							
							readCount = readCount + count-readCount;
						}
					}
				} while(readCount != count);
			} 
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", 319 / 52) + ex.toString());
				ex.printStackTrace();
			}
		}
		
		// Handled after the lock is released; the reset itself runs on the handler pool rather
		// than on this thread.
		if (error)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(785 / 203, "") + receiver.getStream().getName() + FileChunk.split(1497 / 254, ""));
			
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	
    /**
     * Calls receiver.forceReset away from the data thread and discards any exception it throws.
     */
    class ForceReset implements Runnable
    {
		public void run()
		{
            try
            {
    			if (receiver != null)
    				receiver.forceReset();
            }
            catch(Exception e)
            {}
		}
    }
    
	// Block reading

	private int blockSize = -1;
	private byte[] block = null;
	private int blockPos = 0;
	
	private final void clearBlock()
    {
		blockSize = -1;
		block = null;
		blockPos = 0;
    }

	/**
	 * Reads a metadata block whose first byte gives its length in 16-byte units, so 0x02 means 32
	 * bytes follow. A zero length completes at once with an empty block, which parseMetaData
	 * skips. It returns the bytes taken, including the length byte, and may span several calls
	 * while blockSize stays set.
	 */
	private final int readBlock(byte[] data, int offset, int remaining)
    {    	
    	int writeable = 0;
    	
    	if (blockSize == -1)
    	{
    		blockSize = 0xFF & data[offset];
    		blockSize = blockSize << 4;
    		block = new byte[blockSize];
    		blockPos = 0;
    		writeable++;
    		offset++;
    		remaining--;
    	}
    	
    	int w = remaining;
    	if (w > blockSize - blockPos)
    		w = blockSize - blockPos;
    	if (w > 0)
    	{
    		System.arraycopy(data, offset, block, blockPos, w);
    		blockPos += w;
    		writeable += w;
    	}
    	
    	if (blockPos == blockSize)
    		blockReady = true;
    	
    	return writeable;
    }
    	
	// MetaData
    
	private final void parseMetaData(byte[] data)
    {
		// Reads the block field, not the data argument, decoding it with the receiver's character
		// encoding.
		if (block != null && block.length > 0)
		{
	        try
	        {
	        	Map<String, String> entryMap = new HashMap<String, String>();
	        	String metaString = new String(block, receiver.getCharacterEncoding());
	    		String[] entries = metaString.split(Base64.lastIndexOf("", 23 * 13));
	    		for(int i = 0; i < entries.length; i++)
	    		{
	    			String entry = entries[i].trim();
	    			if (entry.length() > 0)
	    			{
	    				int pos = entry.indexOf("");
	    				if (pos > 0)
	    				{
	    					String name = entry.substring(0, pos);
	    					String value = entry.substring(pos + 1);
	    					// Strips one pair of surrounding single quotes, so 'Song' becomes
	    					// Song; a value that is a lone quote is kept as is.
	    					if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
	    						value = value.substring(1, value.length()-1);
	    					entryMap.put(name, value);
	    				}
	    			}
	    		}
	    		// The receiver is called only when at least one entry was collected.
	    		if (entryMap.size() > 0 && frameReceiver != null)
	    			frameReceiver.onMetaData(entryMap);
	        }
	        catch (Exception e) 
	        {
	        	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", -64 - 20) + e.toString());
	        }
		}
    }

	// Header reading
	
	private final void clearHeader()
	{
		// metaCount restarts at 0 so the first metaInterval of audio is counted from the end of
		// the header.
		headerBytes = null;
		metaCount = 0;
	}
	
	/**
	 * Joins earlier unfinished bytes in pendingHeader with this call's data and scans for
	 * CRLFCRLF, four LFs or four CRs. The bytes before the terminator go to headerBytes. It
	 * returns how many bytes of this call's input were used: with 10 pending bytes, 20 new bytes
	 * and the terminator at index 15, it returns 15 + 4 - 10 = 9.
	 */
	private final int readHeader(byte[] data, int offset, int remaining)
	{
		int priorSize = 0;
		byte[] intermediateHeader = null;
		 
		if (pendingHeader != null)
		{
			priorSize = pendingHeader.length;
			intermediateHeader = new byte[pendingHeader.length + remaining];

			System.arraycopy(pendingHeader, 0, intermediateHeader, 0, pendingHeader.length);
			System.arraycopy(data, offset, intermediateHeader, pendingHeader.length,  remaining);
			pendingHeader = null;
		}
		else
		{
			intermediateHeader = new byte[remaining];
			System.arraycopy(data, offset, intermediateHeader, 0,  remaining);
		}

		int blockEndPos = 0;
		for (blockEndPos = 0; blockEndPos <= intermediateHeader.length - 4; blockEndPos++)
		{
			if (intermediateHeader[blockEndPos] == 0x0d && intermediateHeader[blockEndPos + 1] == 0x0a && intermediateHeader[blockEndPos + 2] == 0x0d && intermediateHeader[blockEndPos + 3] == 0x0a ||
				intermediateHeader[blockEndPos] == 0x0a && intermediateHeader[blockEndPos + 1] == 0x0a && intermediateHeader[blockEndPos + 2] == 0x0a && intermediateHeader[blockEndPos + 3] == 0x0a ||
				intermediateHeader[blockEndPos] == 0x0d && intermediateHeader[blockEndPos + 1] == 0x0d && intermediateHeader[blockEndPos + 2] == 0x0d && intermediateHeader[blockEndPos + 3] == 0x0d)
			{
				blockReady = true;
				break;
			}
		}

		if (!blockReady)
		{
			pendingHeader = intermediateHeader;
			// With no terminator the scan stops at length - 3; stepping back one makes the return
			// (length - 4) + 4 - priorSize, which is every byte of this call.
			blockEndPos--;
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[blockEndPos];
			System.arraycopy(intermediateHeader, 0, headerBytes, 0, blockEndPos);
		}

		return (blockEndPos + 4) - priorSize;
	}
	
	/**
	 * Sets format (AAC only when a header value starts with a given prefix, MP3 otherwise) and
	 * metaInterval (0 when absent or not numeric) before checking the two status entries. These
	 * settings therefore apply even when those entries are missing.
	 */
	private final void processHeader(byte[] data)
	{
		Map<String, String> entryMap = parseHeaders(data);
		
        String icyVersion = entryMap.get(FileChunk.split(43 * 51, ""));
        String status = entryMap.get(FileChunk.split(729 / 108, ""));
        String contentType = headers.get(Base64.lastIndexOf("", 59 + 115));
        
		format = SOUNDFORMAT_MP3;
		
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.lastIndexOf("", 31 * 39)))
			format = SOUNDFORMAT_AAC;
		
        metaInterval = 0;
        String metaIntStr = entryMap.get(FileChunk.split(111 + 48, ""));
        if (metaIntStr!=null)
        {
            try 
            {
            	metaInterval = Integer.parseInt(metaIntStr);
            }
            catch(Exception e) {}
        }
        
        if ( icyVersion == null || status == null)
            return;
        
        // One status value calls receiver.doRedirect when a location entry exists; a second passes
        // the map to onHeaderData; any other value is only logged.
        if (icyVersion.toLowerCase().startsWith(FileChunk.split(85 - 20, "")))
        {
			if (status.equals(FileChunk.split(-15 + 71, "")))
			{
	            String location = entryMap.get(Base64.lastIndexOf("", 44 - -33));
	            if (location != null)
	            {
	            	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.split(353 / 52, "") + receiver.getStream().getName() + Base64.lastIndexOf("", 37 * 43) + location);
	
	                receiver.doRedirect(location);
	            }
			}
			else if (status.equals(FileChunk.split(13 - -59, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.lastIndexOf("", 117 - 95) + receiver.getStream().getName() + FileChunk.split(119 + 26, ""));

				if (frameReceiver != null)
					frameReceiver.onHeaderData(entryMap);
			}
			else
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(510 / 77, "") + receiver.getStream().getName() + FileChunk.split(39 * 11, "") + status);
        }
        else
        {
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.split(124 + 106, "") + receiver.getStream().getName() + Base64.lastIndexOf("", 11 * 7) + entryMap.get(FileChunk.split(-44 - -28, "")));
            
            if (status.startsWith("") && frameReceiver != null)
            	frameReceiver.onHeaderData(entryMap);
        }
	}
	
	/**
	 * Clears and refills the shared headers map. Line breaks are normalized to \n and empty lines
	 * are skipped. The first line is stored whole and then split on spaces into three entries;
	 * with fewer tokens the split throws after the whole line is stored, and the error is logged.
	 * Later lines get lowercased names and are stored only when a split yields exactly two parts.
	 */
	private final Map<String,String> parseHeaders(byte[] data)
	{
		headers.clear();
		String sdata = null;
		String[] lines = null;
		try
		{
	        sdata = new String(data, receiver.getCharacterEncoding());
	        lines = sdata.replace(Base64.lastIndexOf("", 812 / 163), "\n").replace("\r", "\n").split("\n");
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", 57 + 18) + e.toString());
		}
		if (lines != null)
		{
	    	String[] line = null;
	    	for (int i = 0; i < lines.length; i++)
	    	{
	    		if (lines[i].length() == 0)
	    			continue;
	    		if (i == 0)
	    		{
	    			try
	    			{
		    	    	line = lines[i].split(" ");
		    	    	headers.put(Base64.lastIndexOf("", 997 / 167), lines[i]);
		    	    	headers.put(FileChunk.split(44 - 15, ""), line[0]);
		    	    	headers.put(FileChunk.split(362 / 104, ""), line[1]);
		    	    	headers.put(FileChunk.split(-53 - 61, ""), line[2]);
	    			} 
	    			catch (Exception e) 
	    			{
	    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", 12 - 37) + e.toString());
	    			}
	    		}
	    		else
	    		{
	    			try
	    			{
		    	    	line = lines[i].split(Base64.lastIndexOf("", 25 * 49));
		    	    	if (line.length != 2)
		    	    		line = lines[i].split("");
		    	    	if (line.length == 2)
		    	    		headers.put(line[0].toLowerCase(), line[1]);
	    			} 
	    			catch (Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", 850 / 140) + e.toString());
	    			}
	    		}
	    	}
		}
		return headers;
	}

	// Buffer helpers
	
	private final void copyFromBuffer(byte[] data, int offset, int length)
	{
		// Copies length bytes starting at bufferPos and advances bufferPos past them.
		System.arraycopy(audioBuffer, (int)bufferPos, data, offset, length);
		bufferPos += length;
	}

	private final long getBufferPos()
	{
		return bufferPos;
	}
	
	private final void setBufferPos(long offset)
	{
		bufferPos = offset;
	}
	
	private final long getAvailable()
	{
		return bufferLength - bufferPos;
	}

	/**
	 * Passes one frame to the receiver. frame holds the frameSize bytes after the four header
	 * bytes, which go separately as mp3Header4 in big-endian order. The tag byte is 0x22 plus a
	 * channel bit, ORed with rate bits: stereo at 44100 Hz gives 0x23 | 0x0c = 0x2F, and mono at
	 * 22050 Hz gives 0x22 | 0x08 = 0x2A.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int header, int frameSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		// Stays 0 for any other mode value, which makes the tag 0x21 before rate bits are added.
		int channels = 0;
		switch(mp3Header.h_mode)
		{
			case 0: // STEREO:
				channels = 2;
				break;
			case 1: // JOINT_STEREO:
				channels = 2;
				break;
			case 2: // DUAL_CHANNEL:
				channels = 2;
				break;
			case 3: // SINGLE_CHANNEL:
				channels = 1;
				break;
		}
		
		byte[] mp3Header4 = new byte[4];
		byte[] mp3FrameTag = new byte[1];
		
		mp3FrameTag[0] = 0x22;
		mp3FrameTag[0] += (channels - 1);		// channel flag
		
		if (sampleRate > 22050)
			mp3FrameTag[0] |= (0x0c);			// rate index 3 (44 kHz)
		else if (sampleRate > 11025)
			mp3FrameTag[0] |= (0x08);			// rate index 2 (22 kHz)
		else if (sampleRate > 8000)
			mp3FrameTag[0] |= (0x04);			// rate index 1 (11 kHz)
		// else rate index 0 (5.5 kHz)
		
		mp3Header4[3] = (byte)(0xFF & header);
		mp3Header4[2] = (byte)(0xFF & (header >> 8));
		mp3Header4[1] = (byte)(0xFF & (header >> 16));
		mp3Header4[0] = (byte)(0xFF & (header >> 24));

		byte[] frame = new byte[frameSize];
		copyFromBuffer(frame, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, channels, mp3Header4, mp3FrameTag, frame);
	}
	
	// AAC Processing
	
	private final boolean processAac(byte[] data, int offset, int length)
	{
		// Appends the bytes to audioBuffer, locates the first frame once enough data is buffered,
		// then emits every complete frame. It returns false only after more than 5 decode
		// failures.
		boolean ok = true;
		
		try
		{
			// The buffer grows to exactly the needed length and never shrinks; compaction at the
			// end keeps only the unread bytes.
			if (audioBuffer == null)
				audioBuffer = new byte[length];
			
			int rlen = (int)(bufferLength+length);
			
			if (audioBuffer.length < rlen)
			{
				byte[] tempBuffer = new byte[rlen];
				System.arraycopy(audioBuffer, 0, tempBuffer, 0, (int)bufferLength);
				audioBuffer = tempBuffer;
			}
			
			System.arraycopy(data, offset, audioBuffer, (int)bufferLength, length);
			bufferLength += length;
			
			if (needSync)
			{
				// Until SYNCBLOCKSIZE bytes are buffered, data only accumulates and no frames are
				// emitted.
				if (bufferLength < ShoutCastDecoder.SYNCBLOCKSIZE)
					return ok;
				
				int chunkOffset = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength);
				setBufferPos(chunkOffset);
				
				needSync = false;
			}
			
	        int totalFramesProcessed = 0;
	        long remaining = 0;

		    // Decodes whole frames from bufferPos; a frame whose size exceeds what is buffered
		    // stays for the next call.
		    while((remaining=getAvailable()) >= 7)
		    {
		    	AACFrame frame = AACUtils.decodeFrame(audioBuffer, getBufferPos());
		    	// An undecodable frame leaves bufferPos in place and requests a resync, so the
		    	// next call searches the retained bytes again.
		    	if (frame == null)
		    	{
		    		needSync = true;
		    		
					errorCount++;
					if (errorCount > 5)
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf("", 21 * 53) + receiver.getStream().getName() + Base64.lastIndexOf("", 829 / 165));
						ok = false;
					}
					else
					{
			    		if(sendWarningReport(System.currentTimeMillis()))
				    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(19 * 27, "") + receiver.getStream().getName() + FileChunk.split(107 + 17, ""));
					}
					break;
		    	}
		    	else if (remaining >= frame.getSize())
		    	{
		    		if (codecConfigPending)
		    		{
			    		if (frameReceiver != null)
			    			frameReceiver.onCodecConfigAAC(frame, audioBuffer, getBufferPos());
			    		codecConfigPending = false;
		    		}
		    		
		    		if (frameReceiver != null)
		    			frameReceiver.onFrameAAC(frame, audioBuffer, getBufferPos());
		    		setBufferPos(getBufferPos()+frame.getSize());
		    		totalFramesProcessed++;
		    	}
		    	else
		    		break;
		    }

		    // onTrim is sent once per call, and only when at least one frame went out.
		    if (totalFramesProcessed > 0 && frameReceiver != null)
		    	frameReceiver.onTrim();
		    
			// Moves the unread bytes to the front: with bufferLength 300 and bufferPos 250, 50
			// bytes shift to index 0 and bufferLength becomes 50.
			System.arraycopy(audioBuffer, (int)bufferPos, audioBuffer, 0, (int)(bufferLength-bufferPos));
			bufferLength -= bufferPos;
			bufferPos = 0;
		}
		catch (Exception e)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf("", 91 + 7) + offset + FileChunk.split(23 * 51, "") + length + FileChunk.split(125 + 110, "") + e.toString());
			e.printStackTrace();
		}
		
		return ok;
	}


	// MP3 Processing
	
	private final boolean processMp3(byte[] data, int offset, int length)
	{
		// Buffers and syncs like processAac, then walks the data with a four-byte window, emitting
		// each valid frame. It returns false only after more than 5 sync failures.
		boolean ok = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[length];
			
			int rlen = (int)(bufferLength+length);
			
			if (audioBuffer.length < rlen)
			{
				byte[] tempBuffer = new byte[rlen];
				System.arraycopy(audioBuffer, 0, tempBuffer, 0, (int)bufferLength);
				audioBuffer = tempBuffer;
			}
			
			System.arraycopy(data, offset, audioBuffer, (int)bufferLength, length);
			bufferLength += length;
			
			if (needSync)
			{
				if (bufferLength < ShoutCastDecoder.SYNCBLOCKSIZE)
					return ok;
				
				// Bit rate hint for the first-frame search, read from the last parsed header; it
				// is -1 when absent or not numeric.
				String contentBitRateStr = headers.get(Base64.lastIndexOf("", 77 - 14));
				int contentBitRateHint = -1;
				
				if (contentBitRateStr != null)
				{
					try
					{
						contentBitRateHint = Integer.parseInt(contentBitRateStr);
					}
					catch(Exception e)
					{
						contentBitRateHint = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.lastIndexOf("", 101 + 46) + contentBitRateStr);
					}
				}

				int chunkOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, contentBitRateHint);
				// A negative search result falls back to scanning from the start of the buffer.
				if (chunkOffset<0)
					chunkOffset = 0;
				setBufferPos(chunkOffset);
				
				needSync = false;
			}

	        int totalFramesProcessed = 0;
	        long remaining = 0;
		    // Uses a four-byte sliding window. When no header is found it shifts by one byte.
		    // After a frame it refills the window with the next four bytes (three here, one in the
		    // shift below), so remaining drops by frameSize + 4 per frame.
		    if ((remaining=getAvailable()) >= 4)
		    {
		    	byte b = 0;
		    	copyFromBuffer(syncBytes, 0, 4);
		    	remaining = remaining - 4;
		    	while(true)
		    	{
		    		int header = MP3BufferedDecoder.syncHeader(b, syncBytes, mp3Header);
		    		if (header != 0)
		    		{
		    			MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
		    			
		    			int HM101_regfile_data_mp3_frame_size = MP3BufferedDecoder.calculateFrameSize(mp3Header);
		    			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		    			int bitRate = mp3Header.bitrate_instant();
		    			
		    			if (HM101_regfile_data_mp3_frame_size>0 && HM101_regfile_data_mp3_frame_size <= ShoutCastDecoder.LARGEST_FRAMESIZE && bitRate>0 && samplesPerFrame>0)
		    			{
		    				// The frame plus four more bytes to refill the window must be
		    				// buffered; otherwise bufferPos steps back over the header so the next
		    				// call retries this frame.
		    				if (HM101_regfile_data_mp3_frame_size+4 > remaining)
		    				{
		    					setBufferPos(getBufferPos()-4);
		    					break;
		    				}
		    				emitMp3Frame(mp3Header, header, HM101_regfile_data_mp3_frame_size);
		    				totalFramesProcessed++;
		    				// refill the sync window from the buffer
		    				copyFromBuffer(syncBytes, 1, 3);
		    				remaining = remaining - (HM101_regfile_data_mp3_frame_size + 3);
		    			}
		    			else
		    			{
							// An implausible header forces a resync over a fresh SYNCBLOCKSIZE
							// window; the bytes already read are dropped by the compaction below.
							this.needSync = true;
							errorCount++;
							if (errorCount > 5)
							{
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf("", 37 * 35) + this.receiver.getStream().getName() + Base64.lastIndexOf("", -34 - -44));
								ok = false;
								break;
							}
							else
							{
				    			if(sendWarningReport(System.currentTimeMillis()))
					    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(55 - -2, "") + this.receiver.getStream().getName() + FileChunk.split(77 + 122, ""));
							}
							break;
		    			}
		    		}
		    		else
		    		{
		    			if(sendWarningReport(System.currentTimeMillis()))
		    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf("", 9 * 25) + this.receiver.getStream().getName() + FileChunk.split(396 / 95, ""));
		    		}
		    		
		    		// Stops once the window has consumed every buffered byte.
		    		if (remaining == 0)
		    			break;
		    		
		    		syncBytes[0] = syncBytes[1];
		    		syncBytes[1] = syncBytes[2];
		    		syncBytes[2] = syncBytes[3];
			    	copyFromBuffer(syncBytes, 3, 1);
			    	remaining = remaining - 1;
		    	}
		    }

		    if (totalFramesProcessed > 0 && frameReceiver != null)
		    	frameReceiver.onTrim();
		    
			// Same compaction as in processAac, so the next call appends after the unread tail.
			System.arraycopy(audioBuffer, (int)bufferPos, audioBuffer, 0, (int)(bufferLength-bufferPos));
			bufferLength -= bufferPos;
			bufferPos = 0;
		}
		catch (Exception e)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.split(19 * 27, "") + offset + Base64.lastIndexOf("", 642 / 196) + length + FileChunk.split(16 - -63, "") + e.toString());
			e.printStackTrace();
		}
		
		return ok;
	}
}
