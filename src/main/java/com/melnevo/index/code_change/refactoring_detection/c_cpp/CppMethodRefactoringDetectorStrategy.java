/*
 * Decides whether two C++ statements are equal after replacing type aliases with what they stand
 * for, and registers four C++-specific refactoring detectors. Before the base class compares
 * tokens, each side is resolved against an alias mapping parsed from its entity's full token list.
 * Mappings are cached by token origin ID, with separate caches for old and new entities, so each
 * origin is parsed once per strategy instance. addAllMatchedMethods fills
 * methodCallPatternMapping, which the namespace-change detector holds.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.MethodMatchRegion;
import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Refactoring detection strategy for C++ methods.
 */
public class CppMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Caches the {@link Map} that holds the alias mapping for old entities */
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheOldEntities = new HashMap<>();

	/** Caches the {@link Map} that holds the alias mapping for new entities */
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheNewEntities = new HashMap<>();

	/** Constructor */
	public CppMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		// The super call must come first because detectors and methodCallPatternMapping are set up
		// by the base class.
		super(ELanguage.CPP, renameDetector, logger);

		/* Specify all detectors to apply for refactoring detection */
		detectors.add(new TypeDeductionDetector());
		detectors.add(new CppThisKeywordInsertionDetector());
		// This detector gets the same mapping object that addAllMatchedMethods fills later, so it
		// sees matches stored after construction.
		detectors.add(new NamespaceChangeDetector(methodCallPatternMapping));
		detectors.add(new UnifiedInitializationExchangeDetector());
	}

	@Override
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		// Old and new entities use separate caches because both versions of a file may share an
		// origin ID but define different aliases.
		List<IToken> resolvedOldtokens = getTypeAliasResolvedTokens(aliasLookupCacheOldEntities, oldEntity, oldTokens);
		List<IToken> resolvedNewtokens = getTypeAliasResolvedTokens(aliasLookupCacheNewEntities, newEntity, newTokens);
		return super.areStatementsEqual(oldEntity, resolvedOldtokens, newEntity, resolvedNewtokens);
	}

	/** Replaces the aliases that occur in a list of tokens from a {@link ShallowEntity} */
	private static List<IToken> getTypeAliasResolvedTokens(Map<String, Map<String, List<IToken>>> aliasLookupCache,
			ShallowEntity entity, List<IToken> tokensToResolve) {
		List<IToken> allTokens = entity.getAllTokens();
		// An entity with no tokens yields an empty list, even when tokensToResolve is not empty.
		if (allTokens.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// The key is the origin ID of one arbitrary token of the entity. The mapping is parsed
		// from the first entity seen for that origin, and later entities from the same origin
		// reuse it. The lambda's own parameter is unused.
		Map<String, List<IToken>> entityAliasMapping = aliasLookupCache.computeIfAbsent(
				CollectionUtils.getAny(allTokens).getOriginId(),
				(path) -> CppLanguageFeatureParser.getAliasMapping(allTokens));
		return CppLanguageFeatureParser.resolveAliases(tokensToResolve, entityAliasMapping);
	}

	@Override
	public void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions) {
		// Regions without a match are skipped. Each matched pair is stored with the match first
		// and the new region second.
		for (MethodMatchRegion newRegion : methodMatchRegions) {
			MethodMatchRegion match = newRegion.getMatch();
			if (match != null) {
				methodCallPatternMapping.storeMapping(match, newRegion);
			}
		}
	}
}
