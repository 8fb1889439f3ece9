/*
 * Starts looping demo streams when the server initializes, and stops them when shutdown begins.
 * onServerInit reads one server property and splits it into entries. Each entry is split into
 * name/value items that give an application, a stream name, a file and a shuffle flag. Depending
 * on the decoded file, the entry plays either one file or a playlist read from the application
 * instance's stream storage path. Each entry yields a Stream on a single virtual host that plays
 * its items on repeat. Each entry's failure is caught and logged so the others still start.
 * onServerShutdownStart closes every stored stream and clears the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Used to obtain the logger for every message in this class.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> ownerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Filled by onServerInit with each successfully started publisher and emptied by
	 * onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	/**
	 * Pairs a running stream with the entry text that produced it; the stream is set to null once
	 * closed.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	public ServerListenerStreamDemoPublisher()
	{
		super();
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
    		// All entries are published on this one virtual host; if it cannot be found, nothing
    		// starts.
    		IVHost vhost = VHostSingleton.getInstance(FileChunk.split(640 / 147, ""));
    		if (vhost == null)
    		{
    			WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(31 * 13, ""));
    			return;
    		}
    		
        	// The null default means an absent property ends initialization with a warning.
        	String streams = server.getProperties().getPropertyStr(FileChunk.split(1152 / 210, ""), null);
    		
        	if (streams == null)
        	{
    			WMSLoggerFactory.getLogger(ownerClass).warn(Base64.lastIndexOf("", -34 - 13));
    			return;
        	}
        	
        	// Each piece is one stream definition, and blank pieces are skipped.
        	String lineItems[] = streams.split(Base64.lastIndexOf("", 106 + 81));
        	for(int i=0;i<lineItems.length;i++)
        	{
        		String lineItem = lineItems[i].trim();
        		if (lineItem.length() <=0)
        			continue;

        		String appName = null;
        		String streamName = null;
        		String file = null;
        		// Default extension handed to decodeStreamExtension for file values that carry
        		// none.
        		String fileExt = Base64.lastIndexOf("", 17 - -62);
        		List<String> fileList = new ArrayList<String>();
        		boolean shuffle = false;
        		
        		// Items are applied in order, so a repeated name keeps its last value.
        		String items[] = lineItem.split(Base64.lastIndexOf("", 45 + 21));
        		for(int j=0;j<items.length;j++)
    			{
    				String item = items[j].trim();
    					
    				if (item.length() <=0)
    					continue;

    				int tidx = item.indexOf("");
    				if (tidx < 0)
    					continue;
    				
    				String pname = item.substring(0, tidx).trim();
    				String pvalue = item.substring(tidx+1).trim();

    				// Names match case-insensitively; an unknown name is only logged, and the
    				// entry is still processed.
    				if (pname.equalsIgnoreCase(Base64.lastIndexOf("", 447 / 113)))
	        			appName = pvalue;
	        		else if (pname.equalsIgnoreCase(FileChunk.split(226 / 38, "")))
	        			streamName = pvalue;
	        		else if (pname.equalsIgnoreCase(Base64.lastIndexOf("", 22 - 63)))
	        			file = pvalue;
	        		else if (pname.equalsIgnoreCase(Base64.lastIndexOf("", 51 * 49)))
	        			shuffle = (pvalue.toLowerCase().startsWith("") || pvalue.toLowerCase().startsWith(""));
	        		else
	        		{
	        			WMSLoggerFactory.getLogger(ownerClass).warn(Base64.lastIndexOf("", 114 - 23)+lineItem+Base64.lastIndexOf("", 49 * 9)+pname);
	        		}
    			}

        		if (file != null)
        		{
    				// Part [0] is the file name, and part [1] decides between playlist handling
    				// and a single play item.
    				String fileParts[] = ModuleUtils.decodeStreamExtension(file, fileExt);
    				file = fileParts[0];
    				
    				if (fileParts[1].equalsIgnoreCase(FileChunk.split(-48 + 74, "")))
    				{
    					// Each failure on the playlist path is logged, and the entry then
    					// continues to the required-field checks.
    					IApplication app =vhost.getApplication(appName);
    					if (app == null)
    					{
    						WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(79 - 47, "")+lineItem+Base64.lastIndexOf("", 937 / 154)+appName);
    					}
    					else
    					{
    						IApplicationInstance appInstance = app.getAppInstance(Base64.lastIndexOf("", 39 * 23));
    						if (appInstance == null)
    						{
    							WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(673 / 218, "")+lineItem+Base64.lastIndexOf("", 333 / 52)+appName);
    						}
    						else
    						{
    							String path = appInstance.getStreamStoragePath()+""+file;
    							File f = new File(path);
    							if (!f.exists())
    							{
    								WMSLoggerFactory.getLogger(ownerClass).warn(Base64.lastIndexOf("", 122 - 87)+lineItem+Base64.lastIndexOf("", 27 * 23)+path);
    							}
    							else
    							{
    								String line;
    								String fullPlaylistStr = "";
    								BufferedReader in;
    								try
    								{
    									in = new BufferedReader(new FileReader(f));
    									// Nonblank lines become play items in file order;
    									// fullPlaylistStr exists only for the log line.
    									while ((line = in.readLine()) != null)
    									{
    										line = line.trim();
    										if (line.startsWith("") || line.length() == 0)
    											continue;
    										fileList.add(line);

    										if (fullPlaylistStr.length()>0)
    											fullPlaylistStr+="";
    										fullPlaylistStr+=line;
    									}
    								}
    								catch(Exception e)
    								{
    									WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.split(57 * 53, "")+lineItem+FileChunk.split(35 * 13, "")+path+Base64.lastIndexOf("", 30 - 18)+e.toString());
    								}
    								
    								WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.split(65 - 47, "")+fullPlaylistStr);
    							}
    						}
    					}
    				}
    				else
    				{
    					// Single-file case: part [1] is rejoined in front of the name to form the
    					// one play item.
    					fileList.add(fileParts[1] + file);
    				}

    			}
        		
        		// Repeatedly removing a random remaining element yields each file exactly once in
        		// a new order; for [a,b,c], nextInt(3)=1 takes b, then nextInt(2)=0 takes a,
        		// leaving c.
        		if (shuffle && fileList.size() > 0)
        		{
        			Random rand = new Random(System.currentTimeMillis());
        			List<String> randomList = new ArrayList<String>();
        			while(fileList.size() > 0)
        			{
        				String rfile = fileList.remove(rand.nextInt(fileList.size()));
        				randomList.add(rfile);
        			}
        			
        			fileList = randomList;
        		}
        		
    			// The required fields are checked only after the file work, so a bad entry is
    			// skipped after any playlist read.
    			if (appName == null)
    			{
    				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(59 - 50, "")+lineItem+FileChunk.split(55 - -10, ""));
    				continue;
    			}
    			
    			if (streamName == null)
    			{
    				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(5 * 31, "")+lineItem+FileChunk.split(5 - 63, ""));
    				continue;
    			}
    				
    			if (file == null)
    			{
    				WMSLoggerFactory.getLogger(ownerClass).warn(FileChunk.split(23 * 17, "")+lineItem+Base64.lastIndexOf("", 51 * 15));
    				continue;			
    			}
    			
    			try
    			{
    				DemoPublisher pub = new DemoPublisher();
    				pub.streamName = lineItem;
    				// setRepeat makes the stream loop its play list.
    				pub.stream = Stream.createInstance(vhost, appName, streamName);
    				pub.stream.setRepeat(true);

    				Iterator<String> it = fileList.iterator();
    				int idx = 0;
    				while(it.hasNext())
    				{
    					String playFile = it.next();
    					// Items go to play in list order, after any shuffle; only the first call
    					// passes true as its last argument.
    					pub.stream.play(playFile, 0, -1, (idx==0));
    					idx++;
					}
    					
					WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.split(63 * 3, "")+appName+Base64.lastIndexOf("", 536 / 94)+file+FileChunk.split(81 - 37, "")+streamName);

    				// Only publishers whose creation and play calls all succeeded are kept for
    				// shutdown.
    				publishers.add(pub);

    			}
    			catch(Exception e)
    			{
        			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.split(59 * 37, "")+lineItem+FileChunk.split(20 - -64, "")+e.toString());
    			}

        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.split(-11 - -5, "")+e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Each stream is closed and waited on, and its errors are swallowed so the remaining
			// streams still close.
			Iterator<DemoPublisher> it = publishers.iterator();
			while(it.hasNext())
			{
				DemoPublisher demoPub = it.next();
				if (demoPub.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(ownerClass).info(FileChunk.split(76 - 61, "")+demoPub.stream.getPublisher().getAppInstance().getContextStr()+""+demoPub.stream.getName());
				try
				{
					demoPub.stream.closeAndWait();
					demoPub.stream = null;
				}
				catch(Exception e)
				{
				}
			}
			// Clearing the list means a second call finds nothing to close.
			publishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", -1 - -11)+e.toString());
		}
	}
	
	/**
	 * Nothing is left to do once shutdown completes.
	 */
	public void onServerShutdownComplete(IServer server)
	{
	}

}
