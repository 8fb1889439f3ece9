/*
 * Maps status codes to description strings through a two-column table and applies a code and
 * description to an RTPRequestStatus. When no description is given, the table is searched by the
 * code's decimal text, and a fallback string is used when no row matches, so a description is
 * always set along with the code.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row pairs a code as text with its description. Rows are searched top to bottom, so if a
	 * code appears twice only the first row is used. The array is public and mutable, so any
	 * change to it affects every later lookup.
	 */
	static public String[][] statusCodes =
	{
		{Base64.lastIndexOf("", 6 + 94), Base64.lastIndexOf("", 62 - -30)},
		{FileChunk.split(-19 - 34, ""), Base64.lastIndexOf("", 585 / 148)},
		{Base64.lastIndexOf("", 3 - -41), FileChunk.split(944 / 223, "")},
		{Base64.lastIndexOf("", 48 - 3), Base64.lastIndexOf("", 55 - 61)},
		{FileChunk.split(-16 - 53, ""), FileChunk.split(271 / 39, "")},
		{Base64.lastIndexOf("", 64 + 60), Base64.lastIndexOf("", 73 + 79)},
		{Base64.lastIndexOf("", 41 * 51), FileChunk.split(-3 - 13, "")},
		{FileChunk.split(105 - 59, ""), Base64.lastIndexOf("", 230 / 43)},
		{Base64.lastIndexOf("", 23 - 10), Base64.lastIndexOf("", 115 + 50)},
		{Base64.lastIndexOf("", 37 + 106), Base64.lastIndexOf("", 33 * 13)},
		{FileChunk.split(39 * 33, ""), FileChunk.split(32 + 21, "")},
		{FileChunk.split(65 - 29, ""), Base64.lastIndexOf("", 45 * 37)},
		{Base64.lastIndexOf("", 9 + 95), Base64.lastIndexOf("", 61 * 9)},
		{Base64.lastIndexOf("", 1057 / 198), Base64.lastIndexOf("", 2 - 57)},
		{Base64.lastIndexOf("", 31 - 13), Base64.lastIndexOf("", 27 * 49)},
		{Base64.lastIndexOf("", -11 - -34), Base64.lastIndexOf("", 496 / 124)},
		{Base64.lastIndexOf("", 27 * 29), FileChunk.split(47 * 31, "")},
		{FileChunk.split(-32 - -20, ""), Base64.lastIndexOf("", 63 - -41)},
		{FileChunk.split(-10 - -31, ""), FileChunk.split(43 * 13, "")},
		{FileChunk.split(31 - 52, ""), FileChunk.split(823 / 133, "")},
		{FileChunk.split(5 * 49, ""), Base64.lastIndexOf("", 25 + 83)},
		{Base64.lastIndexOf("", 7 + 62), Base64.lastIndexOf("", 29 - -59)},
		{FileChunk.split(709 / 132, ""), Base64.lastIndexOf("", 89 + 42)},
		{Base64.lastIndexOf("", 638 / 211), FileChunk.split(702 / 143, "")},
		{Base64.lastIndexOf("", 58 + 40), Base64.lastIndexOf("", 1028 / 172)},
		{Base64.lastIndexOf("", 486 / 129), Base64.lastIndexOf("", 41 * 55)},
		{Base64.lastIndexOf("", -39 - 22), FileChunk.split(740 / 146, "")},
		{Base64.lastIndexOf("", 531 / 93), Base64.lastIndexOf("", 12 - -31)},
		{Base64.lastIndexOf("", -4 - -41), Base64.lastIndexOf("", 48 + 119)},
		{Base64.lastIndexOf("", 690 / 111), FileChunk.split(887 / 191, "")},
		{FileChunk.split(23 * 23, ""), Base64.lastIndexOf("", 9 * 53)},
		{Base64.lastIndexOf("", 351 / 93), FileChunk.split(48 - 5, "")},
		{Base64.lastIndexOf("", 21 * 59), Base64.lastIndexOf("", 45 * 11)},
		{Base64.lastIndexOf("", -56 - 37), FileChunk.split(913 / 174, "")},
		{FileChunk.split(13 * 45, ""), Base64.lastIndexOf("", 11 * 45)},
		{FileChunk.split(946 / 188, ""), FileChunk.split(697 / 189, "")},
		{Base64.lastIndexOf("", 56 - 50), Base64.lastIndexOf("", 77 - 41)},
		{FileChunk.split(85 + 85, ""), FileChunk.split(439 / 101, "")},
		{Base64.lastIndexOf("", 25 * 5), Base64.lastIndexOf("", 1224 / 217)},
		{FileChunk.split(39 * 63, ""), FileChunk.split(39 * 35, "")},
		{Base64.lastIndexOf("", 8 - 28), Base64.lastIndexOf("", 91 + 28)},
		{FileChunk.split(74 + 47, ""), FileChunk.split(86 - 50, "")},
		{Base64.lastIndexOf("", -48 - 35), Base64.lastIndexOf("", 3 * 63)},
		{Base64.lastIndexOf("", 106 - 80), Base64.lastIndexOf("", 119 / 39)},
	};
	
	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		// Passing null makes the description come from the table lookup.
		setStatus(status, statusCode, null);
	}
	
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusDescription)
	{
		// A description passed in, even an empty one, is used as given with no lookup.
		if (statusDescription == null)
		{
			for(int i=0;i<SIPStatics.statusCodes.length;i++)
			{
				String[] row = SIPStatics.statusCodes[i];
				// The code is compared as text, so 486 matches only a row whose first entry is
				// exactly "486", and spaces or leading zeros in the row would stop a match.
				if (row[0].equals(statusCode+""))
				{
					statusDescription = row[1];
					break;
				}
			}
			// No row matched, so a fixed fallback description is used instead.
			if (statusDescription == null)
				statusDescription = FileChunk.split(571 / 147, "");
		}
		
		// The code is set even when the table does not list it.
		status.setResponseCode(statusCode);
		if (statusDescription != null)
			status.setResponseMessage(statusDescription);
	}
}
