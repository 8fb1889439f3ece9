/*
 * Plays stored files for a stream by collecting requested names in a Playlist and passing
 * transport commands to a PlaylistPlayer built over that same playlist. init must run first,
 * because it creates both objects; before that, and after shutdown sets them back to null, the
 * delegating methods are skipped by their null checks. setName resolves each name against the
 * application's storage folder, turns it into a URL and appends a node, starting the player when
 * the first node goes into an empty list. The throttled flag is only stored and returned here.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * playlist and playlistPlayer are created together in init and dropped together in shutdown.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;

	public MediaStreamFilePlay()
	{
		super();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);

		this.playlist = new Playlist();
		// The player gets this same Playlist instance, so nodes appended later by setName are
		// visible to it.
		this.playlistPlayer = new PlaylistPlayer(this.playlist, stream);
	}

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	/**
	 * playReset values 1 and 3 first reset the player, including its cache, and empty the list, so
	 * the new node starts a fresh list; other values append to what is queued. Any exception,
	 * including a name outside the storage folder, is logged and no node is added, though a reset
	 * already done is not undone.
	 */
	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();

			node.setName(streamName);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);

			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// The name plus extension is checked after canonical resolution, so a name such as
			// ../x that climbs above the storage folder is refused before any URL is built.
			if (!isInsideFolder(storagePath, streamName + "." + node.getStreamExt()))
				throw new FileNotFoundException(streamName);

			String streamPath = URLUtils.pathToFileURL(storagePath);
			
			String strURL = streamPath + "/" + streamName + "." + node.getStreamExt();
			URL url = new URL(strURL);
			node.setURL(url);
			// playStart runs before the add, while the list is still empty, so it fires only for
			// the first node of a list.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			playlist.add(node);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.lastIndexOf("", 5 - 4) + e.toString());
		}
	}

	/**
	 * Canonicalises the base (null becomes the empty path, which resolves to the current
	 * directory) and the joined target, resolving .. segments and links, then walks up the
	 * target's parents. It returns true only if the base is met on the way, e.g. base /media with
	 * a/b.mp4 gives /media/a/b.mp4, whose parent chain reaches /media.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException
	{
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		for (File f = target; f != null; f = f.getParentFile())
		{
			if (f.equals(base))
				return true;
		}
		return false;
	}

	public void seek(int outPts)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(outPts);
	}

	public void pause(int timecode, long position)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(timecode, position);
	}
	
	public void pauseRaw(int timecode, long position)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(timecode, position);
	}

	/**
	 * Returns 0 without writing when the parent map is closed or no player exists; otherwise the
	 * player's result is passed through.
	 */
	public int play(OutputStream out, AMFObj amfCmd, AMFObj amfMetaData, AMFObj amfProps, long[] pn)
	{
		if (!super.parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(super.parent, out, amfCmd, amfMetaData, amfProps, pn);
		return 0;
	}

	/**
	 * Only reports whether playback could proceed: true when the parent is open and a player
	 * exists. It starts nothing.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;

		return (playlistPlayer != null);
	}

	/**
	 * The buffer time goes to both the base class and the player so the two agree.
	 */
	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean resetCache)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(resetCache);
	}

	/**
	 * The player is shut down before the playlist is cleared; afterwards the delegating calls do
	 * nothing until init runs again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		this.playlistPlayer = null;

		if (playlist != null)
			playlist.clear();
		this.playlist = null;

	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	/**
	 * length and size report 0 when there is no player.
	 */
	public double length()
	{
		double ret = 0;
		if (playlistPlayer != null)
			ret = playlistPlayer.length();
		return ret;
	}

	public long size()
	{
		long ret = 0;
		if (playlistPlayer != null)
			ret = playlistPlayer.size();
		return ret;
	}

}
