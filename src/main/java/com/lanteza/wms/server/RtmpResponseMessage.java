/*
 * Collects a response body in a stream taken lazily from the named vhost, together with an HTTP
 * status, ordered headers and the close and idle flags. getHeaderText always adds a Content-Length
 * equal to the current body size. isResponseValid uses the responseCodeSet and headersSet flags to
 * tell a response that was given a code or headers from an untouched default one.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

// The response to one request of a session. Its body is written to the vhost's output stream
// (VHost.getOutputStream); HTTP-type responses also carry a response code and headers, which
// RtmpResponseEncoder writes in front of the body.
public class RtmpResponseMessage
{
	private String vhostName = null;
	private IFasterByteArrayOutputStream outputStream = null;
	private int clientId = -1;
	private String protocolStr = "HTTP/1.1";
	private int responseCode = 200;
	private boolean responseCodeSet = false;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean headersSet = false;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public OutputStream getOutputStream()
	{
		// The stream is looked up once and cached; if the vhost is not found it stays null and the
		// lookup is tried again on the next call.
		if (outputStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost != null)
				outputStream = vhost.getOutputStream();
		}
		return (OutputStream)outputStream;
	}

	public int getContentLength()
	{
		// Zero until getOutputStream has found a stream.
		return outputStream == null ? 0 : outputStream.size();
	}

	public ByteBuffer getBody()
	{
		// An absent stream yields an empty buffer; otherwise the buffer wraps the bytes from
		// toByteArray.
		return ByteBuffer.wrap(outputStream == null ? new byte[0] : outputStream.toByteArray());
	}

	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
		// The list is empty when there is no body, and otherwise holds a single buffer with the
		// whole body.
		if (getContentLength() > 0)
			bodyList.add(getBody());
		return bodyList;
	}

	public void clearBody()
	{
		// Drops only the reference, so the next getOutputStream fetches a stream from the vhost
		// again.
		outputStream = null;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public void initHeadersHTTP()
	{
		// Clears the headers but leaves headersSet as it was.
		headers.clear();
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		headersSet = true;
	}

	public void removeHeader(String name)
	{
		// headersSet stays true after a removal.
		headers.remove(name);
	}

	// status line, headers, Content-Length and the blank line
	public String getHeaderText()
	{
		StringBuffer buf = new StringBuffer();
		// Example: code 404 with protocol HTTP/1.1 starts the text with "HTTP/1.1 404 " and the
		// text from HTTPUtils.statusCodeToStr; the headers follow in insertion order.
		buf.append(protocolStr + " " + responseCode + " " + HTTPUtils.statusCodeToStr(responseCode) + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			buf.append(header.getKey() + ": " + header.getValue() + "\r\n");
		buf.append("Content-Length: " + getContentLength() + "\r\n");
		buf.append("\r\n");
		return buf.toString();
	}

	public int getHeaderSize()
	{
		// Counts characters; the encoder writes the text as ISO-8859-1, which uses one byte per
		// character.
		return getHeaderText().length();
	}

	// a response worth sending: it has a body, a response code or headers
	public boolean isResponseValid()
	{
		return getContentLength() > 0 || responseCodeSet || headersSet;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void addResponseListener(IResponseListener listener)
	{
		responseListeners.add(listener);
	}

	public void notifyResponseStart()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStop(this);
	}
}
