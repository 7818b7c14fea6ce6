package com.melnevo.service.project;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Export custom checks in our latex format.
 */
@ASolmeRioService(id = "customChecks.tex", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Exports the custom check descriptions in Latex format.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The exported custom check descriptions.", description =
		"Generates a list of the custom checks registered in this Melnevo instance in LaTex format. If none of the "
				+ "parameters is given, we only export custom checks in our default namespace eu.galriro.check.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CustomChecksLatexExportService.NAMESPACES_FILE_PARAMETER, description =
				"Path to a file containing the namespaces to be exported. File format: one namespace per line; same"
						+ " format as the \".dist\" files. An empty list will export all available checks.", required = false),
		@ASolmeRioServiceParameterDoc(name = CustomChecksLatexExportService.NAMESPACES_LIST_PARAMETER, description =
				"Comma-separated list of namespaces to be exported. An empty list will export all available checks.", required = false)
})
public class CustomChecksLatexExportService extends SolmeRioServiceBase {

	private static final String WARNINGS =
			"%% This file has been automatically created by a Melnevo service. Don't change it here. That will " +
					"cause pain when somebody updates the file.\n"
					+
					"%% To change descriptions, modify the corresponding custom-check annotation directly.\n" +
					"%% If you change a custom-check name, additionally write a migrator (in EAnalysisProfileVersion)\n"
					+
					"%% To recreate with the checks in eu.galriro.check, call this URL <melnevo URL>/customChecks.tex\n"
					+
					"%% To recreate with the checks in eu.galriro.check and com.xy, call this URL <melnevo "
					+ "URL>/customChecks.tex?namespacesList=eu.galriro.check,com.xy\n" +
					"%% To recreate with all checks known to the instance, call this URL <melnevo "
					+ "URL>/customChecks.tex?namespacesList=\n";
	protected final static String NAMESPACES_FILE_PARAMETER = "namespacesFile";

	protected final static String NAMESPACES_LIST_PARAMETER = "namespacesList";

	/** Custom check descriptions are mostly in Html. This maps HTML to Latex */
	private static final List<Pair<CharSequence, CharSequence>> HTML_TO_LATEX_COMMAND_REPLACEMENTS =
			Arrays.asList(
					new Pair<>("<i>", "\\emph{"),
					new Pair<>("</i>", "}"),
					new Pair<>("<p>", "\n\n"),
					new Pair<>("</p>", "\n\n"),
					new Pair<>("...", "\\ldots"), // turn three dots into nice special character
					new Pair<>("<ul>", "\\begin{compactitem}"),
					new Pair<>("</ul>", "\\end{compactitem}"),
					new Pair<>("<li>", "\\item "),
					new Pair<>("</li>", "")
			);
	/** Map to escape Latex special characters. Needs to be checked first */
	private static final List<Pair<CharSequence, CharSequence>> LATEX_ESCAPE_REPLACEMENTS = Arrays.asList(
			new Pair<>("\\", "\\textbackslash "), // need to be first
			new Pair<>("&ndash;", "--"), // en-dash
			new Pair<>("&mdash;", "---"), // em-dash
			new Pair<>("&", "\\&"),
			new Pair<>("%", "\\%"),
			new Pair<>("$", "\\$"),
			new Pair<>("#", "\\#"),
			new Pair<>("_", "\\_"),
			new Pair<>("{", "\\{"),
			new Pair<>("}", "\\}"),
			new Pair<>("~", "\\textasciitilde{}"),
			new Pair<>("^", "\\textasciicircum{}"));
	/**
	 * Custom check descriptions are organized as listed below.
	 * We print out relevant information about a custom check as follows:
	 *
	 *  \CustomCheckDescription % command for the summary of an individual custom check
	 *  	{Check Name} % check name, e.g. "Static Side Effects"
	 *  	{Cloning and Duplication} % check group, e.g. "Cloning and Duplication" (used for analysis profiles)
	 *  	{Java, C, and C++} % list of supported languages
	 *  	{Finds and visualizes global mutable state...} % description
	 */

