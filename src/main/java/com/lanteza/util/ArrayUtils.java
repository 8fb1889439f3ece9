/*
 * Array checks that accept null: a null array counts as length 0 and as empty.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}
}
