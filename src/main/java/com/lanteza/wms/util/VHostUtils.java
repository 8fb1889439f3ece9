/*
 * Reads virtual-host XML configuration into runtime objects: host ports with socket options, SSL
 * settings and HTTP providers, UDP datagram settings, HTTP streamer adapters, startup streams and
 * MP3 tag entries. loadConfigFile is the top-level entry point. It parses one XML file and calls
 * loadHostPortList, loadHostPort, loadHTTPStreamerAdapters and loadDatagramConfig on the root
 * element, then copies many numeric and boolean settings onto the IVHost, using each current value
 * as the default. loadHostPort in turn calls loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider for its child elements. Each loading method catches and logs its own
 * exceptions, so callers get null, false, an empty list or a partly filled object instead of an
 * exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only, with no fields. Each method builds its own XPath or DocumentBuilder, so
 * calls share no parser state and depend only on the arguments passed in.
 */
public class VHostUtils 
{
	public static void clearLoggingContext()
	{
		// The context is cleared only when the current thread is a VHostWorkerThread; on any other
		// thread the call does nothing.
		if (Thread.currentThread() != null ? Thread.currentThread() instanceof VHostWorkerThread : false)
		{
			((VHostWorkerThread)Thread.currentThread()).clear();
		}
	}
	
