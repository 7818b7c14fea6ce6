package com.melnevo.core.migration;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Helpers for migrations of XML configurations. */
public final class MigrationUtils {

	/** The name of the elements naming a language of a configuration. */
	private static final String LANGUAGE_ELEMENT = "language";

	private MigrationUtils() {
		// static utility
	}

	/** Returns the languages named in the configuration (the texts of its {@code language} elements). */
	public static Set<String> getLanguages(Document document) {
		Set<String> languages = new LinkedHashSet<>();
		NodeList elements = document.getElementsByTagName(LANGUAGE_ELEMENT);
		for (int i = 0; i < elements.getLength(); i++) {
			String language = elements.item(i).getTextContent();
			if (language != null && !language.isBlank()) {
				languages.add(language.trim());
			}
		}
		return languages;
	}
}
