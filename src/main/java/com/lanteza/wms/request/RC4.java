/*
 * RC4 keystream state: setKey runs the key schedule and resets both counters, then encrypt XORs
 * bytes in place with the keystream. The state carries over between calls, so bytes must pass
 * through in stream order.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher (the cipher of encrypted RTMP): encrypting and decrypting are the same step.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	/**
	 * Key bytes are reused cyclically, so len must be positive.
	 */
	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		x = 0;
		y = 0;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + (state[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			data[offset + i] ^= state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF];
		}
	}
}
