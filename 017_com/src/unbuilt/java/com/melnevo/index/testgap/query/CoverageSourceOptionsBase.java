package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents options given to TGA-related services configuring which coverage data sources to consider for that
 * service.
 */
@ExportToJavaScript
public abstract class CoverageSourceOptionsBase {

	public static final String ALL_PARTITIONS_PARAMETER_NAME = "allPartitions";
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";
	protected static final String CROSS_ANNOTATION_PROJECTS_PROPERTY = "crossAnnotationProjects";
	protected static final String PARTITIONS_PROPERTY = "partitions";
	protected static final String USE_ALL_PARTITIONS_PROPERTY = "useAllPartitions";

	/** Indicates whether to consider data from all available partitions. */
	@JsonProperty(USE_ALL_PARTITIONS_PROPERTY)
	@QueryParam(USE_ALL_PARTITIONS_PROPERTY)
	@DefaultValue("false")
	@Parameter(description = TgaServiceDoc.ALL_PARTITIONS_PARAMETER_DOC)
	protected boolean useAllPartitions;

	/** The partitions to consider (if not using all partitions). */
	@JsonProperty(PARTITIONS_PROPERTY)
	@QueryParam(PARTITIONS_PROPERTY)
	@Parameter(description = TgaServiceDoc.PARTITIONS_PARAMETER_DOC)
	protected List<String> partitions;

	/** Names of projects in which coverage is being defined (for cross-annotation). */
	@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	@QueryParam(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	@Parameter(description = TgaServiceDoc.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	protected List<String> crossAnnotationProjects;

	/** Empty constructor for json deserialization. */
	protected CoverageSourceOptionsBase() {
		// empty constructor for json deserialization
	}

	/** Constructs a full coverage source configuration base. */
	protected CoverageSourceOptionsBase(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions) {
		this.crossAnnotationProjects = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		this.useAllPartitions = useAllPartitions;
	}

	/** Expands the names of cross-annotation projects. */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		// Entries are treated as patterns and expanded against the projects in the project index.
		return projectIndex.resolvePatterns(crossAnnotationProjects);
	}

	/** Returns all considered partitions. */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// Sorting gives the all-partitions result a stable order.
		List<String> allPartitions = CollectionUtils.sort(methodLastTestedIndex.getPartitions());
		if (useAllPartitions) {
			return allPartitions;
		}
		// Requested partitions are kept only if the index knows them; unknown names are dropped
		// silently, so the result may be empty.
		return new ArrayList<>(CollectionUtils.intersectionSet(partitions, allPartitions));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The checks run in this order, so execution-only wins over the partition description.
		if (isExecutionOnly()) {
			return "Only execution is considered.";
		}
		if (useAllPartitions) {
			return "Coverage is considered from all partitions.";
		}
		// With no partitions set this may fail or print nothing, depending on how concat treats
		// null.
		return "Coverage is considered from the following partitions: " + StringUtils.concat(partitions, ",") + ".";
	}

	public abstract boolean isExecutionOnly();

	public abstract boolean isChurn();
}
