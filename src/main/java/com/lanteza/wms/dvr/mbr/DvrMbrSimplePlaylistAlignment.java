package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment 
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		super(bitrates, stores);				
		
		// Adjust our alignment type if any of the recorders are not video based
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores) {
			if(appInstance==null) appInstance = store.getAppInstance();
			if(!store.hasVideo())
				alignmentType = 8;
		}

		// Add the dvr properties for this application
		if(appInstance!=null) {
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}

		// Minimum gap sizes
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 607 / 132), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 29 * 37), minimumUtcTimeGapSize);
		// debug alignment
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.lastIndexOf("", 1087 / 229), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.lastIndexOf("", 25 * 23), doDebug);
		// Force UTC time for alignment
		if(properties.getPropertyBoolean(FileChunk.split(55 * 49, ""), false)) {
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			// Otherwise choose the time scale from the stores
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	@Override
	public void recalculateAlignment()
	{
		IDvrMbrAlignmentResolver aligner = new DvrMbrSimpleAlignmentResolver(this);
		aligner.updateAlignment();
	}
}
