package eu.galriro.check.framework.scanner.highlighting;

import java.awt.Color;

import org.solmerio.lib.commons.collections.ImmutablePair;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * The colors and font styles used to highlight source code, by token class.
 */
public final class SourceCodeStyle {

	/** Style bit for bold text. */
	public static final int BOLD = 1;

	/** Style bit for italic text. */
	public static final int ITALIC = 2;

	private static final SourceCodeStyle DEFAULT_STYLE = new SourceCodeStyle();

	private SourceCodeStyle() {
		// shared instance
	}

	/** Returns the style for the language. */
	public static SourceCodeStyle get(ELanguage language) {
		return DEFAULT_STYLE;
	}

	/** Returns the color and style bits (see {@link #BOLD}, {@link #ITALIC}) of the token. */
	public ImmutablePair<Color, Integer> getStyle(IToken token) {
		ETokenType type = token.getType();
		if (type == ETokenType.DOCUMENTATION_COMMENT) {
			return new ImmutablePair<>(new Color(63, 95, 191), ITALIC);
		}
		return switch (type.getTokenClass()) {
		case KEYWORD -> new ImmutablePair<>(new Color(127, 0, 85), BOLD);
		case LITERAL -> new ImmutablePair<>(new Color(42, 0, 255), 0);
		case COMMENT -> new ImmutablePair<>(new Color(63, 127, 95), ITALIC);
		case SPECIAL -> new ImmutablePair<>(new Color(100, 100, 100), BOLD);
		case ERROR -> new ImmutablePair<>(Color.RED, 0);
		default -> new ImmutablePair<>(Color.BLACK, 0);
		};
	}
}
