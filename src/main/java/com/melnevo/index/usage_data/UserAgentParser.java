package com.melnevo.index.usage_data;

import com.melnevo.core.utils.YamlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.core.type.TypeReference;

/**
 * Utility for parsing HTTP User-Agent strings into family and major version. Wraps the regex set of the ua-parser,
 * extended by custom rules.
 */
public final class UserAgentParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Path to a custom YAML file appended to the default rules of the ua-parser. */
	private static final String ADDITIONAL_RULES_FILE = "/ua_parser/custom_regexes.yaml";

	private static final TypeReference<Map<String, List<Map<String, String>>>> REGEX_CONFIG_TYPE = new TypeReference<>() {
	};

	/**
	 * Errors that have already been logged. Each problematic User-Agent string is only warned about once (per kind of
	 * error) during the lifetime of this class.
	 */
	private static final Set<String> ALREADY_ENCOUNTERED_ERRORS = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/** User-Agent parser with the combination of the default rules and additional custom rules. */
	private static final ua_parser.UserAgentParser DELEGATE;

	static {
		// Built once at class load; a missing or empty rules file makes this initializer throw, so
		// any later use of the class fails with NoClassDefFoundError instead of parsing with
		// partial rules.
		DELEGATE = ua_parser.UserAgentParser.fromList(loadParserConfig());
	}

	private static List<Map<String, String>> loadParserConfig() {
		// Order matters: the default rules come first and custom rules are appended, so a custom
		// rule only takes effect for strings no default rule already matched, assuming the
		// delegate picks the first matching regex.
		List<Resource> inputs = List.of(
				Resource.of(ua_parser.UserAgentParser.class, "/ua_parser/regexes.yaml"),
				Resource.of(UserAgentParser.class, ADDITIONAL_RULES_FILE)
		);

		List<Map<String, String>> parserConfigs = new ArrayList<>();
		for (Resource resource : inputs) {
			try (InputStream stream = resource.getAsStream()) {
				Map<String, List<Map<String, String>>> regexConfig = YamlUtils.read(stream, REGEX_CONFIG_TYPE);

				if (regexConfig == null) {
					// YAML reading gives null for an empty document; fail loudly rather than
					// silently drop a whole rule set.
					throw new IllegalArgumentException("Empty user agent rules file: %s".formatted(resource));
				}

				List<Map<String, String>> userAgentParsers = regexConfig.getOrDefault("user_agent_parsers",
						Collections.emptyList());
				// An absent key and an empty list are treated alike, since either would leave that
				// file contributing no rules.
				if (userAgentParsers.isEmpty()) {
					throw new IllegalArgumentException("No 'user_agent_parsers' found in: %s".formatted(resource));
				}

				parserConfigs.addAll(userAgentParsers);
			} catch (IOException e) {
				throw new UncheckedIOException("Unexpected IOException while loading: %s".formatted(resource), e);
			}
		}

		return parserConfigs;
	}

	/**
	 * Parses the given user agent string into family and major version.
	 */
	public static UserAgentParser.UserAgent parse(String userAgentString) {
		ua_parser.UserAgent userAgent = DELEGATE.parse(userAgentString);
		return postProcess(userAgentString, userAgent);
	}

	/** Applies post-processing to the given user agent and converts it to our internal representation. */
	private static UserAgentParser.UserAgent postProcess(String userAgentString, ua_parser.UserAgent userAgent) {
		String family = parseFamily(userAgentString, userAgent.family);
		int major = parseVersion(userAgentString, userAgent.major);
		return new UserAgentParser.UserAgent(family, major);
	}

	/** Sanitizes the user agent family returned from the ua-parser. */
	private static String parseFamily(String userAgentString, String familyString) {
		if (StringUtils.isEmpty(familyString)) {
			// The set key joins the raw string with the error kind, so the same string can be
			// warned about once for family and once for version; the set grows for the life of the
			// class.
			if (ALREADY_ENCOUNTERED_ERRORS.add(userAgentString + "FAMILY")) {
				LOGGER.warn(
						"Invalid user agent family '{}' returned from user agent parser for user agent string: {}",
						familyString, userAgentString);
			}
			return "unknown";
		}
		return familyString;
	}

	/**
	 * Parses the given string as a version number. If it is not a valid number, returns zero.
	 */
	private static int parseVersion(String userAgentString, String versionPart) {
		try {
			// A null or non-numeric major (for example an agent with no version) throws
			// NumberFormatException here and maps to 0.
			return Integer.parseInt(versionPart);
		} catch (NumberFormatException e) {
			if (ALREADY_ENCOUNTERED_ERRORS.add(userAgentString + "VERSION")) {
				LOGGER.warn("Invalid version number '{}' returned from user agent parser for user agent string: {}",
						versionPart, userAgentString);
			}

			return 0;
		}
	}

	/**
	 * Holds a User-Agent family and major (not minor) version.
	 */
	public record UserAgent(String family, int major) {
	}

}
