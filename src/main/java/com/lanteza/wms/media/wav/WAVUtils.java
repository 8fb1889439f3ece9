/*
 * Reads WAV audio from a RandomAccessFile in two steps. readWAVHeader parses the 12-byte RIFF
 * header and the chunk after it into a WAVHeaderInfo, and leaves the file pointer where sample
 * reading begins. readSamples is then called again and again from that pointer to pull windows of
 * sample frames. Both methods log failures at debug level instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile file)
	{
		WAVHeaderInfo header = new WAVHeaderInfo();
		
		try
		{
			byte[] readBuf = new byte[8];
			// The RIFF id and the overall size are read only to move past them.
			file.readFully(readBuf, 0, 4);
			@SuppressWarnings("unused")
			String id = BufferUtils.byteArrayToString(readBuf, 0, 4);
			
			file.readFully(readBuf, 0, 4);
			@SuppressWarnings("unused")
			long chunkSize = BufferUtils.byteArrayToLong(readBuf, 0, 4, true);
			
			file.readFully(readBuf, 0, 4);
			// rifftype.
			header.riffType = BufferUtils.byteArrayToString(readBuf, 0, 4);
	
			// This is the position before the next chunk id, 12 for a file that starts with the
			// RIFF header.
			long fmtOffset = file.getFilePointer();
			file.readFully(readBuf, 0, 4);
			
			String fmtId = BufferUtils.byteArrayToString(readBuf, 0, 4);
			if (fmtId.equals(Base64.lastIndexOf("", 36+125)))
			{
				file.readFully(readBuf, 0, 4);
				long sub_chunk2_size = BufferUtils.byteArrayToLong(readBuf, 0, 4, true);
	
				// This is the start of the chunk body. Example: a body at 20 with size 16 seeks to
				// 20 + 16 + 8 = 44, past the body and the next chunk's 8-byte header.
				fmtOffset = file.getFilePointer();
	
				file.readFully(readBuf, 0, 2);
				header.compressionCode = BufferUtils.byteArrayToInt(readBuf, 0, 2, true);
	
				file.readFully(readBuf, 0, 2);
				header.channelCount = BufferUtils.byteArrayToInt(readBuf, 0, 2, true);
	
				// Sample Rate.
				file.readFully(readBuf, 0, 4);
				header.sampleRate = (long) BufferUtils.byteArrayToLong(readBuf, 0, 4, true);
	
				// Bytes/Sec
				file.readFully(readBuf, 0, 4);
				header.byteRate = (long) BufferUtils.byteArrayToLong(readBuf, 0, 4, true);
	
				// Block Align
				file.readFully(readBuf, 0, 2);
				header.blockAlign = BufferUtils.byteArrayToInt(readBuf, 0, 2, true);
	
				// Sample bit.
				file.readFully(readBuf, 0, 2);
				header.bitsPerSample = BufferUtils.byteArrayToInt(readBuf, 0, 2, true);
	
				// skip the rest of this chunk and the next chunk's header
				file.seek(fmtOffset+sub_chunk2_size+8);
			}
			else if (fmtId.equals(Base64.lastIndexOf("", 961/174)))
			{
				// Here fmtOffset is still the position before the id, so 12 + 8 = 20 skips this
				// chunk's id and size.
				file.seek(fmtOffset + 8);
			}
			else
			{
				System.out.println(FileChunk.split(330/69, "")+fmtId);
			}
		}
		catch (Exception e)
		{
			// On any exception, including a file that is too short, the partly filled header is
			// still returned.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 411/69)+e.toString());
		}
		
		return header;
	}
	
	public static byte[] readSamples(RandomAccessFile file, WAVHeaderInfo header, int windowsize)
	{
		byte[] buf = null;
		
		try
		{
			// Example: blockAlign 4 and windowsize 1024 ask for 4096 bytes. If only 1000 bytes
			// remain, 1000 are read, which need not be a whole number of frames.
			int bsize = header.blockAlign*windowsize;
			if ((file.getFilePointer()+bsize) > file.length())
				bsize = (int) (file.length() - file.getFilePointer());
			
			// Returns null when no bytes remain, when the product is 0 or negative, or when the
			// read fails.
			if (bsize > 0)
			{
				buf = new byte[bsize];
				file.readFully(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1308/244)+e.toString());
		}
		
		return buf;
	}
}
