package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;
import com.melnevo.index.utils.EMimeType;
import com.melnevo.service.framework.util.ResponseUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * The versioned form in which configuration files (analysis profiles, dashboards, project configurations, ...) are
 * stored and exported: the payload together with the version of its file format and its type. Reading a container
 * migrates the payload from its version to the current one (see {@link IJsonFileVersion}).
 * <p>
 * JSON form: {@code {"version": "<version constant>", "type": "<payload class>", "payload": {...}}}. Older exports
 * are XML with the root element named like this class and the children {@code version} and {@code payload}.
 */
public class MelnevoVersionContainer {

	/** The property with the version. */
	private static final String VERSION_PROPERTY = "version";

	/** The property with the type of the payload. */
	private static final String TYPE_PROPERTY = "type";

	/** The property with the payload. */
	private static final String PAYLOAD_PROPERTY = "payload";

	/** The root element of the XML form. */
	private static final String XML_ROOT_ELEMENT = MelnevoVersionContainer.class.getName();

	/** The name of the version constant of the payload's file format. */
	@JsonProperty(VERSION_PROPERTY)
	public String version = "";

	/** The class name of the payload. */
	@JsonProperty(TYPE_PROPERTY)
	public String type = "";

	/** The payload. */
	@JsonProperty(PAYLOAD_PROPERTY)
	public @Nullable Object payload;

	/** Returns the versioned JSON of the payload. */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> String toJson(T payload, V version)
			throws JsonSerializationException {
		String payloadJson;
		try {
			payloadJson = JsonUtils.serializeToJSON(payload);
		} catch (JsonUtils.JsonSerializationRuntimeException e) {
			throw new JsonSerializationException(e.getMessage(), e);
		}
		return "{\"" + VERSION_PROPERTY + "\":" + quote(version.name()) + ",\"" + TYPE_PROPERTY + "\":"
				+ quote(payload.getClass().getName()) + ",\"" + PAYLOAD_PROPERTY + "\":" + payloadJson + "}";
	}

	/** Returns the versioned JSON of the payload as file download of the given name. */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> Response toFileDownload(T payload, V version,
			String fileName) {
		return ResponseUtils.toFileDownload(payload, version, fileName);
	}

