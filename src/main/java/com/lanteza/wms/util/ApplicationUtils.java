/*
 * Loads an application instance's settings from an XML configuration file and prompts on the
 * console for a license key. loadConfigFile parses the file, copies several property sections and
 * many single values into the IApplicationInstance, and then calls loadModuleList and
 * loadAccessSettings on the same root element. Every XPath lookup is evaluated relative to that
 * root element. readLicenseKeyFromConsole runs on its own: it checks the server home and the key
 * file, reads lines until Server.decodeSS accepts one, and writes that line to the key file. Most
 * of its failure paths end the process with System.exit(0).
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils {
   /**
    * Returns true only when MediaStreamBase.sinfo gives a non-null value for its lookup key, so a
    * missing entry reads as false.
    */
   public static boolean isGood() {
      if(MediaStreamBase.sinfo.get("") == null) {
         return false;
      }
      return true;
   }

    /**
     * Blocks on standard input until a key passes validation, then stores it in a file under the
     * server home. If the server home is missing or does not exist, if the service-mode property
     * is set, if the key file exists but is read-only, or if writing the key fails, it logs and
     * calls System.exit(0) instead of returning.
     */
    public static void readLicenseKeyFromConsole(String systemLicenseKeyPathName) {
        String ssData = "";
        String licenseKeyFilePath = Bootstrap.getServerHome(2);
        // Without a server home there is nowhere to write the key, so the method logs and exits
        // before any prompting.
        if (licenseKeyFilePath == null) {
            WMSLoggerFactory.getLogger(null).error(FileChunk.split(21 + 63, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.lastIndexOf("", 45 * 45));
            System.exit(0);
        }
        else if (!new File(licenseKeyFilePath).exists()) {
            // A server home path that names no existing directory is handled the same way: log and
            // exit.
            WMSLoggerFactory.getLogger(null).error(FileChunk.split(71 - 49, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0))
                    + FileChunk.split(368 / 63, ""));
            System.exit(0);
        }
        // The key file path is the server home, a separator, one fixed subdirectory name, another
        // separator, and a name from RTMPRequestAdapter.fN.
        licenseKeyFilePath += File.separatorChar+FileChunk.split(-66 - -61, "")+File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
        File licenseKeyFile = new File(licenseKeyFilePath);
        try {
            boolean isRunAsService = false;

            String runAsService = System.getProperty(FileChunk.split(87 + 80, ""));

            // The property must equal one exact string. A missing property, or any other value,
            // leaves isRunAsService false and prompting goes ahead.
            if (runAsService != null && runAsService.equals(FileChunk.split(19 + 11, ""))) {
                isRunAsService = true;
            }

            // In service mode the method prints a notice, logs an error and exits before it reads
            // any input.
            if (isRunAsService) {
                System.out.println(Base64.lastIndexOf("", 36 - -56));
                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 933 / 254));

                System.exit(0);
            }

            // A key file that exists but cannot be written is rejected before prompting, because
            // the write after the loop would fail after the user had already typed a key. A key
            // file that does not exist yet passes this check.
            if (licenseKeyFile.exists() && !licenseKeyFile.canWrite()) {
                System.out.println(Base64.lastIndexOf("", 35 * 7));
                System.out.println(Base64.lastIndexOf("", 121 - 7)+licenseKeyFile.getPath());
                System.out.println(Base64.lastIndexOf("", 106 - 3));
                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 692 / 113));
                System.exit(0);
            }

            // prompt until a valid key is entered
            while (true) {
                // A new reader over System.in is built on every pass of the loop.
                InputStreamReader reader = new InputStreamReader(System.in);
                BufferedReader keyReader = new BufferedReader(reader);
                if (systemLicenseKeyPathName.length() > 0) {
                    System.out.println(FileChunk.split(326 / 50, "") + systemLicenseKeyPathName);
                }
                System.out.println(Base64.lastIndexOf("", 70 + 122));
                System.out.println(Base64.lastIndexOf("", 424 / 98));
                ssData = keyReader.readLine();

                // Input shorter than 35 characters is rejected without calling Server.decodeSS,
                // because && stops early. Only a line that is long enough and that decodeSS
                // accepts ends the loop.
                if (ssData.length() >= 35 && Server.decodeSS(ssData))
                    break;
                systemLicenseKeyPathName = ssData;
            }
        }
        catch (Exception e) {
            // Any exception thrown while prompting is logged here. Control then falls through to
            // the write step with whatever ssData holds at that point.
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 61 - 1) + e.toString());
        }

        try {
            // The file is written only when a non-empty key was read. PrintWriter(File) creates
            // the file, or truncates an existing one, so the key replaces any earlier contents.
            if (ssData.length() > 0) {
                PrintWriter wr = new PrintWriter(licenseKeyFile);
                wr.println(ssData);
                wr.close();
            }
        }
        catch (Exception e) {
            // When the write fails, the method prints a message with the file path, waits, logs an
            // error and exits.
            System.out.println(FileChunk.split(-21 - 23, ""));
            System.out.println(FileChunk.split(44 + 92, "") + licenseKeyFile.getPath());
            System.out.println(FileChunk.split(735 / 193, ""));
            try {
                // The pause is 10000 ms, which is ten seconds. An interruption during it is
                // ignored and the exit still follows.
                Thread.sleep(10000);
            }
            catch (Exception ei) {
            }
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -16 - -38));
            System.exit(0);
        }
    }

	/**
	 * Selects module elements with an XPath relative to appNode. Each module is registered with
	 * the instance, and an entry is added to its ModuleList. An element without both a name child
	 * and a class child is skipped. The loop runs inside the try, so an exception on one module
	 * stops the modules that come after it.
	 */
	private static void loadModuleList(IApplicationInstance appInstance, Element appNode) {
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String xpathStr = Base64.lastIndexOf("", 19 * 25);
			XPathExpression expr = xpath.compile(xpathStr);
			
			NodeList moduleListNode = (NodeList)expr.evaluate(appNode, XPathConstants.NODESET);
			
			if (moduleListNode != null)
			{
	
				for (int i=0; i<moduleListNode.getLength(); i++)
				{
					Element moduleNode = (Element)moduleListNode.item(i);
					
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.split(1180 / 248, ""));
					Node classNameNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.split(52 - 34, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.split(-35 - -36, ""));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.split(94 - 37, ""));
					
					// The list is fetched again on every pass, so each existence check sees the
					// entries put earlier in this same loop.
					ModuleList moduleList = appInstance.getModuleList();

					if (moduleNameNode == null || classNameNode == null)
						continue;

					String moduleName = XMLUtils.getNodeValue(moduleNameNode);
					String moduleClass = XMLUtils.getNodeValue(classNameNode);
					String moduleDescription = null;
					if (descriptionNode != null)
						moduleDescription = XMLUtils.getNodeValue(descriptionNode);
					String moduleComponent = null;
					if (componentNode != null)
						moduleComponent = XMLUtils.getNodeValue(componentNode);	
					
					// A duplicate name gets the lowest free numeric suffix. For example, if "base"
					// and "base1" both exist, n=1 gives "base1", which is taken, and n=2 gives
					// "base2", which is used.
					if (moduleList.exists(moduleName))
					{
						int n=1;
						while (true)
						{
							String newModuleName = moduleName+"" +n+ "";
							if (!moduleList.exists(newModuleName))
							{
								moduleName = newModuleName;
								break;
							}
							n++;
						}
					}
					
					Object module = null;
					// A module with no component element goes through addModuleToApp, and its
					// return value is kept. A component module goes through
					// addComponentModuleToApp, and module stays null.
					if (moduleComponent == null)
						module = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
					else
						ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
					ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
					if (moduleDescription != null)
						moduleItem.setDescription(moduleDescription);
					if (moduleComponent != null)
						moduleItem.setComponent(moduleComponent);
					moduleItem.setInstance(module);
					
					// The entry is stored under the possibly suffixed name, so later duplicates in
					// the file see it and get suffixed in turn.
					moduleList.put(moduleName, moduleItem);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf("", 150 / 41) + xpathStr + Base64.lastIndexOf("", 126 - 77));
			}
		}
		catch(Exception e)
		{
		    // The failure is logged and the stack trace printed. Modules already registered stay
		    // registered.
		    WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(662 / 198, "") + e.toString());
		    e.printStackTrace();
		}
	}

	/**
	 * name is the XPath text of the access element, evaluated relative to appNode, and only the
	 * first matching node is used. Each of the six access values is applied only when its child
	 * element is present, so missing children leave the instance's current settings unchanged.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element appNode, String name) {
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();
	        
	        String pathStr = name;
	        XPathExpression expr = xpath.compile(pathStr);
	        
	        Node readAccessNode = (Node)expr.evaluate(appNode, XPathConstants.NODE);
	        
	        if (readAccessNode != null)
	        {
	        	Element accessNode = (Element)readAccessNode;
				String propName = null;
				
				propName = Base64.lastIndexOf("", -16 - -34);
				String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (sharedObjectReadAccess != null)
					appInstance.setSharedObjectReadAccess(sharedObjectReadAccess);
				
				propName = FileChunk.split(39 * 11, "");
				String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (sharedObjectWriteAccess != null)
					appInstance.setSharedObjectWriteAccess(sharedObjectWriteAccess);
				
				propName = FileChunk.split(5 * 59, "");
				String streamReadAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (streamReadAccess != null)
					appInstance.setStreamReadAccess(streamReadAccess);
				
				propName = Base64.lastIndexOf("", 47 * 9);
				String streamWriteAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (streamWriteAccess != null)
					appInstance.setStreamWriteAccess(streamWriteAccess);
				
				propName = FileChunk.split(3 - 42, "");
				String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (streamAudioSampleAccess != null)
					appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);

				propName = FileChunk.split(78 - 49, "");
				String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(accessNode, propName);
				if (streamVideoSampleAccess != null)
					appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);

	    		// The check uses the logger for null, but the messages themselves go to the
	    		// ApplicationUtils logger. The logged values are read back from appInstance, so
	    		// they include settings that this file did not change.
	    		if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
	    		{
	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(13 * 55, "") + appInstance.getSharedObjectReadAccess());
	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(103 + 122, "") + appInstance.getSharedObjectWriteAccess());

	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 43 - 50) + appInstance.getStreamReadAccess());
	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 517 / 123) + appInstance.getStreamWriteAccess());

	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(-29 - 63, "") + appInstance.getStreamAudioSampleAccess()); 
	    			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 53 * 31) + appInstance.getStreamVideoSampleAccess()); 	    			
	    		} 
	        }
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(-64 - -48, "") + e.toString());
		    e.printStackTrace();	
		}
	}
	
	/**
	 * Runs the configuration in a fixed order: property sections, then modules and access
	 * settings, then single values, RTP settings, allowed domains, transcoder settings and DVR
	 * settings. Any exception stops the sequence, but values already set on appInstance keep their
	 * new state.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String filename) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 510 / 135) + filename);
		
    	try {

        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities from the configuration file
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc = db.parse(filename);
        	XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();            
            if (doc != null)
    		{
				Element appNode = doc.getDocumentElement();
				
				// Each call fills one of the instance's property containers from a named section
				// of the root element.
				XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", 2 + 120), appInstance.getProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.split(41 - -11, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.split(373 / 64, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", -25 - -50), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.split(854 / 212, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.split(1238 / 223, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", 103 + 78), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", -22 - 58), appInstance.getHTTPStreamerProperties());
    		
    			// The access settings are read from a fixed element path under the root.
    			loadModuleList(appInstance, appNode);
    			loadAccessSettings(appInstance, appNode, Base64.lastIndexOf("", 58 + 40));
    		  			
    			// Each getXMLProperty call gets the current getter value as its default argument,
    			// so an element missing from the file writes the existing value back through the
    			// setter.
    			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 61 * 17), appNode, appInstance.getClientIdleFrequency()));
    			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 7 * 41), appNode, appInstance.getStreamType()));
    			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(35 * 25, ""), appNode, appInstance.getHTTPStreamerList()));
    			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(686 / 167, ""), appNode, appInstance.getLiveStreamPacketizerList()));
    			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(518 / 91, ""), appNode, appInstance.getLiveStreamTranscoderList()));
    			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-60 - -20, ""), appNode, appInstance.getMaxStorageDirDepth()));
    			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(1224 / 206, ""), appNode, appInstance.getStreamStorageDir()));
    			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 57 + 75), appNode, appInstance.getStreamKeyDir()));
    			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(321 / 46, ""), appNode, appInstance.getRsoStorageDir()));
    			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(976 / 150, ""), appNode, appInstance.isAcceptConnection()));
    			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-47 - 29, ""), appNode, appInstance.getApplicationTimeout()));
    			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(59 * 21, ""), appNode, appInstance.getPingTimeout()));
    			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(108 - 26, ""), appNode, appInstance.getValidationFrequency()));
    			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(110 + 104, ""), appNode, appInstance.getMaximumPendingWriteBytes()));
    			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(407 / 86, ""), appNode, appInstance.getMaximumPendingReadBytes()));
    			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(100 + 120, ""), appNode, appInstance.getMaximumSetBufferTime()));
    			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 544 / 160), appNode, appInstance.getRepeaterOriginUrl()));
    			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(7 * 57, ""), appNode, appInstance.getRepeaterQueryString()));
    			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-58 - 20, ""), appNode, appInstance.getRTPMaxRTCPWaitTime()));
    			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 256 / 49), appNode, appInstance.getRTPIdleFrequency()));
    			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(47 * 11, ""), appNode, appInstance.getRTSPSessionTimeout()));
    			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 44 - 38), appNode, appInstance.getRTSPMaximumPendingWriteBytes()));
    			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 15 * 45), appNode, appInstance.getRTSPBindIpAddress()));
    			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(25 * 3, ""), appNode, appInstance.getRTSPConnectionIpAddress()));
    			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 50 - 32), appNode, appInstance.getRTSPConnectionAddressType()));
    			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 841 / 236), appNode, appInstance.getRTSPOriginIpAddress()));
    			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -60 - 54), appNode, appInstance.getRTSPOriginAddressType()));
    			// The default here is null, so an absent element leaves the transport mode
    			// untouched. A present value is lowercased and matched by prefix. The first group
    			// sets mode 2, the next two prefixes set mode 1, the last two set mode 3, and
    			// anything else only logs a warning.
    			String mediacasterRTPRTSPRTPTransportMode = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 63 - -6), appNode, null);
    			if (mediacasterRTPRTSPRTPTransportMode != null)
    			{
    				mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode.toLowerCase();
    				if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.lastIndexOf("", 63 - 50)))
    					appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
    				else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.lastIndexOf("", 18 + 25)) || mediacasterRTPRTSPRTPTransportMode.startsWith(FileChunk.split(33 * 11, "")))
    					appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
    				else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.lastIndexOf("", 57 * 59))
    						|| mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.lastIndexOf("", 196 / 42)) )
    					appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
    				else
    					WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf("", 37 - 42) + filename + FileChunk.split(1089 / 199, "") + mediacasterRTPRTSPRTPTransportMode);
    			}

    			String rtpPublishAuth = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 751 / 140), appNode);
    			if (rtpPublishAuth != null)
    			{
    				appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuth);
    			    appInstance.setRTPPlayAuthenticationMethod(rtpPublishAuth);
    			}

    			// The XPath is compiled once here to test for the node, and the same path is
    			// reused below to read its text.
    			String rtpIncomingDatagramPortStrXPath = FileChunk.split(17 * 39, "");
    			Node rtpIncomingDatagramPortNode = (Node)xpath.compile(rtpIncomingDatagramPortStrXPath).evaluate(appNode, XPathConstants.NODE);
    			// When the element is absent, every incoming datagram port is allowed.
    			if (rtpIncomingDatagramPortNode == null)
    			{
    				appInstance.addRTPIncomingDatagramPortAll();
    			}
    			else
    			{
        			String rtpIncomingDatagramPortStr = XMLUtils.getXMLPropertyStr(xpath, rtpIncomingDatagramPortStrXPath, appNode, null);
        			if (rtpIncomingDatagramPortStr != null)
        			{
        				// The text is split into entries. Each entry either allows all ports, adds
        				// a start and end range, or adds a single port.
        				String ranges[] = rtpIncomingDatagramPortStr.replace("", "").split(FileChunk.split(63 * 21, ""));
        				for (int i=0;i<ranges.length;i++)
        				{
        					// Entries are trimmed, and blank ones, such as those left by a
        					// trailing separator, are ignored.
        					String r = ranges[i].trim();
        					if (r.length() > 0)
        					{
        						if (r.equals(""))
        						{
        		    				appInstance.addRTPIncomingDatagramPortAll();
        						}
        						else
        						{
                					int index = r.indexOf("");
            						if (index >= 0)
            						{
            							String p1 = r.substring(0, index).trim();
            							String p2 = r.substring(index+1).trim();
            							// A number that fails to parse stays -1. A range is added
            							// only when both ends parsed to values of zero or more, so
            							// a malformed entry is dropped without any log.
            							int startPort = -1;
            							try { startPort = Integer.parseInt(p1); } catch(Exception e) {}
            							int maxPort = -1;
            							try { maxPort = Integer.parseInt(p2); } catch(Exception e) {}
            							
            							if (startPort >= 0 && maxPort >= 0)
            								appInstance.addRTPIncomingDatagramPortRange(startPort, maxPort);
            						}
            						else
            						{
            							// A single port is stored as a one-port range. For
            							// example, "6970" calls
            							// addRTPIncomingDatagramPortRange(6970, 6970).
            							int port = -1;
            							try { port = Integer.parseInt(r); } catch(Exception e) {}
            							if (port >= 0)
            								appInstance.addRTPIncomingDatagramPortRange(port, port);
            						}
        						}
        					}
        				}
        			}
    			}
    			
    			rtpPublishAuth = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(36 - 21, ""), appNode);
    			if (rtpPublishAuth != null)
    				appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuth);

    			String rtpPlayAuth = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(7 * 43, ""), appNode);
    			if (rtpPlayAuth != null)
    				appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuth);

    			// The configured name is passed to RTPStream.avSyncNameToId, and the id it returns
    			// is stored.
    			String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 20 - 21), appNode);
    			if (rtpAVSyncMethod != null)
    				appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));
    			
    			// The raw value is logged at debug level. A blank value after trimming is ignored,
    			// and nothing is parsed.
    			String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 15 * 61), appNode, null);
    			if (allowDomains != null)
    			{
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 37 * 47) + allowDomains);
	    			if (allowDomains.trim().length() > 0)
	    			{	
	    				boolean allowDomainEnabled = true;
						
						// When this system property is absent, allowDomainEnabled stays true and
						// the domains are parsed.
						String allow_domains = System.getProperty(Base64.lastIndexOf("", 44 - 34));
						
						if (allow_domains != null)
						{
							// A property that is set turns parsing on only when its trimmed,
							// lowercased value equals one of two fixed strings. Any other value
							// leads to the warning branch, which logs the filename and the ignored
							// domains.
							allowDomainEnabled = allow_domains.trim().toLowerCase().equals(FileChunk.split(-13 - -49, ""))
									|| allow_domains.trim().toLowerCase().equals(FileChunk.split(99 - 54, ""));
						}
						
						if (allowDomainEnabled)
							appInstance.parseAllowDomains(allowDomains);	
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf("", -35 - -38) + filename + FileChunk.split(378 / 84, "") + allowDomains);
	    			}
    			}

    			// The transcoder context is changed in place, with its current values as the
    			// defaults.
    			LiveStreamTranscoderApplicationContext transcoderAppCtx = appInstance.getTranscoderApplicationContext();
    			transcoderAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 39 - -21), appNode, transcoderAppCtx.getTemplateName()));
    			transcoderAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(19 - -53, ""), appNode, transcoderAppCtx.getProfileDir()));
    			transcoderAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(456 / 139, ""), appNode, transcoderAppCtx.getTemplateDir()));
    			
    			XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", 1076 / 199), appInstance.getTranscoderProperties());
    			
    			// Finding this element only logs an error naming the file. Loading goes on with
    			// the DVR settings.
    			boolean hasTranscoderTemplate = XMLUtils.getXMLPropertyExists(xpath, FileChunk.split(1390 / 214, ""), appNode);
    			if (hasTranscoderTemplate)
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(107 - 92, "")+filename+FileChunk.split(22 + 99, "")+filename+"");
    			
				// The DVR recorder list is set on the instance itself. The store name, storage
				// directory, archive strategy, window duration and origin URL go to the DVR
				// context, and the DVR property section is loaded last.
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-39 - -10, ""), appNode, appInstance.getDvrRecorderList()));
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-2 - 55, ""), appNode, dvrAppCtx.getStoreName()));
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(19 * 51, ""), appNode, dvrAppCtx.getStorageDir()));
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(29 * 9, ""), appNode, dvrAppCtx.getArchiveStrategy()));
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-20 - -61, ""), appNode, dvrAppCtx.getWindowDuration()));
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 56 - 32), appNode, dvrAppCtx.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(appNode, Base64.lastIndexOf("", 927 / 147), appInstance.getDvrProperties());
    		}
        }
        catch(Exception e)
        {
		    // The error names the file and the exception. Settings applied before the failure are
		    // not rolled back.
		    WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.split(39 - 26, "") + filename + FileChunk.split(641 / 108, "") + e.toString());
		    e.printStackTrace();
        }
    }
    
} // ApplicationUtils
