package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Represents relationships between the various source streams, for a set of streams into a current playlist.<br>
 * 
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> ownClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> playlistIndexes, List<IDvrStreamStore> dvrStores)
	{
		super(playlistIndexes, dvrStores);
		
		IApplicationInstance appInstance = null;
		// find the app instance and detect sources without video
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			if (appInstance == null)
			{
				appInstance = dvrStore.getAppInstance();
			}
			if (dvrStore.hasVideo() == false)
			{
				alignmentType = 8;
			}
		}
		// merge in the DVR properties of the app instance
		if (appInstance != null)
		{
			WMSProperties applicationProperties = appInstance.getDvrProperties();
			properties.putAll(applicationProperties);
		}
		// props we need to process
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 47 * 33), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.split(3 - 16, ""), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.split(-15 - 37, ""), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.split(27 - -46, ""), doDebug);
		
		if (properties.getPropertyBoolean(FileChunk.split(-14 - -29, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			// determine if we're using absolute utc time or relative time
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStores);
		}
	}

	@Override
	public void recalculateAlignment()
	{
		IDvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}

}
