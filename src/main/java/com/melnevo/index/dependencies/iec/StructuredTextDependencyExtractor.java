package com.melnevo.index.dependencies.iec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.QualifiedNameUtils;
import com.melnevo.index.dependencies.QualifiedNameUtils.QualifiedName;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.iec.StructuredTextTypeExtractor.TypeDeclaration;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts the dependencies of the types declared in IEC 61131-3 Structured Text (see
 * {@link StructuredTextTypeExtractor}): the (possibly qualified) names of known types used in a declaration, and the
 * variables it reads that other files write (see {@link StructuredTextVariableWriteDependencyStrategy}), which are
 * dependencies on the types declared in the writing files.
 */
public class StructuredTextDependencyExtractor extends DependencyExtractorBase {

	/** The types declared in the files writing variables, by uniform path. */
	private final Map<String, List<String>> typesByWritingPath = new HashMap<>();

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		List<TypeDeclaration> declarations = StructuredTextTypeExtractor.collectTypeDeclarations(tokens);
		Map<String, ListMap<String, ElementLocation>> dependenciesByType = new LinkedHashMap<>();
		declarations.forEach(declaration -> dependenciesByType.putIfAbsent(declaration.name(), new ListMap<>()));

		for (QualifiedName name : QualifiedNameUtils.collect(tokens, token -> token.getType() == ETokenType.IDENTIFIER,
				ETokenType.DOT, token -> token.getType() == ETokenType.DOT)) {
			TypeDeclaration owner = findOwner(declarations, name.getOffset());
			if (owner == null) {
				continue;
			}
			List<String> dependencies = new ArrayList<>();
			Optional<String> type = QualifiedNameUtils.resolve(name, List.of(""), ".", typeLookupEnvironment);
			if (type.isPresent()) {
				dependencies.add(type.get());
			} else {
				dependencies.addAll(getTypesWritingVariable(name.join(".").toLowerCase(Locale.ROOT)));
			}
			for (String dependency : dependencies) {
				if (!dependency.equals(owner.name())) {
					dependenciesByType.get(owner.name()).add(dependency, createLocation(uniformPath, name.tokens()));
				}
			}
		}

		List<TypeDependencies> result = new ArrayList<>();
		dependenciesByType.forEach((type, dependencies) -> result.add(new TypeDependencies(type, dependencies)));
		return result;
	}

	/** Returns the types declared in the other files writing the variable. */
	private List<String> getTypesWritingVariable(String variable) throws StorageException {
		List<String> types = new ArrayList<>();
		if (variableWriteIndex == null) {
			return types;
		}
		for (String writingPath : variableWriteIndex.getWritingPaths(variable)) {
			if (writingPath.equals(uniformPath)) {
				continue;
			}
			if (!typesByWritingPath.containsKey(writingPath)) {
				TokenElementInfo writer = contentIndex.getTokenElement(writingPath);
				typesByWritingPath.put(writingPath, writer == null ? List.of()
						: StructuredTextTypeExtractor.collectTypeDeclarations(writer.getTokens()).stream()
								.map(TypeDeclaration::name).toList());
			}
			types.addAll(typesByWritingPath.get(writingPath));
		}
		return types;
	}

	/** Returns the innermost declaration containing the offset, or null. */
	private static TypeDeclaration findOwner(List<TypeDeclaration> declarations, int offset) {
		TypeDeclaration owner = null;
		for (TypeDeclaration declaration : declarations) {
			if (declaration.startOffset() <= offset && offset <= declaration.endOffset()
					&& (owner == null || declaration.startOffset() >= owner.startOffset())) {
				owner = declaration;
			}
		}
		return owner;
	}
}
