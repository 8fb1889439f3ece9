/*
 * Parses incoming RTMP chunk-stream bytes for a connection, reassembles the chunks for each chunk
 * stream id into messages, and dispatches the completed messages. Each call prepends bytes left
 * over from the previous call and restores saved partial functions. It then walks the chunk
 * headers, keeping per-id AMFObj state (size, type, src, timecodes, collected bytes) in the
 * connection's reqAMFObjs list. Complete audio, video and data messages feed the media stream,
 * control messages are handled inline, and invoke, data and shared-object messages become
 * RequestFunctions that are processed at once. A trailing incomplete chunk is saved for the next
 * call, and the read buffer is always released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * The new bytes are taken to be the last BytesRead bytes before rbuffer.limit(). reqFunctions
	 * collects the functions built here and keeps only those that are not partial by the end.
	 */
	public static void processNextRequest(INetConnection connection, ByteBuffer rbuffer, int ByteAmount, int BytesRead, List reqFunctions)
	{
		try
		{
			int startPos = 0;
			int pos = 0;
			int bufferLimit = BytesRead;
			byte[] buffer = null;
			// Leftover data is cleared now because it is either consumed in this call or saved
			// again at the end.
			byte[] tmpbuffer = connection.getLeftOverData();
	        connection.clearLeftOverData();
			if (tmpbuffer != null)
			{
				// Example: 5 leftover bytes plus 100 new bytes give bufferLimit 105, with the
				// leftover at indexes 0 to 4 and the new bytes at 5 to 104.
				bufferLimit = BytesRead + tmpbuffer.length;
				buffer = new byte[bufferLimit];
				System.arraycopy(tmpbuffer, 0, buffer, 0, tmpbuffer.length);
				rbuffer.position(rbuffer.limit()-BytesRead);
				rbuffer.get(buffer, tmpbuffer.length, BytesRead);
			}	
			else
			{
				try
				{
					// This uses the backing array in place. The new bytes start at
					// limit-BytesRead, and bufferLimit is shifted by the same amount so that it
					// stays an absolute index. Example: limit 300 and BytesRead 100 give startPos
					// 200 and bufferLimit 300.
					buffer = rbuffer.array();
					startPos = rbuffer.limit()-BytesRead;
					bufferLimit += startPos;
				}
				catch(Exception e)
				{
					// no backing array, the bytes are copied below
				}

				// array() threw, so the new bytes are copied into a fresh array that starts at
				// index 0.
				if (buffer == null)
				{
					buffer = new byte[BytesRead];
					rbuffer.position(rbuffer.limit()-BytesRead);
					rbuffer.get(buffer);
				}
			}
			
			pos = startPos;

			Map processingFunctions = new HashMap();
	
			// Partial functions saved by an earlier call are put back into both
			// processingFunctions, keyed by chunk stream id, and reqFunctions. The connection's
			// copy is cleared so that only functions still partial at the end are stored again.
			Map partialFunctionsMap  = connection.getPartialFunctions();
			Iterator<Integer> pfIter = partialFunctionsMap.keySet().iterator();
			while(pfIter.hasNext())
			{
				Integer i_src = pfIter.next();
				processingFunctions.put(i_src, partialFunctionsMap.get(i_src));
				reqFunctions.add(partialFunctionsMap.get(i_src));
			}
			connection.clearPartialFunctions();
	
			List reqAMFObjs = connection.getReqAMFObjs();
			
			long longTimecode = -1;
			int type = -1;
			int size = 0;
			int src = -1;
	
			MediaStreamMap streams = connection.getStreams();
			
			int curStreamId = -1;
	        IMediaStream stream = null;
	        
	        // rcs is the largest body size of one chunk. A set-chunk-size message changes it
	        // partway through this loop.
	        int rcs = connection.getReceiveChunkSize(); 
	
	        int objId = -1;
	        int lastObjId = -1;
	        AMFObj amfObj = null;
	
	        int headerLength = -1;
	        
	        int headerPos = -1;
	        int objIdSize = -1;
	        
	        boolean bIsByteContainerFull = false;
	        
			// Loop through all the RTMP chunks in the buffer
			boolean bFoundBadHeader = false;
			do
			{
				headerPos = pos;
				headerLength = 1;
				objIdSize = 0;
	            
				// Header length from the chunk format bits
				switch(buffer[pos] & 0xc0)
				{
				// The top two bits of the first byte give the header length, counting the basic
				// header byte: 0 gives 12 bytes, 64 gives 8, 128 gives 4, and 192 gives 1.
				case 192:
					headerLength = 1;
					break;
				case 128:
					headerLength = 4;
					break;
				case 64:
					headerLength = 8;
					break;
				case 0:
					headerLength = 12;
					break;
				default:
					String byteStr = Integer.toHexString(0xff & buffer[pos]);
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf("Ook0ywrppd-", 58 - 45) + byteStr + Base64.lastIndexOf("p>45'0\"m", 119+121) + pos);
					if (!bFoundBadHeader)
					{
						connection.close();
						bFoundBadHeader = true;
					}
					break;
				}
	
				// The low six bits hold the chunk stream id. The values 0 and 1 mean that 1 or 2
				// more id bytes follow; those are read with BufferUtils.byteArrayToInt (flag true)
				// and have 64 added. pos is left on the last id byte so that the pos++ below steps
				// past it.
				objId = buffer[pos]&0x3F;
				if (objId <= 1)
				{
					pos++;
					objIdSize = objId + 1;
					// If the header is cut off, pos is rewound to the start of the header and the
					// loop stops, so the whole chunk is saved as leftover data.
					if (pos + objIdSize > bufferLimit)
					{
						pos = headerPos;
						break;
					}
					objId = BufferUtils.byteArrayToInt(buffer,pos, objIdSize, true) + 64;
					pos += objIdSize - 1;
				}
				
				// Find AMFObj for this rtmp chunk
				if (lastObjId != objId)
				{
					// reqAMFObjs is indexed by chunk stream id and is padded with nulls as it
					// grows. It persists on the connection, so short continuation headers reuse
					// the size, type and src stored earlier for that id.
					amfObj = objId < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(objId) : null;
					if (amfObj == null)
					{
		            	amfObj = new AMFObj(objId, connection.getObjectEncoding());
	            		while(reqAMFObjs.size() <= objId) reqAMFObjs.add(null);
	            		reqAMFObjs.set(objId, amfObj);
					}
					lastObjId = objId;
				}
	    		
				// check bounds
				if (pos + headerLength + objIdSize > bufferLimit)
				{
					pos = headerPos;
					break;
				}
				pos++;
	
				longTimecode = -1;
				if (headerLength >= 4)
				{
					// This reads the 3-byte timestamp field. The value 0xffffff means a 4-byte
					// extended timestamp follows the header. The flag is stored on amfObj, so
					// later 1-byte headers on this id also expect one.
					longTimecode = BufferUtils.byteArrayToInt(buffer, pos, 3, false);
					if (longTimecode == 0xffffff)
						amfObj.setLongTimecode(true);
					else
						amfObj.setLongTimecode(false);
					pos += 3;
				}
	
				if (headerLength >= 8)
				{
					// Only 8- and 12-byte headers carry the 3-byte message length and the 1-byte
					// type id.
					size = BufferUtils.byteArrayToInt(buffer, pos, 3, false);
					pos += 3;
					amfObj.setSize(size);
					
					amfObj.setType(0xff & buffer[pos]);
					pos++;
				}
	
				if (headerLength == 12)
				{
					// Only 12-byte headers carry the 4-byte message stream id, which becomes src.
					amfObj.setSrc(BufferUtils.byteArrayToInt(buffer, pos, 4, true));
					pos += 4;
				}
				
				if (amfObj.isLongTimecode())
				{
					if (pos + 4 >  bufferLimit)
					{
						pos = headerPos;
						break;
					}
					longTimecode = BufferUtils.byteArrayToLong(buffer, pos, 4, false);
					amfObj.setTimecode(longTimecode);
					pos += 4;
				}
	
				src = amfObj.getSrc();
				type = amfObj.getType();
				int chunkSize = rcs;
				
				// if no timecode then its a continued chunk
				if (headerLength >= 4) amfObj.clearByteContainer();;
				
				// The remaining size is the declared size minus the bytes collected so far.
				// Example: with size 300, rcs 128 and 256 bytes collected, this chunk carries 44
				// bytes. A negative value closes the connection and stops the loop on the first
				// bad header; after that the value is treated as 0.
				int chunkRemainingSize = amfObj.getSize() - amfObj.getByteContainerLevel();
				if (chunkRemainingSize < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(43*37, "Uy}:ypr}t`2+9!\u007ff") + chunkRemainingSize);
					if (!bFoundBadHeader)
					{
						connection.close();
						bFoundBadHeader = true;
						break;
					}
					chunkRemainingSize = 0;
				}
	
				if (chunkSize > chunkRemainingSize)
					chunkSize = chunkRemainingSize;
				
				// check bounds
				if (pos + chunkSize > bufferLimit)
				{
					pos = headerPos;
					break;
				}
	
				// A header without a timestamp reuses the stored one. A 4- or 8-byte header
				// without an extended timestamp stores its value for later 1-byte headers to
				// reuse.
				if (longTimecode == -1)
					longTimecode = amfObj.getTimecode();
				else if (headerLength < 12 && !amfObj.isLongTimecode())
					amfObj.setTimecode(longTimecode);
	
				// The absolute timecode changes only on the first chunk of a message. It is set
				// directly for an extended timestamp or a 12-byte header, and incremented by the
				// value as a delta for shorter headers.
				if (amfObj.isByteContainerEmpty())
				{
					long oldTimecode = amfObj.getAbsTimecode();
					String warnText = "";
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(longTimecode);
						warnText = FileChunk.split(718/157, "hjh`");
					}
					else if (headerLength == 12)
					{
						long absLongTimecode = amfObj.getAbsTimecode();
					    // hitop holds the bits above the 24-bit range and lotop the low 24 bits.
					    // Example: absolute 0x1000064 gives hitop 0x1000000 and lotop 100. An
					    // incoming 16777000 then gives t = 0 + 16777000, which places it in the
					    // previous 24-bit window.
					    long hitop = absLongTimecode & ~0xffffffL;
					    long lotop = absLongTimecode & 0xffffffL;
					    
					    // 24 bit timecode wrapped around shortly before the absolute timecode
					    if (hitop > 0 && lotop <= 250 && longTimecode >= 16776966L)
					    {
					    	long t = (hitop-0x1000000L)+longTimecode;
					    	amfObj.setAbsTimecodeLong(t);
					    	warnText = Base64.lastIndexOf("s`oul", 993/241);
					    	WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.split(399/104, "Qatsb{}Zycnk|cUsgu/6cqt\u007fxsy{?b`ahpwgdc3*dzkb5")+hitop+FileChunk.split(31 * 33, "\u007fsimqp?")+lotop+FileChunk.split(418/134, "#j`q=")+longTimecode+FileChunk.split(-49 - -52, "#eal=")+t);
					    }
					    else
					    {
							// Otherwise the 24-bit value is taken as the absolute timecode. On the
							// first message, when the old absolute timecode is 0, it also becomes
							// the stored timecode.
							amfObj.setAbsTimecodeShort(longTimecode);
							if (oldTimecode == 0)
							{
								amfObj.setTimecode(longTimecode);
							}
							warnText = Base64.lastIndexOf("2*,61", 59 * 51);
					    }
					}
					else
					{
						amfObj.incAbsTimecode(longTimecode);
						warnText = FileChunk.split(-30 - -45, "f~r");
					}
				}
				
				List chunks = null;
				AMFObjChunk amfObjChunk = null;
	
				// The chunk body is appended and the collected level is raised. The message is
				// complete once the level reaches the declared size.
				amfObj.addChunk(buffer, pos, chunkSize);
				amfObj.incByteContainerLevel(chunkSize);
				
				bIsByteContainerFull = amfObj.isByteContainerFull();
				
				if (bIsByteContainerFull)
				{
					// The chunks are fetched before clearing, and the first chunk holds the start
					// of the message body, which the control messages below read. The
					// long-timecode flag is reset so that the next message's header sets it again.
					chunks = (List)amfObj.getChunks();
					if (chunks.size() > 0) amfObjChunk = (AMFObjChunk)chunks.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
				if (bIsByteContainerFull)
				{
					// audio (8), video (9) and data (18, 15) messages go to the media stream
					if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
					{
						// The stream is looked up only when src differs from the last one handled
						// in this call. A target stream set on the NetConnection takes the place
						// of the lookup in the stream map.
						if (src != curStreamId)
						{
							IMediaStream mediaStream = ((NetConnection) connection).getTargetStream();
							if (mediaStream != null)
								stream = mediaStream;
							else
								stream = streams.getStream(connection, src);
						}
						
						if (stream != null)
						{
							curStreamId = src;
							size = amfObj.getSize();
							if (type == 8)
							{
								stream.setAudioSize(size);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								for(AMFObjChunk audioChunk : (List<AMFObjChunk>)chunks)
								{
									stream.addAudioData(audioChunk.buffer, audioChunk.offset, audioChunk.len);
									((NetConnection)connection).incrementMediaInBytes(audioChunk.len);
								}
							}
							else if (type == 9)
							{
								stream.setVideoSize(size);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								for(AMFObjChunk videoChunk : (List<AMFObjChunk>)chunks)
								{
									stream.addVideoData(videoChunk.buffer, videoChunk.offset, videoChunk.len);
									((NetConnection)connection).incrementMediaInBytes(videoChunk.len);
								}
							}
							else if (type == 18	|| type == 15)
							{
								// Types 18 and 15 also reach the function branch below, so the
								// same message is both fed to the stream and processed as a
								// function.
								stream.setDataType(type);
								stream.setDataSize(size);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								for(AMFObjChunk dataChunk : (List<AMFObjChunk>)chunks)
								{
									stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									((NetConnection)connection).incrementMediaInBytes(dataChunk.len);
								}
							}
						}
						else
						{
							// Resetting the id forces a fresh lookup for the next media message.
							curStreamId = -1;
						}
					}
				
					if (type == 8 || type == 9)
					{
						// already handed to the media stream
					}
					// bytes read
					else if (type == 3)
					{
						if (amfObjChunk != null)
							BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
					}
					// ping/pong/clear
					else if (type == 4)
					{
						// A user control message starts with a 2-byte event type, followed by the
						// event data.
						int eventType = 0;
						if (amfObjChunk != null)
							eventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
						if (eventType == 0x03)
						{
							// Buffer length event: stream id and buffer length, passed on as a function call
							int streamID = 0;
							if (amfObjChunk != null)
								streamID = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
							
							int cursor = 0;
							if (amfObjChunk != null)
								cursor = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
							
							// The list holds a method name, a transaction id of 0.0, a null, and
							// the buffer length. It is serialized and run through processFunctions
							// as a type 20 invoke on the stream id, so it is handled like a call
							// from the client.
							AMFDataList amfData = new AMFDataList();
							amfData.add(new AMFDataItem(Base64.lastIndexOf("w`rE}oln~Ygbu", 95+37)));
							amfData.add(new AMFDataItem(0.0));
							amfData.add(new AMFDataItem());
							amfData.add(new AMFDataItem((double) cursor));
			
							byte[] ping = amfData.serialize();
							
							RequestFunction newRequestFunction = new RequestFunction();
							newRequestFunction.setSize(ping.length);
							newRequestFunction.setSrc(streamID);
							newRequestFunction.setType(20);
							newRequestFunction.setTimecode(amfObj.getAbsTimecode());
							newRequestFunction.setWmsNumber(objId);
							
							newRequestFunction.addData(ping, 0, ping.length);
							
							List reqFunctionsTmp = new ArrayList();
							reqFunctionsTmp.add(newRequestFunction);
							NetConnectionProcessFunctions.processFunctions(connection, reqFunctionsTmp);
						}
						else if (eventType == 0x06)
						{
							// Ping request: answered with a ping response carrying the same value
							int icents = 0;
							if (amfObjChunk != null)
								icents = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
							
							// The reply is a 12-byte header for chunk stream 2, with a zero
							// timestamp, length 6, type 4 and stream id 0. The body is event 7
							// followed by the 4-byte value, most significant byte first.
							byte[] pingBack = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte) (0xff & (icents >> 24)), (byte) (0xff & (icents >> 16)), (byte) (0xff & (icents >> 8)), (byte) (0xff & (icents)) };
							ResponseFunction resp = new ResponseFunction(connection);
							resp.addBytes(pingBack); 
							connection.getRespFunctions().add(resp);
						}
						else if (eventType == 0x07)
						{
							// Ping response to a ping sent from this side
							int ping = 0;
							if (amfObjChunk != null)
								ping = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
							// The echoed value is passed to the connection as a successful result
							// for that ping id.
							connection.handlePingResult(ping, true);							
						}
					}      
					else if (type == 1)
					{
						// new receive chunk size
						int newRcs = rcs;
						if (amfObjChunk != null)
							newRcs = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						if (newRcs <= 0)
						{
							WMSLoggerFactory.getLogger(RequestProcessData.class).error("Invalid receive chunk size: " + newRcs);
							if (!bFoundBadHeader)
							{
								connection.close();
								bFoundBadHeader = true;
							}
							break;
						}
						rcs = newRcs;
						connection.setReceiveChunkSize(rcs);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.split(12-15, ".;+RdafmscD`|d`_dtj*1") + rcs);
					}
					// data, shared object and invoke messages
					else if (type == 20
							|| type == 17
							|| type == 18
							|| type == 15
							|| type == 19
							|| type == 16)
					{
						RequestFunction newRequestFunction = (RequestFunction)processingFunctions.get(new Integer(objId));
						// A size of 0 or less closes the connection and stops the loop on the
						// first bad header. After that, parsing continues, but a function with
						// that size is not added to reqFunctions.
						if (amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf("^`th(zcqii.ie\u007fqg}zx70w\u007fo_rpqebvjkk/=(}s{i7", 380/91) + type + FileChunk.split(500/102, "$vo}m3") + amfObj.getSize());
							if (!bFoundBadHeader)
							{
								connection.close();
								bFoundBadHeader = true;
								break;
							}
						}
	
						// bCreateNewFunction always ends up true, so every complete message gets a
						// fresh RequestFunction, which replaces any entry stored for this id.
						boolean bCreateNewFunction = newRequestFunction == null;
						if (!bCreateNewFunction)
							bCreateNewFunction = true;
						if (bCreateNewFunction)
						{
					    	newRequestFunction = new RequestFunction();   			  
							newRequestFunction.setSize(amfObj.getSize());
		                    newRequestFunction.setSrc(amfObj.getSrc());
							newRequestFunction.setType(type);
							newRequestFunction.setTimecode(amfObj.getAbsTimecode());
							// use the same id to track the stream
							newRequestFunction.setWmsNumber(objId);
							processingFunctions.put(new Integer(objId),newRequestFunction);
							if (amfObj.getSize() > 0)
								reqFunctions.add(newRequestFunction);
						}
	
						if (newRequestFunction != null)
						{
							// bIsByteContainerFull is always true in this branch, so the function
							// is processed at once and then dropped from both reqFunctions and
							// processingFunctions.
							for(AMFObjChunk reqFunctionChunk : (List<AMFObjChunk>)chunks)
								newRequestFunction.addData(reqFunctionChunk.buffer, reqFunctionChunk.offset, reqFunctionChunk.len);
	
							if (bIsByteContainerFull)
							{
								List reqFunctionsTmp = new ArrayList();
								reqFunctionsTmp.add(newRequestFunction);
								NetConnectionProcessFunctions.processFunctions(connection, reqFunctionsTmp);
								reqFunctions.remove(newRequestFunction);
								processingFunctions.remove(new Integer(objId));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.split(96+124, "\u001a(0<4(--d(/4; $,"));
						}
					}
				}
	
				// This moves past the chunk body to the next basic header.
				pos += chunkSize; 
			}
			while(pos < bufferLimit);
	
			// Keep remaining data for the next call
			if (pos < bufferLimit)
			{
				// pos is below bufferLimit only after a break. It then points at the start of the
				// chunk that could not be parsed whole, so the next call re-reads that chunk from
				// its header.
				connection.setLeftOverData(buffer, pos, bufferLimit-pos);
			}
	
			// Functions that still report isPartial move from reqFunctions to the connection,
			// keyed by chunk stream id, and are restored at the start of the next call.
			Iterator<RequestFunction> i = reqFunctions.iterator();
			while(i.hasNext())
			{
				RequestFunction request = i.next();
				if (request.isPartial())
				{
					connection.addPartialFunction(new Integer(request.getWmsNumber()), request);
					i.remove();
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and printed but not rethrown, so the caller gets no failure
			// signal.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf("cfzurkjT~diLzqtgpp?&bz{ey6-", -63 - 46) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// The read buffer is released on every path, including after an exception.
			rbuffer.release();
		}
	}
}
