package eu.galriro.check.framework.core.registry;

import java.util.EnumSet;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A coding guideline (e.g. MISRA) whose rules checks are mapped to, as read from its metadata file.
 *
 * @param readableName
 *            the name shown to users.
 * @param supportedLanguages
 *            the languages the guideline applies to.
 * @param author
 *            the author or organization.
 * @param releaseDate
 *            the release date as given in the metadata.
 * @param description
 *            the description.
 * @param infoUrl
 *            a URL with further information.
 */
public record Guideline(String readableName, EnumSet<ELanguage> supportedLanguages, String author,
		String releaseDate, String description, String infoUrl) {
}
