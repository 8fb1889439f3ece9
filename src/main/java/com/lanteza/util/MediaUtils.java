/*
 * Names audio and video codec type numbers by passing them to FLVUtils unchanged.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		return FLVUtils.audioCodecToString(codecType);
	}

	public static String videoCodecTypeToString(int codecType)
	{
		return FLVUtils.videoCodecToString(codecType);
	}
}
