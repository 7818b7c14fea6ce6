/*
 * Abstract base for method treemap nodes that hold the matching issue ids and an optional color
 * together with the value that chose it. Method nodes take their area from the offset region's
 * length, and directory nodes gather their children's issue ids through aggregateValues. Java
 * serialization is refused in both directions.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base implementation for a treemap node representing a method
 */
@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = MethodTreeMapNodeBase.class, subTypes = { CoverageMethodTreeMapNode.class,
		FindingsResolvedMethodTreeMapNode.class })
public abstract sealed class MethodBasedTreeMapNodeBase extends MethodTreeMapNodeBase
		permits CoverageMethodTreeMapNode, FindingsResolvedMethodTreeMapNode {

	/**
	 * References to the issues matching this node.
	 */
	@JsonProperty
	private Set<MelnevoIssueId> matchingIssues;

	/**
	 * The color assigned to this node by an {@link IColorOption}
	 */
	@JsonProperty
	private @Nullable Color color = null;

	/**
	 * The value of this node that was used by an {@link IColorOption} to determine the color.
	 */
	@JsonProperty
	private @Nullable String colorValue = null;

	// Directory constructor: it starts with an empty set and leaves area alone, and
	// aggregateValues later replaces the set instead of mutating it.
	protected MethodBasedTreeMapNodeBase(String uniformPath) {
		super(uniformPath);
		matchingIssues = Collections.emptySet();
	}

	protected MethodBasedTreeMapNodeBase(
			String path,
			OffsetBasedRegion offsetRange,
			LineBasedRegion lineRange,
			String methodName,
			Collection<MelnevoIssueId> matchingIssues) {
		super(path, offsetRange, lineRange, methodName);
		// Copies the ids into a new set, so duplicates collapse and later changes to the caller's
		// collection don't reach this node.
		this.matchingIssues = new HashSet<>(matchingIssues);
		this.area = offsetRange.getLength();
	}

	public int getNumberOfMatchingIssues() {
		return matchingIssues.size();
	}

	public void setColor(
			Color color,
			String colorValue) {
		// Both arguments must be non-null, so color and colorValue are either both unset or both
		// set.
		Objects.requireNonNull(color, "color");
		Objects.requireNonNull(colorValue, "colorValue");
		this.color = color;
		this.colorValue = colorValue;
	}

	public @Nullable Color getColor() {
		return color;
	}

	public void aggregateValues() {
		// A childless node keeps its own ids; without this return it would be reset to an empty
		// set.
		if (getChildren().isEmpty()) {
			return;
		}
		// Unions the children's sets, so children {A,B} and {B} give {A,B}; deeper children must
		// be aggregated first, bottom-up.
		matchingIssues = getChildren().stream()
				.flatMap(child -> ((MethodBasedTreeMapNodeBase) child).matchingIssues.stream()).collect(
						Collectors.toSet());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** @throws NotSerializableException Method should not be called */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
