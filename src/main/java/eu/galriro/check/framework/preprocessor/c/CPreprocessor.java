/*
 * Turns the tokens of a C or C++ translation unit into a list of replacement records: a FileRun
 * walks one file's tokens, keeps a stack of ConditionalFrames for nested #if blocks, and folds
 * inactive stretches into removals. Active directives define or undefine macros in the shared
 * ParsedMacroProvider, and #include starts a nested FileRun through processFile with the same
 * IncludedFilesContext. Other identifiers are expanded through MacroInvocationPreprocessor.
 * Conditions are scanned, stripped of defined and builtin calls, macro-expanded and then evaluated
 * on long values by ConditionEvaluator. The macro provider is never reset here, so definitions
 * persist across included files and across later calls.
 */
package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.MacroInvocationPreprocessor.TokenDisablingContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;

/**
 * The C preprocessor: evaluates conditional directives, records macro definitions, resolves includes (see
 * {@link #resolveIncludedTokens}) and expands macro invocations. Its result is a list of
 * {@link PreprocessorTokenReplacement}s on the original tokens; directives themselves stay in the token stream.
 */
public class CPreprocessor implements IPreprocessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Matches tokens that were created by macro expansion. */
	public static final Predicate<IToken> IS_MACRO_TOKEN = PreprocessedTokenStreamUtils::isTokenMacroExpanded;

	/** Matches include directives; groups: keyword, opening delimiter, included name. */
	public static final Pattern INCLUDE_PATTERN = IncludeDirectiveMatcher.INCLUDE_PATTERN;

	/** Splits a directive into its keyword and the rest. */
	private static final Pattern DIRECTIVE = Pattern.compile("^#\\s*([A-Za-z_]*)\\s*(.*)$", Pattern.DOTALL);

	private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

	/**
	 * Single store mutated by #define and #undef in every file, so a macro defined inside a header
	 * is still visible in the including file after the include returns.
	 */
	private final ParsedMacroProvider macroProvider;

	/** Whether the code of included files is left out of the result (their macros are still defined). */
	protected final boolean dropSourceCodeFromIncludedFiles;

	/** Whether a file is included at most once per translation unit. */
	protected final boolean disallowRepeatedIncludes;

	/**
	 * Copied into every FilePreprocessorContext and finally handed to
	 * BuiltinConditionFunctionEvaluator; null means no target is known.
	 */
	private final @Nullable TargetTriple targetTriple;

	/**
	 * Each MacroInvocationPreprocessor created later receives the logger current at that moment,
	 * so a new one only affects expansions that start after it is set.
	 */
	private MacroExpansionStepsLogger expansionStepsLogger = MacroExpansionStepsLogger.NO_OP;

	/** Constructor. */
	public CPreprocessor(ParsedMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		this(macroProvider, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes, null);
	}

	/** Constructor; the target triple answers builtins such as {@code __is_target_os}. */
	public CPreprocessor(ParsedMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes, @Nullable TargetTriple targetTriple) {
		this.macroProvider = macroProvider;
		this.dropSourceCodeFromIncludedFiles = dropSourceCodeFromIncludedFiles;
		this.disallowRepeatedIncludes = disallowRepeatedIncludes;
		this.targetTriple = targetTriple;
	}

	/** Sets the logger that records each expansion step. */
	public void setExpansionStepsLogger(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/** Returns the macros defined so far. */
	public ParsedMacroProvider getCurrentDefines() {
		// Hands out the live provider, so it reflects every #define and #undef of all runs so far,
		// not just the last translation unit.
		return macroProvider;
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		// The replacements refer to indexes in this same token list, so they must be applied to
		// exactly the list they were computed on.
		return CPreprocessingUtils.applyReplacements(computeReplacementsForTranslationUnit(uniformPath, tokens),
				tokens);
	}

	/** Preprocesses the tokens of a translation unit and returns the replacements, ordered by position. */
	public List<PreprocessorTokenReplacement> computeReplacementsForTranslationUnit(String uniformPath,
			List<IToken> tokens) {
		// An empty list has no token to ask, so C++ is assumed; otherwise the first token's
		// language serves as both the translation unit and the current file language.
		ELanguage language = tokens.isEmpty() ? ELanguage.CPP : tokens.getFirst().getLanguage();
		FilePreprocessorContext context = new FilePreprocessorContext(uniformPath, language, language, macroProvider,
				targetTriple);
		return processFile(tokens, context, new IncludedFilesContext(uniformPath));
	}

	/** Same as {@link #computeReplacementsForTranslationUnit(String, List)}. */
	public List<PreprocessorTokenReplacement> computeTopLevelReplacements(String uniformPath, List<IToken> tokens) {
		return computeReplacementsForTranslationUnit(uniformPath, tokens);
	}

	/**
	 * Returns the tokens of the file that the include refers to, or {@link IncludedTokens#empty()} if it cannot be
	 * resolved. Without an index no include can be resolved.
	 */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		// In this class every name yields an empty result, so every #include becomes an
		// unresolved-include replacement and __has_include evaluates to 0 unless a subclass
		// overrides this lookup.
		return IncludedTokens.empty();
	}

	/** Logs a problem found while preprocessing. */
	public static void logParseLogMessage(String message, IToken token, FilePreprocessorContext context) {
		// Adds one to the token's 0-based line so the message shows a 1-based line.
		LOGGER.debug("{}:{}: {}", context.uniformPath, token.getLineNumber() + 1, message);
	}

	private List<PreprocessorTokenReplacement> processFile(List<IToken> tokens, FilePreprocessorContext context,
			IncludedFilesContext includedFiles) {
		// Each file, including each included one, gets its own run, so conditional nesting and
		// inactive runs never cross file boundaries; an unclosed #if in a header is reported when
		// that header ends.
		FileRun run = new FileRun(tokens, context, includedFiles);
		run.process();
		return run.replacements;
	}

	/** One pass over the tokens of one file. */
	private class FileRun {

		private final List<IToken> tokens;

		private final FilePreprocessorContext context;

		private final IncludedFilesContext includedFiles;

		/**
		 * Filled while walking forward, so entries appear in increasing index order, which is the
		 * order the callers rely on.
		 */
		private final List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

		/**
		 * Innermost open conditional on top; a frame's active flag already includes its parent's
		 * state, so only the top needs checking.
		 */
		private final Deque<ConditionalFrame> conditionals = new ArrayDeque<>();

		/** Start of the current run of tokens in an inactive region, or -1. */
		private int inactiveStart = -1;

		/**
		 * The last conditional directive seen; the next inactive run is attributed to it because
		 * closeInactiveRun runs before processConditional overwrites it.
		 */
		private @Nullable IToken inactiveRegionToken;

		private FileRun(List<IToken> tokens, FilePreprocessorContext context, IncludedFilesContext includedFiles) {
			this.tokens = tokens;
			this.context = context;
			this.includedFiles = includedFiles;
		}

		/**
		 * With no open conditional the code is active.
		 */
		private boolean isActive() {
			return conditionals.isEmpty() || conditionals.peek().active;
		}

		/**
		 * Conditional directives are tested before the active check so that #else, #elif and
		 * #endif inside skipped code can still reopen or close a block; every other token in
		 * skipped code, directives included, is only added to the inactive run.
		 */
		private void process() {
			int index = 0;
			while (index < tokens.size()) {
				IToken token = tokens.get(index);
				// Keeps context.lineNumber on the current token for any code that reads the
				// context while it is handled.
				context.lineNumber = token.getLineNumber();
				boolean directive = token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
						|| token.getType() == ETokenType.PREPROCESSOR_INCLUDE
						|| token.getType() == ETokenType.PRAGMA_DIRECTIVE;
				if (directive && isConditional(token)) {
					closeInactiveRun(index);
					processConditional(index, token);
					index++;
				} else if (!isActive()) {
					if (inactiveStart < 0) {
						inactiveStart = index;
					}
					index++;
				} else if (directive) {
					processDirective(index, token);
					index++;
				} else {
					// expand may consume the arguments of a function-like invocation, so it
					// returns the index to continue from instead of index + 1.
					index = expand(index);
				}
			}
			// Flushes a skipped region that runs to the end of the file; unclosed frames are only
			// logged and then discarded with the run.
			closeInactiveRun(tokens.size());
			if (!conditionals.isEmpty()) {
				logParseLogMessage("Missing #endif", conditionals.peek().startToken, context);
			}
		}

		/**
		 * Records the skipped tokens [inactiveStart, end) as one conditional replacement with an
		 * empty token list, which removes them; for skipped tokens 5 to 8 and an #endif at 9 the
		 * range is 5 to 9. An empty range adds nothing.
		 */
		private void closeInactiveRun(int end) {
			if (inactiveStart >= 0 && end > inactiveStart) {
				replacements.add(new PreprocessorConditionalTokenReplacement(inactiveRegionToken,
						new ArrayList<>(), inactiveStart, end, new PreprocessorUsageInformation()));
			}
			inactiveStart = -1;
		}

		/**
		 * Prefix test: besides if, ifdef, ifndef, elif, elifdef, elifndef, else and endif, any
		 * other keyword starting with "if" or "el" also counts and ends in the default branch of
		 * processConditional.
		 */
		private boolean isConditional(IToken token) {
			String keyword = directiveKeyword(token);
			return keyword.startsWith("if") || keyword.startsWith("el") || keyword.equals("endif");
		}

		private void processConditional(int index, IToken token) {
			String keyword = directiveKeyword(token);
			String argument = directiveArgument(token);
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			// Remembered so the inactive region that may follow this directive is tied to it.
			inactiveRegionToken = token;
			try {
				switch (keyword) {
				case "if", "ifdef", "ifndef" -> {
					boolean parentActive = isActive();
					boolean condition = false;
					try {
						// Inside an inactive parent the condition is not evaluated at all, so
						// nested skipped conditions record no usage and cannot throw.
						condition = parentActive && evaluateCondition(keyword, argument, token, usage);
					} finally {
						// Pushed in finally so that even when evaluation throws, a frame exists
						// for the matching #else or #endif; the exception then reaches the catch
						// below with the frame inactive.
						conditionals.push(new ConditionalFrame(token, parentActive, condition));
					}
				}
				case "elif", "elifdef", "elifndef" -> {
					ConditionalFrame frame = requireFrame(index, token);
					if (frame != null) {
						// substring(2) removes "el", so elif, elifdef and elifndef are evaluated
						// as if, ifdef and ifndef. Once a branch was taken the short-circuit skips
						// evaluation, so later conditions are neither computed nor recorded.
						boolean condition = frame.parentActive && !frame.branchTaken
								&& evaluateCondition(keyword.substring(2), argument, token, usage);
						frame.active = condition;
						frame.branchTaken |= condition;
					}
				}
				case "else" -> {
					ConditionalFrame frame = requireFrame(index, token);
					if (frame != null) {
						// Active only if no earlier branch was taken; marking the frame taken
						// keeps any later branch of the same block inactive.
						frame.active = frame.parentActive && !frame.branchTaken;
						frame.branchTaken = true;
					}
				}
				case "endif" -> {
					if (requireFrame(index, token) != null) {
						conditionals.pop();
					}
				}
				// Reached by keywords that merely start with "if" or "el"; they are logged and
				// change no state.
				default -> logParseLogMessage("Unknown directive #" + keyword, token, context);
				}
			} catch (PreprocessorException e) {
				// The failing directive gets an error replacement that keeps its token, and the
				// usage replacement below is skipped.
				logParseLogMessage(e.getMessage(), token, context);
				replacements.add(new PreprocessorTokenReplacement(List.of(token), index, index + 1, usage,
						e.getMessage()));
				return;
			}
			// A replacement that swaps the directive for itself, added only to carry which macros
			// and includes the condition depended on.
			if (!usage.isEmpty()) {
				replacements.add(new PreprocessorTokenReplacement(new ArrayList<>(List.of(token)), index, index + 1,
						usage));
			}
		}

		/**
		 * An #elif, #else or #endif with no open block gets an error replacement that keeps the
		 * token; null tells the caller to change no state.
		 */
		private @Nullable ConditionalFrame requireFrame(int index, IToken token) {
			if (conditionals.isEmpty()) {
				replacements.add(new PreprocessorTokenReplacement(new ArrayList<>(List.of(token)), index, index + 1,
						new PreprocessorUsageInformation(), "#" + directiveKeyword(token) + " without #if"));
				return null;
			}
			return conditionals.peek();
		}

		/**
		 * The kind is the keyword with "el" already removed for the elif forms, hence the "def"
		 * and "ndef" checks. defined and builtins are replaced before macro expansion so the names
		 * they test are not expanded first; any nonzero result counts as true.
		 */
		private boolean evaluateCondition(String kind, String argument, IToken token,
				PreprocessorUsageInformation usage) throws PreprocessorException {
			if (kind.equals("ifdef") || kind.equals("def")) {
				return isDefinedRecording(argument.strip(), usage);
			}
			if (kind.equals("ifndef") || kind.equals("ndef")) {
				return !isDefinedRecording(argument.strip(), usage);
			}
			List<IToken> condition = scan(argument, token);
			condition = replaceDefinedAndBuiltins(condition, usage);
			condition = new MacroInvocationPreprocessor(expansionStepsLogger).expandMacrosInTokenList(condition,
					Collections.emptyList(), context, new TokenDisablingContext(), usage, includedFiles).getFirst();
			return new ConditionEvaluator(condition).evaluate() != 0;
		}

		private boolean isDefinedRecording(String name, PreprocessorUsageInformation usage) {
			MacroDefinition definition = context.lookupMacro(name, includedFiles);
			if (definition != null) {
				usage.addDefinitionDependency(definition);
			}
			// Names of builtin condition functions count as defined, so "#ifdef __has_include" is
			// true even without a macro of that name; only real definitions are recorded as
			// dependencies.
			return definition != null || CompilerDefinedMacroNames.BuiltinConditionFunctionNames.ALL.contains(name);
		}

		/** Replaces {@code defined X} and builtin functions such as {@code __has_include(...)} by 0 or 1. */
		private List<IToken> replaceDefinedAndBuiltins(List<IToken> condition, PreprocessorUsageInformation usage)
				throws PreprocessorException {
			// Builds a new list with each defined test and builtin call folded into a single 0 or
			// 1 literal, e.g. "defined(FOO) && X" becomes "1 && X" when FOO is defined.
			List<IToken> result = new ArrayList<>();
			for (int i = 0; i < condition.size(); i++) {
				IToken token = condition.get(i);
				if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals("defined")) {
					boolean parenthesized = i + 1 < condition.size()
							&& condition.get(i + 1).getType() == ETokenType.LPAREN;
					int nameIndex = parenthesized ? i + 2 : i + 1;
					if (nameIndex >= condition.size()) {
						throw new PreprocessorException("Missing macro name after defined");
					}
					boolean defined = isDefinedRecording(condition.get(nameIndex).getText(), usage);
					result.add(number(token, defined ? 1 : 0));
					// For [defined, (, FOO, ), &&] at i = 0 the name is at 2 and i becomes 3, so
					// the loop's increment resumes at "&&"; the token after the name is skipped as
					// the closing parenthesis without being checked.
					i = parenthesized ? nameIndex + 1 : nameIndex;
				} else if (BuiltinConditionFunctionEvaluator.isBuiltinConditionFunction(token)
						&& i + 1 < condition.size() && condition.get(i + 1).getType() == ETokenType.LPAREN) {
					int close = findClose(condition, i + 1);
					// The tokens strictly between the builtin's parentheses; nested parentheses
					// are kept because findClose matches depth.
					List<IToken> arguments = condition.subList(i + 2, close);
					result.add(number(token, evaluateBuiltin(token.getText(), arguments, usage)));
					i = close;
				} else {
					result.add(token);
				}
			}
			return result;
		}

		/**
		 * For __has_include and __has_include_next the argument texts are joined without spaces
		 * and the first and last characters dropped, so <sys/types.h> gives sys/types.h and "a.h"
		 * gives a.h; the outcome is recorded as an included or unresolved path. Other builtins are
		 * answered from the target triple.
		 */
		private int evaluateBuiltin(String name, List<IToken> arguments, PreprocessorUsageInformation usage) {
			if (name.equals(BuiltinConditionFunctionEvaluator.HAS_INCLUDE_BUILTIN_FUNCTION)
					|| name.equals(BuiltinConditionFunctionEvaluator.HAS_INCLUDE_NEXT_BUILTIN_FUNCTION)) {
				String text = String.join("", arguments.stream().map(IToken::getText).toList()).strip();
				String includedName = text.length() >= 2 ? text.substring(1, text.length() - 1) : text;
				IncludedTokens included = resolveIncludedTokens(context.uniformPath, includedName);
				if (included.isEmpty()) {
					usage.unresolvedIncludePaths.add(includedName);
					return 0;
				}
				usage.includedUniformPaths.add(included.uniformPath);
				return 1;
			}
			return BuiltinConditionFunctionEvaluator.evaluate(name, arguments, context.targetTriple);
		}

		/**
		 * The token at open is a left parenthesis, so depth is 1 after it; for [(, a, (, b, ), )]
		 * with open 0 the result is 5.
		 */
		private int findClose(List<IToken> tokens, int open) throws PreprocessorException {
			int depth = 0;
			for (int i = open; i < tokens.size(); i++) {
				if (tokens.get(i).getType() == ETokenType.LPAREN) {
					depth++;
				} else if (tokens.get(i).getType() == ETokenType.RPAREN && --depth == 0) {
					return i;
				}
			}
			throw new PreprocessorException("Missing closing parenthesis");
		}

		/**
		 * A synthetic integer literal at the replaced token's offset and line, marked with
		 * CPreprocessingUtils.MACRO_ORIGIN_MARK as origin.
		 */
		private IToken number(IToken position, int value) {
			return position.newToken(ETokenType.INTEGER_LITERAL, position.getOffset(), position.getLineNumber(),
					String.valueOf(value), CPreprocessingUtils.MACRO_ORIGIN_MARK);
		}

		/**
		 * Called only for directives in active code, so definitions inside skipped blocks never
		 * reach the provider.
		 */
		private void processDirective(int index, IToken token) {
			String keyword = directiveKeyword(token);
			String argument = directiveArgument(token);
			switch (keyword) {
			case "define" -> {
				try {
					// The provider parses the whole text after "define"; when it throws
					// IllegalArgumentException the directive keeps its token and gets an error
					// replacement carrying the message.
					macroProvider.define(argument, CPreprocessingUtils.locationFromToken(token),
							context.compilationUnitLanguage);
				} catch (IllegalArgumentException e) {
					replacements.add(new PreprocessorTokenReplacement(new ArrayList<>(List.of(token)), index,
							index + 1, new PreprocessorUsageInformation(), e.getMessage()));
				}
			}
			case "undef" -> macroProvider.undefine(argument.strip());
			case "include", "include_next", "import" -> processInclude(index, token);
			case "pragma" -> {
				if (argument.strip().equals("once")) {
					// Marks the file being processed, so later includes of it within this
					// translation unit insert nothing; the directive is still passed on for macro
					// expansion.
					includedFiles.markIncludedOnce(context.uniformPath);
				}
				PreprocessorTokenReplacement replacement = PragmaDirectivePreprocessor
						.expandPotentialMacroInvocationsInPragmaDirective(index, token, context, includedFiles,
								expansionStepsLogger);
				if (replacement != null) {
					replacements.add(replacement);
				}
			}
			default -> {
				// other directives such as #error, #warning and #line do not change the tokens
			}
			}
		}

		/**
		 * The literal form is read by IncludeDirectiveMatcher, otherwise the argument is
		 * macro-expanded. Every outcome adds exactly one include replacement at the directive's
		 * index, whether unresolved, skipped or expanded.
		 */
		private void processInclude(int index, IToken token) {
			IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(token);
			String includedName;
			if (matcher.match()) {
				includedName = matcher.getIncludedName();
			} else {
				includedName = expandIncludeName(token);
			}
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			IncludedTokens included = includedName == null ? IncludedTokens.empty()
					: resolveIncludedTokens(context.uniformPath, includedName);
			if (included.isEmpty()) {
				// With no usable name the raw argument text is reported as the unresolved include.
				String name = includedName == null ? directiveArgument(token) : includedName;
				usage.unresolvedIncludePaths.add(name);
				replacements.add(new PreprocessorIncludeTokenReplacement(new ArrayList<>(List.of(token)), index,
						index + 1, usage, "Could not resolve include " + name, name, false));
				return;
			}
			String path = included.uniformPath;
			usage.includedUniformPaths.add(path);
			List<IToken> inserted = new ArrayList<>(List.of(token));
			if (!includedFiles.isInHierarchy(path) && !includedFiles.isIncludedOnce(path)
					&& !(disallowRepeatedIncludes && includedFiles.wasIncluded(path))) {
				// Pushed before the nested run so includes inside the header see it in the chain,
				// and popped right after so siblings do not.
				includedFiles.push(path);
				ELanguage language = included.includedTokens.isEmpty() ? context.compilationUnitLanguage
						: included.includedTokens.getFirst().getLanguage();
				FilePreprocessorContext includedContext = new FilePreprocessorContext(path,
						context.translationUnitLanguage, language, macroProvider, context.targetTriple);
				List<PreprocessorTokenReplacement> includedReplacements = processFile(included.includedTokens,
						includedContext, includedFiles);
				includedFiles.pop();
				context.lineNumber = token.getLineNumber();
				// Only included and unresolved paths are lifted from the header's replacements;
				// its macro dependencies stay on those replacements.
				for (PreprocessorTokenReplacement replacement : includedReplacements) {
					usage.addIncludeInfoFrom(replacement.preprocessorUsageInformation);
				}
				// The inserted list is the directive followed by the header's already preprocessed
				// tokens; with dropped or invisible code it stays the directive alone, though the
				// header's macros remain defined.
				if (!dropSourceCodeFromIncludedFiles && included.isVisible) {
					inserted.addAll(CPreprocessingUtils.applyReplacements(includedReplacements, included.includedTokens));
				}
			}
			PreprocessorIncludeTokenReplacement replacement = new PreprocessorIncludeTokenReplacement(inserted, index,
					index + 1, usage, path, included.isVisible);
			// Origin and offset are adjusted only when header tokens were actually added after the
			// directive.
			if (inserted.size() > 1) {
				replacement.setTokensOriginAndOffset(token);
			}
			replacements.add(replacement);
		}

		/** Expands the macros in an include directive like {@code #include HEADER} and returns the name. */
		private @Nullable String expandIncludeName(IToken token) {
			try {
				List<IToken> expanded = new MacroInvocationPreprocessor(expansionStepsLogger).expandMacrosInTokenList(
						scan(directiveArgument(token), token), Collections.emptyList(), context,
						new TokenDisablingContext(), new PreprocessorUsageInformation(), includedFiles).getFirst();
				String text = String.join("", expanded.stream().map(IToken::getText).toList()).strip();
				if (text.length() >= 2 && (text.startsWith("\"") || text.startsWith("<"))) {
					return text.substring(1, text.length() - 1);
				}
			} catch (PreprocessorException e) {
				logParseLogMessage(e.getMessage(), token, context);
			}
			return null;
		}

		/** Expands the macro invocation starting at the index, if there is one; returns the next index. */
		private int expand(int index) {
			IToken token = tokens.get(index);
			// Only identifiers and keywords that currently name a macro are expanded; everything
			// else is passed over one token at a time.
			if (!(token.getType().isIdentifier() || token.getType().isKeyword())
					|| context.lookupMacro(token.getText(), includedFiles) == null) {
				return index + 1;
			}
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			try {
				// Arguments may spread over several lines but never past the next directive or
				// include token.
				int followingEnd = followingEnd(index + 1);
				org.solmerio.lib.commons.collections.Pair<List<IToken>, Integer> result = new MacroInvocationPreprocessor(
						expansionStepsLogger).expandMacrosInTokenList(List.of(token),
								tokens.subList(index + 1, followingEnd), context, new TokenDisablingContext(), usage,
								includedFiles);
				// The second value is how many following tokens were consumed; for "MAX ( a , b )"
				// at index 10 with five tokens consumed, end is 16 and the replacement covers 10
				// to 16.
				int end = index + 1 + result.getSecond();
				// A result that is the very same single token means nothing was expanded, so no
				// replacement is recorded.
				if (result.getFirst().size() == 1 && result.getFirst().getFirst() == token) {
					return index + 1;
				}
				MacroDefinition definition = context.lookupMacro(token.getText(), includedFiles);
				List<IToken> expansion = new ArrayList<>(result.getFirst());
				// Compiler-supplied macros without a declaration location are attributed to
				// CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES.
				PreprocessorMacroExpansionTokenReplacement replacement = new PreprocessorMacroExpansionTokenReplacement(
						expansion, index, end, usage, definition != null && definition.macroDeclarationLocation != null
								? definition.macroDeclarationLocation
								: CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES);
				replacement.setTokensOriginAndOffset(token);
				replacements.add(replacement);
				return end;
			} catch (PreprocessorException e) {
				logParseLogMessage(e.getMessage(), token, context);
				// A failed expansion is only logged and the name is left in place as an ordinary
				// token.
				return index + 1;
			}
		}

		/** Returns the end of the tokens after the index that macro arguments may come from (up to a directive). */
		private int followingEnd(int start) {
			int end = start;
			while (end < tokens.size() && tokens.get(end).getType() != ETokenType.PREPROCESSOR_DIRECTIVE
					&& tokens.get(end).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				end++;
			}
			return end;
		}

		/**
		 * Rescans directive text and drops comments; every token is placed at the directive's
		 * offset, line and origin so replacements and messages point at the directive.
		 */
		private List<IToken> scan(String text, IToken position) {
			List<IToken> result = new ArrayList<>();
			for (IToken scanned : ScannerUtils.getTokens(text, position.getLanguage(), position.getOriginId())) {
				if (!scanned.getType().isComment()) {
					result.add(scanned.newToken(scanned.getType(), position.getOffset(), position.getLineNumber(),
							scanned.getText(), position.getOriginId()));
				}
			}
			return result;
		}
	}

	/** Returns the keyword of a directive token, e.g. "define". */
	private static String directiveKeyword(IToken token) {
		// For "#  ifdef FOO" this returns "ifdef"; for text the pattern does not match it returns
		// "".
		Matcher matcher = DIRECTIVE.matcher(normalizeDirective(token));
		return matcher.matches() ? matcher.group(1) : "";
	}

	/** Returns what follows the keyword of a directive token. */
	private static String directiveArgument(IToken token) {
		Matcher matcher = DIRECTIVE.matcher(normalizeDirective(token));
		// For "#  ifdef FOO" this returns "FOO".
		return matcher.matches() ? matcher.group(2).strip() : "";
	}

	/**
	 * Removes carriage returns and line continuations and turns block comments into spaces, so
	 * directive text from several physical lines can be split by the DIRECTIVE pattern.
	 */
	private static String normalizeDirective(IToken token) {
		String text = CPreprocessingUtils.replaceLineContinuationChars(token.getText().replace("\r", ""));
		return BLOCK_COMMENT.matcher(text).replaceAll(" ").strip();
	}

	/** The state of one #if ... #endif. */
	private static final class ConditionalFrame {

		private final IToken startToken;

		/**
		 * Fixed at the opening #if; no branch of the block can become active when this is false.
		 */
		private final boolean parentActive;

		private boolean active;

		/**
		 * Starts equal to active, so an #if whose condition holds already counts as the taken
		 * branch.
		 */
		private boolean branchTaken;

		private ConditionalFrame(IToken startToken, boolean parentActive, boolean active) {
			this.startToken = startToken;
			this.parentActive = parentActive;
			this.active = active;
			this.branchTaken = active;
		}
	}

	/** Evaluates the integer constant expression of an #if. */
	private static final class ConditionEvaluator {

		private final List<IToken> tokens;

		private int position = 0;

		private ConditionEvaluator(List<IToken> tokens) {
			this.tokens = tokens;
		}

		/**
		 * The whole token list must be consumed; "1 2" fails on the leftover "2".
		 */
		private long evaluate() throws PreprocessorException {
			if (tokens.isEmpty()) {
				throw new PreprocessorException("Empty condition");
			}
			long value = conditional();
			if (position < tokens.size()) {
				throw new PreprocessorException("Unexpected token in condition: " + tokens.get(position).getText());
			}
			return value;
		}

		private boolean at(ETokenType type) {
			return position < tokens.size() && tokens.get(position).getType() == type;
		}

		private boolean accept(ETokenType type) {
			if (at(type)) {
				position++;
				return true;
			}
			return false;
		}

		private long conditional() throws PreprocessorException {
			// A ?: is parsed by recursion on both sides, so "a ? b : c ? d : e" groups to the
			// right, and both sides are evaluated before one is chosen.
			long condition = binary(0);
			if (accept(ETokenType.QUESTION)) {
				long whenTrue = conditional();
				if (!accept(ETokenType.COLON)) {
					throw new PreprocessorException("Missing ':' in condition");
				}
				long whenFalse = conditional();
				return condition != 0 ? whenTrue : whenFalse;
			}
			return condition;
		}

		/** Binary operators by precedence level, lowest first. */
		private static final List<List<ETokenType>> LEVELS = List.of(List.of(ETokenType.OROR),
				List.of(ETokenType.ANDAND), List.of(ETokenType.OR), List.of(ETokenType.XOR), List.of(ETokenType.AND),
				List.of(ETokenType.EQEQ, ETokenType.NOTEQ),
				List.of(ETokenType.LT, ETokenType.GT, ETokenType.LTEQ, ETokenType.GTEQ),
				List.of(ETokenType.LSHIFT, ETokenType.RSHIFT), List.of(ETokenType.PLUS, ETokenType.MINUS),
				List.of(ETokenType.MULT, ETokenType.DIV, ETokenType.MOD));

		/**
		 * Parses the operators of one level left-associatively on top of the next tighter level;
		 * "1 + 2 * 3" at the additive level reads 1, then multiplicative parsing returns 6 for "2
		 * * 3", giving 7.
		 */
		private long binary(int level) throws PreprocessorException {
			if (level >= LEVELS.size()) {
				return unary();
			}
			long left = binary(level + 1);
			while (position < tokens.size()) {
				ETokenType operator = tokens.get(position).getType();
				// Two GT tokens whose offsets are at most one apart form one right shift; at the
				// relational level the pair then matches no operator, so the loop stops and the
				// shift level consumes it.
				boolean shiftRight = operator == ETokenType.GT && position + 1 < tokens.size()
						&& tokens.get(position + 1).getType() == ETokenType.GT
						&& tokens.get(position + 1).getOffset() <= tokens.get(position).getOffset() + 1;
				if (shiftRight) {
					operator = ETokenType.RSHIFT;
				}
				if (!LEVELS.get(level).contains(operator)) {
					break;
				}
				position += shiftRight ? 2 : 1;
				long right = binary(level + 1);
				left = apply(operator, left, right);
			}
			return left;
		}

		/**
		 * Plain Java long arithmetic: sums wrap on overflow, shift counts use only their low six
		 * bits and division truncates toward zero; comparisons and the logical operators yield 0
		 * or 1.
		 */
		private static long apply(ETokenType operator, long left, long right) throws PreprocessorException {
			return switch (operator) {
			case OROR -> left != 0 || right != 0 ? 1 : 0;
			case ANDAND -> left != 0 && right != 0 ? 1 : 0;
			case OR -> left | right;
			case XOR -> left ^ right;
			case AND -> left & right;
			case EQEQ -> left == right ? 1 : 0;
			case NOTEQ -> left != right ? 1 : 0;
			case LT -> left < right ? 1 : 0;
			case GT -> left > right ? 1 : 0;
			case LTEQ -> left <= right ? 1 : 0;
			case GTEQ -> left >= right ? 1 : 0;
			case LSHIFT -> left << right;
			case RSHIFT -> left >> right;
			case PLUS -> left + right;
			case MINUS -> left - right;
			case MULT -> left * right;
			case DIV, MOD -> {
				if (right == 0) {
					throw new PreprocessorException("Division by zero in condition");
				}
				yield operator == ETokenType.DIV ? left / right : left % right;
			}
			default -> throw new PreprocessorException("Unsupported operator " + operator);
			};
		}

		/**
		 * Unary operators nest by recursion, so "!-1" is 0 and "~0" is -1; a parenthesised part
		 * restarts at the ?: level.
		 */
		private long unary() throws PreprocessorException {
			if (accept(ETokenType.NOT)) {
				return unary() == 0 ? 1 : 0;
			}
			if (accept(ETokenType.MINUS)) {
				return -unary();
			}
			if (accept(ETokenType.PLUS)) {
				return unary();
			}
			if (accept(ETokenType.COMP) || accept(ETokenType.TILDE)) {
				return ~unary();
			}
			if (accept(ETokenType.LPAREN)) {
				long value = conditional();
				if (!accept(ETokenType.RPAREN)) {
					throw new PreprocessorException("Missing ')' in condition");
				}
				return value;
			}
			if (position >= tokens.size()) {
				throw new PreprocessorException("Incomplete condition");
			}
			IToken token = tokens.get(position++);
			return switch (token.getType()) {
			case INTEGER_LITERAL -> parseInteger(token.getText());
			case CHARACTER_LITERAL -> parseCharacter(token.getText());
			case BOOLEAN_LITERAL -> token.getText().equals("true") ? 1 : 0;
			default -> {
				// Names still left after macro expansion, and null literals, evaluate to 0.
				if (token.getType().isIdentifier() || token.getType().isKeyword()
						|| token.getType() == ETokenType.NULL_LITERAL) {
					// identifiers that are no macros evaluate to 0
					yield 0;
				}
				throw new PreprocessorException("Unexpected token in condition: " + token.getText());
			}
			};
		}

		private static long parseInteger(String text) throws PreprocessorException {
			// Digit separators and u/l suffixes are removed first, so "0x1Fu" gives 31, "017"
			// gives 15, "0b101" gives 5 and "1'000UL" gives 1000.
			String digits = text.replace("'", "").toLowerCase().replaceAll("[ul]+$", "");
			try {
				if (digits.startsWith("0x")) {
					// Parsed as unsigned, so "0xFFFFFFFFFFFFFFFF" is accepted and becomes -1 as a
					// long.
					return Long.parseUnsignedLong(digits.substring(2), 16);
				}
				if (digits.startsWith("0b")) {
					return Long.parseUnsignedLong(digits.substring(2), 2);
				}
				// The length check keeps a lone "0" in the decimal branch.
				if (digits.length() > 1 && digits.startsWith("0")) {
					return Long.parseUnsignedLong(digits.substring(1), 8);
				}
				return Long.parseUnsignedLong(digits);
			} catch (NumberFormatException e) {
				throw new PreprocessorException("Invalid number in condition: " + text);
			}
		}

		private static long parseCharacter(String text) {
			int quote = text.indexOf('\'');
			// Starts after the first quote, so a prefix such as L is skipped ("L'x'" gives 120),
			// and ends before the last character; Math.max keeps the range valid for text too
			// short to close.
			String content = text.substring(quote + 1, Math.max(quote + 1, text.length() - 1));
			// Only \n, \t, \r and \0 are mapped; any other escape yields the character after the
			// backslash, so '\'' gives 39.
			if (content.startsWith("\\") && content.length() > 1) {
				return switch (content.charAt(1)) {
				case 'n' -> '\n';
				case 't' -> '\t';
				case 'r' -> '\r';
				case '0' -> 0;
				default -> content.charAt(1);
				};
			}
			return content.isEmpty() ? 0 : content.charAt(0);
		}
	}

	/** Thrown if the preprocessor cannot process a directive or macro invocation. */
	public static class PreprocessorException extends Exception {

		/**
		 * Checked so every caller in the run must handle it; within FileRun each one is logged or
		 * turned into an error replacement rather than propagated.
		 */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public PreprocessorException(String message) {
			super(message);
		}
	}

	/** The file being preprocessed: its path, languages, current line, macros and target. */
	public static class FilePreprocessorContext {

		/** The uniform path of the file. */
		public final String uniformPath;

		/** The language of the translation unit (the file that was preprocessed first). */
		public final ELanguage translationUnitLanguage;

		/** The language of the file being processed (which may be an included file). */
		public final ELanguage compilationUnitLanguage;

		/** The (0-based) line of the token being processed. */
		public int lineNumber = 0;

		/** The macros. */
		public final ParsedMacroProvider macroProvider;

		/** The target, or null if unknown. */
		public final @Nullable TargetTriple targetTriple;

		/** Constructor. */
		public FilePreprocessorContext(String uniformPath, ELanguage translationUnitLanguage,
				ELanguage compilationUnitLanguage, ParsedMacroProvider macroProvider,
				@Nullable TargetTriple targetTriple) {
			this.uniformPath = uniformPath;
			this.translationUnitLanguage = translationUnitLanguage;
			this.compilationUnitLanguage = compilationUnitLanguage;
			this.macroProvider = macroProvider;
			this.targetTriple = targetTriple;
		}

		/** Returns the language of the translation unit. */
		public ELanguage getTranslationUnitLanguage() {
			return translationUnitLanguage;
		}

		/** Returns the language of the file being processed. */
		public ELanguage getCompilationUnitLanguage() {
			return compilationUnitLanguage;
		}

		/** Returns the definition of the macro (defined in code or by the compiler), or null. */
		public @Nullable MacroDefinition lookupMacro(String name, IncludedFilesContext includedFiles) {
			// Definitions from code come first; an explicit #undef hides a compiler-supplied macro
			// of the same name, and only otherwise is the compiler supplier asked.
			if (macroProvider.isDefined(name)) {
				return macroProvider.getDefinition(name);
			}
			if (macroProvider.isExplicitlyUndefined(name)) {
				return null;
			}
			return CompilerDefinedMacroSupplier.getMacroForName(name, includedFiles, this).orElse(null);
		}
	}

	/** The files included in a translation unit. */
	public static class IncludedFilesContext {

		/**
		 * The current chain of files from the translation unit down to the file being processed,
		 * popped as each include finishes.
		 */
		private final List<String> hierarchy = new ArrayList<>();

		/**
		 * Grows only: push adds to it and pop leaves it, so it remembers every file ever entered;
		 * the translation unit itself is only in the hierarchy.
		 */
		private final Set<String> included = new HashSet<>();

		private final Set<String> includedOnce = new HashSet<>();

		/** Constructor; the file is the translation unit. */
		public IncludedFilesContext(String translationUnitPath) {
			hierarchy.add(translationUnitPath);
		}

		/** Returns the chain of files from the translation unit to the file being processed. */
		public UnmodifiableList<String> getCurrentIncludeHierarchy() {
			// A snapshot copy, so later pushes and pops do not change what the caller holds.
			return UnmodifiableList.of(new ArrayList<>(hierarchy));
		}

		private void push(String path) {
			hierarchy.add(path);
			included.add(path);
		}

		private void pop() {
			hierarchy.removeLast();
		}

		private boolean isInHierarchy(String path) {
			return hierarchy.contains(path);
		}

		private boolean wasIncluded(String path) {
			return included.contains(path);
		}

		private void markIncludedOnce(String path) {
			includedOnce.add(path);
		}

		private boolean isIncludedOnce(String path) {
			return includedOnce.contains(path);
		}
	}

	/** What preprocessing a part of the code depended on: macros and included files. */
	public static class PreprocessorUsageInformation {

		private final Set<MacroDefinition> definitionDependencyMacros = new HashSet<>();

		private final Set<MacroDefinition> contentDependencyMacros = new HashSet<>();

		private final Set<String> includedUniformPaths = new HashSet<>();

		private final Set<String> unresolvedIncludePaths = new HashSet<>();

		/** Returns the macros whose being defined was checked. */
		public Set<MacroDefinition> getDefinitionDependencyMacros() {
			// Each getter returns the live set, so changes made through it show up in this object.
			return definitionDependencyMacros;
		}

		/** Returns the macros that were expanded. */
		public Set<MacroDefinition> getContentDependencyMacros() {
			return contentDependencyMacros;
		}

		/** Returns the uniform paths of the included files. */
		public Set<String> getIncludedUniformPaths() {
			return includedUniformPaths;
		}

		/** Returns the names of includes that could not be resolved. */
		public Set<String> getUnresolvedIncludePaths() {
			return unresolvedIncludePaths;
		}

		/** Records that it was checked whether the macro is defined. */
		void addDefinitionDependency(MacroDefinition definition) {
			definitionDependencyMacros.add(definition);
		}

		/** Records that the macro was expanded. */
		void addContentDependency(MacroDefinition definition) {
			contentDependencyMacros.add(definition);
		}

		/** Adds all information of the other one (which may be null). */
		public void addFrom(@Nullable PreprocessorUsageInformation other) {
			if (other != null) {
				definitionDependencyMacros.addAll(other.definitionDependencyMacros);
				contentDependencyMacros.addAll(other.contentDependencyMacros);
				addIncludeInfoFrom(other);
			}
		}

		/** Adds the include information of the other one (which may be null). */
		public void addIncludeInfoFrom(@Nullable PreprocessorUsageInformation other) {
			// Merges paths only; macro dependencies are left out, which is how processInclude
			// gathers a header's include information.
			if (other != null) {
				includedUniformPaths.addAll(other.includedUniformPaths);
				unresolvedIncludePaths.addAll(other.unresolvedIncludePaths);
			}
		}

		/** Returns whether nothing was recorded. */
		boolean isEmpty() {
			// FileRun uses this to decide whether a conditional directive's usage is worth a
			// replacement of its own.
			return definitionDependencyMacros.isEmpty() && contentDependencyMacros.isEmpty()
					&& includedUniformPaths.isEmpty() && unresolvedIncludePaths.isEmpty();
		}
	}
}
