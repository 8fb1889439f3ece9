/*
 * Scans a MINA buffer incrementally for chunked framing made of hexadecimal size lines ended by CR
 * LF. Each chunk's data and its trailing CR LF are skipped, and a zero size marks the end.
 * skipBytes is the only state kept between calls, so one instance follows one stream. The caller
 * learns the outcome only from the returned code, since the advanced position is not returned.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo 
{
    public static final int PROCESS_MSG_COMPLETE = 0;
		
	public static final int PROCESS_MSG_CONTINUE = 1;
		
	public static final int PROCESS_MSG_NEEDDATA = 2;
	
    public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Bytes of the current chunk, data plus its CR LF, still to be passed over; these may lie in
	 * later buffers.
	 */
	public int skipBytes = 0;
	public RtmpChunkedInfo()
	{
	}
	
	public int processBytes(ByteBuffer buf, int pos)
	{
		byte byte1,byte2;
		int bytesToRead;
		int bytesToMove;
		int stopIdx;
		int rc = PROCESS_MSG_CONTINUE;
		int limit = buf.limit();
		
		// Saved so a NEEDDATA result can restore it, making a retry over the same bytes skip the
		// same amount again.
		int initialSkipBytes = skipBytes;
		
		while(pos < limit)
		{
			if(skipBytes > 0)
			{
				bytesToMove = skipBytes;
				// Skips only what this buffer holds, e.g. skipBytes 10 with 4 bytes left gives
				// skipBytes 6 and pos equal to limit.
				if(bytesToMove > (limit - pos))
					bytesToMove = limit - pos;
				skipBytes -= bytesToMove;
				pos += bytesToMove;
			}
			if(pos >= limit)
				break;

			if(skipBytes <= 0)
			{
				boolean doneScanning=false;
				stopIdx = pos;
				// Stops at limit-1 so that i+1 is always a valid index.
				for(int i = pos; i < limit-1; i++)
				{
					byte1 = buf.get(i+0);
					byte2 = buf.get(i+1);
					
					if(byte1 == 13 && byte2 == 10)
					{
						// The size line runs from stopIdx up to the CR, e.g. "1a\r\n" gives 2
						// bytes, chunkSize 26 and skipBytes 28.
						bytesToRead = i - stopIdx;
						if(bytesToRead > 0)
						{
							byte chunkSizeBytes[] = new byte[bytesToRead];
							for(int j=0;j<chunkSizeBytes.length;j++)
								chunkSizeBytes[j] = buf.get(stopIdx+j);
							
							int chunkSize=-1;
							String chunkSizeStr="";
							try
							{
								chunkSizeStr = new String(chunkSizeBytes);
								int offset = chunkSizeStr.indexOf("");
								if (offset > 0)
									chunkSizeStr = chunkSizeStr.substring(0,offset);
								// Radix 16; text that is not hexadecimal throws and becomes
								// PROCESS_MSG_PROBLEM with a warning.
								chunkSize = Integer.parseInt(chunkSizeStr,16);
							}
							catch(Exception e)
							{
								rc = PROCESS_MSG_PROBLEM;
								pos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.split(49 * 27, "") + chunkSizeStr);
								break;
							}
							if(chunkSize == 0)
							{
								// last chunk: find the line end that closes it and keep scanning after it
								for(int k=i+1; k<limit-1; k++)
								{
									byte1 = buf.get(k+0);
									byte2 = buf.get(k+1);
									if(byte1 == 13 && byte2 == 10)
									{
										rc = PROCESS_MSG_COMPLETE;
										pos = k+2;
										stopIdx = pos;
										doneScanning = true;
										i = k;
										break;
									}
								}								
							}
							else if(chunkSize >= 0)
							{
								// The +2 covers the CR LF that follows the chunk data.
								skipBytes = chunkSize + 2;
								pos = i+2;
								doneScanning = true;
								break;
							}	
							else
							{
								// Reached for a negative parsed size such as "-5".
								rc = PROCESS_MSG_PROBLEM;
								pos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.lastIndexOf("", 45 * 13) + chunkSizeStr);
								break;
							}
						}
						else
						{
							// A CR LF right at the start of the line, meaning an empty size, is
							// malformed.
							rc = PROCESS_MSG_PROBLEM;
							pos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.split(19 * 53, ""));
							break;
						}
					}
				}
				// With no complete size line left in the buffer, the caller must supply more bytes
				// and call again.
				if(!doneScanning && rc != PROCESS_MSG_PROBLEM)
				{
					rc = PROCESS_MSG_NEEDDATA;	
					break;
				}
				if ((rc == PROCESS_MSG_COMPLETE) || (rc == PROCESS_MSG_PROBLEM))
					break;
			}
			if(pos >= limit)
				break;
		}
		// Undoes any skipping done in this call before asking for more data.
		if(rc == PROCESS_MSG_NEEDDATA)
			skipBytes = initialSkipBytes;
		
		return rc;
	}
	
}
