/*
 * Acts as the player end of an RTMP connection for tests: the plain handshake, cutting outgoing
 * messages into chunks, joining incoming chunks into whole messages, and a small AMF0 encoder and
 * decoder for command bodies. A test calls handshake first, then send (or chunks with write), and
 * readMessage to pull replies. Reading keeps per-chunk-stream headers and partial payloads across
 * calls, so one instance must read its connection in order. The chunk size is kept separately for
 * each direction.
 */
package com.lanteza.wms.request;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Test peer: the player side of RTMP over a socket, written from the RTMP specification (handshake, chunk headers
 * of format 0-3, set chunk size) with a small AMF0 encoder, independent of the server's own RTMP and AMF code.
 */
public class RTMPTestClient
{
	/**
	 * Holds one message. readMessage also keeps one per chunk stream as the last header seen,
	 * where data only records the expected length.
	 */
	public static class Message
	{
		public int csid;
		public int type;
		public int streamId;
		public long timestamp;
		public byte[] data;
	}

	/**
	 * Set from outside by RTMPTestServer.connect; nothing in this class reads it.
	 */
	public com.lanteza.wms.client.Client client = null;
	private Socket socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	/**
	 * Both sizes start at 128, the RTMP default. The incoming size changes only through its setter
	 * or a received set chunk size message.
	 */
	private int inChunkSize = 128;
	private int outChunkSize = 128;
	/**
	 * Last header per chunk stream id, so format 1-3 chunks can reuse the fields they leave out.
	 */
	private Map<Integer, Message> inHeaders = new HashMap<Integer, Message>();
	/**
	 * Payload gathered so far per chunk stream, present only between a message's first and last
	 * chunk, so chunks of different streams may interleave.
	 */
	private Map<Integer, ByteArrayOutputStream> inParts = new HashMap<Integer, ByteArrayOutputStream>();

	public RTMPTestClient(int port) throws IOException
	{
		socket = new Socket("127.0.0.1", port);
		// A missing reply ends in SocketTimeoutException instead of hanging the test.
		socket.setSoTimeout(5000);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	public void write(byte[] bytes) throws IOException
	{
		out.write(bytes);
		out.flush();
	}

	public byte[] read(int len) throws IOException
	{
		byte[] ret = new byte[len];
		// Blocks until all len bytes arrive; a stall past the timeout throws.
		in.readFully(ret);
		return ret;
	}

	public void close() throws IOException
	{
		socket.close();
	}

	/**
	 * Plain handshake: C0 and an old-style C1 (version 0), S0 S1 S2 back, C2 sent; returns S0 S1 S2.
	 */
	public byte[] handshake() throws IOException
	{
		// One buffer holds C0 (version 3) and the 1536-byte C1. Bytes 1-8, the time and zero
		// fields, stay zero; the rest get a fixed pattern.
		byte[] c1 = new byte[1537];
		c1[0] = 3;
		for (int i = 9; i < c1.length; i++)
			c1[i] = (byte)(i * 7);
		write(c1);
		// S0, S1 and S2 arrive as 1 + 2 * 1536 = 3073 bytes.
		byte[] s012 = read(1 + 2 * 1536);
		// C2 echoes S1, which is bytes 1 to 1536 of the reply.
		write(java.util.Arrays.copyOfRange(s012, 1, 1537));
		return s012;
	}

	public void setInChunkSize(int inChunkSize)
	{
		this.inChunkSize = inChunkSize;
	}

	public void setOutChunkSize(int outChunkSize)
	{
		this.outChunkSize = outChunkSize;
	}

	/**
	 * One message as chunks of the peer's chunk size.
	 */
	public byte[] chunks(int csid, int type, int streamId, long timestamp, byte[] data)
	{
		return chunks(outChunkSize, csid, type, streamId, timestamp, data);
	}

	/**
	 * One message as chunks with a format 0 header, then format 3 headers.
	 */
	public static byte[] chunks(int chunkSize, int csid, int type, int streamId, long timestamp, byte[] data)
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// The one-byte format 0 basic header fits only csid 2-63. Timestamp and length follow as
		// 24-bit big-endian values, with no extended timestamp.
		ret.write(csid);
		ret.write((int)(timestamp >> 16));
		ret.write((int)(timestamp >> 8));
		ret.write((int)timestamp);
		ret.write(data.length >> 16);
		ret.write(data.length >> 8);
		ret.write(data.length);
		ret.write(type);
		// The stream id goes little-endian, as in RTMP format 0 headers.
		for (int i = 0; i < 4; i++)
			ret.write(streamId >> (8 * i));
		// With 300 bytes at chunk size 128 and csid 3, the output is the 12-byte header and 128
		// bytes, then 0xC3 and 128 bytes, then 0xC3 and 44 bytes: 314 in all.
		for (int pos = 0; pos < data.length; pos += chunkSize)
		{
			if (pos > 0)
				ret.write(0xC0 | csid);
			ret.write(data, pos, Math.min(chunkSize, data.length - pos));
		}
		return ret.toByteArray();
	}

