/*
 * Holds the state of one outbound RTMP connection that NetConnectionAdapter drives. connect opens
 * the socket through the vhost, and the adapter then moves handshake from 0 to 1 to 2. Calls, the
 * connect command and pings are queued as ResponseFunction objects in respFunctions, which the
 * adapter flushes only once handshake reaches 2. Result handlers are kept by invoke id in
 * callResults and ping handlers by id in pingResults. Ping times and timeout checks are
 * milliseconds since connectTime, so they share one base. Byte counters feed addIOPerformance,
 * which reports the change between calls.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Outbound RTMP connection of an application instance to another server: it connects, does
 * the client handshake (NetConnectionAdapter), calls the server and receives its streams into
 * the application instance's streams.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Used as the send chunk size and as the starting receive size; only the receive size has a
	 * setter.
	 */
	public static final int CHUNKSIZE = 128;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private IoSession session = null;
	private String streamType = null;
	private int objectEncoding = 0;
	/**
	 * Reset by connect; ping ids and timeout checks count from here.
	 */
	private long connectTime = 0;

	/**
	 * 0 before the handshake, 1 once C0+C1 are sent, and 2 once C2 is sent, as set by
	 * NetConnectionAdapter.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;

	/**
	 * Bytes received but too few to use yet, such as a handshake reply that arrived in pieces; the
	 * adapter puts them in front of the next read.
	 */
	private byte[] leftOverData = null;
	/**
	 * Filled through addPartialFunction and emptied by clearPartialFunctions, keyed by the Integer
	 * given.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List reqAMFObjs = new ArrayList();
	private int receiveChunkSize = CHUNKSIZE;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Handlers waiting for call results, keyed by the invoke id that add returns.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Every access synchronizes on the list itself.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = -1;
	private int liveRepeaterCapabilities = 0;

	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshot of the total counter taken at the last addIOPerformance; null until the first call.
	 */
	private IOPerformanceCounter lastTotalIOPerformanceCounter = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.streamType = appInstance.getStreamType();
		this.connectTime = System.currentTimeMillis();
	}

	/**
	 * Open the socket; the handshake starts when the session opens and handshakeResult is told
	 * when it is done.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Resetting handshake to 0 makes a reused object start a fresh handshake, and connectTime
		// restarts so ping times count from this connect.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		// Until this returns, session is null, so close and doIdle do nothing.
		this.session = connection.connect(this, host, port, timeout);
	}

	public void close()
	{
		// The field is read once into a local, so a concurrent change cannot slip between the null
		// check and the close.
		IoSession session = this.session;
		if (session != null)
			session.close();
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public MediaStreamMap getStreams()
	{
		// These are the application instance's streams, not a per-connection set; registerStream
		// keeps its own list.
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range, so the caller may reuse its array; a zero len leaves an empty array
		// rather than null.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return CHUNKSIZE;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectObj)
	{
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage("connect", callResults.add(resultHandler));
		respFunc.setBody(2, connectObj);
		// Only queued here; it is sent on the first NetConnectionAdapter.service pass after
		// handshake reaches 2.
		respFunctions.add(respFunc);
	}

	public void call(String method, INetConnectionCallResult resultHandler, Object... params)
	{
		call(method, (IMediaStream)null, resultHandler, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult resultHandler, Object... params)
	{
		// With no handler the invoke id is 0 and nothing is stored, so no reply is waited for.
		double invokeId = resultHandler == null ? 0 : callResults.add(resultHandler);
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(method, invokeId);
		// A stream-level call carries that stream's source id.
		if (stream != null)
			respFunc.setSrc(stream.getSrc());
		AMFData[] amfParams = AMFUtils.convertParams(params);
		// When the result is null, the message gets no body values beyond the name and id.
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				respFunc.addBody(amfParams[i]);
		}
		respFunctions.add(respFunc);
	}

	/**
	 * A command from the server that is not a result (on the connection, not a stream).
	 */
	public void handleCallback(RequestFunction function)
	{
		// Only logged at debug level; no reply is sent and no handler is called.
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	/**
	 * Send a ping request (user control event 6) with the time since connect as its value.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		// Example: 5000 ms after connect gives id 5000; if pingResults already holds 5000, the
		// next ping gets 5001.
		long ts = System.currentTimeMillis() - connectTime;
		int id = (int)(ts & 0xFFFFFFFFL);
		// Ids are kept unique among the pings stored in pingResults, so a reply matches exactly
		// one handler.
		while (pingResults.exists(id))
			id++;
		// The last four bytes are the id, most significant byte first.
		byte[] ping = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, (byte)(id >> 24), (byte)(id >> 16), (byte)(id >> 8), (byte)id };
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(ping);
		respFunctions.add(respFunc);
		// Stored with ts so that checkPingTimeout compares against the same connect-relative
		// clock.
		pingResults.add(ts, id, pingResult);
		return id;
	}

	public void handlePingResult(int id, boolean success)
	{
		pingResults.handleResult(this, id, success);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Called on each idle pass of the vhost: keeps the time of the last one.
	 */
	public void checkLastIdlePing()
	{
		// Uses wall-clock time, unlike ping times, which are relative to connectTime.
		lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	/**
	 * Fire an idle event on the session: its handler sends what is pending.
	 */
	public void doIdle()
	{
		IoSession session = this.session;
		if (session == null)
			return;
		// The event runs through the session's filter chain; the cast requires a BaseIoSession, or
		// it throws ClassCastException.
		session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
		((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public long incrementTotalInBytes(long numberOfBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(numberOfBytes);
	}

	public long incrementTotalOutBytes(long numberOfBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(numberOfBytes);
	}

	public long incrementMediaInBytes(long numberOfBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(numberOfBytes);
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		// A copy, so later increments do not change the snapshot that the next call subtracts.
		IOPerformanceCounter cloneIOPerf = totalIOPerformanceCounter.clone();
		// The first call passes null as the previous snapshot.
		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformanceCounter);
		lastTotalIOPerformanceCounter = cloneIOPerf;
		// Returns the live counter, not the snapshot.
		return totalIOPerformanceCounter;
	}
}
