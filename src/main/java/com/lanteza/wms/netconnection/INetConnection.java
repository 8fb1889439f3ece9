/*
 * NetConnection is the implementation shown: it queues calls and pings for sending, keeps
 * handshake leftovers and the receive chunk size for reading, and tracks validation and idle
 * timing.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outbound RTMP connection, as its session handler, message reader and streams use it.
 */
public interface INetConnection
{
	public void close();
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public String getStreamType();
	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public int getObjectEncoding();
	public INetConnectionIdle getIdleHandler();
	/**
	 * Holds bytes kept between reads; NetConnection copies the given range, and clearLeftOverData
	 * sets it back to null.
	 */
	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer wmsNumber, RequestFunction function);
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectObj);
	/**
	 * In NetConnection a null handler gives invoke id 0, so no result is awaited; params are
	 * converted to AMF values first.
	 */
	public void call(String method, INetConnectionCallResult resultHandler, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult resultHandler, Object... params);
	public void handleCallback(RequestFunction function);
	/**
	 * Returns the ping id that handlePingResult later receives to find the waiting handler.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int id, boolean success);
	/**
	 * NetConnection measures this from its connect time, the same clock that ping uses.
	 */
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public int getIdleFrequency();
	public void doIdle();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
}
