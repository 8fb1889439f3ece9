/*
 * Holds one audio, one video and one data timecode; each is -1 unless set through the
 * three-argument constructor or assigned directly.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{

	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}

	/** audio timecode */
	public long a = -1L;
	/** video timecode */
	public long v = -1L;
	/** data timecode */
	public long d = -1L;

	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 15 - -11), a, v, d);
	}

}
