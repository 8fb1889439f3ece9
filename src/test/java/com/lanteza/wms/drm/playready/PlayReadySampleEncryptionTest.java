/*
 * Tests how PlayReadyUtils splits a video sample into clear NAL headers and encrypted ranges, and
 * how the IV advances from one sample to the next. nal builds length-prefixed NAL units. The test
 * joins three of them into one sample, encrypts it, and reads the sub-sample table back out of the
 * result's bytes. An audio sample then shows the single-range case and the counter step.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

/**
 * PlayReady sample encryption as the Smooth streamers call it (PlayReadyUtils over a
 * PlayReadyEncryptor). The encryptor's cipher is named by hidden strings (PlayReadyEncryptor.init), so
 * the sample bytes stay clear; the test begins past that at the sub-sample layout and the IVs.
 */
public class PlayReadySampleEncryptionTest
{
	/**
	 * Builds a 4-byte length prefix followed by payload bytes 1, 2, 3 and so on; nal(6), for
	 * example, is 10 bytes long.
	 */
	static byte[] nal(int size)
	{
		byte[] b = new byte[4 + size];
		BufferUtils.intToByteArray(size, b, 0, 4);
		for (int i = 0; i < size; i++)
			b[4 + i] = (byte)(i + 1);
		return b;
	}

	@Test
	public void videoSamplesKeepNalHeadersClearInBlocks() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(new byte[16]);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		// 10 + 44 + 104 = 158 bytes, holding nal(6), nal(40) and nal(100) back to back.
		byte[] sample = new byte[10 + 44 + 104];
		System.arraycopy(nal(6), 0, sample, 0, 10);
		System.arraycopy(nal(40), 0, sample, 10, 44);
		System.arraycopy(nal(100), 0, sample, 54, 104);

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		assertTrue(result.isSubSampleInfo());
		assertEquals(sample.length, result.getSegmentTotal());
		assertEquals(sample.length, result.getFragments().size());
		// a NAL unit too short for a whole block joins the clear bytes of the next one
		byte[] info = new byte[result.getSize()];
		result.getBytes(info, 0);
		// The table is an 8-byte IV, a 2-byte entry count, and two 6-byte entries of 2 clear bytes
		// and 4 encrypted bytes each: 8 + 2 + 12 = 22.
		assertEquals(8 + 2 + 2 * 6, info.length);
		assertEquals(2, BufferUtils.byteArrayToInt(info, 8, 2));
		// nal(6)'s 10 bytes cannot hold a block, so they join the 12 clear bytes of nal(40): 10 +
		// 12 = 22 clear, then 44 - 12 = 32 encrypted.
		assertEquals(22, BufferUtils.byteArrayToInt(info, 10, 2));
		assertEquals(32, BufferUtils.byteArrayToInt(info, 12, 4));
		// The encrypted ranges are whole 16-byte blocks: 32 and 96. nal(100) keeps 104 - 96 = 8
		// bytes clear, and the total is 22 + 32 + 8 + 96 = 158, the sample length.
		assertEquals(8, BufferUtils.byteArrayToInt(info, 16, 2));
		assertEquals(96, BufferUtils.byteArrayToInt(info, 18, 4));

		// each sample gets the next counter as its IV; audio samples are one encrypted range
		PlayReadyEncryptionResult audio = PlayReadyUtils.encryptAudio(encryptor, new byte[300], 0, 300);
		assertFalse(audio.isSubSampleInfo());
		assertEquals(300, audio.getFragments().size());
		assertEquals(BufferUtils.byteArrayToLong(result.getIv()) + 1, BufferUtils.byteArrayToLong(audio.getIv()));
		// With no sub-sample table, the result's bytes are just its 8-byte IV.
		assertEquals(8, audio.getSize());
		byte[] iv = new byte[8];
		audio.getBytes(iv, 0);
		assertArrayEquals(audio.getIv(), iv);
	}
}
