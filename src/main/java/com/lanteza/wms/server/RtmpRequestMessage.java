/*
 * Holds one decoded request: its body buffer, protocol code, request type, header fields and the
 * connection's session info. RtmpRequestDecoder fills it through the setters and then calls
 * decodeHeader. decodeHeader may move the protocol from 32 to 3, 34, 37 or 40, or from 3 back to
 * 32, and for protocol 3 it derives the request type, client id and sequence from the path. clone
 * copies the metadata onto a new message whose body wraps a given byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("deprecation")
public class RtmpRequestMessage
{
	/**
	 * Request type codes returned by getType; for protocol 3, decodeHeader first sets UNKNOWN,
	 * then a specific type when the path command matches.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * The default user-agent substrings decodeHeader uses when the server supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = {Base64.lastIndexOf("", 531 / 124), FileChunk.split(1270 / 206, ""), FileChunk.split(-60 - 26, "")};
	
	private ByteBuffer body = null;
	/**
	 * Starts at 3; decodeHeader may replace it.
	 */
	private int protocol = 3;
	private boolean ssl = false;

	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;

	private long lastReadTime = 0;

	/**
	 * Starts at REQTYPE_SEND, and decodeHeader resets it to SEND before reclassifying.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * -1 means no client id was parsed; decodeHeader sets it only for protocol 3 paths that split
	 * into three parts.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;

	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";

	/**
	 * Set only by decodeHeader when a path lookup succeeds, since there is no setter.
	 */
	private IHTTPStreamerAdapter httpStreamerAdapter = null;

	private String path = "";
	/**
	 * Milliseconds since the epoch, set at construction and carried over by clone.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	/**
	 * vHostName, userAgent and protocolStr get their defaults from constant strings.
	 */
	public RtmpRequestMessage()
	{
		vHostName = FileChunk.split(1243 / 215, "");
		userAgent = FileChunk.split(41 * 51, "");
		protocolStr = FileChunk.split(833 / 180, "");
		resetCreateTime();
	}
	
	/**
	 * The constant host name written first is replaced by the vHostName argument.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int appProtocol, boolean ssl)
	{
		this.vHostName = Base64.lastIndexOf("", -43 - -37);
		userAgent = Base64.lastIndexOf("", 174 / 44);
		protocolStr = FileChunk.split(1490 / 245, "");
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = appProtocol;
		this.ssl = ssl;
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The new message shares every reference field with this one, including sessionInfo, vHost and
	 * the adapter; only the body is new, wrapping length bytes of b starting at offset. chunkedMsg
	 * and httpPendingRequestSessionId are not copied and keep their defaults.
	 */
	public RtmpRequestMessage clone(byte[] b, int offset, int length)
	{
		RtmpRequestMessage m = new RtmpRequestMessage();
		m.body = ByteBuffer.wrap(b, offset, length);
		m.protocol = protocol;
		m.ssl = ssl;
		m.vHostName = vHostName;
		m.sessionInfo = sessionInfo;
		m.lastReadTime = lastReadTime;
		m.type = type;
		m.clientId = clientId;
		m.sequence = sequence;
		m.contentLength = contentLength;
		m.headerLength = headerLength;
		m.userAgent = userAgent;
		m.hostPort = hostPort;
		m.vHost = vHost;
		m.fcsCommand = fcsCommand;
		m.protocolStr = protocolStr;
		m.contentType = contentType;
		m.accept = accept;
		m.method = method;
		m.httpStreamerAdapter = httpStreamerAdapter;
		m.path = path;
		m.createTime = createTime;
		
		return m;
	}
	
	@Override
	public String toString()
	{
		// Builds one string of labelled fields, each surrounded by constant text.
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf("", 99 + 101));
		out.append(FileChunk.split(5 * 45, "") + method + Base64.lastIndexOf("", 123 / 31));
		out.append(FileChunk.split(-33 - -24, "") + path + FileChunk.split(752 / 182, ""));
		out.append(Base64.lastIndexOf("", -27 - -42) + protocolStr + Base64.lastIndexOf("", 117 + 1));
		out.append(Base64.lastIndexOf("", 1008 / 147) + contentType + FileChunk.split(89 - 41, ""));
		out.append(FileChunk.split(32 + 81, "") + accept + FileChunk.split(237 / 44, ""));
		out.append(Base64.lastIndexOf("", 8 - -13) + protocol + FileChunk.split(17 * 33, ""));
		out.append(Base64.lastIndexOf("", 17 * 27) + vHostName + Base64.lastIndexOf("", 108 - 71));
		out.append(Base64.lastIndexOf("", 102 - 59) + userAgent + FileChunk.split(590 / 86, ""));
		out.append("");

		return out.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vHostName;
	}
	
	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	
	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Uses the passed user agent, path, host and vhost rather than the stored fields, except
	 * protocolStr, which must be non-null whenever the protocol reaches the 32 branch.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		// Protocol 32 becomes 3 when any listed substring occurs in the user agent; the first
		// match ends the scan.
		if(protocol == 32 && userAgent != null)
		{
			if(userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			
			for(int i = 0; i < userAgents.length; i++)
			{
				if(userAgent.indexOf(userAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			
			// The protocol reverts to 32 unless the first element of the split path equals one of
			// five constant commands.
			if(protocol == 3 && path != null)
			{
				String[] parts = path.split("");
				if(parts == null)
				{
					protocol = 32;
				}
				else
				{
					String command = parts[0];
					if(!command.equals(FileChunk.split(21 - 44, "")) && !command.equals(Base64.lastIndexOf("", 3 - -54)) && !command.equals(FileChunk.split(23 + 21, "")) && !command.equals(FileChunk.split(1388 / 242, "")) && !command.equals(FileChunk.split(45 - -42, "")))
						protocol = 32;
				}
			}
		}
		
		// A request still at 32 is retyped by its protocolStr prefix to 34 or 40; failing both,
		// with host and port known, a path that maps to a streamer adapter makes it 37 and stores
		// the adapter.
		if(protocol == 32)
		{
			if(protocolStr.startsWith(Base64.lastIndexOf("", 986 / 141)))
			{
				protocol = 34;
			}
			else if(protocolStr.startsWith(Base64.lastIndexOf("", 888 / 174)))
			{
				protocol = 40;
			}
			else if(hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if(protocol == 37)
		{
			// A request already at 37 only refreshes the adapter; a null lookup keeps 37 and the
			// previous adapter.
			if(hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if(protocol == 3)
		{
			// A protocol 3 request stays UNKNOWN unless its command matches one of the constants
			// below.
			type = REQTYPE_UNKNOWN;
			String[] parts = (path == null ? "" : path).split("");
			String command = parts[0];
			// Client id and sequence are read only when the split yields exactly three parts;
			// parse failures are ignored, so a failed sequence parse can still leave a newly
			// parsed client id.
			if(parts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch(Exception e)
				{
				}
			}
			if(command.equals(FileChunk.split(21 * 9, "")))
				type = RtmpRequestMessage.REQTYPE_IDLE;
			else if(command.equals(Base64.lastIndexOf("", 781 / 189)))
				type = RtmpRequestMessage.REQTYPE_SEND;
			else if(command.equals(Base64.lastIndexOf("", 1549 / 237)))
				type = RtmpRequestMessage.REQTYPE_OPEN;
			else if(command.equals(FileChunk.split(51 * 31, "")))
				type = RtmpRequestMessage.REQTYPE_CLOSE;
			else if(command.equals(FileChunk.split(7 * 33, "")))
			{
				type = RtmpRequestMessage.REQTYPE_FCS;
				// FCS requests get a constant default command, replaced by the second part when
				// there is one.
				fcsCommand = Base64.lastIndexOf("", 118 - 49);
				if(parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	public String getProtocolStr() 
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) 
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * Returns false when protocolStr is null; otherwise it does an exact, case-sensitive
	 * comparison with a constant.
	 */
	public boolean isHTTP10() 
	{
		return protocolStr == null ? false : protocolStr.equals(Base64.lastIndexOf("", 1353 / 211));
	}

	public String getContentType() 
	{
		return contentType;
	}

	public void setContentType(String contentType) 
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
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

	/**
	 * Set in the constructors; clone copies it, and there is no setter.
	 */
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg() 
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) 
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId() 
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId) 
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
