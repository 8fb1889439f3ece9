/*
 * Sends an HTTP GET over a reusable socket and collects the whole response into one byte array.
 * readDirect first builds the request text in the inherited msgBuf through getGetCommand and turns
 * it into bytes once. It then makes up to maxRetries attempts, calling reconnect() whenever the
 * socket is not open. Only a 2xx reply that carries a buffer is accepted. sendRequest writes the
 * request and reads until the header is parsed and the expected size has arrived, and it calls
 * close() on failure or on a response that is not keep-alive; readDirect also calls close() after
 * maxUsesBeforeReconnect uses.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
    public HTTPDvrByteReader(String host, int port)
    {
    	super(host, port);
    }
    
	protected void getGetCommand(String reqPath)
	{
		// msgBuf is reused on every call, so it is cleared first to keep an earlier request's text
		// from being prefixed to this one.
		super.msgBuf.setLength(0);
		super.msgBuf.append(FileChunk.split(59*43,"")
			+	getRequestPath(reqPath, super.host, super.port)
			+	FileChunk.split(12+73,"")
			+	Base64.lastIndexOf("",43*39));
        
        super.msgBuf.append(FileChunk.split(27*17,"")
			+ 	super.host
			+ 	""
			+	super.port 
			+	FileChunk.split(1644/235,""));	
		
        // The user-agent line is only written when a user agent is set; null skips it.
        if (super.userAgent != null)
        {
            super.msgBuf.append(FileChunk.split(-19+111,"")
					+	super.userAgent 
					+	FileChunk.split(39*57,""));	
        }
		
        super.msgBuf.append(FileChunk.split(5*27,""));	
		
        super.msgBuf.append(Base64.lastIndexOf("",52+33));
		
        super.msgBuf.append(FileChunk.split(597/143,""));
	}
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult rbuf = null;
		super.reqPath = reqPath;
		
		// Get the HTTP header
		getGetCommand(reqPath);
	    
		// Get the bytes to send to the host
	    byte[] outbuf = super.msgBuf.toString().getBytes();
		
		// If necessary, reconnect and attempt to read data again
	    for(int retry=0; retry<super.maxRetries; retry++)
    	{
		    // debugPrefix is rebuilt with the current retry index on each attempt.
		    super.debugPrefix = FileChunk.split(88+67,"")+retry+FileChunk.split(1045/161,"");

			if (!isOpen())
				reconnect();

			// If reconnect() did not leave the socket open, this attempt is skipped without
			// sending; if every attempt fails this way, rbuf stays null.
			if (!isOpen())
				continue;

			SendResult sendRes = sendRequest(outbuf, 0, false);
			if (sendRes != null && sendRes.buffer != null)
			{
				// Only a 2xx status yields a result; any other status or a null SendResult leaves
				// rbuf null and the loop tries again, so with maxRetries of 3 a server answering
				// 404 is asked three times and null is returned.
				if (sendRes.status>=200 && sendRes.status<300)
				{
					rbuf = new HTTPByteReaderResult();
					rbuf.buffer=sendRes.buffer;
					rbuf.contentLength=sendRes.contentLength;
					rbuf.headerLength=sendRes.headerLength;
				}
			}
			
			if (rbuf != null)
				break;
		}
		
		// Update the usage count for this connection.
		// If we've exceeded the max uses before reconnect, then close the connection
		// (it will be reopened when the object is used again)
		super.uses++;
		// The counter grows whether or not this call produced a result.
		if (super.uses >= super.maxUsesBeforeReconnect)
		{
			super.uses = 0;
			close();
		}
		
		return rbuf;
	}
		
	/**
	 * Returns null when there is no socket, when a stream cannot be obtained, when the stream ends
	 * before the response is complete, or on any exception during writing or reading.
	 */
	public SendResult sendRequest(byte[] request, int start, boolean headerOnly)
	{
	    if (this.socket == null)
	        return null;
	        
	    OutputStream os = null;
	    InputStream is = null;
	    
	    // Check to make sure the streams have been found
		try
		{
    		os = this.socket.getOutputStream();
    		is = this.socket.getInputStream();
    	}
    	catch(Exception ex)
    	{
    	    return null;
    	}
    	
		if (os == null || is == null)
			return null;
			
	    SendResult res = new SendResult();
	    // The initial capacity is start plus 4096 bytes.
	    res.buffer = new byte[start+4096];
	    
	    try
	    {
    		os.write(request);			
	    
    		int dbix = 0;   			    
    		while(true)
    		{
    			int rlen = res.buffer.length-dbix;
    			// While the header is still unknown, a full buffer grows by 1024 bytes at a time,
    			// for example from 4096 to 5120.
    			if (rlen <= 0)
    			{
    				byte[] newRBuf = new byte[res.buffer.length+1024];
    				System.arraycopy(res.buffer, 0, newRBuf, 0, res.buffer.length);
    				res.buffer = newRBuf;
    				rlen = res.buffer.length-dbix;
    			}
			
    			int rbytes = is.read(res.buffer, dbix, rlen);
    			// End of stream before the expected size arrives discards the partial response, so
    			// the caller sees a failure instead of a truncated body.
    			if (rbytes == -1)
    			{
    				res=null;
    				break;
    			}
    			
    			dbix+=rbytes;
    			if (!res.gotHeader)
    			{
    				// parseHeader rescans every byte read so far after each read, until it sets
    				// gotHeader.
    				parseHeader(res, res.buffer, 0, dbix, headerOnly);
				
    				if (res.gotHeader)
    				{
						// Once the header is known, the buffer is resized to the bytes already
						// read plus Content-Length, for example dbix 300 and contentLength 1000
						// gives 1300 bytes. A negative length, or a total above Integer.MAX_VALUE,
						// is thrown as IOException and ends in the catch below.
						if (res.contentLength < 0 || ((long)dbix + res.contentLength) > Integer.MAX_VALUE)
							throw new IOException("Invalid Content-Length: " + res.contentLength);
						byte[] newRBuf = new byte[dbix+(int)res.contentLength];
						System.arraycopy(res.buffer, 0, newRBuf, 0, dbix);
						res.buffer = newRBuf;
        				rlen = res.buffer.length-dbix;
					}
    			}
    			
    			if (res.gotHeader)
    			{
    				// The response is complete when the bytes read reach res.size(); with
    				// headerOnly, reading stops right after the header.
    				if (dbix >= res.size())
    					break;
    					
    				if (headerOnly)
    					break;
    			}
   			}
	    }
		catch(Exception ex)
		{
			// Could not send/receive on this connection.  Close it.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(17+72,"") +this.getConextPath()+FileChunk.split(337/72,"")+ex.toString());
			res=null;
		}
		
		// A failed or non-keep-alive response closes the socket, so the next readDirect
		// reconnects.
		if (res == null)
			close();
		else
		if (!res.keepAlive)
			close();
			
		return res;
	}
}
