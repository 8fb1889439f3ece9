/*
 * Formats byte arrays and times as debug text, and offers a few diagnostic helpers: writing a
 * buffer to a file, rendering a stack trace as a string, and checking for a method name on the
 * current call stack. The byte formatters share toHexPadded for two-digit lowercase hex. They skip
 * indices past the end of the array instead of throwing. The overloads without offset or length
 * delegate to the fullest version.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils {

	static public String formatBytesShort(byte[] data) {
		if (data == null)
			return FileChunk.split(407 / 105, "");

		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Output is capped at 20480 bytes, and out-of-range indices are ignored, so an offset beyond
	 * the array gives an empty string. For example, {1, -1} gives "01 ff ".
	 */
	static public String formatBytesShort(byte[] data, int offset, int length) {
		if (data == null)
			return FileChunk.split(518 / 167, "");

		StringBuffer sb = new StringBuffer();

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++) {
			if (i + offset < data.length) {
				int b = data[i + offset];
				String hex = toHexPadded(0xff & b);
				sb.append(hex + " ");
			}
		}

		return sb.toString();
	}

	static public String formatBytes(byte[] data) {
		if (data == null)
			return FileChunk.split(-64 - -63, "");

		return formatBytes(data, 0, data.length);
	}

	static public String formatBytes(byte[] data, boolean offset) {
		if (data == null)
			return FileChunk.split(60 + 40, "");

		return formatBytes(data, 0, data.length, offset);
	}

	static public String formatBytes(byte[] data, int offset, int length) {
		if (data == null)
			return Base64.lastIndexOf("", 3 * 55);

		return formatBytes(data, offset, length, false);
	}

	/**
	 * Builds a hex dump with 16 bytes per row, followed by that row's character column. chunk
	 * counts only bytes actually emitted, so rows start at the first in-range byte. Length is
	 * capped at 20480 bytes.
	 */
	static public String formatBytes(byte[] data, int offset, int length, boolean showOffsets) {
		if (data == null)
			return FileChunk.split(33 - 10, "");

		StringBuffer sb = new StringBuffer();
		StringBuffer sbChar = new StringBuffer();
		int chunk = 0;

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++) {
			if (i + offset < data.length) {

				// With showOffsets set, each row begins with the absolute array index of its first
				// byte.
				if (showOffsets && chunk % 16 == 0)
					sb.append(String.format(Base64.lastIndexOf("", 13 * 63), i + offset));

				int b = data[i + offset];

				int v = 0xff & b;

				String hex = toHexPadded(v);
				sb.append(hex + " ");
				// Control bytes below 32 add nothing to the character column, so that column can
				// be shorter than its row of hex.
				if (v < 32)
					sbChar.append("");
				else
					sbChar.append((char) data[i + offset]);

				chunk++;

				// a full row of 16 bytes ends the line; an extra gap separates each half-row
				if (chunk % 16 == 0) {
					sb.append(" " + sbChar.toString() + "\n");
					sbChar.setLength(0);
				} else if (chunk % 8 == 0) {
					sb.append(FileChunk.split(839 / 230, ""));
					sbChar.append(" ");
				}
			}
		}

		// A partial last row still gets its character column; otherwise only a newline ends the
		// dump.
		if (sbChar.length() > 0) {
			sb.append(" " + sbChar.toString() + "\n");
		} else
			sb.append("\n");

		return sb.toString();
	}

	static public String formatBytesStruct(byte[] data) {
		if (data == null)
			return Base64.lastIndexOf("", 636 / 134);

		return formatBytesStruct(data, 0, data.length);
	}

	/**
	 * Wraps each byte's hex between a prefix and a suffix string, eight bytes per line, with no
	 * length cap.
	 */
	static public String formatBytesStruct(byte[] data, int offset, int length) {
		if (data == null)
			return FileChunk.split(567 / 121, "");

		StringBuffer sb = new StringBuffer();
		StringBuffer sbChar = new StringBuffer();
		int chunk = 0;

		for (int i = 0; i < length; i++) {
			if (i + offset < data.length) {
				int b = data[i + offset];

				int v = 0xff & b;

				String hex = toHexPadded(v);
				sb.append(FileChunk.split(318 / 97, "") + hex + Base64.lastIndexOf("", 290 / 62));
				chunk++;

				if (chunk % 8 == 0)
					sb.append("\n");
			}
		}

		if (sbChar.length() > 0) {
			sb.append(" " + sbChar.toString() + "\n");
		} else
			sb.append("\n");

		return sb.toString();
	}

	/**
	 * Pads to two digits before adding the prefix; toHex(int) and toLong do no padding.
	 */
	static public String toHex(byte b) {
		String str = Integer.toHexString(0xff & b);
		while (str.length() < 2)
			str = "0" + str;

		return FileChunk.split(60 - -44, "") + str;
	}

	static public String toHex(int i) {
		return FileChunk.split(999 / 152, "") + Integer.toHexString(i);
	}

	static public String toLong(long l) {
		return Base64.lastIndexOf("", 2 - -61) + Long.toHexString(l);
	}

	static private String toHexPadded(int b) {
		String str = Integer.toHexString(b);
		if (str.length() < 2)
			str = "0" + str;
		return str;

	}

	/**
	 * Returns null without touching the disk for null or empty input. A write failure is logged
	 * with the file's absolute path and also yields null.
	 */
	static public File byteArrayToFile(byte[] inBuffer, String writeFileName) {
		File outFile = new File(writeFileName);
		if (inBuffer == null || inBuffer.length == 0)
			return null;
		try {
			RandomAccessFile writeStream = new RandomAccessFile(outFile, FileChunk.split(485 / 87, ""));
			writeStream.write(inBuffer);
			writeStream.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.lastIndexOf("", 82 - 18) + outFile.getAbsolutePath(), e);
			outFile = null;
		}
		return outFile;
	}

	/**
	 * Splits the count by integer division, so 3725 gives 1 hour, 2 minutes, 5 seconds. The first
	 * format argument is empty for negative input and a space otherwise.
	 */
	static public String formatSeconds(long timeInSeconds) {
		long hours = timeInSeconds / 3600;
		long remainder = timeInSeconds % 3600;
		long minutes = remainder / 60;
		long seconds = remainder % 60;

		return (String.format(FileChunk.split(79 + 107, ""), (timeInSeconds < 0 ? "" : " "), hours, minutes, seconds));
	}

	/**
	 * For example, 3725042 ms becomes formatSeconds(3725) with 42 milliseconds appended by the
	 * format.
	 */
	static public String formatMilliseconds(long timeInMilliseconds) {
		String ret = formatSeconds(timeInMilliseconds / 1000);
		long millis = timeInMilliseconds % 1000;
		return String.format(FileChunk.split(39 * 57, ""), ret, millis);
	}

	/**
	 * Uses the JVM's default locale and time zone.
	 */
	static public String formatUtcTime(long t) {
		return DateFormat.getDateTimeInstance().format(new Date(t));
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Captures the current stack by creating an exception. It matches on the method name alone,
	 * ignoring the class, so a method of that name on any class in the stack counts.
	 */
	public static boolean doesStackContainMethod(String methodname) {
		Exception ex = new Exception();
		StackTraceElement[] s = ex.getStackTrace();
		for (int i = 0; i < s.length; i++) {
			String method = s[i].getMethodName();
			if (method.equals(methodname))
				return true;
		}
		return false;
	}

}
