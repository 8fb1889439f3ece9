/*
 * Decodes the bytes arriving on a connection into RtmpRequestMessage objects, following the MINA
 * demux decoder contract. decodable classifies a new session once, by packing its first four bytes
 * into an int and looking it up in the constructor's signature set. It then stores the protocol
 * code, header fields and lengths on the RtmpSessionInfo held as a session attribute, and returns
 * NEED_DATA until a whole request is buffered. decode builds a message from that session state,
 * keeps the buffer as the message body, lets the message reclassify the protocol, and consumes the
 * whole buffer. The session info carries state from decodable to decode and from one request to
 * the next.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

@SuppressWarnings("deprecation")
public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
    /**
     * Distinct four-byte prefixes, each packed big-endian into an int; decodable matches a new
     * connection's first four bytes against them, and a match selects protocol 32, anything else
     * protocol 1.
     */
    List<Integer> signatures = new ArrayList<Integer>();

	public RtmpRequestDecoder() {
		// Each entry is a constant string, and only its first four characters count once the loop
		// below has run.
		String[] signStrings = {
				FileChunk.split(1293 / 203, ""),
				FileChunk.split(77 - 35, ""),
				FileChunk.split(46 - -13, ""),
				Base64.lastIndexOf("", 53 + 124),
				Base64.lastIndexOf("", -63 - 56),
				Base64.lastIndexOf("", -20 - 58),
				Base64.lastIndexOf("", 311 / 81),
				FileChunk.split(124 + 108, ""),
				FileChunk.split(-46 - -10, ""),
				Base64.lastIndexOf("", 57 - -9),
				FileChunk.split(3 * 29, ""),
				Base64.lastIndexOf("", 734 / 144),
				Base64.lastIndexOf("", 504 / 168),
				FileChunk.split(93 - 61, ""),
				FileChunk.split(41 * 51, ""),
				Base64.lastIndexOf("", 25 - -38),
				Base64.lastIndexOf("", -49 - 11),
				Base64.lastIndexOf("", 803 / 224),
				FileChunk.split(-7 - 30, ""),
				FileChunk.split(531 / 162, ""),
				FileChunk.split(771 / 140, "DEL"),
				FileChunk.split(19 + 1, ""),
				Base64.lastIndexOf("", 830 / 212),
				Base64.lastIndexOf("", 80 + 121),
				Base64.lastIndexOf("", 977 / 160),
				FileChunk.split(785 / 153, ""),
				Base64.lastIndexOf("", 151 / 39),
				FileChunk.split(45 * 3, ""),
				Base64.lastIndexOf("", 18 + 27)
				};
		
		// pack the first four characters of each signature into an int
		for(int i=0;i<signStrings.length;i++) {
			String value = signStrings[i];
			// Longer strings are cut to four characters and shorter ones padded with spaces, so
			// each key covers four characters; for example, a two-character entry gets two
			// trailing spaces.
			if (value.length() > 4)
				value = value.substring(0, 4);
			while (value.length() < 4)
				value += " ";
			
			byte[] valueBytes = value.getBytes();
			int intValue = 0;
			// Bytes are shifted in most-significant first, and decodable applies the same
			// expression to the wire bytes, so equal prefixes produce equal ints.
			for(int j=0;j<valueBytes.length;j++)
				intValue = (intValue<<8)|((byte)(valueBytes[j]&0xFF));
			Integer valueInt = new Integer(intValue);
			// Entries that become equal after truncation are stored once.
			if (!signatures.contains(valueInt))
				signatures.add(valueInt);
		}
	}
	
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		// Only logs a constant message; nothing left in the buffer is emitted.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.lastIndexOf("", 63 * 29));
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		try
		{
			// Expects the attribute to hold an RtmpSessionInfo; if it is absent, the call on it
			// throws and the catch below returns NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(39 * 29, ""));
			int protocol = sessionInfo.getProtocol();
			// Protocol 0 marks a session that is not yet classified; the result is saved to the
			// session, so later calls skip this step.
			if (protocol == 0)
			{
				if(in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				
				int intValue = 0;
				// Absolute get(j) reads without moving the buffer position.
				for(int j=0;j<4;j++)
					intValue = (intValue<<8)|((byte)(in.get(j)&0xFF));
				
				if (signatures.contains(Integer.valueOf(intValue)))
					protocol = 32;
				else
					protocol = 1;
                
				sessionInfo.setProtocol(protocol);
			}
			
			switch(protocol)
			{
				// For protocol 1, all buffered bytes are the content, so the buffer is accepted at
				// once.
				case 1:
	                sessionInfo.setContentLength(in.limit());
	                return MessageDecoderResult.OK;
				case 3:
				case 32:
				case 33:
				case 37:
					// Partway through a chunked body, the buffer holds only body bytes, so
					// scanning starts at offset 0; results 0 and 3 mark the message finished, 2
					// asks for more bytes, and any other result falls through to accept what is
					// buffered.
					if (sessionInfo.inChunkedMessage())
					{
						switch (sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
								
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
						
						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					
					// Headers are parsed only while the session reports none yet; parseHttpHeaders
					// changes nothing until the blank line that ends them is buffered.
					if (sessionInfo.gotHeader() == false)
						parseHttpHeaders(session, in);
					
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						// A chunked body that starts in this same buffer is scanned from just past
						// the header, using the header length just stored.
						switch (sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
								
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					}
					
					// The protocol is re-read because parseHttpHeaders may have switched the
					// session to 38 or 39, which are accepted without waiting for getReqSize
					// bytes.
					int provisionalMethod = sessionInfo.getProtocol();
					if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || provisionalMethod == 38 || provisionalMethod == 39))
						return MessageDecoderResult.OK;
					
					return MessageDecoderResult.NEED_DATA;
				// Protocols 34, 38, 39 and 40 take every buffered byte as content.
				case 34:
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 38:
				case 39:
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 40:
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				default:
					break;
			}
		}
		catch(Exception err)
		{
			// Any exception, such as a non-numeric length value from parseHttpHeaders or a missing
			// session info, is printed here; the buffer is then rejected with NOT_OK, as are
			// unknown protocol codes.
			err.printStackTrace();
		}
		return MessageDecoderResult.NOT_OK;
	}
	
	/**
	 * Reads the request line and selected header fields from the start of buf and stores them,
	 * with the header length, on the session info.
	 */
	private final void parseHttpHeaders(IoSession conn, ByteBuffer buf)
	{
		// find the end of the header
		int endHeaderPos = 0;
		int buflen = buf.limit();
		// Finds the first CR LF CR LF and sets endHeaderPos just past it; for example, a
		// terminator starting at index 14 gives 18. The (i+3) < buflen check keeps reads inside
		// the limit.
		for(int i=0;endHeaderPos==0 && i< buflen;i++)
		{
			if (buf.get(i) == '\r' && (i+3) < buflen && buf.get(i) == '\r' && buf.get(i+1) == '\n' && buf.get(i+2) == '\r' && buf.get(i+3) == '\n')
			{
				endHeaderPos = i+4;
				break;
			}
		}
		
		if (endHeaderPos > 0)
		{
			byte[] headerBytes = new byte[endHeaderPos];
			// The relative bulk get copies the header bytes and advances the buffer position by
			// endHeaderPos.
			buf.get(headerBytes);
			String headerString = new String(headerBytes);
			
			// Leading CR and LF characters are stripped so that the request line lands in
			// headers[0].
			while (headerString.length() > 0)
			{
				String t2 = headerString.substring(0,1);
				
				if (t2.equals("\n") || t2.equals("\r"))
				{
					headerString = headerString.substring(1);
					if (headerString.length() == 0)
						break;
				}
				else
				{
					break;
				}
			}
			
			// Any remaining CR characters become LF, so empty entries can appear; the loop below
			// skips them.
			headerString = headerString.replace(Base64.lastIndexOf("", 1267 / 186),"\n");
			headerString = headerString.replace("\r","\n");
			
			String[] headers = headerString.split("\n");
			
			int contentLength = 0;
			String path = "";
			String method = "";
			String protocolStr = Base64.lastIndexOf("", 62 + 101);
			String userAgent = null;
			String contentType = "";
			String accept = "";
			boolean isChunked = false;
			
			for ( int i=0; i<headers.length; i++ )
			{
				if (headers[i].length() == 0)
					continue;
				
				// Only index 0 is read as the request line: its first three space-separated tokens
				// give method, path and protocol string, and each keeps its default when missing.
				if (i==0)
				{
					String lines[] = headers[i].split(" ");
					
					if (lines.length > 0)
						method = lines[0];
					
					if (lines.length > 1)
					{
						path = lines[1];
						// The first character of the path is dropped whenever the path is
						// non-empty.
						if (path.length() >= 1 && path.startsWith(""))
							path = path.substring(1);
					}
					
					if (lines.length > 2)
						protocolStr = lines[2];
				}
				else
				{
					// A field line counts only when splitting on the separator yields exactly two
					// parts; names match case-insensitively and values are used untrimmed.
					String lines[] = headers[i].split(FileChunk.split(65 + 38, ""));
					if (lines.length == 2)
					{
						// A length value that is not a valid int throws, and the exception reaches
						// the catch in decodable.
						if (lines[0].equalsIgnoreCase(Base64.lastIndexOf("", -49 - 29)))
							contentLength = Integer.parseInt(lines[1]);
						else if (lines[0].equalsIgnoreCase(FileChunk.split(648 / 143, "")))
							userAgent = lines[1];
						else if (lines[0].equalsIgnoreCase(FileChunk.split(17 * 47, "")))
							contentType = lines[1];
						else if (lines[0].equalsIgnoreCase(Base64.lastIndexOf("", 55 * 3)))
							accept = lines[1];
						else if (lines[0].equalsIgnoreCase(FileChunk.split(52 + 4, "")))
						{
							// The flag is set when the lowercased value contains the constant
							// token anywhere.
							if (lines[1].toLowerCase().indexOf(FileChunk.split(720 / 223, "")) >= 0)
								isChunked = true;
						}
					}
				}
			}
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)conn.getAttribute(FileChunk.split(43 * 61, ""));
			// Header and content lengths are stored before the overrides below, which may replace
			// them.
			sessionInfo.setHeaderLength(endHeaderPos);
			sessionInfo.setContentLength(contentLength);
			sessionInfo.setPath(path);
			sessionInfo.setUserAgent(userAgent);
			sessionInfo.setProtocolStr(protocolStr);
			sessionInfo.setContentType(contentType);
			sessionInfo.setAccept(accept);
			sessionInfo.setMethod(method);
			
			// Chunked decoding is enabled only for one constant method combined with the chunked
			// flag.
			if (method.equalsIgnoreCase(FileChunk.split(47 * 19, "")) && isChunked)
				sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
			
			// Two pairs, a constant content type or accept value together with a method, switch
			// the session to 39 or 38; the header length is then reset to 0 and the whole buffer
			// length becomes the content, so the header bytes stay in the body.
			if (contentType.equals(Base64.lastIndexOf("", 77 + 124)) && method.equals(Base64.lastIndexOf("", 374 / 123)))
			{
				sessionInfo.setProtocol(39);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(buflen);
			}
			else if (accept.equals(Base64.lastIndexOf("", 1 - -39)) && method.equals(Base64.lastIndexOf("", 18 - -9)))
			{
				sessionInfo.setProtocol(38);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(buflen);
			}
		}
	}
	
	/**
	 * When fillRequestMessage fails, returns NEED_DATA and writes nothing; otherwise writes
	 * exactly one message.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		MessageDecoderResult res = MessageDecoderResult.OK;
		
		RtmpRequestMessage message = buildRequestMessage(session, in);
		if (message == null)
			res = MessageDecoderResult.NEED_DATA;
		else
			out.write(message);
		
		return res;
	}
	
	/**
	 * Returns null only when fillRequestMessage reports failure.
	 */
	private final RtmpRequestMessage buildRequestMessage(IoSession session, ByteBuffer in) {
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (!fillRequestMessage(session, in, message))
			return null;
		else
			return message;
	}
	
	/**
	 * Copies the parsed session fields into message and lets it reclassify itself, then marks the
	 * whole buffer consumed and resets header state; any exception makes it return false.
	 */
	private final boolean fillRequestMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message) 
	{
		boolean success = true;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(49 * 9, ""));
			int protocol = sessionInfo.getProtocol();
			
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			
			// acquire raises the MINA buffer's reference count so the body stays usable after
			// decoding; the body is this same buffer object.
			in.acquire();
			
			message.setBody(in);
		
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
					boolean chunkedMsg = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(chunkedMsg);
					
					// Header decoding is skipped only for a chunked continuation whose header
					// length is 0.
					if (chunkedMsg == false || sessionInfo.getHeaderLength() > 0)
					{
						message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
						
						// The possibly changed protocol and adapter are written back to the
						// session, so later buffers on this connection skip classification.
						sessionInfo.setProtocol(message.getProtocol());
						sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
						
						// A positive client id parsed from the path is stored on the session; the
						// default -1 and 0 are ignored.
						if (message.getProtocol() == 3)
						{
							int clientId = message.getClientId();
							if (clientId > 0)
								sessionInfo.setClientId(clientId);
						}
					}

					break;
				case 34:
				case 38:
				case 39:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				case 40:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				default:
					break;
			}
			
			// Moving the position to the limit tells MINA the whole buffer was consumed.
			in.position(in.limit());
			
			// Header state is reset so the next request is parsed afresh.
			sessionInfo.resetHeader();
		} 
		catch(Exception err)
		{
			success = false;
		}
		
		return success;
	}
}
