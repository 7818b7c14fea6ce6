package com.melnevo.ui.commons;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.jsbuild.export.TsClassGeneratorBase;
import com.melnevo.jsbuild.export.TypeScriptImportStatement;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Generates TypeScript classes for commons related constants and annotations
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CommonsClassesGenerator extends TsClassGeneratorBase {

	private static final String JS_REGEX_CONSTANT_TEMPLATE = "export const %1$s = /%2$s/%3$s;\n";

	private static final String GENERATED_HEADER = "/**\n" +
			" * This file has been generated. Do not edit! \n" +
			" */\n\n";

	public CommonsClassesGenerator(File typedefsFolder) {
		super(typedefsFolder);
	}

	/**
	 * Generate the files
	 */
	public void generateFiles() throws IOException {
		exposeStringConstants();
		exposeRegexConstants();
		exposeOptionsConstants(EOptionType.USER);
		exposeOptionsConstants(EOptionType.SERVER);
		exposeOptionsConstants(EOptionType.PROJECT);
	}

	private void exposeRegexConstants() throws IOException {
		String regexConstantsCodeBuilder = formatRegexConstant("PROJECT_ID_REGEX", PublicProjectId.PROJECT_ID_REGEX, false) +
				formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX", PublicProjectId.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true) +
				formatRegexConstant("USERNAME_FORBIDDEN_CHARACTERS_REGEX", UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX, true) +
				formatRegexConstant("RELATIVE_DATE_PATTERN", ConnectorUtils.RELATIVE_DATE_PATTERN, false);
		addGeneratedJavaScript("Regex", regexConstantsCodeBuilder);
	}

	private void exposeStringConstants() throws IOException {
		String constantsCodeBuilder = GENERATED_HEADER +
				formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED", EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name()) +
				formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators") +
				formatStringConstant("INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX", "snippet-analysis-file") +
				formatStringConstant("ARCHITECTURE_FILES", "-architecture-files-") +
				formatStringConstant("DELETED_COLOR", ColorUtils.toHtmlString(ChangeTreeMapBuilder.DELETED_COLOR)) +
				formatStringListConstant("DEFAULT_THRESHOLD_CONFIGURATION_NAMES", MetricThresholdConfigurationDefaults.DEFAULT_THRESHOLD_CONFIGURATION_NAMES) +
				formatStringConstant("HASHED_STORED_AUTHENTICATOR", "HashedStored") +
				formatStringConstant("DENY_ALL_AUTHENTICATOR", "DenyAll") +
				formatStringConstant("ACCESS_KEY_ONLY_AUTHENTICATOR", "AccessKeyOnly") +
				formatStringConstant("AI_MODEL_ROUTING_RULE_NO_MODEL", "<no model>");
		addGeneratedJavaScript("Constants", constantsCodeBuilder);
	}

	private void exposeOptionsConstants(EOptionType type) throws IOException {
		String optionTypeTitleCase = StringUtils.toFirstUpper(type.name());
		List<Class<?>> options = getOptions(type);

		StringBuilder code = new StringBuilder();
		code.append("\n" + "/** All known " + type.name().toLowerCase() + " options. */" + "\n" + "export type " +
				optionTypeTitleCase + "Options = {" + "\n");

		List<TypeScriptImportStatement> imports = new ArrayList<>();

		StringBuilder multiOptionFields = new StringBuilder();

		for (Class<?> option : options) {
			String className = option.getSimpleName();
			Option optionAnnotation = option.getAnnotation(Option.class);
			imports.add(new TypeScriptImportStatement("typedefs/" + className, className, true));

			if (optionAnnotation.multiOption()) {
				multiOptionFields.append("\t[key: `" + optionAnnotation.id() + "/${string}`]: " + className + ";\n");
			} else {
				code.append("\t'" + optionAnnotation.id() + "': " + className + ";\n");
			}
		}

		imports.forEach(importedModule -> code.insert(0, importedModule.toCode()));
		code.insert(0, GENERATED_HEADER);

		if (!multiOptionFields.isEmpty()) {
			code.append(multiOptionFields);
		}

		code.append("};\n\n");

		code.append("/** All known " + type.name().toLowerCase() + " option names. */" + "\n");
		code.append("export enum E" + optionTypeTitleCase + "Options" + " {\n");
		for (Class<?> userOption : options) {
			String className = userOption.getSimpleName();
			Option option = userOption.getAnnotation(Option.class);
			String fieldName = StringUtils.camelCaseToUnderscored(StringUtils.stripSuffix(className, "Option"));
			code.append("\t" + fieldName + " = '" + option.id() + "'");
			code.append(",\n");
		}
		code.deleteCharAt(code.length() - 2);
		code.append("}\n");

		addGeneratedJavaScript(optionTypeTitleCase + "Options", code.toString());
	}

	private static @NonNull List<Class<?>> getOptions(EOptionType type) {
		List<Class<?>> optionClasses = ClassIndexUtils.getAnnotated(Option.class);
		return optionClasses.stream()
				.filter(clazz -> clazz.getAnnotation(Option.class).type() == type)
				.sorted(Comparator.comparing(Class::getSimpleName)).toList();
	}

	private static String formatStringConstant(String constantClassName, String value) {
		return "export const " + constantClassName + " = '" + value + "';\n";
	}

	private static String formatStringListConstant(String constantClassName, List<String> entries) {
		String joinedEntries = entries.stream()
				.map(entry -> "\"" + entry + "\"")
				.collect(Collectors.joining(",", "[", "]"));
		return "export const " + constantClassName + " = " + joinedEntries + ";\n";
	}

	private static String formatRegexConstant(String constantClassName, Pattern pattern, boolean globalMatch) {
		return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(), determineJSRegexFlags(pattern, globalMatch));
	}

	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();

		int flags = pattern.flags();

		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}
		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}
		if (globalMatch) {
			flagBuilder.append('g');
		}

		return flagBuilder.toString();
	}
}
