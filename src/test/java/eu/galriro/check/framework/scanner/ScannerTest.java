package eu.galriro.check.framework.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests {@link Scanner}. */
class ScannerTest {

	/** In languages where line ends are tokens, the line after one is scanned from its first character. */
	@Test
	void significantNewlineKeepsNextLine() {
		List<String> texts = ScannerUtils.getTokens("x = 1\ny = 2", ELanguage.PYTHON).stream().map(IToken::getText)
				.toList();
		assertEquals(List.of("x", "=", "1", "\n", "y", "=", "2"), texts);
	}

	/** A Rust block comment holding another one ends at its own closer, not at the inner one's. */
	@Test
	void rustBlockCommentsNest() {
		List<ETokenType> types = ScannerUtils.getTokens("/* a /* b */ c */ x", ELanguage.RUST).stream()
				.map(IToken::getType).toList();
		assertEquals(List.of(ETokenType.TRADITIONAL_COMMENT, ETokenType.IDENTIFIER), types);
	}
}
