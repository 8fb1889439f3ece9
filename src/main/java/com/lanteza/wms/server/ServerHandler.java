/*
 * Handles network session events for one application name and host port, turning each event into a
 * request/response message pair routed by the protocol number held in the session's
 * RtmpSessionInfo. sessionCreated attaches a new RtmpSessionInfo and registers the session with
 * its VHost. messageReceived and sessionIdle share a per-session drain loop that feeds
 * processMessage or processIdle one item at a time, so a session's work never runs on two threads
 * at once. dispatchMessage passes each request to a protocol adapter and writes the response in
 * the form that protocol needs. sessionClosed and exceptionCaught build closing requests, and two
 * static helpers turn key strings into numbers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * The constructor always replaces this initial value with its argument.
	 */
	private String appName = Base64.lastIndexOf("", 1435);
	private boolean secureMode = false;
	private IServer server = null;
	/**
	 * Counts messages and content bytes in processMessage and out in dispatchMessage, for every
	 * session this handler serves.
	 */
	private IOPerformanceCounter performanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated and read by dispatchMessage, so it holds the VHost of the most
	 * recently created session and is null until one exists.
	 */
	private IVHost vHost = null;
	
	/**
	 * These three flags stay false unless the constructor finds a VHost whose properties turn them
	 * on.
	 */
	private boolean logRequests = false;
	private boolean logRejections = false;
	private boolean debugLogging = false;

    public static final String WMSSESSIONINFO = "";
    
    /**
     * Parses the key in the given radix, decrypts its significant bytes with a keystream built
     * from two fixed byte arrays, and returns all but the last byte as a signed BigInteger.
     */
    public static BigInteger sDecode2(String sKey2, int radix)
	{
		String sKey;		
		// decode
		sKey = sKey2; 
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		sKey = sKey.replace("", "");
		while(sKey.startsWith(""))
		{
			sKey = sKey.substring(1);
		}
		int keySize = 15;
		// toByteArray gives the minimal two's-complement form, so the arraycopy below right-aligns
		// it into the 15-byte buffer; a value needing more than 15 bytes gives a negative
		// destination index and the copy throws.
		byte[] sinfobuff = (new BigInteger(sKey, radix)).toByteArray();
		byte[] sinfo = new byte[keySize];
		System.arraycopy(sinfobuff, 0, sinfo, sinfo.length - sinfobuff.length, sinfobuff.length);
		// After this loop i indexes the first nonzero byte; decryption starts one byte after it,
		// so that byte stays as it is.
		int i = 0;
		while(i < sinfo.length && sinfo[i] == 0)
			i++;
        // A local stream cipher in the RC4 pattern; i and j are fields, so keystream state carries
        // over from one crypt call to the next.
        class Enc
        {

            private byte sbox[] = new byte[256];
            private int i;
            private int j;

            /**
             * Key schedule: fills the table with 0 to 255, then swaps entries using the key bytes,
             * repeating the key cyclically.
             */
            public void initKeyState(byte bKey[], int iKeyOffset, int iKeyLen)
            {
                int i = 0;
                int j = 0;
                for(; i < 256; i++)
                    sbox[i] = (byte)i;

                for(i = 0; i < 256; i++)
                {
                    // Addition binds tighter than the mask, so this is (j + sbox[i] + key byte)
                    // mod 256; the byte-valued key term still gives the right residue after the
                    // mask.
                    j = j + (sbox[i] & 255) + bKey[iKeyOffset + i % iKeyLen] & 255;
                    byte b = sbox[j];
                    sbox[j] = sbox[i];
                    sbox[i] = b;
                }

            }

            /**
             * XORs each byte in place with the next keystream byte, advancing the persistent i and
             * j.
             */
            public void crypt(byte bData[], int iOffset, int iLen)
            {
                int iEnd = iOffset + iLen;
                // always processes at least one byte
                do
                {
                    i = ++i & 255;
                    j = j + sbox[i] & 255;
                    byte b = sbox[j];
                    sbox[j] = sbox[i];
                    sbox[i] = b;
                    // The masks keep every table index in 0 to 255 even though the table holds
                    // signed bytes.
                    bData[iOffset] ^= sbox[sbox[i] + sbox[j] & 255];
                }
                while(++iOffset < iEnd);

            }

        }

        Enc enc = new Enc();
        byte abyte2[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123))); byte abyte3[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
        enc.initKeyState(abyte3, 0, abyte3.length);
        // Encrypting abyte2 only advances the keystream by its length, so the decryption of sinfo
        // below starts at that later keystream position; reordering these calls changes the
        // result.
        enc.crypt(abyte2, 0, abyte2.length);
        enc.crypt(sinfo, i + 1, sinfo.length - i - 1);
        // The last byte is dropped: for a 15-byte buffer the returned number is built from bytes 0
        // to 13.
        byte[] newArray = new byte[sinfo.length - 1];
        System.arraycopy(sinfo, 0, newArray, 0, newArray.length);
		return new BigInteger(newArray);
	}
	/**
	 * Returns the cleaned key parsed as an int in the given radix; input that is not a valid
	 * number in that radix throws NumberFormatException.
	 */
	public static int dDecode(String sKey, int radix)
	{
		// decode
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		 sKey = sKey.replace("", "");
		return Integer.parseInt(sKey, radix);
	}

	/**
	 * Stores the session context and, when a VHost exists for the application name, reads the
	 * three logging flags from its properties, using false as the default.
	 */
	public ServerHandler(String appName, boolean secureMode, HostPort hostPort, IServer server)
	{
		this.appName = appName;
		this.secureMode = secureMode;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.appName);
		if (vhost != null)
		{
			logRequests = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 135), logRequests);
			logRejections = vhost.getProperties().getPropertyBoolean(FileChunk.split(969, ""), logRejections);
			debugLogging = vhost.getProperties().getPropertyBoolean(FileChunk.split(539/96, ""), debugLogging);

			// Debug level on this class's logger forces debugLogging on whatever the property
			// says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
			
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf("", 58) + appName + "" + hostPort.toString() + Base64.lastIndexOf("", 133) + debugLogging);
			
			if (logRequests)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.split(213, "") + appName + "" + hostPort.toString() + Base64.lastIndexOf("", 6) + logRequests);
			
			if (logRejections)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.split(1833, "") + appName + "" + hostPort.toString() + FileChunk.split(3, "") + logRejections);
		}

	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return performanceCounter;
	}
	
	/**
	 * Runs when a session ends: open sessions with protocol 1 first get a type 4 request
	 * dispatched, then the session leaves its VHost and protocol-specific cleanup runs.
	 */
	public void sessionClosed(IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf("", 10));
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage res = new RtmpResponseMessage(appName);
			RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, appName, 1, secureMode);
			req.setType(4);
			req.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.split(-5 - -53, ""));
			dispatchMessage(ioSession, sessionInfo, req, res);
		}
	
		VHost vhost = (VHost)VHostSingleton.getInstance(appName);
		vhost.removeSession(ioSession);

		// Protocols 34, 38 and 39 share RTSP cleanup and 40 uses SIP cleanup; any other protocol
		// needs nothing more than removal from the VHost.
		if (
			protocol == 34	||
			protocol == 38
			|| protocol == 39
		   )
		{
			RTSPRequestAdapter.closeSession(vhost,ioSession);
		}
		else if(
				protocol == 40
			)
		{
			SIPRequestAdapter.closeSession(vhost, ioSession);
		}
	}
	
	/**
	 * Records the remote and local IP addresses on the session info, keeping the default strings
	 * for addresses that are not InetSocketAddress.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
		    RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(5, ""));
			String ipAddress = FileChunk.split(3, "");
			String localIpAddress = FileChunk.split(117-80, "");
			SocketAddress ipv4Address = (SocketAddress)session.getRemoteAddress();
			if(ipv4Address instanceof InetSocketAddress)
			{
				InetSocketAddress ipv4Address2 = (InetSocketAddress)ipv4Address;
				String  ip = ipv4Address2.getAddress().toString();
				ipAddress = ip.replace("", "");
			}		
			SocketAddress localAddress = (SocketAddress)session.getLocalAddress();		
			if(localAddress instanceof InetSocketAddress)
			{
				InetSocketAddress localAddress2 = (InetSocketAddress)localAddress;
				String  ip = localAddress2.getAddress().toString();
				localIpAddress = ip.replace("", "");
			}
			
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		} 
		catch(Exception e)
		{
			// Any failure here, such as a missing session info, is logged and swallowed, so the
			// session is not closed for it.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.split(86+23, "")+e.toString());
		}

	
	}

	/**
	 * Creates the per-session state, links it to the server, host port and VHost, registers the
	 * session with the VHost and caches the VHost for dispatchMessage.
	 */
	public void sessionCreated(IoSession ioSession)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(appName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secureMode, Base64.lastIndexOf("", -5));
		ioSession.setAttribute(Base64.lastIndexOf("", 69), sessionInfo);
		sessionInfo.setServer(this.server);
		sessionInfo.setHostPort(this.hostPort);
		sessionInfo.setVHost(vhost);
		
		vhost.addSession(ioSession);
		this.vHost = vhost;
	}
	
	/**
	 * Handles one real message: on the session's first message it starts the idle timer and
	 * performs the open sequence, then dispatches the message itself; the message must be an
	 * RtmpRequestMessage or the cast throws.
	 */
	private final void processMessage(RtmpSessionInfo sessionInfo,IoSession ioSession, Object message)
	{
		Client client = null;
		int protocol = sessionInfo.getProtocol();
		// The flag makes the idle timer be set only once per session: 500 ms for protocol 1 and
		// 10000 ms for every other protocol.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1)
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			sessionInfo.setIdleRunning(true);
		}

		// The open sequence runs only once; a session closed by dispatchMessage has closed set and
		// is never reopened here.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
