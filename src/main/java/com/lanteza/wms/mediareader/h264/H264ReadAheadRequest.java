package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE = 100;
	
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;	
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition() 
	{
		return cursorPosition;
	}

	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		
		videoBase = 0;
		videoCount = 0;
		
		dataBase = 0;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;	
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition) 
	{
		this.cursorPosition = cursorPosition;
	}
	
	// type 8: audio, 9: video, anything else: data
	public void addPacket(int type, long pos, long offset, long size, long bufferOffset)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(offset, size, bufferOffset);

		if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioBase = pos;
			
			int ind = (int)(pos - audioBase);
			
			if (ind >= audioPackets.length)
			{
				H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tempPackets, 0, audioPackets.length);
				audioPackets = tempPackets;
			}
			
			audioPackets[ind] = packet;
			audioCount++;
		}
		else if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount == 0)
				videoBase = pos;
			
			int ind = (int)(pos - videoBase);
			if (ind >= videoPackets.length)
			{
				H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tempPackets, 0, videoPackets.length);
				videoPackets = tempPackets;
			}
			
			videoPackets[ind] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount == 0)
				dataBase = pos;
			
			int ind = (int)(pos - dataBase);
			if (ind >= dataPackets.length)
			{
				H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tempPackets, 0, dataPackets.length);
				dataPackets = tempPackets;
			}
			
			dataPackets[ind] = packet;
			dataCount++;		
		}
	}
	
	public void setReadAheadTrigger(long pktOffset)
	{
		this.readAheadTrigger = pktOffset;
	}
	
	public void setFileStream(IRandomAccessReader fs)
	{
		this.fileStream = fs;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int type, long pktpos)
	{
		if (type == 8)
		{
			int ind = (int)(pktpos - audioBase);
			if (ind < 0 || ind >= audioCount)
				return null;
			
			return audioPackets[ind];
		}
		else if (type == 9)
		{
			int ind = (int)(pktpos - videoBase);
			if (ind < 0 || ind >= videoCount)
				return null;
			
			return videoPackets[ind];
		}
		else
		{
			int ind = (int)(pktpos - dataBase);
			if (ind < 0 || ind >= dataCount)
				return null;
			
			H264ReadAheadPacket packet = dataPackets[ind];
			
			if (dataDataToAMFHandler != null)
			{
				byte[] amfBytes = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[ind].getBuffer(), dataPackets[ind].getBufferOffet(), (int)dataPackets[ind].getSize());
				if (amfBytes != null)
				{
					packet = packet.clone();
					packet.buffer = amfBytes;
					packet.boffset = 0;
					packet.size = amfBytes.length;
				}
			}
			return packet;
		}
	}

    public void waitForComplete()
    {
    	if (complete)
    		return;
    	
    	synchronized(this)
    	{
    		if (complete)
    			return;
    		
    		try
			{
    			wait();
			}
    		catch (Exception e)
			{
    			WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.lastIndexOf("L703ZlkoMekntCwbapec6n{rh[qm\u0003./3( 2\"h", 93 + 71)+e.toString());
			}
    	}
    }

	public void run()
	{
		synchronized(this)
		{
			H264ReadAheadPacket[] allPackets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
	
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;

			long totalSize = 0;
	
			int allPacketIndex = 0;
			
			// merge the three packet lists in file offset order
			do
			{
				long videoPos = Long.MAX_VALUE;
				long audioPos = Long.MAX_VALUE;
				long dataPos = Long.MAX_VALUE;
				
				if (videoIndex < videoCount)
					videoPos = videoPackets[videoIndex].foffset;

				if (audioIndex < audioCount)
					audioPos = audioPackets[audioIndex].foffset;

				if (dataIndex < dataCount)
					dataPos = dataPackets[dataIndex].foffset;

				if (audioPos <= videoPos && audioPos <= dataPos)
				{
					allPackets[allPacketIndex] = audioPackets[audioIndex];
					audioIndex++;
				}
				else if (videoPos <= audioPos && videoPos <= dataPos)
				{
					allPackets[allPacketIndex] = videoPackets[videoIndex];
					videoIndex++;
				}
				else
				{
					allPackets[allPacketIndex] = dataPackets[dataIndex];
					dataIndex++;					
				}
				totalSize += allPackets[allPacketIndex].size;
				allPacketIndex++;
			}
			while(allPacketIndex < allPackets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];
			
			int buffWriteOff = 0;
	
			class LastBlock
			{
				long fileOffset = -1L;
				long length = 0;
				int bufferOffset = 0;
			}
			
			LastBlock lastBlock = null;
			
			// contiguous packets are read from the file in a single block
			for (int i = 0; i < allPackets.length; i++)
			{
				H264ReadAheadPacket pkt = allPackets[i];
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = pkt.foffset;
					lastBlock.length = pkt.size;
					lastBlock.bufferOffset = 0;
				}
				else if (pkt.foffset == lastBlock.fileOffset + lastBlock.length)
					lastBlock.length += pkt.size;
				else
				{
					try
					{
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);
						}
					}
					catch (Exception e)
					{
						logger.error(Base64.lastIndexOf("L703ZlkoMekntCwbapec6kouG,C% ", -12+16)+e.toString());
					}
					lastBlock.fileOffset = pkt.foffset;
					lastBlock.bufferOffset += lastBlock.length;
					lastBlock.length = pkt.size;
				}
				
				try
				{
					pkt.boffset = buffWriteOff;
					pkt.isAfterTrigger = buffWriteOff >= readAheadTrigger;
					pkt.buffer = buffer;
	
					buffWriteOff += pkt.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.lastIndexOf("O:?>YiljNxtswFpgb}jn5nhpDq\u001cxc", 74 - 35)+e.toString());
				}
			}
	
			if (lastBlock != null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastBlock.fileOffset);
						fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.length);
					}
				}
				catch (Exception e)
				{
					logger.error(FileChunk.split(522/86, "N5>=XnmiOgupvAqdcrkm4iisE-];\"")+e.toString());
				}
			}
			
			complete = true;
			
			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(FileChunk.split(34-33, "I050WcflHbnmi\\jadw``;dbvB(F&=")+e.toString());
			}
		}
	}
	
	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() 
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) 
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}	
}
