package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

/**
 * Expands macro invocations in token lists. Each token carries a set of macro names it must not be expanded by
 * (its "hide set", see {@link TokenDisablingContext}), which ends recursion as the C standard requires.
 */
public class MacroInvocationPreprocessor {

	private final MacroExpansionStepsLogger logger;

	/** Constructor. */
	public MacroInvocationPreprocessor(MacroExpansionStepsLogger logger) {
		this.logger = logger;
	}

	/**
	 * Expands all macro invocations in the tokens. The arguments of a function-like macro invocation at the end of
	 * the tokens may continue into the following tokens. Returns the expanded tokens and the number of following
	 * tokens consumed that way.
	 */
	public Pair<List<IToken>, Integer> expandMacrosInTokenList(List<IToken> tokens, List<IToken> followingTokens,
			FilePreprocessorContext context, TokenDisablingContext disablingContext,
			PreprocessorUsageInformation usage, IncludedFilesContext includedFiles) throws PreprocessorException {
		List<IToken> input = new ArrayList<>(tokens);
		input.addAll(followingTokens);
		int boundary = tokens.size();
		int consumedFollowing = 0;
		List<IToken> output = new ArrayList<>();
		int index = 0;
		while (index < boundary) {
			IToken token = input.get(index);
			MacroDefinition definition = findInvokedMacro(input, index, context, disablingContext, includedFiles);
			if (definition == null) {
				output.add(token);
				index++;
				continue;
			}
			int end = index + 1;
			List<List<IToken>> arguments = Collections.emptyList();
			if (definition.isFunctionMacro) {
				int open = skipComments(input, index + 1);
				int close = findClosingParenthesis(input, open);
				if (close == -1) {
					throw new PreprocessorException("Unterminated invocation of macro " + definition.macroName);
				}
				arguments = splitArguments(input.subList(open + 1, close), definition);
				end = close + 1;
			}
			usage.addContentDependency(definition);
			Set<String> hideSet = new HashSet<>(disablingContext.getHideSet(token));
			hideSet.add(definition.macroName);
			List<IToken> expansion = substitute(definition, arguments, token, context, disablingContext, usage,
					includedFiles);
			for (IToken expanded : expansion) {
				disablingContext.addToHideSet(expanded, hideSet);
			}
			logger.logStatusMessage(expansion, "expand " + definition.macroName + ":", disablingContext);
			if (end > boundary) {
				consumedFollowing += end - boundary;
				boundary = end;
			}
			input.subList(index, end).clear();
			input.addAll(index, expansion);
			boundary += expansion.size() - (end - index);
		}
		return new Pair<>(output, consumedFollowing);
	}

	/** Returns the macro invoked at the index, or null if the token there is no (expandable) invocation. */
	private static @Nullable MacroDefinition findInvokedMacro(List<IToken> input, int index,
			FilePreprocessorContext context, TokenDisablingContext disablingContext, IncludedFilesContext includedFiles) {
		IToken token = input.get(index);
		if (!(token.getType().isIdentifier() || token.getType().isKeyword()) || disablingContext.isPaintedBlue(token)) {
			return null;
		}
		MacroDefinition definition = context.lookupMacro(token.getText(), includedFiles);
		if (definition == null) {
			return null;
		}
		if (definition.isFunctionMacro) {
			int next = skipComments(input, index + 1);
			if (next >= input.size() || input.get(next).getType() != ETokenType.LPAREN) {
				return null;
			}
		}
		return definition;
	}

	private static int skipComments(List<IToken> tokens, int index) {
		int next = index;
		while (next < tokens.size() && tokens.get(next).getType().isComment()) {
			next++;
		}
		return next;
	}

