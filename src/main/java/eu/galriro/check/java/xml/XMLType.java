/*
 * Maps simple Java XML API type names, such as "SAXParserFactory", to the set of XMLFeatures each
 * type offers. Callers look a constant up by its plain type name with getXMLType and then query
 * its capabilities with hasFeature or hasFeatures. For example, DOM_VALIDATE_CONTEXT is the only
 * constant listing SIGNATURE_VALIDATION.
 */
package eu.galriro.check.java.xml;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Enum that contains all the different xml usages that we search for */
enum XMLType {

	/** DocumentBuilderFactory features, properties and methods */
	DOCUMENT_BUILDER_FACTORY("DocumentBuilderFactory", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE,
			XMLFeatures.X_INCLUDE_AWARE, XMLFeatures.SET_VALIDATING, XMLFeatures.SET_ATTRIBUTE),

	/** SAXParserFactory features, properties and methods */
	SAX_PARSER_FACTORY("SAXParserFactory", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE, XMLFeatures.X_INCLUDE_AWARE,
			XMLFeatures.SET_VALIDATING),

	/** TransformerFactory features, properties and methods */
	TRANSFORMER_FACTORY("TransformerFactory", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE, XMLFeatures.SET_PROPERTY,
			XMLFeatures.SET_ATTRIBUTE),

	SCHEMA_FACTORY("SchemaFactory", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE, XMLFeatures.SET_PROPERTY),

	XML_READER("XMLReader", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE),

	SAX_BUILDER("SAXBuilder", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE, XMLFeatures.SET_VALIDATING,
			XMLFeatures.CUSTOM_ENTITY_RESOLVER),

	SAX_READER("SAXReader", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE, XMLFeatures.CUSTOM_ENTITY_RESOLVER),

	SAX_PARSER("SAXParser", XMLFeatures.PARSING, XMLFeatures.SET_PROPERTY),

	XML_INPUT_FACTORY("XMLInputFactory", XMLFeatures.PARSING, XMLFeatures.SET_FEATURE,
			XMLFeatures.CUSTOM_ENTITY_RESOLVER, XMLFeatures.SET_PROPERTY),

	VALIDATOR("Validator", XMLFeatures.PARSING, XMLFeatures.SET_PROPERTY),

	DOCUMENT_BUILDER("DocumentBuilder", XMLFeatures.PARSING, XMLFeatures.CUSTOM_ENTITY_RESOLVER),

	DOM_VALIDATE_CONTEXT("DOMValidateContext", XMLFeatures.SIGNATURE_VALIDATION, XMLFeatures.SET_FEATURE);

	private final String typename;
	/**
	 * Each constant gets its own set, which starts empty and is filled once in the constructor.
	 */
	private final EnumSet<XMLFeatures> supportedFeatures = EnumSet.noneOf(XMLFeatures.class);

	private XMLType(String typename, XMLFeatures... features) {
		this.typename = typename;
		// List.of throws on a null feature argument, and a repeated feature collapses into one set
		// entry.
		this.supportedFeatures.addAll(List.of(features));
	}

	public String getTypename() {
		return typename;
	}

	/** Returns the {@link XMLType} that has the supplied {@link XMLType#getTypename() type name}. */
	public static @Nullable XMLType getXMLType(String typename) {
		// The scan runs in declaration order with an exact, case-sensitive comparison, so
		// "saxparser" finds nothing.
		for (XMLType type : XMLType.values()) {
			if (type.getTypename().equals(typename)) {
				return type;
			}
		}
		// An unknown name such as "Transformer" yields null, so callers must handle it.
		return null;
	}

	public boolean hasFeature(XMLFeatures feature) {
		return supportedFeatures.contains(feature);
	}

	public boolean hasFeatures(XMLFeatures... features) {
		// Set.of rejects repeated arguments, so hasFeatures(PARSING, PARSING) throws
		// IllegalArgumentException, while hasFeatures() with no arguments returns true.
		return supportedFeatures.containsAll(Set.of(features));
	}
}
