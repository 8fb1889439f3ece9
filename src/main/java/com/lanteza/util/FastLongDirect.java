package com.lanteza.util;

/**
 * FastLongBuffer whose table is held in memory (setData).
 */
public class FastLongDirect extends FastLongBuffer
{
}