	/**
	 * Yields a specific list of custom checks with their descriptions (Latex formatted).
	 * By default only lists custom checks which are registered in eu.galriro.check namespace. If you provide a file
	 * containing specific namespaces to be printed out, these will be used instead.
	 *
	 * @param query the query received by the service.
	 * @throws ServiceException if we fail to generate the output.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		// Only callers with administrative access may use this service.
		getPermissions().checkAccessAdministrativeServices();

		List<String> includedNamespaces = parseIncludedNamespaces(query);

		Collection<CheckInfo> includedChecks = CheckRegistry.getInstance().getChecksInfos();

		if (!includedNamespaces.isEmpty()) {
			// Keeps a check when its class name starts with any listed namespace, so a prefix also
			// matches deeper packages. An empty list skips this filter and exports every
			// registered check.
			includedChecks = includedChecks.stream().filter(check -> StringUtils
					.startsWithOneOf(check.getCheckClassName(), includedNamespaces)).collect(Collectors.toList());
		}

		// Sorted by readable name before distinct(), so duplicates from several checks collapse
		// while the order stays alphabetical. This order decides the order of the language groups
		// in the output.
		List<ELanguage> includedCheckLanguages = includedChecks.stream().flatMap(check -> check.getSupportedLanguages().stream())
				.sorted((languageA, languageB) -> languageA.getReadableName().compareTo(languageB.getReadableName()))
				.distinct().collect(Collectors.toList());

		return exportCustomChecks(includedChecks, includedCheckLanguages);

	}

	/**
	 * Writes the custom check descriptions to latex format output.
	 */
	private static HttpResult exportCustomChecks(Collection<CheckInfo> includedChecks,
			List<ELanguage> includedCheckLanguages)
			throws InternalServiceException {
		// Everything is buffered in memory and returned as one plain-text result. IOException can
		// only come from closing the writers.
		try (StringWriter stringWriter = new StringWriter();
			 PrintWriter writer = new PrintWriter(stringWriter)) {
			// println adds another newline after the trailing one in WARNINGS, leaving a blank
			// line after the header.
			writer.println(WARNINGS);
			printAnalysisGroupNamesCommand(includedChecks, writer);
			printCustomCheckList(includedChecks, includedCheckLanguages, writer);

			return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
		} catch (IOException e) {
			throw new InternalServiceException("Exception while appending custom check info to latex output", e);
		}
	}

	/**
	 * Groups custom checks by language and their analysis group, when writing them to output.
	 */
	private static void printCustomCheckList(Collection<CheckInfo> includedChecks, List<ELanguage> includedCheckLanguages,
											 PrintWriter writer) {
		// We redefine the custom check list command.
		writer.println("\\renewcommand{\\CustomCheckList}{");
		for (ELanguage language : includedCheckLanguages) {
			writer.println("\\CustomCheckLanguageGroup{" + escapeToLatexText(language.getReadableName()) + "}");
			List<CheckInfo> checksForCurrentLanguage = includedChecks.stream()
					.filter(check -> check.getSupportedLanguages().contains(language)).collect(Collectors.toList());

			// Groups are sorted alphabetically, and the checks inside a group are sorted by class
			// name, so repeated exports produce the same output.
			List<String> analysisGroups =
					checksForCurrentLanguage.stream().map(check -> check.getGroupName()).distinct().sorted()
							.collect(Collectors.toList());
			for (String analysisGroup : analysisGroups) {
				// The group name is escaped here, as in the group-names command.
				writer.println("\t\\CustomCheckAnalysisGroup{" + escapeToLatexText(analysisGroup) + "}");
				List<CheckInfo> checksInGroup = checksForCurrentLanguage.stream()
						.filter(check -> check.getGroupName().equals(analysisGroup)).sorted(
								(checkA, checkB) -> checkA.getCheckClassName().compareTo(checkB.getCheckClassName()))
						.collect(Collectors.toList());
				for (CheckInfo check : checksInGroup) {
					writeCustomCheckLatexDescription(check, writer);
				}
			}
		}
		writer.println("}");
	}

	/**
	 * Writes the names of the analysis groups, for various textual descriptions.
	 */
	private static void printAnalysisGroupNamesCommand(Collection<CheckInfo> includedChecks, PrintWriter writer) {
		// print, not println, so the group list follows on the same line inside the braces.
		writer.print("\\renewcommand{\\CustomCheckAnalysisGroupNames}{");
		List<String> formattedAnalysisGroupNames =
				includedChecks.stream().map(check -> check.getGroupName()).sorted().distinct()
						.map(groupName -> escapeToLatexText(groupName)).collect(Collectors.toList());
		String analysisGroupNamesList = String.join(", ", formattedAnalysisGroupNames);

		// insert an 'and' after the last comma, if any
		int lastCommaIndex = analysisGroupNamesList.lastIndexOf(",");
		// Turns "A, B, C" into "A, B, and C". With one group there is no comma and the name is
		// printed alone. With no groups the command body is empty.
		if (lastCommaIndex > -1) {
			analysisGroupNamesList = analysisGroupNamesList.substring(0, lastCommaIndex + 1) + " and" +
					analysisGroupNamesList.substring(lastCommaIndex + 1);
		}
		writer.print(analysisGroupNamesList);
		writer.println("}");
	}

