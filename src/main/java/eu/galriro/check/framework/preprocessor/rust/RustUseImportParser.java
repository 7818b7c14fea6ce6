package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Parses `use` declarations to find imports of local macros.
 * Handles both simple paths and complex use tree syntax.
 */
public final class RustUseImportParser {

	private RustUseImportParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	private static final Set<ETokenType> LOCAL_PATH_PREFIXES = Set.of(
			ETokenType.SELF, ETokenType.CRATE, ETokenType.SUPER);

	private static final Set<ETokenType> PATH_TOKEN_TYPES = Set.of(
			ETokenType.IDENTIFIER, ETokenType.SCOPE, ETokenType.MULT);

	/**
	 * Represents a `use` import declaration.
	 *
	 * Examples:
	 * <ul>
	 *   <li>`crate::macros::local_macro;` becomes UseImport("crate", "macros", "local_macro", "local_macro", "local_macro")</li>
	 *   <li>`crate::macros::local_macro as foo;` becomes UseImport("crate", "macros", "local_macro", "local_macro", "foo")</li>
	 *   <li>`crate::macros::*;` becomes UseImport("crate", "macros", null, "*", "*")</li>
	 *   <li>`crate::config::Config;` becomes UseImport("crate", "config", "Config", "Config", "Config")</li>
	 *   <li>`external::macros::macro;` is filtered as non-local</li>
	 * </ul>
	 *
	 * @param pathPrefix The path prefix: "crate", "self", or "super"
	 * @param modulePath The module path between prefix and name (e.g., "macros" or "macros::sub"), or null if direct
	 * @param resolvedMacroName The macro/type name being imported (e.g., "local_macro"), or null for glob and self imports
	 * @param originalName The imported name before any `as` renaming ("*" for glob imports, "self" for self imports)
	 * @param registeredName The name available in this file (after `as` renaming, or same as originalName)
	 */
	public record UseImport(String pathPrefix, @Nullable String modulePath,
			@Nullable String resolvedMacroName, String originalName, String registeredName) {
	}

