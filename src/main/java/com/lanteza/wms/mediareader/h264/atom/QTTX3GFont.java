/*
 * Pairs a font id with its name; the name starts as empty.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of the font table (ftab) of a 3GPP timed text sample description.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";
}
