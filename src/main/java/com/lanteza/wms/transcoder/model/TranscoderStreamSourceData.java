package com.lanteza.wms.transcoder.model;

/**
 * Represents the source data stream of a transcode operation.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
