/*
 * Lets an output receive control marks beside its data; IFasterByteArrayOutputStream extends it.
 */
package com.lanteza.util;

/**
 * Marks the start (isStart) and end of a control message of the given type for stream src in an output.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int controlType, Object controlData);
}
