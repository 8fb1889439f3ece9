/*
 * Holds the mutable state of one TCP session, which the request decoder and the session handler
 * share across calls so that a request split over several reads survives between decode passes.
 * The decoder records the parsed HTTP header and request size here. It keeps chunked-body state
 * until a message is marked done and parks unconsumed bytes as leftovers. The handler counts its
 * nesting in inHandler and queues messages that arrive meanwhile. Most accessors are
 * unsynchronized; only the pending-request and interleave-handler methods lock on this object.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// State of one accepted TCP session: its protocol (0 not known yet, 1 RTMP, 3 RTMPT, 32/33 HTTP, 34 RTSP,
// 37 HTTP streamer, 38/39 RTSP over HTTP, 40 SIP), the HTTP header being decoded, the messages waiting for the
// handler, the bytes left over between messages and the per-protocol session data
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String name = null;
	/**
	 * Stays 0 until a caller stores the detected protocol code.
	 */
	private int protocol = 0;
	/**
	 * -1 marks a session that has not been given a client id yet.
	 */
	private int clientId = -1;
	private IServer server = null;
	private HostPort hostPort = null;
	private VHost vhost = null;
	private String ipAddress = null;
	private String localIpAddress = null;

	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private boolean closeOnIdle = false;

	/**
	 * This is a count, not a flag, so nested handler entries are tracked; it returns to 0 only
	 * when every incInHandler has been matched by a decInHandler.
	 */
	private int inHandler = 0;
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * -1 in both fields means no bytes-to-write sample has been recorded for this session yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * The default of 12000 applies until setRTSPRequestTimeout replaces it.
	 */
	private int rtspRequestTimeout = 12000;
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
		this.name = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getName()
	{
		return name;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	// messages that arrive while a handler runs for this session wait here (callers hold the session's lock)
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// removeFirst throws NoSuchElementException on an empty list, so callers check
		// isMessageQueueEmpty first; messages come out in the order they were added.
		return messageQueue.removeFirst();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	// HTTP header of the request being decoded
	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		// Storing any length, even 0, marks the header as received; only resetHeader clears that
		// mark again.
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// bytes the whole request needs: header and body
	public int getReqSize()
	{
		// The request is complete once this many bytes are buffered; for example, a 180-byte
		// header with a content length of 1000 needs 1180 bytes.
		return headerLength + contentLength;
	}

	public void resetHeader()
	{
		// Only the header fields are cleared here and contentLength keeps its value. Chunked state
		// is dropped only after setChunkedMsgDone(true) has marked it finished, so a chunked body
		// that spans several decode passes keeps its progress.
		gotHeader = false;
		headerLength = 0;
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	// chunked transfer encoding of a request body
	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		// Installing new chunk state also clears the done flag, so a done mark left from an
		// earlier message cannot make the next resetHeader discard this fresh state.
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		// This only marks the state; the chunk info itself is released by the next resetHeader
		// call.
		this.chunkedMsgDone = chunkedMsgDone;
	}

	// HTTP streaming
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns the live set, not a copy, and the set is unsynchronized, so a caller that
		// iterates while another thread adds must coordinate with it.
		return httpSessions;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		// The three pending-request methods share this object's monitor, so
		// getAndClearPendingRequest hands a given request to exactly one caller, and
		// isPendingRequest sees either the old value or the cleared one.
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	// RTSP and SIP
	public boolean isLeftover()
	{
		// True when an earlier decode pass left bytes unconsumed; they stay in the order added
		// until clearLeftover empties the list.
		return leftovers.size() > 0;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, so changes made through it change this session's leftovers.
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	// interleaved RTP/RTCP ('$' channel) handlers
	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Channel numbers are boxed into the map keys, and registering a channel again replaces
		// its earlier handler.
		rtpInterleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null for a channel that has no registered handler, so callers must check the
		// result before dispatching data on that channel.
		return rtpInterleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		// Removes the handlers of every channel at once, under the same lock as add and get.
		rtpInterleaveHandlers.clear();
	}
}
