package eu.galriro.check.framework.shallowparser.languages.cpp;

import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Recognizes the names of C++ attributes such as {@code [[fallthrough]]}, optionally with a vendor namespace
 * (e.g. {@code clang::fallthrough}).
 */
final class AttributeNames {

	private AttributeNames() {
		// utility class
	}

	/** Returns whether the attribute at the offset (after "[[") has the name and ends there with "]]". */
	static boolean matchesAttribute(List<IToken> tokens, int offset, String name) {
		int index = offset;
		if (index + 2 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.SCOPE) {
			// vendor namespace
			index += 2;
		}
		return index + 2 < tokens.size() && tokens.get(index).getText().equals(name)
				&& tokens.get(index + 1).getType() == ETokenType.RBRACK
				&& tokens.get(index + 2).getType() == ETokenType.RBRACK;
	}
}
