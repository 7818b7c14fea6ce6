package com.melnevo.index.dependencies.php;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.php.PhpTypeExtractor.TypeDeclaration;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts the dependencies of the types declared in PHP code (see {@link PhpTypeExtractor}). Names are resolved as
 * PHP does: a fully qualified name (with a leading backslash) as written, a name starting with an alias imported by
 * {@code use} through the alias, and other names relative to the current namespace, falling back to the global
 * namespace. Only names of known types are dependencies. Each dependency is attributed to the type declaration
 * containing it; in a file without type declarations to the type of the file.
 */
public class PhpDependencyExtractor extends DependencyExtractorBase {

	/** Constructor. */
	public PhpDependencyExtractor() {
		super(ETokenType.BACKSLASH);
	}

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		List<TypeDeclaration> declarations = PhpTypeExtractor.collectTypeDeclarations(tokens);
		Map<String, ListMap<String, ElementLocation>> dependenciesByType = new LinkedHashMap<>();
		String scriptType = PhpTypeExtractor.getScriptTypeName(uniformPath);
		if (declarations.isEmpty()) {
			dependenciesByType.put(scriptType, new ListMap<>());
		}
		declarations.forEach(declaration -> dependenciesByType.putIfAbsent(declaration.name(), new ListMap<>()));

		String namespace = "";
		Map<String, String> aliases = new HashMap<>();
		int depth = 0;
		int importDepth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LBRACE) {
				depth++;
				continue;
			}
			if (type == ETokenType.RBRACE) {
				depth--;
				continue;
			}
			// names are read as a whole below, so a token here starts a name unless a member is accessed
			if (type != ETokenType.IDENTIFIER && type != ETokenType.BACKSLASH
					|| i > 0 && PhpTypeExtractor.isMemberAccess(tokens.get(i - 1))) {
				continue;
			}
			String keyword = token.getText().toLowerCase(Locale.ROOT);
			if (keyword.equals("namespace")) {
				namespace = PhpTypeExtractor.readName(tokens, i + 1, new ArrayList<>());
				aliases.clear();
				importDepth = depth + (isFollowedByBlock(tokens, i + 1) ? 1 : 0);
				i = skipToStatementEnd(tokens, i);
			} else if (keyword.equals("use") && depth == importDepth) {
				i = readImports(tokens, i + 1, aliases);
			} else {
				List<IToken> nameTokens = new ArrayList<>();
				String name = PhpTypeExtractor.readName(tokens, i, nameTokens);
				i += nameTokens.size() - 1;
				String resolved = resolve(name, type == ETokenType.BACKSLASH, namespace, aliases);
				String owner = findOwner(declarations, token.getOffset(), scriptType);
				if (resolved != null && owner != null && !resolved.equals(owner)) {
					dependenciesByType.get(owner).add(resolved, createLocation(uniformPath, nameTokens));
				}
			}
		}

		List<TypeDependencies> result = new ArrayList<>();
		dependenciesByType.forEach((owner, dependencies) -> result.add(new TypeDependencies(owner, dependencies)));
		return result;
	}

	/** Returns the known type the name refers to, or null. */
	private String resolve(String name, boolean fullyQualified, String namespace, Map<String, String> aliases) {
		if (name.isEmpty()) {
			return null;
		}
		List<String> candidates = new ArrayList<>();
		if (fullyQualified) {
			candidates.add(name);
		} else {
			int separator = name.indexOf(PhpTypeExtractor.SEPARATOR);
			String first = separator < 0 ? name : name.substring(0, separator);
			String alias = aliases.get(first.toLowerCase(Locale.ROOT));
			if (alias != null) {
				candidates.add(alias + name.substring(first.length()));
			}
			if (!namespace.isEmpty()) {
				candidates.add(namespace + PhpTypeExtractor.SEPARATOR + name);
			}
			candidates.add(name);
		}
		return candidates.stream().filter(typeLookupEnvironment::isKnownType).findFirst().orElse(null);
	}

	/**
	 * Reads the imports of a {@code use} statement starting at the index (including group imports like
	 * {@code use A\{B, C as D}}) into the aliases (lower-case alias to name); {@code use function} and
	 * {@code use const} are skipped. Returns the index of the end of the statement.
	 */
	private static int readImports(List<IToken> tokens, int index, Map<String, String> aliases) {
		int end = skipToStatementEnd(tokens, index);
		String first = index < tokens.size() ? tokens.get(index).getText().toLowerCase(Locale.ROOT) : "";
		if (first.equals("function") || first.equals("const")) {
			return end;
		}
		String groupPrefix = "";
		for (int i = index; i < end; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.RBRACE) {
				groupPrefix = "";
				continue;
			}
			if (type != ETokenType.IDENTIFIER && type != ETokenType.BACKSLASH) {
				continue;
			}
			List<IToken> nameTokens = new ArrayList<>();
			String name = PhpTypeExtractor.readName(tokens, i, nameTokens);
			i += nameTokens.size();
			if (i < end && tokens.get(i).getType() == ETokenType.BACKSLASH && i + 1 < end
					&& tokens.get(i + 1).getType() == ETokenType.LBRACE) {
				groupPrefix = name + PhpTypeExtractor.SEPARATOR;
				i++;
				continue;
			}
			String fullName = groupPrefix + name;
			String alias = fullName.substring(fullName.lastIndexOf(PhpTypeExtractor.SEPARATOR) + 1);
			if (i + 1 < end && tokens.get(i).getText().equalsIgnoreCase("as")) {
				alias = tokens.get(i + 1).getText();
				i++;
			}
			aliases.put(alias.toLowerCase(Locale.ROOT), fullName);
		}
		return end;
	}

	/** Returns whether the name starting at the index is followed by an opening brace. */
	private static boolean isFollowedByBlock(List<IToken> tokens, int index) {
		int i = index;
		while (i < tokens.size() && (tokens.get(i).getType() == ETokenType.IDENTIFIER
				|| tokens.get(i).getType() == ETokenType.BACKSLASH)) {
			i++;
		}
		return i < tokens.size() && tokens.get(i).getType() == ETokenType.LBRACE;
	}

	/** Returns the index of the semicolon or opening brace ending the statement at the index. */
	private static int skipToStatementEnd(List<IToken> tokens, int index) {
		int depth = 0;
		int i = index;
		for (; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.SEMICOLON && depth == 0 || type == ETokenType.LBRACE && depth == 0
					&& (i == 0 || tokens.get(i - 1).getType() != ETokenType.BACKSLASH)) {
				return type == ETokenType.LBRACE ? i - 1 : i;
			}
			if (type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RBRACE) {
				depth--;
			}
		}
		return i;
	}

	/** Returns the innermost type declaration containing the offset, the script type for scripts, or null. */
	private static String findOwner(List<TypeDeclaration> declarations, int offset, String scriptType) {
		if (declarations.isEmpty()) {
			return scriptType;
		}
		TypeDeclaration owner = null;
		for (TypeDeclaration declaration : declarations) {
			if (declaration.startOffset() <= offset && offset <= declaration.endOffset()
					&& (owner == null || declaration.startOffset() >= owner.startOffset())) {
				owner = declaration;
			}
		}
		return owner == null ? null : owner.name();
	}
}