	public void send(int csid, int type, int streamId, byte[] data) throws IOException
	{
		write(chunks(csid, type, streamId, 0, data));
	}

	/**
	 * The next whole message; set chunk size messages are applied (and returned too).
	 */
	public Message readMessage() throws IOException
	{
		while (true)
		{
			// The top two bits give the format, the low six the chunk stream id.
			int b = in.readUnsignedByte();
			int fmt = b >> 6;
			int csid = b & 0x3F;
			// Id 0 adds one byte (64-319); id 1 adds two bytes, low byte first.
			if (csid == 0)
				csid = 64 + in.readUnsignedByte();
			else if (csid == 1)
				csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
			Message header = inHeaders.get(csid);
			if (header == null)
			{
				header = new Message();
				header.csid = csid;
				inHeaders.put(csid, header);
			}
			long ts = 0;
			if (fmt <= 2)
				ts = read24();
			// Only formats 0 and 1 carry length and type. Formats 2 and 3 reuse those of the
			// stream's last message, so header.data sized here also sets later lengths.
			if (fmt <= 1)
			{
				header.data = new byte[read24()];
				header.type = in.readUnsignedByte();
			}
			if (fmt == 0)
				header.streamId = Integer.reverseBytes(in.readInt());
			// The 24-bit value 0xFFFFFF means an unsigned 4-byte extended timestamp follows.
			if (ts == 0xFFFFFF)
				ts = in.readInt() & 0xFFFFFFFFL;
			ByteArrayOutputStream part = inParts.get(csid);
			if (part == null)
			{
				part = new ByteArrayOutputStream();
				inParts.put(csid, part);
				// Set only at a message's first chunk: absolute for format 0, otherwise added as a
				// delta.
				header.timestamp = fmt == 0 ? ts : header.timestamp + ts;
			}
			// A chunk carries at most inChunkSize bytes, so a 300-byte message reads as 128, 128
			// and 44.
			int len = Math.min(inChunkSize, header.data.length - part.size());
			part.write(read(len));
			if (part.size() < header.data.length)
				continue;
			// Dropping the part marks the stream idle, so its next chunk starts a new message.
			inParts.remove(csid);
			Message msg = new Message();
			msg.csid = csid;
			msg.type = header.type;
			msg.streamId = header.streamId;
			msg.timestamp = header.timestamp;
			msg.data = part.toByteArray();
			// Type 1 (set chunk size): its 4-byte big-endian body becomes the incoming chunk size
			// for all later chunks.
			if (msg.type == 1)
				inChunkSize = ((msg.data[0] & 0xFF) << 24) | ((msg.data[1] & 0xFF) << 16) | ((msg.data[2] & 0xFF) << 8) | (msg.data[3] & 0xFF);
			return msg;
		}
	}

