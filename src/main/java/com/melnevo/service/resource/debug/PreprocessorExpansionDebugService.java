/*
 * Serves a plain-text debug report that shows how the project's C/C++ preprocessor expands one
 * code snippet as if it stood at a given line of a given file. The request handler loads the
 * file's token element, either as stored by the content synchronizer or from the basic token
 * index, and scans the snippet. It then builds an IndexAwareCPreprocessor, either from precomputed
 * code-scope inputs or by recomputing them through InitialDefinesBuilder, which calls back into
 * preprocessForBuilder. The same preprocessor instance first runs over the head of the file and
 * then over the snippet with an expansion-steps logger attached, so the file run must come first.
 * The input section, expansion, used macros, includes, errors and step log are concatenated into
 * the response.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppAnalysisProfileReader;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppContentSynchronizationHelper;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service to analyse how our preprocessor expands macros to be able to debug
 * problems.
 */
@Path("api/projects/{project}/preprocessor/debug/expansion")
public class PreprocessorExpansionDebugService extends ApiBase {

	/**
	 * Names of the query parameters bound by the endpoint below; the hint printed when macros are
	 * omitted spells out showDefinedMacros literally, so a rename must change that text too.
	 */
	public static final String CONTEXT_FILE_PARAMETER = "contextFile";
	public static final String CONTEXT_LINE_PARAMETER = "contextLine";
	public static final String SHOW_DEFINED_MACROS_PARAMETER = "showDefinedMacros";
	public static final String USE_SYNCHRONIZER_OUTPUT_PARAMETER = "useSynchronizerOutput";
	public static final String CODE_PARAMETER = "code";

	/**
	 * Hyphenated unlike the other parameter names; a missing value falls back to the default code
	 * scope.
	 */
	public static final String CODE_SCOPE_PARAMETER = "code-scope";

	/**
	 * Printed just before the step log; the degree sign mentioned in it is the no_expand marker
	 * that MacroExpansionStepsLogger writes into that log.
	 */
	private static final String EXPANSION_STEPS_EXPLANATION =
			"""
					The following steps explain how the macro call is expanded.
					Each macro expansion is executed in several steps, sometimes requiring to expand nested macro calls (we will show this with indentation in the log).
					When starting a macro expansion, we show the current disabling context (list of macro names that will not be expanded). If one of these macro names appears in the expansion (and would be expanded), it is not expanded and the token is marked with a no_expand flag. All no_expand tokens are marked with a \u00b0 in the log.""";