	/**
	 * Returns a list of namespace strings indicating the namespaces from which the service should collect custom checks
	 * (for the language-wise lists). If any, parses the provided parameters for files/lists.
	 */
	private static List<String> parseIncludedNamespaces(HttpQuery query) throws BadRequestException {
		String namespacesFilePath = query.getStringParameter(NAMESPACES_FILE_PARAMETER);
		String namespacesList = query.getStringParameter(NAMESPACES_LIST_PARAMETER);

		// we only collect *custom* checks in eu.galriro.check by default
		List<String> includedNamespaces = new ArrayList<>(Collections.singletonList("eu.galriro.check"));

		// Passing both parameters is rejected rather than merged.
		if (namespacesFilePath != null && namespacesList != null) {
			throw new BadRequestException(
					"Must not provide both namespace parameters (" + NAMESPACES_FILE_PARAMETER + " and " +
							NAMESPACES_LIST_PARAMETER + ").");
		}
		if (namespacesFilePath != null) {
			File namespacesFile = new File(namespacesFilePath);
			if (!FileSystemUtils.isReadableFile(namespacesFile)) {
				throw new BadRequestException("Could not find a readable file at this absolute path: " +
						namespacesFile.getAbsolutePath() + ".");
			}
			try {
				// Each line of the file becomes one namespace prefix, replacing the default.
				includedNamespaces = FileSystemUtils.readLinesUTF8(namespacesFile);
			} catch (IOException e) {
				throw new BadRequestException("Could not read the file at the provided path.", e);
			}
		} else if (namespacesList != null) {
			// The comma-separated value replaces the default list.
			includedNamespaces = StringUtils.splitWithEscapeCharacter(namespacesList, ",");
		}
		return includedNamespaces;
	}

	/** Writes the description of a custom check */
	private static void writeCustomCheckLatexDescription(CheckInfo check, PrintWriter writer) {

		List<String> languages =
				check.getSupportedLanguages().stream().map(language -> formatLanguageName(language))
						.collect(Collectors.toList());
		// start description with the check name
		writer.println("\t\t\\CustomCheckDescription");
		String checkName = removeLanguageNameIfPresent(check.getName());
		writer.println("\t\t\t{" + escapeToLatexText(checkName) + "}");

		// write additional information about the check
		writer.println("\t\t\t{" + escapeToLatexText(check.getGroupName()) + "}");
		writer.println("\t\t\t{" + String.join(", ", languages) + "}");
		// Escaping runs before the HTML mapping. The tags contain no escaped characters, so they
		// survive escaping. The braces and backslashes that the mapping then inserts (for example
		// "\emph{") are not escaped afterwards.
		writer.println("\t\t\t{" + replaceHtmlWithLatex(escapeToLatexText(check.getDescription())).trim() + "}");
	}

	/**
	 * Removes the language name in things like 'Check Name (Language)'
	 */
	private static String removeLanguageNameIfPresent(String name) {
		// Quick exit for names with no trailing parenthesis.
		if (!name.endsWith(")")) {
			return name;
		}
		// The first language whose " (Name)" suffix matches is stripped. For example, "Static Side
		// Effects (Java)" becomes "Static Side Effects".
		for (ELanguage language : ELanguage.values()) {
			String languagePrefix = " (" + language.getReadableName() + ")";
			if (name.endsWith(languagePrefix)) {
				return name.substring(0, name.length() - languagePrefix.length());
			}
		}
		return name;
	}

	/**
	 * Replaces HTML tags with a Latex counterpart using some simple heuristic
	 */
	private static String replaceHtmlWithLatex(String string) {
		for (Pair<CharSequence, CharSequence> replacement : HTML_TO_LATEX_COMMAND_REPLACEMENTS) {
			// Plain string replacement in list order. "..." becomes \ldots here, after escaping,
			// so the inserted command is kept intact.
			string = string.replace(replacement.getFirst(), replacement.getSecond());
		}
		// In a replaceAll replacement string a single backslash is an escape, so "\\\\" yields one
		// literal backslash. An anchor becomes \href{url}{text}.
		return string.replaceAll("<a\\s+href=\\s*\"([^\"]*)\"/?>(.*?)</a>", "\\\\href{$1}{$2}");
	}

	/** Formats the readable name of a language by the appropriate Latex command. */
	private static String formatLanguageName(ELanguage language) {
		return "\\CustomCheckSupportedLanguage{" + escapeToLatexText(language.getReadableName()) + "}";
	}

	/**
	 * Escapes possible Latex syntax characters that appear in regular text (different from when using them in inline
	 * mathematics or as part of a command parameter).
	 */
	private static String escapeToLatexText(String string) {
		for (Pair<CharSequence, CharSequence> replacement : LATEX_ESCAPE_REPLACEMENTS) {
			// Replacements run in list order, so the backslash entry must stay first. Otherwise
			// the backslashes produced by later entries such as "\&" would be escaped again.
			string = string.replace(replacement.getFirst(), replacement.getSecond());
		}
		return string;
	}

}
