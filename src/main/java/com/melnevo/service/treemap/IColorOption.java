/*
 * Defines the ways treemap nodes are filled with color, as a sealed family of JSON-configured
 * options for findings nodes or coverage nodes. Generation runs two passes: updateStatistics over
 * all nodes, then determineColor and getColorMetricValue per node, with a TreemapContext shared by
 * both. The gradient options collect treemap-wide counts in their own instance during the first
 * pass and read them in the second, so the same instance must serve both passes. The severity and
 * coverage options keep no statistics and derive the color directly from the node.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.DefaultValue;

import java.awt.Color;
import java.util.IntSummaryStatistics;
import java.util.Objects;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Determines where which color shall be used for the fill color in the
 * treemap.
 */
@Schema(description = "Describes how the treemap nodes should be colored.", oneOf = {
		IColorOption.MatchedIssuesColorOption.class, IColorOption.FindingsSeverityColorOption.class,
		IColorOption.NumberOfFindingsColorOption.class, IColorOption.LineCoverageColorOption.class })
sealed interface IColorOption<NODE extends MethodBasedTreeMapNodeBase> permits IColorOption.MatchedIssuesColorOption,
		IColorOption.NumberOfFindingsColorOption, IColorOption.FindingsSeverityColorOption,
		IColorOption.LineCoverageColorOption {

	/**
	 * Potential statistics gathering step. This is called *before*
	 * {@link #determineColor(MethodBasedTreeMapNodeBase, TreemapContext)} in a first
	 * run.
	 */
	default void updateStatistics(NODE node, TreemapContext context) {
		// default NO-OP
	}

	/**
	 * Returns the color for the treemap based on the given tree node. This is
	 * called *after* {@link #updateStatistics(MethodBasedTreeMapNodeBase, TreemapContext)} in
	 * a second run.
	 */
	Color determineColor(NODE node, TreemapContext context);

	/**
	 * Returns a textual representation of the metric value that controls the color
	 * of the given node.
	 */
	String getColorMetricValue(NODE node, TreemapContext context);
	
	/**
	 * Common context for treemap generation. Required as a color option can trigger the generation of the treemap data for a "statistics gathering" step first and then a "color" step.
	 */
	record TreemapContext(boolean hasIssueQuery, int minimumReferenceCount) {
		/**
		 * A node qualifies when its matching-issue count reaches the minimum inclusively: with
		 * minimumReferenceCount 2, a node with 2 passes and one with 1 does not.
		 */
		boolean hasMatchingIssueCount(MethodBasedTreeMapNodeBase node) {
			return node.getNumberOfMatchingIssues() >= minimumReferenceCount;
		}
	}

	@Schema(description = "Colors every method/node depending on their number of matched issues with a gradient "
			+ "from `minReferencesColor` to `maxReferencesColor`.")
	final class MatchedIssuesColorOption implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		public static final String MIN_REFERENCES_COLOR_PARAMETER_NAME = "minReferencesColor";
		public static final String COLOR_MIN_REFERENCES_VALUE_PARAMETER_NAME = "colorMinReferencesValue";
		public static final String MAX_REFERENCES_COLOR_PARAMETER_NAME = "maxReferencesColor";
		public static final String COLOR_MAX_REFERENCES_VALUE_PARAMETER_NAME = "colorMaxReferencesValue";

		@JsonProperty
		private final Color minReferencesColor;
		@JsonProperty
		@Schema(description = """
				The maximum number of issue references a node can have to be colored in `minReferencesColor`. Use \
				`-1` to automatically calculate the minimum number within the treemap.
				""")
		private final int colorMinReferencesValue;
		@JsonProperty
		private final Color maxReferencesColor;
		@JsonProperty
		@Schema(description = """
				The minimum number of issue references a node must have to be colored in `maxReferencesColor`. Use \
				`-1` to automatically calculate the maximum number within the treemap.
				""")
		private final int colorMaxReferencesValue;
		
		/**
		 * Excluded from JSON. It is filled across updateStatistics calls and nothing in this class
		 * resets it, so values carry over for as long as the instance lives.
		 */
		@JsonIgnore
		private final IntSummaryStatistics numberOfReferencesStatistics = new IntSummaryStatistics();

		@JsonCreator
		public MatchedIssuesColorOption(@JsonProperty Color minReferencesColor,
				@JsonProperty int colorMinReferencesValue, @JsonProperty Color maxReferencesColor,
				@JsonProperty int colorMaxReferencesValue) {
			this.minReferencesColor = minReferencesColor;
			this.colorMinReferencesValue = colorMinReferencesValue;
			this.maxReferencesColor = maxReferencesColor;
			this.colorMaxReferencesValue = colorMaxReferencesValue;
		}

		@Override
		public void updateStatistics(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Nodes below the minimum are left out so they do not shift the treemap-wide counts.
			if (context.hasMatchingIssueCount(node)) {
				numberOfReferencesStatistics.accept(node.getNumberOfMatchingIssues());
			}
		}

		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Callers must pass only qualifying nodes here; any other node throws instead of being
			// colored.
			if (!context.hasMatchingIssueCount(node)) {
				throw new IllegalArgumentException(
						"Expected only nodes, which have enough matching issues, but got one without: "
								+ node.getUniformPath() + "#" + node.getMethodName());
			}

			// The collected statistics go to the gradient helper along with the configured bounds.
			// The final color argument is the max color here, whereas NumberOfFindingsColorOption
			// passes its min color in that position.
			return ColorUtils.computeColorGradient(node.getNumberOfMatchingIssues(), colorMinReferencesValue,
					minReferencesColor, colorMaxReferencesValue, maxReferencesColor, numberOfReferencesStatistics,
					maxReferencesColor);
		}
		
		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(node.getNumberOfMatchingIssues());
		}
	}

	@Schema(description = "Colors every node depending on their number of findings with a gradient from "
			+ "`minFindingsColor` to `maxFindingsColor`")
	final class NumberOfFindingsColorOption implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		public static final String MIN_FINDINGS_COLOR_PARAMETER_NAME = "minFindingsColor";
		public static final String COLOR_MIN_FINDINGS_VALUE_PARAMETER_NAME = "colorMinFindingsValue";
		public static final String MAX_FINDINGS_COLOR_PARAMETER_NAME = "maxFindingsColor";
		public static final String COLOR_MAX_FINDINGS_VALUE_PARAMETER_NAME = "colorMaxFindingsValue";

		@JsonProperty
		private final Color minFindingsColor;
		@JsonProperty
		@Schema(description = """
				The maximum number of findings a node can have to be colored in `minFindingsColor`. Use \
				`-1` to automatically calculate the minimum number within the treemap.
				""")
		private final int colorMinFindingsValue;
		@JsonProperty
		private final Color maxFindingsColor;
		@JsonProperty
		@Schema(description = """
				The minimum number of findings a node must have to be colored in `maxFindingsColor`. Use \
				`-1` to automatically calculate the maximum number within the treemap.
				""")
		private final int colorMaxFindingsValue;
		
		@JsonIgnore
		private final IntSummaryStatistics numberOfFindingsStatistics = new IntSummaryStatistics();

		@JsonCreator
		public NumberOfFindingsColorOption(@JsonProperty Color minFindingsColor,
				@JsonProperty int colorMinFindingsValue, @JsonProperty Color maxFindingsColor,
				@JsonProperty int colorMaxFindingsValue) {
			this.minFindingsColor = minFindingsColor;
			this.colorMinFindingsValue = colorMinFindingsValue;
			this.maxFindingsColor = maxFindingsColor;
			this.colorMaxFindingsValue = colorMaxFindingsValue;
		}
		
		@Override
		public void updateStatistics(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Without an issue query every node counts; with one, a node with too few matching
			// issues is skipped, for example a node with 0 matches when the minimum is 1.
			if (context.hasIssueQuery() && !context.hasMatchingIssueCount(node)) {
				// only compute statistics for intersecting nodes
				return;
			}
			numberOfFindingsStatistics.accept(node.getNumberOfFindings());
		}
		
		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Unlike the matched-issues option, no qualification check is done, so nodes left out
			// of the statistics still get a color.
			return ColorUtils.computeColorGradient(node.getNumberOfFindings(), colorMinFindingsValue, minFindingsColor,
					colorMaxFindingsValue, maxFindingsColor, numberOfFindingsStatistics, minFindingsColor);
		}
		
		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(node.getNumberOfFindings());
		}
	}

	@Schema(description = "Colors every node according to the worst severity of their assigned findings, 'green' if a "
			+ "node has no findings.")
	record FindingsSeverityColorOption(
			@JsonProperty(FindingsSeverityColorOption.COLOR_BLIND_MODE_PARAMETER_NAME) @Schema(description = "Whether color-blind specific colors should be used") @DefaultValue("false") boolean colorBlindModeEnabled)
			implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		/**
		 * The record component is bound to this JSON key rather than to its own name; an absent
		 * value leaves the primitive at false.
		 */
		public static final String COLOR_BLIND_MODE_PARAMETER_NAME = "colorBlindMode";

		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return getDominantColor(node).getColor(colorBlindModeEnabled);
		}

		/**
		 * Starts from GREEN and folds in each finding's assessment via getDominantColor, skipping
		 * null assessments, so a node with no assessed findings stays GREEN.
		 */
		private static ETrafficLightColor getDominantColor(FindingsResolvedMethodTreeMapNode node) {
			return node.getFindings().stream().map(DetachedFinding::getAssessment).filter(Objects::nonNull)
					.reduce(ETrafficLightColor.GREEN, ETrafficLightColor::getDominantColor);
		}

		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(getDominantColor(node).getDisplayText());
		}
	}

	final class LineCoverageColorOption implements IColorOption<CoverageMethodTreeMapNode> {

		/**
		 * No constructor is declared; Jackson fills these non-final fields directly, and a field
		 * omitted from the JSON stays null.
		 */
		@JsonProperty
		private Color uncoveredColor;
		@JsonProperty
		private Color fullyCoveredColor;

		@Override
		public Color determineColor(CoverageMethodTreeMapNode coverageMethodTreeMapNode, TreemapContext context) {
			// The node's coverage ratio drives the blend between the two configured colors. No
			// statistics pass is needed, so the interface's no-op updateStatistics applies.
			return ColorUtils.blend(coverageMethodTreeMapNode.getCoverage(), fullyCoveredColor, uncoveredColor);
		}

		@Override
		public String getColorMetricValue(CoverageMethodTreeMapNode node, TreemapContext context) {
			// Reports the same value getCoverage returns, formatted by String.valueOf(double).
			return String.valueOf(node.getCoverage());
		}
	}
}
