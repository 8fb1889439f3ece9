package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages (ITU-T H.264 7.3.2.3) of an H.264 video packet (FLV AVC video tag with length prefixed NAL
 * units). Listeners may change the list; a changed list is written back into the packet as one SEI NAL unit.
 */
public class H264SEIMessages
{
	public static class H264SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public H264SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public List<H264SEIMessage> getMessages()
	{
		return messages;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		messages.add(new H264SEIMessage(payloadType, payload));
		modified = true;
	}

	public void removeMessage(H264SEIMessage message)
	{
		modified |= messages.remove(message);
	}

	public boolean isModified()
	{
		return modified;
	}

	private static void parseSEI(byte[] nal, int offset, int len, H264SEIMessages msgs)
	{
		byte[] rbsp = H264Utils.nalToRBSP(nal, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xFF) == 0x80))
		{
			int type = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				type += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			type += rbsp[pos++] & 0xFF;
			int size = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				size += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			size += rbsp[pos++] & 0xFF;
			if (pos + size > rbsp.length)
				break;
			byte[] payload = new byte[size];
			System.arraycopy(rbsp, pos, payload, 0, size);
			msgs.messages.add(new H264SEIMessage(type, payload));
			pos += size;
		}
	}

	/**
	 * The SEI messages of the packet (the NAL units follow the 5 byte video tag header), null when it has none.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLenSize)
	{
		byte[] data = packet.getData();
		int pos = 5;
		int end = packet.getSize();
		H264SEIMessages msgs = null;
		while (pos + nalLenSize <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLenSize);
			pos += nalLenSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((data[pos] & 0x1F) == H264Utils.NALTYPE_SEI)
			{
				if (msgs == null)
					msgs = new H264SEIMessages();
				parseSEI(data, pos, nalLen, msgs);
			}
			pos += nalLen;
		}
		return msgs;
	}

	private byte[] toNAL()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int type = message.payloadType;
			for (; type >= 255; type -= 255)
				rbsp.write(0xFF);
			rbsp.write(type);
			int size = message.payload.length;
			for (; size >= 255; size -= 255)
				rbsp.write(0xFF);
			rbsp.write(size);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		byte[] nalBody = H264Utils.rbspToNAL(body, 0, body.length);
		byte[] nal = new byte[nalBody.length + 1];
		nal[0] = (byte)H264Utils.NALTYPE_SEI;
		System.arraycopy(nalBody, 0, nal, 1, nalBody.length);
		return nal;
	}

	/**
	 * Replaces the SEI NAL units of the packet with one holding the current messages (before the first slice).
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLenSize)
	{
		byte[] data = packet.getData();
		int end = packet.getSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream(end + 64);
		out.write(data, 0, Math.min(5, end));
		boolean written = messages.size() == 0;
		int pos = 5;
		while (pos + nalLenSize <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLenSize);
			if (nalLen <= 0 || pos + nalLenSize + nalLen > end)
				break;
			int type = data[pos + nalLenSize] & 0x1F;
			if (!written && (type == H264Utils.NALTYPE_SLICE || type == H264Utils.NALTYPE_IDR))
			{
				byte[] nal = toNAL();
				out.write(BufferUtils.intToByteArray(nal.length, nalLenSize), 0, nalLenSize);
				out.write(nal, 0, nal.length);
				written = true;
			}
			if (type != H264Utils.NALTYPE_SEI)
				out.write(data, pos, nalLenSize + nalLen);
			pos += nalLenSize + nalLen;
		}
		if (!written)
		{
			byte[] nal = toNAL();
			out.write(BufferUtils.intToByteArray(nal.length, nalLenSize), 0, nalLenSize);
			out.write(nal, 0, nal.length);
		}
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}
}
