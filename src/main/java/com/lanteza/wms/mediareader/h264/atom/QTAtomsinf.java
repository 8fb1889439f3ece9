/*
 * Wraps a generic atom as a sinf atom and carries the PlayReady track information attached to it.
 * That field stays null until setPlayReadyTrackInfo is called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * Protection scheme information (sinf) of a protected sample description.
 */
public class QTAtomsinf extends QTAtom
{
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom inAtom)
	{
		super(inAtom.type, inAtom.offset, inAtom.size, inAtom.headerSize);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
