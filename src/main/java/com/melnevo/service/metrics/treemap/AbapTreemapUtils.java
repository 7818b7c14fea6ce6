package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.abap.BwPathTransformation;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** Treemap helpers for ABAP code. */
public final class AbapTreemapUtils {

	private AbapTreemapUtils() {
		// utility class
	}

	/**
	 * Scales the methods of ABAP programs generated from BW objects, whose generated code would otherwise dominate the
	 * treemap: each BW object (a node named {@code <source> -> <target>} by the {@link BwPathTransformation}) gets the
	 * area its methods would have at the mean area of the other methods. The area aggregates must be up to date; they
	 * are recalculated afterwards. Nothing changes if there are no BW objects or no other methods.
	 */
	public static void scaleAbapBwNodes(TreeMapNodeBase<?> root) {
		List<TreeMapNodeBase<?>> bwNodes = new ArrayList<>();
		List<Double> otherMethodAreas = new ArrayList<>();
		collectNodes(root, bwNodes, otherMethodAreas);
		if (bwNodes.isEmpty() || otherMethodAreas.isEmpty()) {
			return;
		}
		double meanMethodArea = otherMethodAreas.stream().mapToDouble(Double::doubleValue).average().orElseThrow();
		for (TreeMapNodeBase<?> bwNode : bwNodes) {
			if (bwNode.getArea() > 0) {
				bwNode.scaleArea(countLeaves(bwNode) * meanMethodArea / bwNode.getArea());
			}
		}
		root.recalculateAreaAggregates();
	}

	/** Collects the topmost BW object nodes and the areas of the methods (leaves) outside of them. */
	private static void collectNodes(ITreeMapNode<?> node, List<TreeMapNodeBase<?>> bwNodes,
			List<Double> otherMethodAreas) {
		TreeMapNodeBase<?> treeMapNode = (TreeMapNodeBase<?>) node;
		if (UniformPathUtils.getElementName(treeMapNode.getUniformPath())
				.contains(BwPathTransformation.SOURCE_TARGET_SEPARATOR)) {
			bwNodes.add(treeMapNode);
		} else if (node.getChildren().isEmpty()) {
			otherMethodAreas.add(node.getArea());
		} else {
			node.getChildren().forEach(child -> collectNodes(child, bwNodes, otherMethodAreas));
		}
	}

	/** Returns the number of leaves (methods) below the node. */
	private static int countLeaves(ITreeMapNode<?> node) {
		if (node.getChildren().isEmpty()) {
			return 1;
		}
		return node.getChildren().stream().mapToInt(AbapTreemapUtils::countLeaves).sum();
	}
}
