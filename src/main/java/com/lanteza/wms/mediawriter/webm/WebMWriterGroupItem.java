/*
 * Returned by WebMWriterUtils.pushGroupStart and handed back to popGroupStart, which overwrites
 * the size field with the byte count from dataPosition to the current write position.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * An EBML master element being written: its id and where its size field and its data start.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizePosition = 0;
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
