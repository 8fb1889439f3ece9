package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class HTTPStreamerSessionCupertino extends com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase
{
}
