package com.lanteza.wms.mediacaster;

// media caster ids of a vhost (VHost.getNextMediaCasterId synchronizes on it)
public class MediaCasterID
{
	private int nextId = 0;

	public MediaCasterID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incMediaCasterID()
	{
		return nextId++;
	}
}
