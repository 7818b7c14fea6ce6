package eu.galriro.check.framework.util.javascript;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds the namespaces a file using the Closure library declares ({@code goog.provide('a.b')},
 * {@code goog.module('a.b')}) and those it requires ({@code goog.require('c.d')}), with the places that use them.
 */
public class ClosureJavaScriptDependencyExtractor {

	/** Returns the namespaces the entities declare. */
	public static List<String> getDeclaredNamespaces(List<ShallowEntity> entities) {
		List<IToken> tokens = JavascriptDependencyUtils.allTokens(entities);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			String namespace = googCallArgument(tokens, i, "provide");
			if (namespace == null) {
				namespace = googCallArgument(tokens, i, "module");
			}
			if (namespace != null) {
				result.add(namespace);
			}
		}
		return result;
	}

	/**
	 * Returns the dependencies: for each declared namespace, the required namespaces with the require calls and
	 * the uses of the namespace in the code.
	 */
	public ClosureDependencyResult getActualDependencies(List<ShallowEntity> entities, List<IToken> tokens) {
		SetMap<String, IToken> required = new SetMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			String namespace = googCallArgument(tokens, i, "require");
			if (namespace != null) {
				required.add(namespace, tokens.get(i + 4));
			}
		}
		for (int i = 0; i < tokens.size(); i++) {
			for (String namespace : new ArrayList<>(required.getKeys())) {
				if (startsQualifiedName(tokens, i, namespace)) {
					required.add(namespace, tokens.get(i));
				}
			}
		}
		Map<String, SetMap<String, IToken>> result = new LinkedHashMap<>();
		for (String declared : getDeclaredNamespaces(entities)) {
			result.put(declared, required);
		}
		return new ClosureDependencyResult(result);
	}

	/** Returns the argument of a call {@code goog.<method>('...')} starting at the index, or null. */
	private static String googCallArgument(List<IToken> tokens, int index, String method) {
		if (index + 5 >= tokens.size() || !tokens.get(index).getText().equals("goog")
				|| tokens.get(index + 1).getType() != ETokenType.DOT || !tokens.get(index + 2).getText().equals(method)
				|| tokens.get(index + 3).getType() != ETokenType.LPAREN
				|| tokens.get(index + 4).getType() != ETokenType.STRING_LITERAL
				|| tokens.get(index + 5).getType() != ETokenType.RPAREN) {
			return null;
		}
		return JavascriptDependencyUtils.unquote(tokens.get(index + 4));
	}

	/** Returns whether the dotted name starts at the index (not preceded by a dot). */
	private static boolean startsQualifiedName(List<IToken> tokens, int index, String name) {
		if (index > 0 && tokens.get(index - 1).getType() == ETokenType.DOT) {
			return false;
		}
		String[] parts = name.split("\\.");
		for (int part = 0; part < parts.length; part++) {
			int tokenIndex = index + 2 * part;
			if (tokenIndex >= tokens.size() || !tokens.get(tokenIndex).getText().equals(parts[part])
					|| part > 0 && tokens.get(tokenIndex - 1).getType() != ETokenType.DOT) {
				return false;
			}
		}
		return true;
	}
}
