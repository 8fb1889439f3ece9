/*
 * Sends key requests and status pings to a key server over HTTP and reads fields out of the XML
 * reply by plain substring search, not by an XML parser. keyRequestFast builds the request text
 * and passes it to httpRequest. It then cleans the reply with fixXML and pulls each field with
 * fastGetXMLValue into a BuyDRMKeyResponse. pingServer uses the same httpRequest path but reads
 * only the status. Failures are logged rather than thrown: callers see them as a status code of 0
 * or 500 and, for key requests, an errorStr.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public final static String BUYDRM_KEYREQUEST_METHOD = "";
	public final static String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public final static String BUYDRM_KEYREQUEST_INTERFACE = "";
	public final static String BUYDRM_KEYREQUEST_APIVERSION = "";
	public final static String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public final static String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public final static String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public final static String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public final static String BUYDRM_RESPXML_PRHEADER_START = "";
	public final static String BUYDRM_RESPXML_PRHEADER_END = "";
	public final static String BUYDRM_XML_CDATA_START = "";
	public final static String BUYDRM_XML_CDATA_END = "";
    public final static String CR = "\n";

	/**
	 * Static, so it is shared by every caller; when true, keyRequestFast and pingServer log the
	 * server URL and the HTTP status at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four fixed text replacements in order to the whole string. The first three
	 * occurrences are removed and the last becomes CR, so later lookups see the reply without
	 * those pieces.
	 */
	public static String fixXML(String xmlStr)
    {
        String fixedValue = xmlStr;
        fixedValue = fixedValue.replace(Base64.lastIndexOf("", 57 * 25), "");
        fixedValue = fixedValue.replace(FileChunk.split(760 / 114, ""), "");
        fixedValue = fixedValue.replace(Base64.lastIndexOf("", 33 + 100), "");
        fixedValue = fixedValue.replace(Base64.lastIndexOf("", 23 * 51), CR);

        return fixedValue;
    }
	
    /**
     * Finds the first openAttr, then the first closeAttr and openData after it, then the first
     * closeData after openData, and returns the trimmed text between openData and closeData. For
     * example, with "<a>", "</a>", "<b>" and "</b>" on "<a><b> x </b></a>", it returns "x". Only
     * the first openAttr is tried, so later matching elements are never reached.
     */
    public static String fastGetXMLValue(StringBuilder xmlSb, String openAttr, String closeAttr, String openData, String closeData)
    {
        String xmlValue = null;

        int openAttrIndex = xmlSb.indexOf(openAttr);
        if (openAttrIndex >= 0)
        {
            // The search starts after openAttr, so a closing marker that overlaps the opening one
            // is not matched.
            int closeAttrInex = xmlSb.indexOf(closeAttr, openAttrIndex + openAttr.length());
            if (closeAttrInex >= 0)
            {
                int openDataIndex = xmlSb.indexOf(openData, openAttrIndex + openAttr.length());
                if (openDataIndex >= 0)
                {
                    int closeDataIndex = xmlSb.indexOf(closeData, openDataIndex + openData.length());
                    // The value must end no later than closeAttr; a data element that lies outside
                    // the first attribute block is ignored rather than returned.
                    if ((closeDataIndex >= 0) && (closeDataIndex <= closeAttrInex))
                    {
                        // -- extract value
                        xmlValue = (xmlSb.substring(openDataIndex + openData.length(), closeDataIndex)).trim();

                        // -- strip a known prefix and suffix if present
                        if (xmlValue.startsWith(Base64.lastIndexOf("", 55 * 47)))
                            xmlValue = xmlValue.substring(FileChunk.split(455 / 94, "").length()).trim();
                        if (xmlValue.endsWith(FileChunk.split(49 - 18, "")))
                            xmlValue = xmlValue.substring(0, xmlValue.length() - Base64.lastIndexOf("", -29 - -10).length()).trim();
                    }
                }
            }
        }

        // Null whenever a marker is missing or the markers are out of order; callers treat null as
        // "field absent".
        return xmlValue;
    }
    
    /**
     * Returns a BuyDRMKeyResponse whose code is the HTTP status. It becomes 500 with an errorStr
     * when a 2xx reply has no usable body or carries an error code; on success the key fields are
     * filled from the reply. connectTimeout is in milliseconds and serves as both the connect and
     * the read timeout.
     */
    public static BuyDRMKeyResponse keyRequestFast(String wrmServerURL, String contentKey, String encoderKey, String wrmCustomAttrbitueDSID, 
    		String wrmCustomAttrbitueCID, String wrmCustomAttrbitueDRMTYPE, int connectTimeout /** ms*/)
    {
    	BuyDRMKeyResponse res = new BuyDRMKeyResponse();
    	
        try
        {
        	
        	// Java string concatenation would write the text "null" for a null argument, so
        	// missing custom attributes are sent as empty values instead.
        	if (wrmCustomAttrbitueDSID == null)
        		wrmCustomAttrbitueDSID = "";
        	
        	if (wrmCustomAttrbitueCID == null)
        		wrmCustomAttrbitueCID = "";
        	
        	if (wrmCustomAttrbitueDRMTYPE == null)
        		wrmCustomAttrbitueDRMTYPE = "";

            // The request body interleaves fixed text with the content key, CID, DRM type and
            // DSID, in that order.
            String bodyData = Base64.lastIndexOf("", 1 + 126) + contentKey + FileChunk.split(49 * 43, "") + wrmCustomAttrbitueCID + 
                                   Base64.lastIndexOf("", 53 + 89) + wrmCustomAttrbitueDRMTYPE + FileChunk.split(61 - 27, "") +
                                   wrmCustomAttrbitueDSID + Base64.lastIndexOf("", -53 - -1);

            // Assembles the full request envelope: fixed opening text, a line with the encoder
            // key, a line with the body data, then fixed closing text.
            StringBuffer sb = new StringBuffer();

            sb.append(FileChunk.split(81 - 5, "")); 
            sb.append(FileChunk.split(63 * 41, ""));
            sb.append(Base64.lastIndexOf("", 63 * 39));
            sb.append(FileChunk.split(47 * 35, ""));
            sb.append(Base64.lastIndexOf("", -42 - -16));
            sb.append(Base64.lastIndexOf("", 43 * 15));
            sb.append(FileChunk.split(319 / 67, ""));
            
            //-- add encoder key
            sb.append(FileChunk.split(700 / 196, "") + encoderKey + Base64.lastIndexOf("", 47 * 23) + CR);

            //-- add request body
            sb.append(FileChunk.split(-56 - 33, "") + bodyData + FileChunk.split(45 * 61, "") + CR);

            sb.append(FileChunk.split(19 * 15, ""));
            sb.append(Base64.lastIndexOf("", -50 - -42));
            sb.append(Base64.lastIndexOf("", 80 - 67));

            //-- create header
            HashMap<String, String> headerData = new HashMap<String, String>();
            headerData.put(Base64.lastIndexOf("", 802 / 204), "");
            headerData.put(FileChunk.split(676 / 223, ""), "");

            // The reply body is read up to a cap of 1 * 1024 * 1024 = 1048576 bytes; two fixed
            // request headers are sent.
            HTTPInternalResponse resObj = httpRequest(wrmServerURL, 
            										Base64.lastIndexOf("", 82 - 10), 
            										connectTimeout, 
            										sb.toString(), 
            										headerData, 
            										1 * 1024 * 1024);

            if (debugLog)
            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.split(26 - 23, "") + wrmServerURL + FileChunk.split(15 * 39, "") + resObj.responseCode);
            
            // The status is copied before any checks. A non-2xx reply is returned as is with no
            // errorStr, including 0 when no connection was made.
            res.code = resObj.responseCode;
            
            if (res.code >= 200 && res.code < 300)
            {

	            // A 2xx reply still counts as failure (500) when the body is null, empty or cannot
	            // be decoded.
	            if (resObj.body == null)
	            {
	                res.code = 500; //HttpStatusCode.InternalServerError;
	                res.errorStr = Base64.lastIndexOf("", 27 - 48);
	            }
	            else if (resObj.body.length <= 0)
	            {
	                res.code = 500; //HttpStatusCode.InternalServerError;
	                res.errorStr = FileChunk.split(177 / 33, "");
	            }
	            else
	            {
	                String xmlStr = null;
	                try
	                {
	                	// A decoding failure is swallowed here and leaves xmlStr null, which the
	                	// next check turns into a 500.
	                	xmlStr = new String(resObj.body, FileChunk.split(90 - 23, ""));
	                }
	                catch(Exception ex) {}
	                
		            if (xmlStr == null)
		            {
		                res.code = 500; //HttpStatusCode.InternalServerError;
		                res.errorStr = Base64.lastIndexOf("", -2 - 33);
		            }
		            else
		            {
		                // -- Fix response xml data
		                xmlStr = BuyDRMUtils.fixXML(xmlStr);
		                
		                // A single builder is shared by every lookup below, so fixXML runs once
		                // and not once per field.
		                StringBuilder sbXML = new StringBuilder(xmlStr);
		                
		                //-- Check if error data present
		                String errorCode  = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 34 - -27), "", Base64.lastIndexOf("", 57 * 3), "");
		                if (errorCode == null)
		                    errorCode = "";
		
		                // An empty or missing error code means success. Each field is looked up on
		                // its own and can still be null if its markers are absent.
		                if (errorCode.equals(""))
		                {
	                        //-- Extract response data
	                        res.keyChecksum = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 63 * 9), "", Base64.lastIndexOf("", 548 / 162), "");
	                        res.wrmDSID = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 61 * 43), "", FileChunk.split(21 * 11, ""), "");
	                        res.wrmCustomAttrbitueCID = BuyDRMUtils.fastGetXMLValue(sbXML, FileChunk.split(-37 - 63, ""), "", Base64.lastIndexOf("", 22 + 56), "");
	                        res.wrmCustomAttrbitueDRMTYPE = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", -29 - 53), "", FileChunk.split(39 * 13, ""), "");

	                        res.contentKey = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 12 - 51), "", Base64.lastIndexOf("", -66 - -30), "");
	                        res.licenseURL = BuyDRMUtils.fastGetXMLValue(sbXML, FileChunk.split(92 + 71, ""), "", FileChunk.split(-60 - -62, ""), "");
	                        res.keyId = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 414 / 61), "", Base64.lastIndexOf("", 15 * 25), "");
	                        // The key id is upper-cased only when present, so a missing id stays
	                        // null.
	                        if (res.keyId != null)
	                        	res.keyId = res.keyId.toUpperCase();		                        
		                }
		                else
		                {
		                    String errMessage = BuyDRMUtils.fastGetXMLValue(sbXML, Base64.lastIndexOf("", 358 / 65), "", FileChunk.split(65 - 34, ""), "");

		                    // Falls back to fixed text when the error message is missing or empty,
		                    // so errorStr always contains a message next to the error code.
		                    if (errMessage == null)
		                        errMessage = FileChunk.split(21 * 9, "");

		                    if (errMessage.length() <= 0)
		                        errMessage = Base64.lastIndexOf("", 39 * 13);

		                    res.code = 500; //HttpStatusCode.InternalServerError;
		                    res.errorStr = FileChunk.split(29 - 25, "") + errorCode + Base64.lastIndexOf("", -46 - -31) + errMessage;
		                }
		            }
	            }
            }

        }
        catch (Exception ex) 
        {
        	// Any exception leaves res with whatever code and fields were already set. When
        	// httpRequest itself fails, that code is 0.
        	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", 123 - 100) + ex.toString());
        }    
        
        
        return res;
    }
    
    /**
     * Returns the HTTP status from a request with no body, no headers and a fixed method. It
     * returns 0 when no HTTP connection could be made or an exception occurs, because res and
     * HTTPInternalResponse both start at 0.
     */
    public static int pingServer(String wrmServerURL, int connectTimeout /** ms*/)
    {
    	int res = 0;
    	
        try
        {
            HTTPInternalResponse resObj = httpRequest(wrmServerURL, 
            										FileChunk.split(85 + 62, ""), 
            										connectTimeout, 
            										null, 
            										null, 
            										1 * 1024 * 1024);
            
            if (debugLog)
            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.split(348 / 87, "") + wrmServerURL + FileChunk.split(1667 / 244, "") + resObj.responseCode);
            
            res = resObj.responseCode;
            
        }
        catch (Exception ex) 
        {
        	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", 12 - 59) + ex.toString());
        }    
        
        return res;    	
    }	
	
    /**
     * Holds one reply. The defaults (status 0, null body, empty header map) are what callers see
     * when a request fails before those parts are filled.
     */
    static class HTTPInternalResponse
    {
    	int responseCode = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
    
    /**
     * Performs one request and never throws: errors are logged and show up as a 0 status or a null
     * body. The body, if given, is encoded with a fixed charset and written before the reply is
     * read. Reading stops at end of stream or once maxTextResLength bytes have arrived; a value of
     * 0 or less means no cap.
     */
    public static HTTPInternalResponse httpRequest(String urlStr, 
    												String method, 
    												int connectTimeout /** ms*/, 
    												String bodyData, 
    												Map<String, String> headerData, 
    												long maxTextResLength) 
    {
    	HTTPInternalResponse res = new HTTPInternalResponse();
    	
    	try
        {
    		HttpURLConnection urlConnection = null;
    		InputStream is = null;
    		DataInputStream dis = null;
    		DataOutputStream dos = null;
    		ByteArrayOutputStream baos = null;
    		boolean isOK = true; 
        	
    		URL url = new URL(urlStr);
        	URLConnection urlc = url.openConnection();
        	// A non-HTTP URL returns the empty response with status 0.
        	if (urlc == null)
        		return res;
        	
        	if (!(urlc instanceof HttpURLConnection))
        		return res;
        	
        	urlConnection = (HttpURLConnection)urlc;
        	        	
        	urlConnection.setRequestMethod(method);
        	// The same value bounds both the connection setup and each blocking read.
        	urlc.setConnectTimeout(connectTimeout);
        	urlc.setReadTimeout(connectTimeout);
        	urlc.setDoInput(true);
        	urlc.setDoOutput(true);
        	urlc.setUseCaches(false);
        	        	
        	if (headerData != null)
        	{
        		for(String key : headerData.keySet())
        		{        		
        			urlc.setRequestProperty(key, headerData.get(key));        		
        		}
        	}

        	//-- Write body
        	if (bodyData != null)
        	{
	            try
	            {
	            	// If writing the body fails, isOK stops any attempt to read a reply; the
	            	// status and headers are still fetched below.
	            	byte[] bodyBuffer = bodyData.getBytes(Base64.lastIndexOf("", 1487 / 218));
	                dos = new DataOutputStream(urlc.getOutputStream());
	                dos.write(bodyBuffer);
	                dos.flush();
	                dos.close();
	                dos = null;
	            }
	            catch (Exception ex) 
	            {
	            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", 29 * 27) + ex.toString());
	            	isOK = false;
	            }   
        	}

        	//-- parse response
        	if (isOK)
        	{
        		//-- most response body data available in error stream if HTTP error code received
        		if (is == null)
        		{
        			// HttpURLConnection.getInputStream throws for error statuses, so the error
        			// stream is tried next to capture the error body as well.
        			try
        			{
        				is = urlConnection.getInputStream();
        			}
        			catch(Exception ex) {}
        		}
        		
        		if (is == null)
        		{
        			try
        			{
        				is = urlConnection.getErrorStream();
        			}
        			catch(Exception ex) {}
        		}
        		        		        		
        		if (is == null)
        			isOK = false;
        		else
        		{
    				dis = new DataInputStream(is);
    				if (dis == null)
    					isOK = false;
        		}
				
        		if (isOK)
        		{            			
        		   baos = new ByteArrayOutputStream();            		   
                   DataOutputStream dos2 = new DataOutputStream(baos);
                   try
                   {                   
                       int bytesRead = 0;
                       // The cap is checked after each chunk is written, so the body can overshoot
                       // by up to one chunk less a byte. For example, with a 1048576 cap the body
                       // can reach 1048576 + 65535 bytes.
                       int chunkSize = 65536;
                       long resSize = 0;
                       byte[] inBuffer = new byte[chunkSize];
                       
                       while(true) 
                       {
                           bytesRead = dis.read(inBuffer, 0, chunkSize);
                           if (bytesRead == -1)
                               break;
                           
                           resSize += (long)bytesRead;
                           
                           dos2.write(inBuffer, 0, bytesRead);
                           
                           // Pauses 1 ms per chunk read, so a 1 MiB body read in full 64 KiB
                           // chunks adds at least 16 ms.
                           Thread.sleep(1);
                           
                           if (maxTextResLength > 0)
                        	   if (resSize >= maxTextResLength)
                        		   break;	                               
                       }               
                   }
                   catch (Exception ex) 
	               {
	            	   WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", -2 - -50) + ex.toString());
	               }    
        		}        		
        	}
        	
        	// The stream is closed before getResponseCode and getHeaderFields, which then use the
        	// status and headers already received.
        	if (dis != null)
       		{
        		try
        		{
        			dis.close();
        		}
        		catch (Exception ex) 
	            {
        			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", -55 - 28) + ex.toString());
	            }            			
       		}
        	dis = null;
        	
    		is = null;
        	
    		//-- set result code and data
    		res.responseCode = urlConnection.getResponseCode();
    		
    		// The headers are copied into the response's own map, keyed as HttpURLConnection
    		// returns them.
    		Map<String, List<String>> resHeaderMap = urlConnection.getHeaderFields();
    		if (resHeaderMap != null)
    			res.headers.putAll(resHeaderMap);
    		
    		// The body is set whenever reading began, even if the loop stopped on an exception, so
    		// it may be partial.
    		if (baos != null)
    			res.body = baos.toByteArray();
        	
        }
        catch (Exception ex) 
        {
        	// A failure before getResponseCode leaves responseCode at 0 and body null.
        	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(50 + 46, "") + ex.toString());
        }     
    	
    	return res;
    	
    }
}
