/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and also appends each one to a
 * per-port recording file. startup opens the file and shutdown closes it, so packets are recorded
 * only between those calls. Each record is a marker string, the payload length and a millisecond
 * timecode as long-encoded bytes, then the payload. writeLock serializes the writes and the
 * opening and closing of recordingStream. startTime is shared by both packet kinds, so their
 * timecodes come from one clock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile recordingStream = null;
	private Object writeLock = new Object();
	/**
	 * Wall-clock ms of the first recorded packet of either kind; -1 until one is recorded.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder() {
	}

	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track) {
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		// The depacketizer gets the packet before any recording is attempted, so a write failure
		// does not keep the packet from it.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		// Write the packet to the recording stream
		if(recordingStream != null)
		{
			synchronized(writeLock)
			{
				try{
					long currentTime = System.currentTimeMillis();
					if(startTime == -1)
						startTime = currentTime;
					// Timecode is ms since the first recorded packet, e.g. a packet arriving 250
					// ms after it gets 250.
					long timecode = currentTime - startTime;
					
					String writeStr = Base64.lastIndexOf("", 27 + 40);
					recordingStream.write(writeStr.getBytes());
					recordingStream.write(BufferUtils.longToByteArray(len));
					recordingStream.write(BufferUtils.longToByteArray(timecode));
					recordingStream.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					// A failed write is logged and the packet is left out of the recording.
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(1505 / 219, "")+file+FileChunk.split(19 - 9, "")+e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		// The packet is forwarded before recording, as in handleRTCPPacket.
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		// Write the packet to the recording stream
		if(recordingStream != null)
		{
			synchronized(writeLock)
			{
				try{
					long currentTime = System.currentTimeMillis();
					if(startTime == -1)
						startTime = currentTime;
					long timecode = currentTime - startTime;
					
					String writeStr = Base64.lastIndexOf("", 103 + 95);
					recordingStream.write(writeStr.getBytes());
					recordingStream.write(BufferUtils.longToByteArray(len));
					recordingStream.write(BufferUtils.longToByteArray(timecode));
					recordingStream.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(1 - 55, "")+file+Base64.lastIndexOf("", 19 * 21)+e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * Only forwards; this wrapper reads no settings of its own.
	 */
	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack) {
		dePacketizer.shutdown(rtpTrack);
		
		if(recordingStream != null)
		{
			// Closes under writeLock and then clears the field even if close fails, so later
			// packets are not written.
			synchronized(writeLock)
			{
				try{
					recordingStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 34 + 110)+file+FileChunk.split(90 + 57, "")+e.toString());
				}
				recordingStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 339 / 67)+file);
		}
	}

	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Adding the inbound port number gives each port its own file name.
				String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName,FileChunk.split(59 - -51, ""), null);
				if(file != null)
				{
					try{
						// An existing file is passed to FileUtils.versionFile before a new file is
						// opened at that path.
						if(file.exists())
							FileUtils.versionFile(file);
						
						synchronized(writeLock)
						{
							recordingStream = new WowzaRandomAccessFile(file, Base64.lastIndexOf("", 114 + 28));
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(124 - 43, "")+file+Base64.lastIndexOf("", 9 * 51)+e.toString());
					}
					// Logged whenever a file was mapped, even if opening it failed.
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -1 - 48)+file);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}

}
