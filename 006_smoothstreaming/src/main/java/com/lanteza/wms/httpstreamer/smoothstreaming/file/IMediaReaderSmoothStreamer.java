package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public interface IMediaReaderSmoothStreamer
{
}
