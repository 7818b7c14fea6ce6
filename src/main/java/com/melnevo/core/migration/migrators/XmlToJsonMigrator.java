package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.melnevo.core.migration.MigrationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Takes an XML file saved by Melnevo and returns a JSON string instead.
 * 
 * <ul>
 * <li>All elements must have or be an object, array, or string. The JSON types
 * bool and number are not used (but can be parsed correctly on the target
 * object).
 * <li>EnumSets are serialized with the same XML encoding used by XStream
 * (either &lt;enumSet&gt;TOOL1,TOOL2,...&lt;/enumSet&gt; or
 * <li>
 * 
 * <pre>
 * &lt;enumSet&gt;
 *     &lt;de.melnevo.api.types.Tool&gt;TOOL1&lt;/de.melnevo.api.types.Tool&gt;
 *     &lt;de.melnevo.api.types.Tool&gt;TOOL2&lt;/de.melnevo.api.types.Tool&gt;
 * &lt;/enumSet&gt;
 * 
 * </pre>
 * 
 * 
 */
public class XmlToJsonMigrator {

	/** The name of the root element. */
	private static final String ROOT_ELEMENT_NAME = "com.melnevo.core.migration.MelnevoVersionContainer";

	/** All elements with object names that are to be treated as {@link EnumSet}. */
	private static final Set<String> ENUMSET_ELEMENTS = CollectionUtils
			.asHashSet("languages", "tools", "evaluationOptions");

	/** All element nodes that are to be treated as {@link List}. */
	private static final Set<String> ARRAY_ELEMENTS = CollectionUtils
			.asHashSet("connectors", "qualityIndicators", "groups",
					"metricThresholdGroupList", "metricThresholdList",
					"userAccessEntries", "groupAccessEntries", "projectAccessEntries");

	/**
	 * Turns the given XML into corresponding JSON.
	 */
	public static String migrate(String xml) throws MigrationException {
		Document document;
		try {
			document = XMLUtils.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			throw new MigrationException(
					"Could not parse XML during migration: " + e.getMessage(),
					e);
		}

		// Only the local name is compared, so a namespace prefix on the root does not matter.
		if (!ROOT_ELEMENT_NAME
				.equals(document.getDocumentElement().getLocalName())) {
			throw new MigrationException(
					"Wrong root element in migration: " + document.getDocumentElement().getLocalName());
		}
		// Only the payload child is converted; everything else under the root is dropped from the
		// JSON.
		Element payloadElement = XMLUtils.getNamedChild(
				document.getDocumentElement(), "payload");
		StringWriter writer = new StringWriter();
		// Closing the generator flushes it into the writer, so the writer is read only after the
		// try block.
		try (JsonGenerator generator = JsonFactory.builder()
				.build().createGenerator(writer)) {
			appendObject(payloadElement, generator);
		} catch (IOException e) {
			throw new MigrationException(e);
		}
		return writer.toString();
	}

	/**
	 * Appends element contents to the generator (as array or object).
	 */
	private static void appendObjectOrArray(Element element, JsonGenerator generator)
			throws MigrationException, IOException {
		// Array names are checked before enum-set names, so a name in both sets would become a
		// plain array.
		if (ARRAY_ELEMENTS.contains(element.getLocalName())) {
			appendArray(element, generator);
		} else if (ENUMSET_ELEMENTS.contains(element.getLocalName())) {
			appendEnumSet(element, generator);
		} else {
			appendObject(element, generator);
		}
	}

	/**
	 * Appends array to the generator.
	 */
	private static void appendArray(Element element, JsonGenerator generator)
			throws MigrationException, IOException {
		generator.writeStartArray();
		for (Element innerNode : XMLUtils.elementNodes(element
				.getChildNodes())) {
			appendObjectOrArray(innerNode, generator);
		}
		generator.writeEndArray();
	}

	/**
	 * Appends an enum set to the generator.
	 */
	private static void appendEnumSet(Element element, JsonGenerator generator) throws IOException {
		// create an array with all enum values as strings
		List<String> enumValues = new ArrayList<>();
		List<Element> enumValueElements = XMLUtils.elementNodes(element
				.getChildNodes());
		// Two encodings are accepted: comma-joined text when there are no child elements,
		// otherwise one element per value. Empty text gives an empty array, not one empty string.
		if (enumValueElements.isEmpty()) {
			if (!element.getTextContent().isEmpty()) {
				// For example "TOOL1,TOOL2" becomes ["TOOL1","TOOL2"]; spaces around commas are
				// kept as written.
				enumValues.addAll(Arrays.asList(element.getTextContent().split(",")));
			}
		} else {
			enumValues.addAll(CollectionUtils.map(enumValueElements, Node::getTextContent));
		}

		// append array of enum values to the generator.
		generator.writeStartArray();
		for (String enumValue : enumValues) {
			generator.writeString(enumValue);
		}
		generator.writeEndArray();
	}

	/**
	 * Appends object to the generator.
	 */
	private static void appendObject(Element element, JsonGenerator generator)
			throws MigrationException, IOException {
		generator.writeStartObject();
		for (Element node : XMLUtils.elementNodes(element.getChildNodes())) {
			appendObjectAttribute(node, generator);
		}
		generator.writeEndObject();
	}

	/**
	 * Appends object attribute (<tt>"name" : value,</tt>) to the generator.
	 */
	private static void appendObjectAttribute(Element node, JsonGenerator generator)
			throws MigrationException, IOException {
		// The CDATA content is inserted unparsed, so it must already be valid JSON; it is written
		// under the field name "descriptor".
		if ("descriptorJSON".equals(node.getLocalName())) {
			// only special handling here as descriptorJSON contains raw JSON
			generator.writeFieldName("descriptor");
			// Only the first child is checked, so whitespace before the CDATA makes this fail.
			Node first = node.getChildNodes().item(0);
			if (first.getNodeType() != Node.CDATA_SECTION_NODE) {
				throw new MigrationException("Expected CDATA node at this place!");
			}
			generator.writeRawValue(((CDATASection) first).getData());
			return;
		}

		generator.writeFieldName(node.getLocalName());
		if ("options".equals(node.getLocalName())) {
			// map entries without type information
			generator.writeStartObject();
			appendMapContents(node, generator);
			generator.writeEndObject();
		}  else if (ARRAY_ELEMENTS.contains(node.getLocalName())
				&& XMLUtils.elementNodes(node.getChildNodes()).isEmpty()) {
			generator.writeStartArray();
			generator.writeEndArray();
		} else if (ENUMSET_ELEMENTS.contains(node.getLocalName())) {
			appendEnumSet(node, generator);
		} else if (node.getChildNodes().getLength() == 0 && mayBeEmptyStringElement(node)) {
			generator.writeString("");
		} else if (node.getChildNodes().getLength() == 1 && node.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {
			generator.writeString(node.getTextContent());
		} else if (!XMLUtils.elementNodes(node.getChildNodes()).isEmpty()) {
			appendObjectOrArray(node, generator);
		} else {
			throw new MigrationException("Don't know how to migrate " + node.getLocalName());
		}
	}

	/**
	 * Not every attribute may be empty: This method is a white list of which attributes
	 * may be empty. If they are empty though, they are represented as a String attribute value
	 * in the JSON object.
	 */
	private static boolean mayBeEmptyStringElement(Element node) {
		return "string".equals(node.getLocalName()) || "description".equals(node.getLocalName())
			|| "comment".equals(node.getLocalName());
	}

	/**
	 * Appends map to the generator.
	 */
	private static void appendMapContents(Element element,
			JsonGenerator generator) throws MigrationException, DOMException, IOException {
		// map entries are always tag/value pairs, but without type information
		for (Element entryElement : XMLUtils.elementNodes(element
				.getChildNodes())) {
			List<Element> entryNodes = XMLUtils
					.elementNodes(entryElement.getChildNodes());
			if (entryNodes.size() != 2) {
				throw new MigrationException(
						"Expected two child nodes for map entry but got "
								+ entryNodes.size());
			}
			// Entries keyed "@class" carry type information and entries whose value element is
			// named "null" have no value; both are left out. Both entries use text content, so
			// nested values are flattened into one string.
			if (!"@class".equals(entryNodes.get(0).getTextContent())
				&& !"null".equals(entryNodes.get(1).getLocalName())) {
				generator.writeStringField(entryNodes.get(0).getTextContent(), entryNodes.get(1).getTextContent());
			}
		}
	}
}
