/*
 * Null-tolerant helpers for collections and TreeMaps: a null argument counts as empty with size
 * zero. Floor lookups find the greatest key at or below a given key.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * This is a simple grouping of common utility methods.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}
	
	public static int size(Collection<?> c)
	{
		return c == null ? 0 : c.size();
	}
	
	public static boolean isEmpty(TreeMap<?,?> map)
	{
		return map == null || map.isEmpty();
	}
	
	public static int size(TreeMap<?,?> map)
	{
		return map == null ? 0 : map.size();
	}
	
	/**
	 * Checks for an exact match first, then takes the last key of headMap, which excludes key
	 * itself. It returns null when every key is greater. For example, with keys 10, 20, 30 and key
	 * 25 the result is 20. The map must not be null.
	 */
	@SuppressWarnings("unchecked")
	public static <K,V> K floorKey(TreeMap<K,V> map, K key)
	{
		if (map.containsKey(key))
			return key;

		SortedMap<K, V> lessOrEqualToKey = map.headMap(key);

		if (!lessOrEqualToKey.isEmpty())
			return lessOrEqualToKey.lastKey();

		return null;
	}
	
	/**
	 * A key mapped to a null value falls through to floorKey, which returns that same key, so the
	 * result is still null.
	 */
	public static <K,V> V floorValue(TreeMap<K,V> map, K key)
	{
		V value = (V)map.get(key);
		if (value != null)
			return value;
		
		key = floorKey(map, key);
		if (key != null)
			return (V)map.get(key);
		
		return null;
	}

}
