package eu.galriro.check.framework.util.javascript;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds the types a JavaScript/TypeScript file exports with ES6 syntax: {@code export class A},
 * {@code export function f}, {@code export const c}, {@code export default}, the names of an export list
 * ({@code export { A, B as C }}, also when re-exported {@code from} another module) and {@code export * as ns}; a
 * module's {@code export * from} another module is the type {@code *}, which stands for the names of that module.
 */
public final class ES6DependencyUtils {

	private ES6DependencyUtils() {
		// utility class
	}

	/** Returns the exported types in type format, e.g. {@code src.util.A} for class A in src/util.js. */
	public static Set<String> extractExportedTypes(List<ShallowEntity> entities, String uniformPath) {
		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		List<IToken> tokens = JavascriptDependencyUtils.allTokens(entities);
		Set<String> result = new LinkedHashSet<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.EXPORT) {
				continue;
			}
			int next = i + 1;
			if (tokens.get(next).getType() == ETokenType.DEFAULT) {
				result.add(prefix + ".defaultExport");
				continue;
			}
			if (tokens.get(next).getType() == ETokenType.MULT && next + 2 < tokens.size()) {
				// "export * as ns from" exports ns, "export * from" the names of the module, which "*" stands for
				boolean named = tokens.get(next + 1).getText().equals("as");
				result.add(prefix + "." + (named ? tokens.get(next + 2).getText() : "*"));
				continue;
			}
			while (next < tokens.size() && (tokens.get(next).getType().isKeyword()
					|| tokens.get(next).getType() == ETokenType.MULT)) {
				next++;
			}
			if (next < tokens.size() && tokens.get(next).getType() == ETokenType.IDENTIFIER) {
				result.add(prefix + "." + tokens.get(next).getText());
			} else if (next < tokens.size() && tokens.get(next).getType() == ETokenType.LBRACE) {
				addExportListNames(tokens, next + 1, prefix, result);
			}
		}
		return result;
	}

	/**
	 * Adds the names an export list exports, starting after its opening brace: the last name of each entry, so
	 * {@code B as C} exports C and {@code B as default} the default export.
	 */
	private static void addExportListNames(List<IToken> tokens, int start, String prefix, Set<String> result) {
		String name = null;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.IDENTIFIER) {
				name = prefix + "." + tokens.get(i).getText();
			} else if (type == ETokenType.DEFAULT) {
				name = prefix + ".defaultExport";
			} else if (type == ETokenType.COMMA || type == ETokenType.RBRACE) {
				if (name != null) {
					result.add(name);
				}
				name = null;
				if (type == ETokenType.RBRACE) {
					return;
				}
			}
		}
	}
}