	/**
	 * Instantiates the HTTP provider class named in elem, gives it the properties found under
	 * elem, and registers it on hostPort. If the class name is missing or blank, the method
	 * returns without logging. If the class cannot be loaded or instantiated, the outer catch logs
	 * the error and nothing is added to hostPort.
	 */
	public static void loadHTTPProvider(Element elem, IVHost vhost, HostPort hostPort)
	{
	    try
	    {
	        // This XPath is used only for the two IHTTPProvider2 settings read further down.
	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpath = xpf.newXPath();
	        
	        // Only the provider-class child of elem is looked up here. Without it no provider is
	        // created for this element.
	        Node httpProviderClassNode=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 33+89));
	        if (httpProviderClassNode != null)
	        {
				String httpProviderClass = httpProviderClassNode != null ? XMLUtils.getNodeValue(httpProviderClassNode) : null;
				if (httpProviderClass!=null)
				{
		        	// The class name is trimmed before the length check, so a value of only spaces
		        	// counts as blank and is skipped.
		        	httpProviderClass=httpProviderClass.trim();
					if (httpProviderClass.length()>0)
					{
						// Class.forName throws ClassNotFoundException when the class is not on the
						// classpath. That exception skips the rest of this block and lands in the
						// outer catch.
						Class<?> clazz = Class.forName(httpProviderClass);
						if (clazz != null)
						{
			            	// newInstance needs a no-argument constructor. A class that does not
			            	// implement IHTTPProvider fails the cast with ClassCastException,
			            	// which is also logged by the outer catch.
			            	IHTTPProvider obProvider = (IHTTPProvider)clazz.newInstance();
			            	if (obProvider != null)
			            	{ 
								// Property loading has its own catch, so a failure here is logged
								// but the provider is still configured and added to hostPort with
								// whatever properties it already had.
								try
			            		{
									String propertyPrefix=Base64.lastIndexOf("", 20+80);

									WMSProperties props=new WMSProperties();
									// Collects every property under propertyPrefix from elem into
									// a fresh WMSProperties, which is then handed to the provider
									// in one call.
									XMLUtils.loadConfigProperies(elem,propertyPrefix,props);
									
									obProvider.setProperties(props);
			            		}
			            		catch (Exception propsex)
			            		{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 74+27)+propsex.toString());
									propsex.printStackTrace();
			            		}

					            // Both settings pass the provider's current value as the default,
					            // so an element that lacks them leaves the provider's own values
					            // in place.
					            if (obProvider instanceof IHTTPProvider2)
					            {
					            	((IHTTPProvider2)obProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(45-18, ""), elem, ((IHTTPProvider2)obProvider).getRequestFilters()));
					            	((IHTTPProvider2)obProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(38+81, ""), elem, ((IHTTPProvider2)obProvider).getAuthenticationMethod()));
					            }	
					            
					            // The provider is registered before init runs. If init throws, the
					            // outer catch logs it, but the provider stays on hostPort.
					            hostPort.addHttpProvider(obProvider);
			            		
					            // Only IHTTPProvider2 providers get an init call here. A plain
					            // IHTTPProvider is registered with its properties and nothing
					            // more.
					            if (obProvider instanceof IHTTPProvider2)
					            	((IHTTPProvider2)obProvider).init();
			            	}
			            	else
			            	{
			            		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf("", 65+75)+httpProviderClass+FileChunk.split(575/111, ""));
			            	}
						}
						else
						{
		            		WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.split(66+77, "")+httpProviderClass+FileChunk.split(388/89, ""));
						}
					}
				}
	        }
		}
	    catch (Exception e)
	    {
			// Catches class loading, instantiation, cast and XPath errors for this one provider.
			// loadHostPort calls this method once per provider element, so one bad provider does
			// not stop the others.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(7*49, "")+e.toString());
	        e.printStackTrace();
	    }	
	}

	/**
	 * Copies each datagram socket setting present under elem onto config. A missing child leaves
	 * that setting at whatever value config already holds, because each setter runs only when its
	 * node was found.
	 */
	public static void loadDatagramConfig(Element elem, RTPUDPDatagramConfig config)
	{
		try
		{
	        // All eight child nodes are looked up first. Each setting is then applied
	        // independently, so one bad value does not prevent the others from being set.
	        Node nReuseAddress= XMLUtils.getNodeByTagName(elem,FileChunk.split(-28-24, ""));
	        Node nMulticastBindToAddress=XMLUtils.getNodeByTagName(elem,FileChunk.split(45*57, ""));
	        Node nMulticastInterfaceAddress=XMLUtils.getNodeByTagName(elem,FileChunk.split(6+3, ""));
	        Node nReceiveBufferSize=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 1078/178));
	        Node nSendBufferSize=XMLUtils.getNodeByTagName(elem,FileChunk.split(72+95, ""));
	        Node nTrafficClass=XMLUtils.getNodeByTagName(elem,FileChunk.split(39-(-49), ""));
	        Node nMulticastTimeout=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 7*47));
	        Node nDatagramMaximumPacketSize=XMLUtils.getNodeByTagName(elem,FileChunk.split(936/134, ""));
	        
	        // ReuseAddress
	        if (nReuseAddress != null)
	        {
				String reuseAddress=XMLUtils.getNodeValue(nReuseAddress);
				try
				{
					// Boolean.parseBoolean returns true only for the text true in any letter case
					// and false for anything else, including null. For example, yes is stored as
					// false.
					config.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(1233/211, "")+reuseAddress+FileChunk.split(83+7, "")+e.toString());
				}
	        }
	
	        // MulticastBindToAddress
	        if (nMulticastBindToAddress != null)
	        {
				String multicastBindToAddress=XMLUtils.getNodeValue(nMulticastBindToAddress);
				try
				{
		        	// Same boolean rule as ReuseAddress: anything other than true (ignoring case)
		        	// becomes false.
		        	config.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 39*43)+multicastBindToAddress+FileChunk.split(112-39, "")+e.toString());
				}
	        }
	
	        // MulticastInterfaceAddress
	        if (nMulticastInterfaceAddress != null)
	        {
				String multicastInterfaceAddress=XMLUtils.getNodeValue(nMulticastInterfaceAddress);
				if (multicastInterfaceAddress!=null)
				{
					// The address is trimmed and set only when non-empty. It is passed on as text
					// with no format check here.
					multicastInterfaceAddress=multicastInterfaceAddress.trim();
					if (multicastInterfaceAddress.length()>0)
					config.setMulticastInterfaceAddress(multicastInterfaceAddress);
				}
	        }
	
	        // ReceiveBufferSize
	        if (nReceiveBufferSize != null)
	        {
				String receiveBufferSize=XMLUtils.getNodeValue(nReceiveBufferSize);
				try
				{
		        	// Integer.parseInt accepts only a plain decimal int. A value such as 64k
		        	// throws NumberFormatException before the setter runs, so the error is logged
		        	// and the previous buffer size stays.
		        	config.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 13*59)+receiveBufferSize+Base64.lastIndexOf("", 9*49)+e.toString());
				}
	        }
	        
	        // SendBufferSize
	        if (nSendBufferSize != null)
	        {
				String sendBufferSize=XMLUtils.getNodeValue(nSendBufferSize);
				try
				{
		        	// Same parsing rule as ReceiveBufferSize. A failed parse logs the bad text and
		        	// leaves the send buffer size unchanged.
		        	config.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", -44-(-12))+sendBufferSize+Base64.lastIndexOf("", 392/125)+e.toString());
				}
	        }
	
	        // TrafficClass
	        if (nTrafficClass != null)
	        {
				String trafficClass=XMLUtils.getNodeValue(nTrafficClass);
				try
				{
		        	// The traffic class must be written in decimal. For example, 0x10 fails to
		        	// parse and is logged, while 16 is accepted; no range check happens here.
		        	config.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 93+88)+trafficClass+Base64.lastIndexOf("", 15*47)+e.toString());
				}
	        }
	        
	        // MulticastTimeout
	        if (nMulticastTimeout != null)
	        {
				String multicastTimeout=XMLUtils.getNodeValue(nMulticastTimeout);
				try
				{
		        	// The timeout is parsed as a decimal int with no range check in this method.
		        	config.setMulticastTimeout(Integer.parseInt(multicastTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 48-(-49))+multicastTimeout+FileChunk.split(89+115, "")+e.toString());
				}
	        }
	        
	        // DatagramMaximumPacketSize
	        if (nDatagramMaximumPacketSize != null)
	        {
				String datagramMaximumPacketSize=XMLUtils.getNodeValue(nDatagramMaximumPacketSize);
				try
				{
		        	// The maximum packet size is parsed as a decimal int with no bounds check
		        	// here. Any limits are up to RTPUDPDatagramConfig.
		        	config.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 124/36)+datagramMaximumPacketSize+Base64.lastIndexOf("", 62-(-12))+e.toString());
				}
	        }
		}
	    catch (Exception e)
	    {
			// Reached only for errors outside the per-setting catches, such as a failure while
			// looking up the child nodes. Those errors stop all remaining settings.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(21*27, "")+e.toString());
	        e.printStackTrace();
	    }	
	}

	/**
	 * Copies TCP socket and acceptor settings present under elem onto config, using the same
	 * pattern as loadDatagramConfig. Each present child is parsed and set independently, and a
	 * missing or unparsable child leaves the existing value.
	 */
	public static void loadHostPortConfig(Element elem, IVHost vhost, HostPortConfig config)
	{
		try
		{
	        // Ten child nodes are looked up up front. Integer settings go through Integer.parseInt
	        // and boolean ones through Boolean.parseBoolean.
	        Node nReuseAddress= XMLUtils.getNodeByTagName(elem,FileChunk.split(646/121, ""));
	        Node nReceiveBufferSize=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 821/128));
	        Node nSendBufferSize=XMLUtils.getNodeByTagName(elem,FileChunk.split(729/138, ""));
	        Node nTrafficClass=XMLUtils.getNodeByTagName(elem,FileChunk.split(414/123, ""));
	        Node kKeepAlive=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 95+116));
	        Node kOobInline=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 13-(-26)));
	        Node kSoLinger=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 15*33));
	        Node kTcpNoDelay=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 16+50));
	        Node nAcceptorBackLog=XMLUtils.getNodeByTagName(elem,FileChunk.split(38-(-18), ""));
	        Node nConnectionTimeout=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 1099/175));
	        
	        // AcceptorBackLog
	        if (nAcceptorBackLog != null)
	        {
				String acceptorBackLog=XMLUtils.getNodeValue(nAcceptorBackLog);
				try
				{
		        	// For example, a backlog of 100 is set as 100, while 100x throws, is logged
		        	// together with the bad text, and leaves the backlog unchanged.
		        	config.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(197/45, "")+acceptorBackLog+Base64.lastIndexOf("", 822/140)+e.toString());
				}
	        }
	        
	        // ReuseAddress
	        if (nReuseAddress != null)
	        {
				String reuseAddress=XMLUtils.getNodeValue(nReuseAddress);
				try
				{
		        	// Anything other than true (ignoring case) sets reuse-address to false, and
		        	// this parse never throws.
		        	config.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 23*3)+reuseAddress+FileChunk.split(-45-(-9), "")+e.toString());
				}
	        }
	
	        // ReceiveBufferSize
	        if (nReceiveBufferSize != null)
	        {
				String receiveBufferSize=XMLUtils.getNodeValue(nReceiveBufferSize);
				try
				{
		        	// A value that is not a plain decimal int is logged and the receive buffer
		        	// size stays as it was.
		        	config.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(55-48, "")+receiveBufferSize+FileChunk.split(-54-25, "")+e.toString());
				}
	        }
	        
	        // SendBufferSize
	        if (nSendBufferSize != null)
	        {
				String sendBufferSize=XMLUtils.getNodeValue(nSendBufferSize);
				try
				{
		        	// A value that is not a plain decimal int is logged and the send buffer size
		        	// stays as it was.
		        	config.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 840/205)+sendBufferSize+Base64.lastIndexOf("", 23*23)+e.toString());
				}
	        }
	
	        // TrafficClass
	        if (nTrafficClass != null)
	        {
				String trafficClass=XMLUtils.getNodeValue(nTrafficClass);
				try
				{
		        	// Parsed as a decimal int. Values such as 0x10 are rejected and logged.
		        	config.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(67+80, "")+trafficClass+FileChunk.split(460/145, "")+e.toString());
				}
	        }

	        // KeepAlive
	        if (kKeepAlive != null)
	        {
				String keepAlive=XMLUtils.getNodeValue(kKeepAlive);
				try
				{
		        	// Any text other than true (ignoring case) turns keep-alive off.
		        	config.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(822/170, "")+keepAlive+Base64.lastIndexOf("", 53*51)+e.toString());
				}
	        }
	        
	        // OobInline
	        if (kOobInline != null)
	        {
				String oobInline=XMLUtils.getNodeValue(kOobInline);
				try
				{
		        	// Any text other than true (ignoring case) turns out-of-band inline off.
		        	config.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(99+25, "")+oobInline+FileChunk.split(510/86, "")+e.toString());
				}
	        }

	        // SoLinger
	        if (kSoLinger != null)
	        {
				String soLinger=XMLUtils.getNodeValue(kSoLinger);
				try
				{
		        	// SoLinger is parsed as a plain int. Negative values pass through this method
		        	// unchanged, because no range check happens here.
		        	config.setSoLinger(Integer.parseInt(soLinger));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 101-16)+soLinger+FileChunk.split(8+75, "")+e.toString());
				}
	        }

	        // TcpNoDelay
	        if (kTcpNoDelay != null)
	        {
				String tcpNoDelay=XMLUtils.getNodeValue(kTcpNoDelay);
				try
				{
		        	// Any text other than true (ignoring case) sets TcpNoDelay to false.
		        	config.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(57*3, "")+tcpNoDelay+Base64.lastIndexOf("", 49*9)+e.toString());
				}
	        }
	        
	        // ConnectionTimeout
	        if (nConnectionTimeout != null)
	        {
				String connectionTimeout=XMLUtils.getNodeValue(nConnectionTimeout);
				try
				{
		        	// The connection timeout is taken as a decimal int with no unit conversion in
		        	// this method.
		        	config.setConnectionTimeout(Integer.parseInt(connectionTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(13*39, "")+connectionTimeout+Base64.lastIndexOf("", 5*17)+e.toString());
				}
	        }
		}
	    catch (Exception e)
	    {
			// Catches errors outside the per-setting handlers, for example during the node
			// lookups. Settings not yet applied at that point are skipped.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 111-31)+e.toString());
	        e.printStackTrace();
	    }	
	}

    /**
     * Builds an SSL configuration from elem, or returns null when either the keystore path or the
     * keystore password child is missing. Every other SSL setting is optional and left at the
     * HostPortSSLConfig default when absent.
     */
    public static HostPortSSLConfig loadHostPortSSLConfig(Element elem, IVHost vhost)
    {
    	// Stays null unless both required keystore nodes are present. Callers treat null as "no
    	// SSL".
    	HostPortSSLConfig sslConfig=null;
    	
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();

            Node keyStorePathNode=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 23*45));
            Node keyStorePassNode=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 335/84));
            Node keyStoreTypeNode=XMLUtils.getNodeByTagName(elem,FileChunk.split(113+68, ""));
            Node sslProtocolNode=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 37+56));
            Node sslAlgorithmNode=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 33+80));
            Node cipherSuitesNode=XMLUtils.getNodeByTagName(elem,FileChunk.split(50-(-43), ""));
            Node protocolNode=XMLUtils.getNodeByTagName(elem,FileChunk.split(31*31, ""));
            
            // Both keystore nodes must be present. Having only one of them yields null with no log
            // message.
            if (keyStorePathNode != null && keyStorePassNode != null)
            {
            	sslConfig=new HostPortSSLConfig();
            	
            	// Path and password are stored as read, without trimming or checking that the
            	// keystore exists.
            	String keyStorePath=XMLUtils.getNodeValue(keyStorePathNode);
            	String keyStorePass=XMLUtils.getNodeValue(keyStorePassNode);
            	
            	sslConfig.setKeyStorePath(keyStorePath);
            	sslConfig.setKeyStorePass(keyStorePass);
                
            	// The keystore type, SSL protocol and algorithm are each optional and copied as
            	// read when present.
            	if (keyStoreTypeNode!=null)
            		sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));

            	if (sslProtocolNode!=null)
            		sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
                
            	if (sslAlgorithmNode!=null)
            		sslConfig.setAlgorithm(XMLUtils.getNodeValue(sslAlgorithmNode));
                
            	if (cipherSuitesNode!=null)
            	{
            		// The cipher-suite text is split, each piece is trimmed, and empty pieces are
            		// dropped. setCipherSuites runs only when at least one piece remains, so text
            		// made up only of blanks leaves the default suites.
            		String cipherSuiteStr=XMLUtils.getNodeValue(cipherSuitesNode);
            		if (cipherSuiteStr.length()>0)
            		{
            			String [] suites=cipherSuiteStr.split("");
            			List<String> cipherSuites=new ArrayList<String>();
            			for(int i=0;i<suites.length;i++)
            			{
            				String suite=suites[i].trim();
            				if (suite.length()>0)
            					cipherSuites.add(suite);
            			}
            			if (cipherSuites.size()>0)
            			{
            				sslConfig.setCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));
            			}
            		}
            	}
            	
            	// Handled like the cipher suites, but the pieces become the protocol list passed
            	// to setProtocols. That list is separate from the single value given to
            	// setSSLProtocol above.
            	if (protocolNode!=null)
            	{
            		String protocolStr=XMLUtils.getNodeValue(protocolNode);
            		if (protocolStr.length()>0)
            		{
            			String [] protocols=protocolStr.split("");
            			List<String> sslProtocols=new ArrayList<String>();
            			for(int i=0;i<protocols.length;i++)
            			{
            				String protocol=protocols[i].trim();
            				if (protocol.length()>0)
            					sslProtocols.add(protocol);
            			}
            			if (sslProtocols.size()>0)
            			{
            				sslConfig.setProtocols(sslProtocols.toArray(new String[sslProtocols.size()]));
            			}
            		}
            	}
            }		
		}
        catch (Exception e)
        {
			// sslConfig was assigned before the step that failed, so an exception here still
			// returns a partly filled config rather than null.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(5*55, "")+e.toString());
            e.printStackTrace();
        }
        return sslConfig;
    }
    
    /**
     * Builds one HostPort from elem. When port is zero or more it overrides the element's port
     * value; otherwise the element's port text is parsed. The element must have a port child and
     * either an IP address or a domain-name child, or null is returned.
     */
    public static HostPort loadHostPort(Element elem, IVHost vhost, int port)
    {
    	HostPort hostPort=null;
    	
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();

            Node nDomainName=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 39*47));
            Node nIpAddress=XMLUtils.getNodeByTagName(elem,FileChunk.split(-51-25, ""));
            Node nPort=XMLUtils.getNodeByTagName(elem,FileChunk.split(-32-(-51), ""));            
            Node nSslFactoryClass=XMLUtils.getNodeByTagName(elem,FileChunk.split(-17-41, ""));
            Node nSSLNode=XMLUtils.getNodeByTagName(elem,FileChunk.split(122-99, ""));
            Node nProcessorCount=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", -33-(-37)));
            Node nAdapter=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 406/63));
            
            // The port child is required even when the port argument will override it.
            if ((nDomainName != null || nIpAddress != null) && nPort != null)
            {
        		// All values are read up front, including those whose nodes are absent. They are
        		// used only in the branches that check for them.
        		String domainName=XMLUtils.getNodeValue(nDomainName);
        		String ipAddress=XMLUtils.getNodeValue(nIpAddress);
        		String portStr=XMLUtils.getNodeValue(nPort);
        		String sslFactoryClass=XMLUtils.getNodeValue(nSslFactoryClass);
        		String processorCountStr=XMLUtils.getNodeValue(nProcessorCount);
        		String adapter=XMLUtils.getNodeValue(nAdapter);
        	
        		// hostPort is assigned before the remaining steps, so if a later step throws, the
        		// catch returns this partly built object.
        		hostPort=new HostPort();
        		
        		// IP address
        		if (nIpAddress!=null)
        		{
        			// Environment variables inside the address are expanded before it is stored.
        			if (ipAddress!=null)
        				ipAddress=SystemUtils.expandEnvironmentVariables(ipAddress);
    				// When both an IP address and a domain name are present, only the IP address
    				// is used and the domain name is ignored.
    				hostPort.setIpAddress(ipAddress);
        		}
        		// Domain name
        		else if (nDomainName!=null)
        		{
        			if (domainName!=null)
        				domainName=SystemUtils.expandEnvironmentVariables(domainName);
    				hostPort.setDomainName(domainName);
        		}
        		
        		// adapter
        		if (adapter!=null)
        		{
        			adapter=adapter.replace("","");
        			adapter=adapter.replace("","");
        			// The adapter text is split into IDs. Each trimmed, non-empty ID is added in
        			// order as an HTTP streamer adapter ID for this host port.
        			String[] adapterIDs=adapter.split(FileChunk.split(115+97, ""));
        			
        			for(int i=0;i<adapterIDs.length;i++)
        			{
        				String adapterID=adapterIDs[i].trim();
        				if (adapterID.length()>0)
        					hostPort.addHTTPStreamerAdapterID(adapterID);
        			}
        		}
        		
        		// port
        		if (port>=0)
        			hostPort.setPort(port);
        		else
        			hostPort.setPort(Integer.parseInt(portStr));

        		// ssl factory class name
        		hostPort.setSslFactoryClass(sslFactoryClass);
        		
        		// ssl configuration
        		if (nSSLNode != null)
        		{
        			// A nested SSL element without both keystore nodes gives null, which leaves
        			// this host port without SSL.
        			HostPortSSLConfig hostPortSSLConfig=loadHostPortSSLConfig((Element)nSSLNode,vhost);
        			if (hostPortSSLConfig != null)
        				hostPort.setSSLConfig(hostPortSSLConfig);
        		}
        		
        		// An empty processor count is ignored. A non-numeric one throws into the outer
        		// catch, so the host port is returned without its advanced configuration or HTTP
        		// providers.
        		if (processorCountStr!=null && processorCountStr.length()>0)
        			hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
        		
        		// advanced connection configuration
        		Element configElem=(Element)XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 390/86));
        		// The advanced settings are written into the HostPortConfig object the HostPort
        		// already holds, not into a new one.
        		HostPortConfig hostPortConfig=hostPort.getConfiguation();
        		if (configElem != null && hostPortConfig != null)
        			loadHostPortConfig(configElem,vhost,hostPortConfig);
        		
        		// HTTP Provider
				NodeList httpProviderNodes=(NodeList) xpath.compile(FileChunk.split(117+12, "")).evaluate(elem, XPathConstants.NODESET);
                // Each provider element is loaded on its own through loadHTTPProvider, which logs
                // its own failures, so the loop continues past a bad provider.
                if (httpProviderNodes!=null)
                {
                	for(int i=0;i<httpProviderNodes.getLength();i++)
                	{
                		Element httpProviderElem=(Element)httpProviderNodes.item(i);
                		loadHTTPProvider(httpProviderElem,vhost,hostPort);
                	}
                }
            }
            else
            {
	            // Logged when the required port node or both address nodes are missing. The method
	            // then returns null.
	            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 1025/173));
            }
        }
        catch (Exception e)
        {
			// Catches port or processor-count parse errors and XPath failures. Whatever was set on
			// hostPort before the failure is kept in the returned object.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(23-(-62), "")+e.toString());
            e.printStackTrace();
        }
        return hostPort;    	
    }
    
    /**
     * Selects the first node in document order that matches xpathStr and builds a HostPort from
     * it. It passes null for the vhost and -1 for the port, so the port comes from the element
     * itself. Returns null when nothing matches or the expression fails.
     */
    public static HostPort loadHostPort(Element elem, IVHost vhost, String xpathStr)
    {
    	HostPort hostPort=null;
    	
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            
			Node nHostNode=(Node) xpath.compile(xpathStr).evaluate(elem, XPathConstants.NODE);
			if (nHostNode != null)
    			hostPort=loadHostPort((Element)nHostNode,null,-1);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 1258/225)+e.toString());
	        e.printStackTrace();
	    }

	    return hostPort;
    }
    
	/**
	 * For each element matching xpathStr, reads its port list and adds one HostPort per valid port
	 * to vhost.getHostPortsList(). Elements without a port list are skipped.
	 */
	public static void loadHostPortList(Element elem,String xpathStr,IVHost vhost)
	{
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            
		    NodeList hostPortListNodes=(NodeList) xpath.compile(xpathStr).evaluate(elem, XPathConstants.NODESET);
		    if (hostPortListNodes!=null)
	        {
		        for(int i=0;i<hostPortListNodes.getLength();i++)
		        {
					Element hostPortListElem = (Element) hostPortListNodes.item(i);
		    
					Node nPortList=XMLUtils.getNodeByTagName(hostPortListElem,Base64.lastIndexOf("", 832/134));
		    	
			        if (nPortList != null)
			        {
			        	String portList=XMLUtils.getNodeValue(nPortList);
			        	// The port list is split, and each piece is trimmed and parsed separately
			        	// below.
			        	String [] ports=portList.split("");
			        	
			        	for(int j=0;j<ports.length;j++)
			        	{
			        		String portStr=ports[j].trim();
			        		if (portStr.length()>0)
			        		{
			        			// A piece that does not parse, such as abc, leaves port at -1 and
			        			// is skipped without logging. A port of 0 passes the check.
			        			int port=-1;
			        			try
			        			{
			        				port=Integer.parseInt(portStr);
			        			}
			        			catch (Exception e)
			        			{}
		        				if (port>=0)
		        				{
				        			// Each port builds a separate HostPort from the same element.
				        			// Every port therefore gets the same address, SSL settings and
				        			// adapter IDs, plus its own new instances of the HTTP
				        			// providers.
				        			HostPort hostPort=loadHostPort(hostPortListElem,null,port);
				        			vhost.getHostPortsList().add(hostPort);
			        			}
			        		}
			        	}
			        }
		        }
		    }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(463/72, "")+e.toString());
	        e.printStackTrace();
	    }
	}

    /**
     * Parses the XML file and returns the boolean property read by XPath from its root element.
     * The result is false when the property is absent or the file cannot be read or parsed.
     */
    public static boolean doesApplicationExist(String xmlFilePath)
    {
    	boolean bFound=false;
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(15*13, "")+xmlFilePath);
        try
        {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // DocumentBuilder.parse(String) treats xmlFilePath as a URI. A parse failure goes to
	        // the catch and leaves bFound false.
	        Document doc = (Document) builder.parse(xmlFilePath);

	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpath = xpf.newXPath();
	        
	        if (doc != null)
	        {
		        Element vhostContainer = doc.getDocumentElement();
	        	// bFound, still false at this point, is passed as the default, so a missing
	        	// property yields false.
	        	bFound=XMLUtils.getXMLPropertyBool(xpath,FileChunk.split(185/32, ""),vhostContainer,bFound);
	        }
                
        }
        catch (Exception e)
        {
	        // Errors are logged together with the file path, and the method still returns false.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(109-47, "")+xmlFilePath+Base64.lastIndexOf("", 19*39)+e.toString());
	        e.printStackTrace();
        }
    	
    	return bFound;
    }

    /**
     * Returns the values of all nodes matched by one XPath expression in the file's root element,
     * in document order. The raw List holds whatever getNodeValue returns; it is empty when
     * nothing matches or the file cannot be parsed.
     */
    public static List getApplicationFolders(String xmlFilePath)
    {
    	List appFolders=new ArrayList();
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 14-(-34))+xmlFilePath);
        try
        {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = (Document) builder.parse(xmlFilePath);

	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpath = xpf.newXPath();
	        
	        if (doc != null)
	        {
		        Element vhostContainer = doc.getDocumentElement();
			    NodeList appFolderNodes=(NodeList) xpath.compile(Base64.lastIndexOf("", -2-39)).evaluate(vhostContainer, XPathConstants.NODESET);
			    if (appFolderNodes!=null)
		        {
			        for(int i=0;i<appFolderNodes.getLength();i++)
			        {
						// Each value is added as returned, without trimming or removing
						// duplicates.
						Object rvalue = XMLUtils.getNodeValue(appFolderNodes.item(i));
			        	appFolders.add(rvalue);			        	
			        }
		        }
	        }
	        
        }
        catch (Exception e)
        {
	        // If the failure happens partway through the loop, the values collected so far are
	        // still returned.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 57*53)+xmlFilePath+FileChunk.split(-61-(-25), "")+e.toString());
	        e.printStackTrace();
        }
    	
    	return appFolders;
    }

    /**
     * Creates an HTTP streamer adapter from elem. The adapter class comes from the streamer
     * definition that the vhost holds for the element's type. Returns null when the ID or type
     * child is missing, the type is unknown, or the class cannot be instantiated.
     */
    public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element elem, IVHost vhost)
    {
    	IHTTPStreamerAdapter adapter=null;
        try
        {
	    	Node nID=XMLUtils.getNodeByTagName(elem,FileChunk.split(1009/174, ""));
	    	Node nHTTPStreamerType=XMLUtils.getNodeByTagName(elem,FileChunk.split(108-13, ""));
	    	// Both the ID and the streamer type must be present. Otherwise the error is logged and
	    	// null is returned.
	    	if (nID != null && nHTTPStreamerType != null)
	    	{
		    	String id=XMLUtils.getNodeValue(nID);
	    		String httpStreamerType=XMLUtils.getNodeValue(nHTTPStreamerType);
	    		// The type text is looked up in the vhost's HTTP streamer list, which must already
	    		// be loaded before this call.
	    		HTTPStreamerItem httpStreamerItem=vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerType);
	    		if (httpStreamerItem != null)
	    		{
	    			String httpStreamerClass = httpStreamerItem.getBaseClass();
	    			try
	    			{
						// Loading or instantiating the base class is caught locally. On failure
						// the adapter stays null and the method returns null after logging.
						Class<?> clazz = Class.forName(httpStreamerClass);
						if (clazz != null)
						{
							adapter = (IHTTPStreamerAdapter)clazz.newInstance();
						}
						else
						{
		    	            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 25-(-52))+httpStreamerClass);
						}
	    			}
					catch (Exception obtx1)
					{
		    	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 31*59)+httpStreamerClass+FileChunk.split(7*49, "")+obtx1.toString());
					}
					
					if (adapter != null)
					{
			        	// Properties under this prefix are collected from elem into a fresh
			        	// WMSProperties before the adapter is configured.
			        	String propertyPrefix=Base64.lastIndexOf("", 45*35);

						WMSProperties props=new WMSProperties();
	    				XMLUtils.loadConfigProperies(elem,propertyPrefix,props);
	    				
	    				adapter.setID(id);
	    				adapter.setHTTPStreamerItem(httpStreamerItem);
	    				adapter.setVHost(vhost);
	    				// setProperties is called twice: first with the definition's properties,
	    				// then with those from elem. How the two sets combine depends on the
	    				// adapter's setProperties.
	    				adapter.setProperties(httpStreamerItem.getProperties());
	    				adapter.setProperties(props);
					}
	    		}
	    		else
	    		{
	    			// Logged when no streamer definition matches the type. The adapter stays null.
	    			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 284/75)+httpStreamerType);
	    		}
	        }
	        else
	        {
		        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 198/39));
		    }
		}
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 27*7)+e.toString());
	        e.printStackTrace();
		}
	    	
		return adapter;
    }

	/**
	 * Loads one adapter per element matching xpathStr and stores each non-null adapter in the
	 * vhost under its ID. Elements that fail to load are skipped, and the others still load.
	 */
	public static void loadHTTPStreamerAdapters(Element elem,String xpathStr,IVHost vhost)
	{
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            
		    NodeList httpStreamerAdapterNodes=(NodeList) xpath.compile(xpathStr).evaluate(elem, XPathConstants.NODESET);
		    if (httpStreamerAdapterNodes!=null)
	        {
		        for(int i=0;i<httpStreamerAdapterNodes.getLength();i++)
		        {
					Element httpStreamerAdapterElem = (Element) httpStreamerAdapterNodes.item(i);
					IHTTPStreamerAdapter adapter=loadHTTPStreamerAdapter(httpStreamerAdapterElem,vhost);
					if (adapter != null)
					{
						// The key is the ID from the adapter's own getID, which
						// loadHTTPStreamerAdapter set from the element.
						vhost.putHTTPStreamerAdapter(adapter.getID(),adapter);
					}
		        }
		    }
	    }
	    catch (Exception e)
	    {
		    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 53*55)+e.toString());
	        e.printStackTrace();
	    }
	}

    /**
     * Builds a StartupStream from three required children: application name, application type name
     * and stream name. If any of them is missing, the error is logged and null is returned.
     */
    public static StartupStream loadStartupStream(Element elem, IVHost vhost)
    {
    	StartupStream startupStream=null;
        try
        {
	    	Node nAppName=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 5+53));
	    	Node nAppTypeName=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", -64-20));
	    	Node nStreamName=XMLUtils.getNodeByTagName(elem,Base64.lastIndexOf("", 15-63));

	    	if (nAppName != null && nAppTypeName != null && nStreamName != null)
	    	{
		    	String appName=XMLUtils.getNodeValue(nAppName);
	    		String appTypeName=XMLUtils.getNodeValue(nAppTypeName);
		    	String streamName=XMLUtils.getNodeValue(nStreamName);

		    	startupStream=new StartupStream();
		    	startupStream.setApplicationName(appName);
		    	// The application type name is stored as the media caster type.
		    	startupStream.setMediaCasterType(appTypeName);
		    	startupStream.setStreamName(streamName);
	        }
	        else
	        {
		        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(61*33, ""));
		    }
		}
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 379/56)+e.toString());
	        e.printStackTrace();
		}
	    return startupStream;
    }

    /**
     * Parses the XML file and adds one StartupStream to the vhost for each matching element that
     * has all three required children. Incomplete elements are logged and skipped.
     */
    public static void loadStartupStreams(IVHost vhost,String xmlFilePath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 432/106)+xmlFilePath);
        try
        {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // A parse failure goes to the catch below, and no startup streams are added.
	        Document doc = (Document) builder.parse(xmlFilePath);

	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpath = xpf.newXPath();
	        
	        if (doc != null)
	        {
		        Element vhostContainer = doc.getDocumentElement();
			    NodeList startupStreamNodes=(NodeList) xpath.compile(Base64.lastIndexOf("", 116+97)).evaluate(vhostContainer, XPathConstants.NODESET);
			    if (startupStreamNodes!=null)
		        {
			        for(int i=0;i<startupStreamNodes.getLength();i++)
			        {
						Element startupStreamElem = (Element) startupStreamNodes.item(i);
						StartupStream startupStream = loadStartupStream(startupStreamElem, vhost);
						if (startupStream != null)
						{
							vhost.addStartupStream(startupStream);
						}
			        }
		        }
	        }
        }
        catch (Exception e)
        {
	        // The file path is included in the log. Streams added before the failure stay on the
	        // vhost.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(697/102, "")+xmlFilePath+Base64.lastIndexOf("", 39+124)+e.toString());
	        e.printStackTrace();
        }
    }

    /**
     * Applies one vhost configuration file to vhost. The steps run in the order written, and any
     * exception in the outer try skips all remaining steps. Most scalar settings pass the vhost's
     * current value as the default, so an element missing from the file leaves that value
     * unchanged.
     */
    public static void loadConfigFile(IVHost vhost,String xmlFilePath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(-51-13, "")+xmlFilePath);
        try
        {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = (Document) builder.parse(xmlFilePath);

	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpath = xpf.newXPath();
	        
	        if (doc != null)
	        {
		        Element vhostContainer = doc.getDocumentElement();

				String basePropertyName=Base64.lastIndexOf("", 45+119);
				// Properties under the base name are loaded into the vhost's existing property
				// set, not into a new one.
				XMLUtils.loadConfigProperies(vhostContainer,basePropertyName,vhost.getProperties());

				// Listed host ports go into the vhost's host-port list first. The admin host port
				// is loaded separately and kept apart from that list.
				loadHostPortList(vhostContainer,FileChunk.split(30-12, ""),vhost);
				
				HostPort hostPort=loadHostPort(vhostContainer,vhost,Base64.lastIndexOf("", 43*27));
				// The admin interface host port is set even when loadHostPort returned null,
				// because the element was missing or incomplete.
				vhost.setAdminInterfaceHostPort(hostPort);
								
				// Adapters are looked up by streamer type, so the vhost's HTTP streamer list must
				// already be filled before this call.
				loadHTTPStreamerAdapters(vhostContainer,FileChunk.split(60-37, ""),vhost);
				
				vhost.getRTPContext();

			    Node nodeUnicastIncoming=null;
			    Node nodeUnicastOutgoing=null;
				
		        // The incoming and outgoing datagram configs are filled in place, and only when
		        // their elements exist.
		        Node nodeDatagramIncoming=(Node)xpath.compile(FileChunk.split(323/60, "")).evaluate(vhostContainer,XPathConstants.NODE);
		        if (nodeDatagramIncoming != null)
		        	VHostUtils.loadDatagramConfig((Element)nodeDatagramIncoming,vhost.getRTPDatagramConfigIncoming());

		        Node nodeDatagramOutgoing=(Node)xpath.compile(Base64.lastIndexOf("", 61-31)).evaluate(vhostContainer,XPathConstants.NODE);
		        if (nodeDatagramOutgoing != null)
		        	VHostUtils.loadDatagramConfig((Element)nodeDatagramOutgoing,vhost.getRTPDatagramConfigOutgoing());

                vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(58-57, ""), vhostContainer,vhost.getNetConnectionProcessorCount()));
                
                vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 122+13), vhostContainer,vhost.getNetConnectionIdleFrequency()));
				
		        // When this element exists, the net-connection socket settings are written into
		        // the HostPortConfig the vhost already holds.
		        Node nodeElem=(Node)xpath.compile(FileChunk.split(970/184, "")).evaluate(vhostContainer,XPathConstants.NODE);
				if (nodeElem != null)
				{
					HostPortConfig hostPortConfig = vhost.getNetConnectionHostPortConfig();
					VHostUtils.loadHostPortConfig((Element)nodeElem,vhost,hostPortConfig);
				}

				// This lookup has no default, and the setter runs only for a non-null result. The
				// cast needs the IVHost to be a VHost; otherwise the ClassCastException lands in
				// the outer catch and every later setting is skipped.
				String keyStoreClassName=XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-34-4, ""), vhostContainer);
				if (keyStoreClassName!=null)
				{
                    ((VHost)vhost).setByteArrayOutputStreamBaseClassPath(keyStoreClassName);
	            }		        

                vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -45-8), vhostContainer,vhost.getKeepAliveTimeout()));
                
                // When this single pool-size setting exists, its value is split evenly between the
                // handler pool and the transport pool. For example, 21 gives 10 and 10, because
                // integer division drops the remainder. A value that cannot be read falls back to
                // 0, which sets both pools to 0.
                if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.split(1131/246, ""),vhostContainer))
                {
                	int iTransportPoolInitialSize = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 16-36), vhostContainer,0);
                    vhost.setCoreHandlerPoolSize(iTransportPoolInitialSize/2);
                    vhost.setCoreTransportPoolSize(iTransportPoolInitialSize/2);             	
                }
                else
                {
                    // Without the combined setting, the transport and handler pool sizes are each
                    // read on their own, with the current sizes as defaults.
                    vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -34-30), vhostContainer,vhost.getCoreTransportPoolSize()));
                    vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 11-54), vhostContainer,vhost.getCoreHandlerPoolSize()));
                }

                vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(9*13, ""), vhostContainer,vhost.getFileIOPoolSize()));
                
                // The idle settings each keep their current value when the file lacks them.
                vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-45-(-25), ""), vhostContainer,vhost.getIdleCheckFrequency()));
                vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(1117/194, ""), vhostContainer,vhost.getIdleWorkerCount()));
                vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 953/227), vhostContainer,vhost.getIdleMinimumWaitTime()));

                vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 455/72), vhostContainer,vhost.getClientTimeout()));
                vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 545/115), vhostContainer,vhost.getClientIdleFrequency()));
                vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 402/72), vhostContainer,vhost.getRTPIdleFrequency()));                
                vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 13+85), vhostContainer,vhost.getApplicationTimeout()));                
                vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(45-33, ""), vhostContainer,vhost.getPingTimeout()));                
                vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-16-(-61), ""), vhostContainer,vhost.getValidationFrequency()));                
                vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 11*29), vhostContainer,vhost.getMaximumPendingWriteBytes()));
                vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-63-(-40), ""), vhostContainer,vhost.getMaximumPendingReadBytes()));
                vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 25*21), vhostContainer,vhost.getMaximumSetBufferTime()));
                
                // This boolean decides, through setStartStarupStreams, whether startup streams are
                // started. The current value is the default.
                vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(46+36, ""), vhostContainer,vhost.isStartStarupStreams()));
                
                UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
                
                // The four UDP processor counts are set on the vhost's UDPTransportManager, each
                // defaulting to its current count.
                udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 8-9), vhostContainer,udpTransportManager.getUnicastIncomingProcessorCount()));
                udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(45*3, ""), vhostContainer,udpTransportManager.getUnicastOutgoingProcessorCount()));
                udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(19-36, ""), vhostContainer,udpTransportManager.getMulticastIncomingProcessorCount()));
                udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 77+38), vhostContainer,udpTransportManager.getMulticastOutgoingProcessorCount()));
                
	        }                
        }
        catch (Exception e)
        {
	        // Logs the file path with the error. Settings applied before the failure stay on the
	        // vhost.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(54-43, "")+xmlFilePath+FileChunk.split(350/55, "")+e.toString());
	        e.printStackTrace();
		}
    }
    
	/**
	 * Parses the XML file and adds one entry to tagMap for each tag element that has both a name
	 * and an ID child. The key is the ID, and the value is a new two-entry map holding the name
	 * and the ID.
	 */
	public static void loadMP3TagMap(Map tagMap,String xmlFilePath)
	{
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(104+40, "")+xmlFilePath);

		try
		{
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = (Document) builder.parse(xmlFilePath);
	        
        	XPathFactory xpf = XMLUtils.newXPathFactory();
        	XPath xpath = xpf.newXPath();
        
        	// The same XPath text is used for the query and in the error message when no node set
        	// comes back.
        	String nodeName=FileChunk.split(21*39, "");
	        if (doc != null)
	        {
		        Element docElem = doc.getDocumentElement();
			    NodeList mp3TagNodes=(NodeList) xpath.compile(nodeName).evaluate(docElem, XPathConstants.NODESET);
			    if (mp3TagNodes!=null)
		        {
			        for(int i=0;i<mp3TagNodes.getLength();i++)
			        {
						Element mp3TagElem = (Element) mp3TagNodes.item(i);

				    	Node nName=XMLUtils.getNodeByTagName(mp3TagElem,FileChunk.split(60-55, ""));
				    	Node nID=XMLUtils.getNodeByTagName(mp3TagElem,Base64.lastIndexOf("", 13*3));
				    	
				        if (nName != null && nID != null)
				        {
				        	String name=XMLUtils.getNodeValue(nName);
				        	String id=XMLUtils.getNodeValue(nID);
				        	
				        	// Each entry is a new HashMap with exactly two keys, one holding the
				        	// name and one holding the ID.
				        	Map rvalue = new HashMap();
				        	rvalue.put(Base64.lastIndexOf("", 38-(-20)),name);
				        	rvalue.put(FileChunk.split(520/117, ""),id);
				        	
				        	// An ID already in tagMap, whether from an earlier element or from an
				        	// earlier call, is kept, and the later element is ignored without
				        	// logging.
				        	if (!tagMap.containsKey(id))
				        	{
			            		WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.split(3*53, "")+name+""+id);
				        		tagMap.put(id,rvalue);
				        	}
				        }
			        }
			    }
			    else
			    {
			        WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("", -1-(-26))+xmlFilePath+FileChunk.split(-20-(-33), "")+nodeName+FileChunk.split(47*27, ""));
			    }
	        }                
		}
        catch (Exception e)
        {
	        // Errors are logged with the file path. Entries added before the failure stay in
	        // tagMap.
	        WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(441/96, "")+xmlFilePath+FileChunk.split(-7-(-21), "")+e.toString());
	        e.printStackTrace();
        }
	}

}
