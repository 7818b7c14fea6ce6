/*
 * Represents one node of an exception hierarchy for JSON output, holding a name, a parent id,
 * insertion-ordered children and a count of leaf descendants. A tree is assembled with addChild,
 * trimmed with pruneChildren and then summarised with updateCountValues, and each of these
 * recurses through the children. The exception source is left out of JSON but is read by
 * shouldBePruned, so each child needs one set before pruning.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Exception tree containing a complete hierarchy of exceptions */
public class ExceptionsTree {
	@JsonProperty
	private String name = "";

	@JsonProperty
	private @Nullable String parentId = "";

	@JsonProperty
	private Set<ExceptionsTree> children = new LinkedHashSet<>();

	@JsonProperty
	private int countTransitiveNodes;

	@JsonIgnore
	private EExceptionSource exceptionSource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public @Nullable String getParentId() {
		return parentId;
	}

	public void setParentId(@Nullable String parentId) {
		this.parentId = parentId;
	}

	public Set<ExceptionsTree> getChildren() {
		return children;
	}

	public void setExceptionSource(EExceptionSource exceptionSource) {
		this.exceptionSource = exceptionSource;
	}

	public void addChild(ExceptionsTree child) {
		children.add(child);
	}

	public boolean isParentExceptionUnknown() {
		return parentId == null;
	}

	/**
	 * Sets the parent ID to {@code null} when the parent ID is unknown.
	 */
	public void setParentIdIsUnknown() {
		setParentId(null);
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	public void pruneChildren() {
		// Children are pruned first so that a child whose whole subtree was removed is already a
		// leaf when removeIf checks it; a chain of unkept nodes thus disappears in one call.
		children.forEach(ExceptionsTree::pruneChildren);
		children.removeIf(ExceptionsTree::shouldBePruned);
	}

	public boolean shouldBePruned() {
		return !hasChildren() && !exceptionSource.isKeepIfNoChildrenExist();
	}

	public void updateCountValues() {
		children.forEach(ExceptionsTree::updateCountValues);
		List<ExceptionsTree> filteredChildren = children.stream().filter(node -> node.children.isEmpty()).toList();
		// Counts the direct leaf children plus each child's own count, giving the leaves below
		// this node: one leaf child and one child with two leaves yield 1 + 0 + 2 = 3.
		countTransitiveNodes = filteredChildren.size()
				+ children.stream().mapToInt(node -> node.countTransitiveNodes).sum();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
