package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class PlayReadyEncryptor.
 */
public class PlayReadyEncryptor
{
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;

	private PlayReadyKeyInfo keyInfo = null;
	private long counter = 0;
	private int blockCounter = 0;
	private byte[] iv = null;
	// algorithm id: 1 = CTR, 2 = CBC
	private int algorithmId = 1;
	private int blockSize = 16;

	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];

	/**
	 * Inits the crypto provider.
	 */
	private final void initCryptoProvider()
	{
		if (!initProvider)
			return;

		try
		{
			SystemUtils.addBouncyCastleSecurityProvider();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.split(115 / 31, "") + e.toString());
		}

		initProvider = false;
	}

	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		initCryptoProvider();
		byte[] keydata = keyInfo.getContentKey();

		keySpec = new SecretKeySpec(keydata, FileChunk.split(30 - 17, ""));
		try
		{
			switch (this.algorithmId)
			{
				
			case 1:
				cipher = Cipher.getInstance(FileChunk.split(648 / 139, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				break;
			case 2:
				cipher = Cipher.getInstance(Base64.lastIndexOf("", 1329 / 206), "");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(-3 - -28, "") + algorithmId);
				break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(55 - 43, "") + ex.toString());
		}

	}

	/**
	 * Inits the encryptor.
	 * 
	 * @param keyInfo
	 *            the key info
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		initCryptoProvider();
		SecureRandom random = new SecureRandom();
		byte[] ivData = new byte[8];
		random.nextBytes(ivData);

		counter = BufferUtils.byteArrayToLong(ivData);

		byte[] keydata = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(keydata, FileChunk.split(53 * 31, ""));

		try
		{
			switch (this.algorithmId)
			{
			case 1:
				cipher = Cipher.getInstance(FileChunk.split(28 - 18, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				break;
			case 2:
				cipher = Cipher.getInstance(Base64.lastIndexOf("", 8 - 45), "");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(50 + 103, "") + algorithmId);
				break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(55 * 7, "") + ex.toString());
		}
	}

	/**
	 * Builds the iv.
	 * 
	 * @param counter
	 *            the counter
	 * @return the byte[]
	 */
	private final byte[] buildIv(long counter)
	{
		byte[] ivData = null;

		switch (this.algorithmId)
		{
		case 1:
			ivData = new byte[CTR_IVSIZESMALL];
			// ivData set 8 bytes of the long into byte array 
			BufferUtils.longToByteArray(counter, ivData, 0, CTR_IVSIZESMALL);
			break;
		case 2:
			ivData = new byte[CTR_IVSIZELARGE];
			// ivData set full 16 bytes so set 8 bytes start from 0 
			BufferUtils.longToByteArray(counter, ivData, 0, 8);
			// ivData set full 16 bytes so after set 0 to 8 more set 8 bytes
			BufferUtils.longToByteArray(counter, ivData, 8, 8);
			break;
		}

		return ivData;
	}

	/**
	 * Start encrypt.
	 * 
	 */
	public byte[] startEncrypt()
	{
		iv = buildIv(counter);

		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		counter++;
		blockCounter = 0;
		return iv;
	}

	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
	}

	/**
	 * Stop encrypt.
	 * 
	 */
	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}

	/**
	 * Encrypt cbc.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 * @return the byte[]
	 */
	private final byte[] encryptCbc(byte[] buff, int offset, int size)
	{
		byte[] obuff = new byte[size];
		System.arraycopy(buff, offset, obuff, 0, obuff.length);

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			int rounded = size - (size % 16);
			cipher.doFinal(buff, offset, rounded, obuff, 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf("", 25 - 5) + ex.toString());
		}

		return obuff;
	}

	/**
	 * Decrypt cbc in place.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 */
	private final void encryptCbcInPlace(byte[] buff, int offset, int size)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			int rounded = size - (size % 16);
			cipher.doFinal(buff, offset, rounded, buff, offset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(33 * 11, "") + ex.toString());
		}
	}

	/**
	 * Start segment.
	 * 
	 */
	public void startSegment()
	{
	}

	/**
	 * Encrypt ctr.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 * @return the byte[]
	 */
	private final byte[] encryptCtr(byte[] buff, int offset, int size)
	{
		byte[] obuff = new byte[size];
		System.arraycopy(buff, offset, obuff, 0, size);

		try
		{
			counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

			int n = 0;
			int p = offset;

			do
			{
				int len = blockSize;
				if (n + len > size)
					len = size - n;

				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);

				for (int i = 0; i < len; i++)
				{
					obuff[n + i] = (byte) (keystream[i] ^ buff[p + i]);
				}

				blockCounter++;
				counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);
      
				n += len;
				p += len;
			}
			while (n < size);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(617 / 119, "") + ex.toString());
			ex.printStackTrace();
		}

		return obuff;
	}

	/**
	 * Encrypt ctr in place.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 */
	private final void encryptCtrInPlace(byte[] buff, int offset, int size)
	{
		try
		{
			counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

			int n = 0;
			int p = offset;

			do
			{
				int len = blockSize;
				if (n + len > size)
					len = size - n;

				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);

				for (int i = 0; i < len; i++)
				{
					buff[p + i] = (byte) (keystream[i] ^ buff[p + i]);
				}

				blockCounter++;
				counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

				n += len;
				p += len;
			}
			while (n < size);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf("", 53 * 7) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Encrypt (or decrypt) ctr in place, only the encrypted parts of the sub samples.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 * @param samples
	 *            the sub sample info
	 */
	private final void encryptCtrSubSamples(byte[] buff, int offset, int size, PlayReadySubSampleInfo samples[])
	{
		try
		{
			counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

			int sampletop = 0;
			int samplecurr = samples[sampletop].bytesClear;
			int samplecount = 0;
			
			do
			{
				int len = blockSize;
				if (samplecurr + len > size)
					len = size - samplecurr;

				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);

				for (int i = 0; i < len; i++)
				{
					buff[offset + samplecurr + i] = (byte) (keystream[i] ^ buff[offset + samplecurr + i]);
					samplecount++;
					if (samplecount >= samples[sampletop].bytesEncrypted)
					{
						sampletop++;
						if (sampletop >= samples.length)
							break;
						samplecount = 0;
						samplecurr += samples[sampletop].bytesClear;
					}
				}

				blockCounter++;
				counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

				samplecurr += len;
			}
			while (sampletop < samples.length && samplecurr < size);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf("", 35 - -41) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Decrypt ctr in place.
	 * Decrypt is same as encrypt in ctr mode
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 */
	private final void decryptCtrInPlace(byte[] buff, int offset, int size)
	{
		try
		{
			counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

			int n = 0;
			do
			{
				int len = blockSize;
				if (n + len > size)
					len = size - n;

				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);

				for (int i = 0; i < len; i++)
				{
					buff[offset + n + i] = (byte) (keystream[i] ^ buff[offset + n + i]);
				}

				blockCounter++;
				counterBlock[CTR_IVSIZELARGE - 3] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 2] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[CTR_IVSIZELARGE - 1] = (byte) (blockCounter & 0xFF);

				n += len;
			}
			while (n < size);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.split(293 / 96, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Encrypt chunk.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 * @return the byte[]
	 */
	public byte[] encryptChunk(byte buff[], int offset, int size)
	{
		switch (algorithmId)
		{
		case 2:
			return encryptCbc(buff, offset, size);
		case 1:
			return encryptCtr(buff, offset, size);
		}

		return null;

	}

	/**
	 * Encrypt chunk in place.
	 * 
	 * @param buff
	 *            the buff
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 */
	public void encryptChunkInPlace(byte buff[], int offset, int size)
	{
		switch (algorithmId)
		{
		case 2:
			byte[] obuff = encryptCbc(buff, offset, size);
			if (obuff != null)
				System.arraycopy(obuff, 0, buff, offset, obuff.length);
			break;
		case 1:
			encryptCtrInPlace(buff, offset, size);
			break;
		}
	}

	public void decryptChunk(byte buff[], int offset, int size)
	{
		switch (algorithmId)
		{
		case 2:
			encryptCbcInPlace(buff, offset, size);
			break;
		case 1:
			decryptCtrInPlace(buff, offset, size);
			break;
		}
	}
	
	public void decryptChunk(byte buff[], int offset, int size, PlayReadySubSampleInfo subSamples[])
	{
		switch (algorithmId)
		{
		case 2:
			encryptCbcInPlace(buff, offset, size);
			break;
		case 1:
			if (subSamples == null)
				decryptCtrInPlace(buff, offset, size);
			else
				encryptCtrSubSamples(buff, offset, size, subSamples);
			break;
		}

	}
	
	/**
	 * Gets the key info.
	 * 
	 * @return the key info
	 */
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	/**
	 * Gets the algorithm id.
	 * 
	 * @return the algorithm id
	 */
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	/**
	 * Sets the algorithm id.
	 * 
	 * @param algorithmId
	 *            the new algorithm id
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Checks if is block aligned.
	 * 
	 * @return true, if is block aligned
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	/**
	 * Gets the block size.
	 * 
	 * @return the block size
	 */
	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Sets the block size.
	 * 
	 * @param blockSize
	 *            the new block size
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
