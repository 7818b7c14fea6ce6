package com.melnevo.index.findings.semgrep;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

import com.melnevo.index.configuration.tools.SemgrepConfiguration;

/**
 * Locates the files of the Semgrep rules Melnevo ships (vendored from GitLab's SAST rules). A rule id is the path of
 * its file with "_" instead of "/" and without the ".yml" extension, e.g. "java_xss_rule-XSS" is the rule in
 * {@code java/xss/rule-XSS.yml} and "rules_lgpl_java_..." one in {@code rules/lgpl/java/...}. The rules directory is
 * given by the JVM property {@value #RULES_DIRECTORY_PROPERTY} or is the resource directory {@value #RULES_RESOURCE}.
 */
public final class SemgrepRuleFileLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** JVM property naming the directory of the rules. */
	public static final String RULES_DIRECTORY_PROPERTY = "com.melnevo.semgrep.rules-directory";

	/** The resource directory (relative to the Semgrep configuration) holding the rules. */
	public static final String RULES_RESOURCE = "semgrep/rules";

	/** The repository of the rules. */
	private static final String GITLAB_RULES_URL = "https://gitlab.com/gitlab-org/security-products/sast-rules/-/blob/main/";

	private static final String RULE_FILE_EXTENSION = ".yml";

	private SemgrepRuleFileLoader() {
	}

	/** Returns the directory of the rules, if it exists. */
	public static Optional<Path> getRulesDirectory() {
		String configured = System.getProperty(RULES_DIRECTORY_PROPERTY);
		if (configured != null) {
			Path directory = Path.of(configured);
			return Files.isDirectory(directory) ? Optional.of(directory) : Optional.empty();
		}
		URL resource = SemgrepConfiguration.class.getResource(RULES_RESOURCE);
		if (resource == null || !"file".equals(resource.getProtocol())) {
			return Optional.empty();
		}
		try {
			return Optional.of(Path.of(resource.toURI()));
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
	}

	/** Returns the file of the rule, if it exists. */
	public static Optional<Path> getRuleFilePath(String ruleId) {
		Optional<Path> rulesDirectory = getRulesDirectory();
		if (rulesDirectory.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(resolve(rulesDirectory.get(), ruleId));
	}

	/** Returns the relative path of the file of the rule (with "/" separators), if it exists. */
	public static Optional<String> getRelativeRuleFilePath(String ruleId) {
		Optional<Path> rulesDirectory = getRulesDirectory();
		if (rulesDirectory.isEmpty()) {
			return Optional.empty();
		}
		Path file = resolve(rulesDirectory.get(), ruleId);
		if (file == null) {
			return Optional.empty();
		}
		return Optional.of(rulesDirectory.get().relativize(file).toString().replace('\\', '/'));
	}

	/** Returns the link to the rule in GitLab's rule repository, if the rule's file is known. */
	public static Optional<URL> buildGitlabUrlForRuleId(String ruleId) {
		Optional<String> relativePath = getRelativeRuleFilePath(ruleId);
		if (relativePath.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.of(new URI(GITLAB_RULES_URL + relativePath.get()).toURL());
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			LOGGER.debug("Could not build the GitLab URL of rule {}", ruleId, e);
			return Optional.empty();
		}
	}

	/**
	 * Resolves the remaining part of a rule id below the directory: either it names a rule file in it, or it starts
	 * with the name of a subdirectory followed by "_".
	 */
	private static @Nullable Path resolve(Path directory, String remainingId) {
		Path file = directory.resolve(remainingId + RULE_FILE_EXTENSION);
		if (Files.isRegularFile(file)) {
			return file;
		}
		List<Path> subdirectories = new ArrayList<>();
		try (DirectoryStream<Path> children = Files.newDirectoryStream(directory, Files::isDirectory)) {
			children.forEach(subdirectories::add);
		} catch (IOException e) {
			return null;
		}
		for (Path subdirectory : subdirectories) {
			String prefix = subdirectory.getFileName().toString() + "_";
			if (remainingId.startsWith(prefix)) {
				Path resolved = resolve(subdirectory, remainingId.substring(prefix.length()));
				if (resolved != null) {
					return resolved;
				}
			}
		}
		return null;
	}
}
