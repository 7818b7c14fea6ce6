package com.melnevo.index.dependencies.matlab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts the dependencies of a MATLAB file on the functions and classes of other files. A (possibly package
 * qualified) name is a dependency if it names a known type (see {@link MatlabTypeExtractor}), directly or through an
 * {@code import} statement ({@code import pkg.*} or {@code import pkg.name}). Names that the file assigns values to
 * are variables and no dependencies.
 */
public class MatlabDependencyExtractor extends DependencyExtractorBase {

	/** The statement importing packages or functions, which the scanner reports as an identifier. */
	private static final String IMPORT = "import";

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		String ownType = MatlabTypeExtractor.getTypeName(uniformPath);
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		List<QualifiedName> names = QualifiedNameUtils.collect(tokens,
				token -> token.getType() == ETokenType.IDENTIFIER, ETokenType.DOT,
				token -> token.getType() == ETokenType.DOT);

		Map<IToken, Integer> tokenIndexes = new IdentityHashMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			tokenIndexes.put(tokens.get(i), i);
		}
		List<String> qualifiers = new ArrayList<>(List.of(""));
		Map<String, String> importedNames = new HashMap<>();
		Set<Integer> importOffsets = new HashSet<>();
		Set<String> variables = new HashSet<>();
		for (int i = 0; i < names.size(); i++) {
			QualifiedName name = names.get(i);
			if (name.parts().size() == 1 && IMPORT.equals(name.parts().get(0)) && i + 1 < names.size()) {
				QualifiedName imported = names.get(i + 1);
				importOffsets.add(imported.getOffset());
				// ".*" is one token (element-wise multiplication) for the scanner
				if (isFollowedBy(tokens, tokenIndexes, imported, ETokenType.MULT)
						|| isFollowedBy(tokens, tokenIndexes, imported, ETokenType.DOT, ETokenType.MULT)) {
					qualifiers.add(imported.join("."));
				} else {
					importedNames.put(imported.parts().get(imported.parts().size() - 1), imported.join("."));
				}
			} else if (name.parts().size() == 1 && isFollowedBy(tokens, tokenIndexes, name, ETokenType.EQ)) {
				variables.add(name.parts().get(0));
			}
		}

		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		for (QualifiedName name : names) {
			String first = name.parts().get(0);
			if (importOffsets.contains(name.getOffset()) || IMPORT.equals(first) || variables.contains(first)) {
				continue;
			}
			Optional<String> resolved = QualifiedNameUtils.resolve(name, qualifiers, ".", typeLookupEnvironment);
			if (resolved.isEmpty() && importedNames.containsKey(first)
					&& typeLookupEnvironment.isKnownType(importedNames.get(first))) {
				resolved = Optional.of(importedNames.get(first));
			}
			if (resolved.isPresent() && !resolved.get().equals(ownType)) {
				dependencies.add(resolved.get(), createLocation(uniformPath, name.tokens()));
			}
		}
		return List.of(new TypeDependencies(ownType, dependencies));
	}

	/** Returns whether the tokens directly following the name have the given types. */
	private static boolean isFollowedBy(List<IToken> tokens, Map<IToken, Integer> tokenIndexes, QualifiedName name,
			ETokenType... types) {
		int index = tokenIndexes.get(name.tokens().get(name.tokens().size() - 1));
		for (int i = 0; i < types.length; i++) {
			if (index + 1 + i >= tokens.size() || tokens.get(index + 1 + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}
}
