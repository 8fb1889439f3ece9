/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id, so adding a frame whose map id is
 * already present replaces the old one. Every method works under one lock object, which getLock
 * exposes so callers can hold it across several calls. serialize sums the frame sizes, allocates
 * one array, then writes an optional 10-byte header, every frame in HashMap iteration order, and
 * an optional 10-byte footer. Header and footer share one layout: 3 identifier bytes, 2 version
 * bytes, 1 flag byte and a 4-byte size written by ID3V2Utils.intToByteArraySafeSync.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * 1024 equals 0x0400; serializeHeader and serializeFooter write it into two bytes.
	 */
	public static final int ID3HEADER_VERSION = 1024;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = (1 << 7);
	public static final int ID3HEADERFLAGS_EXTENDED = (1 << 6);
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = (1 << 5);
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = (1 << 4);

	/**
	 * HashMap gives no defined order, so the order of frames in serialized output is not fixed.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();

	/**
	 * Java monitors are re-entrant, which lets serialize call getSize and serializeTags while
	 * already holding this lock.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		boolean ret;
		synchronized (lock)
		{
			ret = frames.size() <= 0;
		}
		return ret;
	}

	public void putFrame(IID3V2Frame tag)
	{
		synchronized (lock)
		{
			frames.put(tag.getMapIdStr(), tag);
		}
	}

	/**
	 * Removes whatever frame has the same map id as the argument, which need not be the same
	 * object; returns null when no frame matches.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame tag)
	{
		IID3V2Frame ret;
		synchronized (lock)
		{
			ret = frames.remove(tag.getMapIdStr());
		}
		return ret;
	}

	public List<IID3V2Frame> getFrames()
	{
		// The caller gets a snapshot copy, so changing the set later does not affect the returned
		// list.
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}

	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}

	public int getSize()
	{
		int ret = 0;
		synchronized (lock)
		{
			for (IID3V2Frame frame : frames.values())
				ret += frame.getSize();
		}
		return ret;
	}

	/**
	 * dst must have getSize() bytes free from dstStartIndex; each frame is written right after the
	 * bytes written so far. On an exception the warning is logged and the count written before the
	 * failure is returned.
	 */
	public int serializeTags(byte[] dst, int dstStartIndex)
	{
		int ret = 0;
		synchronized (lock)
		{
			try
			{
				for (IID3V2Frame tag : frames.values())
				{
					ret += tag.serialize(dst, dstStartIndex + ret);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.split(-47 - -52, "") + e.toString());
			}
		}
		return ret;
	}

	public static int serializeHeader(byte[] buf, int bufStartIndex, int flags, int size)
	{
		// Returns 10 on success, or the bytes written before an exception.
		int ret = 0;

		try
		{
			System.arraycopy(FileChunk.split(61 - 37, "").getBytes(), 0, buf, bufStartIndex + ret, 3);
			ret += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, bufStartIndex + ret, 2);
			ret += 2;

			// Only the low 8 bits of flags are stored.
			buf[bufStartIndex + ret] = (byte) (flags & (0x00ff));
			ret += 1;

			ID3V2Utils.intToByteArraySafeSync(size, buf, bufStartIndex + ret, 4);
			ret += 4;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf("", 26 + 15) + e.toString());
		}

		return ret;
	}

	public static int serializeFooter(byte[] buf, int bufStartIndex, int flags, int size)
	{
		int ret = 0;

		try
		{
			System.arraycopy(Base64.lastIndexOf("", 277 / 91).getBytes(), 0, buf, bufStartIndex + ret, 3);
			ret += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, bufStartIndex + ret, 2);
			ret += 2;

			buf[bufStartIndex + ret] = (byte) (flags & (0x00ff));
			ret += 1;

			ID3V2Utils.intToByteArraySafeSync(size, buf, bufStartIndex + ret, 4);
			ret += 4;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf("", 27 - 18) + e.toString());
		}

		return ret;
	}

	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	public byte[] serialize(boolean addHeader, boolean addFooter, int flags)
	{
		byte[] ret = null;
		synchronized (lock)
		{
			try
			{
				// Set before the header is written, so the header and footer both carry the
				// footer-present flag.
				if (addFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;

				// The size field holds only the frame data; for 100 bytes of frames with header
				// and footer the array is 120 bytes: header at 0..9, frames at 10..109, footer at
				// 110..119.
				int dataSize = getSize();
				ret = new byte[dataSize + (addHeader ? ID3HEADER_SIZE : 0) + (addFooter ? ID3FOOTER_SIZE : 0)];

				int offset = 0;

				if (addHeader)
				{
					offset += serializeHeader(ret, offset, flags, dataSize);
				}

				offset += serializeTags(ret, offset);

				if (addFooter)
				{
					offset += serializeFooter(ret, offset, flags, dataSize);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf("", 49 + 108) + e.toString());
				// After a failure ret may be a partly filled array, or null if allocation itself
				// failed.
				e.printStackTrace();
			}
		}
		return ret;
	}
}