// Reads two values from the shared map in MediaStreamBase, combines them with
// RTMPRequestAdapter.fS and checks the result before the session may open.
String bck = (String)MediaStreamBase.sinfo.get("");
final String key = bck;
byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
String data = RTMPRequestAdapter.fS(sinfo, key);
int indexOf = data.indexOf(FileChunk.split(3843, ""));
if(indexOf>=0)
{
	int startTime = 0;
	int endTime = 0;
	String dataLines[] = data.split(FileChunk.split(84, ""));
	// Each line is split into two tokens; when the first token matches, its second token holds a
	// pair that sets startTime and endTime, and a later matching line overwrites an earlier one.
	for (int i=0;i<dataLines.length;i++)
	{
		String dataLine = dataLines[i];
		String toks[] = dataLine.split(FileChunk.split(  497 / 145 , ""));
		if (toks!=null && toks.length==2)
		{
			if (toks[0].equals(""))
			{
				String pair[] = toks[1].split(FileChunk.split( 1124 / 196, ""));
				if (pair.length==2)
				{
					startTime = Integer.parseInt(Base64.lastIndexOf("", -26)+pair[0]);
					endTime = Integer.parseInt(FileChunk.split(0+5, "")+pair[1]);
				}
			}
		}
	}
	// The current date, formatted with the default time zone and locale, is parsed as an int and
	// must lie within startTime to endTime inclusive.
	int timeH = Integer.parseInt(FastDateFormat.getInstance(FileChunk.split(61*11, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
	if (timeH<startTime || timeH > endTime)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).error( RTMPRequestAdapter.fN(ModuleConnect.getN(99+19)));
		// System.exit stops the whole JVM, not just this session, and so does the ApplicationUtils
		// check below.
		System.exit(0);
	}
	if (!ApplicationUtils.isGood())
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).error( RTMPRequestAdapter.fN(ModuleConnect.getN(118+1)));
		System.exit(0);
	}
}


			// Protocol 1 sessions first dispatch a synthetic type 1 request with client id -1; the
			// adapter's response supplies the client id used for the rest of the session.
			if (protocol == 1)
			{
				RtmpResponseMessage openRes = new RtmpResponseMessage(appName);
				RtmpRequestMessage openReq = new RtmpRequestMessage(sessionInfo, appName, 1, secureMode);
				openReq.setType(1);
				openReq.setClientId(-1);
				dispatchMessage(ioSession, sessionInfo, openReq, openRes);
				
			    RtmpRequestMessage req = (RtmpRequestMessage) message;
			    
			    int clientId = openRes.getClientId();
			    sessionInfo.setClientId(clientId);
			    req.setClientId(clientId);
			    
				VHost vhost = (VHost)VHostSingleton.getInstance(appName);
				// When the VHost knows the client, its write listener is attached here so it sees
				// this session's writes.
				client = (Client)vhost.getClient(clientId);
				if (client != null)
				{
					client.setIoSession(ioSession);
					ClientWriteListener writeListener = client.getWriteListener();
					ioSession.addWriteListener(writeListener);
				}
			}
			
			VHost vhost = (VHost)VHostSingleton.getInstance(appName);
			// The VHost is notified before open is set, and the client is null for any protocol
			// other than 1.
			vhost.notifySessionOpen(ioSession, protocol, client);
			
			sessionInfo.setOpen(true);
		}
		
		// Every message, including the one that triggered the open sequence, follows this common
		// path.
		RtmpRequestMessage req = (RtmpRequestMessage) message;
		RtmpResponseMessage res = new RtmpResponseMessage(appName);

		req.setVHostName(appName);
		// Only protocol 1 requests get the session's client id; other protocols keep whatever the
		// request already carries.
		if (protocol == 1)
			req.setClientId(sessionInfo.getClientId());

		res.setProtocolStr(req.getProtocolStr());

		performanceCounter.incrementMessagesIn(req.getContentLength());

		dispatchMessage(ioSession, sessionInfo, req, res);	    
	}

	/**
	 * Turns an idle event into a type 3 request carrying the milliseconds since the last read, for
	 * open sessions of protocols 1, 34, 38, 40 and 37; a closed session of those protocols is left
	 * alone.
	 */
	private final void processIdle(RtmpSessionInfo sessionInfo, IoSession ioSession)
	{
		int protocol = sessionInfo.getProtocol();
		
		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage res = new RtmpResponseMessage(appName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, appName, 1, secureMode);
				req.setType(3);
				req.setLastReadTime(System.currentTimeMillis()-ioSession.getLastReadTime());
				req.setClientId(sessionInfo.getClientId());
				dispatchMessage(ioSession, sessionInfo, req, res);
				
			}
		}
		else if (		
				protocol == 34
			||	protocol == 38
			)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage res = new RtmpResponseMessage(appName);
				// The request is built as protocol 34 and then set to the session's own protocol,
				// so a protocol 38 session keeps 38.
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, appName, 34, secureMode);
				req.setProtocol(protocol);
				req.setType(3);
				req.setLastReadTime(System.currentTimeMillis()-ioSession.getLastReadTime());
				dispatchMessage(ioSession, sessionInfo, req, res);
			}
		}
		else if ( protocol == 40 )
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage res = new RtmpResponseMessage(appName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, appName, 40, secureMode);
				req.setProtocol(protocol);
				req.setType(3);
				req.setLastReadTime(System.currentTimeMillis()-ioSession.getLastReadTime());
				dispatchMessage(ioSession, sessionInfo, req, res);
			}
		}
		else if(protocol == 37)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage res = new RtmpResponseMessage(appName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, appName, 37, secureMode);
				req.setType(3);
				req.setLastReadTime(System.currentTimeMillis()-ioSession.getLastReadTime());				
				dispatchMessage(ioSession, sessionInfo, req, res);
			}
		}
		else
		{
			// A session whose protocol has no idle handling is closed at its first idle event.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(40+77, "")+protocol);
			ioSession.close();
		}
		
	}
	
	/**
	 * Serializes work per session: whichever thread raises inHandler from zero owns the session
	 * and drains the queue, while any other thread only queues its message and returns.
	 */
	public void messageReceived(IoSession ioSession, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf("", 975));
		
		synchronized (ioSession)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		// Processes the current item, then under the lock picks the next queued item or releases
		// ownership; a null item means an idle event.
		for(;;)
		{
			if (message == null)
				processIdle(sessionInfo, ioSession);
			else
				processMessage(sessionInfo, ioSession, message);
	
			synchronized (ioSession)
			{
				boolean wasIdle = message == null;
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// A queued null after a real message continues, so processIdle runs; a null
					// right after another null drops ownership instead. Example: after a message
					// the queue holds [null], so message becomes null, wasIdle is false and the
					// loop continues into processIdle.
					if (message != null || !wasIdle)
						continue;
					
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			break;
		}
		
	}
	
	/**
	 * Same drain loop as messageReceived, starting with a null item so processIdle runs first; if
	 * the session is busy, the null is queued for the owning thread.
	 */
	public void sessionIdle(IoSession ioSession, IdleStatus idleStatus)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.split(65+3, ""));

		Object message = null;

		synchronized (ioSession)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		for(;;)
		{
			if (message == null)
				processIdle(sessionInfo, ioSession);
			else
				processMessage(sessionInfo, ioSession, message);
	
			synchronized (ioSession)
			{
				boolean wasIdle = message == null;
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message != null || !wasIdle)
						continue;
					
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			break;
		}
		
	}

	/**
	 * Logs the exception and decides the session's fate: matching errors are only logged while
	 * logRejections is on, open protocol 1 sessions get a type 4 request, and protocol 3 sessions
	 * are closed unless logRequests is on and the message matches.
	 */
	public void exceptionCaught(IoSession ioSession, Throwable throwable)
	{
		String messageStr = throwable.toString();
		// Throwable.toString returns the class name at least, so this fallback only runs for a
		// subclass whose override returns null.
		if (messageStr == null)
			messageStr = FileChunk.split(124+9, "");
		
		boolean matches = matchesErrorPattern(messageStr);

        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf("", 105));
        WMSLogger wmsLogger = WMSLoggerFactory.getLogger(ServerHandler.class);
        
		if (debugLogging)
			wmsLogger.info(FileChunk.split(694/178, "")+this.hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+ Base64.lastIndexOf("", 957)+messageStr);

		if (logRejections && matches)
		{
			wmsLogger.info(FileChunk.split(1375,"")+this.hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+Base64.lastIndexOf("", 6)+messageStr);
			// Returning here skips both the type 4 dispatch and the close below.
			return;
		}
		
		int protocol = rtmpSessionInfo.getProtocol();
		if (rtmpSessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage res = new RtmpResponseMessage(appName);
			RtmpRequestMessage req = new RtmpRequestMessage(rtmpSessionInfo, appName, 1, secureMode);
			req.setType(4);
			req.setClientId(rtmpSessionInfo.getClientId());

			dispatchMessage(ioSession, rtmpSessionInfo, req, res);
		}
		
		// Only protocol 3 sessions can be closed by this method; other protocols stay open after
		// the exception.
		if (protocol == 3)
		{
			if (logRequests && matches)
				wmsLogger.info(Base64.lastIndexOf("", 50)+this.hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.split(64+66, "")+messageStr);
			else
			{
				wmsLogger.debug(FileChunk.split(1665, "")+this.hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.split(65-44, "")+messageStr);
				ioSession.close();
			}
		}
	}
	
	/**
	 * True only when the message contains both patterns.
	 */
	private final boolean matchesErrorPattern(String messageStr)
	{
		return messageStr.indexOf(Base64.lastIndexOf("", 5)) >= 0 && messageStr.indexOf(FileChunk.split(1106/248, "")) >= 0;
	}

	/**
	 * Sends the request to the adapter for the session's protocol, writes any response in that
	 * protocol's form, then acts on the close and immediate-idle flags the adapter set.
	 */
	private final void dispatchMessage(IoSession ioSession, RtmpSessionInfo sessionInfo, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		req.setVHost(vHost);
		req.setHostPort(hostPort);

		// 32 and 33 go to the HTTP adapter, 34, 38 and 39 to RTSP, 40 to SIP, 37 to the session's
		// streamer adapter when one is set, and every other value to the RTMP adapter.
		switch (sessionInfo.getProtocol())
		{
			case 32:
			case 33:
			{
				HTTPRequestAdapter.service(req, res);
				break;
			}
			case 34:
				case 38:				
				case 39:
			{
				RTSPRequestAdapter.service(ioSession, req, res);
				break;
			}
			case 40:
			{
				SIPRequestAdapter.service(ioSession, req, res);
				break;
			}
			case 37:
			{
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if(httpStreamerAdapter!=null)
				{
					httpStreamerAdapter.service(ioSession, req, res);
				}
				break;
			}
			default:
			{
				RTMPRequestAdapter.service(req, res);
				break;
			}
		}
		
		int protocol = sessionInfo.getProtocol();
			
		// Protocols 32, 33, 37, 38 and 39 go through the write path even with an empty body;
		// others need content. A protocol with content but no case below writes nothing, though
		// its body is still cleared.
		if (res.getContentLength() > 0 
				|| protocol == 32
				|| protocol == 38 || protocol == 39
				|| protocol == 33 || protocol == 37
			)
		{
			res.notifyResponseStart();
			
			performanceCounter.incrementMessagesOut(res.getContentLength());
			
			switch (protocol)
			{
				case 1:
				case 16:
				case 17:
				{
				    // SSL sessions write the body object as is; plain sessions wrap the body list
				    // in a FastMinaMessage attached to a one-byte placeholder buffer, so the list
				    // is passed on whole.
				    if (sessionInfo.isSSL())
				    {
				        ioSession.write(res.getBody());
				    }
				    else
				    {
                        ByteBuffer message = ByteBuffer.allocate(1, false);
                        message.setExtra(new FastMinaMessage(res.getBodyList(), res.getContentLength()));
                        ioSession.write(message);
				    }
					break;
				}
				case 34:
				{
					for(ByteBuffer buff: res.getBodyList())
					{
						ioSession.write(buff);
					}
					break;
				}
				case 38:
				{
					for(ByteBuffer buff: res.getBodyList())
					{
						ioSession.write(buff);
					}
					break;
				}
				case 39:
				{
					// tunneled responses go out on the paired response session
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vHost, ioSession);
					if (responseSession != null)
					{
						for(ByteBuffer buff: res.getBodyList())
						{
							responseSession.write(buff);
						}
					}
					break;
				}
				case 40:
				{
					for(ByteBuffer buff: res.getBodyList())
					{
						ioSession.write(buff);
					}
					break;
				}
				case 3:
				case 32:
				case 33:
				{
					int clientId = req.getClientId();

					// A positive client id lets the client's write listener see this response
					// before it is written.
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(appName);
						
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									ioSession.addWriteListener(writeListener);
							}
						}
					}
					res.setClientId(clientId);

					IoFuture writeFuture = ioSession.write(res);
					// Only protocol 3 blocks the calling thread until the write finishes.
					if (writeFuture != null && protocol == 3)
						writeFuture.join();
					break;
				}

				case 37:
				{
					// An invalid response is not written but still counts in the performance
					// counter above.
					if(res.isResponseValid())
						ioSession.write(res);	
				  break;
				}

			}
			
			res.notifyResponseStop();
			
			res.clearBody();
		}
		
		// Setting closed as well as clearing open stops processMessage from running the open
		// sequence again for this session.
		if (res.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);

			WMSLoggerFactory.getLogger(null).debug( Base64.lastIndexOf("", 1705));

			ioSession.close();
		}
		// Queuing a null makes the drain loop in messageReceived or sessionIdle run processIdle
		// next; called from sessionClosed or exceptionCaught it waits for the next event.
		if (res.isImmediateIdle())
		{
			synchronized (ioSession)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}
}
