/*
 * Marks a media reader that can index a SanJose rendition file and fill chunks from its entries;
 * HTTPStreamerSanJoseIndexItem keeps a reader only if it implements this.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "sanjose";

	/**
	 * Called from the item's indexFile while the item's reader lock is held.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	/**
	 * indexFrames is the entry chosen from the item's list by getChunk; the chunk gets its MDAT
	 * header after this returns.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexFrames, LiveStreamPacketizerSanJoseChunk chunk);
}
