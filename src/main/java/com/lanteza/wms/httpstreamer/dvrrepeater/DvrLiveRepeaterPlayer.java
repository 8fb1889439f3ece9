/*
 * Streams DVR repeater items to one client as RTMP-style chunked messages. init reads the stream's
 * packetizer and repeater names and the DVR properties. Each call to the five-argument play asks
 * the live stream packetizer, which must be a DVR stream manager, for items newer than the last
 * sequence sent. sendRepeaterItems serializes each item and passes it to packetOutput, which
 * writes chunk headers and payload into the play queue. The first play locks the repeater streams
 * and close unlocks them. Sequence, packetizer id, last send time and the reusable work buffer
 * stay on the instance between polls.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A per-stream player that pushes data itself on each poll, instead of relaying live packets
 * through the inherited null player.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;


	private boolean debugEnabled = false;
	
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	
	/**
	 * Sequence to ask the DVR manager for next, one past the last item sent; -1 means start over
	 * from the initial items.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for chunk headers and extended timestamps; it only grows, and packetOutput
	 * writes up to index 11 of it.
	 */
	private byte[] workBuffer = null;
	
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer used on the previous poll; a change triggers a reset message and a
	 * fresh set of initial items.
	 */
	private int lastPacketizerId = -1;
	
	// lock repeater stream as used so it can't be deleted when in use
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init; when true, the first play locks the repeater streams.
	 */
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	private boolean firstPlay = true;
	/**
	 * Warn-once flags, cleared after one log entry and set again once a playable, decryptable
	 * store is found, so a lasting problem logs once rather than on every poll.
	 */
	private boolean warnOnMissingPacketizer = true;
	private boolean warnOnEncryption = true;
	
	/**
	 * Milliseconds of silence before a heartbeat item is forced; 0 or less turns heartbeats off.
	 */
	private int heartbeatInterval = 4000;
	
	/**
	 * Wall-clock time of the last send; stays -1 until something is sent, so no heartbeat goes out
	 * before the first real item.
	 */
	private long lastSendTime = -1;
	
	/**
	 * Must run before play: it stores the stream and app instance that play, close and
	 * getContextStr use.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		mediaStream = stream;

		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
    
		appInstance = streamMap.getAppInstance();
    
		
		WMSProperties repPropStore = appInstance.getDvrProperties();
		
		// how often to send a heartbeat packet if there is no data (in milliseconds)
		heartbeatInterval = repPropStore.getPropertyInt(Base64.lastIndexOf("", 79 - 41), heartbeatInterval);    
    
		debugEnabled = repPropStore.getPropertyBoolean(FileChunk.split(113 + 75, ""), debugEnabled);
		
		// Checks the repeater name, not the packetizer name, against the app instance's
		// packetizers; the result decides whether play locks repeater streams.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 101 + 83), FileChunk.split(93 + 89, ""), getContextStr(), liveStreamPacketizerName, liveStreamRepeaterName, hasLiveStreamPacketizer));


	}
	
	/**
	 * Releases the repeater locks taken on the first play before the base class closes the stream.
	 */
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	
	/**
	 * Reallocates only when the buffer is missing or too small, so a later smaller chunk size
	 * keeps the larger array.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean createBuffer = false;
		
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < bufferSize)
			createBuffer = true;
		
		if (createBuffer)
			workBuffer = new byte[bufferSize];
	}
	
	/**
	 * Does nothing for this overload; all output goes through the five-argument play below.
	 */
	public int play(IMediaStream stream, OutputStream playQueue, AMFObj body, AMFObj header, AMFObj peerStats, long[] bytesOut) 
	{
		return 0;
	}
	
	
	/**
	 * Called repeatedly for one client. Each call sends whatever new DVR items exist and returns
	 * the byte count gathered. Any exception is logged and whatever count was reached is returned.
	 */
	public int play(OutputStream playQueue, AMFObj body, AMFObj header, AMFObj peerStats, long[] bytesOut) 
	{
		int bytesWritten = 0;
		
		if (firstPlay)
		{
      if (debugEnabled)
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 115 + 5), FileChunk.split(-52 - -41, ""), getContextStr(), hasLiveStreamPacketizer));
      
			// Locks the media-caster stream mapped from this stream's name so it cannot be deleted
			// while being repeated; done once, before the first send.
			if(hasLiveStreamPacketizer)
			{	
			    //locking Streaming Repeater
			    String streamName = mediaStream.getName();
			    String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
			    String lockContext = Base64.lastIndexOf("", 37 * 57);
			    streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, lockContext);
			}
			
			firstPlay = false;
		}

		// Read on every poll, so a chunk size the client changes mid-stream applies to the next
		// items; the work buffer grows to match.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
    try
    {
      
      String streamName = mediaStream.getName();
	      
      // The true flag is passed on each call, so the packetizer is looked up again on every poll
      // rather than cached.
      ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
      if (packetizer == null)
      {
        if (warnOnMissingPacketizer)
        {
          warnOnMissingPacketizer = false;  
        }
        
      }
      else
      {
        // Only DVR stream managers can provide repeater items; any other packetizer type makes
        // this poll send nothing.
        if (packetizer instanceof DvrStreamManagerBase)
        {
          IDvrStreamManager dvrStreamManager = (IDvrStreamManager)packetizer;
          IDvrStreamStore storeInfo = dvrStreamManager.getDefaultStreamingStore();
          
          if (storeInfo != null && storeInfo.canPlay())
          {
        	  
        	String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
        	// An encrypted store with no shared secret cannot be sent, so nothing is sent and the
        	// error is logged once until a usable store returns.
        	if (StringUtils.isEmpty(sharedSecret) && storeInfo.hasEncryption())
        	{
        		if (warnOnEncryption)
        		{
        			String playerStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +  streamName;
        			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(-35 - -7, ""), FileChunk.split(100 - 17, ""), playerStr, FileChunk.split(114 / 32, "")));
        			warnOnEncryption = false;
        		}
        	}
        	else
        	{
	            // A usable store clears both warn-once flags, so a later failure is logged again.
	            warnOnMissingPacketizer = true;
	            warnOnEncryption = true;
	            
	            List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
	            int packetizerId = packetizer.getLiveStreamPacketizerId();
	            
	            // True on the first poll, where lastPacketizerId is still -1, and whenever the
	            // packetizer is replaced.
	            if(lastPacketizerId != packetizerId)
	            {
	                if (debugEnabled)
	                  WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 11 * 7), FileChunk.split(430 / 108, ""), mediaStream.getContextStr(), lastPacketizerId, packetizerId));
	                
	            	// Sequence numbers from the old packetizer do not apply, so reading restarts
	            	// from the initial items.
	            	lastSequence = -1;
	            	String eventType = Base64.lastIndexOf("", 11 * 5);
	            	// One event type is used when no earlier packetizer id above 0 was seen, and a
	            	// different one when a previous packetizer is being replaced.
	            	if (lastPacketizerId>0)
	            		eventType = FileChunk.split(-19 - -39, "");
	            	
	            	// The event message goes first in the list, so the client gets it before the
	            	// new packetizer's initial items.
	            	repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(eventType));
	
	                dvrStreamManager.getInitialRepeaterItems(repeaterItems);
	            }
	            else
	            {
	                dvrStreamManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
	            }
	            
	            lastPacketizerId = packetizerId;
	            
	            // send a heartbeat item for idling streams
	            if (heartbeatInterval > 0)
	            {
	            	// A heartbeat is forced only when this poll found nothing and the last send is
	            	// older than the interval. Example: interval 4000, last send at 10000, now
	            	// 14500 gives a gap of 4500, so a heartbeat is added.
	            	if (repeaterItems.size() == 0)
	            	{
	            		if (lastSendTime > 0 && System.currentTimeMillis() - lastSendTime > heartbeatInterval)
	            		{
	            			// An inactive manager gets no heartbeat; after adding one, items are
	            			// fetched again from lastSequence so the heartbeat is picked up and
	            			// sent now.
	            			if (dvrStreamManager.isActive())
	            			{
	            				dvrStreamManager.addRepeaterHeartBeatItem();
	                            dvrStreamManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
	            			}
		            	}
	            	}
	            }
	    		            
	            int numItems = repeaterItems.size();
	            if (numItems>0)
	            {
	              	bytesWritten += sendRepeaterItems(repeaterItems, sharedSecret, playQueue, body, header, peerStats, bytesOut);
	            	
	              	// Items are taken to be in sequence order; if the last item sent has sequence
	              	// 42, the next poll asks for items from 43.
	              	lastSequence = repeaterItems.get(numItems-1).getSequence() + 1;
	              	lastSendTime = System.currentTimeMillis();
					
	            }
        	}
          }
          else
          {
            if (warnOnMissingPacketizer)
            {
              String playerStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +  streamName;
              WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-29 - 63, ""), FileChunk.split(1298 / 226, ""), playerStr, storeInfo));
              warnOnMissingPacketizer = false;  
            }
          }
          
          
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(113 - 58, "") + e.toString());
      e.printStackTrace();
    }
    return bytesWritten;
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
	 * Serializes each item with the shared secret and writes it as one chunked message. Items that
	 * serialize to null are skipped. An exception stops the loop, and items already written stay
	 * written.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterItems, String sharedSecret, OutputStream playQueue, AMFObj body, AMFObj header, AMFObj peerStats, long[] bytesOut)
	{
		int bytesWritten = 0;
		try
		{
			
	        for(DvrRepeaterHolder holder:repeaterItems)
	        {
	        	DvrRepeaterHolderSerialized holderOut = holder.serialize(sharedSecret);
	        	if (holderOut == null)
	        		continue;
	
				packetOutput(playQueue, holderOut.getHeader(), holderOut.getHoffset(), holderOut.getHlen(), holderOut.getData(), holderOut.getDoffset(), holderOut.getDlen(), holderOut.getTimecode(), holderOut.getType(), header, workBuffer, sendChunkSize);
	        }

		}
		catch (Exception e)
		{
	      WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", -27 - -14) + e.toString());
		}
		
		return bytesWritten;
	}
	
	/**
	 * Writes one message as RTMP chunks: a basic header carrying out.getId() as the chunk stream
	 * id, a message header, then header and data bytes split into sendChunkSize pieces. The AMFObj
	 * keeps per-chunk-stream state (absolute timecode, source, size, type) between calls, which
	 * decides how short the header can be.
	 */
	public int packetOutput(OutputStream playQueue, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj out, byte[] writeBuffer, int sendChunkSize) 
	{
		int bytes = 0;
		try
		{
		    int streamId = out.getId();
		    // The message stream id written in full headers; it is always 1 here.
		    int channel = 1;
	        int size = hlen + dlen;
	        
	        IFasterByteArrayWriteReference writeReferenceStream = null;
	        if (playQueue instanceof IFasterByteArrayWriteReference)
	        	writeReferenceStream = (IFasterByteArrayWriteReference)playQueue;
	        
	        // If out.isNew, we can set the used timecode to be equal
	        // to the packet timecode.
	        boolean forceFullHeader = false;
	        // A new chunk stream, or a timecode going backwards, needs a full header with an
	        // absolute timecode, because a delta cannot be negative.
	        if (out.isNew())
	            forceFullHeader = true;
	        else 
	        {
	            long diff = timecode - out.getAbsTimecode();
	            if (diff < 0)
	            {
	        	    forceFullHeader = true;
	            }
	        }
	        
	        // Example: previous absolute timecode 1000 and packet at 1040 send a delta of 40; a
	        // packet at 900 gives -100, which forces a full header with 900.
	        long sendTimecode = (forceFullHeader) ? timecode : timecode - out.getAbsTimecode();
	        
	        out.setAbsTimecodeLong(timecode);
	        boolean fullHeader = forceFullHeader;
	        out.setNew(false);
	        
	        int headerSize = 1; // start as one byte header
	        // The buffer is laid out as a type 0 header: byte 0 the basic header, 1-3 the
	        // timestamp, 4-6 the length, 7 the type, 8-11 the message stream id low byte first.
	        // Shorter headers just use the earlier bytes.
	        writeBuffer[0] = (byte) ( streamId & 0xff);
	        // The 4-byte message stream id is written only for a full header or when the source
	        // changed, and writing it makes the header full.
	        if (fullHeader || out.getSrc()!=channel )
	        {
	            out.setSrc(channel);
	            writeBuffer[8] = (byte) (channel & 0xff);
	            channel = channel >> 8;
	            writeBuffer[9] = (byte) (channel & 0xff);
	            channel = channel >> 8;
	            writeBuffer[10] = (byte) (channel & 0xff);
	            channel = channel >> 8;
	            writeBuffer[11] = (byte) (channel & 0xff);
	            headerSize += 4;
	            fullHeader = true;
	        }
	
	        // message length and type are always written
	        writeBuffer[4] = (byte) ((size >> 16) & 0xff);
	        writeBuffer[5] = (byte) ((size >> 8) & 0xff);
	        writeBuffer[6] = (byte) ((size) & 0xff);
	        writeBuffer[7] = (byte) (type & 0xff);
	        out.setSize(size);
	        out.setType(type);
	        headerSize += 4;
	
	        boolean disableExtendedTimestamp = true;
	        boolean writeExtendedTimestamp = false;
	        boolean wasTimemcodeSent = false;
	        // disableExtendedTimestamp is true, so a 3-byte timestamp is written for every
	        // message.
	        if (disableExtendedTimestamp || out.getTimecode()!=sendTimecode || out.isLastSentAbsTimecode())
	        {
	            // Only the low 24 bits fit; 0xffffff is replaced by 0 because that value tells the
	            // reader an extended timestamp follows.
	            long tc = (sendTimecode & 0x00ffffff);
	
	            // Timecode cannot be 0xffffff, as this is a special
		        // timestamp that indicates an extended timestamp header
		        if (tc==0x00ffffff)
		        {
		        	tc = 0;
		        }
	            
	            writeBuffer[1] = (byte) (0xff & (tc >> 16));
	            writeBuffer[2] = (byte) (0xff & (tc >> 8));
	            writeBuffer[3] = (byte) (0xff & tc);
	            // After a full header the stored timecode becomes 0, so the next delta is compared
	            // against 0 rather than the absolute value.
	            out.setTimecode(forceFullHeader ? 0 : sendTimecode);
	            headerSize += 3;
	            wasTimemcodeSent = true;
	        }
	
	        if (AMFObj.AMFDEBUGHEADERSIZE)
	        {
	        	String message = Base64.lastIndexOf("", 22 - -50) + headerSize;
	            if (headerSize <= 4)
	            {
	            	WMSLoggerFactory.getLogger(null).error(message);
	            }
	            else
	            {
	            	WMSLoggerFactory.getLogger(null).info(message);                    
	            }
	        }
	
	        out.setLastSentAbsTimecode(forceFullHeader);
	        // Chunk stream ids from 64 upward need a longer basic header: 2 bytes holding id-64 up
	        // to 255, or 3 bytes holding it in two bytes, low byte first. Example: id 70 gives
	        // bytes fmt|0 and 6.
	        if (streamId>=64)
	        {
	        	int extStreamId = streamId - 64;
	        	int outSize = (extStreamId > 255) ? 3 : 2;
	            byte[] outHearder = new byte[outSize];
	        	
	            // Header size maps to the RTMP format bits: 12 bytes to type 0, 8 to type 1
	            // (0x40), 4 to type 2 (0x80), 1 to type 3 (0xc0). The low bits 0 or 1 mark the 2-
	            // or 3-byte form.
	            switch (headerSize)
	            {
	                case 1:
	                	outHearder[0] = (byte) (0xc0 + (outSize-2));
	                    break;
	                case 4:
	                	outHearder[0] = (byte) (0x80 + (outSize-2));
	                    break;
	                case 8:
	                	outHearder[0] = (byte) (0x40 + (outSize-2));
	                    break;
	                case 12:
	                	outHearder[0] = (byte) (0x00 + (outSize-2));
	                    break;
	            }
	
	            outHearder[1] = (byte)(0xff & extStreamId);
	            if (outSize==3)
	            	outHearder[2] = (byte)(0xff & (extStreamId >> 8));
	            
	            if (writeReferenceStream != null)
				{
					// Each header is handed over as its own new array rather than as a slice of
					// writeBuffer, which is rewritten for later headers.
					writeReferenceStream.write(outHearder, 0, outHearder.length, true);
					int sizeRest = headerSize-1;
		            byte[] tmpBuffer = new byte[sizeRest];
		            System.arraycopy(writeBuffer, 1, tmpBuffer, 0, sizeRest);
		            writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
				}
				else
				{
		            playQueue.write(outHearder,0,outHearder.length);
		            playQueue.write(writeBuffer,1,headerSize-1);
				}
				
	            // The one-byte basic header in writeBuffer is replaced by the 2- or 3-byte one,
	            // hence outSize minus 1.
	            bytes += headerSize+outSize-1;
	        }
	        else
	        {
	            // For ids below 64 the format bits are ORed into the one-byte basic header already
	            // holding the id.
	            switch (headerSize)
	            {
	                case 1:
	                	writeBuffer[0] |= 0xc0;
	                    break;
	                case 4:
	                	writeBuffer[0] |= 0x80;
	                    break;
	                case 8:
	                	writeBuffer[0] |= 0x40;
	                    break;
	                case 12:
	                	writeBuffer[0] |= 0x00;
	                    break;
	            }
	            if (writeReferenceStream != null)
				{
	                byte[] tmpBuffer = new byte[headerSize];
	                System.arraycopy(writeBuffer, 0, tmpBuffer, 0, headerSize);
					writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
				}
	            else
	            	playQueue.write(writeBuffer,0,headerSize);
	            bytes += headerSize;
	        }
	
	        if (writeExtendedTimestamp) 
	        {
			    writeBuffer[0] = (byte) ((sendTimecode >> 24) & 0xff);
			    writeBuffer[1] = (byte) ((sendTimecode >> 16) & 0xff);
			    writeBuffer[2] = (byte) ((sendTimecode >> 8) & 0xff);
			    writeBuffer[3] = (byte) (sendTimecode & 0xff);
		        if (writeReferenceStream != null)
				{
	                byte[] tmpBuffer = new byte[4];
	                System.arraycopy(writeBuffer, 0, tmpBuffer, 0, 4);
					writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
				}
	            else
	            	playQueue.write(writeBuffer,0,4);

				bytes = 4;
			}
	
	
	        // Example: hlen 11, dlen 300, chunk size 128 gives 11 header plus 117 data bytes, then
	        // 128 data bytes, then 55 data bytes, with a one-byte continuation header before the
	        // second and third chunks.
	        if (size>0)
	        {
	            int totalSize = hlen + dlen;
	            int hWrote = 0;
	            int dWrote = 0;
	
	            do 
	            {
	                // every chunk after the first starts with a continuation header
	                if (hWrote + dWrote > 0) 
	                {
	                    if (streamId >= 64)
	                    {
	                        int extStreamId = streamId - 64;
	                        int outSize = (extStreamId>255) ? 3 : 2;
	
	                        // Continuation chunks use type 3 (0xc0) with no message header; the
	                        // reader reuses the last full header's fields.
	                        writeBuffer[0] = (byte) (0xc0+(outSize-2));
	                        writeBuffer[1] = (byte) (0xff & extStreamId);
	                        if (outSize==3)
	                        	writeBuffer[2] = (byte) (0xff & (extStreamId>>8));
	                        
	                        if (writeReferenceStream != null)
							{
				                byte[] tmpBuffer = new byte[outSize];
				                System.arraycopy(writeBuffer, 0, tmpBuffer, 0, outSize);
								writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
							}
				            else
				            	playQueue.write(writeBuffer,0,outSize);
							
	                        bytes += outSize;
	                    } 
	                    else 
	                    {
	                        writeBuffer[0] = (byte) (0xff & streamId | 0xc0);
	
	                        if (writeReferenceStream != null)
							{
				                byte[] tmpBuffer = new byte[1];
				                System.arraycopy(writeBuffer, 0, tmpBuffer, 0, 1);
								writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
							}
				            else
								playQueue.write(writeBuffer,0,1);
	                        
	                        bytes++;
	                    }
				    
				    if (writeExtendedTimestamp) 
				    {
					    writeBuffer[0] = (byte) ((sendTimecode >> 24) & 0xff);
					    writeBuffer[1] = (byte) ((sendTimecode >> 16) & 0xff);
					    writeBuffer[2] = (byte) ((sendTimecode >> 8) & 0xff);
					    writeBuffer[3] = (byte) (sendTimecode & 0xff);
					    
					    if (writeReferenceStream != null)
						{
		                    byte[] tmpBuffer = new byte[4];
		                    System.arraycopy(writeBuffer, 0, tmpBuffer, 0, 4);
							writeReferenceStream.write(tmpBuffer, 0, tmpBuffer.length, true);
						}
			            else
	                    	playQueue.write(writeBuffer,0,4);
						bytes = 4;
				    }
	                }
	
	                // Each chunk carries at most sendChunkSize bytes, cut to what remains of the
	                // message.
	                int readBytes = sendChunkSize;
	                if (readBytes > (totalSize - (hWrote + dWrote)))
	                	readBytes = totalSize - (hWrote + dWrote);
	
	                // Header bytes are drained before any data bytes, so a chunk can straddle the
	                // end of the header and the start of the data, as in the first chunk of the
	                // example.
	                if (readBytes > 0 && hWrote < hlen)
	                {
	                    int hReadBytes = readBytes;
	                    if (hReadBytes > (hlen - hWrote))
	                        hReadBytes = hlen - hWrote;
	
	                    if (writeReferenceStream != null)
						{
							writeReferenceStream.write(header, hoffset+hWrote, hReadBytes, true);
						}
			            else
	                    	playQueue.write(header, hoffset+hWrote, hReadBytes);
	
	                    hWrote += hReadBytes;
	                    bytes += hReadBytes;
	                    readBytes -= hReadBytes;
	                }
	                    
	                if (readBytes > 0 && dWrote < dlen)
	                {
	                    int dReadBytes = readBytes;
	                    if (dReadBytes > (dlen - dWrote))
	                        dReadBytes = dlen - dWrote;
	
		                if (writeReferenceStream != null)
						{
		                    writeReferenceStream.write(data, doffset+dWrote, dReadBytes, true);
						}
			            else
		                    playQueue.write(data, doffset+dWrote, dReadBytes);
		                
	                    dWrote += dReadBytes;
	                    bytes += dReadBytes;
	                }
	
	            } 
	            while (hWrote + dWrote < totalSize);
	        }
		}
		catch(Exception e)
		{
	      WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 1242 / 207) + e.toString());
	      e.printStackTrace();
		}
	
		return bytes;
	}
	
	/**
	 * Builds a label for log lines from the application, instance and stream names; a fixed
	 * placeholder stands in for the application part when init has not set the app instance.
	 */
	public String getContextStr()
	{
	    String contextStr = "";
	    
	    if (appInstance != null)
	      contextStr += appInstance.getApplication().getName() + "" + appInstance.getName() + "";
	    else
	      contextStr += FileChunk.split(113 + 83, "");

	  	if (mediaStream != null)
	  		contextStr += mediaStream.getName();
	  	
	  	return contextStr;
	}
}
