package com.melnevo.index.dependencies.cs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.QualifiedNameUtils;
import com.melnevo.index.dependencies.QualifiedNameUtils.QualifiedName;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.cs.CsTypeExtractor.TypeDeclaration;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the dependencies of the types declared in C# code. Names used in a type are resolved to known types as
 * the compiler does: relative to the namespaces the file declares (and their enclosing namespaces), to the namespaces
 * and types imported by {@code using} directives, through {@code using} aliases, and as written. A name whose last
 * parts name members is resolved to the type named by its first parts. Each dependency is attributed to the innermost
 * type declaration containing it.
 */
public class CsDependencyExtractor extends DependencyExtractorBase {

	/** Token types after which a name is a member of another expression rather than a type. */
	private static final Set<ETokenType> MEMBER_ACCESS = Set.of(ETokenType.DOT, ETokenType.QUESTIONDOT,
			ETokenType.POINTERTO, ETokenType.ARROW);

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		if (entities == null) {
			return new ArrayList<>();
		}
		List<TypeDeclaration> declarations = CsTypeExtractor.collectTypeDeclarations(entities);
		Map<String, ListMap<String, ElementLocation>> dependenciesByType = new LinkedHashMap<>();
		for (TypeDeclaration declaration : declarations) {
			dependenciesByType.putIfAbsent(declaration.name(), new ListMap<>());
		}

		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		List<String> usings = new ArrayList<>();
		Map<String, List<String>> aliases = new HashMap<>();
		Set<Integer> directiveOffsets = new HashSet<>();
		List<QualifiedName> staticUsings = new ArrayList<>();
		collectDirectives(tokens, usings, aliases, directiveOffsets, staticUsings);

		List<String> qualifiers = new ArrayList<>();
		for (String namespace : CsTypeExtractor.collectNamespaces(entities, "")) {
			qualifiers.addAll(QualifiedNameUtils.withEnclosingQualifiers(namespace, "."));
		}
		qualifiers.addAll(usings);
		qualifiers.add("");

		for (QualifiedName name : QualifiedNameUtils.collect(tokens, token -> token.getType() == ETokenType.IDENTIFIER,
				ETokenType.DOT, token -> MEMBER_ACCESS.contains(token.getType()))) {
			if (directiveOffsets.contains(name.getOffset())) {
				continue;
			}
			TypeDeclaration owner = findOwner(declarations, name.getOffset());
			if (owner == null) {
				continue;
			}
			Optional<String> resolved = QualifiedNameUtils.resolve(expandAlias(name, aliases), qualifiers, ".",
					typeLookupEnvironment);
			if (resolved.isPresent() && !dependenciesByType.containsKey(resolved.get())) {
				dependenciesByType.get(owner.name()).add(resolved.get(), createLocation(uniformPath, name.tokens()));
			}
		}

		// the members of types imported by "using static" are used unqualified: the directive names the dependency
		for (QualifiedName staticUsing : staticUsings) {
			Optional<String> resolved = QualifiedNameUtils.resolve(staticUsing, qualifiers, ".", typeLookupEnvironment);
			if (resolved.isPresent() && !dependenciesByType.containsKey(resolved.get())) {
				dependenciesByType.values().forEach(dependencies -> dependencies.add(resolved.get(),
						createLocation(uniformPath, staticUsing.tokens())));
			}
		}

		List<TypeDependencies> result = new ArrayList<>();
		dependenciesByType.forEach((type, dependencies) -> result.add(new TypeDependencies(type, dependencies)));
		return result;
	}

	/**
	 * Collects the {@code using} directives: imported namespaces and types ({@code using static}, also listed apart)
	 * and aliases. The offsets of the tokens of directives are recorded, as their names are no dependencies on their
	 * own (but the types of {@code using static}). Using statements (with parentheses or a declaration) are skipped.
	 */
	private static void collectDirectives(List<IToken> tokens, List<String> usings, Map<String, List<String>> aliases,
			Set<Integer> directiveOffsets, List<QualifiedName> staticUsings) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.USING && tokens.get(i).getType() != ETokenType.NAMESPACE) {
				continue;
			}
			int end = i + 1;
			while (end < tokens.size() && tokens.get(end).getType() != ETokenType.SEMICOLON
					&& tokens.get(end).getType() != ETokenType.LBRACE
					&& tokens.get(end).getType() != ETokenType.LPAREN) {
				end++;
			}
			List<IToken> directive = tokens.subList(i + 1, end);
			if (directive.isEmpty() || end < tokens.size() && tokens.get(end).getType() == ETokenType.LPAREN
					|| directive.stream().anyMatch(token -> token.getType() == ETokenType.VAR)) {
				continue;
			}
			directive.forEach(token -> directiveOffsets.add(token.getOffset()));
			if (tokens.get(i).getType() == ETokenType.NAMESPACE) {
				continue;
			}
			int equals = indexOfType(directive, ETokenType.EQ);
			if (equals == 1) {
				aliases.put(directive.get(0).getText(), namesOf(directive.subList(2, directive.size())));
			} else {
				usings.add(String.join(".", namesOf(directive)));
			}
			if (directive.get(0).getType() == ETokenType.STATIC) {
				staticUsings.add(new QualifiedName(namesOf(directive), directive.subList(1, directive.size())));
			}
		}
	}

	private static int indexOfType(List<IToken> tokens, ETokenType type) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the texts of the identifiers (without generic arguments). */
	private static List<String> namesOf(List<IToken> tokens) {
		List<String> names = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.LT) {
				depth++;
			} else if (token.getType() == ETokenType.GT) {
				depth--;
			} else if (depth == 0 && token.getType() == ETokenType.IDENTIFIER) {
				names.add(token.getText());
			}
		}
		return names;
	}

	/** Replaces a leading alias of the name by the aliased name. */
	private static QualifiedName expandAlias(QualifiedName name, Map<String, List<String>> aliases) {
		List<String> target = aliases.get(name.parts().get(0));
		if (target == null || target.isEmpty()) {
			return name;
		}
		List<String> parts = new ArrayList<>(target);
		parts.addAll(name.parts().subList(1, name.parts().size()));
		return new QualifiedName(parts, name.tokens());
	}

	/** Returns the innermost type declaration containing the offset, or null. */
	private static TypeDeclaration findOwner(List<TypeDeclaration> declarations, int offset) {
		TypeDeclaration owner = null;
		for (TypeDeclaration declaration : declarations) {
			ShallowEntity entity = declaration.entity();
			if (entity.getStartOffset() <= offset && offset <= entity.getEndOffset()
					&& (owner == null || entity.getStartOffset() >= owner.entity().getStartOffset())) {
				owner = declaration;
			}
		}
		return owner;
	}
}
