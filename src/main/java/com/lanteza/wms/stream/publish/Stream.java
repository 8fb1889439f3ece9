/*
 * Plays a playlist of media items through a Publisher on a worker thread of its own. Public
 * methods edit the playlist or request a jump while holding the shared lock object. The first call
 * that adds an item also starts the thread that runs run(). The loop picks the pending or next
 * item and builds a publishing provider for it in startItem. It calls provider.play every
 * pollingInterval ms until that returns false, then advances by index, wrapping to the start when
 * repeat is set. close or closeAndWait sets closing, after which the loop closes the provider and
 * unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem logs an info line each time an item starts.
	 */
	private boolean switchLog = true;
	/**
	 * Cleared to null by run() on shutdown, so readers must copy it under lock and check for null.
	 */
	private Publisher publisher = null;
	private IPublishingProvider activeProvider = null;
	private String streamName = null;
	private boolean closing = false;
	private Thread thread = null;
	private boolean running = false;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Jump request set by play(int), next and previous, and consumed by the worker loop on its
	 * next pass.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Sleep between provider polls, in ms; attachPublisher may replace the default from the
	 * application's stream properties.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards playlist, currentItem, nextItem, activeProvider, publisher, closing, running and
	 * repeat.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the first item start even when repeat is false; play with a clear resets it so a fresh
	 * list plays once.
	 */
	private boolean firstPlay = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	private long liveBufferTime = 4100;
	private boolean liveOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's max timecode when the next item starts, to space consecutive items.
	 */
	private int timeOffsetBetweenItems = 0;
	
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		// Delegates to the four-argument overload with the instance name returned by
		// FileChunk.split.
		return createInstance(vhost, appName, FileChunk.split(2 - 32, ""), streamName);
	}

    public static Stream createInstance(IVHost vhost, String appName, String appInstance, String streamName)
    {
    	Stream stream = null;
    	
    	// Returns null when no Publisher can be created, so callers must check the result.
    	Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
    	if (publisher != null)
    	{
    		stream = new Stream();
    		stream.attachPublisher(publisher, streamName);
    	}
    	
    	return stream;
    }

   	public Object getLock()
	{
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
    {
    	Stream stream = null;
    	
    	Publisher publisher = Publisher.createInstance(appInstance);
    	if (publisher != null)
    	{
    		stream = new Stream();
    		stream.attachPublisher(publisher, streamName);
    	}
    	
    	return stream;
    }
    
    private final void attachPublisher(Publisher publisher, String streamName)
    {
    	// Reads the polling interval from the stream properties, passing the current value as the
    	// fallback.
    	pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.split(39 * 13, ""), pollingInterval);
    	this.streamName = streamName;
    	this.publisher = publisher;
    	// Publishes under the stream name at once, before any item is started.
    	this.publisher.publish(this.streamName);
    }
	
	public void run()
	{
		try
		{
    		while (true)
    		{
        		boolean startItem = true;
    			PlaylistItem nextItem = null;
    			PlaylistItem stopItem = null;
    			
        		// Pick the item to switch to, if any
        		synchronized(lock)
        		{
        			// An explicit jump request takes priority over normal playback and stops
        			// whatever item is current.
        			if (this.nextItem != null)
        			{
	        			startItem = true;
	        			nextItem = this.nextItem;
	        			stopItem = this.currentItem;
	        			this.currentItem = nextItem;
	        			this.nextItem = null;
        			}
        			else if (this.currentItem == null)
        			{
        				if (playlist.size() > 0)
        				{
        					// After the list has ended with repeat off, currentItem is null and
        					// firstPlay is false, so the loop idles instead of restarting at item
        					// 0.
        					if (!firstPlay && !repeat)
        						startItem = false;
        					else
        					{
	        					startItem = true;
	            				nextItem = playlist.get(0);
	    	    				stopItem = this.currentItem;
	            				this.currentItem = nextItem;
        					}
        				}
        				else
        				{
        					startItem = false;
        				}
        			}
        		}
        		
        		// Listener callbacks run outside the lock so a listener can call back into this
        		// Stream without deadlock.
        		if (stopItem != null)
        			notifyItemStopped(stopItem);
    		
        		if (closing || !startItem)
        		{
        			if (this.closing)
        				break;
        			Thread.sleep(pollingInterval);
        			continue;
        		}
        		
        		if (nextItem != null)
        			startItem(nextItem);

        		firstPlay = false;
        		
	        	IPublishingProvider provider = null;
	        	Publisher publisher = null;
	        	
	        	// Provider and publisher are re-read under lock because startItem leaves the
	        	// provider null when no publisher exists.
	        	synchronized(lock)
	        	{
		        	if (this.closing)
		        		break;
		        	provider = this.activeProvider;
		        	publisher = this.publisher;
	        	}

	        	if (publisher == null || provider == null)
	        	{
	        		Thread.sleep(pollingInterval);
	        		continue;
	        	}
        	
				// A true result means the item is still in progress, so the loop sleeps and polls
				// the same provider again.
				if (provider.play(publisher))
				{
					// playing item ...
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// item ended
				nextItem = null;
				stopItem = null;
				
        		synchronized(lock)
        		{
					if (currentItem != null)
					{
						// Example: after index 2 of a 3-item list, index 3 is out of range, so
						// playback wraps to item 0 when repeat is set; otherwise currentItem
						// becomes null and the loop idles.
						int index = currentItem.getIndex() + 1;
						if (index >= playlist.size())
						{
							if (playlist.size() > 0 && repeat)
							{
								nextItem = playlist.get(0);
		    					stopItem = currentItem;
								currentItem = nextItem;
							}
							else
							{
		    					stopItem = currentItem;
								currentItem = null;
							}
						}
						else
						{
							nextItem = playlist.get(index);
	    			    	stopItem = currentItem;
							currentItem = nextItem;
						}
					}
        		}

        		if (stopItem != null)
        			notifyItemStopped(stopItem);
        		if (nextItem != null)
        			startItem(nextItem);
    		}
		}
		catch (InterruptedException e)
		{
			// An interrupt during any sleep is treated as a close request and falls through to
			// teardown.
			closing = true;
		}
		
    	IPublishingProvider activeProvider = null;
    	Publisher publisher = null;
    	
    	// Teardown detaches the provider and publisher under lock; clearing running is what lets
    	// closeAndWait return.
    	synchronized(lock)
    	{
    		activeProvider = this.activeProvider;
    		publisher = this.publisher;

    		playlist.clear();
    		
    		this.activeProvider = null;
    		this.publisher = null;
    		playlist = null;
    		
    		running = false;
    	}
    	
    	// The provider is closed and the stream unpublished outside the lock, after the fields are
    	// already null.
    	if (activeProvider != null)
    		activeProvider.close();
    	
    	if (publisher != null)
    	{
    		publisher.publish(null);
    		publisher.close();
    	}
	}
	
	public List<PlaylistItem> getPlaylist()
	{
		// Returns a copy so callers can iterate without holding the lock while the worker changes
		// the list.
		List<PlaylistItem> result = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			result.addAll(playlist);
		}
		return result;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}
	
	/**
	 * Appends an item; with doClearPlaylist the list is emptied and currentItem dropped, so the
	 * loop starts the new item 0 on its next pass. Returns false once closing.
	 */
	public boolean play(String path, int start, int length, boolean doClearPlaylist)
	{
		boolean needsToStart = false;
		PlaylistItem currentItem = null;
		
		synchronized(lock)
		{
			if (closing)
				return false;
			
			if (doClearPlaylist)
			{
				playlist.clear();
				currentItem = this.currentItem;
				this.currentItem = null;
				firstPlay = true;
			}
			
			int index = playlist.size();
			
			playlist.add(new PlaylistItem(path, start, length, index));
			
			// The worker thread is created only once; it is started after the lock is released.
			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				needsToStart = true;
			}
		}
		
		if(currentItem != null)
			notifyItemStopped(currentItem);
		
		if (needsToStart)
			thread.start();

		
		return true;
	}
	
	public boolean addToPlaylist(int index, String path, int start, int duration)
	{
		boolean needsToStart = false;
		
		synchronized(lock)
		{
			if (closing)
				return false;
			
			// Out-of-range positions are clamped, e.g. index 9 in a 3-item list becomes 3, an
			// append.
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
	
			playlist.add(index, new PlaylistItem(path, start, duration, index));
			
			// Every item from the insertion point on gets its index rewritten, since the loop
			// advances by stored index.
			int endIndex = playlist.size();
			for(int i=index; i<endIndex; i++)
			{
				PlaylistItem item = playlist.get(i);
				item.setIndex(i);
			}
	
			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				needsToStart = true;
			}
		}
		
		if (needsToStart)
			thread.start();
		
		return true;
	}
	
	public boolean addToPlaylist(String itemName, String path, int start, int duration)
	{
		boolean needsToStart = false;
		boolean result = false;
		synchronized(lock)
		{
			int endIndex = playlist.size();
			int index = 0;
			// Inserts after the first item whose name matches; returns false and adds nothing if
			// no name matches.
			while(index < endIndex)
			{
				PlaylistItem item = playlist.get(index);
				if (item.getName().equals(itemName))
				{
					index++;
					playlist.add(index, new PlaylistItem(path, start, duration, index));
					result = true;
					break;
				}
				
				index++;
			}
			
			if (result)
			{
				// Example: inserting after B in [A,B,C] gives [A,B,X,C], and X and C are
				// renumbered 2 and 3.
				for(int i=index; i<playlist.size(); i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
				if (thread == null)
				{
					thread = new Thread(this);
					running = true;
					needsToStart = true;
				}
			}
		}
		
		if (needsToStart)
			thread.start();
		
		return result;
	}
	
	public boolean removeFromPlaylist(int index)
	{
		boolean result = false;
		
		synchronized(lock)
		{
			// The playing item and a pending jump target cannot be removed; such a request only
			// logs a warning.
			int currentIndex = currentItem==null?-1:currentItem.getIndex();
			int nextIndex = nextItem==null?-1:nextItem.getIndex();
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index != currentIndex && index != nextIndex)
				{
					playlist.remove(index);
					result = true;
				}
				else
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf("", 605 / 94)+index+Base64.lastIndexOf("", 502 / 101) + item.getName());
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf("", 106 + 7) + index + FileChunk.split(456 / 141, "") + playlist.size());
			// Indexes after the removed position shift down by one to stay equal to list
			// positions.
			if (result)
			{
				int endIndex = playlist.size();
				for(int i=index; i<endIndex; i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
		}
		
		return result;
	}
	
	public boolean removeFromPlaylist(String name)
	{
		boolean result = false;
		synchronized(lock)
		{
			int currentIndex = currentItem==null?-1:currentItem.getIndex();
			int nextIndex = nextItem==null?-1:nextItem.getIndex();
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			// Every item with a matching name is queued unless it is playing or pending; removal
			// happens after the scan to avoid modifying the list while iterating.
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index != currentIndex && index != nextIndex)
					{
						// queue for remove
						removeList.add(item);
						result = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.split(-13 - -14, "")+index+Base64.lastIndexOf("", 906 / 188) + item.getName());
				}
			}
			if (result)
			{
				// After removeAll the whole list is renumbered from 0.
				playlist.removeAll(removeList);
				int len = playlist.size();
				for(int i=0; i<len; i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.split(-11 - 57, "") + name);
		}
		return result;
	}
	
	/**
	 * Loads a playlist from an XML file: the root element can set repeat, and each entry element
	 * supplies path, start and duration attributes.
	 */
	public boolean play(String xmlFile)
	{
		try
		{
			File fXmlFile = new File(xmlFile);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the playlist file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			doc.getDocumentElement().normalize();
			
			String repeat = doc.getDocumentElement().getAttribute(FileChunk.split(57 * 33, ""));
			
			// An empty or unrecognised repeat value leaves the current repeat setting unchanged.
			if (repeat.length() > 0)
			{
				synchronized(lock)
				{
					if (repeat.equalsIgnoreCase(Base64.lastIndexOf("", 367 / 53)))
						this.repeat=true;
					else if (repeat.equalsIgnoreCase(Base64.lastIndexOf("", 276 / 55)))
						this.repeat=false;
				}
			}

			NodeList entries = doc.getElementsByTagName(FileChunk.split(120 + 58, ""));
			
			if (entries.getLength() == 0)
				return false;
			
			for (int i = 0; i < entries.getLength(); i++)
			{
				Node entryNode = entries.item(i);
				if (entryNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element entryElement = (Element) entryNode;
					
					String path = entryElement.getAttribute(Base64.lastIndexOf("", 269 / 46));
					String start = entryElement.getAttribute(FileChunk.split(13 * 19, ""));
					String duration = entryElement.getAttribute(Base64.lastIndexOf("", 61 * 17));

					// A missing start becomes 0 and a missing duration -1; the first entry clears
					// the playlist, so the file replaces the list. Any exception, such as a
					// non-numeric start, returns false, and entries queued before it stay in the
					// list.
					if(!play(path, start.length()>0?Integer.parseInt(start):0, duration.length()>0?Integer.parseInt(duration):-1, i==0))
						return false;
				}
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only sets the flag; the worker notices it within about one polling interval and tears itself
	 * down.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closing = true;
		}
	}

	/**
	 * Sets closing and then waits for the worker to finish, giving up after about 3000 ms.
	 */
	public void closeAndWait()
	{
		boolean isRunning = false;
		synchronized(lock)
		{
			closing = true;
			isRunning = running;
		}

       	long startTimer = System.currentTimeMillis();
		
		if (isRunning)
		{
			while(true)
			{
				synchronized(lock)
				{
					isRunning = running;
				}

				// Polls running every millisecond and stops at the 3000 ms limit even if the
				// worker is still busy.
				if((System.currentTimeMillis()-startTimer) > 3000 || !isRunning)
					break;
				
				try 
				{
					Thread.currentThread();
					Thread.sleep(1);
				}
				catch(Exception e) 
				{
				}
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}
	
	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}
	
	public void setRepeat(boolean val)
	{
		synchronized(lock)
		{
			repeat = val;
		}
	}
	
	public void play(int index)
	{
		synchronized(lock)
		{
			if (closing)
				return;
			
			int len = playlist.size();
			
			// Example: index 7 with 3 items becomes 1; a negative index stays negative after % and
			// the request is ignored.
			if (len > 0)
				index %= len;
			
			if (index >= 0 && index < len)
				nextItem = playlist.get(index);
		}
	}
	
	public void next(int offset)
	{
		int index = 0;
		
		synchronized(lock)
		{
			if (closing)
				return;
			
			// Wraps forward, e.g. current 2 with offset 1 in 3 items gives 0; with no current item
			// the jump goes to item 0.
			if (currentItem != null)
				index = (currentItem.getIndex()+offset) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void next()
	{
		int index = 0;
		
		synchronized(lock)
		{
			if (closing)
				return;
			
			if (currentItem != null)
				index = (currentItem.getIndex()+1) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void previous()
	{
		int index = 0;
		
		synchronized(lock)
		{
			if (closing)
				return;
			
			if (currentItem != null)
			{
				// Stepping back from item 0 wraps to the last item; with no current item the jump
				// goes to the last item.
				index = currentItem.getIndex()-1;
				if (index < 0)
					index=playlist.size()-1;
			}
			else
				index = playlist.size()-1;
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void previous(int offset)
	{
		int index = 0;
		
		synchronized(lock)
		{
			if (closing)
				return;
			
			if (currentItem != null)
			{
				// Any result below 0 goes to the last item rather than wrapping by the offset,
				// e.g. current 1 with offset 3 gives size-1.
				index = currentItem.getIndex()-offset;
				if (index < 0)
					index=playlist.size()-1;
			}
			else
				index = playlist.size()-1;
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Builds and installs the provider for an item, closes the previous provider, then notifies
	 * listeners that the item started.
	 */
	private final void startItem(PlaylistItem item)
	{
		long realTimeSeq = System.currentTimeMillis();
		
		IPublishingProvider provider = null;
		Publisher publisher = null;
		
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher != null && item != null)
		{
			String streamName = publisher.getAppInstance().getContextStr()+ "" + this.streamName;
			String itemName = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
			// The new item's timecode continues from the publisher's highest timecode; the offset
			// is added only when that is above 0, so the first item starts at 0.
			long sequenceNumber = publisher.getMaxTimecode();
			if (sequenceNumber > 0)
				sequenceNumber += timeOffsetBetweenItems;

			// start selects the mode: -2 or lower publishes a live source, -1 a media file from
			// its beginning, and 0 or more a media file after seeking to start.
			if (start <= -2)
			{
				// generates live stream
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.split(1604 / 243, "")+streamName+FileChunk.split(350 / 62, "")+index+Base64.lastIndexOf("", 309 / 61)+itemName+FileChunk.split(234 / 52, "")+start+Base64.lastIndexOf("", 3 - -6)+length);
				provider = new PublishingProviderLive(publisher, sequenceNumber, item.getName());
				((PublishingProviderLive)provider).setStartOnPreviousBufferTime(liveBufferTime);
				((PublishingProviderLive)provider).setStartOnPreviousKeyFrame(liveOnPreviousKeyFrame);
				provider.setSendOnMetadata(sendOnMetadata);
				provider.setRealTimeStartTime(realTimeSeq);
				if (length > 0)
					provider.setDuration(length*(timesInMilliseconds?1:1000));
			}
			else if (start == -1)
			{
				// publish a media file
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.split(1733 / 250, "")+streamName+FileChunk.split(590 / 106, "")+index+FileChunk.split(4 - 45, "")+itemName+FileChunk.split(61 * 45, "")+start+FileChunk.split(-56 - 33, "")+length);
				provider = new PublishingProviderMediaReader(publisher, sequenceNumber, item.getName());
				provider.setSendOnMetadata(sendOnMetadata);
				provider.setRealTimeStartTime(realTimeSeq);
				if (length > 0)
					provider.setDuration(length*(timesInMilliseconds?1:1000));
			}
			else
			{
				// publish a media file
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.split(-41 + 66, "")+streamName+Base64.lastIndexOf("", 124 - 98)+index+FileChunk.split(35 * 29, "")+itemName+Base64.lastIndexOf("", 15 - -50)+start+FileChunk.split(-61 - 51, "")+length);
				provider = new PublishingProviderMediaReader(publisher, sequenceNumber, item.getName());
				provider.setSendOnMetadata(sendOnMetadata);
				provider.setRealTimeStartTime(realTimeSeq);
				if (start > 0)
					provider.seek(start*(timesInMilliseconds?1:1000));
				if (length > 0)
					provider.setDuration(length*(timesInMilliseconds?1:1000));
			}
		}

		// The new provider is installed before the old one is closed, so the worker never polls a
		// closed provider.
		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = this.activeProvider;
			this.activeProvider = provider;
		}
		if (oldProvider != null)
			oldProvider.close();
		
    	// Listeners are notified even when no provider was built because the publisher was null.
    	notifyItemStarted(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;	
		}
	}
	
	/**
	 * Listeners are guarded by the list's own monitor, separately from lock.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyItemStarted(PlaylistItem playlistItem)
	{
		List<IStreamActionNotify> listeners = null;
		
		synchronized(this.listeners)
		{
			// A snapshot is taken so listeners can add or remove listeners during the callback.
			listeners = new ArrayList<IStreamActionNotify>();
			listeners.addAll(this.listeners);
		}
		
		for(IStreamActionNotify listener : listeners)
			listener.onPlaylistItemStart(this, playlistItem);
	}
	
	private final void notifyItemStopped(PlaylistItem playlistItem)
	{
		List<IStreamActionNotify> listeners = null;
		
		synchronized(this.listeners)
		{
			listeners = new ArrayList<IStreamActionNotify>();
			listeners.addAll(this.listeners);
		}
		
		for(IStreamActionNotify listener : listeners)
			listener.onPlaylistItemStop(this, playlistItem);
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return liveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean liveOnPreviousKeyFrame)
	{
		this.liveOnPreviousKeyFrame = liveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return liveBufferTime;
	}

	/**
	 * Passed to each live provider created afterwards; the running item is unaffected.
	 */
	public void setStartLiveOnPreviousBufferTime(long liveBufferTime)
	{
		this.liveBufferTime = liveBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * Takes effect on the next item started, since startItem reads it only when building the
	 * provider.
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
}
