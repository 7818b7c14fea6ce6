package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;

import org.solmerio.lib.commons.test.IndexValueClass;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * {@link TreeMapNode} that includes information about the methods of the
 * translation unit. For an overview, see {@link MethodTreeMapNodeBase}.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public class MethodTreeMapNode extends TreeMapNode {

	private static final long serialVersionUID = 1L;

	/** {@link JsonProperty} for {@link #methodName} */
	@JsonProperty
	private final String methodName;

	/** {@link JsonProperty} for the start offset of the method. */
	@JsonProperty
	private final Integer startOffset;

	@JsonProperty
	private final Integer endOffset;

	/**
	 * Constructor
	 */
	public MethodTreeMapNode(String uniformPath, String methodName,
			int startOffset, int endOffset, double area, String metricValue, Color color) {
		super(uniformPath, area, metricValue, color);
		this.methodName = methodName;
		// Offsets are boxed into Integer fields for JSON, but the constructor only accepts
		// primitives, so they are never null here.
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

}
