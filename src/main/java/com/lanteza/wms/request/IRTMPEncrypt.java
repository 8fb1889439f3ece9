/*
 * setKey takes a range of a larger array, just as encrypt does for its data.
 */
package com.lanteza.wms.request;

/**
 * Stream cipher of an encrypted RTMP connection: data is encrypted (or decrypted) in place.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] data, int offset, int len);
}
