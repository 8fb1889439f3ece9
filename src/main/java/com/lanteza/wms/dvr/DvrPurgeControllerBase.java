/*
 * Decides when to purge old DVR manifest entries as the DVR clock advances, and asks the stream's
 * DVR manager to remove them. init must run first: it keeps the stream store and converts the
 * storage window from seconds to milliseconds, and a window of zero or less disables purging. Each
 * setCurrentDvrTime call moves the cutoff to current time minus window and checks shouldPurge. On
 * a purge it records the time and asks the manifest for ranges before the cutoff. Subclasses can
 * override the cutoff, the decision and the range selection.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
    @SuppressWarnings("rawtypes")
	private static final Class CLASS = DvrPurgeControllerBase.class;

	protected int dvrWindowSize = 0;
	protected long currentDvrTime = -1;
	protected long lastDvrTimePurgeOccurred = -1;
	protected long nextPurgeTime = -1;
	protected long lastPurgeTime = -1;
	protected IDvrStreamStore store;
	
	public DvrPurgeControllerBase()
	{
	}
	
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// Example: a 300-second window gives 300000 ms.
		dvrWindowSize = 1000 * store.getDvrStorageWindowSeconds();
	}
	
	public void setCurrentDvrTime(long currentTime)
	{
		currentDvrTime = currentTime;
		recalculateNextDvrPurgeTime();
		if (isPurgingEnabled() && this.shouldPurge())
		{
			// The purge time is recorded before ranges are fetched, so an empty result still
			// counts as a purge for the next shouldPurge check.
			setDvrTimePurgeOccurred(currentDvrTime);

			DvrManifestEntryRangeGroup rangesToPurge = determineEntriesToPurge(store.getManifest());
			if(rangesToPurge == null || rangesToPurge.isEmpty())
			{
				return;
			}			
			purgeEntries(rangesToPurge);
		}		
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	private final void purgeEntries(DvrManifestEntryRangeGroup rangesToPurge)
	{
		if(rangesToPurge == null || rangesToPurge.isEmpty() || store==null){
			return;
		}
		
		store.getDvrManager().purgeManifestEntries(store.getStreamName(), rangesToPurge);
	}
	
	protected DvrManifestEntryRangeGroup determineEntriesToPurge(IDvrManifest manifest)
    {
		if(manifest == null){
			return new DvrManifestEntryRangeGroup();
		}
		
		// Records the cutoff actually handed to the manifest, readable through getLastPurgeTime.
		lastPurgeTime = nextPurgeTime;
		return manifest.getEntriesToPurge(lastPurgeTime);
    }
	
	public boolean isPurgingEnabled()
	{
		return dvrWindowSize > 0;
	}

	protected void recalculateNextDvrPurgeTime()
	{
		if (isPurgingEnabled())
			nextPurgeTime = currentDvrTime - dvrWindowSize;
	}

    protected boolean shouldPurge()
    {
    	if (!isPurgingEnabled())
    	{
    		return false;
    	}
    	
    	if (nextPurgeTime <= 0)
    	{
    		return false;
    	}
    	
    	if (lastDvrTimePurgeOccurred == -1)
    	{
    		return true;
    	}
    	
    	// After the first purge, another purge happens only once the DVR time has changed, so
    	// repeated calls with the same time do nothing.
    	return (Math.abs(currentDvrTime - lastDvrTimePurgeOccurred) > 0);
    }
    
	public void setDvrTimePurgeOccurred(long currentTime)
	{
		lastDvrTimePurgeOccurred = currentTime;
	}
	
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
