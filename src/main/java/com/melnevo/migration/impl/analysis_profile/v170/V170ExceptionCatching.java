/*
 * Holds the ordered version-170 migrations for the exception-catching options. A custom step first
 * turns the null-pointer option into the Java and C# unwanted-exception options. The old option is
 * then deleted, and the four related options are rewritten with "Discouraged APIs" in place of
 * "Imprecise Handling". The custom step must stay first because it reads the value that the
 * deletion removes.
 */
package com.melnevo.migration.impl.analysis_profile.v170;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates configuration options associated with the
 * <em>Unwanted catch of exception</em> family to the new values.
 */
public class V170ExceptionCatching {
	private static final String JAVA_CHECK_OPTION_NAME = "Unwanted catch of exception (Java): Exception names";
	private static final String CS_CHECK_OPTION_NAME = "Unwanted catch of exception (C#): Exception names";

	public static final List<IJsonMigration> MIGRATIONS = List.of(
			// We have to handle cqse-catch-null-pointer-exception first, because the other migrations are based on the new name and won't detect the old name
			V170ExceptionCatching::migrate,

			new ConfigurationOptionDeletion("cqse-catch-null-pointer-exception", "Imprecise Handling"),

			new ConfigurationOptionReplacement("cqse-java-catch-unwanted-exception", "Imprecise Handling",
					"cqse-java-catch-unwanted-exception", "Discouraged APIs"),
			new ConfigurationOptionReplacement("Unwanted catch of exception (Java): Exception names",
					"Imprecise Handling", "Unwanted catch of exception (Java): Exception names", "Discouraged APIs"),

			new ConfigurationOptionReplacement("cqse-cs-catch-unwanted-exception", "Imprecise Handling",
					"cqse-cs-catch-unwanted-exception", "Discouraged APIs"),
			new ConfigurationOptionReplacement("Unwanted catch of exception (C#): Exception names", "Imprecise Handling",
					"Unwanted catch of exception (C#): Exception names", "Discouraged APIs"));

	/**
	 * Finds the first "cqse-catch-null-pointer-exception" value anywhere in the tree, then for
	 * each entry of the first "languages" array writes the matching options into the same parent
	 * object, copying the old value as text into the new option.
	 */
	private static void migrate(ObjectNode root) {
		JsonNode nullPointerNode = root.findValue("cqse-catch-null-pointer-exception");
		// Profiles without the old option are left unchanged.
		if (nullPointerNode == null) {
			return;
		}

		ArrayNode languages = (ArrayNode) root.findValue("languages");
		for (JsonNode languageNode : languages) {
			String language = languageNode.stringValue();
			ObjectNode parent = root.findParent("cqse-catch-null-pointer-exception");
			String color = nullPointerNode.asString();
			// Languages other than JAVA and CS add nothing; for example, languages [JAVA, CS] add
			// four keys, two for each language.
			if (language.equals("JAVA")) {
				// Produces "NullPointerException,java.lang.NullPointerException", which covers
				// both the simple and the qualified class name.
				String exceptions = String.join(",", "NullPointerException", "java.lang.NullPointerException");

				parent.set("cqse-java-catch-unwanted-exception",
						JsonNodeFactory.instance.textNode(color));

				parent.set("Unwanted catch of exception (Java): Exception names",
						JsonNodeFactory.instance.textNode(exceptions));
			} else if (language.equals("CS")) {
				parent.set("cqse-cs-catch-unwanted-exception",
						JsonNodeFactory.instance.textNode(color));

				parent.set("Unwanted catch of exception (C#): Exception names",
						JsonNodeFactory.instance.textNode("NullReferenceException"));
			}
		}
	}
}
