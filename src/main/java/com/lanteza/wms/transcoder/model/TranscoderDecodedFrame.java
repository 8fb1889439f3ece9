/*
 * Plain record: -1 in either buffer number means no such buffer yet; with 4 buffers, buffer number
 * 9 sits at index 1.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame in the decoder buffers: its timecode and frame type, the decoder buffer it lies in (decoderNextFrame)
 * and, for video, the scaled encoder buffer it was transferred to (encoderNextFrame). Buffer numbers count up; the
 * buffer index is the number modulo the buffer count.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
