package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a treemap: every node gets a rectangle within its parent's rectangle whose size is proportional to its
 * area. The children of a node are placed in rows along the shorter side of the available space, each row holding as
 * many of the (largest remaining) children as keep their rectangles closest to squares.
 */
public class MixedTreeMapAlgorithm {

	/** Assigns the rectangle to the node and lays out its descendants within it. */
	public void layout(ITreeMapNode<?> node, Rectangle2D rectangle) {
		node.setLayoutRectangle(rectangle);
		List<ITreeMapNode<?>> children = new ArrayList<>(node.getChildren());
		children.removeIf(child -> child.getArea() <= 0);
		double totalArea = children.stream().mapToDouble(ITreeMapNode::getArea).sum();
		if (children.isEmpty() || totalArea <= 0 || rectangle.getWidth() <= 0 || rectangle.getHeight() <= 0) {
			return;
		}
		children.sort(Comparator.comparingDouble((ITreeMapNode<?> child) -> child.getArea()).reversed());
		double scale = rectangle.getWidth() * rectangle.getHeight() / totalArea;
		layoutChildren(children, scale, new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(),
				rectangle.getHeight()));
	}

	/** Places the children (sorted by descending area) in rows into the free space. */
	private void layoutChildren(List<ITreeMapNode<?>> children, double scale, Rectangle2D.Double free) {
		int start = 0;
		while (start < children.size()) {
			double side = Math.min(free.width, free.height);
			int end = start + 1;
			double rowArea = children.get(start).getArea() * scale;
			double worst = worstAspectRatio(children, start, end, rowArea, side, scale);
			while (end < children.size()) {
				double extendedArea = rowArea + children.get(end).getArea() * scale;
				double extendedWorst = worstAspectRatio(children, start, end + 1, extendedArea, side, scale);
				if (extendedWorst > worst) {
					break;
				}
				rowArea = extendedArea;
				worst = extendedWorst;
				end++;
			}
			placeRow(children.subList(start, end), rowArea, scale, free);
			start = end;
		}
	}

	/** Returns the worst (largest) aspect ratio of the rectangles of children [start, end) in a row of the area. */
	private static double worstAspectRatio(List<ITreeMapNode<?>> children, int start, int end,
			double rowArea, double side, double scale) {
		double thickness = rowArea / side;
		double worst = 0;
		for (int i = start; i < end; i++) {
			double length = children.get(i).getArea() * scale / thickness;
			worst = Math.max(worst, Math.max(length / thickness, thickness / length));
		}
		return worst;
	}

	/** Places the row along the shorter side of the free space and removes the used part from it. */
	private void placeRow(List<ITreeMapNode<?>> row, double rowArea, double scale, Rectangle2D.Double free) {
		boolean horizontal = free.width >= free.height;
		double thickness = horizontal ? rowArea / free.height : rowArea / free.width;
		double offset = 0;
		for (ITreeMapNode<?> child : row) {
			double length = child.getArea() * scale / thickness;
			Rectangle2D.Double childRectangle;
			if (horizontal) {
				childRectangle = new Rectangle2D.Double(free.x, free.y + offset, thickness, length);
			} else {
				childRectangle = new Rectangle2D.Double(free.x + offset, free.y, length, thickness);
			}
			offset += length;
			layout(child, childRectangle);
		}
		if (horizontal) {
			free.x += thickness;
			free.width -= thickness;
		} else {
			free.y += thickness;
			free.height -= thickness;
		}
	}
}
