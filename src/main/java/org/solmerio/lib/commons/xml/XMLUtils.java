package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for parsing, traversing and printing XML. DOM parsing resolves external entities to empty
 * content; SAX handlers get the same behaviour by extending {@link OfflineSaxHandlerBase}.
 */
public final class XMLUtils {

	private XMLUtils() {
		// utility class
	}

	/** Parses the XML into a DOM document (namespace-aware). */
	public static Document parse(InputSource input) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(OfflineSaxHandlerBase::emptyEntity);
			return builder.parse(input);
		} catch (ParserConfigurationException e) {
			throw new SAXException("XML parser not available", e);
		}
	}

	/** Parses the XML with a SAX parser, passing the events to the handler. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException("XML parser not available", e);
		}
	}

	/** Returns an input source reading the string. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Prints the document as indented XML. */
	public static String print(Document document) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/** Returns the element nodes of the list. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element element) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the first child element with the (local or qualified) name, or null. */
	public static @Nullable Element getNamedChild(Element parent, String name) {
		List<Element> children = getNamedChildren(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.getFirst();
	}

	/** Returns the child elements with the (local or qualified) name. */
	public static List<Element> getNamedChildren(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Element child : elementNodes(parent.getChildNodes())) {
			if (name.equals(child.getNodeName()) || name.equals(child.getLocalName())) {
				result.add(child);
			}
		}
		return result;
	}

	/** Removes all characters that XML 1.0 does not allow (e.g. most control characters). */
	public static String fixIllegalXmlChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		text.codePoints().filter(XMLUtils::isLegalXmlChar).forEach(result::appendCodePoint);
		return result.toString();
	}

	private static boolean isLegalXmlChar(int codePoint) {
		return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD || codePoint >= 0x20 && codePoint <= 0xD7FF
				|| codePoint >= 0xE000 && codePoint <= 0xFFFD || codePoint >= 0x10000 && codePoint <= 0x10FFFF;
	}
}
