/*
 * Checks that a DVR chunk holding both an HLS key and a PlayReady key keeps them through serialize
 * and deserialize. It then shows that DvrBaseEncryptionInfoDelegate returns the PlayReady key when
 * its first argument is 2 and the HLS key when it is 1. Serializing with false drops the keys, and
 * an entry without keys gives null.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * DVR encryption. The keys a chunk was recorded with travel with its packet holder into the chunk,
 * through the chunk's serialized form (the form the DVR chunk repeater sends to edges) and are handed
 * to the streamers per chunk generation style by the encryption info delegate.
 */
public class DvrEncryptionTest
{
	@Test
	public void chunkKeysSurviveSerializationAndArePickedPerStyle() throws Exception
	{
		PlayReadyKeyInfo playReady = new PlayReadyKeyInfo();
		playReady.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		playReady.setIvLen(8);
		playReady.setKeyId(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		playReady.setContentKey(new byte[] { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 });
		playReady.setChecksum(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 });
		playReady.setLicenseURL("http://127.0.0.1/license");
		CupertinoEncInfo hls = new CupertinoEncInfo("00112233445566778899aabbccddeeff", new byte[] { 0x11, 0x22, 0x33 }, "http://127.0.0.1/key");

		DvrPacketHolder holder = new DvrPacketHolder();
		holder.addEncryption(hls);
		// Both keys go into one holder, which becomes the chunk's encryption list; the received
		// chunk reports a size of 2.
		holder.addEncryption(playReady);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		// 1500000004000 is 4000 ms after 1500000000000, matching the DVR start of 4000.
		chunk.setUtcStart(1500000004000L);
		chunk.setBytes(new byte[] { 1, 2, 3 });
		chunk.setEncrypts(holder.getEncryptions());
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setVideoWidth(1280);
		chunk.setMediaInfoVideo(videoInfo);

		DvrChunk received = new DvrChunk();
		// Serializing with true includes the encryption holder, so the received copy carries both
		// keys.
		received.deserialize(chunk.serialize(true));
		assertEquals(4000, received.getDvrStart());
		assertEquals(2000, received.getDuration());
		assertEquals(1500000004000L, received.getUtcStart());
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.getBytes());
		assertEquals(1280, received.getMediaInfoVideo().getVideoWidth());
		assertEquals(2, received.getEncryptionHolder().size());

		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 2, 4000, 6000, 14000, 1500000004000L, new DvrChunkArtifact("g", "v", 3));
		// The entry gets the holder from the deserialized chunk, so the keys checked below are the
		// ones that went through serialization.
		entry.setEncryptions(received.getEncryptionHolder());
		DvrBaseEncryptionInfoDelegate delegate = new DvrBaseEncryptionInfoDelegate();

		// Style 2 picks the PlayReady key; every field, the licence URL included, comes back equal
		// to what was set.
		PlayReadyKeyInfo key = (PlayReadyKeyInfo)delegate.getEncryptionInfo(2, 2, entry, null, null);
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, key.getAlgorithmId());
		assertEquals(8, key.getIvLen());
		assertArrayEquals(playReady.getKeyId(), key.getKeyId());
		assertArrayEquals(playReady.getContentKey(), key.getContentKey());
		assertArrayEquals(playReady.getChecksum(), key.getChecksum());
		assertEquals("http://127.0.0.1/license", key.getLicenseURL());
		assertTrue(key.isComplete());

		// Style 1 picks the HLS key, with its key string, URL and key bytes unchanged.
		CupertinoEncInfo hlsKey = (CupertinoEncInfo)delegate.getEncryptionInfo(1, 2, entry, null, null);
		assertEquals("00112233445566778899aabbccddeeff", hlsKey.getEncKey());
		assertEquals("http://127.0.0.1/key", hlsKey.getEncUrl());
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, hlsKey.getEncKeyBytes());

		// without encryption the chunk goes out clear
		DvrChunk clear = new DvrChunk();
		// Serializing with false drops the encryption holder.
		clear.deserialize(chunk.serialize(false));
		assertTrue(clear.getEncryptionHolder().isEmpty());
		assertNull(delegate.getEncryptionInfo(2, 2, new DvrManifestChunkEntry(9, 2, 4000, 6000, 14000, 0, null), null, null));
	}
}
