package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public interface IMediaReaderCupertino
{
}