	/**
	 * Finds local `use` imports from "crate", "self", or "super".
	 * Handles both simple paths and use tree syntax.
	 */
	public static List<UseImport> findLocalUseImports(List<IToken> tokens,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		List<UseImport> imports = new ArrayList<>();

		// Each iteration starts at most one import declaration; the loop index is only moved by
		// the cfg skip, so tokens inside a parsed path are revisited, but they are never a USE
		// token and are passed over.
		for (int i = 0; i < tokens.size(); ++i) {
			// Tokens covered by cfg replacements are not considered
			i = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}

			if (tokens.get(i).getType() != ETokenType.USE) {
				continue;
			}

			// Comments between `use` and the path are ignored; running off the end means an
			// incomplete declaration and nothing is recorded.
			int pathStartIndex = RustAttributeUtils.skipComments(tokens, i + 1);
			if (pathStartIndex >= tokens.size()) {
				continue;
			}

			ETokenType prefixType = tokens.get(pathStartIndex).getType();
			// Only paths starting with self, crate or super are kept; any other first token,
			// including an external crate name, drops the whole declaration.
			if (!LOCAL_PATH_PREFIXES.contains(prefixType)) {
				continue;
			}
			String localPrefix = tokens.get(pathStartIndex).getText();

			int afterPrefixIndex = RustAttributeUtils.skipComments(tokens, pathStartIndex + 1);
			// A bare `use crate;` or a prefix not followed by `::` is not treated as an import.
			if (afterPrefixIndex >= tokens.size() || tokens.get(afterPrefixIndex).getType() != ETokenType.SCOPE) {
				continue;
			}

			int afterScopeIndex = RustAttributeUtils.skipComments(tokens, afterPrefixIndex + 1);
			if (afterScopeIndex >= tokens.size()) {
				continue;
			}

			// The first token after `prefix::` picks one of three shapes: glob, brace group or
			// plain path.
			if (tokens.get(afterScopeIndex).getType() == ETokenType.MULT) {
				// Glob import: crate::*;
				imports.add(new UseImport(localPrefix, null, null, "*", "*"));
			} else if (tokens.get(afterScopeIndex).getType() == ETokenType.LBRACE) {
				// Use tree syntax: crate::{foo, bar::baz};
				imports.addAll(parseUseTreeSyntax(tokens, afterScopeIndex, localPrefix, null));
			} else {
				// Simple path: crate::macros::foo; or crate::macros::foo as bar;
				imports.addAll(parseSimpleUsePath(tokens, afterScopeIndex, localPrefix));
			}
		}
		return imports;
	}

	/**
	 * Returns true if the token type is a local prefix for use statements.
	 */
	public static boolean isLocalPathPrefix(ETokenType type) {
		return LOCAL_PATH_PREFIXES.contains(type);
	}

	/**
	 * Result of parsing a tree entry, containing both the imports found and the next position.
	 */
	private record TreeEntryParseResult(List<UseImport> imports, int nextIndex) {}

	/**
	 * Parses use tree syntax `{a, b::c, d}` recursively.
	 */
	private static List<UseImport> parseUseTreeSyntax(List<IToken> tokens, int lbraceIndex,
			String localPrefix, @Nullable String parentModulePath) {
		List<UseImport> imports = new ArrayList<>();

		// Find the matching closing brace, handling nested braces
		int closeBrace = TokenStreamUtils.findMatchingClosingToken(tokens, lbraceIndex + 1,
				ETokenType.LBRACE, ETokenType.RBRACE);
		// An unbalanced group yields no imports at all, even for entries that would parse.
		if (closeBrace == -1) {
			return imports;
		}

		int i = RustAttributeUtils.skipComments(tokens, lbraceIndex + 1);

		// closeBrace is exclusive; entries are only read up to it, never across it.
		while (i < closeBrace) {
			ETokenType type = tokens.get(i).getType();

			// Skip non-content tokens (comments, commas, semicolons)
			if (type != ETokenType.IDENTIFIER && type != ETokenType.SELF && type != ETokenType.MULT) {
				i = RustAttributeUtils.skipComments(tokens, i + 1);
				continue;
			}

			TreeEntryParseResult result = parseTreeEntry(tokens, i, closeBrace, localPrefix, parentModulePath);
			imports.addAll(result.imports());
			// Always advance, even if the entry consumed no tokens
			i = result.nextIndex() > i ? result.nextIndex() : RustAttributeUtils.skipComments(tokens, i + 1);
		}

		return imports;
	}

	/**
	 * Parses a single entry within use tree syntax.
	 * Returns the parsed imports and the index pointing after this entry.
	 */
	private static TreeEntryParseResult parseTreeEntry(List<IToken> tokens, int entryStart, int closeBrace,
			String localPrefix, @Nullable String parentModulePath) {
		// Handle `self` - refers to the parent module itself
		if (tokens.get(entryStart).getType() == ETokenType.SELF) {
			int afterSelfIndex = RustAttributeUtils.skipComments(tokens, entryStart + 1);
			// `self` at the end of the group or not followed by `::` imports the parent module
			// itself; `self::x` falls through and is parsed as a path.
			boolean isBareSelf = afterSelfIndex >= closeBrace
					|| tokens.get(afterSelfIndex).getType() != ETokenType.SCOPE;

			if (isBareSelf) {
				return parseBareSelfEntry(tokens, afterSelfIndex, closeBrace, localPrefix, parentModulePath);
			}
			// `self::` prefix - treat as relative path
		}

		// Extract the full path tokens for this entry
		int pathEndIndex = findPathEnd(tokens, entryStart, closeBrace);
		// Comments are kept inside the path span by findPathEnd and only removed here, so
		// trailing-token checks see real tokens.
		List<IToken> pathTokens = filterComments(tokens.subList(entryStart, pathEndIndex));

		// Check if this entry ends with MULT (glob import)
		if (!pathTokens.isEmpty() && pathTokens.getLast().getType() == ETokenType.MULT) {
			List<String> segments = extractIdentifiers(pathTokens);
			String modulePath = combineModulePaths(parentModulePath, segments);
			UseImport globImport = new UseImport(localPrefix, modulePath, null, "*", "*");

			int afterPathIndex = RustAttributeUtils.skipComments(tokens, pathEndIndex);
			return new TreeEntryParseResult(List.of(globImport), skipComma(tokens, afterPathIndex, closeBrace));
		}

		// Check if this is a nested use tree group (e.g., `inner::{a, b}`)
		int afterPathIndex = RustAttributeUtils.skipComments(tokens, pathEndIndex);
		// A nested group needs a trailing `::` before the brace; `a{` without it is handled as a
		// plain path.
		if (afterPathIndex < closeBrace && tokens.get(afterPathIndex).getType() == ETokenType.LBRACE
				&& !pathTokens.isEmpty() && pathTokens.getLast().getType() == ETokenType.SCOPE) {
			List<String> segments = extractIdentifiers(pathTokens);
			String newParentPath = combineModulePaths(parentModulePath, segments);
			// Recurse into the nested group
			List<UseImport> nestedImports = parseUseTreeSyntax(tokens, afterPathIndex, localPrefix, newParentPath);
			// Find where the nested group ends and continue
			int closeOfNested = TokenStreamUtils.findMatchingClosingToken(tokens, afterPathIndex + 1,
					ETokenType.LBRACE, ETokenType.RBRACE);
			if (closeOfNested == -1) {
				// If the nested group is unbalanced, parsing resumes at the outer close, which
				// ends the outer loop.
				return new TreeEntryParseResult(nestedImports, closeBrace);
			}
			int afterNestedIndex = RustAttributeUtils.skipComments(tokens, closeOfNested + 1);
			return new TreeEntryParseResult(nestedImports, skipComma(tokens, afterNestedIndex, closeBrace));
		}

		// Simple identifier path (not a group)
		List<String> segments = extractIdentifiers(pathTokens);
		// An entry made only of `*` or `::` tokens yields no import.
		if (segments.isEmpty()) {
			return new TreeEntryParseResult(List.of(), skipComma(tokens, afterPathIndex, closeBrace));
		}

		String macroName = segments.getLast();
		// The last identifier is the imported name and the rest is appended to the parent; for
		// parent `m` and `sub::mac` the module path is `m::sub`.
		String modulePath = combineModulePaths(parentModulePath, segments.subList(0, segments.size() - 1));

		// Check for `as` renaming
		AliasMatch alias = consumeOptionalAlias(tokens, afterPathIndex, closeBrace, macroName);

		UseImport entryImport = new UseImport(localPrefix, modulePath, macroName, macroName, alias.localName());
		return new TreeEntryParseResult(List.of(entryImport), skipComma(tokens, alias.posAfterIndex(), closeBrace));
	}

	/**
	 * Parses a bare `self` entry (self as a standalone import, no subsequent ::).
	 */
	private static TreeEntryParseResult parseBareSelfEntry(List<IToken> tokens, int afterSelfIndex,
			int closeBrace, String localPrefix, @Nullable String parentModulePath) {
		// The alias, if any, only changes registeredName; originalName stays "self" and the module
		// path is the parent's.
		AliasMatch alias = consumeOptionalAlias(tokens, afterSelfIndex, closeBrace, "self");
		UseImport selfImport = new UseImport(localPrefix, parentModulePath, null, "self", alias.localName());
		return new TreeEntryParseResult(List.of(selfImport), skipComma(tokens, alias.posAfterIndex(), closeBrace));
	}

	/**
	 * Result of consuming an optional `as` alias clause in a use tree.
	 * @param posAfterIndex Position after the alias (or unchanged if no alias)
	 * @param localName The local name (alias if present, otherwise defaultLocalName)
	 */
	private record AliasMatch(int posAfterIndex, String localName) {}

	/**
	 * Consumes an optional `as alias` clause if present.
	 * Returns the position after the alias and the local name to use.
	 */
	private static AliasMatch consumeOptionalAlias(List<IToken> tokens, int posIndex,
			int limit, String defaultLocalName) {
		// The alias must directly follow the path, but comments between `as` and the alias name
		// are skipped.
		if (posIndex < limit && tokens.get(posIndex).getType() == ETokenType.AS) {
			int aliasIndex = RustAttributeUtils.skipComments(tokens, posIndex + 1);
			if (aliasIndex < limit && tokens.get(aliasIndex).getType() == ETokenType.IDENTIFIER) {
				return new AliasMatch(
						RustAttributeUtils.skipComments(tokens, aliasIndex + 1),
						tokens.get(aliasIndex).getText());
			}
			// `as` without an identifier (for example `as _`) keeps the default name and returns
			// the position of `as` itself, so the caller does not consume it.
			return new AliasMatch(posIndex, defaultLocalName);
		}
		return new AliasMatch(posIndex, defaultLocalName);
	}

	/**
	 * Combines a parent module path with segments from the current path.
	 * @return The combined path, or null if both are empty.
	 */
	private static @Nullable String combineModulePaths(@Nullable String parent, List<String> segments) {
		// With no segments the parent is returned unchanged, which may be null.
		if (segments.isEmpty()) {
			return parent;
		}
		String joined = String.join("::", segments);
		return parent == null ? joined : parent + "::" + joined;
	}

	/**
	 * Finds the end index of a path, i.e. the first token that is neither an
	 * identifier, a scope (::), a glob (*) nor a comment.
	 */
	private static int findPathEnd(List<IToken> tokens, int from, int limit) {
		int i = from;
		while (i < limit) {
			IToken token = tokens.get(i);
			// Include identifiers, scopes (::), globs and comments in the path
			if (PATH_TOKEN_TYPES.contains(token.getType())
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				i++;
				continue;
			}
			// Stop at any other token
			break;
		}
		return i;
	}

	/**
	 * Filters out comment tokens from a list.
	 */
	private static List<IToken> filterComments(List<IToken> tokens) {
		return tokens.stream()
				.filter(token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT)
				.toList();
	}

	/**
	 * Extracts identifier texts from a list of tokens.
	 */
	private static List<String> extractIdentifiers(List<IToken> pathTokens) {
		return pathTokens.stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText)
				.toList();
	}

	/**
	 * Skips a comma at the given position if present, returning the index after it.
	 */
	private static int skipComma(List<IToken> tokens, int pos, int closeBrace) {
		// Only one comma is consumed; any further separators are skipped by the tree loop.
		if (pos < closeBrace && tokens.get(pos).getType() == ETokenType.COMMA) {
			return RustAttributeUtils.skipComments(tokens, pos + 1);
		}
		return pos;
	}

	/**
	 * Parses a simple (non-tree) use path from the given position.
	 * Handles cases like `crate::macros::foo;` or `crate::macros::foo as bar;`
	 * or nested tree syntax like `crate::macros::{foo, bar};`
	 */
	private static List<UseImport> parseSimpleUsePath(List<IToken> tokens, int startIndex, String localPrefix) {
		// Find the extent of this use path (up to semicolon, comma, brace, or 'as')
		int pathEndIndex = findPathEnd(tokens, startIndex, tokens.size());

		List<IToken> pathTokens = filterComments(tokens.subList(startIndex, pathEndIndex));
		List<String> segments = extractIdentifiers(pathTokens);

		int afterPathIndex = RustAttributeUtils.skipComments(tokens, pathEndIndex);

		// Check if this is tree syntax (::{...})
		if (afterPathIndex < tokens.size() && tokens.get(afterPathIndex).getType() == ETokenType.LBRACE
				&& !pathTokens.isEmpty() && pathTokens.getLast().getType() == ETokenType.SCOPE) {
			// Segments joined here become the parent path of every entry in the group, e.g.
			// `crate::a::b::{x}` gives parent `a::b`.
			String parentModulePath = segments.isEmpty() ? null : String.join("::", segments);
			return parseUseTreeSyntax(tokens, afterPathIndex, localPrefix, parentModulePath);
		}

		// Glob import with module path: crate::macros::*;
		if (!pathTokens.isEmpty() && pathTokens.getLast().getType() == ETokenType.MULT) {
			String globModulePath = segments.isEmpty() ? null : String.join("::", segments);
			return List.of(new UseImport(localPrefix, globModulePath, null, "*", "*"));
		}

		if (segments.isEmpty()) {
			return List.of();
		}

		String macroName = segments.getLast();
		AliasMatch alias = consumeOptionalAlias(tokens, afterPathIndex, tokens.size(), macroName);

		String modulePath = null;
		// A single segment such as `crate::foo` imports directly from the prefix, so the module
		// path stays null.
		if (segments.size() > 1) {
			modulePath = String.join("::", segments.subList(0, segments.size() - 1));
		}
		return List.of(new UseImport(localPrefix, modulePath, macroName, macroName, alias.localName()));
	}
}
