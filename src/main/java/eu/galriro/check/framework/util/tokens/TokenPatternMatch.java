package eu.galriro.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

/**
 * A match of a {@link TokenPattern}: the matched range of tokens and the tokens of its groups.
 */
public class TokenPatternMatch {

	private final List<IToken> tokens;

	private final int start;

	private final int end;

	/** Per group occurrence: group index, start, end (exclusive). */
	private final List<int[]> groups;

	/** Constructor. */
	TokenPatternMatch(List<IToken> tokens, int start, int end, List<int[]> groups) {
		this.tokens = tokens;
		this.start = start;
		this.end = end;
		this.groups = new ArrayList<>(groups);
		this.groups.sort((a, b) -> Integer.compare(a[1], b[1]));
	}

	/** Returns the index of the first matched token. */
	public int getStartIndex() {
		return start;
	}

	/** Returns the index after the last matched token. */
	public int getEndIndex() {
		return end;
	}

	/** Returns the matched tokens. */
	public List<IToken> getMatchedTokens() {
		return tokens.subList(start, end);
	}

	/**
	 * Returns the indexes (in the matched token list) of the tokens of the group, in order. If the pattern defines
	 * no group 0, group 0 is the whole match.
	 */
	public List<Integer> groupIndices(int group) {
		List<Integer> result = new ArrayList<>();
		if (group == 0 && groups.stream().noneMatch(occurrence -> occurrence[0] == 0)) {
			for (int i = start; i < end; i++) {
				result.add(i);
			}
			return result;
		}
		for (int[] occurrence : groups) {
			if (occurrence[0] == group) {
				for (int i = occurrence[1]; i < occurrence[2]; i++) {
					result.add(i);
				}
			}
		}
		return result;
	}

	/** Returns the tokens of the group (empty if it did not take part in the match). */
	public List<IToken> groupTokens(int group) {
		return groupIndices(group).stream().map(tokens::get).toList();
	}

	/** Returns the concatenated texts of the tokens of the group. */
	public String groupString(int group) {
		return TokenStreamTextUtils.concatTokenTexts(groupTokens(group));
	}

	/** Returns the tokens of the group of all matches. */
	public static List<IToken> getAllTokens(List<TokenPatternMatch> matches, int group) {
		List<IToken> result = new ArrayList<>();
		for (TokenPatternMatch match : matches) {
			result.addAll(match.groupTokens(group));
		}
		return result;
	}

	@Override
	public String toString() {
		return "match [" + start + ", " + end + "): " + TokenStreamTextUtils.concatTokenTexts(getMatchedTokens(), " ");
	}
}
