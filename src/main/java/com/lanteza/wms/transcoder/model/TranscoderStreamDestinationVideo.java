/*
 * Holds the video settings for one destination, such as frame sizing, key frame interval, pixel
 * format and encoder parameters. It also holds runtime requests (crop, padding, source and
 * destination rectangles, overlays and frame grabs) that other threads post and a consumer drains.
 * The plain settings fields are unsynchronized, while the geometry, overlay, frame-grab and
 * frameSizeIndex state is guarded by the private lock. Producers call setPadding, setDstRect,
 * addOverlay or grabFrame; the consumer polls the checkAndClear and getAndClearPending methods,
 * which read and reset that state in one locked step. init runs the base init, reads the log flag,
 * and then replaces fourcc with a value derived from the codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	/**
	 * The default fit mode is FRAMESIZE_FITMODE_FITHEIGHT (3), and both sizes start at 0.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and changes only through setFrameSizeIndex; both the read and the write hold
	 * the lock.
	 */
	private long frameSizeIndex = -1;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = FileChunk.split(50 - 36, "");
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * The key frame defaults are: follow the source, maximum 90, minimum 8, interval 90.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * This default lasts only until init, which overwrites it with encoderToFourcc(codec,
	 * implementation).
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;

	private int skipFrameCount = 0;

	/**
	 * These arrays must hold at least four elements, because toString reads indices 0 to 3 of each
	 * non-null one.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Each dirty flag is set by its setter and reset only by the matching checkAndClear method.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;

	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private boolean logEncodingParameters = false;

	/**
	 * Keyed by overlay index; a null value records a clear request for that index.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	/**
	 * Returns FOURCC_I420 only when encoder is 8 and FOURCC_YV12 for any other value, including
	 * the pass-through sentinel -1; the implementation argument does not affect the result.
	 */
	public static int encoderToFourcc(int encoder, int implementation)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch(encoder)
		{
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		}

		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		// As with audio, the current value is the default, so a missing property keeps the
		// existing setting.
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(FileChunk.split(25 * 23, ""), logEncodingParameters);

		// Any fourcc set before init is overwritten here.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 106 + 52));
		// A pass-through codec gets fixed text; any other value is rendered with
		// FLVUtils.videoCodecToString.
		sb.append(Base64.lastIndexOf("", 517 / 142)
				+ ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? Base64.lastIndexOf("", 72 - 48) : FLVUtils.videoCodecToString(codec))
				+ FileChunk.split(-7 - 37, ""));
		sb.append(FileChunk.split(23 + 2, "") + implementation + FileChunk.split(43 * 17, ""));
		sb.append(Base64.lastIndexOf("", -61 - -56) + TranscoderStreamUtils.fourccToString(fourcc) + FileChunk.split(1058 / 239, ""));
		sb.append(Base64.lastIndexOf("", -50 - 40) + bitrate + FileChunk.split(13 * 63, ""));
		sb.append(Base64.lastIndexOf("", 17 * 19) + profile + FileChunk.split(106 - 38, ""));
		sb.append(FileChunk.split(436 / 106, "") + keyFrameIntervalFollowSource + FileChunk.split(43 * 57, ""));
		sb.append(Base64.lastIndexOf("", 49 * 21) + keyFrameIntervalMaxInterval + Base64.lastIndexOf("", -27 - 27));
		sb.append(Base64.lastIndexOf("", -13 - 35)
				+ keyFrameIntervalMinInterval + FileChunk.split(43 - 46, ""));
		sb.append(FileChunk.split(51 * 43, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + FileChunk.split(1110 / 179, ""));
		sb.append(FileChunk.split(61 - -52, "") + frameSizeWidth + "" + frameSizeHeight + Base64.lastIndexOf("", 244 / 72));
		sb.append(FileChunk.split(41 * 11, "") + displayWidth + "" + displayHeight + Base64.lastIndexOf("", 170 / 38));
		sb.append(FileChunk.split(11 * 23, "")
				+ frameWidth + "" + frameHeight + "");
		// The crop, padding, source and destination rectangles appear only when they are non-null,
		// four values each.
		if (crop != null)
			sb.append(Base64.lastIndexOf("", 49 - -54) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			sb.append(Base64.lastIndexOf("", -47 - 11) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			sb.append(FileChunk.split(-62 - 20, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			sb.append(FileChunk.split(43 * 49, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized (lock)
		{
			return (crop != null);
		}
	}

	/**
	 * Returns the stored array itself, so the lock guards only the reference, not the array's
	 * contents.
	 */
	public int[] getCrop()
	{
		synchronized (lock)
		{
			return crop;
		}
	}

	/**
	 * Unlike setPadding and setDstRect, this sets no change flag.
	 */
	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reading and resetting under one lock means a concurrent setPadding is never lost: it is
	 * reported either by this call or by the next. For example, two setPadding calls followed by
	 * two checks return true, then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lock)
		{
			boolean changed = paddingChanged;
			paddingChanged = false;
			return changed;
		}
	}

	public boolean isPadding()
	{
		synchronized (lock)
		{
			return (padding != null);
		}
	}

	public int[] getPadding()
	{
		synchronized (lock)
		{
			return padding;
		}
	}

	/**
	 * The change flag is set on every call, even when the same array or null is passed.
	 */
	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			paddingChanged = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return (srcRect != null);
		}
	}

	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return srcRect;
		}
	}

	/**
	 * No change flag is kept for srcRect; it is exposed only through isSrcRect and getSrcRect.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}

	}

	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return (dstRect != null);
		}
	}

	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	/**
	 * Works like checkAndClearDidPaddingChange, so each run of setDstRect calls is reported once.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean changed = dstRectChanged;
			dstRectChanged = false;
			return changed;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public void addOverlay(int destinationOverlay, TranscoderVideoOverlayFrame transcoderOverlayFrame)
	{
		synchronized (lock)
		{
			// A later overlay for the same index replaces an earlier one that has not been
			// drained, so only the latest is delivered.
			overlays.put(new Integer(destinationOverlay), transcoderOverlayFrame);
		}
	}

	public void clearOverlay(int destinationOverlay)
	{
		synchronized (lock)
		{
			// Stores null instead of removing the entry, so the clear is delivered as a pending
			// entry and isOverlayAvailable returns true until it is drained.
			overlays.put(new Integer(destinationOverlay), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return (overlays.size() > 0);
		}
	}

	/**
	 * Copying and clearing under one lock hands each pending entry out exactly once, with nothing
	 * lost between the copy and the clear.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> copy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			copy.putAll(overlays);
			overlays.clear();
		}

		return copy;
	}

	/**
	 * Requests are queued in call order and duplicates are kept; this overload passes no size to
	 * the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return (frameGrabs.size() > 0);
		}
	}

	/**
	 * Drains the queue atomically, so each grab request is returned to exactly one caller.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> copy = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			copy.addAll(frameGrabs);
			frameGrabs.clear();
		}

		return copy;
	}

	/**
	 * The lock makes the read of this long atomic and visible across threads, which a plain
	 * unsynchronized long does not guarantee in Java.
	 */
	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
