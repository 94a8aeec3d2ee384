/*
 * Turns XML into plain strings. parseDocument builds a normalized DOM that getChildText and
 * getAttribute read from, while getTagValue and getTagContent work on a raw string with a regular
 * expression and need no parse. The tree search is depth-first over descendants only, so the node
 * passed in is never itself a match, and the first element in document order wins.
 */
package unnamed;

import com.brivavan.mobile.android.mediaconsole.framework.DocumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads title files, licences and server replies. Element names are matched without their
 * namespace prefix, so "data" also finds "adept:data". A missing element or attribute reads as "".
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    /**
     * Any failure, such as a malformed stream or a parser setup error, comes back as a
     * DocumentException that carries only the original message.
     */
    public static Document parseDocument(InputStream input, boolean namespaceAware, boolean coalescing,
            boolean ignoreComments) throws DocumentException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setCoalescing(coalescing);
            factory.setIgnoringComments(ignoreComments);
            Document document = factory.newDocumentBuilder().parse(input);
            document.getDocumentElement().normalize();
            return document;
        } catch (Exception e) {
            throw new DocumentException(e.getMessage());
        }
    }

    public static String getAttribute(Node node, String name) {
        // Non-element nodes return null from getAttributes, which also gives "". The name is
        // matched as written, so, unlike element lookup, a prefix is not stripped.
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        Node attribute = attributes == null ? null : attributes.getNamedItem(name);
        return attribute == null ? "" : attribute.getNodeValue();
    }

    /** The text of the first element below node with this name. */
    public static String getChildText(Node node, String name) {
        Element element = findElement(node, name);
        // getTextContent joins the text of all descendants, so nested markup is flattened before
        // the outer whitespace is trimmed.
        return element == null ? "" : element.getTextContent().trim();
    }

    public static String getElementText(Element element, String name) {
        return getChildText(element, name);
    }

    /** The text of the first element with this name in an XML string, entities decoded. */
    public static String getTagValue(String xml, String tag) {
        String content = getTagContent(xml, tag);
        // The CDATA test runs on the untrimmed match. 9 and 3 are the lengths of "<![CDATA[" and
        // "]]>", and CDATA text comes back with no decoding or trimming.
        if (content.startsWith("<![CDATA[") && content.endsWith("]]>")) {
            return content.substring(9, content.length() - 3);
        }
        // &amp; is replaced last so an escaped entity is unescaped only once: "&amp;lt;" becomes
        // "&lt;", not "<".
        return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&").trim();
    }

    /** The markup between the first opening and closing tags with this name, as it stands. */
    public static String getTagContent(String xml, String tag) {
        if (xml == null) {
            return "";
        }
        // Each tag may carry a word prefix with a colon, and attributes must follow whitespace.
        // The lazy group stops at the first matching close. For "<adept:data
        // id='1'>abc</adept:data>" and tag "data", group 3 is "abc", while "<database>" does not
        // match.
        Pattern pattern = Pattern.compile("<(\\w+:)?" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</(\\w+:)?"
                + Pattern.quote(tag) + "\\s*>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(xml);
        return matcher.find() ? matcher.group(3) : "";
    }

    private static Element findElement(Node node, String name) {
        if (node == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // getLocalName is null after a parse without namespace awareness, so the qualified
                // name is used and everything up to its first colon is dropped. With no colon,
                // indexOf gives -1 and the whole name is kept.
                String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                if (childName.substring(childName.indexOf(':') + 1).equals(name)) {
                    return (Element) child;
                }
                // A non-matching element is searched before its later siblings, which keeps
                // document order.
                Element found = findElement(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
