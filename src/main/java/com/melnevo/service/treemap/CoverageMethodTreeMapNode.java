/*
 * Holds line-coverage counts for one method, or for a group node whose counts are summed from its
 * children, inside a method-based treemap. The full constructor takes the counts together with the
 * method's location and rejects more covered than coverable lines. aggregateValues rolls leaf
 * counts up to inner nodes. The coverage ratio is derived from the counts on demand and written to
 * JSON as "coverage". Java serialization is routed to helper methods.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** All methods within a file which have line coverage information. */
@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = MethodBasedTreeMapNodeBase.class)
public final class CoverageMethodTreeMapNode extends MethodBasedTreeMapNodeBase {

	@JsonProperty
	private int coverableLines;
	@JsonProperty
	private int coveredLines;

	/**
	 * Counts start at zero; a node built this way gets its values only when aggregateValues sums
	 * its children.
	 */
	public CoverageMethodTreeMapNode(String name) {
		super(name);
	}

	public CoverageMethodTreeMapNode(UniformPath parentPath, AssociatedMethodInfo methodInfo, int coverableLines,
			int coveredLines, Collection<MelnevoIssueId> matchingIssues) {
		super(parentPath.toString(), methodInfo.getLocation().getRegion(), methodInfo.getLineBasedRegion(),
				methodInfo.getMethodName(), matchingIssues);
		// Equal counts are allowed, which is a fully covered method; 6 covered of 5 coverable is
		// rejected with IllegalArgumentException.
		if (coverableLines < coveredLines) {
			throw new IllegalArgumentException(
					"Encountered more covered lines (%d) than coverable lines (%d) for: %s.%s".formatted(coveredLines,
							coverableLines, parentPath, methodInfo.getMethodName()));
		}
		this.coverableLines = coverableLines;
		this.coveredLines = coveredLines;
	}

	public int getCoverableLines() {
		return coverableLines;
	}

	public int getCoveredLines() {
		return coveredLines;
	}

	/**
	 * Computed from the two counts on each call rather than stored, and serialized under the key
	 * "coverage" next to the two count fields.
	 */
	@JsonGetter("coverage")
	public double getCoverage() {
		return LineCoverageInfo.calculateCoverageRatio(coveredLines, coverableLines);
	}

	@Override
	public void aggregateValues() {
		super.aggregateValues();
		// Leaves keep the counts passed to their constructor; only nodes with children get their
		// counts overwritten.
		if (getChildren().isEmpty()) {
			return;
		}
		// Every child is cast to this class, so a different node type among the children raises
		// ClassCastException. Counts are summed, not ratios averaged: children with 8 of 10 and 0
		// of 5 give 8 covered of 15 coverable.
		coverableLines = getChildren().stream().mapToInt(child -> ((CoverageMethodTreeMapNode) child).coverableLines)
				.sum();
		coveredLines = getChildren().stream().mapToInt(child -> ((CoverageMethodTreeMapNode) child).coveredLines).sum();
	}

	/**
	 * Defining these hooks replaces Java's default field-by-field serialization with the helper
	 * calls.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
