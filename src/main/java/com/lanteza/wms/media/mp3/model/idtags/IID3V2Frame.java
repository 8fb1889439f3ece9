package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One frame of an ID3v2.4 tag (id3.org ID3v2.4.0 structure, section 4).
 */
public interface IID3V2Frame
{
	public String getIdStr();
	public String getMapIdStr();
	public int getFlags();
	public int getSize();
	public int serialize(byte[] buff, int off);
}
