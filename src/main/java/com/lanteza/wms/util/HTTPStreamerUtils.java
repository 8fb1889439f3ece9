/*
 * Loads HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file and hands the document root and a fixed XPath to
 * loadHTTPStreamerList. That method selects the matching elements and passes each one to
 * loadHTTStreamerItem, which turns it into an HTTPStreamerItem. Each item is then stored in the
 * host's streamer definition map under its name, and the name is appended to the host's order
 * list. Each of the three methods catches its own exceptions, logs them and prints the stack
 * trace, so a failure never reaches the caller as an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

public class HTTPStreamerUtils
{
    /**
     * Builds one item from its child elements. The name and base-class children are both required,
     * because the constructor takes them. If either is missing, an error is logged and null is
     * returned. Every other value is applied only when it is non-null, so an absent child leaves
     * the item's constructor default in place.
     */
    public static HTTPStreamerItem loadHTTStreamerItem(Element item) {

        HTTPStreamerItem its = null;
        try {
            Element itemNode = item;
            Node nameNode = XMLUtils.getNodeByTagName(itemNode, FileChunk.split(57 + 30, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(itemNode,
                    FileChunk.split(51 * 7, ""));
            Node baseClassNode = XMLUtils.getNodeByTagName(itemNode,
                    FileChunk.split(231 / 36, ""));
            Node applicationContextClassNode = XMLUtils.getNodeByTagName(itemNode,
                    FileChunk.split(1705 / 247, ""));
            Node idleFrequencyNode = XMLUtils.getNodeByTagName(itemNode,
                    FileChunk.split(-38 - -29, ""));
            Node requestFilterNode = XMLUtils.getNodeByTagName(itemNode,
                    FileChunk.split(1074 / 246, ""));
            Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(itemNode,
                    Base64.lastIndexOf("", 424 / 121));
            Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(itemNode,
                    Base64.lastIndexOf("", 365 / 54));
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();
            // Compiled per item and evaluated later against itemNode to collect that item's
            // property nodes.
            XPathExpression xPathExpressionProperties = xPath.compile(Base64.lastIndexOf("", 41 * 35));

            if (nameNode != null && baseClassNode != null) {
                String name = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String baseClass = XMLUtils.getNodeValue(baseClassNode);
                String applicationInstanceClass = XMLUtils.getNodeValue(applicationContextClassNode);
                String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
                String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
                String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
                String idleFrequencyString = XMLUtils.getNodeValue(idleFrequencyNode);

                its = new HTTPStreamerItem(name, baseClass);
                if (applicationInstanceClass != null)
                    its.setApplicationContextClass(applicationInstanceClass);

                if (description != null)
                    its.setDescription(description);

                if (requestFilter != null)
                    its.setRequestFilter(requestFilter);

                if (liveStreamPacketizer != null)
                    its.setLiveStreamPacketizer(liveStreamPacketizer);

                if (liveStreamRepeater != null)
                    its.setLiveStreamRepeater(liveStreamRepeater);

                // A non-numeric value leaves freq at -1, and zero or a negative number is also
                // rejected. For example, "250" sets an idle frequency of 250, while "abc" or "0"
                // leaves the default untouched.
                if (idleFrequencyString != null) {
                    int freq = -1;
                    try {
                        freq = Integer.parseInt(idleFrequencyString);
                    } catch (Exception e) {
                    }
                    if (freq > 0)
                        its.setIdleFrequency(freq);
                }

                // The result of loadConfigProperies is not assigned anywhere, so the values reach
                // the item only through the properties object it already holds.
                WMSProperties adproperties = its.getProperties();

                NodeList propertyNodes = (NodeList) xPathExpressionProperties.evaluate(itemNode,
                        XPathConstants.NODESET);
                if (propertyNodes != null) {
                    XMLUtils.loadConfigProperies(propertyNodes, adproperties);
                }

                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.debug(its.toString());
            } else {
                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.error(Base64.lastIndexOf("", 45 - 63));
            }
        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
            logger.error(FileChunk.split(112 + 68, "") + e.toString());
            e.printStackTrace();
        }
        return its;
    }

    /**
     * The caller's XPath is compiled and evaluated relative to parent. The definition map is keyed
     * by name, so a later element with a duplicate name replaces the earlier definition, while the
     * order list gets that name a second time.
     */
    public static void loadHTTPStreamerList(Element parent, String xpath, IVHost vhost) {
        try {

            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();

            XPathExpression expression = xPath.compile(xpath);
            NodeList tNodes = (NodeList) expression.evaluate(parent, XPathConstants.NODESET);

            if (tNodes != null) {
                for (int i = 0; i < tNodes.getLength(); i++) {
                    // The cast requires every selected node to be an Element. Any other node
                    // throws, the catch below ends the loop, and items registered before it
                    // remain.
                    HTTPStreamerItem its = loadHTTStreamerItem((Element) tNodes.item(i));
                    vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(its.getName(), its);
                    // The order list records names in document order, which the name-keyed map
                    // alone does not keep.
                    vhost.getHTTPStreamerList().getOrder().add(its.getName());
                }
            }

        } catch (Exception e) {

            WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
            logger.error(Base64.lastIndexOf("", 868 / 143) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A fixed XPath, applied from the document root, selects the streamer elements.
     */
    public static void loadConfigFile(IVHost vhost, String filename) {
        try {

            DocumentBuilderFactory xmlFact = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs while parsing the config
            xmlFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder xmlBuild = xmlFact.newDocumentBuilder();
            // DocumentBuilder.parse(String) treats its argument as a URI, so filename has to be
            // resolvable as one.
            Document doc = xmlBuild.parse(filename);

            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();

            if (doc != null) {
                loadHTTPStreamerList(doc.getDocumentElement(), Base64.lastIndexOf("", 82 + 14), vhost);
            }

        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
            logger.error(FileChunk.split(5 * 49, "") + filename + Base64.lastIndexOf("",
                    22 + 121) + e.toString());
            e.printStackTrace();
        }
    }
}
