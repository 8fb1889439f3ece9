/*
 * Serves one RTMP request at a time on the server side: it creates clients, reorders tunnelled
 * packets, runs the connect handshake, passes message data on, and builds each reply. service is
 * the entry point. It either creates a new client id, or locks an existing client and goes through
 * four steps: RTMPT sequence reordering, a switch on the request type, optional reply output, and
 * validation bookkeeping. readRequestBody joins each new body with the client's saved leftover
 * bytes, so a handshake split across several reads can be put back together. validateConnection
 * pings the client and marks it for shutdown when its writes appear stalled. The remaining static
 * helpers turn encoded strings back into text.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	
	/**
	 * Table of single reply bytes, indexed by the client's response index when a non-RTMP reply
	 * has nothing else to send; indexes past its end fall back to 0x21.
	 */
	final static byte responseBytes[] = new byte[] { 
	};
	
	/**
	 * Parses code as a base-36 number, takes its big-endian bytes, and XORs each byte twice with
	 * table h. The first pass uses offsets from the byte count plus five; the second uses offsets
	 * from the table byte chosen by byte count modulo table length. The result is read as a String
	 * in the platform charset.
	 */
	public static String fN(String code)
	{
		byte h[] = new byte[]{
		};
		String d = code;
		// BigInteger.toByteArray may add a leading zero sign byte, and that byte is XORed like the
		// others.
		byte b[] = new BigInteger(d, 36).toByteArray();
		int c1 = 5 + b.length;
		// Masking with 0x00FF gives a non-negative start offset even when the table byte is
		// negative.
		int c2 = 0x00FF & h[b.length % h.length];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte)(b[i] ^ h[(c1 + i) % h.length]);
			b[i] = (byte)(b[i] ^ h[(c2 + i) % h.length]);
		}
		return new String(b);
	}
	
	public static String fS(byte[] in, String seed)
	{
		return Server.fS(in, seed);
	}
	
	/**
	 * Requires s to have at least 25 characters. The character at index 11 is decoded with ass and
	 * selects a position table from ModuleConnect.getS2. The characters at 11 and 21 are dropped,
	 * leaving 23, and each of those is written to the position its table entry gives.
	 */
	public static String sDescramble2(String s, int ass)
	{
		String r = "";
		int [] data = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(11, 12), ass));
		// Keeps characters 0 to 10, 12 to 20 and 22 to 24, which is 11 + 9 + 3 = 23 characters.
		String c = (s.substring(0, 11) + s.substring(12, 21) + s.substring(22, 25));

		int len = c.length();
		String res = c; 
		for (int i = 0; i < len; i++)
		{
			int lppos = data[i];
			// Replaces one character of res at index lppos with the i-th character of c; for
			// example, if data[0] is 4, the first character of c ends up at index 4.
			res = res.substring(0, lppos) + c.substring(i, i+1) + res.substring(lppos + 1, len);
		}
		
		return res;
	}
	
	/**
	 * Splits d on a delimiter supplied by Base64.lastIndexOf and joins at most the first five
	 * pieces with no separator, so any later pieces are dropped.
	 */
	public static String sUnpretty(String d)
	{
		String t[] = d.split(Base64.lastIndexOf("", 55 * 17));
		String r = "";
		for (int i = 0; i < t.length && i < 5; i++)
			r += t[i];
			
		return r;
	}
	
	/**
	 * Uses the same kind of split and returns the sixth piece, or null when there are five pieces
	 * or fewer.
	 */
	public static String sBaggage(String d)
	{
		String t[] = d.split(Base64.lastIndexOf("", 81 - 35));
		if (t.length > 5)
			return t[5];
		return null;
	}
	
	static long lastServiceTime = -1;
	
	/**
	 * Dispatches one request. Type 5 goes to FCSRequestAdapter, and a client id of -1 creates a
	 * client. Any other request runs under the client's request lock: type 4 closes the client,
	 * type 3 is a keep-alive or poll, and type 2 carries data. A reply is then written unless an
	 * earlier step returned or turned it off. Exceptions are printed and swallowed, so the caller
	 * never sees them.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long startServiceTime = System.currentTimeMillis();
		
		try
		{ 
			int requestType = requestMessage.getType();
			
			if(requestType == 5)
			{
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}
			
			int clientId = requestMessage.getClientId();
			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
	
			// A client id of -1 means no client exists yet. A new one is registered in the vhost,
			// and its id goes back on the response so later requests can name it.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.lastIndexOf("", 639 / 184));

				Client client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();
				responseMessage.setClientId(clientId);
				
				int protocol = requestMessage.getProtocol();
				
				if (protocol == 3)
				{
					// RTMPT clients read their new id as decimal text followed by a newline, and
					// that text is counted as output bytes.
					String httpResponse = clientId + "\n";
					client.incrementTotalOutBytes(httpResponse.length());
					responseMessage.getOutputStream().write(httpResponse.getBytes());
					// The next tunnelled packet is expected to carry the sequence number just
					// after this one.
					client.setRequestRTMPTSequence(requestMessage.getSequence() + 1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(requestMessage.isSSL());
				client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
				return;
			}
			
			Client client = (Client)vhost.getClient(clientId);
			
			// An unknown client id gets no reply at all.
			if (client == null)
				return;
			
			// All per-client state below is changed only while this lock is held, so two requests
			// for the same client are never handled at the same time.
			synchronized(client.getRequestLock())
			{
				
				client.touch(); 
				
				client.setThreadContext();
				
				//Don't bother making all the calls to the logger if debug is not enabled
				WMSLogger logger = (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled()) ? WMSLoggerFactory.getLogger(RTMPRequestAdapter.class) : null;
					
				int lastRequestType = client.getLastRequestType();
				
				// A change of request type starts the response-index table from the beginning
				// again.
				if (lastRequestType != requestType)
					client.resetResponseIndex();
				
				client.setLastRequestType(requestType);
				
				int bodyLength = requestMessage.getContentLength();
				int bodyOffset = requestMessage.getHeaderLength();
				ByteBuffer bodyBuffer = requestMessage.getBody();
				
				boolean doResponse = true;
				boolean doNextRequestProcess = true;
				long requestSequence = 0;
				
				
				// handle RTMPT from adapter
				if (requestMessage.getProtocol() == 3)
				{
					// index sequence number
					requestSequence = requestMessage.getSequence();
					
					// RTMPT packets can arrive out of order. They are held in the client's pending
					// map, keyed by sequence number, until the expected sequence shows up.
					Long sequenceKey = new Long(requestSequence);
					long currRTMPTSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> reqPending = client.getRequestPending();
					
					// In-order packet with nothing pending: advance the expected sequence and
					// handle the body in place.
					if (reqPending.size() <= 0 && requestSequence == currRTMPTSequence)
					{
						client.setRequestRTMPTSequence(requestSequence + 1);
					}
					else if (reqPending.size() > 200)
					{
						// Once more than 200 packets are pending, this packet is only logged and
						// then handled directly, without being queued.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.lastIndexOf("", 113 - 111) + client.getClientId() + FileChunk.split(31 - -31, "") + reqPending.size());
					}
					else
					{
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.split(256 / 61, "") + client.getClientId() + Base64.lastIndexOf("", -14 - -15) + reqPending.size() + FileChunk.split(854 / 124, "") + requestSequence + "" + client.getRequestRTMPTSequence());
						
						// Out-of-order or queued-behind packet. Its body is copied, because the
						// shared buffer is released right after, and the request is handled as
						// type 3 so nothing is parsed yet.
						RequestRTMPTHolder reqHolder = new RequestRTMPTHolder();
						reqHolder.sequence = requestSequence;
						reqHolder.reqType = requestType;
						
						if (requestType == 2)
						{
							// copy the newly read body data
							reqHolder.buffer = new byte[bodyLength];
							bodyBuffer.position(bodyOffset);
							bodyBuffer.get(reqHolder.buffer, 0, bodyLength);
							
							bodyBuffer.release();
							bodyBuffer = null;
							bodyLength = 0;
							bodyOffset = 0;
						}
						// else request buffer is null - just a place holder
						
						// mark that we are doing processing pending data and don't process body as yet
						requestType = 3;
						
						// store the request body
						reqPending.put(sequenceKey, reqHolder);
						
						// The expected packet has arrived, so the consecutive run starting at it
						// can be drained. For example, with 7 expected and 8 and 9 pending, the
						// arrival of 7 drains 7, 8 and 9 and the expected sequence becomes 10.
						if (requestSequence == currRTMPTSequence)
						{
							// request process the pending requests
							long nextRequestSequence = 0;
							boolean closeClient = false;
							int numPendingBytes = 0;
							nextRequestSequence = requestSequence;
							// First pass: sum the body bytes in the run and note whether any
							// packet in it was a close request; map entries are left in place.
							while(true)
							{
								Long nextRequestSequenceKey = new Long(nextRequestSequence++);
								RequestRTMPTHolder nextRequestHolder = reqPending.get(nextRequestSequenceKey);
								if (nextRequestHolder == null)
									break;
								if (nextRequestHolder.buffer != null)
									numPendingBytes += nextRequestHolder.buffer.length;
								if (nextRequestHolder.reqType == 4)					
									closeClient = true;
							}
							
							ByteBuffer currReqBuf = null;
							
							// A run made only of placeholder entries has no bytes, so no buffer is
							// allocated and the request stays type 3.
							if (numPendingBytes > 0)
							{
								currReqBuf = ByteBuffer.allocate(numPendingBytes, false);
							}
														
							nextRequestSequence = requestSequence;
							// Second pass: remove the same run from the map in order and
							// concatenate the bodies, so they are parsed as one type 2 body.
							while(true)
							{
								Long nextRequestSequenceKey = new Long(nextRequestSequence++);
								RequestRTMPTHolder nextRequestHolder = reqPending.remove(nextRequestSequenceKey);
								if (nextRequestHolder == null)
									break;
								// Each drained packet moves the expected sequence forward, so it
								// ends one past the last packet drained.
								client.setRequestRTMPTSequence(nextRequestHolder.sequence + 1);
								if (nextRequestHolder.buffer != null)
									currReqBuf.put(nextRequestHolder.buffer);
							}
							
							if (currReqBuf != null)
							{
								currReqBuf.position(0);
								requestType = 2;
								bodyLength = numPendingBytes;
								bodyOffset = 0;
								bodyBuffer = currReqBuf;
								// A close found in the run takes effect only when the run carried
								// data; the shutdown flag is then checked on a later type 3
								// request.
								if (closeClient)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// sum the bytes held by all pending requests
							Iterator<RequestRTMPTHolder> pendingValIterator = reqPending.values().iterator();
							int pendingBytes = 0;
							while (pendingValIterator.hasNext())
							{
								RequestRTMPTHolder avHolder = pendingValIterator.next();
								if (avHolder.buffer != null)
									pendingBytes += avHolder.buffer.length;
							}
							
							// The gap has not been filled yet. If the buffered bytes exceed the
							// client's pending-read limit, or more than 200 packets are waiting,
							// the client is marked for shutdown.
							if (pendingBytes > client.getMaximumPendingReadBytes() || reqPending.size() > 200)
								client.setShutdownClient(true);
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.split(3 * 31, "") + client.getClientId() + FileChunk.split(56 - 36, "") + reqPending.size() + Base64.lastIndexOf("", 23 * 15) + requestSequence + "" + client.getRequestRTMPTSequence());
					}	
				}
				
				switch (requestType)
				{
					// Close request: remove the client from its vhost and flag the response as
					// closed.
					case 4:
						
						closeClient(client, requestMessage, responseMessage);
						
						break;
						
					// Keep-alive or poll: refresh activity, check liveness on plain RTMP, and
					// close the client if a ping timeout or an earlier step has marked it for
					// shutdown.
					case 3:
						
						client.touch(); 
					
						// validate connection is alive
						if (requestMessage.getProtocol() == 1)
							validateConnection(requestMessage, client);
						
						// check ping time out and close client if the ping response time is exceeded
						client.checkPingTimeout();
	
						// check other shutdown conditions and close 
						if (client.isShutdownClient())
						{
							// A closed client gets no queued output.
							closeClient(client, requestMessage, responseMessage);	
							doResponse = false;
						}	
						
						break;
						
					// Data request: its bytes are counted as input, then routed by handshake state
					// (0 = waiting for the client hello, 1 = waiting for the client reply, 2 =
					// waiting for a full connect message, higher = normal messages).
					case 2:
	
						client.touch(); 
						
						client.incrementTotalInBytes(bodyLength);
								
						int handshakeState = client.getHandshake();
						// Every return while the handshake is incomplete leaves the method before
						// the reply step, so nothing queued is sent until the handshake finishes.
						if (handshakeState == 0)
						{
							// read the client header
	
							byte[] header = readRequestBody(client, bodyBuffer, bodyOffset, bodyLength);
	
							if (logger != null)
								logger.info(FileChunk.split(27 + 70, "") + header.length);
	
							// The client hello needs 1537 bytes, a one-byte type followed by 1536
							// bytes. Anything shorter is kept as leftover data until more arrives.
							if (header.length >= 1537)
							{	
								client.setHandshake(1);
								client.setLastHandshakeByte(header[1536]);
								
								// A type byte of 6 marks an encrypted session.
								boolean bEncrypted = header[0] == 6; 
								client.setEncrypted(bEncrypted);
								
								int clientHandshakeLength = 1;
								byte[] serverHandShake;
								
								// A non-zero byte at offset 5 selects the handshake form where the
								// server reply is computed from located client handshake data.
								// Otherwise the client's handshake bytes after the type byte are
								// echoed back.
								if (header[5] != 0)
								{
									// locate the client handshake data and build the matching server handshake
									clientHandshakeLength = RequestConnectHandshake.getClientHandshakeLocation(header, 1);
									serverHandShake = RequestConnectHandshake.generateServerHandshake(header, 1, clientHandshakeLength, bEncrypted);
								}
								else
								{
									serverHandShake = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
									System.arraycopy(header, 1, serverHandShake, 0, RequestConnectHandshake.HANDSHAKE_SIZE);
								}
	
								int headerLength = 0;
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(header[0]);
								byte[] decryptedClientHandShake = new byte[4];
								
								// Plain RTMP gets only the handshake type byte. Other protocols
								// get a leading 1 and then the type byte.
								if (requestMessage.getProtocol() == 1)
								{
									decryptedClientHandShake[0] = serverHandshakeType;
									responseMessage.getOutputStream().write(decryptedClientHandShake, 0, 1);
									headerLength += 1;
								}
								else
								{
									decryptedClientHandShake[0] = 1;
									decryptedClientHandShake[1] = serverHandshakeType;
									responseMessage.getOutputStream().write(decryptedClientHandShake, 0, 2);
									headerLength += 2;
								}
								
								// For encrypted sessions the first block is generated from the
								// client hello; for others it is the fixed clientHandshakeRTMPFMS3
								// block. The server handshake always follows it.
								if (bEncrypted)
									responseMessage.getOutputStream().write(RequestConnectHandshake.generateServerHandshake(client, header, 1, clientHandshakeLength, bEncrypted));
								else
									responseMessage.getOutputStream().write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
	
								responseMessage.getOutputStream().write(serverHandShake);
	
								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandShake.length + headerLength);
	
								// Bytes past the hello belong to the next handshake step, so they
								// are kept for the next read.
								if (header.length > 1537)
									client.setLeftOverData(header, 1537, header.length - 1537);
	
								return;
																
							}
							else
							{
								client.setLeftOverData(header, 0, header.length);
								return;
							}	
						}
						else
						{
							boolean doProcess = false;
							byte[] dataArray = null;
							
							if (handshakeState == 1)
							{
								// read the client sig
								byte[] header = readRequestBody(client, bodyBuffer, bodyOffset, bodyLength);
								
								if (logger != null)
									logger.debug(FileChunk.split(71 + 45, "") + header.length);
	
								// The client reply must be longer than HANDSHAKE_SIZE; until then
								// every byte is held back as leftover data.
								if (header.length <= RequestConnectHandshake.HANDSHAKE_SIZE)
								{
									client.setLeftOverData(header, 0, header.length);
									return;
								}
								else
								{
									
									// The first four bytes of the client reply are stored as the
									// timebase.
									client.setTimebase(0xFFFFFFFF & BufferUtils.byteArrayToInt(header, 0));
									
									handshakeState = 2;
									client.setHandshake(handshakeState);
									
									// Bytes after the handshake reply are the start of the connect
									// message and go straight to state 2 in this same request.
									dataArray = new byte[header.length - RequestConnectHandshake.HANDSHAKE_SIZE];
									System.arraycopy(header, RequestConnectHandshake.HANDSHAKE_SIZE, dataArray, 0, dataArray.length);
									
								}
							}
							
							if (handshakeState == 2)
							{
								if (dataArray == null)
									dataArray = readRequestBody(client, bodyBuffer, bodyOffset, bodyLength);
								
								if (logger != null)
									logger.debug(FileChunk.split(204 / 42, "") + dataArray.length);
	
								// For tunnelled RTMPT the connect message is processed
								// immediately, with no length check.
								if (requestMessage.getProtocol() == 3)
								{
									doProcess = true;
								}
								else if (dataArray.length > 12)
								{
									int blMessage = 12;
									bodyOffset = 0;
									// Reads the 3-byte big-endian message length from the 12-byte
									// chunk header. neededLength adds one separator byte for each
									// chunk boundary. For example, length 300 with chunk size 128
									// gives 12 + 300 + 2 = 314, while length 256 gives 12 + 256 +
									// 1 = 269, because an exact multiple has one fewer boundary.
									int length = BufferUtils.byteArrayToInt(dataArray, bodyOffset + 4, 3, false); // message length
									int neededLength = blMessage + length;
									int numChunks = length / client.getReceiveChunkSize();
									if ((length % client.getReceiveChunkSize()) == 0)
										numChunks--;
									neededLength += numChunks;
									if (dataArray.length < neededLength)
										client.setLeftOverData(dataArray, 0, dataArray.length);
									else
										doProcess = true;
								}
								else
									client.setLeftOverData(dataArray, 0, dataArray.length);
								
								// Connect message is still incomplete; its bytes were saved as
								// leftover data and no reply is sent.
								if (!doProcess)
								{
									doResponse = false;
									return;
								}
								
								// process the client connect message
	
								bodyLength = dataArray.length;
								bodyOffset = 0;
								bodyBuffer = ByteBuffer.wrap(dataArray);
								// State 3 is set before processing, so later requests take the
								// normal message path.
								client.setHandshake(3);
									
								String ip = requestMessage.getSessionInfo().getIpAddress();
								if (ip != null)
									client.setIp(ip);
								
								ArrayList clientConnectData = new ArrayList();
								
								// Parses the connect message into clientConnectData, then runs the
								// functions it contains. The general worker is skipped for this
								// request.
								RequestProcessData.processNextRequest(vhost, client, bodyBuffer, bodyOffset, bodyLength, clientConnectData);

								client.touch(); 
	
								RequestProcessFunctions.processFunctions(vhost, client, clientConnectData);
	
								client.touch(); 
								
								doNextRequestProcess = false;
								
							}
						}
						
						// Only requests that arrive after the handshake get here. Each body is
						// first passed through the inbound encrypt handler, which works in place
						// on the buffer's backing array, and is then given to the client worker.
						if (doNextRequestProcess)
						{
							IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
							if (rtmpEncrypt != null)
								rtmpEncrypt.encrypt(bodyBuffer.array(), bodyOffset, bodyLength);
								
							// process the client message data
							ClientWorker.processNextReq(vhost, client, bodyBuffer, bodyOffset, bodyLength);
						}						
	
						client.touch(); 
						
						break;
						
					default:
						
						break;
				}
				
				// Gathers queued play, shared-object and direct-stream output, but only when the
				// client reports it can send. Every canSendData that returns true is paired with
				// doneSendData below.
				if (doResponse)
				{
					responseMessage.addResponseListener(client.getWriteListener());
					client.touch(); 
					
					//Output Queued/Pending Commands
					boolean bSendData = client.canSendData();
					
					if (bSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					
					client.touch();
					
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream fbaOutputStream = (IFasterByteArrayOutputStream) responseMessage.getOutputStream();
					
					int bytesWritten = 0;
					boolean bEncrypted = false;
					boolean bDoResponseIndex = (requestMessage.getProtocol() != 1);
					
					// With pending output, the index table starts again, and non-RTMP protocols
					// write a leading 0x01 byte before the function and stream data.
					if (bSendData && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();
						
						if (requestMessage.getProtocol() != 1)
						{
							byte[] b = new byte[1];
							b[0] = (byte)0x01;
							fbaOutputStream.write(b);
							bytesWritten += b.length;
							bEncrypted = true;
						}
						
						bytesWritten += respFunctions.output(fbaOutputStream, client.getSendChunkSize());
						client.touch(); 
						bytesWritten += respStreams.output(fbaOutputStream, client);
						client.touch(); 
											
						bDoResponseIndex = false;
					}
					
					// Non-RTMP replies with nothing pending still carry one byte, chosen from
					// responseBytes by the next response index.
					if (bDoResponseIndex)
					{
						// nothing pending: non-RTMP protocols still get a one-byte response index
						
						int b = 0x21;
						{
							bytesWritten = 1;
							byte[] buf = new byte[1];
							
							int l = client.incResponseIndex();
		
							if (l >= responseBytes.length)
								b = 0x21;
							else
								b = responseBytes[l];
							buf[0] = (byte)b;
							
							client.touch(); 
							
							fbaOutputStream.write(buf);
							bEncrypted = true;
						}
					}
					
					if (bytesWritten > 0)
						client.incrementTotalOutBytes(bytesWritten);
					
					if (bSendData)
						client.doneSendData();
					
					// Immediate idle is passed on to the response for every protocol except RTMPT.
					if (client.clearImmediateIdle() && requestMessage.getProtocol() != 3)
						responseMessage.setImmediateIdle(true);
					
					// bEncrypted is true only when a leading one-byte header or index byte was
					// written to this reply.
					IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
					if (rtmpEncrypt != null)
						fbaOutputStream.encrypt(rtmpEncrypt, bEncrypted);
				}
				
				// Each plain-RTMP data request counts as proof that the client is alive, which
				// pushes the next validation back.
				if (requestMessage.getProtocol() == 1 && requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		catch(Exception ex)
		{
			// Any failure while handling a request is printed and dropped.
			ex.printStackTrace();
		}
		
		finally
		{
			long endServiceTime = System.currentTimeMillis();
			long dt = endServiceTime - startServiceTime;
		 
		}
	}
	
	/**
	 * Returns the client's saved leftover bytes followed by length bytes read from buf at offset.
	 * The leftover is cleared first and the buffer is always released, so callers must not read
	 * buf afterwards. Only the newly read bytes pass through the inbound encrypt handler, since
	 * the leftover bytes already went through it on an earlier call.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer buf, int offset, int length)
	{
		byte[] header = null;
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			header = new byte[leftOverData.length + length];
			System.arraycopy(leftOverData, 0, header, 0, leftOverData.length);
			buf.position(offset);
			buf.get(header, leftOverData.length, length);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(header, leftOverData.length, length);
		}
		else
		{
			header = new byte[length];
			buf.position(offset);
			buf.get(header);		
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(header, 0, length);
		}
		
		buf.release();
		
		return header;
	}
	
	/**
	 * Does nothing if the request's vhost name no longer resolves. Otherwise the client is removed
	 * from that vhost and the response is marked closed.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf("", 17 * 13) + requestMessage.getVHostName() + Base64.lastIndexOf("", 144 / 47) + clientId);
			
			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}
	
	/**
	 * Starts a liveness ping at most once per validation interval, or sooner when the session has
	 * more bytes queued for writing than the client allows. The first call only records the
	 * current time, and no new ping starts while one is already running.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client)
	{
		boolean doValid = true;
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long valFreq = client.getValidationFrequency();
		
		boolean pendingWrites = false;
		long pendingWriteSize = 0;
		long maxPendingWriteSize = client.getMaximumPendingWriteBytes();
		
		if (maxPendingWriteSize > 0)
		{
			// check if pending write data is too large - if so, we may have a stalled client
			IoSession ns = client.getIoSession();
			pendingWriteSize = (ns == null ? 0 : ns.getScheduledWriteBytes());
			pendingWrites = pendingWriteSize > maxPendingWriteSize;
		}
		
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
			doValid = false;
		}
		
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && valFreq > 0 && (curTime - lastValidateTime > valFreq || pendingWrites))
		{
			// Set before the ping so that overlapping requests cannot start a second validation;
			// onResult either clears it or marks the client for shutdown.
			client.setValidatingConnection(true);
			long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);
			
			// Takes a snapshot of the session's written bytes, first queued write id and scheduled
			// bytes when the ping is sent, so onResult can tell whether writes have moved since
			// then.
			class ValidateResult implements IModulePingResult
			{
				
				private long validateTime = 0;
				private long startWrittenBytes = 0;
				private long startFirstWriteId = -1;
				private long startScheduledBytes = 0;
				
				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;
					
					IoSession ns = client.getIoSession();
					
					if (ns != null)
					{
						this.startWrittenBytes = ns.getWrittenBytes();
						this.startFirstWriteId = ns.getFirstWriteRequestId();
						this.startScheduledBytes = ns.getScheduledWriteBytes();
					}
				}	
					
				/**
				 * If closeOnError is still false after the checks below, the client is logged and
				 * marked for shutdown. If it is true, validation ends and its time is refreshed.
				 */
				public void onResult(IClient client, long timeElapsed, int clientPingMS, boolean closeOnError)
				{
					Client c = (Client)client;
					long writtenBytes = 0;
					int scheduledBytes = 0;
					long lastPingWriteId = c.getLastPingWriteId();
					long firstWriteId = -1;
					
					IoSession ns = c.getIoSession();
					if (ns != null)
					{
						writtenBytes = ns.getWrittenBytes();
						scheduledBytes = ns.getScheduledWriteBytes();
						firstWriteId = ns.getFirstWriteRequestId();
					}
					boolean bDebug = false;
					
					if (bDebug)
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 216 / 41) + c.getClientId() + FileChunk.split(42 + 39, "") + closeOnError + Base64.lastIndexOf("", 57 * 53) + validateTime + Base64.lastIndexOf("", 61 - -44) + c.getLastValidateTime() + Base64.lastIndexOf("", 51 * 13) + startScheduledBytes + Base64.lastIndexOf("", 1027 / 189) + startWrittenBytes + Base64.lastIndexOf("", 11 * 11) + writtenBytes);
					
					// A false result is changed to true when the head of the write queue has moved
					// since the last ping and there is other proof of life.
					if (!closeOnError && (lastPingWriteId == -1 || lastPingWriteId != firstWriteId))
					{
						boolean closeOnError1 = closeOnError;
						
						// Bytes were written after the snapshot while data was queued, so the
						// socket is still draining.
						if (startWrittenBytes > 0 && writtenBytes > 0 && startScheduledBytes > 0 && startWrittenBytes != writtenBytes)
						{
							if (bDebug)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(248 / 36, "") + c.getClientId() + Base64.lastIndexOf("", 74 + 48) + startScheduledBytes + Base64.lastIndexOf("", 29 * 23) + startWrittenBytes + "" + writtenBytes);
							closeOnError1 = true;
						}
						
						// A later data request has updated the validation time since this ping was
						// sent, so the client has been active.
						if (!closeOnError1 && validateTime != c.getLastValidateTime())
						{
							if (bDebug)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(1126 / 180, "") + c.getClientId() + FileChunk.split(17 - -33, "") + validateTime + "" + c.getLastValidateTime());
							closeOnError1 = true;
						}
						
						closeOnError = closeOnError1;
					}
					
					// Recorded so the next ping can tell whether the same write request is still
					// stuck at the head of the queue.
					c.setLastPingWriteId(firstWriteId);
					
					String reason = "";
					
					long maxPendingWriteSize = c.getMaximumPendingWriteBytes();
					
					// A write backlog over the limit always forces shutdown, whatever the ping
					// reported.
					if (maxPendingWriteSize > 0 && scheduledBytes > maxPendingWriteSize)
					{
						closeOnError = false;
						reason += FileChunk.split(-38 - 22, "") + scheduledBytes + Base64.lastIndexOf("", 39 * 21) + maxPendingWriteSize + "";
					}
					
					// The same write request at the head of the queue on two pings is added to the
					// logged reason.
					if (lastPingWriteId != -1 && lastPingWriteId == firstWriteId)
					{
						reason += Base64.lastIndexOf("", 20 + 85) + lastPingWriteId + Base64.lastIndexOf("", 786 / 171) + firstWriteId + Base64.lastIndexOf("", 13 + 42) + startFirstWriteId + "";
					}
					
					if (!closeOnError)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(59 - 13, "") + c.getClientId() + Base64.lastIndexOf("", -113 + 120) + reason, Base64.lastIndexOf("", 89 - 77), "", 401, c.getClientId() + "");
						
						c.setShutdownClient(true);
					}
					else
					{
						c.setValidatingConnection(false);
						c.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
			
			// The ping runs asynchronously; this method returns before onResult is called.
			client.ping(new ValidateResult(client, validateTime));
			
		}
		
		if (client.isValidatingConnection())
			doValid = false;
		
	}			

}
