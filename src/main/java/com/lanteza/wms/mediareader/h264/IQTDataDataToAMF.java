package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a sample of a data track into a serialized AMF data message (null when it can't).
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trakData, byte[] data, int pos, int sampleLength);
}
