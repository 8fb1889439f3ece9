/*
 * Only decryption is shown. The hex token becomes bytes, each full 8-byte block is decrypted in
 * place with the key words from makeKey, and trailing zero bytes are cut before the text is built.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

/**
 * Tiny Encryption Algorithm (32 rounds, 64 bit blocks, 128 bit key). A token is the hex text of
 * its encrypted bytes; the key is the first 16 bytes of the key text (zero padded).
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	private static int[] makeKey(String key)
	{
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes();
		System.arraycopy(b, 0, keyBytes, 0, Math.min(b.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4, false);
		return k;
	}

	public static String decrypt(String encrypted, String key)
	{
		int[] k = makeKey(key);
		byte[] data = BufferUtils.decodeHexString(encrypted);
		// A trailing partial block is left undecrypted.
		for (int pos = 0; pos + 8 <= data.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(data, pos, 4, false);
			int v1 = BufferUtils.byteArrayToInt(data, pos + 4, 4, false);
			// Starts at the sum reached after 32 rounds, letting int overflow wrap, and steps
			// back, undoing the rounds in reverse order.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			for (int i = 0; i < 4; i++)
			{
				data[pos + i] = (byte)(v0 >>> (24 - i * 8));
				data[pos + 4 + i] = (byte)(v1 >>> (24 - i * 8));
			}
		}
		// Trailing zeros are treated as padding, so a plaintext ending in zero bytes loses them.
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		// Uses the platform default charset.
		return new String(data, 0, len);
	}
}
