package com.lanteza.wms.httpstreamer.model;

public class MediaReaderH264HTTPBase extends com.lanteza.wms.mediareader.h264.MediaReaderH264
{
}
