package com.melnevo.index.issue_reference;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * AnalysisStep for scanning code files for references to the issue tracking system.
 */
public class CodeToIssueReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	/** Pattern to match issue ids from text */
	public static final String ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER = "issue-id-in-comment-pattern";

	/** @see #ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER */
	@StepParameter(ISSUE_ID_IN_COMMENT_PATTERN_PARAMETER)
	private String issueIdInCommentPattern;

	/**
	 * Runs in a fixed order: first collect references from added or changed files, then store
	 * them, then drop entries of deleted files.
	 */
	public void execute() throws SolmeRioException {
		// Compiled on every run from the step parameter; it must have at least one capturing
		// group, or collecting references fails with a SolmeRioException.
		Pattern issueIdPattern = Pattern.compile(issueIdInCommentPattern);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences(
				issueIdPattern);

		// Storing also reads the paths without references that the preceding collection pass
		// gathered, so it must not run before that pass.
		storeIssueReferences(uniformPathsWithIssueReferences);
		removeValuesFromIssueReferenceIndex();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.ISSUE;
	}

	/**
	 * Issue references only need the comment offset; the entity lists are ignored here.
	 */
	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities,
			List<ShallowEntity> nonPreprocessedEntities) {
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());
	}
}
