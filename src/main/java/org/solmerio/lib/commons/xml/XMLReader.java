package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML files whose elements and attributes are named by enums. After
 * {@link #parseFile()}, the root element is the current element; {@link #processChildElements(IXMLElementProcessor)}
 * makes each matching child the current element while its processor runs.
 *
 * @param <E>
 *            the enum of the element names.
 * @param <A>
 *            the enum of the attribute names.
 * @param <X>
 *            the exception the element processors may throw.
 */
public abstract class XMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The file to read. */
	private final File file;

	/** Maps enum constants to XML names. */
	private final LowercaseResolver<A> resolver;

	/** The schema to validate against, if any. */
	private @Nullable URL schema;

	/** The element the attribute accessors read from. */
	private @Nullable Element currentElement;

	/** Constructor. */
	protected XMLReader(File file, LowercaseResolver<A> resolver) throws IOException {
		if (!file.isFile() || !file.canRead()) {
			throw new IOException("Cannot read XML file " + file);
		}
		this.file = file;
		this.resolver = resolver;
	}

	/** Sets the XML schema the file is validated against while parsing (null for no validation). */
	protected void setSchema(@Nullable URL schema) {
		this.schema = schema;
	}

	/** Parses (and validates) the file and makes its root element the current element. */
	protected void parseFile() throws SAXException, IOException {
		Document document;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			InputSource source = new InputSource(in);
			source.setSystemId(file.toURI().toString());
			document = XMLUtils.parse(source);
		}
		if (schema != null) {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.newSchema(schema).newValidator().validate(new DOMSource(document));
		}
		currentElement = document.getDocumentElement();
	}

	/** Returns the value of the attribute of the current element, or null if it is not set. */
	protected @Nullable String getStringAttribute(A attribute) {
		Element element = getCurrentElement();
		String name = resolver.resolveAttributeName(attribute);
		if (!element.hasAttribute(name)) {
			return null;
		}
		return element.getAttribute(name);
	}

	/**
	 * Returns the enum constant named (ignoring case) by the attribute of the current element, or the default value if
	 * the attribute is not set or names no constant.
	 */
	protected <T extends Enum<T>> @Nullable T getEnumAttributeIgnoreCase(A attribute, Class<T> enumClass,
			@Nullable T defaultValue) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return defaultValue;
		}
		T result = EnumUtils.valueOfIgnoreCase(enumClass, value);
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	/** Lets the processor process each child element of the current element that has its target element name. */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		Element parent = getCurrentElement();
		String name = resolver.resolveElementName(processor.getTargetElement());
		try {
			for (Element child : XMLUtils.getNamedChildren(parent, name)) {
				currentElement = child;
				processor.process();
			}
		} finally {
			currentElement = parent;
		}
	}

	private Element getCurrentElement() {
		if (currentElement == null) {
			throw new IllegalStateException("The file " + file + " has not been parsed yet");
		}
		return currentElement;
	}
}