	/**
	 * Builds the report in three stages: it resolves the file and the snippet, creates a
	 * preprocessor for the file's code scope and compile command, and renders the input and output
	 * sections. A missing file ends the request with NotFoundException from loadElement, which the
	 * declared 404 response describes.
	 */
	@GET
	@Produces("text/plain")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Preprocessor Expansion Debugging", tags = "Debugging", description =
			"""
			Returns debugging information on a preprocessing operation. This uses our own C/C++ preprocessor and only works for languages using this preprocessor. \
			The service first preprocesses all contents of a given file up to a given line (in particular #include and #define directives). Then it preprocesses a given code snippet using all defines gathered during the file preprocessing.\s\
			The intermediate steps of the preprocessor during this second expansion are returned including information about included/unresolved files and defined/used macros.""",
			responses = @ApiResponse(responseCode = "404", description = "Element with the given name does not exist!"))
	public String getPreprocessorExpansionDebugRepresentation(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam(CODE_PARAMETER) @Parameter(description =
					"The code that will be expanded. If no code is given (default setting) expands the actual source code starting in the given line and ending with the first"
							+ " line ending that is not a line continuation.") @DefaultValue("") String code,
			@QueryParam(CONTEXT_FILE_PARAMETER) @Parameter(required = true, description = "We simulate that the given code is in this file.") String filename,
			@QueryParam(CONTEXT_LINE_PARAMETER) @Parameter(description = "We simulate that the given code is in this line of the given file. Defaults to first line.") @DefaultValue("0") int endline,
			@QueryParam(SHOW_DEFINED_MACROS_PARAMETER) @Parameter(description =
					"Whether to display all macros defined at the given line in the given file. Defaults to false since this is a lot of information.") @DefaultValue("false") boolean showDefinedMacros,
			@QueryParam(USE_SYNCHRONIZER_OUTPUT_PARAMETER) @Parameter(description =
					"Whether to use the output from the content synchronizer, that already does preprocessing and parsing. Defaults to false since we might also want to prevent "
							+ "potential bugs from that stage.") @DefaultValue("false") boolean useSynchronizerOutput,
			@QueryParam(CODE_SCOPE_PARAMETER) @Parameter(description =
					"The code scope to retrieving the predefined preprocessor macros from the analysis profile. Defaults to the default code scope")
			@Nullable String codeScope
	) throws StorageException {

		// The same exact history option is passed to every commit-dependent index opened for this
		// request, so file content, includes and compile commands all come from one commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		// Opened even when synchronizer output is requested, because the preprocessor always reads
		// included files through this basic index.
		BasicTokenElementIndex basicTokenElementIndex = getProjectStorageSystem().openProjectIndex(
				BasicTokenElementIndex.class, historyAccessOption);

		BasicTokenElementInfo tokenElement;

		// The synchronizer's "content" TokenElementIndex holds text that has already passed
		// through preprocessing and parsing, while the basic index holds the plain scanned file;
		// the flag decides which version is expanded.
		if (useSynchronizerOutput) {
			TokenElementIndex index = getProjectStorageSystem()
					.openProjectIndex(TokenElementIndex.class, "content",
							historyAccessOption);

			// Fails with a NullPointerException instead of a 404 when the index itself could not
			// be opened, as opposed to the file being absent.
			Objects.requireNonNull(index);
			tokenElement = loadElement(filename, index::getTokenElement);
		} else {
			Objects.requireNonNull(basicTokenElementIndex);
			tokenElement = loadElement(filename, basicTokenElementIndex::getTokenElement);
		}


		// Turns a missing code-scope parameter into the default scope's name, so the CodeScopeName
		// built later never wraps null.
		if (codeScope == null) {
			codeScope = CodeScopeAware.DEFAULT_CODE_SCOPE.name();

		}

		// With no code given, the snippet is read from the file itself, starting at list index
		// endline of the file's split lines and following backslash continuations.
		if (code.isEmpty()) {
			code = determinePreprocessorCodeInLine(endline, tokenElement);
		}
		// insert empty lines before our code that simulates that it starts in `endline`
		String emptyLinesBeforeCode = "\n".repeat(Math.max(0, endline - 1));
		// Padding with newlines puts the first snippet token on line endline: for endline 5 four
		// newlines are prepended, and for 0 or 1 Math.max yields no padding at all.
		List<IToken> queryCode = ScannerUtils.getTokens(emptyLinesBeforeCode + code, tokenElement.getLanguage(),
				tokenElement.getUniformPath());

		// Rendered from the scanned tokens rather than the raw string, so the report shows how the
		// snippet was tokenized.
		String inputRepresentation = generateInputRepresentation(tokenElement.getUniformPath(), endline,
				historyAccessOption, queryCode);

		// Create an instance of the preprocessor.

		IndexAwareCPreprocessor preprocessor = createPreprocessor(tokenElement, historyAccessOption,
				basicTokenElementIndex, useSynchronizerOutput, new CodeScopeName(codeScope));

		// Preprocessing happens only here, so input problems appear in the input section even when
		// the output contains errors.
		String outputRepresentation = generateOutputRepresentation(tokenElement, preprocessor, endline,
				showDefinedMacros, queryCode);
		return inputRepresentation + outputRepresentation;

	}

	/**
	 * Creates the preprocessor that will be used to expand the query code.
	 *
	 * @param useSynchronizerOutput if {@code true} the precomputed code-scope preprocessor inputs are used when
	 *                              available. Otherwise, or if they are missing, the inputs are recomputed.
	 */
	private IndexAwareCPreprocessor createPreprocessor(BasicTokenElementInfo tokenElement,
			HistoryAccessOption historyAccessOption, BasicTokenElementIndex basicTokenElementIndex,
			boolean useSynchronizerOutput, CodeScopeName codeScopeName)
			throws StorageException {
		// Together with the system include cache, this index lets FileIncludeLookup resolve
		// #include targets both inside the project and among cached system headers.
		PathLookupIndex pathLookupIndex = getProjectStorageSystem().openProjectIndex(PathLookupIndex.class,
				historyAccessOption);

		// The meta index is opened with a null history option, unlike the commit-bound indexes;
		// the cast selects the overload that takes a HistoryAccessOption.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, (HistoryAccessOption) null);

		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);

		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		// One cache is shared by every preprocessor created for this request, including the
		// builder's helper runs on the recompute path, so a header is tokenized once per request.
		ConcurrentMap<String, IncludedTokens> includedTokensCache = new ConcurrentHashMap<>();

		// Never null after loading, because loadCompilationCommand substitutes a default command.
		CompilationCommand compilationCommand = loadCompilationCommand(historyAccessOption, tokenElement);

		// Only this branch can reuse stored inputs; without the flag the inputs are always
		// recomputed.
		if (useSynchronizerOutput) {
			// The precomputed code-scope preprocessor inputs are keyed on code scope, language and effective target
			// triple. The effective target triple comes from the compile command with a fallback to the analysis
			// profile of the code scope.
			String effectiveTargetTriple = CppContentSynchronizationHelper.determineEffectiveTargetTriple(
					compilationCommand, CppAnalysisProfileReader.loadProfileTargetTriple(metaIndex, codeScopeName));
			// getInputs yields null when nothing was stored under this scope, language and triple
			// key, and that null leads to recomputation below.
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs =
					getProjectStorageSystem().openProjectIndex(CppCodeScopePreprocessorInputsIndex.class,
							(HistoryAccessOption) null).getInputs(new CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey(
							codeScopeName, tokenElement.getLanguage(), effectiveTargetTriple));

			if (codeScopeInputs != null) {
				List<MacroDefinition> pathDependentOverride = null;
				// Path-dependent prepend text means the profile defines vary per file, so the
				// stored per-path override for this file is also required.
				if (codeScopeInputs.prependTextIsPathDependent()) {
					pathDependentOverride =
							getProjectStorageSystem().openProjectIndex(CppPathDependentProfileDefinesIndex.class,
									historyAccessOption).getDefines(tokenElement.getUniformPath());
				}

				// Assembles from stored data in two cases: the inputs are path-independent, or
				// they are path-dependent and an override was found; a path-dependent input with
				// no override falls through.
				if (!codeScopeInputs.prependTextIsPathDependent() || pathDependentOverride != null) {
					// An effective triple string that TargetTriple cannot parse becomes a null
					// triple rather than an error.
					return assemblePreprocessor(codeScopeInputs, pathDependentOverride, compilationCommand,
							tokenElement.getLanguage(), includeLookup, includedTokensCache, basicTokenElementIndex,
							TargetTriple.fromString(effectiveTargetTriple).orElse(null));
				}
			}
			// If no precomputed inputs/paths exist for this code scope, fall through to recomputation.
		}

		// Reached when the flag is off, when no inputs were stored, or when a required
		// path-dependent override is missing.
		return recomputePreprocessor(tokenElement, codeScopeName, compilationCommand, metaIndex, includeLookup,
				includedTokensCache, basicTokenElementIndex);
	}

	/**
	 * Recomputes the code-scope preprocessor inputs and assembles the preprocessor for the given token element and
	 * code scope.
	 */
	public static IndexAwareCPreprocessor recomputePreprocessor(BasicTokenElementInfo tokenElement,
			CodeScopeName codeScopeName, @Nullable CompilationCommand compilationCommand, MetaIndex metaIndex,
			FileIncludeLookup includeLookup, ConcurrentMap<String, IncludedTokens> includedTokensCache,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		// The builder receives a hook rather than a preprocessor; each time it needs a
		// preprocessing run it calls preprocessForBuilder with this request's include lookup,
		// token cache and basic index.
		InitialDefinesBuilder initialDefinesBuilder = new InitialDefinesBuilder(
				(uniformPath, includePath, tokens, effectiveTriple) -> preprocessForBuilder(uniformPath, includePath,
						tokens, effectiveTriple, includeLookup, includedTokensCache, basicTokenElementIndex));

		// The user defines text from the scope's analysis profile feeds both the code-scope inputs
		// and, when needed, the per-path override, so it is loaded once.
		String userDefinesText = CppAnalysisProfileReader.loadUserDefinesText(metaIndex, codeScopeName);
		// Effective target triple: compile command override, falling back to the analysis profile value.
		String effectiveTargetTriple = CppContentSynchronizationHelper.determineEffectiveTargetTriple(
				compilationCommand, CppAnalysisProfileReader.loadProfileTargetTriple(metaIndex, codeScopeName));
		// The parsed triple is needed only for the final preprocessor; the builder calls below
		// take the raw string.
		TargetTriple targetTriple = TargetTriple.fromString(effectiveTargetTriple).orElse(null);

		// System include paths from the analysis profile; the compile command's own paths are
		// merged in later through includeSearchPathEntries.
		List<IncludeSearchPathEntry> systemIncludePaths =
				CppContentSynchronizationHelper.loadSystemIncludePaths(metaIndex, codeScopeName);

		// Computes live the same kind of inputs the synchronizer stores, which keeps the two paths
		// comparable in the debug output.
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs =
				initialDefinesBuilder.buildCodeScopePreprocessorInputs(tokenElement.getLanguage(), userDefinesText,
						systemIncludePaths, effectiveTargetTriple);

		List<MacroDefinition> pathDependentOverride = null;
		// The per-path override depends on this file's resolved include search paths, so those
		// paths are resolved from the inputs and the compile command before the override is built.
		if (codeScopeInputs.prependTextIsPathDependent()) {
			List<String> resolved =
					IncludeSearchPathUtils.resolveIncludeSearchPaths(codeScopeInputs.includeSearchPathEntries(compilationCommand));
			pathDependentOverride = initialDefinesBuilder.buildPathDependentProfileDefinesOverride(
					tokenElement.getLanguage(), tokenElement.getUniformPath(), resolved, userDefinesText,
					effectiveTargetTriple);
		}

		// From here on both paths share the same assembly code, so the two differ only in where
		// the inputs come from.
		return assemblePreprocessor(codeScopeInputs, pathDependentOverride, compilationCommand,
				tokenElement.getLanguage(), includeLookup, includedTokensCache, basicTokenElementIndex, targetTriple);
	}

	/**
	 * Composes the initial macros and resolved include paths from the given code scope preprocessor inputs and
	 * compile command, and builds the preprocessor via {@link CppContentSynchronizationHelper#buildPreprocessor}.
	 * Shared by both the synchronizer-output path and the recompute path.
	 */
	private static IndexAwareCPreprocessor assemblePreprocessor(
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
			@Nullable List<MacroDefinition> pathDependentOverride, @Nullable CompilationCommand compilationCommand,
			ELanguage language, FileIncludeLookup includeLookup, ConcurrentMap<String, IncludedTokens> includedTokensCache,
			BasicTokenElementIndex basicTokenElementIndex, @Nullable TargetTriple targetTriple) {
		// Merges the code-scope macros, the optional per-path override and the compile command's
		// definitions for the language into the macro list the preprocessor starts with.
		List<MacroDefinition> initialMacros = CppContentSynchronizationHelper.composeInitialMacros(codeScopeInputs,
				pathDependentOverride, compilationCommand, language);
		// Include search paths are resolved again here from the inputs and the compile command, so
		// the final preprocessor searches the same paths that were used to build the override.
		List<String> resolvedIncludePaths =
				IncludeSearchPathUtils.resolveIncludeSearchPaths(codeScopeInputs.includeSearchPathEntries(compilationCommand));
		// A new empty HashSet is passed on each call, so that argument is never shared between
		// preprocessors.
		return CppContentSynchronizationHelper.buildPreprocessor(initialMacros, resolvedIncludePaths, includeLookup,
				new HashSet<>(), includedTokensCache, basicTokenElementIndex, targetTriple);
	}

	/**
	 * Preprocessor hook for {@link InitialDefinesBuilder}: preprocesses the given tokens for {@code uniformPath} with
	 * the given include search paths and effective target triple, and returns the macros defined by that run.
	 */
	private static List<MacroDefinition> preprocessForBuilder(String uniformPath, List<String> includePath,
			List<IToken> tokens, String effectiveTargetTriple, FileIncludeLookup includeLookup,
			ConcurrentMap<String, IncludedTokens> includedTokensCache,
			BasicTokenElementIndex basicTokenElementIndex) {
		// Each call gets its own ParsedMacroProvider and preprocessor; only the include lookup,
		// the included-tokens cache and the basic index are shared between calls.
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(new ParsedMacroProvider(), includePath,
				includeLookup, new HashSet<>(), includedTokensCache, basicTokenElementIndex, true, true,
				TargetTriple.fromString(effectiveTargetTriple).orElse(null));
		preprocessor.preprocess(uniformPath, tokens);
		// The defines that remain after preprocessing the given tokens are the hook's result; the
		// replacements are discarded.
		return preprocessor.getCurrentDefines().getAllDefines();
	}

	/**
	 * Determines which {@link CompilationCommand} to use for preprocessing. If no compilation command exists or no
	 * definitions are defined, returns a default compilation command.
	 */
	private CompilationCommand loadCompilationCommand(HistoryAccessOption historyAccessOption,
			BasicTokenElementInfo tokenElement) throws StorageException {
		// Asks for the commands of exactly one path and keeps the first entry of the result.
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class, historyAccessOption)
				.getCommands(Collections.singletonList(tokenElement.getUniformPath())).getFirst();
		// A command without definitions is replaced by the default command just like a missing
		// one, so later code can use the definitions without a null check.
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			compilationCommand = CompilationCommand.getDefaultCompilationCommand();
		}
		return compilationCommand;
	}

	/**
	 * Returns the source code starting at the given line index, including all following lines joined by line
	 * continuations.
	 */
	private static String determinePreprocessorCodeInLine(
			int endline, BasicTokenElementInfo tokenElement) {
		List<String> lines = StringUtils.splitLinesAsList(tokenElement.getText());
		StringBuilder code = new StringBuilder();
		// Example: with lines "#define A \", "  1", "x" and endline 0, the first line ends with a
		// backslash, so the loop continues, and the second line stops it; the result is "#define A
		// \\n  1\n". An endline at or past the last line yields an empty string.
		for (int i = endline; i < lines.size(); i++) {
			code.append(lines.get(i));
			code.append("\n");
			if (!lines.get(i).endsWith("\\")) {
				break;
			}
		}
		return code.toString();
	}

	/**
	 * Generates a friendly representation of the output of preprocessing the given code.
	 *
	 * @param preprocessor      the initialized preprocessor.
	 * @param endline           the line of the file up to which files should get
	 *                          preprocessed.
	 * @param showDefinedMacros whether to show defined macros.
	 * @return a friendly representation of the output.
	 */
	private static String generateOutputRepresentation(BasicTokenElementInfo tokenElement,
			IndexAwareCPreprocessor preprocessor, int endline, boolean showDefinedMacros, List<IToken> queryCode) {

		// Compute defined macros in the file.
		CPreprocessor.PreprocessorUsageInformation usageInfoFromFileContent =
				loadDefinesIn(preprocessor, tokenElement, endline);

		// Run the preprocessor.
		StringWriter stringWriter = new StringWriter();
		// The logger is attached only after loadDefinesIn, so the step log covers the snippet and
		// not the file head.
		preprocessor.setExpansionStepsLogger(new MacroExpansionStepsLogger(stringWriter));
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForTranslationUnit(
				tokenElement.getUniformPath(), queryCode);
		// Read after the run has finished, once the logger has written every expansion step.
		String expansionLog = stringWriter.toString();

		// File usage info contributes only include data there; used macros come from the snippet's
		// replacements.
		String representation = generateBasicRepresentation(queryCode, replacements, usageInfoFromFileContent);

		StringBuilder builder = new StringBuilder();
		// Errors are written right after the basic output, before the potentially long macro table
		// and step log.
		builder.append(generateErrorRepresentation(replacements));

		// Display all defines if requested.
		builder.append("\nall known macros:\n");
		if (showDefinedMacros) {
			// Copied into a HashSet because appendMacrosTable takes a Set; the table then lists
			// every macro known after both runs.
			appendMacrosTable(new HashSet<>(preprocessor.getCurrentDefines().getAllDefines()), builder);
		} else {
			builder.append("-- omitted -- use url parameter &showDefinedMacros=true to show them");
		}
		representation += builder.toString();
		// The explanation is placed directly above the step log it describes.
		representation += "\n\n" + EXPANSION_STEPS_EXPLANATION + "\n\nExpansion steps:\n" + expansionLog;

		return representation;
	}

	/** Generates a friendly representation of errors encountered during preprocessing. */
	private static String generateErrorRepresentation(List<PreprocessorTokenReplacement> replacements) {
		StringBuilder errors = new StringBuilder();
		for (PreprocessorTokenReplacement replacement : replacements) {
			// Only replacements carrying a message are reported, one per line, in replacement
			// order.
			if (replacement.errorMessage != null) {
				errors.append(replacement.errorMessage);
				errors.append("\n");
			}
		}
		// An empty builder means no replacement carried a message, and a single fixed sentence is
		// returned.
		if (errors.isEmpty()) {
			return "\nNo errors encountered during preprocessing of the given code\n";
		}
		return "\nErrors encountered during preprocessing of the given code:\n" + errors + "\n";
	}

	/** Generates a friendly representation of the input of the preprocessing run for the given arguments. */
	private static String generateInputRepresentation(String uniformPath, int endline,
			HistoryAccessOption determineHistoryOption,
			List<IToken> code) {
		String representation = "";
		representation += "Input ------------------------\n";
		representation += "uniform path: " + uniformPath + "\n";
		representation += "contextLine: " + endline + "\n";
		representation += "commit: " + determineHistoryOption.toString() + "\n";
		// Token texts are joined with single spaces, so the shown code loses the original spacing
		// and line breaks, including the padding newlines.
		String codeText = TokenStreamTextUtils.concatTokenTexts(code, " ");
		representation += "code: " + codeText + "\n";
		// A snippet whose text starts with a double quote was scanned as a string literal, so the
		// report adds a hint about the request's URL encoding.
		if (codeText.startsWith("\"")) {
			representation += "\tAttention: your code starts with an \", and is scanned as a string. Maybe an URL encoding error?";
		}
		return representation;
	}

	/** Generates a friendly representation of the output of preprocessing without any steps. */
	private static String generateBasicRepresentation(List<IToken> code,
			List<PreprocessorTokenReplacement> replacements,
			CPreprocessor.PreprocessorUsageInformation usageInfoFromFileContent) {
		StringBuilder sb = new StringBuilder();

		sb.append("\nOutput ------------------------\n");

		// The expansion is the snippet's tokens with every replacement applied, joined by single
		// spaces.
		sb.append("expansion: " + TokenStreamTextUtils.concatTokenTexts(
				CPreprocessingUtils.applyReplacements(replacements, code), " ") + "\n");

		CPreprocessor.PreprocessorUsageInformation preprocessorUsage =
				new CPreprocessor.PreprocessorUsageInformation();

		// include information from the file
		preprocessorUsage.addIncludeInfoFrom(usageInfoFromFileContent);
		// all macros that are used in the queryCode
		for (PreprocessorTokenReplacement replacement : replacements) {
			// Merging every replacement's usage data yields the union of macros and includes
			// touched by the whole snippet.
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		sb.append("\nused macros (isDefined):\n");
		// Macros whose definedness the snippet tests, for example through defined(...) or #ifdef,
		// are listed apart from macros whose bodies were expanded.
		appendMacrosTable(preprocessorUsage.getDefinitionDependencyMacros(), sb);

		sb.append("\nused macros (content):\n");
		appendMacrosTable(preprocessorUsage.getContentDependencyMacros(), sb);

		sb.append("\nincluded files:\n");
		// Sorted so the order of included and unresolved paths does not depend on set iteration.
		for (String include : CollectionUtils.sort(preprocessorUsage.getIncludedUniformPaths())) {
			sb.append("\t" + include + "\n");
		}

		sb.append("\nunresolved includes:\n");
		for (String include : CollectionUtils.sort(preprocessorUsage.getUnresolvedIncludePaths())) {
			sb.append("\t" + include + "\n");
		}

		return sb.toString();
	}

	/** Generate a representation of the given set of macros. */
	private static void appendMacrosTable(Set<MacroDefinition> macros, StringBuilder sb) {
		// The name column width is the longest macro name, or 0 for an empty set.
		int maxNameLength = macros.stream().map(definition -> definition.macroName.length())
				.max(Integer::compareTo).orElse(0);
		// The location column is at least as wide as the fallback label; its width is measured
		// with toLocationString, while rows below print toString.
		int maxLocationLength = Math.max("default defines (analysis profile)".length(),
				macros.stream().map(definition -> definition.macroDeclarationLocation)
						.filter(Objects::nonNull).map(location -> location.toLocationString().length())
						.max(Integer::compareTo).orElse(0));

		for (MacroDefinition macro : sortMacros(macros)) {
			// Macros without a declaration location carry the fallback label in the location
			// column instead of a location.
			if (macro.macroDeclarationLocation == null) {
				sb.append(fillWithSpaces(
						"default defines (analysis profile)", maxLocationLength) + "  ");
			} else {
				sb.append(fillWithSpaces(macro.macroDeclarationLocation.toString(), maxLocationLength) + "  ");
			}
			// Each row shows padded location, padded name and the macro's own string form, each
			// followed by two spaces.
			sb.append(fillWithSpaces(macro.macroName, maxNameLength) + "  " + macro + "\n");
		}
	}

	/** Sorts the given macros for printing ordered by declaration location, with no-location macros first. */
	private static @NonNull List<MacroDefinition> sortMacros(Set<MacroDefinition> macros) {
		// Ranks a location whose uniform path equals the fallback label as 0 and any other
		// location as 1, so such locations sort before file locations.
		Function<TextRegionLocation, Integer> mapDefaultToEmpty =
				loc -> {
					if (loc.getUniformPath().equals("default defines (analysis profile)")) {
						return 0;
					}
					return 1;
				};
		Comparator<TextRegionLocation> locationComparator = Comparator.nullsFirst(
				Comparator.comparing(mapDefaultToEmpty)
						.thenComparing(ElementLocation::getUniformPath)
						.thenComparing(TextRegionLocation::getRawStartLine)
		);

		// Macros that compare equal, for example two null locations, keep the relative order the
		// sort leaves them in.
		return CollectionUtils.sort(macros,
				Comparator.comparing(macro -> macro.macroDeclarationLocation, locationComparator));
	}

	/** Fill the given string with spaces to the given length. */
	private static String fillWithSpaces(String string, int length) {
		// Pads on the right to the given width using the filler that CPreprocessingUtils computes
		// for the string and the target length.
		return string + CPreprocessingUtils.getFillerSpaces(string, length);
	}

	/** Load all macros defined up to and including line 'endline' in the given file. */
	private static CPreprocessor.PreprocessorUsageInformation loadDefinesIn(IndexAwareCPreprocessor preprocessor,
			BasicTokenElementInfo basicTokenElementInfo, int endline) {
		// Only the first endline lines, as kept by retainHeadLines, are scanned and preprocessed,
		// so #define and #include directives up to that point take effect on the preprocessor
		// before the snippet is expanded.
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForTranslationUnit(
				basicTokenElementInfo.getUniformPath(),
				ScannerUtils.getTokens(StringUtils.retainHeadLines(
						basicTokenElementInfo.getText(), endline), basicTokenElementInfo.getLanguage(),
						basicTokenElementInfo.getUniformPath()));

		CPreprocessor.PreprocessorUsageInformation preprocessorUsage =
				new CPreprocessor.PreprocessorUsageInformation();
		// Only the merged usage data is returned; the replacements of the file head are not shown
		// anywhere.
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		return preprocessorUsage;
	}

	/** Returns the basic element with the given name or throws an exception. */
	private static <T extends BasicTokenElementInfo> T loadElement(
			String uniformPath, FunctionWithException<String, T, StorageException> contentRetrievalFunction)
			throws StorageException {
		// The cleaned path is used both for the lookup and in the not-found message, so the
		// message shows exactly the path that was searched.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);

		T element = contentRetrievalFunction.apply(uniformPath);
		if (element == null) {
			// A null result becomes a NotFoundException, which JAX-RS answers with 404.
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return element;
	}
}
