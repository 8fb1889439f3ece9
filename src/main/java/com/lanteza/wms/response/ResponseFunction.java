/*
 * Builds one outgoing message from an AMF list, from given bytes or from raw prewritten chunks,
 * and toBytes serializes it. The chunk stream comes from the given object, from the client's
 * object for retAMFNumber, or from a new one. Under that stream's lock, the header format is
 * chosen against the last header sent, the body is split at chunkSize with type 3 headers, and the
 * stream's state is updated. The object encoding follows forceAMF0, then the client, then the net
 * connection.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One RTMP message to send: an AMF body (command or data message) or a body given as bytes,
 * written as chunks of the connection's chunk size on its chunk stream, with the header
 * compressed against the last header sent on that chunk stream. Bytes added with addBytes are
 * complete chunks and are written as they are.
 */
public class ResponseFunction
{
	/**
	 * When set, ResponseFunctions.output stops after writing this message.
	 */
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * The chunk stream id used when no AMFObj was given.
	 */
	private int retAMFNumber = 3;
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	/**
	 * A command: name, transaction id and a null command object; the arguments follow with addBody.
	 */
	public void createDefaultMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	public void createPlayStatusMessage(String name)
	{
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		bodyBytes = new byte[data.remaining()];
		// Copied through a duplicate, so the caller's buffer position is left unchanged.
		data.duplicate().get(bodyBytes);
	}

	public void createSOMessage(byte[] soData, int objectEncoding)
	{
		// Type 16 for a non-zero object encoding and 19 for zero; the bytes are sent as given.
		type = objectEncoding > 0 ? 16 : 19;
		bodyBytes = soData;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Padding with empty items lets an index past the end be set: setting index 4 on a
		// three-item list adds two items.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	private final int getObjectEncoding()
	{
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private final byte[] getBody()
	{
		if (bodyBytes != null)
			return bodyBytes;
		if (body == null)
			return new byte[0];
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(getObjectEncoding());
		byte[] data = body.serialize(context);
		// AMF3 command and data bodies get a leading zero byte, so a 10-byte serialization becomes
		// 11 bytes starting with 0. Given bodyBytes never get this prefix.
		if (type == 17 || type == 15)
		{
			byte[] tmp = new byte[data.length + 1];
			System.arraycopy(data, 0, tmp, 1, data.length);
			data = tmp;
		}
		return data;
	}

	private final AMFObj getChunkStream()
	{
		if (amfObj != null)
			return amfObj;
		if (client instanceof Client)
		{
			AMFObj clientObj = ((Client)client).getResponseAMFObj(retAMFNumber);
			if (clientObj != null)
				return clientObj;
		}
		// A fresh object on every call, so no header state carries over on this path.
		return new AMFObj(retAMFNumber, getObjectEncoding());
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int csid)
	{
		// One byte when csid is below 64. Two bytes when it is below 320: marker 0, then csid -
		// 64. Otherwise three bytes: marker 1, then csid - 64 with the low byte first. For
		// example, csid 400 writes fmt|1, 80, 1.
		if (csid < 64)
		{
			out.write((fmt << 6) | csid);
		}
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xFF);
			out.write((csid - 64) >> 8);
		}
	}

	/**
	 * The low 24 bits, most significant byte first.
	 */
	private static void write24(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 16) & 0xFF);
		out.write((int)(value >> 8) & 0xFF);
		out.write((int)value & 0xFF);
	}

	private static void write32(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24) & 0xFF);
		write24(out, value);
	}

	/**
	 * The message as chunks; absoluteTimecode forces a full (type 0) header.
	 */
	public byte[] toBytes(boolean absoluteTimecode, int chunkSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Raw chunks go out before the message; with no body at all, they are the whole output.
		if (rawBytes != null)
		{
			byte[] raw = rawBytes.toByteArray();
			out.write(raw, 0, raw.length);
		}
		if (rawBytes != null && body == null && bodyBytes == null)
			return out.toByteArray();

		byte[] data = getBody();
		AMFObj chunkStream = getChunkStream();
		int csid = chunkStream.getId();
		int len = data.length;

		// Locked because the header choice reads, then updates, the stream's last header; without
		// the lock, two writers could compress against the same state.
		synchronized (chunkStream)
		{
			// A full header is forced on first use, on a new message stream id, or on a timecode
			// earlier than the last one, since deltas cannot be negative.
			boolean fullHeader = absoluteTimecode || chunkStream.isNew() || chunkStream.getSrc() != src || timecode < chunkStream.getAbsTimecode();
			long headerTimecode = fullHeader ? timecode : timecode - chunkStream.getAbsTimecode();
			int fmt = 0;
			// Example: the last message was at 1000 ms with delta 40. A message at 1040 with the
			// same length and type gives delta 40, so fmt 3 sends no header fields. A changed
			// length or type needs fmt 1. A changed delta, or a stored timecode that was absolute,
			// needs fmt 2.
			if (!fullHeader)
			{
				if (chunkStream.getSize() != len || chunkStream.getType() != type)
					fmt = 1;
				else if (chunkStream.getTimecode() != headerTimecode || chunkStream.isLastSentAbsTimecode())
					fmt = 2;
				else
					fmt = 3;
			}
			// At 0xFFFFFF or above, the 3-byte field holds that marker and the real value follows
			// in 4 bytes, including after every continuation header.
			boolean extended = headerTimecode >= 0xFFFFFF;

			writeBasicHeader(out, fmt, csid);
			if (fmt <= 2)
				write24(out, extended ? 0xFFFFFF : headerTimecode);
			if (fmt <= 1)
			{
				write24(out, len);
				out.write(type);
			}
			if (fmt == 0)
			{
				// The message stream id is the only little-endian field.
				out.write(src & 0xFF);
				out.write((src >> 8) & 0xFF);
				out.write((src >> 16) & 0xFF);
				out.write((src >> 24) & 0xFF);
			}
			if (extended)
				write32(out, headerTimecode);

			// A 300-byte body with chunk size 128 goes out as 128, 128 and 44 bytes with two type
			// 3 headers. An empty body writes only the header.
			int pos = 0;
			while (true)
			{
				int count = Math.min(chunkSize, len - pos);
				out.write(data, pos, count);
				pos += count;
				if (pos >= len)
					break;
				writeBasicHeader(out, 3, csid);
				if (extended)
					write32(out, headerTimecode);
			}

			// Saved after writing, so the next message on this chunk stream compresses against
			// this one.
			chunkStream.setNew(false);
			chunkStream.setSrc(src);
			chunkStream.setSize(len);
			chunkStream.setType(type);
			chunkStream.setTimecode(headerTimecode);
			chunkStream.setAbsTimecodeLong(timecode);
			chunkStream.setLastSentAbsTimecode(fullHeader);
		}
		return out.toByteArray();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Returns the number of bytes written, or 0 after logging a failure.
	 */
	public int write(OutputStream out, boolean absoluteTimecode, int chunkSize)
	{
		try
		{
			byte[] bytes = toBytes(absoluteTimecode, chunkSize);
			out.write(bytes);
			return bytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}
}
