/*
 * Extends MINA's SocketSessionConfigImpl, so the inherited socket option values act as a template
 * copied onto MINA acceptor and connector configs. It adds an accept backlog and a connection
 * timeout in milliseconds. configureSocketAcceptor sets reuse-address and backlog on the acceptor,
 * then copies the per-session options through applySessionConfig. configureSocketConnector copies
 * the session options first, then the timeout converted to seconds. Any exception is caught and
 * logged, and the remaining settings are then not applied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Default accept backlog, passed to the acceptor by configureSocketAcceptor.
	 */
	int acceptorBackLog = 100;
	/**
	 * Milliseconds; configureSocketConnector turns this into whole seconds.
	 */
	int connectionTimeout = 10 * 1000;
	
	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger logger = null;
		
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is nulled when debug is off, so the message strings below are never built.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			// Each option is logged with the target's current value and this template's value
			// before it is overwritten, so the log shows old and new side by side.
			if (logger != null)
				logger.debug(FileChunk.split(38 + 24, "")+sessionConfig.isReuseAddress()+FileChunk.split(32 - -64, "")+this.isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 40 - 38)+sessionConfig.getReceiveBufferSize()+FileChunk.split(624 / 140, "")+this.getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", -2 - 34)+sessionConfig.getSendBufferSize()+FileChunk.split(-3 - 43, "")+this.getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());
			
			if (logger != null)
				logger.debug(FileChunk.split(690 / 229, "")+sessionConfig.getTrafficClass()+FileChunk.split(53 * 33, "")+this.getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 7 * 11)+sessionConfig.isKeepAlive()+FileChunk.split(-64 - 12, "")+this.isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 91 - 20)+sessionConfig.isOobInline()+FileChunk.split(80 + 112, "")+this.isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 39 * 23)+sessionConfig.getSoLinger()+Base64.lastIndexOf("", -42 - -17)+this.getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 1043 / 165)+sessionConfig.isTcpNoDelay()+Base64.lastIndexOf("", 47 * 53)+this.isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			// A failing setter stops the copy; options set before it stay applied and the later
			// ones keep the target's values.
			WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
			log.error(FileChunk.split(495 / 116, "")+e.toString());
		}
		
	}

	public void configureSocketConnector(SocketConnectorConfig socketConnector)
	{
		WMSLogger logger = null;
		
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// If the session config is not a SocketSessionConfig, the cast throws, the catch logs
			// it, and the timeout below is never set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig)socketConnector.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

			// Integer division truncates: 10000 gives 10, 1500 gives 1, and 999 gives 0, which is
			// then raised to 1. A zero or negative timeout also becomes 1 second.
			int connectionTimeoutSec = getConnectionTimeout()/1000;
			if (connectionTimeoutSec < 1)
				connectionTimeoutSec = 1;
			
			if (logger != null)
				logger.debug(FileChunk.split(83 + 73, "")+socketConnector.getConnectTimeout()+Base64.lastIndexOf("", 15 * 29)+connectionTimeoutSec);
			socketConnector.setConnectTimeout(connectionTimeoutSec);
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
			log.error(FileChunk.split(1454 / 235, "")+e.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		WMSLogger logger = null;
		
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 14 - 6)+acceptorConfig.isReuseAddress()+Base64.lastIndexOf("", 23 * 7)+this.isReuseAddress());
			acceptorConfig.setReuseAddress(isReuseAddress());
			
			// The backlog is set without a debug line and before the session options, so it is in
			// place even if applySessionConfig logs an error.
			acceptorConfig.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig sessionConfig = (SocketSessionConfig)acceptorConfig.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
			log.error(FileChunk.split(71 - 58, "")+e.toString());
		}
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		// No check is made here; a value under 2000 gives a one-second connect timeout.
		this.connectionTimeout = connectionTimeout;
	}
	
}
