/*
 * Excludes from coverage the whole line range of every C# method or type that carries the
 * exclusion attribute. The attribute may appear among the entity's own start tokens, or in a META
 * entity that comes directly before it in the flattened traversal order and has the same parent.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Excludes the lines of C# types and methods that carry the {@code ExcludeFromCodeCoverage} attribute (in their own
 * tokens or in a directly preceding attribute entity).
 */
public class CsAnnotationCoverageExclusionStrategy implements ICoverageExclusionStrategy {

	private static final String ATTRIBUTE_NAME = "ExcludeFromCodeCoverage";

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		CompactLines excludedLines = new CompactLines();
		// Holds the entity visited just before the current one in listAllEntities order, so only
		// an attribute entity immediately preceding a method or type counts.
		ShallowEntity previous = null;
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if ((entity.getType() == EShallowEntityType.METHOD || entity.getType() == EShallowEntityType.TYPE)
					&& (hasAttribute(entity) || isAttributeEntityOf(previous, entity))) {
				excludedLines.addRange(entity.getStartLine(), entity.getEndLine());
			}
			previous = entity;
		}
		return excludedLines;
	}

	/**
	 * The same-parent check keeps an attribute entity at the end of one nesting level from being
	 * applied to an entity at another level.
	 */
	private static boolean isAttributeEntityOf(@Nullable ShallowEntity candidate, ShallowEntity entity) {
		return candidate != null && candidate.getType() == EShallowEntityType.META
				&& candidate.getParent() == entity.getParent() && hasAttribute(candidate);
	}

	private static boolean hasAttribute(ShallowEntity entity) {
		for (IToken token : entity.ownStartTokens()) {
			// A single token must equal either name exactly, including case.
			if (token.getText().equals(ATTRIBUTE_NAME) || token.getText().equals(ATTRIBUTE_NAME + "Attribute")) {
				return true;
			}
		}
		return false;
	}
}
