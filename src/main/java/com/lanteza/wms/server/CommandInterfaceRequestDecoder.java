/*
 * Frames HTTP-like requests for a MINA demultiplexing decoder. parseHeaderLengths scans from the
 * buffer position for the first CR LF CR LF, reads the header lines for a length header and
 * restores the position, so it can run again. decodable uses it to report OK only once the header
 * and body are buffered; decode parses the same bytes into a CommandInterfaceRequestMessage, with
 * the request line as method, path and protocol and the other lines as headers, then consumes the
 * body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{

	/**
	 * Both limits are 2 MiB; decodable rejects any buffer whose limit exceeds their 4 MiB sum.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024;
	public static final int CONTENTLENTH_MAX = 2*1024*1024;
	
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		if(in.limit() > (HEADERLENGTH_MAX+CONTENTLENTH_MAX) )
			result = MessageDecoderResult.NOT_OK;
		else if(isComplete(session,in))
			result = MessageDecoderResult.OK;
		
		return result;

	}
	
	/**
	 * Returns {headerLength, contentLength}, or null while no terminator is buffered; headerLength
	 * counts from the position through the blank line, so with position 0 and the terminator's CR
	 * at 40 it is 44.
	 */
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in) {
		int result[] = null;
		int headerLength = 0;
		int contentLength = 0;
		int limit = in.limit();
		int position = in.position();
		try
		{
			for (int i = position; i < limit; i++)
			{
				if (in.get(i) == (byte) 0x0d)
				{
					// Keeps the four-byte lookahead inside the buffered data; a terminator that
					// has only partly arrived counts as not found.
					if (i + 3 < limit)
					{
						if (in.get(i) == (byte) 0x0d && in.get(i + 1) == (byte) 0x0a && in.get(i + 2) == (byte) 0x0d && in.get(i + 3) == (byte) 0x0a)
						{
							headerLength = i + 4 - position;
							byte[] headerBuf = new byte[headerLength];
							// This relative get advances the position, which the finally block
							// restores.
							in.get(headerBuf);
							String headerStr = new String(headerBuf);
							// Strips leading CR and LF characters so the request line lands at
							// index 0.
							while (headerStr.length() > 0) {
								String s = headerStr.substring(0, 1);
								if (s.equals("\n") || s.equals("\r")) {
									headerStr = headerStr.substring(1);
									if (headerStr.length() == 0)
										break;
								} else
									break;
							}
							headerStr = headerStr.replace(Base64.lastIndexOf("", 45 * 39), "\n").replace(
									"\r", "\n");
							String headerList[] = headerStr.split("\n");
							for (int h = 0; h < headerList.length; h++) {
								if (headerList[h].length() == 0)
									continue;
								if (h == 0) {
									// Parse first request line
									String hl[] = headerList[h].split(" ");
								} else {
									String hl[] = headerList[h].split(FileChunk.split(-13 + 36, ""));
									// Only lines that split into exactly two parts count, so a
									// value that contains the separator again is ignored.
									if (hl.length == 2) {
										if (hl[0].equalsIgnoreCase(Base64.lastIndexOf("", 1375 / 198))) {
											// A non-numeric value throws; the catch logs it, and
											// because headerLength is already set the result is
											// still returned, with contentLength 0.
											int len = Integer.parseInt(hl[1]);
											contentLength = len;
										}
									}
								}
							}
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.lastIndexOf("", 53 - -55) + e.toString());
		} finally {
			in.position(position);
		}
		if (headerLength > 0) {
			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}
		return result;
	}
	
	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean result = false;
		int[] results = parseHeaderLengths(session, in);
		if(results != null)
		{
			int headerLength = results[0];
			int contentLength = results[1];
			int limit = in.limit();
			// Example: headerLength 44 and contentLength 10 need at least 54 bytes after the
			// position.
			result = (headerLength>0 && limit-in.position()>=headerLength+contentLength);
		}
		return result;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		// Returns NEED_DATA when no header terminator is found, and emits nothing.
		MessageDecoderResult result = MessageDecoderResult.OK;
		CommandInterfaceRequestMessage m = new CommandInterfaceRequestMessage();
		if(decodeRequest(session,in,m))
		{
			out.write(m);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		
		return result;
	}

	private final boolean decodeRequest(IoSession session, ByteBuffer buffer, CommandInterfaceRequestMessage message)
	{
		boolean result = false;
		int[] results = parseHeaderLengths(session, buffer);
		if(results != null)
		{
			int headerLength = results[0];
			int contentLength = results[1];
			if (headerLength > 0) {
				message.setContentLength(contentLength);
				try {
					byte[] headerBuf = new byte[headerLength];
					buffer.get(headerBuf);
					String headerStr = new String(headerBuf);

					// the body follows the header in the buffer
					if (contentLength > 0) {
						if (contentLength > CONTENTLENTH_MAX) {
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.lastIndexOf("", 19 * 15) + contentLength + FileChunk.split(34 + 89, "") + CONTENTLENTH_MAX);
							// A body over the limit is skipped, so the message has no body but
							// keeps the declared content length.
							buffer.skip(contentLength);
						} else {

							byte[] bodyBuf = new byte[contentLength];
							buffer.get(bodyBuf);
							message.setBody(bodyBuf);
						}
					}

					while (headerStr.length() > 0) {
						String s = headerStr.substring(0, 1);
						if (s.equals("\n") || s.equals("\r")) {
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
						} else
							break;
					}

					String headerList[] = headerStr.replace(FileChunk.split(46 - 40, ""), "\n").replace("\r",
							"\n").split("\n");
					String method = "";
					String path = "";
					// This default protocol stays when the request line has fewer than three
					// tokens.
					String proto = FileChunk.split(5 * 63, "");
					for (int h = 0; h < headerList.length; h++) {
						if (headerList[h].length() == 0)
							continue;
						if (h == 0) {
							// Parse first request line
							String hl[] = headerList[h].split(" ");
							if (hl.length > 0)
								method = hl[0].trim();
							if (hl.length > 1)
								path = hl[1].trim();
							if (hl.length > 2)
								proto = hl[2].trim();
							message.setMethod(method);
							message.setPath(path);
							message.setProtocolStr(proto);
						} else {
							String hl[] = headerList[h].split(FileChunk.split(-57 - -34, ""));
							if (hl.length == 2) {
								if (hl[0].equalsIgnoreCase(Base64.lastIndexOf("", 215 / 32))) {
									int len = Integer.parseInt(hl[1]);

								}
								message.setHeader(hl[0].trim(), hl[1].trim());
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.lastIndexOf("", -18 - 13) + e.toString());
				}
				// Runs even if parsing threw partway, so a partly filled message is still returned
				// as decoded.
				message.decodeMessage();
				result = true;
			}
		}

		return result;
	}



}
