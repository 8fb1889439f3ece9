package com.lanteza.wms.mediareader.mp3;

/**
 * Per play list node data of an MP3 reader (none is kept).
 */
public class MediaReaderMP3NodeData
{
}
