/*
 * Runs the client side of an RTSP session for a media caster and builds the session description
 * text that getSDPData returns. doConnect opens the connection and onOpen sends the first request.
 * Each reply then flows through onMessage, a decoder, decodeBuffer, handleResponse and
 * handleRequestResponse, which sends the next request, one per accepted track, until
 * buildSessionDescription stores the result. Requests are numbered by cSeq and kept in
 * pendingRequests until their reply arrives, and sessionId, authInfo and the track tables are
 * shared by these steps under the worker's own lock. sessionStart, doIdle and close then start
 * delivery, send keepalives and tear down, releasing the UDP ports that were acquired.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Command names; the constructor lowercases each one into rtspCommands.
	 */
	public static final String RTSP_COMMANDS[] = new String[] { Base64.lastIndexOf("", 15 * 23), FileChunk.split(461 / 88, ""), FileChunk.split(804 / 120, ""),
			Base64.lastIndexOf("", 99 / 31), FileChunk.split(277 / 40, ""), FileChunk.split(35 - 42, ""), Base64.lastIndexOf("", 378 / 57),
			Base64.lastIndexOf("", 7 * 61), FileChunk.split(-56 - -62, ""), Base64.lastIndexOf("", 107 + 18), FileChunk.split(647 / 180, "") };
	/**
	 * Minimum capacity in bytes of the accumulation buffer that decodeMessage allocates; a larger
	 * first chunk sizes the buffer to that chunk instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Pairs one interleaved channel's message handler with a flag that makes its first frame be
	 * logged once.
	 */
	class TrackHolder
	{
		/**
		 * Starts true so decodeMessageInterleaved logs the first frame seen on this channel and
		 * then clears it.
		 */
		boolean warned = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * A payload slice queued during decoding and passed to its handler by onMessage after the
	 * worker lock is released; data may point into a whole receive buffer, so offset and length
	 * mark the payload.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Holds the credentials and challenge values of the last authentication round when
	 * storeAuthInfo is on, so each later request can carry its own authorization header.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicAuthorization = null;

		public AuthInfo()
		{
		}

		/**
		 * Returns basicAuthorization unchanged when it is set. Otherwise it rebuilds the value for
		 * this command and target: uri is recomputed from target without user info, as the full
		 * URI or only the path depending on authUseFullUri, the nonce count is taken from the
		 * worker's authNonceCounter, and the result of MD5DigestUtils.generateAuth is joined with
		 * the stored fields.
		 */
		public String getResponse(String command, String target)
		{

			String ret = "";
			
			if (basicAuthorization != null)
			{
				ret = basicAuthorization;
			}
			else
			{
				// A target that is not a valid URI is skipped silently, so the uri from the
				// previous call or from the challenge stays in use.
				try
				{
					URI tURI = new URI(target);
					URI uri = new URI(tURI.getScheme(), null, tURI.getHost(), tURI.getPort(), tURI.getPath(), tURI.getQuery(), tURI.getFragment());
					if (authUseFullUri)
						this.uri = uri.toString();
					else
						this.uri = tURI.getPath();
				}
				catch (Exception e)
				{					
				}
				// The nonce count comes from the worker-wide authNonceCounter, which is advanced
				// afterwards, so each request gets a later count than the one before.
				this.nonceCount = authNonceCounter + "";
				while (this.nonceCount.length() < 8)
					this.nonceCount = "" + this.nonceCount;
				authNonceCounter++;

				this.command = command;

				// The response depends on command and uri, so it is recomputed for every request
				// rather than reused.
				String resp = MD5DigestUtils.generateAuth(command, this.uri, username, password, realm, nonce, qop, nonceCount, clientNonce);

				ret = ret + Base64.lastIndexOf("", 37 - -48) + username + "";
				ret = ret + FileChunk.split(57 * 39, "") + realm + "";
				ret = ret + Base64.lastIndexOf("", -27 + 50) + nonce + "";
				ret = ret + Base64.lastIndexOf("", 965 / 201) + this.uri + "";
				// The qop, nonce count and client nonce fields are added only when the challenge
				// carried a qop.
				if (qop != null)
				{
					ret = ret + Base64.lastIndexOf("", 1013 / 244) + qop + "";
					ret = ret + FileChunk.split(59 - 55, "") + nonceCount;
					ret = ret + Base64.lastIndexOf("", 566 / 82) + clientNonce + "";
				}
				ret = ret + Base64.lastIndexOf("", 4 + 8) + resp + "";
				// A fixed prefix is put in front only after all fields have been joined.
				ret = FileChunk.split(594 / 155, "") + ret;
			}
			
			return ret;
		}

	}

	/**
	 * One media section of the description: its raw lines, the transport value the server returned
	 * for it, and connection details taken first from the description and then, lazily, from that
	 * transport.
	 */
	class RTSPTrack
	{
		public RTSPTrack()
		{
		}

		public String trackId = null;
		/**
		 * Every description line from this section's start up to the next section, including
		 * sections that were not accepted; buildSessionDescription replays them.
		 */
		public List<String> lines = new ArrayList<String>();
		/**
		 * Set from the reply to this track's per-track request; parsed on the first getter call
		 * that checks parsed.
		 */
		public String transport = null;
		/**
		 * Once true, parseTransport does not run again, even if transport changes later or the
		 * earlier parse failed.
		 */
		private boolean parsed = false;
		/**
		 * Seeded from the description's mline as port and port + 1, and overwritten by
		 * parseTransport when the transport names a port pair.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		/**
		 * Filled from hex text in the transport; stays 0 when none is given or the hex cannot be
		 * decoded.
		 */
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * -1 means no ttl; only positive values are ever written into requests or the description.
		 */
		private int ttl = -1;
		/**
		 * 0 until the first transport token matches one of two substrings; protocol 2 makes the
		 * second port-pair token be ignored with a warning.
		 */
		private int protocol = 0;

		/**
		 * Does not trigger parseTransport, so this stays null until another getter has parsed the
		 * transport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Returns ttl without parsing the transport, so it reflects only values taken from the
		 * description.
		 */
		public int getTTL()
		{
			return ttl;
		}

		/**
		 * Splits transport into tokens and scans them in order, so a later token overwrites a
		 * value set by an earlier one. An exception is logged and parsed is still set, keeping
		 * whatever fields were filled before the failure.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String transportToks[] = transport.split(Base64.lastIndexOf("", 51 + 96));
					// Only the first token decides protocol; if both substrings occur in it, the
					// second check wins and protocol ends as 1.
					if (transportToks.length > 0)
					{
						String val = transportToks[0].trim();

						if (val.indexOf(FileChunk.split(11 + 77, "")) >= 0)
						{
							protocol = 2;
						}
						if (val.indexOf(FileChunk.split(27 + 51, "")) >= 0)
						{
							protocol = 1;
						}
					}

					for (int t = 0; t < transportToks.length; t++)
					{
						String tok = transportToks[t].trim();

						// A bare token that sets multicast; no value is read from it.
						if (tok.equalsIgnoreCase(FileChunk.split(29 - -33, "")))
						{
							multicast = true;
						}
						else if (tok.startsWith(Base64.lastIndexOf("", 52 + 106)))
						{
							// Tries one separator and then a second one; the value is everything
							// after the separator found.
							int equalPos = tok.indexOf("");
							if (equalPos < 0)
								equalPos = tok.indexOf("");
							if (equalPos >= 0)
							{
								ssrcStr = tok.substring(equalPos + 1);
								// ssrcStr keeps the raw text even when decodeHexString returns
								// null, in which case ssrc keeps its earlier value.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (tok.startsWith(FileChunk.split(15 - -49, "")))
						{
							int equalPos = tok.indexOf("");
							if (equalPos < 0)
								equalPos = tok.indexOf("");
							if (equalPos >= 0)
							{
								destination = tok.substring(equalPos + 1);
							}
						}
						else if (tok.startsWith(FileChunk.split(41 + 27, "")))
						{
							int equalPos = tok.indexOf("");
							if (equalPos < 0)
								equalPos = tok.indexOf("");
							if (equalPos >= 0)
							{
								mode = tok.substring(equalPos + 1);
							}
						}
						else if (tok.startsWith(Base64.lastIndexOf("", 49 - -47)))
						{
							int equalPos = tok.indexOf("");
							if (equalPos < 0)
								equalPos = tok.indexOf("");
							if (equalPos >= 0)
							{
								// The port pair is split at a separator, the left part giving
								// clientPort and the right clientCPort; if the left parses and the
								// right does not, only clientPort changes.
								String ports = tok.substring(equalPos + 1);
								int dashPos = ports.indexOf("");
								if (dashPos >= 0)
								{
									String clientPortStr = ports.substring(0, dashPos);
									String clientCPortStr = ports.substring(dashPos + 1);
									try
									{
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (tok.startsWith(Base64.lastIndexOf("", -65 - -16)))
						{
							// With protocol 2 this token is logged and skipped, so the ports stay
							// as the earlier token or the description set them.
							if (protocol == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.split(23 - 58, "") + transport);
							}
							else
							{
								int equalPos = tok.indexOf("");
								if (equalPos < 0)
									equalPos = tok.indexOf("");
								if (equalPos >= 0)
								{
									String ports = tok.substring(equalPos + 1);
									int dashPos = ports.indexOf("");
									if (dashPos >= 0)
									{
										String clientPortStr = ports.substring(0, dashPos);
										String clientCPortStr = ports.substring(dashPos + 1);
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
				logger.error(Base64.lastIndexOf("", 189 / 55) + e.toString());
			}

			// Set outside the try so a failed parse is not repeated on every getter call.
			parsed = true;
		}
	}

	/**
	 * Supplies the media caster properties, the VHost whose RTP context hands out UDP ports, and
	 * the connection used by doConnect.
	 */
	private IApplicationInstance applicationInstance = null;

	/**
	 * Null until buildSessionDescription finishes; getSDPData returns it and sessionStart waits
	 * for it.
	 */
	private String sdpData = null;
	private String body = null;
	/**
	 * The URL exactly as passed to doConnect; targetUrl below is the copy that requests use, with
	 * user info cut out when stripUserInfo applies.
	 */
	private String url = null;
	private String targetUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;

	private IoSession session = null;

	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;

	/**
	 * Next sequence number; each request takes the current value and increments it, and replies
	 * are matched by it in pendingRequests.
	 */
	private int cSeq = 1;

	/**
	 * Accumulates bytes in the non-interleaved path; bytes before pendingOffset are already
	 * consumed and pendingEnd marks the end of received data.
	 */
	private byte[] pendingBuffer = null;
	private int pendingEnd = 0;
	private int pendingOffset = 0;

	/**
	 * Sent requests keyed by their sequence number, awaiting replies.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Accepted track ids in description order; trackIndex is the position of the next track to set
	 * up.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int trackIndex = 0;

	/**
	 * Taken from the first reply that carries one and not replaced afterwards.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Ping interval in milliseconds when no reply gave a session timeout; a property can override
	 * it.
	 */
	private int defaultTimeout = 15000;

	private boolean ignoreOtherTracks = false;

	private boolean stripUserInfo = true;

	private String bindAddress = null;

	private int bandwidth = 0;

	/**
	 * Base port of each UDP pair acquired for a per-track request; close releases every one.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();

	private Set<String> rtspCommands = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * -1 keeps doIdle from pinging until buildSessionDescription sets a real time.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMillis = 30000;

	private String credentials = null;

	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean authUseFullUri = false;

	/**
	 * Tail of an incomplete interleaved frame or message, joined in front of the next chunk.
	 */
	private RtmpLeftover leftover = null;

	/**
	 * Index of the next channel pair; pair n asks for channels 2n and 2n + 1.
	 */
	private int nextInterleavedChannel = 0;

	private RTPSession rtpSession = null;

	/**
	 * Channel number to handler, filled by sessionStart in interleaved mode.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Filled by interleaved decoding and the sender-report step, and emptied by onMessage after
	 * delivery.
	 */
	private List<PenndingInterleaveMessage> pendingMessages = new ArrayList<PenndingInterleaveMessage>();

	/**
	 * Base URL from a header of the description reply; used for track targets and the start
	 * request when useContentBase is on.
	 */
	private String contentBase = null;

	private boolean debug = false;

	/**
	 * Starts at 1 and is shared by the challenge handling and AuthInfo.getResponse.
	 */
	private int authNonceCounter = 1;
	private boolean storeAuthInfo = true;
	private AuthInfo authInfo = null;

	private String videoAttributes = null;
	private String audioAttributes = null;

	/**
	 * 1 selects interleaved framing over the connection; 2, the default, selects UDP or multicast
	 * transport with plain message decoding.
	 */
	private int transportMode = 2;

	private MediaCaster mediaCaster = null;

	private boolean audioEnabled = true;
	private boolean videoEnabled = true;

	/**
	 * Reads settings from the application's media caster properties; when those are null, every
	 * field keeps its default.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance applicationInstance)
	{
		super();
		this.provider = provider;
		this.applicationInstance = applicationInstance;
		this.mediaCaster = provider.getMediaCaster();

		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();

		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties props = applicationInstance.getMediaCasterProperties();
		if (props != null)
		{
			// The mode of an RTPMediaCaster is taken first, but an explicit property then
			// overrides it, giving 1 when true and 2 when false.
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();

			if (props.containsKey(FileChunk.split(24 - -45, "")))
			{
				if (props.getPropertyBoolean(FileChunk.split(59 - -32, ""), false))
					transportMode = 1;
				else
					transportMode = 2;
			}

			defaultTimeout = props.getPropertyInt(FileChunk.split(565 / 167, ""), defaultTimeout);
			bindAddress = props.getPropertyStr(FileChunk.split(-24 - 1, ""), bindAddress);
			bandwidth = props.getPropertyInt(Base64.lastIndexOf("", 5 * 43), bandwidth);
			useContentBase = props.getPropertyBoolean(Base64.lastIndexOf("", 598 / 141), useContentBase);
			ignoreOtherTracks = props.getPropertyBoolean(Base64.lastIndexOf("", 35 - 37), ignoreOtherTracks);
			debug = props.getPropertyBoolean(FileChunk.split(19 * 49, ""), debug);
			decodeCredentials = props.getPropertyBoolean(Base64.lastIndexOf("", 502 / 148), decodeCredentials);
			this.stripUserInfo = props.getPropertyBoolean(Base64.lastIndexOf("", 100 + 71), this.stripUserInfo);
			authUseFullUri = props.getPropertyBoolean(FileChunk.split(892 / 131, ""), authUseFullUri);
			storeAuthInfo = props.getPropertyBoolean(Base64.lastIndexOf("", 33 * 43), storeAuthInfo);

			audioEnabled = props.getPropertyBoolean(FileChunk.split(16 + 17, ""), audioEnabled);
			videoEnabled = props.getPropertyBoolean(Base64.lastIndexOf("", 33 * 37), videoEnabled);
			// bandwidth is read a second time under another key, and this later read wins when
			// both keys are present.
			bandwidth = props.getPropertyInt(Base64.lastIndexOf("", 890 / 219), bandwidth);
			videoAttributes = props.getPropertyStr(FileChunk.split(-29 - 27, ""), videoAttributes);
			audioAttributes = props.getPropertyStr(Base64.lastIndexOf("", 784 / 215), audioAttributes);
		}

		// The debug flag is forced on whenever the class logger itself is at debug level.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debug = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Writes at debug level when that is enabled and at info otherwise, so messages gated by the
	 * debug flag appear even without debug logging.
	 */
	public void logDebug(WMSLogger logger, String str)
	{
		if (logger.isDebugEnabled())
			logger.debug(str);
		else
			logger.info(str);
	}

	/**
	 * Same as the overload above, using this class's logger.
	 */
	public void logDebug(String str)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);

		if (logger.isDebugEnabled())
			logger.debug(str);
		else
			logger.info(str);
	}

	/**
	 * Builds a keepalive request to targetUrl with the stored authorization and session id and
	 * registers it like any other request, so its reply is matched by sequence number. Errors are
	 * logged and swallowed.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(Base64.lastIndexOf("", 49 * 11));
			req.setTarget(targetUrl);
			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(Base64.lastIndexOf("", 913 / 254), authInfo.getResponse(req.getCommand(), req.getTarget()));
			if (sessionId != null)
				req.addHeader(Base64.lastIndexOf("", 501 / 150), sessionId);

			// Registered before writing so that a fast reply already finds its entry.
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			provider.rtspMessageHook(req);

			byte[] msg = req.getMessage();

			if (debug)
				logDebug(Base64.lastIndexOf("", 7 - -32) + req.getCommand());

			session.write(ByteBuffer.wrap(msg));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 791 / 162) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first request of the chain, flagged as initial so its reply triggers the next
	 * step. authInfo is cleared first so a reconnect does not reuse old credentials.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.lastIndexOf("", 1 + 62));
				req.setTarget(targetUrl);
				req.setCSeq(cSeq);
				req.addHeader(Base64.lastIndexOf("", 999 / 172), "");

				req.setInitialReq(true);

				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				provider.rtspMessageHook(req);

				byte[] msg = req.getMessage();

				if (debug)
					logDebug(Base64.lastIndexOf("", -27 - -52) + req.getCommand() + "" + targetUrl + "\n" + req.toString());

				session.write(ByteBuffer.wrap(msg));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 37 - -20) + e.toString());
			e.printStackTrace();
		}
		// The session is registered with the singleton even if building or writing the request
		// failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Clearing the field stops doIdle from pinging and keeps sessionStart and close from writing
	 * to the closed session.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf("", 219 / 32));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Chunks waiting to be decoded in arrival order; processing is true while one thread drains
	 * them, and bufferLock guards both.
	 */
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	private boolean processing = false;
	private Object bufferLock = new Object();

	/**
	 * Serializes delivery: the thread that finds processing false becomes the drainer and decodes
	 * chunks in arrival order until the queue is empty, while other threads only enqueue. If chunk
	 * B arrives while A is decoding, B's thread returns at once and A's thread picks up B next.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer m = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(message);
			if (!processing)
			{
				m = queuedBuffers.remove(0);
				processing = true;
			}
		}
		// another call is already draining the queue
		if (m == null)
			return;
		while (true)
		{
			// transportMode is read on each pass, so a change from setRTPRequestTransportMode
			// applies from the next chunk on.
			if (transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, m);
				}

				// Handlers run after the whole chunk is decoded and outside the worker lock, so
				// media handling does not run while that lock is held.
				for (PenndingInterleaveMessage pendingMsg : pendingMessages)
				{
					pendingMsg.handler.handleMessage(null, pendingMsg.data, pendingMsg.offset, pendingMsg.length);
				}
				pendingMessages.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, m);
				}
			}

			// The empty check and the reset of processing happen under the same lock as enqueuing,
			// so a chunk added in between is always picked up by this loop.
			synchronized (bufferLock)
			{
				if (queuedBuffers.size() > 0)
				{
					m = queuedBuffers.remove(0);
					continue;
				}
				else
					processing = false;
			}
			break;
		}
	}

	/**
	 * Splits a chunk into interleaved binary frames and text messages, reading the backing array
	 * from index 0 to limit. Frames are queued for their channel's handler, text messages go to
	 * decodeBuffer, and an incomplete tail is saved in leftover for the next chunk.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		byte[] buffer = message.array();
		int endOfBuffer = message.limit();
		int offset = 0;

		// join with leftover buffer, if needed
		if (leftover != null)
		{
			// Example: a 3-byte leftover and a 100-byte chunk become one 103-byte buffer with the
			// leftover bytes first.
			RtmpLeftover d = leftover;
			leftover = null;

			byte[] tbuf = new byte[endOfBuffer + d.len];
			System.arraycopy(d.buffer, d.offset, tbuf, 0, d.len);
			System.arraycopy(buffer, 0, tbuf, d.len, endOfBuffer);
			buffer = tbuf;
			endOfBuffer = buffer.length;
		}

		do
		{
			if (buffer[offset] == '$')
			{ // channel

				if ((endOfBuffer - offset) < 4)
					break;

				// Frame layout is marker, channel byte, then a 16-bit big-endian length before the
				// payload; length bytes 0x01 0x2C give 300, so the frame spans 304 bytes, and with
				// fewer present decoding stops and the rest is kept.
				int msgLen = ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
				if ((endOfBuffer - offset) < msgLen + 4)
					break;

				int chann = buffer[offset + 1] & 0xFF;
				TrackHolder th = interleavedTracks.get(new Integer(chann));
				// Frames on channels without a registered holder are skipped by advancing past
				// them.
				if (th != null)
				{
					PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
					// The queued message refers to this buffer directly; onMessage delivers it
					// before the next chunk is decoded.
					pendingMsg.data = buffer;
					pendingMsg.offset = offset + 4;
					pendingMsg.length = msgLen;
					pendingMsg.handler = th.handler;
					pendingMessages.add(pendingMsg);

					if (th.warned)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.split(105 - 42, "") + chann);
						th.warned = false;
					}

				}
				offset += (4 + msgLen);
			}
			else
			{ // request/response
				// rloc[0] + rloc[1] is taken as the total size of the message; null means its
				// headers are not complete yet.
				int[] rloc = RTSPRequestMessage.quickParseHeader(buffer, offset, endOfBuffer - offset);
				if (rloc == null)
					break;
				if ((endOfBuffer - offset) < (rloc[0] + rloc[1]))
					break;

				// The whole message slice is handed over and offset advances by its full size,
				// whatever decodeBuffer reports as used.
				decodeBuffer(session, buffer, offset, rloc[0] + rloc[1]);
				offset += rloc[0] + rloc[1];
			}
		}
		while (offset < endOfBuffer);

		// Remaining bytes are copied into a new array of exactly their size.
		if (offset < endOfBuffer)
		{
			byte[] tBuf = new byte[endOfBuffer - offset];
			System.arraycopy(buffer, offset, tBuf, 0, endOfBuffer - offset);
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = tBuf;
			newLeftover.offset = 0;
			newLeftover.len = tBuf.length;
			leftover = newLeftover;
		}
	}

	/**
	 * Non-interleaved path: appends the chunk to pendingBuffer and passes everything not yet
	 * consumed to decodeBuffer, which consumes only complete replies. Errors are logged and
	 * swallowed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message != null)
			{
				int msgLen = message.remaining();
				if (pendingBuffer == null)
				{
					pendingOffset = 0;
					pendingEnd = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, msgLen)];
				}

				// Example: with a 2048-byte buffer, pendingEnd 1000 and a 1500-byte chunk, a
				// 2500-byte array is made and bytes 0 to 999 are copied; consumed bytes before
				// pendingOffset are copied too, since nothing is compacted until the reset below.
				if ((pendingEnd + msgLen) > pendingBuffer.length)
				{
					byte[] b = pendingBuffer;
					pendingBuffer = new byte[pendingEnd + msgLen];
					System.arraycopy(b, 0, pendingBuffer, 0, pendingEnd);
					b = null;
				}

				message.get(pendingBuffer, pendingEnd, msgLen);
				pendingEnd += msgLen;

				int usedBytes = decodeBuffer(session, pendingBuffer, pendingOffset, (pendingEnd - pendingOffset));

				pendingOffset += usedBytes;

				// Once every byte is consumed the buffer is dropped and the next chunk allocates a
				// fresh one.
				if (pendingOffset == pendingEnd)
				{
					pendingBuffer = null;
					pendingOffset = 0;
					pendingEnd = 0;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 249 / 41) + e.toString());
		}
	}

	/**
	 * Parses as many complete replies as fit in the slice and returns the bytes they used. All
	 * replies are parsed before any is handled; a parse error stops parsing, but replies parsed
	 * before it are still handled and counted.
	 */
	private final int decodeBuffer(IoSession session, byte[] buffer, int offset, int length)
	{
		int usedBytes = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			int messageLen = 0;
			do
			{
				messageLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, length);
				// 0, or a length larger than the bytes available, means the reply is incomplete,
				// so its bytes are left for the next call.
				if (messageLen == 0 || messageLen > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context is contentBase once known and a fixed label before that.
				response.setLoggingContext((contentBase != null) ? contentBase : Base64.lastIndexOf("", 887 / 132));
				response.parseMessage(buffer, offset, messageLen);
				responses.add(response);

				offset += messageLen;
				length -= messageLen;
				usedBytes += messageLen;
			}
			while (length != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(102 + 31, "") + e.toString());
		}

		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse : responses)
			{
				handleResponse(session, rtspResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 774 / 160) + e.toString());
		}

		return usedBytes;
	}

	/**
	 * Routes one parsed message. A negative sequence number is logged and the message dropped.
	 * When the protocol field matches the constant, the message came from the server and is
	 * answered directly; otherwise it is matched against pendingRequests by sequence number.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse)
	{
		try
		{
			int cSeq = rtspResponse.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 23 - 35));
				return;
			}

			String proto = rtspResponse.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debug)
			{
				logDebug(logger, FileChunk.split(11 - 41, "") + rtspResponse.toString());
			}

			if (proto.equalsIgnoreCase(Base64.lastIndexOf("", 7 * 5)))
			{

				// The session id is captured here too so the answer can carry it.
				if (sessionId == null)
				{
					String sessionIdTest = rtspResponse.getSessionId();
					if (sessionIdTest != null)
					{
						sessionId = sessionIdTest;
						sessionTimeout = rtspResponse.getSessionTimeout();
					}
				}

				// The answer takes its first field from getResponse, uses a fixed target and
				// protocol, and echoes the server's sequence number, so it neither uses cSeq nor
				// enters pendingRequests.
				RTPSessionDescriptionDataProviderBasicRTSPRequest respReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				respReq.setCommand(rtspResponse.getResponse());
				respReq.setTarget(FileChunk.split(223 / 34, ""));
				respReq.setProtocol(FileChunk.split(-44 - 52, ""));

				if (sessionId != null)
					respReq.addHeader(Base64.lastIndexOf("", 11 - 8), sessionId);

				if (authInfo != null)
					respReq.addHeader(FileChunk.split(39 * 43, ""), authInfo.getResponse(respReq.getCommand(), respReq.getTarget()));

				respReq.setCSeq(rtspResponse.getCSeq());
				provider.rtspMessageHook(respReq);

				if (debug)
					logDebug(logger, FileChunk.split(37 * 47, "") + respReq.getCommand() + " " + respReq.getTarget() + " " + respReq.getProtocol()
							+ Base64.lastIndexOf("", 19 - -52) + rtspResponse.getCSeq() + Base64.lastIndexOf("", -65 - 31) + sessionId);

				session.write(ByteBuffer.wrap(respReq.getMessage()));
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
				if (request != null)
				{
					handleRequestResponse(session, request, rtspResponse);

					// The local cSeq shadows the field. The matched request stays in
					// pendingRequests, guarded by its handled flag, and entries with consecutive
					// lower numbers are removed up to the first gap: with 3, 4 and 5 pending, a
					// reply to 5 removes 4 and 3.
					cSeq--;
					while (pendingRequests.remove(new Integer(cSeq)) != null)
					{
						cSeq--;
					}
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(61 * 53, "") + cSeq);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(39 + 70, "") + e.toString());
		}
	}

	/**
	 * Acts once per request, since the handled flag makes later replies with the same sequence
	 * number be ignored. Status 401 starts an authentication retry; otherwise the branch is picked
	 * by the command of the request, not by anything in the reply.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse)
	{
		try
		{
			if (debug)
				logDebug(FileChunk.split(1102 / 194, "") + request.getCommand() + Base64.lastIndexOf("", -58 - -9) + rtspResponse.getHeader(FileChunk.split(8 - 36, ""))
						+ FileChunk.split(385 / 63, "") + rtspResponse.getStatus() + FileChunk.split(10 + 107, "") + request.isHandled());

			if (!request.isHandled())
			{
				int status = rtspResponse.getStatus();

				// The first reply carrying a session id sets sessionId and sessionTimeout.
				if (sessionId == null)
				{
					String sessionIdTest = rtspResponse.getSessionId();
					if (sessionIdTest != null)
					{
						sessionId = sessionIdTest;
						sessionTimeout = rtspResponse.getSessionTimeout();
					}
				}

				RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();

				if (status == 401)
				{
					// A 401 to a request that already carried authorization is only logged, so
					// wrong credentials do not cause endless retries.
					if (request.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.split(454 / 109, "") + status + FileChunk.split(1264 / 196, ""));
					}
					else if (credentials != null)
					{
						// credentials come from the URL's user info in doConnect; without the
						// separator, the whole string is the username and password stays empty.
						String username = credentials;
						String password = "";

						int pos = credentials.indexOf("");
						if (pos >= 0)
						{
							password = credentials.substring(pos + 1);
							username = credentials.substring(0, pos);
						}

						// A value that fails to decode is kept as it was.
						if (decodeCredentials)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, FileChunk.split(68 + 78, ""));
								}
								catch (Exception e)
								{
									// ignore decoding errors
								}
							}
							if (username != null)
							{
								try
								{
									username = URLDecoder.decode(username, FileChunk.split(935 / 153, ""));
								}
								catch (Exception e)
								{
									// ignore decoding errors
								}
							}
						}

						String digestAuth = null;
						String basicAuth = null;
						List<String> authHeaders = null;
						String defaultAuth = null;

						authHeaders = rtspResponse.getHeaderList(FileChunk.split(1205 / 235, ""));
						// A later matching header replaces an earlier one, and defaultAuth ends as
						// the last header of any kind, used only in the warning when neither
						// matched; digestAuth is preferred when both are present.
						for (String authHeader : authHeaders)
						{
							if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf("", 63 * 3)))
							{
								digestAuth = authHeader;
							}
							else if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf("", -66 - 5)))
							{
								basicAuth = authHeader;
							}
							defaultAuth = authHeader;
						}

						if (digestAuth != null)
						{
							// Challenge parameters are parsed from the text after the fixed
							// prefix.
							Map params = AuthenticationUtils.parseAuthenticationValues(digestAuth.substring(Base64.lastIndexOf("", 23 * 47).length()));

							String nonce = null;
							String qop = null;
							String nonceCount = null;
							String clientNonce = null;
							String response = null;
							String uri = null;
							String realm = null;

							try
							{
								URI tURI = new URI(targetUrl);
								// Rebuilding the URI with null user info drops the credentials;
								// authUseFullUri picks the full URI or only its path, and a uri
								// parameter in the challenge replaces either.
								URI tsURI = new URI(tURI.getScheme(), null, tURI.getHost(), tURI.getPort(), tURI.getPath(), tURI.getQuery(), tURI.getFragment());
								if (authUseFullUri)
									uri = tsURI.toString();
								else
									uri = tURI.getPath();
							}
							catch (Exception e)
							{
							}

							String command = request.getCommand();

							realm = (String) params.get(Base64.lastIndexOf("", 109 + 5));
							nonce = (String) params.get(FileChunk.split(11 - -21, ""));

							qop = (String) params.get(Base64.lastIndexOf("", 5 * 49));

							if (params.containsKey(Base64.lastIndexOf("", 63 * 23)))
								uri = (String) params.get(Base64.lastIndexOf("", 21 * 13));

							// With a qop, the client nonce is 4 SecureRandom bytes as 8 hex
							// characters and the nonce count is taken from authNonceCounter, which
							// is then advanced.
							if (qop != null)
							{
								byte[] randomBytes = new byte[4];
								Random random = new SecureRandom();
								random.nextBytes(randomBytes);
								clientNonce = BufferUtils.encodeHexString(randomBytes);
								nonceCount = authNonceCounter + "";
								while (nonceCount.length() < 8)
									nonceCount = "" + nonceCount;

								authNonceCounter++;
							}

							// Storing lets every later request add authorization through
							// AuthInfo.getResponse, which keeps advancing the same counter.
							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.command = command;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.clientNonce = clientNonce;
							}

							response = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);

							String authHeaderValue = "";
							authHeaderValue = authHeaderValue + FileChunk.split(49 - -10, "") + username + "";
							authHeaderValue = authHeaderValue + Base64.lastIndexOf("", -24 - -56) + realm + "";
							authHeaderValue = authHeaderValue + Base64.lastIndexOf("", 39 + 59) + nonce + "";
							authHeaderValue = authHeaderValue + FileChunk.split(891 / 148, "") + uri + "";
							if (qop != null)
							{
								authHeaderValue = authHeaderValue + Base64.lastIndexOf("", 74 - 5) + qop + "";
								authHeaderValue = authHeaderValue + Base64.lastIndexOf("", 41 * 61) + nonceCount;
								authHeaderValue = authHeaderValue + Base64.lastIndexOf("", 19 + 86) + clientNonce + "";
							}
							authHeaderValue = authHeaderValue + Base64.lastIndexOf("", 939 / 215) + response + "";

							// The original request is cloned and resent under a new sequence
							// number as its own pending entry; the original is marked handled at
							// the end of this method.
							RTPSessionDescriptionDataProviderBasicRTSPRequest r = request.clone();
							r.setCSeq(this.cSeq);
							r.addHeader(FileChunk.split(45 * 45, ""), FileChunk.split(846 / 141, "") + authHeaderValue);
							// Flags the retry so that another 401 on it only logs a warning.
							r.setAuthResponse(true);

							pendingRequests.put(new Integer(this.cSeq), r);
							this.cSeq++;
							provider.rtspMessageHook(r);

							if (debug)
								logDebug(Base64.lastIndexOf("", 101 - 39) + r.getCommand() + "\n" + r.toString());

							session.write(ByteBuffer.wrap(r.getMessage()));
						}
						else if (basicAuth != null)
						{
							AuthenticationUtils.parseAuthenticationValues(basicAuth.substring(FileChunk.split(87 + 2, "").length()));
							String response = "";
							// The value encodes the raw credentials string from the URL, not the
							// decoded username and password.
							response += " " + Base64.encodeBytes(credentials.getBytes());

							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								// With basicAuthorization set, getResponse returns this same value
								// for every later request.
								authInfo.basicAuthorization = Base64.lastIndexOf("", 31 * 53) + response;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest r = request.clone();
							r.setCSeq(this.cSeq);
							r.addHeader(Base64.lastIndexOf("", 127 - 44), Base64.lastIndexOf("", 211 / 70) + response);
							r.setAuthResponse(true);

							pendingRequests.put(new Integer(this.cSeq), r);
							this.cSeq++;
							provider.rtspMessageHook(r);

							if (debug)
								logDebug(Base64.lastIndexOf("", 53 * 55) + r.getCommand() + "\n" + r.toString());

							session.write(ByteBuffer.wrap(r.getMessage()));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf("", 57 * 41) + status + FileChunk.split(11 * 53, "") + defaultAuth);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.split(-58 - -24, "") + status + Base64.lastIndexOf("", 939 / 203));
					}
				}
				else if (request.getCommand().equals(Base64.lastIndexOf("", 1214 / 221)))
				{
					// Only the reply to the request sent by onOpen advances the chain; any other
					// request with this command ends here.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(Base64.lastIndexOf("", 49 * 15));
						req.setTarget(targetUrl);
						req.setCSeq(cSeq);
						if (authInfo != null)
							req.addHeader(Base64.lastIndexOf("", 1368 / 252), authInfo.getResponse(req.getCommand(), req.getTarget()));

						pendingRequests.put(new Integer(cSeq), req);
						cSeq++;
						provider.rtspMessageHook(req);

						if (debug)
							logDebug(FileChunk.split(117 + 122, "") + req.getCommand() + "\n" + req.toString());

						session.write(ByteBuffer.wrap(req.getMessage()));
					}
				}
				else if (request.getCommand().equals(FileChunk.split(8 - 42, "")))
				{
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.split(66 + 117, "") + status);
					}
					else
					{
						// The header, when present, becomes contentBase for later targets.
						String ct = rtspResponse.getHeader(FileChunk.split(55 * 61, ""));
						if (ct != null)
							contentBase = ct;

						body = rtspResponse.getBodyAsString();
						if (body != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (debug)
								logDebug(logger, body);

							// Track tables are rebuilt on each description; a pseudo-track under a
							// fixed key collects the lines before the first media section.
							trackIds.clear();
							tracks.clear();
							RTSPTrack currTrack = new RTSPTrack();
							currTrack.trackId = FileChunk.split(37 - -23, "");
							tracks.put(currTrack.trackId, currTrack);
							// Line endings are normalized, one sequence and then lone carriage
							// returns becoming newlines, so empty entries can appear and end up as
							// empty trimmed lines.
							body = body.replace(FileChunk.split(86 + 48, ""), "\n").replace("\r", "\n");
							String bodyLines[] = body.split("\n");
							boolean isMedia = false;
							String mediaType = "";
							String sdpDestination = null;
							int sdpTTL = -1;
							boolean sdpMulticast = false;
							for (int l = 0; l < bodyLines.length; l++)
							{
								String line = bodyLines[l].trim();
								// A new media section starts a fresh track that inherits any
								// destination, multicast flag and positive ttl given before the
								// first section.
								if (line.startsWith(FileChunk.split(5 * 21, "")))
								{
									currTrack = new RTSPTrack();
									if (sdpDestination != null)
									{
										currTrack.destination = sdpDestination;
										currTrack.multicast = sdpMulticast;
									}
									if (sdpTTL > 0)
										currTrack.ttl = sdpTTL;
									// The first two characters are dropped; the first token is the
									// media type and the leading part of the second is the port,
									// so port 5004 gives clientPort 5004 and clientCPort 5005,
									// while 0 or a non-number leaves both at 0.
									String mline = line.substring(2);
									String mlineToks[] = mline.split(Base64.lastIndexOf("", 103 - 26));
									if (mlineToks.length > 1)
									{
										try
										{
											mediaType = mlineToks[0];
											String portStr = mlineToks[1].split("")[0];
											int port = Integer.parseInt(portStr);
											if (port > 0)
											{
												currTrack.clientPort = port;
												currTrack.clientCPort = port + 1;
											}
										}
										catch (Exception e)
										{
										}
									}

									isMedia = true;
								}
								else if (line.startsWith(FileChunk.split(29 * 17, "")))
								{
									// A cline's third token is the destination, with an optional
									// ttl after a separator; before any media section it sets
									// defaults for later sections, inside one it applies only to
									// the current track.
									String content = line.substring(2).trim();
									if (content.length() > 0)
									{
										String cline = content;
										String clineToks[] = cline.split(Base64.lastIndexOf("", -36 - -14));
										if (clineToks.length >= 3)
										{
											String destinationStr = clineToks[2].trim();
											int ttlIdx = destinationStr.indexOf("");
											String ttlStr = null;
											if (ttlIdx >= 0)
											{
												ttlStr = destinationStr.substring(ttlIdx + 1);
												destinationStr = destinationStr.substring(0, ttlIdx);
											}
											if (ttlStr != null)
											{
												int ttl = -1;
												try
												{
													ttl = Integer.parseInt(ttlStr);
												}
												catch (Exception e)
												{
												}
												if (ttl > 0)
												{
													if (!isMedia)
														sdpTTL = ttl;
													else
														currTrack.ttl = ttl;
												}
											}

											boolean isMulticastAddr = NetworkUtils.isAddressMulticast(destinationStr);
											if (!isMedia)
											{
												sdpDestination = destinationStr;
												sdpMulticast = isMulticastAddr;
											}
											else
											{
												currTrack.destination = destinationStr;
												currTrack.multicast = isMulticastAddr;
											}
										}
									}
								}
								else if (line.startsWith(Base64.lastIndexOf("", 96 + 109)))
								{
									// The track id is the text after the separator; outside a
									// media section it is ignored.
									int equalPos = line.indexOf("");
									if (equalPos >= 0)
									{
										String trackId = line.substring(equalPos + 1);
										if (isMedia)
										{
											// mediaType is matched case-insensitively by substring
											// against two constants, and the first match decides;
											// a type matching neither is kept only when
											// ignoreOtherTracks is off. A rejected section is
											// never put into tracks, but its lines still collect
											// on it.
											boolean okToAdd = true;
											if (mediaType.toLowerCase().indexOf(FileChunk.split(63 - -29, "")) >= 0)
												okToAdd = this.videoEnabled;
											else if (mediaType.toLowerCase().indexOf(FileChunk.split(885 / 229, "")) >= 0)
												okToAdd = this.audioEnabled;
											else
												okToAdd = !ignoreOtherTracks;

											if (okToAdd)
											{
												trackIds.add(trackId);
												currTrack.trackId = trackId;
												tracks.put(currTrack.trackId, currTrack);
											}
										}
									}
								}
								// Every line, the section's own mline included, is recorded on the
								// current track.
								currTrack.lines.add(line);
							}

							// When a media section was seen but none had an accepted id line, the
							// last section is registered so that setup can proceed with one track.
							if (trackIds.size() <= 0 && currTrack != null)
							{
								if (isMedia)
								{
									String trackId = "";
									trackIds.add(trackId);
									currTrack.trackId = trackId;
									tracks.put(currTrack.trackId, currTrack);
								}
							}

							if (debug)
							{
								String trackDebug = "";
								for (String trackName : tracks.keySet())
								{
									if (trackDebug.length() > 0)
										trackDebug += "";
									if (trackName.length() <= 0)
										trackName = Base64.lastIndexOf("", -65 - 40);
									trackDebug += trackName;
								}
								logDebug(Base64.lastIndexOf("", 317 / 78) + trackIds.size() + FileChunk.split(448 / 83, "") + trackDebug + "");
							}

							// Sends the per-track request for the first accepted track; the others
							// follow one per reply in the per-track branch below.
							if (trackIds.size() > trackIndex)
							{
								String trackId = trackIds.get(trackIndex);
								RTSPTrack sdpTrack = tracks.get(trackId);
								trackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest r = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								r.setCommand(Base64.lastIndexOf("", 19 * 17));

								// Target choice: an id containing the constant is used as given;
								// otherwise it is appended to contentBase, with a separator
								// inserted when neither side supplies one; otherwise it goes into
								// targetUrl ahead of any query part.
								if (trackId.indexOf(FileChunk.split(40 + 114, "")) >= 0)
									r.setTarget(trackId);
								else if (useContentBase && contentBase != null)
								{
									String newTrackId = contentBase + trackId;
									if (!contentBase.endsWith("") && !trackId.startsWith(""))
										newTrackId = contentBase + "" + trackId;
									r.setTarget(newTrackId);
								}
								else
								{
									int qPos = targetUrl.indexOf("");
									if (qPos >= 0)
									{
										r.setTarget(targetUrl.substring(0, qPos) + "" + trackId + targetUrl.substring(qPos));
									}
									else
									{
										r.setTarget(targetUrl + "" + trackId);
									}
								}

								if (sessionId != null)
									r.addHeader(Base64.lastIndexOf("", 9 - 60), sessionId);

								// Interleaved mode asks for a channel pair, nextInterleavedChannel
								// 1 giving channels 2 and 3; multicast repeats the description's
								// destination, ports and ttl; otherwise a UDP pair is acquired and
								// its base kept for close, base 6000 giving 6000 and 6001.
								if (transportMode == 1)
								{
									r.addHeader(Base64.lastIndexOf("", 41 * 31), FileChunk.split(1174 / 188, "") + ((nextInterleavedChannel << 1) + 0) + ""
											+ ((nextInterleavedChannel << 1) + 1));
									nextInterleavedChannel++;
								}
								else if (sdpTrack.multicast)
								{
									r.addHeader(Base64.lastIndexOf("", 61 * 59), FileChunk.split(-24 - 28, "") + sdpTrack.destination
											+ FileChunk.split(28 + 115, "") + sdpTrack.clientPort + "" + sdpTrack.clientCPort
											+ ((sdpTrack.ttl > 0) ? (Base64.lastIndexOf("", 21 * 57) + sdpTrack.ttl) : ""));

								}
								else
								{
									int udpPort = rtpContext.acquireUDPPortPair();
									acquiredPorts.add(new Integer(udpPort));

									r.addHeader(Base64.lastIndexOf("", 118 - 2), FileChunk.split(13 * 29, "") + udpPort + ""
											+ (udpPort + 1));
								}

								// The bandwidth header is added only for a positive value.
								if (bandwidth > 0)
									r.addHeader(FileChunk.split(57 * 27, ""), bandwidth + "");

								r.setCSeq(this.cSeq);
								if (authInfo != null)
									r.addHeader(Base64.lastIndexOf("", 26 + 75), authInfo.getResponse(r.getCommand(), r.getTarget()));
								// The track id travels with the request so the reply branch can
								// find the matching RTSPTrack.
								r.setTrackId(trackId);

								pendingRequests.put(new Integer(this.cSeq), r);
								this.cSeq++;
								provider.rtspMessageHook(r);

								if (debug)
									logDebug(Base64.lastIndexOf("", 41 - -37) + r.getCommand() + "\n" + r.toString());

								session.write(ByteBuffer.wrap(r.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.lastIndexOf("", 785 / 123)))
				{
					String trackId = request.getTrackId();
					RTSPTrack sdpTrack = tracks.get(trackId);
					if (sdpTrack != null)
					{
						// The header value is stored unparsed; getters in buildSessionDescription
						// parse it later.
						sdpTrack.transport = rtspResponse.getHeader(FileChunk.split(6 - -38, ""));
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf("", 13 + 111) + trackId);

					// The next track uses the same target and transport rules as the first; when
					// no ids remain, the description is built instead.
					if (trackIds.size() > trackIndex)
					{
						String trackId2 = trackIds.get(trackIndex);
						sdpTrack = tracks.get(trackId2);
						trackIndex++;
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(Base64.lastIndexOf("", 690 / 109));

						if (trackId2.indexOf(Base64.lastIndexOf("", 624 / 104)) >= 0)
							req.setTarget(trackId2);
						else if (useContentBase && contentBase != null)
						{
							String newTrackId = contentBase + trackId2;
							if (!contentBase.endsWith("") && !trackId2.startsWith(""))
								newTrackId = contentBase + "" + trackId2;
							req.setTarget(newTrackId);
						}
						else
						{
							int qPos = targetUrl.indexOf("");
							if (qPos >= 0)
							{
								req.setTarget(targetUrl.substring(0, qPos) + "" + trackId2 + targetUrl.substring(qPos));
							}
							else
							{
								req.setTarget(targetUrl + "" + trackId2);
							}
						}

						if (sessionId != null)
							req.addHeader(FileChunk.split(7 - -56, ""), sessionId);

						if (transportMode == 1)
						{
							req.addHeader(Base64.lastIndexOf("", 835 / 156), FileChunk.split(38 - 52, "") + ((nextInterleavedChannel << 1) + 0) + ""
									+ ((nextInterleavedChannel << 1) + 1));
							nextInterleavedChannel++;
						}
						else if (sdpTrack.multicast)
						{
							req.addHeader(FileChunk.split(133 / 43, ""), Base64.lastIndexOf("", 122 - 42) + sdpTrack.destination
									+ Base64.lastIndexOf("", 986 / 254) + sdpTrack.clientPort + "" + sdpTrack.clientCPort
									+ ((sdpTrack.ttl > 0) ? (FileChunk.split(1177 / 171, "") + sdpTrack.ttl) : ""));
						}
						else
						{
							int udpPort = rtpContext.acquireUDPPortPair();
							acquiredPorts.add(new Integer(udpPort));

							req.addHeader(Base64.lastIndexOf("", 51 * 41), Base64.lastIndexOf("", 57 * 3) + udpPort + ""
									+ (udpPort + 1));
						}

						if (bandwidth > 0)
							req.addHeader(FileChunk.split(44 - 60, ""), bandwidth + "");

						req.setCSeq(this.cSeq);
						if (authInfo != null)
							req.addHeader(Base64.lastIndexOf("", -45 - -34), authInfo.getResponse(req.getCommand(), req.getTarget()));
						req.setTrackId(trackId2);

						pendingRequests.put(new Integer(this.cSeq), req);
						this.cSeq++;

						// In this branch the request is written before the hook runs, while the
						// other builders call the hook first.
						session.write(ByteBuffer.wrap(req.getMessage()));
						if (debug)
							logDebug(Base64.lastIndexOf("", 51 * 39) + req.getCommand() + "\n" + req.toString());
						provider.rtspMessageHook(req);
					}
					else
					{
						buildSessionDescription();
					}

				}
				else if (request.getCommand().equals(Base64.lastIndexOf("", 418 / 69)))
				{
					// Only interleaved mode uses this reply: each rtpInfo entry naming a track and
					// an RTP timestamp yields a synthetic sender report for that track.
					if (transportMode == 1)
					{
						if (rtpSession != null)
						{
							RTPStream stream = rtpSession.getRTSPStream();
							if (stream != null)
							{
								String rtpInfo = rtspResponse.getHeader(Base64.lastIndexOf("", 100 - 21));
								if (rtpInfo != null)
								{
									rtpInfo = rtpInfo.trim();
									if (rtpInfo.length() > 0)
									{
										// One NTP timestamp is taken for all entries of this
										// reply.
										long nexNTPTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
										String rtpInfoList[] = rtpInfo.split(Base64.lastIndexOf("", 6 + 63));
										for (int i = 0; i < rtpInfoList.length; i++)
										{
											String rtpInfoStr = rtpInfoList[i].trim();
											if (rtpInfoStr.length() > 0)
											{
												String url = null;
												long seq = -1;
												long rtpTs = -1;
												// Each entry splits into parts; a part without a
												// separator keeps its whole text as the name and a
												// null value.
												String rtpInfoPartList[] = rtpInfoStr.split(Base64.lastIndexOf("", 17 + 24));
												for (int p = 0; p < rtpInfoPartList.length; p++)
												{
													String rtpInfoPart = rtpInfoPartList[p].trim();
													if (rtpInfoPart.length() > 0)
													{
														String name = rtpInfoPart;
														String value = null;

														int eqIdx = rtpInfoPart.indexOf("");
														if (eqIdx >= 0)
														{
															name = rtpInfoPart.substring(0, eqIdx).trim();
															value = rtpInfoPart.substring(eqIdx + 1).trim();
														}

														if (name.equalsIgnoreCase(Base64.lastIndexOf("", 32 - -15)))
														{
															url = value;
														}
														else if (name.equalsIgnoreCase(FileChunk.split(55 * 45, "")))
														{
															try
															{
																rtpTs = Long.parseLong(value);
															}
															catch (Exception e)
															{

															}
														}
														else if (name.equalsIgnoreCase(FileChunk.split(200 / 47, "")))
														{
															try
															{
																seq = Long.parseLong(value);
															}
															catch (Exception e)
															{

															}
														}
													}
												}

												// Entries without a url or a parseable timestamp are
												// skipped; the track name is the text after the last
												// separator of the url.
												if (url != null && rtpTs >= 0)
												{
													String trackName = url;
													int slashPos = url.lastIndexOf("");
													if (slashPos >= 0)
														trackName = url.substring(slashPos + 1);

													RTPTrack track = stream.getTrack(trackName);
													if (track != null)
													{
														// The report pairs the current NTP time with the
														// reply's RTP timestamp and is queued to the track's
														// RTCP handler, which onMessage calls after
														// decoding; resync on sender reports is then turned
														// off for the stream.
														byte[] senderBuffer = RTCPUtils.createSenderReport(track, nexNTPTime, rtpTs, 0, 0);
														if (senderBuffer != null)
														{
															PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
															pendingMsg.data = senderBuffer;
															pendingMsg.offset = 0;
															pendingMsg.length = senderBuffer.length;
															pendingMsg.handler = track.getRTCPMessageHandler();
															pendingMessages.add(pendingMsg);

															WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf("", 126 - 36) + trackName);

															stream.setResyncAudioVideoOnSR(false);
														}
													}
												}
											}
										}
									}
								}

							}
						}

					}

				}
				else if (request.getCommand().equals(FileChunk.split(466 / 104, "")))
				{
					session.close();
				}
				// Marked handled whatever the branch or status, so a repeated reply does nothing.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 39 * 13) + e.toString());
		}
	}

	/**
	 * Assembles the final description from the recorded lines: session-level lines first, then
	 * each accepted track in trackIds order with its mline rewritten from the negotiated
	 * transport. The result goes into sdpData under the lock and ping timing is set.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdp = "";

			RTSPTrack sdpTrack = tracks.get(FileChunk.split(15 * 49, ""));
			if (sdpTrack != null)
			{
				for (String line : sdpTrack.lines)
				{
					// Lines with one prefix are left out of the session-level part.
					if (!line.startsWith(Base64.lastIndexOf("", 44 + 61)))
					{
						sdp += line + FileChunk.split(43 + 36, "");
					}
				}
			}

			// A configured bindAddress adds one line after the session-level lines.
			if (bindAddress != null)
			{
				sdp += Base64.lastIndexOf("", 63 * 63) + bindAddress + Base64.lastIndexOf("", -29 - 15);
			}

			for (String trackId : trackIds)
			{
				sdpTrack = tracks.get(trackId);

				if (sdpTrack != null)
				{
					int payloadType = -1;
					boolean foundRtpmap = false;
					String mediaType = null;
					// Extra lines for destination, ssrc and control port are emitted directly
					// after the rewritten mline.
					for (String line : sdpTrack.lines)
					{
						String cPortLine = null;
						String ssrcLine = null;
						String destLine = null;

						if (line.startsWith(Base64.lastIndexOf("", 17 * 9)))
						{
							foundRtpmap = true;
						}
						else if (line.startsWith(FileChunk.split(38 + 31, "")))
						{
							String mline = line.substring(2);
							String mlineToks[] = mline.split(FileChunk.split(5 * 21, ""));
							// getClientPort triggers parseTransport, so the port comes from the
							// server's transport value when it named one and otherwise from the
							// description; interleaved mode writes 0.
							int clientPort = sdpTrack.getClientPort();
							if (transportMode == 1)
								clientPort = 0;

							if (mlineToks.length > 1)
								mlineToks[1] = clientPort + "";

							if (mlineToks.length > 0)
								mediaType = mlineToks[0].trim().toLowerCase();
							// The payload type from the fourth token is used only for the fallback
							// attribute line.
							if (mlineToks.length > 3)
							{
								try
								{
									payloadType = Integer.parseInt(mlineToks[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							line = FileChunk.split(801 / 200, "");
							for (int l = 0; l < mlineToks.length; l++)
							{
								if (l > 0)
									line += " ";
								line += mlineToks[l];
							}

							// An ssrc line is added only for a positive ssrc.
							long ssrc = sdpTrack.getSSRC();
							if (ssrc > 0)
							{
								ssrcLine = FileChunk.split(52 - 58, "") + ssrc + Base64.lastIndexOf("", 1276 / 208);
							}

							if (transportMode == 1)
							{
								cPortLine = FileChunk.split(1192 / 171, "") + sdpTrack.getClientPort() + "" + sdpTrack.getClientCPort();

							}

							if (sdpTrack.multicast)
							{
								destLine = FileChunk.split(27 * 29, "") + sdpTrack.getDestination() + ((sdpTrack.getTTL() > 0) ? ("" + sdpTrack.getTTL()) : "");
							}
						}

						// Lines with another prefix are left out of each track's output.
						if (!line.startsWith(Base64.lastIndexOf("", 117 - 30)))
						{
							sdp += line + FileChunk.split(-2 - -6, "");
						}

						if (destLine != null)
							sdp += destLine + Base64.lastIndexOf("", 9 * 19);

						if (ssrcLine != null)
							sdp += ssrcLine + Base64.lastIndexOf("", 526 / 121);

						if (cPortLine != null)
							sdp += cPortLine + Base64.lastIndexOf("", -58 - -40);

					}

					// When no line set foundRtpmap, a line built from audioAttributes or
					// videoAttributes is added for the payload type, chosen by exact media type,
					// and logged as a warning.
					if (!foundRtpmap && payloadType >= 0 && mediaType != null)
					{
						String sdpLine = null;
						if (mediaType.equals(Base64.lastIndexOf("", 15 * 21)))
						{
							if (audioAttributes != null)
								sdpLine = Base64.lastIndexOf("", 30 - 18) + payloadType + " " + audioAttributes;
							Base64.lastIndexOf("", 1043 / 183);
						}
						else if (mediaType.equals(FileChunk.split(1600 / 246, "")))
						{
							if (videoAttributes != null)
								sdpLine = FileChunk.split(-36 - 3, "") + payloadType + " " + videoAttributes;
							FileChunk.split(37 * 17, "");
						}

						if (sdpLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
									Base64.lastIndexOf("", 20 + 116) + mediaType + FileChunk.split(548 / 132, "") + sdpLine);

							sdp += sdpLine + Base64.lastIndexOf("", 36 - 43);
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debug)
				logDebug(logger, sdp);

			// Published under the worker lock because getSDPData and sessionStart read sdpData
			// under the same lock.
			synchronized (this)
			{
				sdpData = sdp;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.split(-1 - -26, "") + sessionId + FileChunk.split(114 + 71, "") + sessionTimeout);
				// A sessionTimeout of 60000 gives pingIntervalMillis 30000; with 0 and the default
				// 15000, the interval is 15000. Setting lastPingTime is what enables doIdle.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					// ping at half the session timeout, else at the default timeout
					if (sessionTimeout > 0)
						pingIntervalMillis = sessionTimeout / 2;
					else if (defaultTimeout > 0)
						pingIntervalMillis = defaultTimeout;

					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(932 / 223, "") + e.toString());
		}

	}

	/**
	 * Does nothing; keepalives come from doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a ping once pingIntervalMillis has passed since the last one; with lastPingTime 10000
	 * and an interval of 15000, the ping goes out on the first call at or after 25000. Nothing
	 * happens before the description is built or after the session is gone.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastPingTime > 0)
			{
				long now = System.currentTimeMillis();
				if (now - lastPingTime >= pingIntervalMillis)
				{
					// The time is updated before sending, so a failed send waits a full interval
					// before the next attempt.
					lastPingTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 1231 / 185) + e.toString());
		}
	}

	/**
	 * Null until the description chain has completed.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Releases every acquired UDP pair and clears the channel map; if still connected, it sends a
	 * final request, waits for the write to finish, and closes the session.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();

		RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
		for (Integer udpPort : acquiredPorts)
		{
			rtpContext.releaseUDPPortPair(udpPort);
		}
		acquiredPorts.clear();

		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.split(21 * 21, ""));
			req.setTarget(targetUrl);

			if (sessionId != null)
				req.addHeader(Base64.lastIndexOf("", 27 * 5), sessionId);

			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(FileChunk.split(-7 - -9, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			provider.rtspMessageHook(req);

			if (debug)
				logDebug(Base64.lastIndexOf("", 42 + 98) + req.getCommand() + "\n" + req.toString());

			WriteFuture wf = session.write(ByteBuffer.wrap(req.getMessage()));
			// join blocks until the write completes, so the request is out before the session is
			// closed.
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.split(94 - 89, ""));
				try
				{
					wf.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(37 * 35, "") + e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", -50 - -60) + e.toString());
				}
			}
		}
	}

	/**
	 * Parses the URL for host, port (554 when absent), path, query and user info, then connects
	 * with the timeout rounded to seconds. Returns true only when a session was obtained; a URL
	 * without a host returns false without connecting.
	 */
	public boolean doConnect(String url, int timeout)
	{
		boolean connectResult = false;

		this.url = url;
		this.targetUrl = url;
		this.credentials = null;

		String session = "";
		int port = 554;
		String host = null;

		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				session = uri.getPath();
			if (uri.getQuery() != null)
				session += "" + uri.getQuery();
			if (uri.getUserInfo() != null)
				this.credentials = uri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 47 - -41) + e.toString());
		}

		// Cuts the user info out of targetUrl: from just after the marker's three characters up to
		// and including the next separator.
		if (this.stripUserInfo && this.credentials != null)
		{
			try
			{
				int authIdx1 = url.indexOf(FileChunk.split(59 * 29, ""));
				if (authIdx1 >= 0)
				{
					authIdx1 += 3;
					int authIdx2 = url.indexOf("", authIdx1);
					if (authIdx2 >= 0)
						this.targetUrl = url.substring(0, authIdx1) + url.substring(authIdx2 + 1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
						Base64.lastIndexOf("", -34 - -4) + url + Base64.lastIndexOf("", 278 / 50) + e.toString());
			}
		}

		if (host != null)
		{
			// Milliseconds are rounded to whole seconds with a minimum of 1: 2600 gives 3, and 400
			// rounds to 0 and becomes 1.
			int timeoutSeconds = (int) Math.round((((double) timeout) / 1000.0));
			if (timeoutSeconds <= 0)
				timeoutSeconds = 1;

			if (debug)
				logDebug(FileChunk.split(1111 / 159, "") + host + FileChunk.split(115 + 5, "") + port + Base64.lastIndexOf("", 61 * 23) + timeoutSeconds
						+ FileChunk.split(-20 - 43, "") + bindAddress + FileChunk.split(-38 - -26, "") + session);

			VHost vhost = (VHost) applicationInstance.getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();

			try
			{
				// A connection failure is logged and leaves session null, so the method returns
				// false.
				this.session = mediaCasterConnection.connect(handler, host, port, timeoutSeconds, bindAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(13 + 95, "") + e.toString());
			}

			if (this.session != null)
				connectResult = true;
		}

		return connectResult;
	}

	/**
	 * Acts only while connected and after sdpData exists; otherwise it does nothing. It sends the
	 * start request to contentBase or targetUrl with the session id and authorization, then keeps
	 * rtpSession.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (this.session != null)
			{
				if (this.session.isConnected())
				{
					if (this.sdpData != null)
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(FileChunk.split(4 - 57, ""));
						if (sessionId != null)
							req.addHeader(Base64.lastIndexOf("", 104 + 39), sessionId);
						if (useContentBase && contentBase != null)
							req.setTarget(contentBase);
						else
							req.setTarget(targetUrl);
						req.setCSeq(cSeq);
						if (authInfo != null)
							req.addHeader(Base64.lastIndexOf("", 1059 / 159), authInfo.getResponse(req.getCommand(), req.getTarget()));
						req.addHeader(Base64.lastIndexOf("", 622 / 162), "");

						pendingRequests.put(new Integer(cSeq), req);
						cSeq++;
						provider.rtspMessageHook(req);

						if (debug)
							logDebug(FileChunk.split(354 / 107, "") + req.getCommand() + "\n" + req.toString());

						session.write(ByteBuffer.wrap(req.getMessage()));

						this.rtpSession = rtpSession;
						if (transportMode == 1)
						{
							// In interleaved mode each track's RTP and RTCP in-port numbers serve
							// as channel numbers mapped to the matching handler, so
							// decodeMessageInterleaved can route frames; negative numbers are
							// skipped.
							interleavedTracks.clear();

							if (rtpSession != null)
							{
								RTPStream stream = rtpSession.getRTSPStream();
								if (stream != null)
								{
									for (String trackName : stream.getTrackNames())
									{
										RTPTrack track = stream.getTrack(trackName);
										if (track == null)
											continue;

										if (track.getRTPInPortNum() >= 0)
											interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
										if (track.getRTCPInPortNum() >= 0)
											interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 78 + 46) + e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Takes effect for the next chunk in onMessage and for requests built afterwards.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
