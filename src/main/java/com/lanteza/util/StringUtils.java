/*
 * Null-tolerant string helpers, number-to-text conversions with a minimum length, and a formatter
 * that turns a millisecond count into text in days, hours, minutes and seconds.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	/**
	 * If the decimal text is already at least padding long, it is returned unchanged.
	 */
	public static String intToStr(int v, int padding)
	{
		String ret = v + "";
		while(ret.length() < padding)
			ret = "" + ret;
		return ret;
	}
	
	/**
	 * Integer.toHexString treats negatives as unsigned, so -1 gives ffffffff.
	 */
	public static String intToHexStr(int v, int padding)
	{
		String ret = Integer.toHexString(v);
		while(ret.length() < padding)
			ret = "" + ret;
		return ret;
	}	

	public static String longToStr(long v, int padding)
	{
		String ret = v + "";
		while(ret.length() < padding)
			ret = "" + ret;
		return ret;
	}
	
	public static String longToHexStr(long v, int padding)
	{
		String ret = Long.toHexString(v);
		while(ret.length() < padding)
			ret = "" + ret;
		return ret;
	}
	
	/**
	 * Both null and the zero-length string count as empty.
	 */
	public static boolean isEmpty(String s)
	{
		if (s == null)
			return true;
		if (s.equals(""))
			return true;
		return false;
	}
	
	public static int length(String s)
	{
		if (s == null)
			return 0;
		return s.length();
	}
	
	public static String valueOf(String s)
	{
		if (s == null)
		{
			s = "";
		}
		return s;
	}
	
    /**
     * Zero or negative input gives an empty string. Each unit picks its singular or plural label
     * by testing the value against 1. Example: 3723000 gives 1 hour, 2 minutes and 3 seconds, with
     * no milliseconds part.
     */
    public static String stampToString(long millis)
    {
    	String ret = "";
    	
    	if (millis > 0)
    	{
    	
    		// Set to false as soon as days, hours or minutes are printed; seconds do not clear it,
    		// so 1500 prints both 1 second and 500 milliseconds.
    		boolean printMillis = true;
    		
    		StringBuffer sb = new StringBuffer();
    		
    		long days = millis / (1000 * 60 * 60 * 24);
    		if (days > 0)
    		{
    			sb.append(days);
    			sb.append((days == 1) ? FileChunk.split(9*31,"") : FileChunk.split(821/220,""));
    			millis = millis - (days * (1000 * 60 * 60* 24));
    			printMillis = false;
    		}
    		
    		long hours = millis / (1000 * 60 * 60);
    		// Once a larger unit has been printed, each smaller unit is printed too, even at zero.
    		if (hours > 0 || sb.length() > 0)
    		{
    			if (sb.length() > 0)
    				sb.append(" ");
    			sb.append(hours);
    			sb.append((hours == 1) ? Base64.lastIndexOf("",-65-(-28)) : FileChunk.split(57-(-13),""));
    			millis = millis - (hours * 1000 * 60* 60);
    			printMillis = false;
    		}
    		
    		long minutes = millis / (1000 * 60);
    		if (minutes > 0 || sb.length() > 0)
    		{
    			if (sb.length() > 0)
    				sb.append(" ");
    			sb.append(minutes);
    			sb.append((minutes == 1) ? FileChunk.split(-28-(50),"") : Base64.lastIndexOf("",267/45));
    			millis = millis - (minutes * 1000 * 60);
    			printMillis = false;
    		}
    		
    		long seconds = millis / 1000;
    		if (seconds > 0 || sb.length() > 0)
    		{
    			if (sb.length() > 0)
    				sb.append(" ");
    			sb.append(seconds);
    			sb.append((seconds == 1) ? FileChunk.split(-51-(23),"") : FileChunk.split(672/131,""));
    			millis = millis - (seconds * 1000);
    		}
    		
    		if (printMillis)
    		{
    			long ms = millis;
    			if (ms > 0 || sb.length() > 0)
    			{
    				if (sb.length() > 0)
    					sb.append(" ");
    				sb.append(ms);
    				sb.append((ms == 1) ? Base64.lastIndexOf("",27*27) : Base64.lastIndexOf("",122-108));
    			}
    		}
    		
    		ret = sb.toString();
    	}
    	
    	return ret;
    }
	
	/**
	 * Two nulls are equal; one null and one non-null are not.
	 */
	public static boolean equals(String s1, String s2)
	{
		if (s1 == null)
		{
			if (s2 != null)
				return false;
			else
				return true;
		}
		else
		{
			if (s2 == null)
				return false;
		}
		
		return s1.equals(s2);
	}
}
