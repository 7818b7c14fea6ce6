package com.melnevo.index.findings.abaplint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.index.findings.UpdaterUtils;

import tools.jackson.databind.JsonNode;

/**
 * Writes the descriptions of the ABAPLint rules, taken from the ABAPLint JSON schema (see
 * {@link ABAPLintUpdater#ABAP_LINT_SCHEMA_URL}), as {@code <check id>.md} files into the check descriptions directory.
 */
public final class ABAPLintRuleDescriptionGenerator {

	private static final Logger LOGGER = LogManager.getLogger();

	private ABAPLintRuleDescriptionGenerator() {
		// static utility
	}

	/**
	 * Writes the description of each of the checks into the directory. Existing descriptions are only replaced if
	 * {@code overwriteExisting} is set; checks the schema does not describe are skipped.
	 */
	public static void generateDescriptions(Collection<String> checkIds, Path directory, boolean overwriteExisting)
			throws IOException {
		JsonNode rules = UpdaterUtils.downloadJsonSchemaFromUrl(ABAPLintUpdater.ABAP_LINT_SCHEMA_URL, true)
				.get("definitions").get("IConfig").get("properties").get("rules").get("properties");
		FileSystemUtils.ensureDirectoryExists(directory);
		for (String checkId : checkIds) {
			Path file = directory.resolve(checkId + ".md");
			JsonNode rule = rules.get(checkId);
			if (rule == null || rule.get("description") == null) {
				LOGGER.warn("No description for ABAPLint rule {}", checkId);
				continue;
			}
			if (overwriteExisting || !Files.exists(file)) {
				FileSystemUtils.writeFileUTF8(file, toDescription(rule.get("description").asString()));
			}
		}
	}

	/** The schema gives the title in the first line and the description below it; a bare title is kept. */
	private static String toDescription(String schemaDescription) {
		int titleEnd = schemaDescription.indexOf('\n');
		if (titleEnd < 0 || schemaDescription.substring(titleEnd).isBlank()) {
			return schemaDescription.strip() + "\n";
		}
		return schemaDescription.substring(titleEnd + 1).strip() + "\n";
	}
}
