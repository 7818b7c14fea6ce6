/*
 * Bundles everything computed for one portfolio entry at a baseline commit: the entry's and
 * project's identifying metadata, the range from baseline to end commit, a uniform path, optional
 * coverage sources, and a UUID-keyed map of cell results. Each accessor is overridden only to
 * carry @JsonProperty, so Jackson reads and writes exactly these components.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** The computed values of all {@link IPortfolioCellSource}s defined for a portfolio entry at a specific baseline commit. */
public record EntryResult(@JsonProperty UUID entryId, @JsonProperty PublicProjectId projectId,
						  @JsonProperty String entryName,
						  @JsonProperty String projectName, @JsonProperty String organizationPath, @JsonProperty CommitDescriptor baselineCommit,
						  @JsonProperty CommitDescriptor endCommit, @JsonProperty UniformPath uniformPath,
						  @JsonProperty @Nullable List<String> coverageSources,
						  @JsonProperty Map<UUID, ICellResult<?>> cells) implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	@Override
	public UUID entryId() {
		return entryId;
	}

	@JsonProperty
	@Override
	public PublicProjectId projectId() {
		return projectId;
	}

	@JsonProperty
	@Override
	public String entryName() {
		return entryName;
	}

	@JsonProperty
	@Override
	public String projectName() {
		return projectName;
	}

	@JsonProperty
	@Override
	public String organizationPath() {
		return organizationPath;
	}

	@JsonProperty
	@Override
	public CommitDescriptor baselineCommit() {
		return baselineCommit;
	}

	@JsonProperty
	@Override
	public CommitDescriptor endCommit() {
		return endCommit;
	}

	@JsonProperty
	@Override
	public UniformPath uniformPath() {
		return uniformPath;
	}

	/**
	 * This component may be null, unlike the others, so callers must check it before iterating.
	 */
	@JsonProperty
	@Override
	public @Nullable List<String> coverageSources() {
		return coverageSources;
	}

	@JsonProperty
	@Override
	public Map<UUID, ICellResult<?>> cells() {
		return cells;
	}
}
