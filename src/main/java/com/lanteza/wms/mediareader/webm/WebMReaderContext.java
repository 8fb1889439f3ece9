/*
 * Holds the listener the WebM parser reports to. It starts as the base listener, which ignores
 * every event, so it is null only if set to null.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * State of one WebM parse: the listener told about what is found.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
