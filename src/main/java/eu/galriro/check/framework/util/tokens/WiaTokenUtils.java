package eu.galriro.check.framework.util.tokens;

import java.util.List;
import java.util.Optional;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for the tokens of work items (issues, requirements, tests).
 */
public final class WiaTokenUtils {

	/** The attribute of a work item that tells whether it is closed. */
	private static final String CLOSED_ATTRIBUTE = "closed";

	private WiaTokenUtils() {
		// utility class
	}

	/**
	 * Returns whether the work item is closed, as given by its "closed" attribute ({@code closed = true} in the TOML
	 * text of the work item), or empty if it has none.
	 */
	public static Optional<Boolean> isItemClosed(List<IToken> tokens) {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			String key = tokens.get(i).getText();
			if (key.length() >= 2 && key.startsWith("\"") && key.endsWith("\"")) {
				key = key.substring(1, key.length() - 1);
			}
			if (key.equals(CLOSED_ATTRIBUTE) && tokens.get(i + 1).getType() == ETokenType.EQ
					&& tokens.get(i + 2).getType() == ETokenType.BOOLEAN_LITERAL) {
				return Optional.of(Boolean.parseBoolean(tokens.get(i + 2).getText()));
			}
		}
		return Optional.empty();
	}
}
