package com.melnevo.index.dependencies.abap.cds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.abap.AbapGlobalTypeResolutionUtils;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts the dependencies of an ABAP CDS object on the data sources it names: the sources of {@code select from},
 * joins, associations and compositions, projections and extended views. A source is resolved to a known CDS entity,
 * database table or dictionary view (CDS ignores case).
 */
public class AbapCdsDependencyExtractor extends DependencyExtractorBase {

	/** The object types a data source can have. */
	private static final EnumSet<EAbapObjectType> DATA_SOURCE_TYPES = EnumSet.of(EAbapObjectType.DDLS,
			EAbapObjectType.TABL, EAbapObjectType.VIEW, EAbapObjectType.STRU);

	/** The keywords directly followed by a data source. */
	private static final Set<String> SOURCE_KEYWORDS = Set.of("from", "join");

	/** The keywords (followed by a data source) and the keywords that must precede them in the same clause. */
	private static final List<List<String>> CLAUSE_KEYWORDS = List.of(List.of("to", "association", "redirected"),
			List.of("of", "composition"), List.of("on", "projection"), List.of("view", "extend"),
			List.of("entity", "extend"));

	/** How many tokens before a clause keyword its preceding keyword may stand (e.g. for cardinalities). */
	private static final int CLAUSE_LOOKBEHIND = 8;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		String ownType = AbapUtils.createElementNameFromPath(uniformPath).getUniqueName();
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (!isFollowedBySource(tokens, i)) {
				continue;
			}
			List<IToken> nameTokens = readName(tokens, i + 1);
			if (nameTokens.isEmpty()) {
				continue;
			}
			StringBuilder name = new StringBuilder();
			nameTokens.forEach(token -> name.append(token.getText()));
			Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(name.toString().toUpperCase(Locale.ROOT),
					typeLookupEnvironment, DATA_SOURCE_TYPES);
			if (type.isPresent() && !type.get().getName().equals(ownType)) {
				dependencies.add(type.get().getName(), createLocation(uniformPath, nameTokens));
				i += nameTokens.size();
			}
		}
		return List.of(new TypeDependencies(ownType, dependencies));
	}

	/** Returns whether the token at the index is a keyword followed by a data source. */
	private static boolean isFollowedBySource(List<IToken> tokens, int index) {
		String keyword = tokens.get(index).getText().toLowerCase(Locale.ROOT);
		if (SOURCE_KEYWORDS.contains(keyword)) {
			return true;
		}
		for (List<String> clause : CLAUSE_KEYWORDS) {
			if (!clause.get(0).equals(keyword)) {
				continue;
			}
			for (int i = index - 1; i >= Math.max(0, index - CLAUSE_LOOKBEHIND); i--) {
				if (clause.subList(1, clause.size()).contains(tokens.get(i).getText().toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns the tokens of the name at the index (including namespaces like {@code /ABC/}), possibly none. */
	private static List<IToken> readName(List<IToken> tokens, int index) {
		List<IToken> nameTokens = new ArrayList<>();
		for (int i = index; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			boolean isWord = token.getType().isIdentifier() || token.getType().isKeyword();
			if (token.getType() == ETokenType.DIV || isWord && (nameTokens.isEmpty()
					|| nameTokens.get(nameTokens.size() - 1).getType() == ETokenType.DIV)) {
				nameTokens.add(token);
			} else {
				break;
			}
		}
		while (!nameTokens.isEmpty() && nameTokens.get(nameTokens.size() - 1).getType() == ETokenType.DIV) {
			nameTokens.remove(nameTokens.size() - 1);
		}
		return nameTokens;
	}
}
