/*
 * Plain mutable record; buffer is null and every number 0 until set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame handed between the Java side and the native session.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
