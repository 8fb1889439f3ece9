/*
 * Contract pairing a full build with a refresh for the alignment, the per-store spans and the
 * playlist map built from those spans.
 */
package com.lanteza.wms.dvr.mbr;

/**
 * Aligns the chunks of the stores of a multi-bitrate playlist onto one playlist index line
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();

	public void updateAlignment();

	public DvrChunkSpans[] getStoreSpans();

	public DvrChunkSpans[] getStoreSpansUpdate();

	public void createPlaylistMap(DvrChunkSpans[] spansList);

	public void updatePlaylistMap(DvrChunkSpans[] spansList);
}
