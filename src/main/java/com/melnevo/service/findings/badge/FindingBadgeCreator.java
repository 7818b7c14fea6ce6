package com.melnevo.service.findings.badge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.error.InternalServiceException;

import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.service.badge.BadgeCreatorBase;

import jakarta.ws.rs.InternalServerErrorException;

/**
 * Creates the SVG badge of a finding delta: a title segment followed by one segment each for the added findings, the
 * findings in changed code and the removed findings, and segments for flagged (tolerated, false positive, pending)
 * findings if there are any.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	private static final String TEMPLATE_FILENAME = "findings-badge-template.svg";

	/** Horizontal padding of a segment's text. */
	private static final int PADDING = 6;

	private static final String TITLE_COLOR = "#555";

	private final int addedFindings;

	private final int findingsInChangedCode;

	private final int removedFindings;

	private final int toleratedFindings;

	private final int falsePositiveFindings;

	private final int pendingFindings;

	private final boolean mergeRequest;

	/**
	 * Constructor for the given counts.
	 *
	 * @param mergeRequest whether the delta is the one of a merge request, which is reflected in the title
	 */
	public FindingBadgeCreator(int addedFindings, int findingsInChangedCode, int removedFindings,
			int toleratedFindings, int falsePositiveFindings, int pendingFindings, boolean mergeRequest) {
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.toleratedFindings = toleratedFindings;
		this.falsePositiveFindings = falsePositiveFindings;
		this.pendingFindings = pendingFindings;
		this.mergeRequest = mergeRequest;
	}

	/** Constructor for the given counts, without flagged findings. */
	public FindingBadgeCreator(int addedFindings, int findingsInChangedCode, int removedFindings,
			boolean mergeRequest) {
		this(addedFindings, findingsInChangedCode, removedFindings, 0, 0, 0, mergeRequest);
	}

	/** Constructor for the counts of the given delta. */
	public FindingBadgeCreator(FindingDelta delta, boolean mergeRequest) {
		this(delta.getNumberOfAddedFindings(), delta.getNumberOfFindingsInChangedCode(),
				delta.getNumberOfRemovedFindings(), mergeRequest);
	}

	/** Constructor for the counts of the given delta. */
	public FindingBadgeCreator(ExtendedFindingDelta delta, boolean mergeRequest) {
		this(delta.getNumberOfAddedFindings(), delta.getNumberOfFindingsInChangedCode(),
				delta.getNumberOfRemovedFindings(), mergeRequest);
	}

	/** Creates the SVG of the badge. */
	public String createBadge() {
		List<String[]> segments = new ArrayList<>();
		segments.add(new String[] { mergeRequest ? "merge request findings" : "findings", TITLE_COLOR });
		segments.add(new String[] { "+" + addedFindings, addedFindings > 0 ? "#e05d44" : "#9f9f9f" });
		segments.add(new String[] { "~" + findingsInChangedCode, findingsInChangedCode > 0 ? "#fe7d37" : "#9f9f9f" });
		segments.add(new String[] { "-" + removedFindings, removedFindings > 0 ? "#4c1" : "#9f9f9f" });
		if (toleratedFindings > 0) {
			segments.add(new String[] { toleratedFindings + " tolerated", "#007ec6" });
		}
		if (falsePositiveFindings > 0) {
			segments.add(new String[] { falsePositiveFindings + " false positive", "#007ec6" });
		}
		if (pendingFindings > 0) {
			segments.add(new String[] { pendingFindings + " pending", "#dfb317" });
		}

		StringBuilder shapes = new StringBuilder();
		StringBuilder texts = new StringBuilder();
		StringBuilder label = new StringBuilder();
		int x = 0;
		for (String[] segment : segments) {
			int width = computeTextWidth(segment[0]) + 2 * PADDING;
			shapes.append("<path fill=\"").append(segment[1]).append("\" d=\"").append(svgRectanglePath(x, width))
					.append("\"/>");
			texts.append("<text x=\"").append(x + width / 2).append("\" y=\"14\">").append(segment[0])
					.append("</text>");
			label.append(label.isEmpty() ? "" : " ").append(segment[0]);
			x += width;
		}

		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("width", String.valueOf(x));
		placeholders.put("label", label.toString());
		placeholders.put("segments", shapes.toString());
		placeholders.put("texts", texts.toString());
		try {
			return createBadge(TEMPLATE_FILENAME, placeholders);
		} catch (InternalServiceException e) {
			throw new InternalServerErrorException("Could not create the findings badge.", e);
		}
	}
}
