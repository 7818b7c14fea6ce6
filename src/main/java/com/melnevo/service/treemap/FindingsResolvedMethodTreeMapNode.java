package com.melnevo.service.treemap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

/** All methods within a file with the findings that lie in them. */
@NoIndexValueClass(rationale = "Only used as DTO")
@Schema(allOf = MethodBasedTreeMapNodeBase.class)
public final class FindingsResolvedMethodTreeMapNode extends MethodBasedTreeMapNodeBase {

	/** The findings in the method (for inner nodes: in all methods below). */
	@JsonProperty
	private List<ExtendedTrackedFinding> findings;

	/** Constructor for an inner node. */
	public FindingsResolvedMethodTreeMapNode(String name) {
		super(name);
		findings = new ArrayList<>();
	}

	/** Constructor for the node of a method. */
	public FindingsResolvedMethodTreeMapNode(UniformPath parentPath, AssociatedMethodInfo methodInfo,
			List<ExtendedTrackedFinding> findings, Collection<MelnevoIssueId> matchingIssues) {
		super(parentPath.toString(), methodInfo.getLocation().getRegion(), methodInfo.getLineBasedRegion(),
				methodInfo.getMethodName(), matchingIssues);
		this.findings = new ArrayList<>(findings);
	}

	/** Returns the findings in the method (for inner nodes: in all methods below). */
	public List<ExtendedTrackedFinding> getFindings() {
		return findings;
	}

	/** Returns the number of findings. */
	@JsonGetter("numberOfFindings")
	public int getNumberOfFindings() {
		return findings.size();
	}

	/** Collects the findings of the children in addition to the issues. */
	@Override
	public void aggregateValues() {
		super.aggregateValues();
		if (getChildren().isEmpty()) {
			return;
		}
		findings = getChildren().stream()
				.flatMap(child -> ((FindingsResolvedMethodTreeMapNode) child).findings.stream()).toList();
	}

	/** Java serialization is refused for this DTO. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** Java serialization is refused for this DTO. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}
}
