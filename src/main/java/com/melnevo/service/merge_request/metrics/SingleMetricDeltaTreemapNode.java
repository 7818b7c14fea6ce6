/*
 * Carries one treemap node of a metric delta view, adding the change type to the inherited path,
 * area, displayed value and optional color for JSON output. Jackson builds it through the
 * annotated constructor, which requires a non-null change type. The Java serialization hooks
 * delegate to SerializationUtils' unsupported read and write helpers.
 */
package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.util.Objects;

import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Treemap node with a change type.
 */
@NoIndexValueClass(rationale = "Only used as DTO")
public class SingleMetricDeltaTreemapNode extends TreeMapNode {

	@JsonProperty
	private final EChangeType changeType;

	@JsonCreator
	public SingleMetricDeltaTreemapNode(
			@JsonProperty String uniformPath,
			@JsonProperty double area,
			@JsonProperty String metricValue,
			@JsonProperty @Nullable Color color,
			@JsonProperty EChangeType changeType
	) {
		super(uniformPath, area, metricValue, color);
		// A null change type fails here with a NullPointerException whose message names the field.
		this.changeType = Objects.requireNonNull(changeType, "changeType");
	}

	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Both hooks hand the stream to the unsupported helpers and do no field reading or writing
		// of their own.
		SerializationUtils.unsupportedReadObject(in);
	}

	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}
}
