package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Methods for the coverage overlap treemap, for two different test queries.
 */
@NoIndexValueClass
@Schema(allOf = { MethodTreeMapNodeBase.class })
public class CoverageOverlapMethodTreeMapNode extends MethodTreeMapNodeBase {

	private static final long serialVersionUID = 1;

	@JsonProperty
	private final CounterSet<EOverlapState> overlapStates;

	public CoverageOverlapMethodTreeMapNode() {
		this("");
	}

	public CoverageOverlapMethodTreeMapNode(String uniformPath) {
		super(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "");
		overlapStates = new CounterSet<>();
		// Path nodes start with zero area and no states; they only receive counts through
		// aggregateValues.
		area = 0;
	}

	/**
	 * Constructor
	 */
	public CoverageOverlapMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion, String methodName,
											EOverlapState overlapState) {
		super(uniformPath, region, lineBasedRegion, methodName);
		overlapStates = new CounterSet<>();
		// Area is the method length in offsets, so a method spanning offsets 10 to 50 gets area
		// 40.
		area = region.getLength();
		overlapStates.inc(overlapState);
	}

	/** Always <code>null</code>, as this node carries no color. */
	public Color getColor() {
		return null;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	public void aggregateValues() {
		if (getChildren().isEmpty()) {
			return;
		}
		// Cleared first so repeated aggregation does not double-count the previous totals.
		overlapStates.clear();
		// Leaf nodes keep the single state set in their constructor; inner nodes replace their
		// counts with the sum over all descendants.
		for (ITreeMapNode<Void> child : getChildren()) {
			// Assumes every child was created as a CoverageOverlapMethodTreeMapNode; any other
			// child type throws ClassCastException.
			CoverageOverlapMethodTreeMapNode overlapMethodTreeMapNodeChild = (CoverageOverlapMethodTreeMapNode) child;
			overlapMethodTreeMapNodeChild.aggregateValues();
			overlapStates.add(overlapMethodTreeMapNodeChild.overlapStates);
		}
	}

	/** Find or create a {@link CoverageOverlapMethodTreeMapNode} */
	public static CoverageOverlapMethodTreeMapNode findOrCreateNode(CoverageOverlapMethodTreeMapNode root, UniformPath uniformPath) {
		// Intermediate path nodes are created with the uniform-path constructor, holding dummy
		// regions and empty counters.
		return (CoverageOverlapMethodTreeMapNode) root.getOrCreateChild(uniformPath.toStringAsMigrationFrontier(),
				CoverageOverlapMethodTreeMapNode::new);
	}

	/**
	 * Different states of a node in the coverage overlap treemap, depending on
	 * whether/how much it is covered by the methods of the selected two test coverages.
	 */
	@ExportToTypeScript
	public enum EOverlapState {
		NONE, SET_ONE, SET_TWO, BOTH
	}

}
