package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.IToken;

/**
 * The state of one run of a {@link ShallowParserBase}: the entities found so far, the nodes still open and the
 * start of the current match. Recognizers change it while matching; the parser takes snapshots and restores them
 * when an alternative fails.
 *
 * @param <STATE>
 *            the parser states of the language.
 */
public class ParserState<STATE extends Enum<STATE>> {

	private final ShallowParserBase<STATE> parser;

	private final List<IToken> tokens;

	private final List<ShallowEntity> topLevelEntities = new ArrayList<>();

	/** The nodes created but not yet ended, innermost last. */
	private final List<ShallowEntity> openNodes = new ArrayList<>();

	/** Start of the current rule's match. */
	private int ruleStart = 0;

	/** Start of the current match for name resolution, see {@link RecognizerBase#markStart()}. */
	private int currentMatchStart = 0;

	/** Number of open nodes when the current rule started. */
	private int ruleBaseDepth = 0;

	/** Whether the last ended node asked for a continuation. */
	private boolean continuation = false;

	/** Constructor. */
	ParserState(ShallowParserBase<STATE> parser, List<IToken> tokens) {
		this.parser = parser;
		this.tokens = tokens;
	}

	/** Returns the tokens being parsed. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the start offset of the current match, used to resolve names. */
	public int getCurrentMatchStart() {
		return currentMatchStart;
	}

	/** Sets the start offset of the current match. */
	void setCurrentMatchStart(int currentMatchStart) {
		this.currentMatchStart = currentMatchStart;
	}

	/** Returns the innermost open node, or null if none is open. */
	public @Nullable ShallowEntity getCurrentNode() {
		return openNodes.isEmpty() ? null : openNodes.getLast();
	}

	/** Returns the entities found at the top level. */
	List<ShallowEntity> getTopLevelEntities() {
		return topLevelEntities;
	}

	/**
	 * Parses exactly one entity (and the ones continuing it) in the given state, as children of the current node.
	 * Returns the offset after it, or {@link RecognizerBase#NO_MATCH}.
	 */
	public int parse(STATE state, List<IToken> tokens, int startOffset) {
		int next = matchRule(state, startOffset);
		if (next == RecognizerBase.NO_MATCH) {
			return next;
		}
		while (continuation && next < tokens.size()) {
			continuation = false;
			int continued = matchRule(state, next);
			if (continued == RecognizerBase.NO_MATCH) {
				break;
			}
			next = continued;
		}
		continuation = false;
		return next;
	}

	/** Parses entities in the given state as long as rules match; returns the offset where it stopped. */
	int parseUntil(STATE state, int startOffset) {
		int offset = startOffset;
		while (offset < tokens.size()) {
			int next = parse(state, tokens, offset);
			if (next == RecognizerBase.NO_MATCH) {
				break;
			}
			offset = next;
		}
		return offset;
	}

	/** Tries the rules of the state in order and returns the end of the first that matches and consumes tokens. */
	private int matchRule(STATE state, int offset) {
		int savedRuleStart = ruleStart;
		int savedMatchStart = currentMatchStart;
		int savedBaseDepth = ruleBaseDepth;
		try {
			for (RecognizerBase<STATE> rule : parser.getRules(state)) {
				Snapshot snapshot = save();
				ruleStart = offset;
				currentMatchStart = offset;
				ruleBaseDepth = openNodes.size();
				continuation = false;
				int next = rule.matches(this, tokens, offset);
				if (next != RecognizerBase.NO_MATCH && next > offset) {
					return next;
				}
				restore(snapshot);
			}
			return RecognizerBase.NO_MATCH;
		} finally {
			ruleStart = savedRuleStart;
			currentMatchStart = savedMatchStart;
			ruleBaseDepth = savedBaseDepth;
		}
	}

	/** Opens a new node starting at the start of the current rule. */
	void openNode(EShallowEntityType type, String subtype, @Nullable String name) {
		ShallowEntity node = new ShallowEntity(type, subtype, name, tokens, Math.min(ruleStart, tokens.size()));
		ShallowEntity parent = getCurrentNode();
		if (parent == null) {
			topLevelEntities.add(node);
		} else {
			parent.addChild(node);
		}
		openNodes.add(node);
	}

	/** Returns the offset where the current rule started. */
	int getRuleStart() {
		return ruleStart;
	}

	/** Ends the innermost open node before the given offset. */
	void endNode(int offset, boolean withContinuation) {
		if (openNodes.isEmpty()) {
			throw new IllegalStateException("endNode() without open node");
		}
		ShallowEntity node = openNodes.removeLast();
		node.setEndTokenIndex(offset);
		node.setCompleted(true);
		continuation = withContinuation;
	}

	/**
	 * At the end of the tokens, ends the nodes the current rule opened as incomplete. Returns the end of the tokens
	 * if there were such nodes, else {@link RecognizerBase#NO_MATCH}.
	 */
	int closeIncompleteNodesAtEnd(int offset) {
		if (offset < tokens.size() || openNodes.size() <= ruleBaseDepth) {
			return RecognizerBase.NO_MATCH;
		}
		while (openNodes.size() > ruleBaseDepth) {
			ShallowEntity node = openNodes.removeLast();
			node.setEndTokenIndex(tokens.size());
			node.setCompleted(false);
		}
		return tokens.size();
	}

	/** Saves the parts of the state that matching changes. */
	public Snapshot save() {
		return new Snapshot(this);
	}

	/** Restores a saved state, undoing what matching did since. */
	public void restore(Snapshot snapshot) {
		snapshot.restore(this);
	}

	/** What {@link #save()} keeps. */
	public static final class Snapshot {

		private final List<ShallowEntity> openNodes;

		private final int[] childCounts;

		private final int topLevelCount;

		private final int ruleStart;

		private final int currentMatchStart;

		private final boolean continuation;

		private Snapshot(ParserState<?> state) {
			openNodes = new ArrayList<>(state.openNodes);
			childCounts = openNodes.stream().mapToInt(ShallowEntity::getChildCount).toArray();
			topLevelCount = state.topLevelEntities.size();
			ruleStart = state.ruleStart;
			currentMatchStart = state.currentMatchStart;
			continuation = state.continuation;
		}

		private void restore(ParserState<?> state) {
			state.openNodes.clear();
			state.openNodes.addAll(openNodes);
			for (int i = 0; i < openNodes.size(); i++) {
				ShallowEntity node = openNodes.get(i);
				node.truncateChildren(childCounts[i]);
				node.setEndTokenIndex(-1);
				node.setCompleted(false);
			}
			while (state.topLevelEntities.size() > topLevelCount) {
				state.topLevelEntities.removeLast();
			}
			state.ruleStart = ruleStart;
			state.currentMatchStart = currentMatchStart;
			state.continuation = continuation;
		}
	}
}
