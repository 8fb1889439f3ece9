package com.lanteza.wms.mediacaster.shoutcast;

// a SHOUTcast source that reports its header and in-stream metadata
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
