/*
 * Reads a remote file over one raw socket with hand-written HTTP requests. open parses the URL and
 * connects, then sends a first request to get the status, length and last-modified date. After
 * that, read and readDirect send a ranged request starting at filePointer into a buffer with room
 * for the header, then move filePointer forward. sendRequest drives the socket reads and calls
 * parseHeader until the header is complete; the connection is kept between requests unless
 * doReconnect asks for a new one before each read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Byte room kept for a response header: open's request reads into a buffer this size, and read
	 * adds this much to each buffer it allocates.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	/**
	 * Shared by open and readDirect and cleared before each request is built.
	 */
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	/**
	 * Offset of the next byte to request; readDirect advances it and seek sets it directly.
	 */
	private long filePointer = 0;
	private InetSocketAddress address = null;
	private boolean doReconnect = false;
	
	/**
	 * Patterns given to DateUtils.parseDate when the last-modified header is read.
	 */
	protected String[] parseDateFormats = null;


	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 1014 / 215), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = FileChunk.split(48 - -64, "");
	}

	/**
	 * Throws on 404 or any status of 300 and above. If no header could be parsed, status keeps its
	 * default of 500, so open fails too. The length is learned only here.
	 */
	public void open(String url) throws IOException
	{
		System.out.println(FileChunk.split(-19 - -55, "")+url);

		URL urlObj = new URL(url);

		host = urlObj.getHost(); 
		// Keeps the default port 80 when the URL has none.
		if(urlObj.getPort() > 0)
			port = urlObj.getPort();

		if(urlObj.getPath() != null)
			path = urlObj.getPath();

		address = new InetSocketAddress(host, port);

    	connect();
 
        requestBuffer.setLength(0);
        requestBuffer.append(Base64.lastIndexOf("", 758 / 237) + path + Base64.lastIndexOf("", 7 * 15) + Base64.lastIndexOf("", 1134 / 199));
		requestBuffer.append(Base64.lastIndexOf("", 43 * 29) + host + Base64.lastIndexOf("", -55 - 10));
        requestBuffer.append(FileChunk.split(905 / 205, ""));
        requestBuffer.append(FileChunk.split(-1 - -32, ""));
        requestBuffer.append(FileChunk.split(17 * 11, ""));

		// parseLastModified makes sendRequest stop as soon as the header is parsed and also
		// records the last-modified date.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);

		if(result.status == 404) {
			throw new IOException(FileChunk.split(923 / 159, "") + result.status + FileChunk.split(36 + 120, "") + url);
		}
		else if(result.status >= 300) {
			throw new IOException(Base64.lastIndexOf("", 1001 / 156) + result.status + Base64.lastIndexOf("", 39 * 7) + url);
		}

		contentLength = result.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	/**
	 * Close errors are swallowed; socket is set to null only after a close that does not throw.
	 */
	private final void closeSocket()
	{
		try
		{
			if(socket != null)
				socket.close();
			socket=null;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Drops any earlier connection before opening a new one. The send buffer is max(8192, 2048) =
	 * 8192 bytes and the receive buffer is 2048 * 65 = 133120 bytes.
	 */
	private final void connect() throws IOException
	{
		System.out.println(Base64.lastIndexOf("", 640 / 154)+address);


		closeSocket();
		socket = new Socket();

        socket.setKeepAlive(true);

		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(MAXHEADERSIZE*65);
		socket.connect(address);

		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Looks for the first CR LF CR LF within bufSize bytes from offset, and (i+3)<bufSize keeps
	 * all four bytes in range. If those bytes sit at 120 to 123, headerLength is 124. sendRequest
	 * calls this again as more bytes arrive, so a partial header is just scanned again later.
	 * Values that fail to parse keep their defaults.
	 */
	private final void parseHeader(SendResult sendResult, byte[] buf, int offset, int bufSize, boolean parseLastModified)
	{
		try
		{

		for(int i=0; i<bufSize; i++)
		{
			if(buf[i+offset] == '\r' && (i+3)<bufSize)
			{
				if(buf[i+offset] == '\r' && buf[i+offset+1] == '\n' && buf[i+offset+2] == '\r' && buf[i+offset+3] == '\n')
				{
					sendResult.gotHeader = true;
					sendResult.headerLength = i+4;

					// Decodes the header bytes with the platform default charset.
					String h = new String(buf, offset, (int)sendResult.headerLength);

					// strip leading line breaks
					do
					{
						String hdrloc = h.substring(0,1);

						if(hdrloc.equals("\n") || hdrloc.equals("\r"))
							h = h.substring(1);
						else
							break;
					}
					while(h.length()!=0);

					String[] hdr = h.replace(Base64.lastIndexOf("", 61 - -4), "\n").replace("\r", "\n").split("\n");

					for(int s=0; s<hdr.length; s++)
					{
						if(hdr[s].length()==0)
							continue;

						// The first line is the status line, and its second space-separated token
						// becomes the status.
						if(s==0)
						{
							String[] split = hdr[s].split(" ");
							if(split.length > 1)
							{
								try
								{
									sendResult.status = Integer.parseInt(split[1]);
								}
								catch(Exception e){}
							}
							continue;
						}

						int idx = hdr[s].indexOf("");

						if(idx >= 0)
						{
							// The name and value are split at the first separator and both are
							// trimmed; the name match ignores case.
							String header = hdr[s].substring(0,idx).trim();
							String value = hdr[s].substring(idx+1).trim();

							if(header.equalsIgnoreCase(FileChunk.split(25 - -39, "")))
							{
								try
								{
									sendResult.contentLength = Long.parseLong(value);
								}
								catch(Exception e){}
							}
							else if(parseLastModified && header.equalsIgnoreCase(Base64.lastIndexOf("", 41 * 33)))
							{
								try
								{
									lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
								}
								catch(Exception e){}
							}
						}
					}
					break;
				}
			}
		}

		}catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 42 - 9) + e.toString());
		}

	}

	
	
	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}

	/**
	 * The scratch buffer is len + MAXHEADERSIZE so the header and up to len body bytes fit. For
	 * len 1000 and a 300-byte header, 1000 bytes are copied from position 300. It returns 0 rather
	 * than -1 when nothing was read.
	 */
	public long read(byte[] b, int off, int len)
	{
		byte[] buf = new byte[len+MAXHEADERSIZE];

		long[] ret = readDirect(buf, 0, len);
		
		long length = ret[1];
		
		if(length > len)
			length = len;
		
		if(length > buf.length - ret[0])
			length = buf.length - ret[0];
		
		if(length > 0 && ret[0] >= 0)
		{
			System.arraycopy(buf, (int)ret[0], b, off, (int)length);
		}
		
		return length;
	}
	
	/**
	 * Returns {headerLength, contentLength} of the response, or {0, 0} when an exception stops it
	 * early. The range end is inclusive: filePointer 5000 and bufferLen 1000 request 5000 to 5999.
	 * filePointer advances by at most bufferLen.
	 */
	public long[] readDirect(byte[] buffer, int offset, int bufferLen)
	{
		long[] retVal = new long[2];
		
		try {

		// When doReconnect is set, every request gets a new connection, and a failed reconnect is
		// ignored.
		if (doReconnect)
		{
    		reconnect();
		}

        requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.split(42 - -34, "") + path + Base64.lastIndexOf("", 30 - -7) + FileChunk.split(296 / 72, ""));
		requestBuffer.append(FileChunk.split(47 * 17, "") + host + Base64.lastIndexOf("", 533 / 126));
		requestBuffer.append(FileChunk.split(-13 - -41, "") + filePointer + "" + (filePointer+bufferLen-1) + Base64.lastIndexOf("", 431 / 67));
		requestBuffer.append(FileChunk.split(45 + 8, ""));

		SendResult result = sendRequest(requestBuffer.toString().getBytes(), buffer, offset, bufferLen, false);
		
		retVal[0] = result.headerLength;
		retVal[1] = result.contentLength;

		long readLength = result.contentLength;
		if(readLength > bufferLen)
			readLength = bufferLen;
		
		filePointer += readLength;
		
		}catch(Exception e){
			System.out.println(FileChunk.split(573 / 175, "")+e.toString());
			
		}
		
		return retVal;
		
	}

	/**
	 * Uses a buffer of MAXHEADERSIZE bytes, enough for a header-only exchange such as open's.
	 */
	public SendResult sendRequest(byte[] sendRequest, boolean parseLastModified)
	{
		byte[] buffer = new byte[MAXHEADERSIZE];
		return sendRequest(sendRequest, buffer, 0, 0, parseLastModified);
	}
	
	/**
	 * Always fills buffer from index 0. It stops when the buffer is full, at end of stream, or
	 * once the header is parsed and either the whole response is present or parseLastModified is
	 * set. A 200-byte header with contentLength 1000 stops at 1200 bytes. Errors are printed and
	 * whatever was parsed so far is returned.
	 */
	public SendResult sendRequest(byte[] sendRequest, byte[] buffer, int requestStartOffset, int requestLength, boolean parseLastModified)
	{
		SendResult sendResult = new SendResult();

		try
		{
			outputStream.write(sendRequest);
		int index = 0;
		int readlen = 0;

		while(true)
		{
			int readLen = buffer.length-index;
			if(readLen == 0)
				break;
			
			readlen = inputStream.read(buffer, index, readLen);
			if(readlen < 0)
				break;

			index += readlen;

			if(!sendResult.gotHeader)
				parseHeader(sendResult, buffer, 0, index, parseLastModified);

			if(sendResult.gotHeader && (index >= sendResult.size() || parseLastModified))
				break;
		}

		}catch(Exception e)
		{
			System.out.println(FileChunk.split(1418 / 241, "")+e.toString());
		}
		return sendResult;
	}


	public long getFilePointer()
	{
		return filePointer;
	}

	public void seek(long pos)
	{
		filePointer = pos;
	}

	/**
	 * Gives 0 when the date header was missing or could not be parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate!=null?lastModifiedDate.getTime():0;
	}

	public long length()
	{
		return contentLength;
	}

	/**
	 * status starts at 500, so a response with no parsed header still reads as a failure to the
	 * callers.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * Total response bytes: header plus body.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}


}
