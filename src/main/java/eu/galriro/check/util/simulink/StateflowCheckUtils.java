package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility methods for analysis of Stateflow charts. */
public class StateflowCheckUtils {

	/**
	 * Full keywords and their shorthands, matched by token text.
	 */
	private static final TokenPattern COMBINABLE_ACTIONS_ALTERNATIVE = new TokenPattern()
			.alternative(
					TokenPattern.text(StateflowStateAction.ENTRY),
					TokenPattern.text(StateflowStateAction.EN),
					TokenPattern.text(StateflowStateAction.EXIT),
					TokenPattern.text(StateflowStateAction.EX),
					TokenPattern.text(StateflowStateAction.DURING),
					TokenPattern.text(StateflowStateAction.DU)
			);

	/**
	 * {@link TokenPattern} that matches all combinations of combined state actions.
	 * It only matches at the beginning of the token stream and it's required to match
	 * the matching token stream up to the first ":" token.
	 * 
	 * <p>
	 * This means combinations like the following are matched: <ol>
	 * <li> en:
	 * <li> during:
	 * <li> entry, during, exit:
	 * <li> en, du:
	 * <li> ex, du, en:
	 * </ol>
	 * </p>
	 */
	private static final TokenPattern COMBINABLE_STATE_ACTIONS_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COMMA)
			.sequence(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COLON);

	/** Tokens for state actions that always have a single argument. */
	private static final Set<String> PARAMETER_TOKEN_STATE_ACTIONS = CollectionUtils.asHashSet(
			"after", "at", "before", "every"
	);

	/** Transform a Stateflow state's label into a list of {@link StateflowStateAction}s .*/
	public static List<StateflowStateAction> splitStateActionsFromStateLabel(StateflowState state) {
		String uniformPath = state.getMachine().getModel().getUniformPath();
		String stateActionLabelPart = StateflowUtils.extractStateActionsFromStateflowLabel(state);
		ELanguage language = ELanguage.MATLAB;
		// Charts using C as action language are scanned as CPP, all others as MATLAB.
		if (StateflowUtils.hasActionLanguageC(StateflowUtils.getChart(state))) {
			language = ELanguage.CPP;
		}
		List<IToken> tokens = ScannerUtils.getTokens(stateActionLabelPart, language, uniformPath);
		return splitStateActionsFromStateflowStateLabelTokens(tokens);
	}

	/**
	 * Given a list of tokens that describe (parts of) a StateFlow state's label,
	 * extract the individual state actions and their types
	 */
	@VisibleForTesting /* package-private */ 
	static @NonNull List<StateflowStateAction> splitStateActionsFromStateflowStateLabelTokens(List<IToken> tokens) {
		List<StateflowStateAction> stateActions = new ArrayList<>();
		// Code before the first declaration gets an empty declaration.
		List<IToken> currentActionDeclaration = Collections.emptyList();

		int currentTokenIndex = 0;
		// The search is top-level only, so tokens inside parentheses such as after(...) arguments
		// are never taken as an action start.
		while(currentTokenIndex < tokens.size()) {
			// Find the beginning of a state action in the current state action's payload.
			int nextActionDeclaration = TokenStreamUtils.findFirstTopLevelWithIndexPredicate(
					tokens, currentTokenIndex,
					index -> isStateActionStartIndex(index, tokens),
					Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN));
			// The rest of the tokens form the last action, possibly with empty code, e.g. when the
			// label ends right after "en:".
			if (nextActionDeclaration == -1) {
				// Add the remaining tokens as code of the current state action.
				List<IToken> currentActions = tokens.subList(currentTokenIndex, tokens.size());
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
				return stateActions;
			}

			// Skips the empty leading action when the tokens begin with a declaration.
			if (nextActionDeclaration > 0) {
				List<IToken> currentActions = tokens.subList(currentTokenIndex, nextActionDeclaration);
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
			}

			int endOfNextActionDeclaration = TokenStreamUtils
					.firstTokenMatching(tokens, nextActionDeclaration, ETokenType.COLON);
			if (endOfNextActionDeclaration == -1) {
				return stateActions;
			}

			// The declaration spans from its start through the colon inclusive, e.g. "en , du :"
			// is four tokens, and code starts after the colon.
			currentTokenIndex = endOfNextActionDeclaration + 1;
			currentActionDeclaration = tokens.subList(nextActionDeclaration, currentTokenIndex);
		}
		return stateActions;
	}

	/** Checks whether the current index is the start of a state action's declaration. */
	private static boolean isStateActionStartIndex(Integer index, List<IToken> tokens) {
		// At least two tokens are needed from index, a keyword and a colon.
		if (index >= 0 && index <= tokens.size() - 2) {
			// 1. check if something is matched by the COMBINABLE_STATE_ACTIONS_PATTERN
			if (COMBINABLE_STATE_ACTIONS_PATTERN.matchAtStartOf(tokens.subList(index, tokens.size())) != null) {
				return true;
			}

			// 2. Check for bind:
			IToken currentToken = tokens.get(index);
			IToken nextToken = tokens.get(index + 1);
			if ("bind".equals(currentToken.getText()) && nextToken.getType() == ETokenType.COLON) {
				return true;
			}

			// 3. Check for on event: or on after(...): etc.
			if (currentToken.getText().equals("on") && index + 2 < tokens.size()) {
				IToken nextNextToken = tokens.get(index + 2);
				if (nextToken.getType() == ETokenType.IDENTIFIER && nextNextToken.getType() == ETokenType.COLON) {
					return true;
				}
				// The parameter form needs six tokens from index, e.g. "on after ( x ) :".
				if (index + 5 >= tokens.size()) {
					return false;
				}
				if (PARAMETER_TOKEN_STATE_ACTIONS.contains(nextToken.getText())
						&& nextNextToken.getType() == ETokenType.LPAREN) {
					int closingIndex = TokenStreamUtils
							.findMatchingClosingToken(tokens, index + 3, ETokenType.LPAREN, ETokenType.RPAREN);
					// The closing parenthesis must be directly followed by a colon.
					return closingIndex != -1 && closingIndex + 1 < tokens.size()
							&& tokens.get(closingIndex + 1).getType() == ETokenType.COLON;
				}
			}
		}
		return false;
	}

	/**
	 * Split a transition into its parts.
	 * If the {@link StateflowTransition} has no label
	 * {@link StateflowTransitionParts#EMPTY_STATEFLOW_TRANSITION_PARTS} is returned.
	 */
	public static StateflowTransitionParts splitTransitionLabel(StateflowTransition transition) {
		String label = transition.getLabel();
		if (label == null) {
			// All labelless transitions share one empty instance.
			return StateflowTransitionParts.EMPTY_STATEFLOW_TRANSITION_PARTS;
		}

		// Newlines in the label are escaped and have to be unescaped before scanning.
		String unescapedLabel = StringUtils.unescapeChars(label, StringUtils.ESCAPE_NEWLINE);
		String uniformPath = transition.accessChart().getMachine().getModel().getUniformPath();
		ELanguage language = ELanguage.MATLAB;
		if (StateflowUtils.hasActionLanguageC(transition.accessChart())) {
			language = ELanguage.CPP;
		}
		return splitStateflowTransitionTokens(unescapedLabel, uniformPath, language);
	}

	/** Checks whether the transition's condition only contains comments or whitespace. */
	public static boolean isUnconditionalTransition(StateflowTransition transition) {
		return CollectionUtils.allMatch(splitTransitionLabel(transition).condition,
				token -> token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT
						|| token.getType().getTokenClass() == ETokenType.ETokenClass.WHITESPACE);
	}

	/** Transform a given transition label into its individual areas. */
	@VisibleForTesting /* package-private */ 
	static StateflowTransitionParts splitStateflowTransitionTokens(String label, String uniformPath,
			ELanguage language) {
		// Required to be able to differentiate between where the event finishes and
		// where the condition starts etc.
		List<IToken> tokens = ScannerUtils.getTokens(label, language, uniformPath);

		// The event or message part ends at the first brace, bracket or division token.
		int eventOrMessageEndIndex = TokenStreamUtils.endIndexIfNotFound(
				TokenStreamUtils.firstTokenMatching(tokens,
						ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.LBRACK, ETokenType.MATRIX_RIGHT_DIV,
								ETokenType.DIV)),
				tokens);

		// Each part is given by an inclusive start index and an exclusive end index.
		// If a part is not found, its range stays [tokens.size(), 0].
		int conditionStartIndex = tokens.size();
		// With start at size and end at 0, start >= end, so rescanLabel returns an empty list for
		// a missing part.
		int conditionEndIndex = 0;

		int conditionActionStartIndex = tokens.size();
		int conditionActionEndIndex = 0;

		int transitionActionStartIndex = tokens.size();
		int transitionActionEndIndex = 0;

		// Split into regions: [ condition ] { condition action } / transition action
		int currentIndex = eventOrMessageEndIndex;
		while (currentIndex < tokens.size()) {
			IToken token = tokens.get(currentIndex);
			switch (token.getType()) {
			case LBRACK:
				// A later bracket group overwrites an earlier one, so only the last condition is
				// kept.
				conditionStartIndex = currentIndex + 1;
				conditionEndIndex = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils
						.findMatchingClosingToken(tokens, conditionStartIndex, ETokenType.LBRACK, ETokenType.RBRACK),
						tokens);
				// Force progress
				currentIndex = conditionEndIndex + 1;
				break;
			case LBRACE:
				conditionActionStartIndex = currentIndex + 1;
				conditionActionEndIndex = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils
						.findMatchingClosingToken(tokens, conditionActionStartIndex, ETokenType.LBRACE,
								ETokenType.RBRACE),
						tokens);
				// Force progress
				currentIndex = conditionActionEndIndex + 1;
				break;
			case DIV:
			case MATRIX_RIGHT_DIV:
				// After '/', the transition action runs to the end of the label unless a brace
				// follows, in which case only the brace contents are taken, e.g. "/{x=1;}" gives
				// "x=1;".
				transitionActionStartIndex = currentIndex + 1;
				transitionActionEndIndex = tokens.size();
				int braceIndex = TokenStreamUtils.firstTokenMatching(tokens, transitionActionStartIndex,
						ETokenType.LBRACE);
				if (braceIndex != -1) {
					transitionActionStartIndex = braceIndex + 1;
					transitionActionEndIndex = TokenStreamUtils.endIndexIfNotFound(
							TokenStreamUtils.findMatchingClosingToken(tokens, transitionActionStartIndex,
									ETokenType.LBRACE, ETokenType.RBRACE),
							tokens);
				}
				// Force ending the loop
				currentIndex = tokens.size();
				break;
			default:
				// Skip forward to the next brace, bracket or division token.
				currentIndex = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.firstTokenMatching(tokens, currentIndex,
								ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.LBRACK,
										ETokenType.MATRIX_RIGHT_DIV, ETokenType.DIV)),
						tokens);
				break;
			}
		}

		// The event or message is tokens [0, eventOrMessageEndIndex), so a label starting with '['
		// has an empty event. Each part is rescanned from its substring, not taken as a sublist.
		return new StateflowTransitionParts(rescanLabel(label, uniformPath, language, tokens, 0, eventOrMessageEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionStartIndex, conditionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionActionStartIndex, conditionActionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, transitionActionStartIndex, transitionActionEndIndex));
	}

	/** Given the indices, this method re-scans a substring of the larger scope and returns the tokens lists from it. */
	private static List<IToken> rescanLabel(String label, String uniformPath, ELanguage language,
			List<IToken> tokens, int inclusiveStartIndex, int exclusiveEndIndex) {
		if (inclusiveStartIndex >= exclusiveEndIndex) {
			return Collections.emptyList();
		}

		// The end offset is inclusive, hence +1, e.g. a token spanning offsets 3..5 gives
		// substring(3, 6).
		int labelStartIndex = tokens.get(inclusiveStartIndex).getOffset();
		int labelEndIndex = tokens.get(exclusiveEndIndex - 1).getEndOffset() + 1;
		return ScannerUtils.getTokens(label.substring(labelStartIndex, labelEndIndex),
				language, uniformPath);
	}

	/** Splits a list of token into lines. One line is represented as a list of tokens. */
	public static List<List<IToken>> splitLines(List<IToken> actionCode) {
		List<List<IToken>> lines = new ArrayList<>();
		// Starts at 0 so the first token with a positive line number opens a new line.
		int currentLineNumber = 0;
		List<IToken> currentLine = new ArrayList<>();
		for (IToken token : actionCode) {
			// Ignore the EOL itself.
			if (token.getType() == ETokenType.EOL) {
				continue;
			}

			// At this point we have received a token that belongs to another line than the
			// previous ones.
			if (token.getLineNumber() > currentLineNumber) {
				// Avoids adding an empty line when the first token opens a new line.
				if (!currentLine.isEmpty()) {
					lines.add(currentLine);
				}
				currentLine = new ArrayList<>();
				currentLineNumber = token.getLineNumber();
			}

			currentLine.add(token);
		}
		if (!currentLine.isEmpty()) {
			lines.add(currentLine);
		}
		return lines;
	}
}
