package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a treemap: its area is the size it gets in the layout, relative to its siblings.
 *
 * @param <T>
 *            the type of data the nodes carry.
 */
public interface ITreeMapNode<T> {

	/** Returns the text (e.g. the path) describing the node. */
	String getText();

	/** Returns the children. */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area of the node. */
	double getArea();

	/** Sets the area of inner nodes to the sum of their children's areas (recursively) and returns the area. */
	double recalculateAreaAggregates();

	/** Sets the rectangle the layout assigns to the node. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