	/**
	 * The next message of the given type.
	 */
	public Message readMessage(int type) throws IOException
	{
		while (true)
		{
			// Other types are dropped, though a set chunk size among them still takes effect; if
			// nothing matches, the socket timeout ends the wait.
			Message msg = readMessage();
			if (msg.type == type)
				return msg;
		}
	}

	private int read24() throws IOException
	{
		return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
	}

	/*
	 * AMF0 values: String, Double/Integer (number), Boolean, null, Map (object of the values above)
	 */
	public static byte[] amf0(Object... values)
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		for (Object value : values)
			amf0(ret, value);
		return ret.toByteArray();
	}

	private static void amf0(ByteArrayOutputStream out, Object value)
	{
		// Values of classes not listed here write nothing at all.
		if (value == null)
			out.write(5);
		else if (value instanceof String)
		{
			out.write(2);
			utf(out, (String)value);
		}
		else if (value instanceof Number)
		{
			out.write(0);
			// Every Number, Integer included, goes out as an 8-byte big-endian double.
			long bits = Double.doubleToLongBits(((Number)value).doubleValue());
			for (int i = 7; i >= 0; i--)
				out.write((int)(bits >> (8 * i)));
		}
		else if (value instanceof Boolean)
		{
			out.write(1);
			out.write(((Boolean)value).booleanValue() ? 1 : 0);
		}
		else if (value instanceof Map)
		{
			out.write(3);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
			{
				// Keys are cast to String, so other key types throw ClassCastException.
				utf(out, (String)entry.getKey());
				amf0(out, entry.getValue());
			}
			// An empty key (two zero bytes) and marker 9 end the object.
			out.write(0);
			out.write(0);
			out.write(9);
		}
	}

	private static void utf(ByteArrayOutputStream out, String str)
	{
		byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// The 16-bit big-endian length counts UTF-8 bytes, not chars.
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	public static double number(byte[] data, int pos)
	{
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (data[pos + i] & 0xFF);
		return Double.longBitsToDouble(bits);
	}

	public static byte[] hex(String str)
	{
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	/**
	 * AMF0 values of a message: String, Double, Boolean, null, Map (object or ECMA array).
	 */
	public static java.util.List<Object> decode(byte[] data)
	{
		java.util.List<Object> ret = new java.util.ArrayList<Object>();
		// This one-element array is a cursor shared through the recursion.
		int[] pos = {0};
		while (pos[0] < data.length)
			ret.add(decode(data, pos));
		return ret;
	}

	private static Object decode(byte[] data, int[] pos)
	{
		// The marker is a signed byte, so values 128 and up land in default.
		int type = data[pos[0]++];
		switch (type)
		{
			case 0:
				pos[0] += 8;
				return number(data, pos[0] - 8);
			case 1:
				return data[pos[0]++] != 0;
			case 2:
				return utf(data, pos);
			// ECMA array: skip its 4-byte count and fall through to the object loop.
			case 8:
				pos[0] += 4;
			case 3:
			{
				Map<String, Object> obj = new java.util.LinkedHashMap<String, Object>();
				while (true)
				{
					String key = utf(data, pos);
					// Only an empty key followed by marker 9 ends the object.
					if (key.length() == 0 && data[pos[0]] == 9)
					{
						pos[0]++;
						return obj;
					}
					obj.put(key, decode(data, pos));
				}
			}
			default:
				return null;
		}
	}

	private static String utf(byte[] data, int[] pos)
	{
		int len = ((data[pos[0]] & 0xFF) << 8) | (data[pos[0] + 1] & 0xFF);
		// The cursor moves past the length and the text before the String is built, hence the
		// start pos[0] - len.
		pos[0] += 2 + len;
		return new String(data, pos[0] - len, len, java.nio.charset.StandardCharsets.UTF_8);
	}
}
