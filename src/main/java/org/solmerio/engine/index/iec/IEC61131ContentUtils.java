package org.solmerio.engine.index.iec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utilities for IEC 61131-3 content. The vendor exports of Structured Text handled here are read as XML in the
 * manner of the PLCopen XML exchange format: the Structured Text bodies are the contents of the {@code ST} elements
 * (in any namespace), or, in exports without such elements, of the CDATA sections. The tree holds no sample or
 * description of the vendors' export formats; this is the plainest reading of the extractors' use (a file in a
 * vendor format is turned into Structured Text).
 */
public final class IEC61131ContentUtils {

	/** The number of leading characters of a file searched for the vendor marker. */
	private static final int HEADER_LENGTH = 2048;

	/** The local name of the elements holding Structured Text. */
	private static final String STRUCTURED_TEXT_ELEMENT = "ST";

	private IEC61131ContentUtils() {
		// utility class
	}

	/**
	 * Returns whether the content is an XML export (read as IEC 61131-3 or XML by its file name) whose beginning
	 * matches the vendor marker.
	 */
	/* package */ static boolean isVendorXmlExport(ELanguage language, byte[] content, Pattern vendorMarker) {
		if (language != ELanguage.IEC61131 && language != ELanguage.XML) {
			return false;
		}
		String header = new String(content, 0, Math.min(content.length, HEADER_LENGTH), StandardCharsets.UTF_8)
				.replace("\uFEFF", "").strip();
		return header.startsWith("<") && vendorMarker.matcher(header).find();
	}

	/** Returns the IEC 61131-3 element holding the Structured Text of the XML export. */
	/* package */ static BasicTokenElementInfo extractStructuredText(String uniformPath, byte[] content)
			throws SolmeRioException {
		Document document;
		try {
			document = XMLUtils.parse(new InputSource(new ByteArrayInputStream(content)));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not read Structured Text export " + uniformPath + ": " + e.getMessage(),
					e);
		}
		List<String> bodies = new ArrayList<>();
		NodeList structuredTextElements = document.getElementsByTagNameNS("*", STRUCTURED_TEXT_ELEMENT);
		for (int i = 0; i < structuredTextElements.getLength(); i++) {
			bodies.add(structuredTextElements.item(i).getTextContent().strip());
		}
		if (bodies.isEmpty()) {
			collectCdataSections(document, bodies);
		}
		return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, String.join("\n\n", bodies),
				Collections.emptyList(), Collections.emptyList());
	}

	/** Adds the contents of the CDATA sections below the node, in document order. */
	private static void collectCdataSections(Node node, List<String> contents) {
		if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			contents.add(node.getNodeValue().strip());
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			collectCdataSections(child, contents);
		}
	}

	/**
	 * Returns the details of an IEC 61131-3 element after parsing, extended by IEC-specific details. The program
	 * defines no IEC-specific element detail (and nothing reads one), so the result holds the given details.
	 */
	public static List<TokenElementDetailBase> getAndExtendIecDetails(String uniformPath,
			List<TokenElementDetailBase> details, List<ShallowEntity> entities,
			BasicTokenElementIndex basicTokenElementIndex) {
		return new ArrayList<>(details);
	}
}