	/** Returns the index of the parenthesis closing the one at the index, or -1. */
	private static int findClosingParenthesis(List<IToken> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Splits the tokens between the parentheses of an invocation into its arguments. */
	private static List<List<IToken>> splitArguments(List<IToken> tokens, MacroDefinition definition) {
		List<List<IToken>> arguments = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			boolean inVariadic = definition.isVariadic && arguments.size() >= definition.parameterNames.size() - 1;
			if (depth == 0 && type == ETokenType.COMMA && !inVariadic) {
				arguments.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			if (!type.isComment()) {
				current.add(token);
			}
		}
		if (!tokens.isEmpty() || !definition.parameterNames.isEmpty()) {
			arguments.add(current);
		}
		return arguments;
	}

	/** Replaces the parameters in the replacement list and applies the # and ## operators. */
	private List<IToken> substitute(MacroDefinition definition, List<List<IToken>> arguments, IToken invocation,
			FilePreprocessorContext context, TokenDisablingContext disablingContext,
			PreprocessorUsageInformation usage, IncludedFilesContext includedFiles) throws PreprocessorException {
		List<IToken> body = definition.replacementList;
		PairList<String, List<IToken>> expandedArguments = new PairList<>();
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			int parameter = definition.isFunctionMacro ? definition.getParameterIndex(token.getText()) : -1;
			if (definition.isFunctionMacro && token.getType() == ETokenType.HASH && i + 1 < body.size()
					&& definition.getParameterIndex(body.get(i + 1).getText()) >= 0) {
				List<IToken> argument = argument(arguments, definition.getParameterIndex(body.get(i + 1).getText()));
				result.add(newToken(invocation, ETokenType.STRING_LITERAL, stringify(argument)));
				i++;
			} else if (parameter >= 0) {
				List<IToken> argument = argument(arguments, parameter);
				boolean concatenated = i > 0 && body.get(i - 1).getType() == ETokenType.CONCATENATION
						|| i + 1 < body.size() && body.get(i + 1).getType() == ETokenType.CONCATENATION;
				if (concatenated && argument.isEmpty()) {
					result.add(newToken(invocation, token.getType(), ""));
				} else if (concatenated) {
					result.addAll(copy(argument, invocation, disablingContext));
				} else {
					List<IToken> expanded = expandMacrosInTokenList(argument, Collections.emptyList(), context,
							disablingContext, usage, includedFiles).getFirst();
					expandedArguments.add(token.getText(), expanded);
					result.addAll(copy(expanded, invocation, disablingContext));
				}
			} else {
				result.add(newToken(invocation, token.getType(), token.getText()));
			}
		}
		result = concatenate(result, invocation);
		if (NonStandardSemanticsMacroInvocationProcessor.isNonStandardSemanticsMacro(definition)) {
			for (int parameter = 0; parameter < definition.parameterNames.size(); parameter++) {
				String name = definition.parameterNames.get(parameter);
				if (!expandedArguments.getFirstList().contains(name)) {
					expandedArguments.add(name, argument(arguments, parameter));
				}
			}
			result = new ArrayList<>(NonStandardSemanticsMacroInvocationProcessor.evaluateNonStandardSemanticsMacro(
					result, expandedArguments, definition, context));
		}
		return result;
	}

	private static List<IToken> argument(List<List<IToken>> arguments, int index) {
		return index < arguments.size() ? arguments.get(index) : Collections.emptyList();
	}

	/** Applies the ## operator: pastes the texts of the tokens around it and scans the result. */
	private static List<IToken> concatenate(List<IToken> tokens, IToken invocation) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.CONCATENATION) {
				result.add(token);
				continue;
			}
			if (i + 1 >= tokens.size()) {
				break;
			}
			IToken right = tokens.get(++i);
			if (result.isEmpty()) {
				result.add(right);
				continue;
			}
			IToken left = result.removeLast();
			if (left.getType() == ETokenType.COMMA && right.getText().isEmpty()) {
				// GNU: ", ## __VA_ARGS__" with empty variable arguments drops the comma
				continue;
			}
			for (IToken pasted : ScannerUtils.getTokens(left.getText() + right.getText(), invocation.getLanguage(),
					CPreprocessingUtils.MACRO_ORIGIN_MARK)) {
				result.add(newToken(invocation, pasted.getType(), pasted.getText()));
			}
		}
		return result;
	}

	/** Turns the argument into a string literal as the # operator does. */
	private static String stringify(List<IToken> argument) {
		String text = TokenStreamTextUtils.concatTokenTexts(argument, " ");
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Copies the tokens to the position of the invocation, keeping their hide sets. */
	private static List<IToken> copy(List<IToken> tokens, IToken invocation, TokenDisablingContext disablingContext) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			IToken copy = newToken(invocation, token.getType(), token.getText());
			disablingContext.addToHideSet(copy, disablingContext.getHideSet(token));
			result.add(copy);
		}
		return result;
	}

	private static IToken newToken(IToken invocation, ETokenType type, String text) {
		return invocation.newToken(type, invocation.getOffset(), invocation.getLineNumber(), text,
				CPreprocessingUtils.MACRO_ORIGIN_MARK);
	}

	/**
	 * Keeps for each token the names of the macros it must not be expanded by: the macros whose expansion
	 * produced it. A token whose own name is among them is "painted blue" and never expanded.
	 */
	public static class TokenDisablingContext {

		private final Map<IToken, Set<String>> hideSets = new IdentityHashMap<>();

		/** Returns the names of the macros the token must not be expanded by. */
		public Set<String> getHideSet(IToken token) {
			return hideSets.getOrDefault(token, Collections.emptySet());
		}

		/** Adds macro names to the hide set of the token. */
		public void addToHideSet(IToken token, Set<String> names) {
			hideSets.computeIfAbsent(token, key -> new HashSet<>()).addAll(names);
		}

		/** Returns whether the token names a macro it must not be expanded by. */
		public boolean isPaintedBlue(IToken token) {
			return getHideSet(token).contains(token.getText());
		}
	}
}
