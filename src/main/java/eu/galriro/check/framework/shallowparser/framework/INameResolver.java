package eu.galriro.check.framework.shallowparser.framework;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.region.Region;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Computes the name (or subtype) of an entity from the tokens of the rule that creates it. Non-negative indexes
 * count from the start of the match (see {@link RecognizerBase#markStart()}), negative ones back from the position
 * where the node is created (-1 is the token just before it).
 */
@FunctionalInterface
public interface INameResolver {

	/**
	 * Resolves the name.
	 *
	 * @param startOffset
	 *            the offset in the tokens where the node is created.
	 */
	String resolveName(ParserState<?> state, List<IToken> tokens, int startOffset, boolean extractStringContent);

	/** Resolves to no name (null). */
	static INameResolver noName() {
		return (state, tokens, startOffset, extract) -> null;
	}

	/** Resolves to the given fixed string. */
	static INameResolver ofString(String name) {
		return (state, tokens, startOffset, extract) -> name;
	}

	/** Resolves to the text of the token at the given index. */
	static INameResolver ofIndex(int index) {
		return new IndexNameResolver(index);
	}

	/** Resolves to the texts of the tokens at the given indexes, concatenated. */
	static INameResolver ofIndices(int... indices) {
		return (state, tokens, startOffset, extract) -> {
			StringBuilder result = new StringBuilder();
			for (int index : indices) {
				String name = new IndexNameResolver(index).resolveName(state, tokens, startOffset, extract);
				if (name != null) {
					result.append(name);
				}
			}
			return result.toString();
		};
	}

	/** Resolves to the texts of the tokens from start to end (both inclusive), concatenated. */
	static INameResolver ofRange(int start, int end) {
		return new RegionNameResolver(new Region(start, end));
	}

	/** Resolves to the texts of the tokens from start to end (both inclusive), joined with the separator. */
	static INameResolver ofRange(int start, int end, String separator) {
		return new RegionNameResolver(new Region(start, end, separator));
	}

	/** Resolves to the text of the first token of the match. */
	static INameResolver firstMatchedTokenText() {
		return ofIndex(0);
	}

	/** Resolves to the text of the second token of the match. */
	static INameResolver secondMatchedTokenText() {
		return ofIndex(1);
	}

	/** Resolves to the text of the token just before the node is created. */
	static INameResolver previousTokenText() {
		return ofIndex(-1);
	}

	/** Resolves to the lower-cased name of the type of the first token of the match. */
	static INameResolver matchStartTokenTypeName() {
		return (state, tokens, startOffset, extract) -> tokens
				.get(IndexNameResolver.resolveIndex(state, startOffset, 0)).getType().name().toLowerCase();
	}

	/** Resolves to the names of the given resolvers, joined with spaces. */
	static INameResolver concat(INameResolver... resolvers) {
		return (state, tokens, startOffset, extract) -> Stream.of(resolvers)
				.map(resolver -> resolver.resolveName(state, tokens, startOffset, extract))
				.filter(name -> name != null).collect(Collectors.joining(" "));
	}
}
