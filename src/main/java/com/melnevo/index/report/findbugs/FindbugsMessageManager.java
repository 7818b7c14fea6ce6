package com.melnevo.index.report.findbugs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the descriptions of the FindBugs/SpotBugs bug patterns: for each bug pattern type (e.g.
 * {@code OS_OPEN_STREAM}) its short description (which names the rule of imported findings) and its detailed
 * description.
 * <p>
 * The descriptions are read from the {@code messages.xml} files on the class path, as shipped by SpotBugs
 * ({@code com.github.spotbugs:spotbugs}) and its plugins: {@code MessageCollection} elements with {@code BugPattern}
 * children ({@code type} attribute, {@code ShortDescription} and {@code Details} elements). Without such a file, no
 * descriptions are known.
 */
public final class FindbugsMessageManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the message files on the class path. */
	private static final String MESSAGES_RESOURCE = "messages.xml";

	private static final String BUG_PATTERN_ELEMENT = "BugPattern";

	private static final String TYPE_ATTRIBUTE = "type";

	private static final String SHORT_DESCRIPTION_ELEMENT = "ShortDescription";

	private static final String DETAILS_ELEMENT = "Details";

	private static @Nullable FindbugsMessageManager instance;

	/** The bug pattern type by short description. */
	private final Map<String, String> typeByShortDescription = new HashMap<>();

	/** The detailed description by bug pattern type. */
	private final Map<String, String> detailsByType = new HashMap<>();

	private FindbugsMessageManager() throws SolmeRioException {
		ClassLoader classLoader = FindbugsMessageManager.class.getClassLoader();
		try {
			Enumeration<URL> resources = classLoader.getResources(MESSAGES_RESOURCE);
			while (resources.hasMoreElements()) {
				readMessages(resources.nextElement());
			}
		} catch (IOException e) {
			throw new SolmeRioException("Could not read the FindBugs messages: " + e.getMessage(), e);
		}
		if (detailsByType.isEmpty()) {
			LOGGER.warn("No FindBugs/SpotBugs messages ({}) found on the class path; "
					+ "FindBugs rules have no descriptions", MESSAGES_RESOURCE);
		}
	}

	/** Returns the instance, reading the messages on first use. */
	public static synchronized FindbugsMessageManager getInstance() throws SolmeRioException {
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	private void readMessages(URL resource) throws SolmeRioException {
		Document document;
		try (InputStream stream = resource.openStream()) {
			document = XMLUtils.parse(new InputSource(stream));
		} catch (IOException | SAXException e) {
			throw new SolmeRioException("Could not parse the FindBugs messages " + resource + ": " + e.getMessage(),
					e);
		}
		List<Element> bugPatterns = XMLUtils.elementNodes(document.getElementsByTagName(BUG_PATTERN_ELEMENT));
		for (Element bugPattern : bugPatterns) {
			String type = bugPattern.getAttribute(TYPE_ATTRIBUTE).trim();
			if (type.isEmpty()) {
				continue;
			}
			Element shortDescription = XMLUtils.getNamedChild(bugPattern, SHORT_DESCRIPTION_ELEMENT);
			if (shortDescription != null) {
				typeByShortDescription.putIfAbsent(normalize(shortDescription.getTextContent()), type);
			}
			Element details = XMLUtils.getNamedChild(bugPattern, DETAILS_ELEMENT);
			if (details != null) {
				detailsByType.putIfAbsent(type, details.getTextContent().trim());
			}
		}
	}

	/** Collapses whitespace, as the XML files wrap long descriptions. */
	private static String normalize(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Returns the bug pattern type whose short description is given. A text that is no known short description is
	 * returned unchanged, as it may already be a type.
	 */
	public String getTypeForShortDescription(String shortDescription) {
		return typeByShortDescription.getOrDefault(normalize(shortDescription), shortDescription);
	}

	/** Returns the detailed description (HTML) of the bug pattern type, or an empty string if it is not known. */
	public String getDetailedDescription(String type) {
		return detailsByType.getOrDefault(type, "");
	}
}
