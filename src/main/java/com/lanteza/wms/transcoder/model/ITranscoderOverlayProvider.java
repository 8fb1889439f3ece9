/*
 * Places an overlay frame at a numbered overlay index, or clears that index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int index);
}
