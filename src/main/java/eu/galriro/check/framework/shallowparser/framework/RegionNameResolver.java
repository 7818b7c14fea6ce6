package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.region.Region;

/**
 * Implementation of an {@link INameResolver} which uses a region of tokens.
 */
class RegionNameResolver implements INameResolver {

	private final Region region;

	public RegionNameResolver(Region region) {
		// A null region fails here at construction rather than later during resolution.
		this.region = Objects.requireNonNull(region, "region");
	}

	@Override
	public String resolveName(ParserState<?> state, List<IToken> tokens, int startOffset, boolean extractStringContent) {
		int start = IndexNameResolver.resolveIndex(state, startOffset, region.getStart());
		int end = IndexNameResolver.resolveIndex(state, startOffset, region.getEnd());

		StringBuilder sb = new StringBuilder();
		// a known origin is used as the separator between the region's tokens
		boolean hasOrigin = !region.getOrigin().equals("Unknown origin");
		// The end is inclusive, so equal bounds yield exactly one token.
		for (int i = start; i <= end; i++) {
			// The origin is placed only between tokens, never before the first. For example,
			// tokens a, b, c with origin "." give "a.b.c".
			if (i > start && hasOrigin) {
				sb.append(region.getOrigin());
			}
			sb.append(tokens.get(i).getNormalizedText(extractStringContent));
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		return region.toString();
	}
}
