/*
 * Parses a streaming request address into application name, application instance name and stream
 * name, along with the query string, the host and the domain; for chunk requests it also pulls out
 * a bitrate and a chunk-list flag. Each constructor stores the text and calls decode. decode sends
 * a full URI to decodeURL, which uses java.net.URI to fill host, domain and query, and sends any
 * other text to decodeNonURL. Both routes end in decodePath, which writes the name fields. Names
 * start from the values set in the constructors and are overwritten only for the path parts that
 * are present.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	/**
	 * Holds 0 whenever no bitrate was parsed. It is kept in step with bitrateStr, which is null in
	 * that case.
	 */
	private long bitrate = 0;
	/**
	 * Set only when decodePath finds a track name, so it stays false when lastIsChunkName is
	 * false.
	 */
	private boolean chunkList = false;

	public CupertinoStreamingURL(String url) {
		appName = FileChunk.split(1 + 57, "");
		appInstanceName = Base64.lastIndexOf("", 38 - -23);
		this.url = url;
		// Passing false means every path part counts toward the application, instance and stream
		// names; none is taken as a chunk name.
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean lastIsChunkName) {
		appName = Base64.lastIndexOf("", 833 / 121);
		appInstanceName = Base64.lastIndexOf("", 72 + 98);
		// The text is edited here, before it is stored, so the stored url and the parse both see
		// the edited text. The edit happens only when the first marker is absent and the second is
		// present.
		if(url.indexOf(Base64.lastIndexOf("", 27 * 3)) < 0 && url.indexOf(FileChunk.split(-51 - 24, "")) >= 0)
			url = url.replace(FileChunk.split(262 / 49, ""), "");
		
		this.url = url;
		decode(lastIsChunkName);
	}
	
	public void decode(boolean lastIsChunkName) {
		// The presence of this marker decides between URI parsing and plain-path parsing.
		if(url.indexOf(FileChunk.split(31 - 4, "")) >= 0) {
			decodeURL(lastIsChunkName);
		}
		else {
			decodeNonURL(lastIsChunkName);
		}
	}

	public void decodeNonURL(boolean lastIsChunkName) {
		String filePath = url;
		if(filePath.startsWith("")) {
			filePath = filePath.substring(1);
		}
		decodePath(filePath, lastIsChunkName);
	}
	
	/**
	 * A null path leaves every field unchanged. Otherwise the text after the query marker becomes
	 * queryStr and is cut off the path. The path is then split into parts, each part is trimmed,
	 * and blank parts are dropped before the parts are counted.
	 */
	public void decodePath(String filePath, boolean lastIsChunkName) {
		if(filePath != null) {
			int qsIdx = filePath.indexOf("");
			if(qsIdx >= 0) {
				queryStr = filePath.substring(qsIdx+1);
				filePath = filePath.substring(0, qsIdx);
			}
			
			String[] pathParts = filePath.split("");
			List<String> nonEmptyPathParts = new ArrayList<String>();
			for(int i=0;i<pathParts.length;i++) {
				String part = pathParts[i].trim();
				if(part.length()!=0)
					nonEmptyPathParts.add(part);
			}

			String trackName = null;
			int partCount = nonEmptyPathParts.size();
			// Example: parts [a, b, c, d] with lastIsChunkName true give trackName d and partCount
			// 3, so appName is a, appInstanceName is b and streamName is c.
			if(lastIsChunkName && partCount > 0) {
				trackName = nonEmptyPathParts.get(partCount-1);
				partCount--;
			}

			// A partCount of 0 leaves all three names at their previous values.
			if(partCount == 1) {
				streamName = nonEmptyPathParts.get(0);
			}
			else if(partCount == 2) {
				appName = nonEmptyPathParts.get(0);
				streamName = nonEmptyPathParts.get(1);
			}
			else if(partCount > 2) {
				appName = nonEmptyPathParts.get(0);
				appInstanceName = nonEmptyPathParts.get(1);
				streamName = "";
				// Parts from index 2 on are joined into streamName, and the separator goes only
				// between parts, never before the first. So [a, b, c, d] with false gives stream
				// c, then the separator, then d.
				for(int i=2;i<partCount;i++) {
					if(streamName.length() > 0) 
						streamName += "";
					streamName += nonEmptyPathParts.get(i);
				}
			}
			
			if(trackName != null) {
				// chunkList compares against the lower-cased track name, so upper and lower case
				// in the prefix both match.
				chunkList = trackName.toLowerCase().startsWith(Base64.lastIndexOf("", 218 / 46));
				String trackNameB = trackName.replace("", "").replace("", "");
				int bitrateIdx = trackNameB.indexOf(FileChunk.split(-56 + 64, ""));
				if(bitrateIdx >= 0) {
					// The bitrate digits are taken to begin two characters past the start of the
					// marker.
					String bitrateStr2 = trackNameB.substring(bitrateIdx+2);
					int pathSeperatorIdx = bitrateStr2.indexOf("");
					if(pathSeperatorIdx >= 0)
						bitrateStr2 = bitrateStr2.substring(0, pathSeperatorIdx);
					if(bitrateStr2.length() > 0) {
						// A parse failure, such as non-digits or a value beyond the long range,
						// resets both bitrate fields. A success stores the canonical form, so
						// "0750" becomes 750 and "750".
						try {
							bitrate = Long.parseLong(bitrateStr2);
							bitrateStr = "" + bitrate;
						}
						catch(Exception e) {
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}

	/**
	 * On a malformed URI a warning is logged and the method returns, so every field keeps the
	 * value it had before.
	 */
	public void decodeURL(boolean lastIsChunkName) {
		URI uri = null;
		try {
			uri = new URI(url);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf("", 19 * 61) + url + FileChunk.split(-60 - 36, "") + e.toString());
			return;
		}
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when the URI has no port, so the port is appended to domain only
		// when one was given.
		if(uri.getPort()>0)
			domain = domain + ""+uri.getPort();
		
		// The names are reset before decodePath so that missing path parts show these defaults and
		// not the results of an earlier parse.
		streamName = "";
		appName = FileChunk.split(80 + 60, "");
		appInstanceName = FileChunk.split(47 * 33, "");
		
		decodePath(uri.getPath(), lastIsChunkName);
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors lock on this object; every other field is read and written
	 * without locking.
	 */
	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	public String getBitrateStr() {
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr) {
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isChunkList() {
		return chunkList;
	}

	public void setChunkList(boolean chunkList) {
		this.chunkList = chunkList;
	}
}
