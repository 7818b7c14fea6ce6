package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a Simulink data dictionary (.sldd). The file is a ZIP package of XML parts (or a plain XML file). Every XML
 * element that carries a class (e.g. {@code Class="Simulink.Bus"}) and a name is read as an entry; its child values
 * are its properties. Bus elements are the entries of class "Simulink.BusElement" nested in a bus. Elements named
 * "DataSource" or "Reference" that name an .sldd file are the referenced dictionaries.
 */
public class SimulinkDataDictionaryParser implements Closeable {

	/** The class of bus elements. */
	private static final String BUS_ELEMENT_TYPE = "Simulink.BusElement";

	/** The stream to read from. */
	private final InputStream inputStream;

	/** The path of the dictionary file. */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkDataDictionaryParser(InputStream inputStream, String uniformPath) {
		this.inputStream = inputStream;
		this.uniformPath = uniformPath;
	}

	/** Parses the dictionary. */
	public SimulinkDataDictionary parse() throws IOException, SimulinkModelBuildingException {
		byte[] content = inputStream.readAllBytes();
		List<ISimulinkDataDictionaryEntry> entries = new ArrayList<>();
		List<String> references = new ArrayList<>();
		if (SimulinkModelBuilder.isZip(content)) {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (entry.getName().endsWith(".xml")) {
						readXml(zip.readAllBytes(), entries, references);
					}
				}
			}
		} else {
			readXml(content, entries, references);
		}
		return new SimulinkDataDictionary(uniformPath, entries, references);
	}

	private void readXml(byte[] xml, List<ISimulinkDataDictionaryEntry> entries, List<String> references)
			throws IOException, SimulinkModelBuildingException {
		Document document;
		try {
			document = XMLUtils.parse(new InputSource(new ByteArrayInputStream(xml)));
		} catch (SAXException e) {
			throw new SimulinkModelBuildingException("Invalid XML in data dictionary " + uniformPath, e);
		}
		collect(document.getDocumentElement(), entries, references);
	}

	private static void collect(Element element, List<ISimulinkDataDictionaryEntry> entries,
			List<String> references) {
		String type = getValue(element, "Class");
		String name = getValue(element, "Name");
		if (type != null && name != null && type.contains(".") && !BUS_ELEMENT_TYPE.equals(type)) {
			entries.add(createEntry(element, name, type));
			return;
		}
		String tag = element.getTagName();
		if ("DataSource".equals(tag) || "Reference".equals(tag)) {
			String file = element.getTextContent().trim();
			if (file.endsWith(".sldd")) {
				references.add(file);
			}
		}
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			collect(child, entries, references);
		}
	}

	private static ISimulinkDataDictionaryEntry createEntry(Element element, String name, String type) {
		Map<String, String> properties = new LinkedHashMap<>();
		List<SimulinkBusElement> busElements = new ArrayList<>();
		collectProperties(element, properties, busElements);
		if (SimulinkBus.ENTRY_TYPE.equals(type)) {
			return new SimulinkBus(name, properties, busElements);
		}
		return new SimulinkDataDictionary.Entry(name, type, properties);
	}

	/** Collects the leaf values below the element as properties and the nested bus elements. */
	private static void collectProperties(Element element, Map<String, String> properties,
			List<SimulinkBusElement> busElements) {
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if (BUS_ELEMENT_TYPE.equals(getValue(child, "Class"))) {
				Map<String, String> elementProperties = new LinkedHashMap<>();
				collectProperties(child, elementProperties, new ArrayList<>());
				String elementName = getValue(child, "Name");
				if (elementName != null) {
					busElements.add(new SimulinkBusElement(elementName, elementProperties));
				}
			} else if (XMLUtils.elementNodes(child.getChildNodes()).isEmpty()) {
				String key = child.hasAttribute("Name") && "P".equals(child.getTagName()) ? child.getAttribute("Name")
						: child.getTagName();
				properties.put(key, child.getTextContent().trim());
			} else {
				collectProperties(child, properties, busElements);
			}
		}
	}

	/** Returns the value given as attribute, as {@code <P Name="key">} child or as child element. */
	private static @Nullable String getValue(Element element, String key) {
		for (String attribute : new String[] { key, key.toLowerCase() }) {
			if (element.hasAttribute(attribute)) {
				return element.getAttribute(attribute);
			}
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element child && XMLUtils.elementNodes(child.getChildNodes()).isEmpty()
					&& (child.getTagName().equals(key) || ("P".equals(child.getTagName())
							&& key.equals(child.getAttribute("Name"))))) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
