package org.solmerio.engine.index.dependencies.javascript;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * The path mappings of the TypeScript configurations that apply to a file, from the most to the least specific
 * configuration. A mapping maps a module name pattern to a path pattern; a pattern ending in {@value #WILDCARD} is
 * half-open and matches every name starting with the part before it.
 */
public class TypescriptPathMappings {

	/** The wildcard that ends a half-open pattern. */
	private static final String WILDCARD = "*";

	/** The mappings from module name pattern to (resolved) path pattern, in the order they were added. */
	private final PairList<String, String> mappings = new PairList<>();

	/** Adds a mapping; mappings added earlier take precedence. */
	public void addMapping(String alias, String resolvedPath) {
		mappings.add(alias, resolvedPath);
	}

	/** Returns the paths the given import may resolve to through the mappings, in the order of precedence. */
	public List<String> resolvePathPrefix(String importString) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < mappings.size(); i++) {
			String alias = mappings.getFirst(i);
			String path = mappings.getSecond(i);
			if (alias.endsWith(WILDCARD)) {
				String aliasPrefix = alias.substring(0, alias.length() - WILDCARD.length());
				if (importString.startsWith(aliasPrefix)) {
					result.add(stripWildcard(path) + importString.substring(aliasPrefix.length()));
				}
			} else if (importString.equals(alias)) {
				result.add(path);
			}
		}
		return result;
	}

	/** Removes a trailing wildcard from the path pattern. */
	private static String stripWildcard(String path) {
		if (path.endsWith(WILDCARD)) {
			return path.substring(0, path.length() - WILDCARD.length());
		}
		return path;
	}
}
