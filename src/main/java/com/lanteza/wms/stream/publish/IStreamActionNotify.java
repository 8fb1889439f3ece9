/*
 * Listener told when a Stream starts and when it stops each playlist item.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);

	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
