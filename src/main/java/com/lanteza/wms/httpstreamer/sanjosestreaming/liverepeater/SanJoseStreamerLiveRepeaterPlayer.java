/*
 * Replays items from a live stream packetizer to a client output stream, split into chunks with
 * compact headers. init caches the stream, the packetizer and repeater names, and the application
 * instance, and it records whether the instance holds a packetizer under the repeater name. The
 * first play call takes a repeater stream lock if that packetizer exists, and close releases the
 * lock. Each play call fetches the packetizer by name, collects its items starting from
 * nextSequence, and passes them through sendRepeaterHolders to packetOutput. packetOutput keeps
 * per-channel header state in an AMFObj, so a header can be shortened when its fields repeat those
 * of the previous message on that channel.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
		
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * This is the sequence handed to the packetizer on the next play call. It is -1 at the start
	 * and after the packetizer changes, and otherwise it is one past the last item sent.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for staging packet headers. It is sized to the client's send chunk size by
	 * checkWorkBuffer.
	 */
	private byte[] workBuffer = null;

	private int chunkSize = 0;
	private int lastPacketizerId = -1;
		
	/**
	 * Records whether the packetizer was found on the latest play call.
	 */
	private boolean repeaterActive = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	public SanJoseStreamerLiveRepeaterPlayer()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		this.mediaStream = stream;	
		liveStreamPacketizerName = this.mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = this.mediaStream.getLiveStreamRepeater();	 
				
		appInstance = streams.getAppInstance();
		// The lookup uses the repeater name, and its result decides whether play takes the stream
		// lock.
		hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}
	
	@Override
	public void close()
	{		
		// The repeater streams are unlocked before the base class closes the stream.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * The buffer only ever grows. A new array is allocated when the current one is missing or too
	 * small, and its old contents are not kept.
	 */
	protected void checkWorkBuffer(int totalBytes)
	{
		boolean needsBuffer = false;
		
		if (workBuffer == null)
			needsBuffer = true;
		else if (workBuffer.length < totalBytes)
			needsBuffer = true;
		
		if (needsBuffer)
			workBuffer = new byte[totalBytes];
	}

	/**
	 * Ensures the lock step in play runs at most once per player, whether or not a packetizer was
	 * present.
	 */
	private boolean lockPending = true;
	
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj dataMessage, AMFObj amfAudioObj, AMFObj amfVideoObj, long[] timecodeArray)
	{
		return 0;
	}
	
	public int play(OutputStream outputStream, AMFObj amfDataObj, AMFObj amfAudioObj, AMFObj amfVideoObj, long[] timecodeArray)
	{
		int totalBytesSent = 0;
		
		if (lockPending)
		{
			if (hasPacketizer)
			{
				String streamName = mediaStream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String filePath = FileChunk.split(102 / 33, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, filePath);
			}
			
			lockPending = false;
		}
		
		Client client = (Client)mediaStream.getClient();
		
		// The chunk size is read again on each call, so a change the client makes applies to the
		// next batch; the work buffer grows to match.
		chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);
				
		try
		{
			
			String streamName = mediaStream.getName();
			
			// When no packetizer is found, or it is not the San Jose type, nothing is sent and the
			// sequence state is left unchanged.
			ILiveStreamPacketizer livePacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			if (livePacketizer == null)
			{
				if (repeaterActive)
				{
					repeaterActive = false;
				}
			}
			else
			{
				
				if (livePacketizer instanceof LiveStreamPacketizerSanJose)
				{
					repeaterActive = true;
					
					List<SanJoseRepeaterHolder> repeatHolders = new ArrayList<SanJoseRepeaterHolder>();
					
					int packetizerId = livePacketizer.getLiveStreamPacketizerId();
					// A change in packetizer id means a different packetizer instance. The
					// sequence is restarted and a status message is queued ahead of that
					// packetizer's items.
					if (lastPacketizerId != packetizerId)
					{
						nextSequence = -1;
						
						SanJoseRepeaterHolder statusMessageHolder;
						// A positive lastPacketizerId means an earlier packetizer was already
						// followed, so one of two decoded messages is chosen; -1 marks the first
						// packetizer.
						if (lastPacketizerId > 0)
							statusMessageHolder = SanJoseRepeaterHolder.createRepeaterMessage(Base64.lastIndexOf("", 0x51e / 0xe2));
						else
							statusMessageHolder = SanJoseRepeaterHolder.createRepeaterMessage(FileChunk.split(0x17 * 0x11, ""));
						repeatHolders.add(statusMessageHolder);
					}
					// Stored after the comparison, so the status message is added only once for
					// each change.
					lastPacketizerId = packetizerId;
					
					((LiveStreamPacketizerSanJose)livePacketizer).getRepeaterItemsSanJose(repeatHolders, nextSequence);

					// nextSequence moves past the last holder in the list, so the next call
					// continues after it; when nothing was returned it stays the same.
					int totalHolders = repeatHolders.size();
					if (totalHolders > 0)
					{
						totalBytesSent += sendRepeaterHolders(repeatHolders, outputStream, amfDataObj, amfAudioObj, amfVideoObj, timecodeArray);
						nextSequence = repeatHolders.get(totalHolders - 1).getSequence() + 1;						
					}
				}
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 14 - 51) + err.toString());
		}
		return totalBytesSent;
	}

	public boolean play(IMediaStream stream)
	{		
		return true;
	}
		
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Each holder is serialized and sent with packetOutput, and holders that serialize to null are
	 * skipped. An exception stops the remaining holders and is logged.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> repeatHolders, OutputStream outputStream, AMFObj amfDataObj, AMFObj amfAudioObj, AMFObj amfVideoObj, long[] timecodeArray)
	{
		int totalBytesSent = 0;
		try
		{
			for (SanJoseRepeaterHolder repeatHolder : repeatHolders)
			{
				SanJoseRepeaterHolderSerialized repeatHolderSer = repeatHolder.serialize();
				if (repeatHolderSer == null)
					continue;

				// Every holder goes out on the audio channel's header state, whatever its type,
				// with workBuffer as the header scratch.
				AMFObj amfObj = amfAudioObj;

				packetOutput(outputStream, repeatHolderSer.getHeader(), repeatHolderSer.getHoffset(), repeatHolderSer.getHlen(), repeatHolderSer.getData(), repeatHolderSer.getDoffset(), repeatHolderSer.getDlen(),
						repeatHolderSer.getTimecode(), repeatHolderSer.getType(), amfObj, workBuffer, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-0x37 - -0x4, "") + e.toString());
		}
		return totalBytesSent;
	}
	
	/**
	 * Writes one message as a header followed by chunked payload, where the payload is headerData
	 * and then bdata. The header is staged in hbuff: index 0 holds the channel byte, 1 to 3 a
	 * 24-bit timecode, 4 to 6 a 24-bit size, 7 the type and 8 to 11 the source id in little-endian
	 * order, so hbuff needs at least 12 bytes. Exceptions are logged, and the byte count reached
	 * so far is returned.
	 */
	public int packetOutput(OutputStream out, byte[] headerData, int hoffset, int hlen, byte[] bdata, int doffset, int dlen, long timecode_i, int type, AMFObj amfobj, byte[] hbuff, int chunkSize)
	{
		int srcIdLen1 = 1;
		int totalBytes = 0;
		
		try
		{
			int id = amfobj.getId();
			int src = 1;
			int size = hlen + dlen;

			boolean newobj = amfobj.isNew();
			
			IFasterByteArrayWriteReference fasterWriter = null;
			if(out instanceof IFasterByteArrayWriteReference)
				fasterWriter = (IFasterByteArrayWriteReference)out;
			
			// A timecode older than the last absolute one also counts as a new object, so the
			// absolute value is sent instead of a negative delta.
			if (!newobj)
			{
				long lasttimecode = amfobj.getAbsTimecode();
				newobj = timecode_i < lasttimecode;
			}
			
			// For example, if the last absolute timecode is 1000, input 1040 gives a delta of 40,
			// while input 900 gives a new object with timecode 900.
			long timecode = newobj ? timecode_i : timecode_i - amfobj.getAbsTimecode();

			amfobj.setAbsTimecodeLong(timecode_i);

			boolean setsrc = newobj;
			boolean sendsrc = true;
			amfobj.setNew(false);
			int headerSize = srcIdLen1;

			hbuff[0] = (byte) ((0xff & id) | 0x0);
			// The source id bytes are added only for a new object or a changed source id.
			if (setsrc || amfobj.getSrc() != src)
			{
				hbuff[0 + 8] = (byte) (0xff & src);
				hbuff[1 + 8] = (byte) (0xff & (src >> 8));
				hbuff[2 + 8] = (byte) (0xff & (src >> 16));
				hbuff[3 + 8] = (byte) (0xff & (src >> 24));
				amfobj.setSrc(src);
				headerSize += 4;
				setsrc = true;
			}

			if (setsrc || amfobj.getSize() != size)
				sendsrc = true;
						
			hbuff[4] = (byte) (0xff & (size >> 16));
			hbuff[5] = (byte) (0xff & (size >> 8)); 
			hbuff[6] = (byte) (0xff & (size)); 

			hbuff[7] = (byte) type; 
			amfobj.setSize(size);
			amfobj.setType(type);
			// With the steps here, headerSize ends as 12 when the source id is written and as 8
			// otherwise, because the timecode block below always runs while sendsrc is true.
			headerSize += 4;
			
			// extended timecodes are never written by this player
			boolean isAbsoluteTimecode = false;

			if (sendsrc || amfobj.getTimecode() != timecode || amfobj.isLastSentAbsTimecode())
			{
				// The timecode is cut to 24 bits, and the all-ones value is sent as 0. For
				// example, 0x1000005 is sent as 5.
				long vtimecode = timecode & 0xffffff;
				if (vtimecode == 0xffffff) // timecode max max 24 bit int
					vtimecode = 0;
				
				hbuff[1] = (byte) (0xff & (vtimecode >> 16));
				hbuff[2] = (byte) (0xff & (vtimecode >> 8)); 
				hbuff[3] = (byte) (0xff & (vtimecode)); 
				
				// A delta is stored as the channel's last timecode, but a new object stores 0.
				amfobj.setTimecode(newobj ? 0 : timecode);
				headerSize += 3;
			}			

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.split(117 - 98, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
			}

			// Records whether this header carried an absolute timecode, which forces the timecode
			// to be written again next time.
			amfobj.setLastSentAbsTimecode(newobj);
							
			// A channel id of 64 or more cannot fit in the basic byte. It is sent as a format byte
			// followed by id minus 64 in one byte, or in two bytes low byte first when that value
			// exceeds 255. For example, id 300 with a header size of 8 gives the bytes 0x40 and
			// 0xEC.
			if (id >= 64)
			{
				byte[] idBytes;
				int idLen;
				
				int idRes = id - 64;
				if (idRes > 255)
				{
					idLen = 3;
					idBytes = new byte[3];
				}
				else
				{
					idLen = 2;
					idBytes = new byte[2];
				}

				switch (headerSize)
				{
				case 1:
					idBytes[0] = (byte) (0xc0 + (idLen - 2));
					break;
				case 4:
					idBytes[0] = (byte) (0x80 + (idLen - 2));
					break;
				case 8:
					idBytes[0] = (byte) (0x40 + (idLen - 2));
					break;
				case 12:
					idBytes[0] = (byte) (0x00 + (idLen - 2));
					break;
				}

				idBytes[1] = (byte) (0xff & (idRes));
				if(idLen == 3)
					idBytes[2] = (byte) (0xff & (idRes >> 8));

				// The header then follows the extended id, skipping the one-byte basic header at
				// hbuff[0].
				if(fasterWriter != null)
				{
					fasterWriter.write(idBytes, 0, idLen, true);
					byte[] header8 = new byte[headerSize-srcIdLen1];
					System.arraycopy(hbuff, srcIdLen1, header8, 0, headerSize-srcIdLen1);
					fasterWriter.write(header8, 0, header8.length, true);
				}
				else
				{
					out.write(idBytes, 0, idLen);
					out.write(hbuff, srcIdLen1, headerSize - srcIdLen1);
				}
				totalBytes += headerSize + idLen - srcIdLen1;
			}
			else
			{
				// For a short id, the format bits are ORed into the id byte: 0x40 for an 8-byte
				// header, and nothing for a 12-byte header.
				switch (headerSize)
				{
				case 1:
					hbuff[0] |= 0xc0;
					break;

				case 4:
					hbuff[0] |= 0x80;
					break;

				case 8:
					hbuff[0] |= 0x40;
					break;
				}
				
				// The fast writer path copies the bytes into fresh arrays rather than passing
				// hbuff itself.
				if(fasterWriter != null)
				{
					byte[] header8 = new byte[headerSize];
					System.arraycopy(hbuff, 0, header8, 0, headerSize);
					fasterWriter.write(header8, 0, header8.length, true);
				}
				else
				{
					out.write(hbuff, 0, headerSize);
				}
				totalBytes += headerSize;
			}
			
			if (isAbsoluteTimecode)
			{
				hbuff[0] = (byte) (0xff & (timecode >> 24));
				hbuff[1] = (byte) (0xff & (timecode >> 16)); 
				hbuff[2] = (byte) (0xff & (timecode >> 8)); 
				hbuff[3] = (byte) (0xff & (timecode)); 

				if(fasterWriter != null) 
				{
					byte[] header32 = new byte[4];
					System.arraycopy(hbuff, 0, header32, 0, 4);
					fasterWriter.write(header32, 0, header32.length, true);
				}
				else
				{
					out.write(hbuff, 0, 4);
				}
				totalBytes = 4;
			}

			if (size > 0)
			{
				int datasize = hlen + dlen;
				int headerOffset = 0;
				int bdataOffset = 0;
				
				// Each pass sends up to chunkSize bytes, taking headerData first and then bdata.
				// For example, with hlen 10, dlen 300 and chunkSize 128, the chunks carry 10+118
				// bytes, then 128, then 54.
				do
				{
					// Every chunk after the first is preceded by a continuation basic header using
					// the 0xc0 format bits, with the id in the same extended form as above.
					if (headerOffset + bdataOffset > 0)
					{
						if (id >= 64)
						{
							int idRes = id - 64;

							int idLen;

							if (idRes >= 256)
							{
								idLen = 3;
							}
							else
							{
								idLen = 2;
							}

							hbuff[0] = (byte) (0xc0 + (idLen - 2));
							hbuff[1] = (byte) (0xff & (idRes));
							if(idLen == 3)
								hbuff[2] = (byte) (0xff & (idRes >> 8));

							if(fasterWriter != null)
							{
								byte[] header8 = new byte[idLen];
								System.arraycopy(hbuff, 0, header8, 0, idLen);
								fasterWriter.write(header8, 0, header8.length, true);
							}
							else
							{
								out.write(hbuff, 0, idLen);
							}
							
							totalBytes += idLen;
						}
						else
						{
							hbuff[0] = (byte) ((0xff & id) | 0xc0);

							if(fasterWriter != null)
							{
								byte[] header8 = new byte[1];
								System.arraycopy(hbuff, 0, header8, 0, 1);
								fasterWriter.write(header8, 0, header8.length, true);
							}
							else
							{
								out.write(hbuff, 0, 1);
							}
							totalBytes += 1;
						}

						if (isAbsoluteTimecode)
						{
							hbuff[0] = (byte) (0xff & (timecode >> 24));
							hbuff[1] = (byte) (0xff & (timecode >> 16)); 
							hbuff[2] = (byte) (0xff & (timecode >> 8)); 
							hbuff[3] = (byte) (0xff & (timecode)); 
							
							if(fasterWriter != null) 
							{
								byte[] header32 = new byte[4];
								System.arraycopy(hbuff, 0, header32, 0, 4);
								fasterWriter.write(header32, 0, header32.length, true);
							}
							else
							{
								out.write(hbuff, 0, 4);
							}
							totalBytes = 4;
						}
					}

					// The last chunk is cut down to the bytes remaining across both sources.
					int sendsz = chunkSize;
					if (sendsz > datasize - (headerOffset + bdataOffset))
					{
						sendsz = datasize - (headerOffset + bdataOffset);
					}

					if (sendsz > 0 && headerOffset < hlen)
					{
						int headerSendSz = sendsz > hlen-headerOffset?hlen-headerOffset:sendsz;

						if(fasterWriter != null)
							fasterWriter.write(headerData, hoffset + headerOffset, headerSendSz, true);
						else
							out.write(headerData, hoffset + headerOffset, headerSendSz);
						
						headerOffset += headerSendSz;
						totalBytes += headerSendSz;
						sendsz -= headerSendSz;
					}
					
					if (sendsz > 0 && bdataOffset < dlen)
					{
						int bdataSendSz = sendsz > dlen-bdataOffset?dlen-bdataOffset:sendsz;

						if(fasterWriter != null)
							fasterWriter.write(bdata, doffset + bdataOffset, bdataSendSz, true);
						else
							out.write(bdata, doffset + bdataOffset, bdataSendSz);
						
						bdataOffset += bdataSendSz;
						totalBytes += bdataSendSz;
						sendsz -= bdataSendSz;
					}
				}
				while (headerOffset + bdataOffset < datasize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 573 / 165) + e.toString());
			e.printStackTrace();
		}
		return totalBytes;
	}
}
