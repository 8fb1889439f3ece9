/*
 * Combines plain writes with reference writes and control marks. It adds ways to read the
 * collected bytes back (size, a copy, writeTo), to clear them and to encrypt them.
 * FasterByteArrayOutputStream implements it with a list of blocks.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response output of an RTMP connection: a list of byte blocks that can be encrypted in place once complete.
 */
public interface IFasterByteArrayOutputStream extends IFasterByteArrayWriteReference, IFasterByteArrayWriteControl
{
	public void write(int b) throws IOException;
	public void write(byte[] buf) throws IOException;
	public void write(byte[] buf, int offset, int len) throws IOException;
	public int size();
	public byte[] toByteArray();
	public void writeTo(OutputStream out) throws IOException;
	public void reset();
	/**
	 * Encrypts everything written (all but the first byte when skipFirstByte).
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
}
