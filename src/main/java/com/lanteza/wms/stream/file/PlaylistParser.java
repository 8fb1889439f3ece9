package com.lanteza.wms.stream.file;

/**
 * A playlist format reader; PlaylistParserFactory creates one from its class name.
 */
public interface PlaylistParser
{
}