	/** Returns the versioned JSON of the payload as HTTP result with the given headers. */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> HttpResult toHttpResult(T payload, V version,
			Map<String, String> headers) {
		try {
			return new HttpResult(EMimeType.JSON, toJson(payload, version),
					headers);
		} catch (JsonSerializationException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Reads the payload of the versioned JSON (or XML) without migration context, migrating it to the current
	 * version.
	 */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> T fromJson(String json, Class<T> type,
			V currentVersion, String readableName) throws MigrationException {
		return readPayload(json, null, type, currentVersion, readableName);
	}

	/** Reads the payload of the versioned JSON (or XML), migrating it with the context to the current version. */
	public static <T, C, V extends Enum<V> & IJsonFileVersion<C>> T fromJson(String json, @Nullable C context,
			Class<T> type, V currentVersion, String readableName) throws MigrationException {
		return readPayload(json, context, type, currentVersion, readableName);
	}

	/** Reads the payload of a container in XML form, migrating it to the current version. */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> T fromXml(String xml, Class<T> type,
			V currentVersion, String readableName) throws MigrationException {
		return readPayload(xml, null, type, currentVersion, readableName);
	}

	/** Returns the version of the versioned JSON (or XML), if it has a known one. */
	public static <V extends Enum<V> & IJsonFileVersion<?>> Optional<V> extractVersion(String json,
			Class<V> versionClass) {
		try {
			return extractVersionName(json).flatMap(name -> findVersion(versionClass, name));
		} catch (MigrationException e) {
			return Optional.empty();
		}
	}

	/** Returns the type (payload class name) of the versioned JSON, if it has one. */
	public static Optional<String> extractType(String json) {
		try {
			JsonNode type = parseContainer(json).get(TYPE_PROPERTY);
			if (type == null || !type.isString()) {
				return Optional.empty();
			}
			return Optional.of(type.asString());
		} catch (MigrationException e) {
			return Optional.empty();
		}
	}

	/** Returns the message for content without (valid) version; the content should be appended. */
	public static String createInvalidVersionErrorMessage(String readableName) {
		return "The " + readableName
				+ " has no valid version. It may have been created by a newer version of Melnevo or may be damaged: ";
	}

	/**
	 * Returns the container in XML form. The property of the payload that holds embedded JSON (e.g. the descriptor of a
	 * dashboard) is written as CDATA into the element of the given name; its JSON property is that name without the
	 * suffix "JSON".
	 */
	public static <T, V extends Enum<V> & IJsonFileVersion<?>> String toXml(T payload, V version,
			String embeddedJsonElementName) {
		try {
			JsonNode payloadNode = JsonUtils.getJsonMapper().readTree(JsonUtils.serializeToJSON(payload));
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(XML_ROOT_ELEMENT);
			document.appendChild(root);
			appendTextElement(document, root, VERSION_PROPERTY, version.name());
			appendTextElement(document, root, TYPE_PROPERTY, payload.getClass().getName());
			Element payloadElement = document.createElement(PAYLOAD_PROPERTY);
			root.appendChild(payloadElement);
			String embeddedJsonProperty = StringUtils.stripSuffix(embeddedJsonElementName, "JSON");
			for (Map.Entry<String, JsonNode> property : payloadNode.properties()) {
				if (property.getKey().equals(embeddedJsonProperty)) {
					Element element = document.createElement(embeddedJsonElementName);
					element.appendChild(document.createCDATASection(property.getValue().toString()));
					payloadElement.appendChild(element);
				} else if (!property.getValue().isNull()) {
					appendNode(document, payloadElement, property.getKey(), property.getValue());
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (ParserConfigurationException | TransformerException | JacksonException
				| JsonUtils.JsonSerializationRuntimeException e) {
			throw new IllegalStateException("Cannot write the " + payload.getClass().getSimpleName() + " as XML", e);
		}
	}

	/** Appends the JSON node as element (objects and arrays as child elements, values as text). */
	private static void appendNode(Document document, Element parent, String name, JsonNode node) {
		Element element = document.createElement(name);
		parent.appendChild(element);
		if (node.isObject()) {
			for (Map.Entry<String, JsonNode> property : node.properties()) {
				if (!property.getValue().isNull()) {
					appendNode(document, element, property.getKey(), property.getValue());
				}
			}
		} else if (node.isArray()) {
			for (JsonNode item : node) {
				appendNode(document, element, item.isObject() ? "entry" : "string", item);
			}
		} else {
			element.setTextContent(node.asString());
		}
	}

	/** Appends an element with text. */
	private static void appendTextElement(Document document, Element parent, String name, String text) {
		Element element = document.createElement(name);
		element.setTextContent(text);
		parent.appendChild(element);
	}

	/** Reads and migrates the payload. */
	private static <T, C, V extends Enum<V> & IJsonFileVersion<?>> T readPayload(String content,
			@Nullable C context, Class<T> type, V currentVersion, String readableName) throws MigrationException {
		Class<V> versionClass = currentVersion.getDeclaringClass();
		String versionName = extractVersionName(content).orElseThrow(
				() -> new MigrationException(createInvalidVersionErrorMessage(readableName) + abbreviate(content)));
		V version = findVersion(versionClass, versionName).orElseThrow(() -> new MigrationException(
				createInvalidVersionErrorMessage(readableName) + "unknown version " + versionName));
		if (version.ordinal() > currentVersion.ordinal()) {
			throw new MigrationException("The " + readableName + " has version " + versionName
					+ ", which is newer than the version " + currentVersion.name() + " this instance can read.");
		}
		String payload = extractPayload(content);
		V[] versions = versionClass.getEnumConstants();
		for (int i = version.ordinal() + 1; i <= currentVersion.ordinal(); i++) {
			payload = migrate(versions[i], payload, context);
		}
		try {
			return JsonUtils.deserializeFromJson(payload, type);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Cannot read the " + readableName + ": " + e.getMessage(), e);
		}
	}

	/** Migrates the payload into the given version. */
	@SuppressWarnings("unchecked")
	private static <C> String migrate(IJsonFileVersion<?> version, String payload, @Nullable C context)
			throws MigrationException {
		IJsonMigrator migrator = ((IJsonFileVersion<C>) version).getMigrator(payload, context);
		return migrator.migrate(payload);
	}

	/** Returns the version constant of the given name. */
	private static <V extends Enum<V>> Optional<V> findVersion(Class<V> versionClass, String name) {
		return Arrays.stream(versionClass.getEnumConstants()).filter(version -> version.name().equals(name))
				.findFirst();
	}

	/** Returns the name of the version of the container. */
	private static Optional<String> extractVersionName(String content) throws MigrationException {
		if (isXml(content)) {
			Element versionElement = XMLUtils.getNamedChild(parseXml(content).getDocumentElement(),
					VERSION_PROPERTY);
			if (versionElement == null) {
				return Optional.empty();
			}
			return Optional.of(versionElement.getTextContent().strip());
		}
		JsonNode version = parseContainer(content).get(VERSION_PROPERTY);
		if (version == null || !version.isString()) {
			return Optional.empty();
		}
		return Optional.of(version.asString());
	}

	/** Returns the JSON of the payload of the container. */
	private static String extractPayload(String content) throws MigrationException {
		if (isXml(content)) {
			return XmlToJsonMigrator.migrate(content);
		}
		JsonNode payload = parseContainer(content).get(PAYLOAD_PROPERTY);
		if (payload == null || payload.isNull()) {
			throw new MigrationException("The versioned content has no payload.");
		}
		return payload.toString();
	}

	/** Parses the JSON container. */
	private static JsonNode parseContainer(String json) throws MigrationException {
		try {
			JsonNode node = JsonUtils.getJsonMapper().readTree(json);
			if (node == null || !node.isObject()) {
				throw new MigrationException("The versioned content is no JSON object.");
			}
			return node;
		} catch (JacksonException e) {
			throw new MigrationException("The versioned content is no valid JSON: " + e.getMessage(), e);
		}
	}

	/** Parses the XML container. */
	private static Document parseXml(String xml) throws MigrationException {
		try {
			return XMLUtils.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			throw new MigrationException("The versioned content is no valid XML: " + e.getMessage(), e);
		}
	}

	/** Whether the content is the XML form. */
	private static boolean isXml(String content) {
		return content.stripLeading().startsWith("<");
	}

	/** Returns the string as JSON string literal. */
	private static String quote(String value) {
		return JsonUtils.getJsonMapper().writeValueAsString(value);
	}

	/** Returns the start of the content for messages. */
	private static String abbreviate(String content) {
		int maxLength = 200;
		if (content.length() <= maxLength) {
			return content;
		}
		return content.substring(0, maxLength) + "...";
	}
}
