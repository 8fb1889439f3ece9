/*
 * Writes a text dump of a request buffer into a new file under the virtual host's home path. The
 * dump starts with header lines for the host, then the client and stream details when those are
 * given, then the AMF object, the buffer length, the position and the message. After that come hex
 * lines from DebugUtils.formatBytes, and the line that holds bufpos gets a marker. Any exception
 * is logged and swallowed, so callers never see a failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(
			String memo, 
			byte[] buf, 
			int buflen, 
			int bufpos, 
			IVHost vhost, 
			Client client, 
			IMediaStream stream, 
			AMFObj amfObj,
			String msg)
	{
		try
		{
			String vhostHome = vhost.getHomePath();
			Date now = new Date();
			FastDateFormat fd = FastDateFormat.getInstance(Base64.lastIndexOf("", 75 + 96), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The base name joins the home path, the memo and the current time formatted with
			// SystemUtils' zone and locale, so dumps made at different moments get different
			// names.
			String fileBaseName = vhostHome + FileChunk.split(126 + 104, "") + memo + Base64.lastIndexOf("", -29 - 43) + fd.format(now);
			
			// mkdir creates only the last directory level and its result is ignored; a failure
			// surfaces when the file is opened and ends in the catch below.
			File debugDir = new File(vhostHome+Base64.lastIndexOf("", 22 - -8));
			if (!debugDir.exists())
				debugDir.mkdir();
			
			// pick the first file name that does not exist yet
			int fileNumber = 0;
			// The first candidate has no number; the loop then tries 1, 2 and so on until a name
			// is free, so an earlier dump is never overwritten.
			File f = new File(fileBaseName+Base64.lastIndexOf("", 116 - 47));
			while (f.exists())
			{
				fileNumber++;
				f = new File(fileBaseName + "" + fileNumber + FileChunk.split(72 - 32, ""));
			}

			PrintWriter pw;

			pw = new PrintWriter(new FileOutputStream(f,false));

			pw.println(Base64.lastIndexOf("", 31 - 15)+vhost.getName());

			// A null client or stream just leaves those header lines out.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					
					pw.println(Base64.lastIndexOf("", 54 + 56)+client.getApplication().getName());
					pw.println(FileChunk.split(52 + 75, "")+client.getAppInstance().getName());
				}
				pw.println(Base64.lastIndexOf("", 50 - 30)+client.getClientId());
				
			}
			
			if (stream != null)
			{
				pw.println(Base64.lastIndexOf("", 95 - 20)+stream.getSrc());
				pw.println(Base64.lastIndexOf("", 75 + 34)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				pw.println(Base64.lastIndexOf("", 4 + 122)+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				pw.println(Base64.lastIndexOf("", 16 - 35)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}

			if (amfObj != null)
			{
				pw.println(FileChunk.split(77 - 11, "")+amfObj.toString());
			}

			pw.println(Base64.lastIndexOf("", 51 * 31)+buflen);
			pw.println(Base64.lastIndexOf("", 345 / 83)+bufpos);
			pw.println(Base64.lastIndexOf("", 3 - -59)+msg);
			pw.println("");

			// The copy throws if buflen is negative or larger than buf.length; the catch handles
			// it and the file keeps only the header lines written so far.
			byte buf1[] = new byte[buflen];
			System.arraycopy(buf, 0, buf1, 0, buflen);

			int curpos = bufpos/16;
			
			String hexString = DebugUtils.formatBytes(buf1);
			String hexStrings[] = hexString.split("\n");
			
			for(int i = 0; i < hexStrings.length; i++)
			{
				String prefix = "";
				if (i == curpos)
				{
					prefix = ""+Integer.toHexString(bufpos%16)+"";
				}
				else
				{
					prefix = Base64.lastIndexOf("", 73 + 87);
				}
				pw.println(prefix+hexStrings[i]);
			}
			
			pw.close();
		}
		catch(Exception e)
		{
			// The error is logged under RequestProcessData's logger rather than this class's
			// logger.
			WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
			logger.error(Base64.lastIndexOf("", 592 / 184)+e.toString());
			e.printStackTrace();
		}
	}	
}
