package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.CompilerDefines;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * REST API service for retrieving predefined macros for a given target triple string.
 */
@Path("api/target-triple")
public class TargetTripleMacrosService {

	private static final String COMPATIBILITY_DEFINES_HEADING =
			"Melnevo compatibility defines (not compiler predefines). Used for simplification of the analyses.";

	/** Accepted values of the {@code language} query parameter, in {@link ELanguage} enum-name form. */
	private static final List<String> LANGUAGE_PARAMETER_VALUES =
			List.of("C", "CPP", "OBJECTIVE_C", "OBJECTIVE_CPP", "CPP_MS_CLI");

	/**
	 * Retrieves predefined macros for a given target triple string and source language.
	 *
	 * @param targetTriple The target triple string to parse (for example {@code x86_64-linux-gnu},
	 *                     {@code arm-none-eabi}, {@code aarch64-apple-darwin20.0.0}).
	 * @param languageName The source language whose specific predefined macros should be included.
	 *                     One of {@code C}, {@code CPP}, {@code OBJECTIVE_C}, {@code OBJECTIVE_CPP} or
	 *                     {@code CPP_MS_CLI}. Defaults to {@code C}.
	 * @return The macros in plain text, one macro definition per line. Returns a 400 response if no target
	 *        triple is provided or the language is invalid. If the string cannot be parsed as a target triple, the
	 *        text only contains a comment saying so. The language specific section is omitted, if no predefined
	 *        macros exist for the given language and target triple.
	 */
	@GET
	@Path("macros")
	@Operation(summary = "Get predefined macros for target triple",
			description = "Retrieves the predefined compiler macros for a given target triple string. " +
					"Returns the macros in plain text format, with each macro definition on a separate line.",
			tags = "Analysis profiles")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Macros retrieved successfully"),
			@ApiResponse(responseCode = "400", description = "Invalid target triple format")
	})
	@RequiresNoPermission(description = "This is available to every authenticated user.")
	public Response getMacrosForTargetTriple(
			@Parameter(description = "Target triple string in canonical form", required = true)
			@QueryParam("target-triple") @Nullable String targetTriple,
			@Parameter(description = "Source language (C, CPP, OBJECTIVE_C, OBJECTIVE_CPP, CPP_MS_CLI). Defaults to C.")
			@QueryParam("language") @Nullable String languageName) {

		// Null and empty are both rejected. A whitespace-only value passes here and becomes empty
		// after trimming below.
		if (StringUtils.isEmpty(targetTriple)) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity("Target triple parameter is required and cannot be empty")
					.type("text/plain")
					.build();
		}

		ELanguage language = resolveLanguage(languageName);
		// Only an unrecognized name gives null, because an absent or empty parameter already
		// defaulted to C.
		if (language == null) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity("Invalid language: " + languageName + ". Valid values are: "
							+ String.join(", ", LANGUAGE_PARAMETER_VALUES))
					.type("text/plain")
					.build();
		}

		// Surrounding whitespace is removed before parsing, and this trimmed form is the one
		// echoed back in the response.
		String sanitizedTargetTriple = targetTriple.trim();
		Optional<TargetTriple> triple = TargetTriple.fromString(sanitizedTargetTriple);
		// An unparseable triple still returns 200 with a single comment line, so clients must
		// inspect the body to see that no macros were produced.
		if (triple.isEmpty()) {
			// Unparseable triples are reported as a comment in a successful response.
			String responseText =
					"// Not a target triple Melnevo can parse: " + sanitizedTargetTriple + ". No macros are included." +
							StringUtils.LINE_SEPARATOR;
			return Response.ok(responseText).type("text/plain").build();
		}

		String responseText = buildMacrosText(sanitizedTargetTriple, triple.get(), language);
		return Response.ok(responseText).type("text/plain").build();
	}

	/**
	 * Resolves the optional {@code language} query parameter into an {@link ELanguage}, defaulting to
	 * {@link ELanguage#C} if the parameter is empty.
	 *
	 * @return the resolved language, or {@code null} if the value is not a valid language name.
	 */
	@Nullable
	private static ELanguage resolveLanguage(@Nullable String languageName) {
		if (StringUtils.isEmpty(languageName)) {
			return ELanguage.C;
		}
		// Matching ignores case, so "objc" and "c++" are accepted. The aliases such as "C++" and
		// "OBJC" are not listed in LANGUAGE_PARAMETER_VALUES.
		return switch (languageName.toUpperCase(Locale.ROOT)) {
			case "C" -> ELanguage.C;
			case "CPP", "C++" -> ELanguage.CPP;
			case "OBJECTIVE_C", "OBJC" -> ELanguage.OBJECTIVE_C;
			case "OBJECTIVE_CPP", "OBJCPP", "OBJECTIVE_C++" -> ELanguage.OBJECTIVE_CPP;
			case "CPP_MS_CLI" -> ELanguage.CPP_MS_CLI;
			default -> null;
		};
	}

	private static String buildMacrosText(String targetTripleString, TargetTriple triple, ELanguage language) {
		// Fetched before building the introduction, because the introduction mentions the language
		// section only when this list is non-empty.
		List<String> languageDefines = CompilerDefines.getLanguageSpecificDefines(triple, language);

		StringBuilder text = new StringBuilder(buildIntroduction(targetTripleString, language, !languageDefines.isEmpty()));
		// The target-triple defines follow the header directly, with no heading of their own and
		// no blank-line separator.
		text.append(CompilerDefines.formatDefines(CompilerDefines.getTargetTripleDefines(triple)));
		appendSection(text, "Language-specific defines for " + language.getReadableName(), languageDefines);
		// Always appended last, after the language section, whatever the target triple or
		// language.
		appendSection(text, COMPATIBILITY_DEFINES_HEADING, CompilerDefines.MELNEVO_COMPATIBILITY_DEFINES);
		return text.toString();
	}

	/**
	 * Builds the header comments describing what the response contains, for which target triple and language, and
	 * what is deliberately not included.
	 *
	 * @param hasLanguageDefines whether the language-specific section is part of the response; if so, this is
	 *                           mentioned in the introduction.
	 */
	private static String buildIntroduction(String targetTripleString, ELanguage language, boolean hasLanguageDefines) {
		StringBuilder introduction = new StringBuilder();
		introduction.append("// Predefined macros for target triple ").append(targetTripleString)
				.append(" and source language ").append(language.getReadableName()).append(" only.")
				.append(StringUtils.LINE_SEPARATOR);
		if (hasLanguageDefines) {
			introduction.append("// The macros specific to that language are in their own section at the end.")
					.append(StringUtils.LINE_SEPARATOR);
		}
		introduction.append("// For another language, add or change the \"language\" parameter of this URL. ")
				.append("Accepted values: ").append(String.join(", ", LANGUAGE_PARAMETER_VALUES)).append(".")
				.append(StringUtils.LINE_SEPARATOR);
		introduction.append("// Macros added in the \"Predefined Preprocessor Macros\" option of the analysis profile ")
				.append("are not shown here.")
				.append(StringUtils.LINE_SEPARATOR);
		return introduction.toString();
	}

	/**
	 * Appends a commented section to the text, separated from any previous section by an empty line. Sections with
	 * no defines are omitted.
	 */
	private static void appendSection(StringBuilder text, String heading, List<String> defines) {
		if (defines.isEmpty()) {
			return;
		}
		// Two line separators give one empty line, because the previous content already ends with
		// a separator.
		text.append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);
		text.append("// ").append(heading).append(StringUtils.LINE_SEPARATOR);
		text.append(CompilerDefines.formatDefines(defines));
	}
}
