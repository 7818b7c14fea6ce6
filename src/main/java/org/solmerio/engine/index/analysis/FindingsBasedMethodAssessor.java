package org.solmerio.engine.index.analysis;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

/**
 * Assesses the methods of files by the findings located in them: each method adds its size (in lines of code or
 * source lines of code) to the color of the worst finding within it, or to green if it contains none. Methods
 * nested in other methods count as part of the outer method.
 */
public class FindingsBasedMethodAssessor {

	/** Whether the size of a method is measured in source lines of code (else lines of code). */
	private final boolean slocBased;

	/** Constructor. */
	public FindingsBasedMethodAssessor(boolean slocBased) {
		this.slocBased = slocBased;
	}

	/**
	 * Returns the assessment of each element (by uniform path) that has methods, computed from its findings in the
	 * given map.
	 */
	public PairList<String, Serializable> computeAssessmentMetricValues(List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) {
		PairList<String, Serializable> result = new PairList<>();
		for (TokenElementInfo element : elements) {
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			if (entities == null) {
				continue;
			}
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(entities,
					entity -> entity.getType() == EShallowEntityType.METHOD && ShallowEntityTraversalUtils
							.findParentEntity(entity, parent -> parent.getType() == EShallowEntityType.METHOD)
							.isEmpty());
			if (methods.isEmpty()) {
				continue;
			}
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			List<IndexFinding> elementFindings = findings.getCollectionOrEmpty(element.getUniformPath());
			Assessment assessment = new Assessment();
			for (ShallowEntity method : methods) {
				List<IToken> tokens = method.includedTokens();
				if (tokens.isEmpty()) {
					continue;
				}
				int startOffset = offsetTransformer.getUnfilteredOffset(tokens.getFirst().getOffset());
				int endOffset = offsetTransformer.getUnfilteredOffset(tokens.getLast().getEndOffset());
				assessment.add(determineColor(elementFindings, startOffset, endOffset), determineSize(method));
			}
			result.add(element.getUniformPath(), assessment);
		}
		return result;
	}

	/** Returns the size of the method in lines of code or source lines of code. */
	private int determineSize(ShallowEntity method) {
		if (slocBased) {
			return TokenUtils.countSloc(method.includedTokens(), new HashSet<>());
		}
		return method.getEndLine() - method.getStartLine() + 1;
	}

	/** Returns the worst color of the findings starting in the (raw) offset range, green if there is none. */
	private static ETrafficLightColor determineColor(List<IndexFinding> findings, int startOffset, int endOffset) {
		ETrafficLightColor color = ETrafficLightColor.GREEN;
		for (IndexFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation location)
					|| location.getRawStartOffset() < startOffset || location.getRawStartOffset() > endOffset) {
				continue;
			}
			if (finding.getAssessment() == ETrafficLightColor.RED) {
				return ETrafficLightColor.RED;
			}
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				color = ETrafficLightColor.YELLOW;
			}
		}
		return color;
	}
}
