/*
 * Keeps one process-wide registry of multi-bitrate playlist alignments, keyed by the combined
 * context strings of the stores they cover. The first request for a set of stores builds the
 * alignment, runs its resolver once and registers a listener on each store's DVR manager. Later
 * requests for the same stores return the cached object. Destroying any of those stores removes
 * the entry, so the next request rebuilds it. Every map access is synchronized on the map itself.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;

	private final HashMap<String, IDvrMbrPlaylistAlignment> playlistAlignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	private DvrMbrAlignmentManager()
	{
	}

	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Lookup only. It expects a key as produced by determineId, returns null when no alignment
	 * exists for it, and never creates one.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String contextStr)
	{
		synchronized (playlistAlignments)
		{
			return playlistAlignments.get(contextStr);
		}
	}

	/**
	 * Gets or creates an alignment for a set of streams in the DVR.
	 * 
	 * @param appContext supplies the alignment properties; may be null
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> playlistIndexes, List<IDvrStreamStore> dvrStores)
	{
		// When the store list counts as empty, returns null without touching the map or adding
		// listeners.
		if (CollectionUtils.isEmpty(dvrStores))
		{
			return null;
		}
		// The key depends only on the stores' context strings, so the same stores in any order
		// share one alignment, and playlistIndexes plays no part in it.
		String id = determineId(dvrStores);
		synchronized (playlistAlignments)
		{
			// Check, create and put run under one lock, so concurrent requests for the same stores
			// cannot build two alignments.
			if (!playlistAlignments.containsKey(id))
			{
				// needs to be created
				IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(appContext, id, playlistIndexes, dvrStores);
				playlistAlignments.put(id, alignment);
				// we need to register a cleanup hook when the stream storage gets disposed
				for (IDvrStreamStore dvrStore : dvrStores)
				{
					// Each store gets its own listener with the same id. The first destroy removes
					// the entry, and later destroys find nothing to remove.
					dvrStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
				}
				return alignment;
			}
			return playlistAlignments.get(id);
		}
	}

	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appContext, String id, List<Long> playlistIndexes,
			List<IDvrStreamStore> dvrStores)
	{
		Class<? extends IDvrMbrAlignmentResolver> alignmentResolverClass = null;
		IDvrMbrPlaylistAlignment alignment = null;
		boolean isSimpleAlignment = false;
		if (appContext != null)
		{
			// Without an app context the property lookup is skipped and the full alignment type is
			// used, since the flag defaults to false.
			isSimpleAlignment = appContext.getProperties().getPropertyBoolean(FileChunk.split(5 + 6, ""), isSimpleAlignment);
		}
		IDvrMbrAlignmentResolver resolver = null;
		if (isSimpleAlignment == true)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(playlistIndexes, dvrStores);
			resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(playlistIndexes, dvrStores);
			resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) alignment);
		}
		// Runs while the caller holds the map lock; the resolver is used only to populate the new
		// alignment.
		resolver.createAlignment();
		return alignment;
	}

	public String determineId(Collection<IDvrStreamStore> dvrStores)
	{
		// combine the sorted context strings of the stores into one identifier
		TreeSet<String> id = new TreeSet<>();
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			id.add(dvrStore.getContextStr());
		}
		// Equal context strings count once. For example, stores with b, a, b give the key built
		// from a followed by b.
		String idString = "";
		for (String localId : id)
		{
			idString += localId + "";
		}
		return idString;
	}

	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId;

		public AlignmentStoreListener(String id)
		{
			this.alignmentId = id;
		}

		public void dvrStreamStoreInit(IDvrStreamStore dvrStreamManager)
		{
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore dvrStream)
		{
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager stream, IDvrStreamStore dvrStreamStore)
		{
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean deleteFiles)
		{
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
		{
			synchronized (playlistAlignments)
			{
				// The removed alignment is not used further. Removal alone makes the next request
				// rebuild it, while listeners on the other stores stay registered.
				IDvrMbrPlaylistAlignment alignment = playlistAlignments.remove(alignmentId);
			}
		}
	}
}
