package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Assesses comment completeness for tokenized files */
public class CommentCompletenessAssessor extends CommentCompletenessAnalyzerBase {

	/** The default partition contains all assessments */
	public static final String DEFAULT_PARTITION = "comment-completeness";
	/** The methods partition contains assessments for all methods */
	public static final String METHODS_PARTITION = "comment-completeness-methods";
	/** The attributes partition contains assessments for all attributes */
	public static final String ATTRIBUTES_PARTITION = "comment-completeness-attributes";
	/** The types partition contains assessments for all types */
	public static final String TYPES_PARTITION = "comment-completeness-types";

	/** The assessment results by partition and entity path */
	private final Map<String, Map<String, Assessment>> assessments = new HashMap<>();

	/** Constructor. */
	public CommentCompletenessAssessor(boolean requireDocComment, String entitySelectionExpression,
			boolean allowCommentInside) {
		super(requireDocComment, entitySelectionExpression, allowCommentInside);

		// All four partitions exist from construction on, so the get calls below never return null
		// for these names; any other partition name would throw.
		assessments.put(DEFAULT_PARTITION, new HashMap<>());
		assessments.put(METHODS_PARTITION, new HashMap<>());
		assessments.put(ATTRIBUTES_PARTITION, new HashMap<>());
		assessments.put(TYPES_PARTITION, new HashMap<>());
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element, boolean isCommented) {

		// Each selected entity adds exactly one color: green if commented, red otherwise.
		if (isCommented) {
			addAssessmentsFor(entity, element, ETrafficLightColor.GREEN);
		} else {
			addAssessmentsFor(entity, element, ETrafficLightColor.RED);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeTokens(List<IToken> tokens, TokenElementInfo element) throws StorageException {
		// Every analyzed file gets an entry in all four partitions, so a file with no selected
		// entities still shows up, with an empty assessment.
		addEmptyAssessmentIfAbsent(element, DEFAULT_PARTITION);
		addEmptyAssessmentIfAbsent(element, METHODS_PARTITION);
		addEmptyAssessmentIfAbsent(element, ATTRIBUTES_PARTITION);
		addEmptyAssessmentIfAbsent(element, TYPES_PARTITION);

		super.analyzeTokens(tokens, element);
	}

	/** Add an empty assessment for the element if no assessment is present */
	private void addEmptyAssessmentIfAbsent(TokenElementInfo element, String partition) {
		// putIfAbsent keeps colors already collected for the same uniform path rather than
		// resetting them.
		assessments.get(partition).putIfAbsent(element.getUniformPath(), new Assessment());
	}

	/** Adds the color to the assessment for the element in the partition */
	private void addAssessment(TokenElementInfo element, String partition, ETrafficLightColor color) {
		addEmptyAssessmentIfAbsent(element, partition);
		assessments.get(partition).get(element.getUniformPath()).add(color);
	}

	/** Add assessments for an entity */
	private void addAssessmentsFor(ShallowEntity entity, TokenElementInfo element, ETrafficLightColor color) {
		switch (entity.getType()) {
		case METHOD:
			addAssessment(element, METHODS_PARTITION, color);
			break;
		case ATTRIBUTE:
			addAssessment(element, ATTRIBUTES_PARTITION, color);
			break;
		case TYPE:
			addAssessment(element, TYPES_PARTITION, color);
			break;
		default:
			// Assessment is only for default partition. See below
			break;
		}
		// Every selected entity, whatever its type, adds one color here, so the default partition
		// also covers types outside the three named partitions.
		addAssessment(element, DEFAULT_PARTITION, color);
	}

	/** Returns the assessment results by partition and entity path */
	public Map<String, Map<String, Assessment>> getAssessments() {
		// This is the internal map itself, so later analysis changes what callers see.
		return assessments;
	}
}
