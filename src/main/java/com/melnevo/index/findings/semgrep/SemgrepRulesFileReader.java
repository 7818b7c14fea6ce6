/*
 * Parses Semgrep rule YAML files into SemgrepRule values with id, message and severity. readRules
 * loads the file with SnakeYAML's SafeConstructor, turns malformed YAML into an IOException and
 * skips any structure it does not expect. getFirstRuleFromFileContent builds on readRules and
 * requires at least one rule.
 */
package com.melnevo.index.findings.semgrep;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads Semgrep rule files ({@code rules: [ {id: ..., message: ..., languages: [...], severity: ...} ]}).
 */
public final class SemgrepRulesFileReader {

	private SemgrepRulesFileReader() {
	}

	/** Returns the rules of the file. */
	public static List<SemgrepRule> readRules(Path file) throws IOException {
		Object content;
		try {
			// SafeConstructor builds only standard YAML types such as maps, lists and scalars,
			// which the instanceof checks below rely on.
			content = new Yaml(new SafeConstructor(new LoaderOptions())).load(FileSystemUtils.readFileUTF8(file));
		} catch (YAMLException e) {
			throw new IOException("Invalid Semgrep rule file " + file + ": " + e.getMessage(), e);
		}
		List<SemgrepRule> rules = new ArrayList<>();
		// A top level that is not a map, or that has no "rules" list, yields an empty list instead
		// of an error; list entries that are not maps are skipped.
		if (content instanceof Map<?, ?> map && map.get("rules") instanceof List<?> ruleList) {
			for (Object rule : ruleList) {
				if (rule instanceof Map<?, ?> ruleMap) {
					// A missing id becomes the string "null" through String.valueOf; a missing
					// message or severity becomes "". Only the message is trimmed, so " Bad input
					// \n" is stored as "Bad input".
					rules.add(new SemgrepRule(String.valueOf(ruleMap.get("id")),
							ruleMap.get("message") == null ? "" : String.valueOf(ruleMap.get("message")).trim(),
							ruleMap.get("severity") == null ? "" : String.valueOf(ruleMap.get("severity"))));
				}
			}
		}
		return rules;
	}

	/** Returns the first rule of the file. */
	public static SemgrepRule getFirstRuleFromFileContent(Path file) throws IOException {
		List<SemgrepRule> rules = readRules(file);
		// An empty list, including one from an unexpected structure, is turned into an IOException
		// here.
		if (rules.isEmpty()) {
			throw new IOException("The Semgrep rule file " + file + " contains no rule.");
		}
		return rules.get(0);
	}

	/** A Semgrep rule. */
	public static final class SemgrepRule {

		private final String id;

		private final String message;

		private final String severity;

		public SemgrepRule(String id, String message, String severity) {
			this.id = id;
			this.message = message;
			this.severity = severity;
		}

		public String getId() {
			return id;
		}

		/** Returns the message of the rule, which describes the problem it finds. */
		public String getMessage() {
			return message;
		}

		public String getSeverity() {
			return severity;
		}
	}
}
