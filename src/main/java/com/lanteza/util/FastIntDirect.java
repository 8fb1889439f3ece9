package com.lanteza.util;

/**
 * FastIntBuffer whose table is held in memory (setData).
 */
public class FastIntDirect extends FastIntBuffer
{
}
