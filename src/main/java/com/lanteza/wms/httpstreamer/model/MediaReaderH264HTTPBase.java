/*
 * Extends the MP4 reader with in-place PlayReady decryption of sample buffers. For each crypto
 * holder it picks the audio or video track and looks up that sample's key ID, IV and subsample
 * map. It then finds the key by the hex form of the key ID and runs a fresh decryptor over the
 * holder's buffer range. The two flags decide, per media type, whether decryption is tried at all.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

/**
 * MP4 reader base of the HTTP streamers: decrypts PlayReady (PIFF sample encryption) protected samples in place
 * with the keys given through addPlayReadyDecryptorKey.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	/**
	 * Both false by default, so decryptPlayReady changes nothing until they are set.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	protected void decryptPlayReady(List<HTTPCryptoHolder> cryptoHolders)
	{
		// With no holders or no movie atom there is nothing to look up, so the method returns at
		// once.
		if (cryptoHolders == null || container == null || container.getMoovAtom() == null)
			return;
		for(HTTPCryptoHolder holder : cryptoHolders)
		{
			try
			{
				// Type 8 is audio; every other type is handled as video.
				boolean isAudio = holder.getType() == 8;
				if (isAudio ? !isPlayReadyEncryptedAudio : !isPlayReadyEncryptedVideo)
					continue;
				QTAtomtrak trak = isAudio ? container.getMoovAtom().getAudioTrack(trackIndexAudio) : container.getMoovAtom().getVideoTrack(trackIndexVideo);
				if (trak == null)
					continue;
				PlayReadySampleInfo sampleInfo = trak.getPlayReadySampleInfo(metaFileStream, holder.getSampleIndex());
				if (sampleInfo == null || sampleInfo.getKeyID() == null)
					continue;
				// Keys are looked up by the key ID's hex string, so they must be stored under that
				// same encoding.
				PlayReadyKeyInfo keyInfo = playReadyDecryptorKeys.get(BufferUtils.encodeHexString(sampleInfo.getKeyID()));
				if (keyInfo == null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn("MediaReaderH264HTTPBase.decryptPlayReady: no key for "+BufferUtils.encodeHexString(sampleInfo.getKeyID()));
					continue;
				}
				// A new decryptor for each sample, started with that sample's IV, so no cipher
				// state carries over from one sample to the next.
				PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
				decryptor.initDecrypt(keyInfo);
				decryptor.startDecrypt(sampleInfo.getIv());
				// Decrypts in place: the holder's buffer range is overwritten, so the same range
				// must not be run through this twice.
				decryptor.decryptChunk(holder.getBuffer(), holder.getOffset(), holder.getLen(), sampleInfo.getSubSample());
				decryptor.stopDecrypt();
			}
			catch (Exception e)
			{
				// A failure is logged and the loop goes on with the next holder.
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.decryptPlayReady: "+e.toString());
			}
		}
	}
}
