/*
 * Exposes a project's files for instance comparison: a map from file path to content hash, kept as
 * given and turned on demand into one comparison value per path, so two instances can be compared
 * file by file.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps all file paths as key with their corresponding content hash as value of the comparison values.
 */
@IndexValueClass
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final Map<String, String> contentHashByFilePath;

	/**
	 * Jackson uses this constructor when reading the contribution back, and the given map is
	 * stored as the same object.
	 */
	@JsonCreator
	public FilePathsComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty Map<String, String> contentHashByFilePath) {
		super(contributor, project);
		this.contentHashByFilePath = contentHashByFilePath;
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues(InstanceComparisonContributionBase.ComparisonContext context) {
		// The context is not used. Keys stay unique because they come from a map, but a null hash
		// would make Collectors.toMap throw.
		return contentHashByFilePath.entrySet().stream()
				.collect(
						Collectors.toMap(Map.Entry::getKey, entry -> new StringInstanceComparisonValue(
								entry.getKey(), entry.getValue())));
	}
}
