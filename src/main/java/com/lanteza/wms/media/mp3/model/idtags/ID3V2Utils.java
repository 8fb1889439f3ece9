package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Synchsafe integers of ID3v2 (7 bits per byte, the high bit of every byte clear).
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buff, int off, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buff[off + i] & 0x7F);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buff, int off, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buff[off + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
