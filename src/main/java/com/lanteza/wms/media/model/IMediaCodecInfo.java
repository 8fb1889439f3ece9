package com.lanteza.wms.media.model;

/**
 * Codec of an audio or video track: type, FLV codec id and codec configuration, serializable into a DVR chunk.
 */
public interface IMediaCodecInfo
{
	public int getType();
	public void setType(int type);
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] b, int offset);
	public int deserialize(byte[] b, int offset, int length);
	public String toCodecsStr();
}
