package com.melnevo.index.architecture;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EPolicyType;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A dependency policy as sent by the architecture editor. */
public class ArchitecturePolicyInfo {

	/** The name of the depending component. */
	@JsonProperty
	private final String source;

	/** The name of the component depended on. */
	@JsonProperty
	private final String target;

	/** The type of policy. */
	@JsonProperty
	private final EPolicyType policyType;

	/** The bend points of the policy's edge. */
	@JsonProperty
	private final List<Point> points = new ArrayList<>();

	/** The tolerated type dependencies. */
	@JsonProperty
	private final List<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ArchitecturePolicyInfo(@JsonProperty("source") String source, @JsonProperty("target") String target,
			@JsonProperty("policyType") EPolicyType policyType) {
		this.source = source;
		this.target = target;
		this.policyType = policyType;
	}

	/** Returns the name of the depending component. */
	public String getSource() {
		return source;
	}

	/** Returns the name of the component depended on. */
	public String getTarget() {
		return target;
	}

	/** Returns the type of policy. */
	public EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the bend points of the policy's edge. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the tolerated type dependencies. */
	public List<TypeDependencyInfo> getToleratedDependencies() {
		return toleratedDependencies;
	}
}
