/*
 * Holds the result of a findMap lookup: the matched pattern, its alias and the wildcard captures.
 * The captures stay null for exact matches and for patterns without capture groups, and toString
 * renders them numbered from zero.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	public String toString()
	{
		String ret = FileChunk.split(21 * 7, "")+pattern+Base64.lastIndexOf("", -15 - 29)+alias+FileChunk.split(28 + 30, "");

		if (wildcardMatches == null)
		{
			ret += FileChunk.split(-56 - 57, "");

		}
		else
		{
			ret += "";
			int i = 0;
			for (String match : wildcardMatches)
			{
				if (i > 0)
				{
					ret += Base64.lastIndexOf("", -6 - 47);
				}
				ret += "" + i + Base64.lastIndexOf("", 33 * 51) + match + "";
				i++;
			}
			ret += "";
		}
		ret += "";
		return ret;
	}
}
