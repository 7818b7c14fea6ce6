package com.melnevo.core.utils;

import java.io.IOException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.xml.XmlMapper;

/** Reads and writes objects as XML (Jackson XML binding). */
public final class XmlSerializationUtils {

	/** The mapper; unknown elements are ignored. */
	private static final XmlMapper MAPPER = XmlMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	/** The mapper for generic trees (Jackson 2, as the tree consumers use it). */
	private static final com.fasterxml.jackson.dataformat.xml.XmlMapper TREE_MAPPER = new com.fasterxml.jackson.dataformat.xml.XmlMapper();

	private XmlSerializationUtils() {
		// static only
	}

	/** Returns the object as XML. */
	public static String serializeToXML(Object object) {
		return MAPPER.writeValueAsString(object);
	}

	/** Reads the XML into the given class. */
	public static <T> T deserializeFromXML(String xml, Class<T> type) throws IOException {
		try {
			return MAPPER.readValue(xml, type);
		} catch (JacksonException e) {
			throw new IOException("Cannot read the XML: " + e.getOriginalMessage(), e);
		}
	}

	/** Reads the XML as tree of JSON nodes (elements become objects, repeated elements arrays). */
	public static com.fasterxml.jackson.databind.JsonNode parseXmlToJsonNode(String xml) throws IOException {
		return TREE_MAPPER.readTree(xml);
	}
}
