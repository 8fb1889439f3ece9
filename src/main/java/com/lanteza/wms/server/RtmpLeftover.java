/*
 * Mutable slice: buffer holds the bytes, valid from offset for len bytes.
 */
package com.lanteza.wms.server;

// Bytes of a session's input that were not a whole message yet
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
