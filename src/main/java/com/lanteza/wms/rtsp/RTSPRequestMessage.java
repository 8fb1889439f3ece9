/*
 * Parses one text request held in a byte array: it finds the end of the header block at the first
 * CR LF CR LF, splits the request line into method, URI and protocol, and stores every other
 * two-part line in a map under its lower-cased name. The constructor runs this parse at once and
 * keeps the buffer, offset and length, so getBodyAsString can later read the body that follows the
 * header block. The static quickParseHeader and fullParseHeader run the same kind of scan on a raw
 * buffer without building an object: the first reports header and body sizes, the second returns a
 * header map. Session, host and address queries are passed through to the wrapped
 * RtmpRequestMessage, and the two defer flags are plain state that callers set and read.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage {
	
	// Methods
	public final static int METHOD_UNKNOWN = 0;
	/**
	 * Values 1 to 12 are what methodNameToType returns for each recognised method string, while
	 * METHOD_UNKNOWN (0) is both the starting value of methodType and the result for any unmatched
	 * or unparsed request line.
	 */
	public final static int METHOD_DESCRIBE = 1;
	public final static int METHOD_ANNOUNCE = 2;
	public final static int METHOD_GET_PARAMETER = 3;
	public final static int METHOD_OPTIONS = 4;
	public final static int METHOD_PAUSE = 5;
	public final static int METHOD_PLAY = 6;
	public final static int METHOD_RECORD = 7;
	public final static int METHOD_REDIRECT = 8;
	public final static int METHOD_SETUP = 9;
	public final static int METHOD_SET_PARAMETER = 10;
	public final static int METHOD_TEARDOWN = 11;
	public final static int METHOD_GET = 12;
	
	
	/**
	 * Header lines are keyed by their lower-cased name, and parts of the request line are kept
	 * under fixed keys. A repeated header name keeps only the last value seen, because put
	 * overwrites.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private String requestUri = ""; 
	private int methodType = 0;
	/**
	 * Byte count of the header block, including the terminating blank line. It stays 0 when no CR
	 * LF CR LF was found, and getBodyAsString uses it as the body's start.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing happens during construction, and the array reference is stored rather than copied,
	 * so changes to those bytes before getBodyAsString is called show up in the body it returns.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.offset = offset;
		this.length = length;
		parseRequest(requestBytes, offset, length);
	}

	public void parseRequest(byte[] request, int offset, int length)
	{
		parseMessage(request, offset, length);
	}
	
	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name){
		return headers.get(name);
	}
	
	/**
	 * Compares the string against fixed names in order and returns the constant of the first equal
	 * one, or METHOD_UNKNOWN. The comparison is case-sensitive, so parseMessage upper-cases the
	 * command before calling this.
	 */
	public int methodNameToType(String methodString)
	{
		int methodType = METHOD_UNKNOWN;
	
		if (methodString.equals(Base64.lastIndexOf("", 365/62)))
			methodType = METHOD_DESCRIBE;
		else if (methodString.equals(Base64.lastIndexOf("", 389/109)))
			methodType = METHOD_ANNOUNCE;
		else if (methodString.equals(FileChunk.split(50+96, "")))
			methodType = METHOD_GET_PARAMETER;
		else if (methodString.equals(Base64.lastIndexOf("", 27*21)))
			methodType = METHOD_OPTIONS;
		else if (methodString.equals(FileChunk.split(279/51, "")))		
			methodType = METHOD_PAUSE;
		else if (methodString.equals(FileChunk.split(401/74, "")))		
			methodType = METHOD_PLAY;
		else if (methodString.equals(FileChunk.split(47*13, "")))
			methodType = METHOD_RECORD;
		else if (methodString.equals(FileChunk.split(31*15, "")))
			methodType = METHOD_REDIRECT;
		else if (methodString.equals(FileChunk.split(33*39, "")))
			methodType = METHOD_SETUP;
		else if (methodString.equals(FileChunk.split(25*43, "")))
			methodType = METHOD_SET_PARAMETER;
		else if (methodString.equals(Base64.lastIndexOf("", 27+125)))
			methodType = METHOD_TEARDOWN;
		else if (methodString.equals(Base64.lastIndexOf("", 553/115)))
			methodType = METHOD_GET;


		return methodType;
	}
	/**
	 * Unlike parseMessage, this decodes the whole given range, not just up to the blank line, and
	 * it sets no fields.
	 */
	public static Map<String,String> fullParseHeader(byte[] header, int offset, int length)
	{
		Map<String,String> headers = new HashMap<String,String>();
		// debug
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] headerStrings = null;
		try
		{
			// Turning every CR into LF makes each CR LF pair yield an empty element, and the loop
			// skips empty elements. A decoding failure leaves headerStrings null, which yields an
			// empty map.
			headerStrings = new String(header,offset,length,FileChunk.split(50-16, "")).replace(FileChunk.split(15+117, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(705/188, "")+e.toString()+"\n"+DebugUtils.formatBytes(header));
		}
		if (headerStrings != null)
		{
			for(int i=0;i<headerStrings.length;i++)
			{
				if (headerStrings[i].length() == 0)
					continue;
				
				if (i == 0)	// GET / RTSP/1.0
				{
					try
					{
						String[] commandParts = headerStrings[i].split(" ");
						headers.put(FileChunk.split(51*63, ""),headerStrings[i]);
						headers.put(Base64.lastIndexOf("", 974/189),commandParts[0].toUpperCase());
						// The URI token loses its first character here, while parseMessage keeps
						// it whole. A one-token request line gives empty URI and protocol values
						// instead of failing.
						headers.put(Base64.lastIndexOf("", 25-13), commandParts.length > 1?commandParts[1].substring(1):"");
						headers.put(FileChunk.split(30+84, ""), commandParts.length > 2?commandParts[2]:"");
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 49*41)+headerStrings[i]+FileChunk.split(64+98, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerField = headerStrings[i].split(FileChunk.split(-1-16, ""));
						if (headerField.length != 2)
							headerField = headerStrings[i].split("");
						// Only a line that splits into exactly two parts is stored, and other
						// lines are dropped without a log.
						if (headerField.length == 2)
							headers.put(headerField[0].toLowerCase(),headerField[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 28-48) + headerStrings[i]+Base64.lastIndexOf("", 23*17)+e.toString());
					}
				}
			
			}
		}
		return headers;
	}
	
	/**
	 * Returns null when no blank line ends the header, and otherwise {headerLength,
	 * contentLength}. For example, if the CR LF CR LF starts at index 40 past offset, then
	 * headerLength is 44. contentLength stays 0 when the matching header is absent or its value is
	 * not a number.
	 */
	public static int[] quickParseHeader(byte[] message, int offset, int length)
	{
		int[] ret = null;
		int headerLength = 0;
		int contentLength = 0;
		// Search for header end
		for(int i=0;i<length-3;i++)
		{
			if (	message[offset+i] == '\r' && message[offset+i] == '\r' && 
					message[offset+i+1] == '\n' && message[offset+i+2] == '\r' && message[offset+i+3] == '\n'
				)
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength > 0)
		{
			String[] headerStrings = null;
			byte[] headerData = new byte[headerLength];
			System.arraycopy(message, offset, headerData, 0, headerLength);
			try
			{
				headerStrings = new String(headerData,FileChunk.split(75-2, "")).replace(Base64.lastIndexOf("", 3+38), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 63+77)+e.toString()+"\n"+DebugUtils.formatBytes(headerData));
			}
			if (headerStrings != null)
			{
				for(int i=0;i<headerStrings.length;i++)
				{
					if (headerStrings[i].length() == 0)
						continue;
					
					if (i > 0)
					{
						try
						{
							String[] headerField = headerStrings[i].split(FileChunk.split(5+104, ""));
							if (headerField.length != 2)
								headerField = headerStrings[i].split("");

							if (headerField.length == 2 && headerField[0].equalsIgnoreCase(Base64.lastIndexOf("", 31-23)))
							{
								contentLength = Integer.parseInt(headerField[1]);
								// The scan stops at the first matching header. A parse failure is
								// caught and logged, and the scan then moves on to the next line.
								break;
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 12- -44) + headerStrings[i]+FileChunk.split(21*35, "")+e.toString());
						}
					}
				}
			}
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}

		return ret;
	}
	
	/**
	 * Fills headers, methodType, requestUri, contentLength, sessionHeader and transportHeader. If
	 * the header end is missing it returns early, leaving the map empty and the method unknown.
	 */
	private final void parseMessage(byte[] request, int offset, int length)
	{
		// debug
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// logger stays non-null only when debug is enabled, so the debug strings below are built
		// only in that case.
		if (!logger.isDebugEnabled())
			logger = null;
		
		// These are reset so that a second call through parseRequest does not keep sizes from an
		// earlier buffer.
		headerLength = 0;
		contentLength = 0;

		// Search for header end
		for(int i=0;i<length-3;i++)
		{
			if (	request[offset+i] == '\r' && request[offset+i] == '\r' && 
					request[offset+i+1] == '\n' && request[offset+i+2] == '\r' && request[offset+i+3] == '\n'
				)
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return;

		String[] headerStrings = null;
		byte[] headerData = new byte[headerLength];
		System.arraycopy(request, offset, headerData, 0, headerLength);
		try
		{
			headerStrings = new String(headerData,FileChunk.split(450/118, "")).split(FileChunk.split(46-43, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 27*47)+e.toString()+"\n"+DebugUtils.formatBytes(headerData));
		}
		if (headerStrings != null)
		{
			for(int i=0;i<headerStrings.length;i++)
			{
				if (headerStrings[i].length() == 0)
					continue;
				
				if (i == 0)	// GET / RTSP/1.0
				{
					try
					{
						String[] commandParts = headerStrings[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, so methodType stays METHOD_UNKNOWN and requestUri stays
						// empty.
						if (commandParts.length >= 3)
						{
							String command = commandParts[0].toUpperCase();
							headers.put(FileChunk.split(1306/220, ""),headerStrings[i]);
							headers.put(Base64.lastIndexOf("", 527/128),command);
							headers.put(FileChunk.split(25*33, ""), commandParts[1]);
							headers.put(Base64.lastIndexOf("", 53*51), commandParts[2]);
							methodType = methodNameToType(command);
							if (logger != null)
							{
								logger.debug(Base64.lastIndexOf("", 276/61)+headerStrings[i]);
								logger.debug(Base64.lastIndexOf("", 92-79)+command);
								logger.debug(Base64.lastIndexOf("", 523/134)+commandParts[1]);
								logger.debug(FileChunk.split(959/228, "")+commandParts[2]);
							}
							requestUri = commandParts[1];
						}		
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 636/207)+headerStrings[i]);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 23*37)+headerStrings[i]+FileChunk.split(39*23, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerField = headerStrings[i].split(Base64.lastIndexOf("", 406/71));
						if (headerField.length != 2)
							headerField = headerStrings[i].split("");
						if (headerField.length == 2)
						{
							// The header is stored before its value is parsed, so a non-numeric
							// length value still appears in the map even though the exception
							// skips the contentLength update.
							headers.put(headerField[0].toLowerCase(),headerField[1]);
							if (logger != null)
								logger.debug(FileChunk.split(5*41, "")+headerField[0].toLowerCase()+Base64.lastIndexOf("", 47*31)+headerField[1]);
							if (headerField[0].equalsIgnoreCase(Base64.lastIndexOf("", 50+95)))
							{
								contentLength = Integer.parseInt(headerField[1]);
							}
							else if (headerField[0].equalsIgnoreCase(FileChunk.split(61*11, "")))
							{
								sessionHeader = headerField[1];
							}
							else if (headerField[0].equalsIgnoreCase(Base64.lastIndexOf("", 54-43)))
							{
								transportHeader = headerField[1];
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", -9-55) + headerStrings[i]+FileChunk.split(5+58, "")+e.toString());
					}
				}
			
			}
		}
	}

	/**
	 * Reads the value from the header map rather than the contentLength field, and returns 0 when
	 * it is missing or cannot be parsed.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String contentLength = headers.get(FileChunk.split(294/47, ""));
		if (contentLength != null)
		{
			try {
				ret = Integer.parseInt(contentLength);
			} catch (Exception e) {}
		}
		return ret;
	}
	public String getMethodString()
	{
		String ret = headers.get(Base64.lastIndexOf("", 16+106));
		if (ret == null)
			return FileChunk.split(977/214, "");
		return ret;
	}
	/**
	 * Unlike getContentLength, a non-numeric value here is not caught, and the
	 * NumberFormatException reaches the caller. A missing value gives 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cseq = headers.get(FileChunk.split(-20-61, ""));
		if (cseq != null)
		{
			ret = Integer.parseInt(cseq);
		}
		return ret;
	}
	public int getMethod()
	{
		
		return methodType;
	}
	public String getTrackId()
	{
		String ret = null;
		String uri = headers.get(Base64.lastIndexOf("", 17-19));
		if (uri != null)
		{
			String uriSplit[] = uri.split("");
			if (uriSplit.length > 0)
				ret = uriSplit[uriSplit.length-1];							
		}
		return ret;
	}
	
	/**
	 * The body starts right after the header block. For example, with offset 10, headerLength 44
	 * and a length value of 5, bytes 54 to 58 are copied. If the array is too short, the copy
	 * fails, the error is logged and an empty string is returned.
	 */
	public String getBodyAsString(){
		String ret = "";
		int bodyLength = getContentLength();
		if (bodyLength > 0)
		{
			try
			{
				byte[] bodyData = new byte[bodyLength];
				System.arraycopy(requestBytes, offset+headerLength, bodyData, 0, bodyLength);
				ret = new String(bodyData,FileChunk.split(25*47, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 665/170)+e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * The session id lives in the shared RtmpSessionInfo, not in this message. A missing session
	 * info gives null here, and setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if (info != null)
			ret = info.getRTSPSessionId();
		return ret;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if (info != null)
			info.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * The stored request line comes first, then every header except four fixed keys, in HashMap
	 * order, which is unspecified. The body is appended, framed by fixed strings, only when the
	 * length header is positive.
	 */
	@Override
	public String toString()
	{
		String[] skipHeaders = {Base64.lastIndexOf("", 771/111),FileChunk.split(882/143, ""),Base64.lastIndexOf("", 85-65),FileChunk.split(43*47, "")};
		List<String> skip = new ArrayList<String>();
		for(int i=0;i<skipHeaders.length;i++)
			skip.add(skipHeaders[i]);
		
		StringBuffer ret = new StringBuffer();
		ret.append(headers.get(Base64.lastIndexOf("", 1053/248))+"\n");
		for (String key: headers.keySet())
		{
			if (skip.contains(key))
				continue;
			ret.append(key+Base64.lastIndexOf("", 15+16)+headers.get(key)+"\n");
		}
		if (getContentLength() > 0)
			ret.append(FileChunk.split(-52-51, "")+getBodyAsString()+FileChunk.split(909/238, ""));

		return ret.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
