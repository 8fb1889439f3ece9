/*
 * Holds the key id and content key of an MPEG-DASH stream and writes them into a flat byte layout:
 * a byte 1, the ENCRYPTIONTYPE byte, then each array behind a two-byte big-endian length. isValid
 * requires both arrays to be exactly 16 bytes. The size and write methods do not check validity
 * and write a zero length for a null array, so callers must test isValid themselves.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.dvr.IDvrEncryptionInfo;

/**
 * Common encryption (ISO/IEC 23001-7) key of an MPEG-DASH stream: 16 byte key id and 16 byte content key.
 */
public class MPEGDashEncInfo implements IDvrEncryptionInfo
{
	public static final int ENCRYPTIONTYPE = 3;

	private byte[] keyId = null;
	private byte[] contentKey = null;

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public boolean isValid()
	{
		return keyId != null && keyId.length == 16 && contentKey != null && contentKey.length == 16;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE;
	}

	public int getSerializeSize()
	{
		// Two leading bytes, then each array's two-byte length and its bytes; with two 16-byte
		// keys this is 2 + 2 + 16 + 2 + 16 = 38.
		return 2 + 2 + (keyId == null ? 0 : keyId.length) + 2 + (contentKey == null ? 0 : contentKey.length);
	}

	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * The buffer must have getSerializeSize() bytes free from offset; the return value is the
	 * offset just past the content key.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset++] = 1;
		buffer[offset++] = (byte)ENCRYPTIONTYPE;
		offset = writeBytes(buffer, offset, keyId);
		return writeBytes(buffer, offset, contentKey);
	}

	private static int writeBytes(byte[] buffer, int offset, byte[] bytes)
	{
		int len = bytes == null ? 0 : bytes.length;
		buffer[offset++] = (byte)(len >> 8);
		buffer[offset++] = (byte)len;
		if (len > 0)
			System.arraycopy(bytes, 0, buffer, offset, len);
		return offset + len;
	}

	public Object clone() throws CloneNotSupportedException
	{
		MPEGDashEncInfo ret = new MPEGDashEncInfo();
		// Copies the arrays so the clone and the original never share key bytes.
		ret.keyId = keyId == null ? null : keyId.clone();
		ret.contentKey = contentKey == null ? null : contentKey.clone();
		return ret;
	}

	@Override
	public String toString()
	{
		return "MPEGDashEncInfo[valid:"+isValid()+"]";
	}
}
