package eu.galriro.check.framework.shallowparser;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Iterates over tokens from a start index and tracks the nesting of opening and closing delimiters, so callers
 * can tell tokens at the top level from nested ones.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	private final List<IToken> tokens;

	private final Collection<ETokenType> openingTypes;

	private final Collection<ETokenType> closingTypes;

	/** The index of the token the last {@link #next()} returned. */
	private int currentIndex;

	private int depth = 0;

	private boolean topLevel = true;

	/** Constructor; iteration starts at the token at the start index. */
	public NestingAwareTokenIterator(List<IToken> tokens, int start, Collection<ETokenType> openingTypes,
			Collection<ETokenType> closingTypes) {
		this.tokens = tokens;
		this.currentIndex = start - 1;
		this.openingTypes = openingTypes;
		this.closingTypes = closingTypes;
	}

	@Override
	public boolean hasNext() {
		return currentIndex + 1 < tokens.size();
	}

	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(++currentIndex);
		ETokenType type = token.getType();
		if (openingTypes.contains(type)) {
			topLevel = depth == 0;
			depth++;
		} else if (closingTypes.contains(type) && depth > 0) {
			depth--;
			topLevel = false;
		} else {
			topLevel = depth == 0;
		}
		return token;
	}

	/**
	 * Returns whether the token the last {@link #next()} returned is at the top level: not within a nested group.
	 * An opening delimiter at the top level is at the top level; the delimiter closing it is not.
	 */
	public boolean isTopLevel() {
		return topLevel;
	}

	/** Returns the index of the token the last {@link #next()} returned. */
	public int getCurrentIndex() {
		return currentIndex;
	}
}
