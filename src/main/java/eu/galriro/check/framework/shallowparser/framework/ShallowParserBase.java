package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class of the shallow parsers. A parser holds, per parser state, a list of rules (built with
 * {@link #inState} and the builder methods of {@link RecognizerBase}); parsing tries the rules of the current state
 * in the order they were created and creates the entities of the first rule that matches.
 *
 * @param <STATE>
 *            the parser states of the language.
 */
public abstract class ShallowParserBase<STATE extends Enum<STATE>> {

	private final Class<STATE> stateClass;

	private final STATE initialState;

	private final Map<STATE, List<RecognizerBase<STATE>>> rules;

	/** Constructor. */
	protected ShallowParserBase(Class<STATE> stateClass, STATE initialState) {
		this.stateClass = stateClass;
		this.initialState = initialState;
		this.rules = new EnumMap<>(stateClass);
	}

	/** Starts a new rule that applies in the given states. */
	@SuppressWarnings("unchecked")
	protected RecognizerBase<STATE> inState(STATE... states) {
		return inStates(List.of(states));
	}

	private RecognizerBase<STATE> inStates(Iterable<STATE> states) {
		RecognizerBase<STATE> start = RecognizerUtils.emptyRecognizer();
		for (STATE state : states) {
			rules.computeIfAbsent(state, key -> new ArrayList<>()).add(start);
		}
		return start;
	}

	/** Starts a new rule that applies in all states. */
	protected RecognizerBase<STATE> inAnyState() {
		return inStates(EnumSet.allOf(stateClass));
	}

	/** Returns the rules of the state, in order. */
	List<RecognizerBase<STATE>> getRules(STATE state) {
		return rules.getOrDefault(state, Collections.emptyList());
	}

	/** Creates a free-standing recognizer (e.g. for use as sub-recognizer) from the given builder. */
	protected RecognizerBase<STATE> createRecognizer(RecognizerUtils.RecognizerBuilder<STATE> builder) {
		return RecognizerUtils.createRecognizer(builder);
	}

	/**
	 * Ends the node and, if the next token matches the continuation matcher, asks for the next entity to be
	 * parsed as its continuation (see {@link RecognizerBase#endNodeWithContinuation()}).
	 */
	public void endWithPossibleContinuation(RecognizerBase<STATE> recognizer, ITokenMatcher continuationMatcher) {
		recognizer.sequenceBefore(continuationMatcher).endNodeWithContinuation();
		recognizer.endNode();
	}

	/**
	 * Parses the tokens from the initial state. Where no rule matches, the token is skipped.
	 */
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		return parse(initialState, tokens);
	}

	/** Parses the tokens starting in the given state. Where no rule matches, the token is skipped. */
	public List<ShallowEntity> parse(STATE state, List<IToken> tokens) {
		List<IToken> filteredTokens = new ArrayList<>();
		IToken previousToken = null;
		for (IToken token : tokens) {
			if (!isFilteredToken(token, previousToken)) {
				filteredTokens.add(token);
			}
			previousToken = token;
		}
		return parseFiltered(state, filteredTokens);
	}

	/** Returns whether the token is dropped before parsing; by default comments are. */
	protected boolean isFilteredToken(IToken token, IToken previousToken) {
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}

	private List<ShallowEntity> parseFiltered(STATE state, List<IToken> tokens) {
		ParserState<STATE> parserState = new ParserState<>(this, tokens);
		int offset = 0;
		while (offset < tokens.size()) {
			int next = parserState.parseUntil(state, offset);
			offset = next > offset ? next : offset + 1;
		}
		return parserState.getTopLevelEntities();
	}
}
