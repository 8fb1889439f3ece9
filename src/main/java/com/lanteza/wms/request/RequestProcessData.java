/*
 * Parses incoming bytes for one client as a stream of chunked messages: each chunk has a 1-byte
 * basic header with a format and a chunk stream id, an optional message header, an optional 4-byte
 * extended timecode and up to the receive chunk size of payload. processNextRequest joins bytes
 * left over from the previous read with the new buffer, walks it chunk by chunk, and collects
 * payload per chunk stream id in AMFObj objects kept on the client. When a message is complete, it
 * is handed to the matching media stream, applied as a control message (chunk size, user control)
 * or turned into a RequestFunction added to the caller's list. Unfinished chunks and functions are
 * stored back on the client so the next call resumes where this one stopped, and dropClient closes
 * the connection on malformed input or too much pending data.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	/**
	 * Tolerance, in timecode units, around the 24-bit wrap point 0xFFFFFF; it is used to detect a
	 * full-header timecode that belongs to the previous 24-bit epoch.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * One region to parse. myData holds the bytes, index is the first offset to read, and
	 * myDataLen is the exclusive end offset, which is not a length when the region points into the
	 * caller's buffer.
	 */
	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Closes the client's session, ignoring any exception from close, and removes the client from
	 * the vhost by id. It does nothing when either argument is null, and callers keep running
	 * their parse loop after it returns.
	 */
	private static void dropClient(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 29 * 25));

		if (vhost != null && client != null) {
			IoSession ioSession = client.getIoSession();
			if (ioSession != null) {
				try {
					ioSession.close();
				} catch (Exception e) {
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Consumes bytesRead bytes starting at index in byteBuffer's backing array. functions is both
	 * input and output: partial functions stored on the client are added to it first, new
	 * functions are appended, and any still partial at the end are moved back to the client.
	 * Exceptions are logged and swallowed.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int index, int bytesRead, List functions) {
		boolean isError = false;

		try {
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			// Leftover state is read and cleared first, so only what this call saves at the end
			// reaches the next call.
			client.clearLeftOverData();

			byteBuffer.position(0);

			byte[] data = byteBuffer.array();
			ContentChunk[] contentChunks;

			if (leftOverData != null) {
				// A missing count of 0 means the previous call stopped inside a header, so the
				// needed size is unknown. When more bytes are missing than arrived, nothing can
				// complete yet. In both cases the leftover and all new bytes are merged into one
				// fresh array and parsed from its start.
				if (leftOverMissing <= 0 || leftOverMissing > bytesRead) {
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length + bytesRead;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(data, index, contentChunks[0].myData, leftOverData.length, bytesRead);
				} else {
					// Otherwise the first region is the leftover plus exactly the missing bytes,
					// which completes the cut-off chunk, and a second region covers the rest of
					// the caller's buffer in place. Example: 10 leftover bytes, 50 missing and 200
					// read at index 0 give a 60-byte region and a second region from offset 50 to
					// 200. With exactly 200 missing, only the first region exists.
					contentChunks = new ContentChunk[(leftOverMissing < bytesRead) ? 2 : 1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing + leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(data, index, contentChunks[0].myData, leftOverData.length, leftOverMissing);
					if (contentChunks.length > 1) {
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = index + bytesRead;
						contentChunks[1].myData = data;
						contentChunks[1].index = index + leftOverMissing;
					}
				}
			} else {
				// With no leftover, the caller's buffer is parsed directly from index to index +
				// bytesRead, without copying.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = index + bytesRead;
				contentChunks[0].myData = data;
				contentChunks[0].index = index;
			}

			// Maps a chunk stream id to the RequestFunction being filled for it. It is seeded with
			// functions left partial by the previous call, which are also put back into the output
			// list.
			Map functionByNumbers = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			Iterator iterator = partialFunctions.keySet().iterator();
			while (iterator.hasNext()) {
				Integer wowzaNumber = (Integer) iterator.next();
				functionByNumbers.put(wowzaNumber, partialFunctions.get(wowzaNumber));
				functions.add(partialFunctions.get(wowzaNumber));
			}
			client.clearPartialFunctions();

			// Per-client list indexed by chunk stream id. Each AMFObj keeps the last header values
			// and the payload assembled so far, so chunks with shorter headers can reuse those
			// values across calls.
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			int receiveChunkSize = client.getReceiveChunkSize();

			// stream and streamSrc cache the last media stream looked up, so consecutive media
			// messages for the same source id skip the lookup.
			IMediaStream stream = null;
			int streamSrc = -1;

			AMFObj amfObj = null;
			int wmsNumber = -1;
			int lastWmsNumber = -1;
			long timecode = -1;

			int acceptIndex = 0;
			while (acceptIndex < contentChunks.length) {
				index = contentChunks[acceptIndex].index;
				byte[] content = contentChunks[acceptIndex].myData;
				int contentLen = contentChunks[acceptIndex].myDataLen;

				// bytes still missing from a chunk that did not fit into this buffer
				int missingBytes;
				// Each pass parses one chunk. When the header or payload is not fully present,
				// index is reset to currentIndex and the loop breaks, so the unparsed tail is
				// saved as leftover below.
				do {
					int currentIndex = index;
					missingBytes = 0;
					int headerSize = 1;
					// The top two bits of the first byte set the header size, that byte included.
					// 12 is 1 + 3 timecode + 3 size + 1 type + 4 source, 8 drops the source, 4
					// keeps only the timecode, and 1 reuses everything from the previous chunk on
					// this id. Example: 0x43 gives an 8-byte header on id 3.
					switch (content[index] & 0xC0) {
					case 0x00:
						headerSize = 12;
						break;
					case 0x40:
						headerSize = 8;
						break;
					case 0x80:
						headerSize = 4;
						break;
					case 0xC0:
						headerSize = 1;
						break;
					default:
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.split(102 + 91, "");
							String hex = "";
							if (currentIndex >= 0) {
								int len = 128;
								if (len > contentLen - currentIndex)
									len = contentLen - currentIndex;
								if (len > 0)
									hex = BufferUtils.encodeHexString(content, currentIndex, len);
							}
							isError = true;
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 68 + 22) + client.getClientId() + "" + flashVer + FileChunk.split(23 * 7, "") + (content[index] & 0xC0) + FileChunk.split(663 / 159, "") + hex);
							dropClient(vhost, client);
						}
					}

					int wmsNumberSize = 0;
					// The low six bits are the chunk stream id. A value of 0 or 1 means one or two
					// more id bytes follow, and the id is 64 plus their value. index is left on
					// the last id byte, so the increment before the message header steps past it.
					// wmsNumberSize stays 0 for one-byte ids.
					wmsNumber = content[index] & 0x3F;
					if (wmsNumber <= 1) {
						index++;
						wmsNumberSize = 1 + wmsNumber;
						if (index + wmsNumberSize > contentLen) {
							index = currentIndex;
							break;
						}
						wmsNumber = 64 + BufferUtils.byteArrayToInt(content, index, wmsNumberSize, true);
						index += wmsNumberSize - 1;
					}

					if (lastWmsNumber != wmsNumber) {
						// The AMFObj for a new id is created on first use, and the list is padded
						// with nulls so the object can be stored at its id.
						amfObj = (wmsNumber < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(wmsNumber) : null;
						if (amfObj == null) {
							amfObj = new AMFObj(wmsNumber, client.getObjectEncoding());

							while (reqAMFObjs.size() <= wmsNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNumber, amfObj);
						}
						lastWmsNumber = wmsNumber;
					}

					// Requires the whole header, extra id bytes included, to be present before any
					// field is read.
					if (index + headerSize + wmsNumberSize > contentLen) {
						index = currentIndex;
						break;
					}

					index++;
					timecode = -1;
					if (headerSize >= 4) {
						// A 24-bit timecode of 0xFFFFFF means a 4-byte extended timecode follows
						// the header. The flag stays on the AMFObj, so later chunks of the same
						// message also read it.
						timecode = BufferUtils.byteArrayToInt(content, index, 3, false);
						amfObj.setLongTimecode(timecode == 0xFFFFFF);
						index += 3;
					}

					if (headerSize >= 8) {
						// Message length and type are present only in 8- and 12-byte headers. 4-
						// and 1-byte headers keep the values already stored on amfObj.
						int size = BufferUtils.byteArrayToInt(content, index, 3, false);
						index += 3;
						amfObj.setSize(size);
						int type = 0xFF & content[index];
						index++;
						amfObj.setType(type);
					}

					if (headerSize == 12) {
						// The source id is read only from 12-byte headers; for audio, video and
						// data messages it selects the media stream.
						int src = BufferUtils.byteArrayToInt(content, index, 4, true);
						index += 4;
						amfObj.setSrc(src);
					}

					if (amfObj.isLongTimecode()) {
						if (index + 4 > contentLen) {
							index = currentIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(content, index, 4, false);
						index += 4;
					}

					int src = amfObj.getSrc();
					int type = amfObj.getType();
					int chunkSize = receiveChunkSize;
					// Any header carrying a timecode starts a new message on this id, so bytes
					// assembled for an unfinished earlier message are discarded.
					if (headerSize >= 4)
						amfObj.clearByteContainer();

					// dataLeft is how many payload bytes the message still needs. A negative value
					// means more was assembled than the declared size. That case is logged with a
					// hex dump of up to 128 bytes, drops the client and is treated as zero.
					int dataLeft = amfObj.getSize() - amfObj.getByteContainerLevel();

					if (dataLeft < 0) {
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.split(476 / 122, "");
						String hex = "";
						if (currentIndex >= 0) {
							int len = 128;
							if (len > contentLen - currentIndex)
								len = contentLen - currentIndex;
							if (len > 0)
								hex = BufferUtils.encodeHexString(content, currentIndex, len);
						}
						isError = true;
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(-44 - -25, "") + client.getClientId() + "" + flashVer + FileChunk.split(-18 - 14, "") + headerSize + "" + amfObj.getByteContainerLevel() + "" + hex);
						dropClient(vhost, client);
						dataLeft = 0;
					}

					// One chunk carries at most the receive chunk size. Example: a 300-byte
					// message with chunk size 128 arrives as chunks of 128, 128 and 44 bytes.
					if (chunkSize > dataLeft)
						chunkSize = dataLeft;

					// When the payload is cut off, missingBytes records how many more bytes are
					// needed, so the next call can complete this chunk without merging its whole
					// buffer.
					if ((index + chunkSize) > contentLen) {
						missingBytes = chunkSize - (contentLen - index);
						index = currentIndex;
						break;
					}

					// A 1-byte header has no timecode field, so the delta stored on amfObj is
					// reused. Timecodes from 4- and 8-byte headers are stored as the new delta.
					// Full-header and extended values are absolute and are not stored here.
					if (timecode == -1) {
						timecode = amfObj.getTimecode();
					} else {
						if (headerSize < 12 && !amfObj.isLongTimecode()) {
							amfObj.setTimecode(timecode);
						}
					}

					// The absolute timecode is set only on a message's first chunk, when nothing
					// is assembled yet. Extended values set it directly, full headers set its low
					// 24 bits, and other headers add the delta.
					if (amfObj.isByteContainerEmpty()) {
						long absTimecode = amfObj.getAbsTimecode();

						if (amfObj.isLongTimecode()) {
							amfObj.setAbsTimecodeLong(timecode);
							Base64.lastIndexOf("", 102 - 40);
						} else if (headerSize == 12) {
							absTimecode = amfObj.getAbsTimecode();
							long topAbsTimecode = (absTimecode & 0xFFFFFFFFFF000000L);
							long lowAbsTimecode = (absTimecode & 0x0000000000FFFFFFL);
							// Handles a full-header timecode just below 0xFFFFFF that arrives
							// while the absolute timecode has just crossed a 24-bit boundary: it
							// is placed in the previous epoch. Example: absolute 0x01000010 (top
							// 0x01000000, low 16) and timecode 0xFFFFF0 give 0x01000000 -
							// 0x01000000 + 0xFFFFF0 = 0xFFFFF0.
							if (topAbsTimecode > 0 && lowAbsTimecode <= TIMEROLLOVERSLOP && timecode > (0xFFFFFF - TIMEROLLOVERSLOP)) {
								long rolledTimecode = topAbsTimecode - 0x01000000 + timecode;
								amfObj.setAbsTimecodeLong(rolledTimecode);
								FileChunk.split(9 - -40, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.split(34 + 118, "") + topAbsTimecode + Base64.lastIndexOf("", 281 / 51) + lowAbsTimecode + Base64.lastIndexOf("", 33 * 13) + timecode + FileChunk.split(116 + 39, "") + rolledTimecode);
							} else {
								amfObj.setAbsTimecodeShort(timecode);
								// While the absolute timecode is still 0, the full-header value is
								// also stored as the delta, so following 1-byte headers have one
								// to reuse.
								if (absTimecode == 0)
									amfObj.setTimecode(timecode);
								Base64.lastIndexOf("", 59 - 6);
							}
						} else {
							amfObj.incAbsTimecode(timecode);
							Base64.lastIndexOf("", 8 + 36);
						}
					}

					List restoreChunks = null;
					// The client-wide counter numbers every chunk parsed. Each AMFObj records the
					// counter of its last chunk, and the lag check below reads it.
					long reqChunkCounter = client.incAndGetLastReqChunkCounter();

					AMFObjChunk amfObjChunk = null;

					amfObj.addChunk(content, index, chunkSize);
					amfObj.incByteContainerLevel(chunkSize);
					amfObj.setChunkCounter(reqChunkCounter);

					// Once the declared size is reached, the chunk list is taken for delivery. The
					// first chunk is kept for control messages that read fields from its start,
					// and the container and extended-timecode flag are reset for the next message
					// on this id.
					boolean isMessageComplete = amfObj.isByteContainerFull();
					if (isMessageComplete) {
						restoreChunks = amfObj.getChunks();
						if (restoreChunks.size() > 0)
							amfObjChunk = (AMFObjChunk) restoreChunks.get(0);
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// On every 100th chunk, unfinished messages are totalled. Ids above 63 whose
					// last chunk is not the current one add their assembled bytes to lagPending.
					// If that exceeds a positive maximum pending read size, the client is dropped.
					if ((reqChunkCounter % 100) == 0) {
						long totalPending = 0;
						long lagPending = 0;
						long maxLag = 0;
						Iterator it = reqAMFObjs.iterator();
						while (it.hasNext()) {
							AMFObj clientObj = (AMFObj) it.next();
							if (clientObj == null)
								continue;
							long containerLevel = clientObj.getByteContainerLevel();
							if (containerLevel <= 0)
								continue;
							totalPending += containerLevel;
							if (clientObj.getChunkCounter() == reqChunkCounter || clientObj.getId() <= 63)
								continue;
							long lag = reqChunkCounter - clientObj.getChunkCounter();
							if (lag > maxLag)
								maxLag = lag;
							lagPending += containerLevel;
						}

						long maxLongReadBytes = client.getMaximumPendingReadBytes();
						if (maxLongReadBytes > 0 && lagPending > maxLongReadBytes) {
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.split(974 / 237, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(101 - 13, "") + client.getClientId() + "" + flashVer + FileChunk.split(-65 - -49, "") + type + FileChunk.split(7 + 106, "") + amfObj.getSize() + Base64.lastIndexOf("", 15 * 49) + lagPending + "" + maxLongReadBytes);
							dropClient(vhost, client);
						}
					}

					if (isMessageComplete) {
						// audio (8), video (9) and data (18, 15) messages go to the media stream
						if (((type == 8) || (type == 9) || (type == 18) || (type == 15))) {
							// Only messages with a positive source id reach a stream. A stream
							// owned by another client is ignored, and streamSrc is reset so the
							// next message looks the stream up again.
							if (src > 0) {
								if (src != streamSrc)
									stream = streams.getStream(client, src);

								if (stream != null) {
									IClient mediaStreamClient = stream.getClient();
									if (mediaStreamClient != null && (mediaStreamClient.getClientId() != client.getClientId())) {
										stream = null;
									}

								}

								if (stream != null) {
									streamSrc = src;
									int size = amfObj.getSize();
									if (type == 8) {
										stream.setAudioSize(size);
										stream.setAudioTC(amfObj.getAbsTimecode());

										stream.setHeaderSize(headerSize);
										stream.startAudioPacket();

										Iterator it = restoreChunks.iterator();
										while (it.hasNext()) {
											AMFObjChunk aobj = (AMFObjChunk) it.next();
											stream.addAudioData(aobj.buffer, aobj.offset, aobj.len);
										}

									} else if (type == 9) {
										stream.setVideoSize(size);
										stream.setVideoTC(amfObj.getAbsTimecode());

										stream.setHeaderSize(headerSize);
										stream.startVideoPacket();

										Iterator it = restoreChunks.iterator();
										while (it.hasNext()) {
											AMFObjChunk aobj = (AMFObjChunk) it.next();
											stream.addVideoData(aobj.buffer, aobj.offset, aobj.len);
										}

									} else if (type == 18 || type == 15) {
										stream.setDataType(type);
										stream.setDataSize(size);
										stream.setDataTC(amfObj.getAbsTimecode());

										stream.setHeaderSize(headerSize);
										stream.startDataPacket();

										Iterator it = restoreChunks.iterator();
										while (it.hasNext()) {
											AMFObjChunk aobj = (AMFObjChunk) it.next();
											stream.addDataData(aobj.buffer, aobj.offset, aobj.len);
										}
									}

									// Inbound byte counts add the header size and one byte per
									// whole chunk-size step of payload. Example: 1000 bytes with
									// chunk size 128 and a 12-byte header count 1000 + 12 + 7 =
									// 1019.
									int chunkCount = size / receiveChunkSize;
									size += headerSize;
									size += chunkCount;

									client.incrementMediaInBytes(size);
									stream.incrementMediaInBytes(size);

								} else {
									streamSrc = -1;
								}
							}
						}

						if (type == 9 || type == 8) {
							// audio and video were handled above
						} else if (type == 1) {
							// Sets a new receive chunk size from the start of the message, and
							// non-positive values keep the current one. The local value changes at
							// once, so later chunks in this same buffer use the new size, and the
							// copy on the client serves the next call.
							if (amfObjChunk != null) {
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						} else if (type == 3) {
							int ackSize = 0;
							if (amfObjChunk != null)
								ackSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						} else if (type == 4) {
							// The first two bytes give the event. Event 3 carries a stream id and
							// a buffer time as 4-byte fields at offsets 2 and 6.
							int command = 0;
							if (amfObjChunk != null)
								command = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
							if (command == 3) {
								int streamId = 0;
								int bufferTime = 0;
								if (amfObjChunk != null) {
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									bufferTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}

								// Stream 0 sets the client's buffer time. Any other stream gets a
								// generated type 20 function holding a name, 0, null and the
								// buffer time, addressed to that stream id and added to the output
								// list.
								if (streamId == 0) {
									client.setBufferTime(bufferTime);
								} else {
									AMFDataList dataList = new AMFDataList();
									dataList.add(new AMFDataItem(Base64.lastIndexOf("", 22 + 109)));
									dataList.add(new AMFDataItem(0.0)); /* ID */
									dataList.add(new AMFDataItem()); /* NULL */
									dataList.add(new AMFDataItem((double) bufferTime)); /* BUFF */

									byte[] dataBuffer = dataList.serialize();

									RequestFunction function = new RequestFunction();
									function.setSize(dataBuffer.length);
									function.setSrc(streamId);
									function.setType(20);
									function.setTimecode(amfObj.getAbsTimecode());
									function.setWmsNumber(wmsNumber);
									function.addData(dataBuffer, 0, dataBuffer.length);
									functions.add(function);
								}
							} else if (command == 6) {
								int pingNumber = 0;
								if (amfObjChunk != null)
									pingNumber = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								byte[] dataBuffer = new byte[0];
								// Event 6 queues a response function with no payload bytes on the
								// client.
								ResponseFunction function = new ResponseFunction(client);
								function.addBytes(dataBuffer);
								client.getRespFunctions().add(function);
							} else if (command == 7) {
								int pingNumber = 0;
								if (amfObjChunk != null)
									pingNumber = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// Event 7 passes the number read at offset 2 to the client's ping
								// handling, marked as a success.
								client.handlePingResult(pingNumber, true);
							}
						} else if ((type == 20) || (type == 17) || (type == 18) || (type == 15) || (type == 19) || (type == 16)) {
							// Data messages (18 and 15) reach this branch as well as the stream
							// branch above. A message with no payload is logged with a hex dump of
							// its first chunk and drops the client.
							RequestFunction function = (RequestFunction) functionByNumbers.get(new Integer(wmsNumber));

							if (amfObj.getSize() <= 0) {
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = FileChunk.split(391 / 118, "");
								String hex = "";
								int len = 0;
								if (currentIndex >= 0 && amfObjChunk != null) {
									hex = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								}
								isError = true;
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 27 * 41) + client.getClientId() + "" + flashVer + Base64.lastIndexOf("", 13 * 23) + type + Base64.lastIndexOf("", -15 - 4) + amfObj.getSize() + "" + hex);
								dropClient(vhost, client);
							}

							boolean isNewFunction = (function == null) ? true : false;
							if (!isNewFunction)
								isNewFunction = true;
							// The new function copies size, source, type, absolute timecode, id
							// and header size from amfObj. It joins the output list only when its
							// size is positive, and the map entry lets its payload be added below.
							if (isNewFunction) {
								function = new RequestFunction();
								function.setSize(amfObj.getSize());
								function.setSrc(amfObj.getSrc());
								function.setType(type);
								function.setTimecode(amfObj.getAbsTimecode());
								function.setWmsNumber(wmsNumber);
								function.setHeaderSize(headerSize);

								functionByNumbers.put(new Integer(wmsNumber), function);

								if (amfObj.getSize() > 0)
									functions.add(function);
							}

							// All assembled chunks are appended to the function, then the map
							// entry for this id is removed because the message is complete.
							if (function != null) {
								Iterator chunkIter = restoreChunks.iterator();
								while (chunkIter.hasNext()) {
									AMFObjChunk aobj = (AMFObjChunk) chunkIter.next();
									function.addData(aobj.buffer, aobj.offset, aobj.len);
								}

								if (isMessageComplete)
									functionByNumbers.remove(new Integer(wmsNumber));
							} else {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 5 - 47));
								isError = true;
							}
						}
					}

					// Steps past the payload just consumed. If this reaches contentLen exactly,
					// the region is used up and nothing is saved.
					index += chunkSize;

				} while (index < contentLen);

				// Bytes from the start of the unfinished chunk to the region's end are stored on
				// the client with the missing count, for the next call to complete.
				if (index < contentLen) {
					client.setLeftOverData(content, index, contentLen - index, missingBytes);
				}

				acceptIndex++;
			}

			// Functions still partial after all regions are moved to the client under their id and
			// removed from the output list, so the next call resumes them.
			iterator = functions.iterator();
			while (iterator.hasNext()) {
				RequestFunction function = (RequestFunction) iterator.next();
				if (function.isPartial()) {
					client.addPartialFunction(new Integer(function.getWmsNumber()), function);
					iterator.remove();
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(43 * 23, "") + e.toString());
			e.printStackTrace();
		} finally {
			// The buffer is released even after an exception, so callers must not use it
			// afterwards.
			byteBuffer.release();
		}
	}
}
