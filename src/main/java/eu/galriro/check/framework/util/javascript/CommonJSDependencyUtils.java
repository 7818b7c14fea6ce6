/*
 * Scans the joined tokens of all given entities for CommonJS export assignments and turns each
 * into a type name under the file's path in type format. An assignment to module.exports itself
 * yields the bare prefix, while module.exports.name = ... or exports.name = ... yields the prefix
 * plus the name. A linked set keeps first-seen order and drops repeats.
 */
package eu.galriro.check.framework.util.javascript;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds the types a JavaScript file exports with CommonJS syntax: {@code module.exports = ...} (the file itself)
 * and {@code module.exports.name = ...} or {@code exports.name = ...}.
 */
public final class CommonJSDependencyUtils {

	private CommonJSDependencyUtils() {
		// utility class
	}

	/** Returns the exported types in type format. */
	public static Set<String> extractExportedTypeNames(List<ShallowEntity> entities, String uniformPath) {
		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		List<IToken> tokens = JavascriptDependencyUtils.allTokens(entities);
		Set<String> result = new LinkedHashSet<>();
		// The bound keeps i + 1 and i + 2 in range for the module.exports test.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			int exportsIndex = -1;
			if (hasText(tokens, i, "module") && tokens.get(i + 1).getType() == ETokenType.DOT
					&& hasText(tokens, i + 2, "exports") && (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)) {
				exportsIndex = i + 2;
			} else if (hasText(tokens, i, "exports") && (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)) {
				exportsIndex = i;
			}
			if (exportsIndex < 0 || exportsIndex + 1 >= tokens.size()) {
				continue;
			}
			IToken next = tokens.get(exportsIndex + 1);
			// The check exportsIndex != i rejects a bare exports = ..., so only module.exports =
			// ... marks the whole file as exported.
			if (next.getType() == ETokenType.EQ && exportsIndex != i) {
				result.add(prefix);
			} else if (next.getType() == ETokenType.DOT && exportsIndex + 3 < tokens.size()
					&& tokens.get(exportsIndex + 2).getType() == ETokenType.IDENTIFIER
					&& tokens.get(exportsIndex + 3).getType() == ETokenType.EQ) {
				// For src/a.js and exports.foo = 1, this adds src.a.foo.
				result.add(prefix + "." + tokens.get(exportsIndex + 2).getText());
			}
		}
		return result;
	}

	private static boolean hasText(List<IToken> tokens, int index, String text) {
		return tokens.get(index).getType() == ETokenType.IDENTIFIER && tokens.get(index).getText().equals(text);
	}
}
