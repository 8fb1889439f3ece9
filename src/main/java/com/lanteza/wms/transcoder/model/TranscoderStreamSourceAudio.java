package com.lanteza.wms.transcoder.model;

/**
 * Represents the source audio stream of a transcode operation.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
