/*
 * Turns one assessed method from test gap data into a yellow review comment for a merge request.
 * Each text form is built from one private message whose wording depends on the method's test gap
 * state. The Markdown form bolds the prefix and appends a labelled link. The plain form unescapes
 * Markdown symbols and puts the bare link on its own line. Both the link and the text region come
 * from the method's location and line region, combined with the merge request identifier given at
 * construction.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.comments.IReviewComment;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/** Comment for a Merge Request review that represents a method without a test case. */
public class TestGapReviewComment implements IReviewComment {

	private final AssessedTgaData.AssessedMethodData method;
	private final MelnevoCommitLinkProvider linkProvider;
	private final MergeRequestIdentifier mergeRequestIdentifier;
	/**
	 * The only public marker: plain text starts with it, while the Markdown text uses the bold
	 * variant below.
	 */
	public static final String TEST_GAP_COMMENT_START = "[Test Gap] ";
	private static final String TEST_GAP_COMMENT_END = "has not been tested.";
	private static final String TEST_GAP_MARKDOWN_COMMENT_START = "**[Test Gap]** ";

	public TestGapReviewComment(AssessedTgaData.AssessedMethodData method, MelnevoCommitLinkProvider linkProvider,
			MergeRequestIdentifier mergeRequestIdentifier) {
		this.method = method;
		this.linkProvider = linkProvider;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.YELLOW;
	}

	@Override
	public ElementLocation getLocation() {
		// Character offsets come from the method's location region, while line numbers come from
		// its separate line-based region.
		return new TextRegionLocation(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
				getStartOffset(), getEndOffset(), getStartLine(), getEndLine());
	}

	@Override
	public String getMarkdownText() {
		return TEST_GAP_MARKDOWN_COMMENT_START + getTestGapMessage() + " [(view in Melnevo)]("
				+ getMelnevoDetailsUrl() + ")";
	}

	@Override
	public String getText() {
		// The URL goes on a second line here rather than being embedded as a Markdown link.
		return getTextWithoutLinks() + "\n" + getMelnevoDetailsUrl();
	}

	@Override
	public String getTextWithoutLinks() {
		return TEST_GAP_COMMENT_START + MarkupUtils.unescapeMarkdownRelevantSymbols(getTestGapMessage());
	}

	@Override
	public String getMelnevoDetailsUrl() {
		// The path is read back from getLocation, so each call also builds a fresh
		// TextRegionLocation.
		return linkProvider.createMergeRequestTestGapDetailsLink(getLocation().getUniformPath(),
				method.getLineBasedRegion(), mergeRequestIdentifier);
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return getMelnevoDetailsUrl();
	}

	@Override
	public int getStartLine() {
		return method.getLineBasedRegion().getStart();
	}

	@Override
	public int getEndLine() {
		return method.getLineBasedRegion().getEnd();
	}

	private int getStartOffset() {
		return method.getLocation().getRegion().getStart();
	}

	private int getEndOffset() {
		return method.getLocation().getRegion().getEnd();
	}

	@Override
	public String getCategory() {
		return "Test Gaps";
	}

	@Override
	public String getGroup() {
		return "";
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.emptyList();
	}

	/**
	 * UNTESTED_CHANGE gives "Changed method `foo` has not been tested.", UNTESTED_ADDITION gives
	 * "Added method …", and any other state falls back to "Method …".
	 */
	private String getTestGapMessage() {
		String text = "Method ";
		if (method.getTestGapState() == ETestGapState.UNTESTED_CHANGE) {
			text = "Changed method ";
		} else if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			text = "Added method ";
		}
		return text + "`" + method.getMethodName() + "` " + TEST_GAP_COMMENT_END;
	}

	public ETestGapState getTestGapState() {
		return method.getTestGapState();
	}

}
