package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Nested children are also routed through TreeMapNodeDeserializer, so a serialized tree can mix
 * node subclasses and each child is picked by its own fields.
 */
@JsonDeserialize(using = TreeMapNodeDeserializer.class)
@IndexValueClass(containedInBackup = true)
public abstract class TreeMapNodeBase<T>implements ITreeMapNode<T>, Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** The JSON property name for {@link #children}. */
	private static final String CHILDREN_PROPERTY = "children";

	/** The uniform path denoting the entity that this root node corresponds to. */
	@JsonProperty
	protected final String uniformPath;

	/** The area. */
	@JsonProperty
	protected double area;

	/** The x coordinate of the rectangle the layout assigned to this node. */
	@JsonProperty
	protected double x;

	/** The y coordinate of the rectangle the layout assigned to this node. */
	@JsonProperty
	protected double y;

	/** The width of the rectangle the layout assigned to this node. */
	@JsonProperty
	protected double width;

	/** The height of the rectangle the layout assigned to this node. */
	@JsonProperty
	protected double height;

	/** The list of children. Initially {@code null}. */
	@JsonProperty
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	@ArraySchema(schema = @Schema(implementation = TreeMapNodeBase.class))
	@JsonDeserialize(as = ArrayList.class, contentUsing = TreeMapNodeDeserializer.class)
	private @Nullable List<ITreeMapNode<T>> children;

	/**
	 * An index of the currently existing child nodes by the child path element.
	 */
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/**
	 * @param uniformPath The relative uniform path denoting the entity that a root
	 *                    node corresponds to
	 */
	protected TreeMapNodeBase(
			 String uniformPath
	) {
		this.uniformPath = uniformPath;
	}

	/** Returns the name of the element which this node represents. */
	protected String getElementName() {
		return UniformPathUtils.getElementName(uniformPath);
	}

	@Override
	public String getText() {
		return uniformPath;
	}

	@Override
	public List<ITreeMapNode<T>> getChildren() {
		if (children == null) {
			// With no children yet, an empty list is returned instead of null; it may not accept
			// additions, so use addChild to add.
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/**
	 * Adds all children. This is needed for the case of deserialization and only
	 * works if the node has not yet any children. Elsewhere
	 * {@link #addChild(TreeMapNodeBase)} should be used.
	 */
	@JsonSetter(CHILDREN_PROPERTY)
	public <S extends TreeMapNodeBase<T>> void addAllChildren(List<S> children) {
		// Goes through addChild so the name index stays in step with the list; if children already
		// exist, the new ones are appended.
		for (S child : children) {
			addChild(child);
		}
	}

	/** Adds the given node as a child. */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		if (children == null) {
			children = new ArrayList<>();
			// The list and the name index are created together, so the index is non-null exactly
			// when children is non-null.
			namedChildrenMap = new HashMap();
		}

		children.add(child);
		// Children with the same element name are all kept in the list, but the index keeps only
		// the last one, so getChild returns the most recently added.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/** Returns the child with the given name, or null if it does not exist. */
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		if (namedChildrenMap != null) {
			// Unchecked cast: the caller's S must match the type actually added under that name,
			// or a ClassCastException surfaces at the call site.
			return (S)namedChildrenMap.get(elementName);
		}
		return null;
	}

	/**
	 * Returns the node for the given uniform path, creating empty nodes for missing
	 * intermediate paths. Intermediate path element names are relative paths
	 * separated by "/" (which is interpreted as multiple elements in such case).
	 * Intermediate nodes are created using the given factory method.
	 *
	 * @param uniformPath The path
	 * @param nodeFactory The function used to create the nodes.
	 */
	public TreeMapNodeBase<T> getOrCreateChild(String uniformPath,
			Function<String, ? extends TreeMapNodeBase<T>> nodeFactory) {
		// An empty path means this node itself, and the factory is not called.
		if (uniformPath.isEmpty()) {
			return this;
		}

		String[] parts = UniformPathUtils.splitPath(uniformPath);
		TreeMapNodeBase<T> currentNode = this;

		for (String part : parts) {
			// we need to ensure the same node is always returned for an uniform path, even
			// with parallel index updates
			synchronized (currentNode) {
				TreeMapNodeBase<T> child = currentNode.getChild(part);
				if (child == null) {
					// The child's path is built from the parent's own path, so a factory call for
					// "a/b" under root "x" gets "x/a/b".
					String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
					child = nodeFactory.apply(childUniformPath);
					currentNode.addChild(child);
				}
				currentNode = child;
			}
		}

		return currentNode;
	}

	/** {@inheritDoc} */
	public double getArea() {
		return area;
	}

	/** {@inheritDoc} */
	@Override
	public double recalculateAreaAggregates() {
		// Leaves keep their stored area; inner nodes are replaced by the sum of their children,
		// computed bottom-up. For example, leaves of 3 and 4 give their parent an area of 7.
		if (children != null && !children.isEmpty()) {
			area = 0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}
		return area;
	}

	/** Multiplies the area of this node and of all its descendants by the factor. */
	public void scaleArea(double factor) {
		area *= factor;
		for (ITreeMapNode<T> child : getChildren()) {
			((TreeMapNodeBase<T>) child).scaleArea(factor);
		}
	}

	@Override
	public void setLayoutRectangle(Rectangle2D rectangle) {
		x = rectangle.getX();
		y = rectangle.getY();
		width = rectangle.getWidth();
		height = rectangle.getHeight();
	}

	/** Returns the uniformPath. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
