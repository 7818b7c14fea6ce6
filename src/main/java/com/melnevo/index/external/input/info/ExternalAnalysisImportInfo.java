package com.melnevo.index.external.input.info;



import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Groups information that can be obtained from an external analysis file.
 *
 * @param <ImportType> The type of the import
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
@IndexValueClass(containedInBackup = true)
@NullMarked
public abstract sealed class ExternalAnalysisImportInfo<ImportType> implements Serializable permits
		ExternalAnalysisImportInfoCompilationCommand, ExternalAnalysisImportInfoDependencyInfo,
		ExternalAnalysisImportInfoExecutionUnit, ExternalAnalysisImportInfoFindings,
		ExternalAnalysisImportInfoIssuesBase, ExternalAnalysisImportInfoLineCoverage,
		ExternalAnalysisImportInfoMetricSchemaChange, ExternalAnalysisImportInfoMetrics,
		ExternalAnalysisImportInfoMultiFileRangeCoverage, ExternalAnalysisImportInfoProbeCoverage,
		ExternalAnalysisImportInfoProcessStepInfo, ExternalAnalysisImportInfoReport,
		ExternalAnalysisImportInfoTestExecution, ExternalAnalysisSimulinkCodeGenerationTraceInfo {

	private static final long serialVersionUID = 1L;

	/** Property name (used for JSON). */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/**
	 * Kept private and final so that it is fixed once the object is built; equals and hashCode
	 * depend on it, so instances may serve as set and map keys.
	 */
	@JsonProperty
	private final String uniformPath;

	/**
	 * Defines the partition for partitioned imports. Can only be set once.
	 */
	@JsonProperty
	protected @Nullable String partition = null;

	/**
	 * The ID of the repository this import belongs to.
	 */
	@JsonProperty
	protected @Nullable String repositoryId = null;

	/** List of uniform paths which resulted in this object. */
	@JsonProperty
	protected Set<String> reportUniformPaths;

	/**
	 * The uniform path is required, and it is interned through StringPool so that the many imports
	 * for one file share a single string instance.
	 */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		Preconditions.checkNotNull(uniformPath);
		this.uniformPath = StringPool.intern(uniformPath);
		this.reportUniformPaths = new HashSet<>();
	}

	/**
	 * Returns the deserialized data.
	 */
	public abstract ImportType getData();

	/** Returns the uniform path referencing the imported file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * @return the uniform path referencing the imported file
	 */
	public UniformPath getUniformPathTyped() {
		// The path is parsed again on every call, since only the raw string is stored and
		// serialized.
		return UniformPath.parse(uniformPath);
	}

	/**
	 * Returns a set of additional uniform paths to the uniform path returned by {@link #getUniformPath()}.
	 */
	public Set<String> getAdditionalUniformPaths() {
		// Returns an empty set by default; subclasses override this when one import covers further
		// files.
		return Collections.emptySet();
	}

	/**
	 * Produces the final externally-provided data.
	 */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	public abstract EExternalAnalysisImportInfoType getImportInfoType();

	/**
	 * @return whether adjustment is required but data is missing for a calculation
	 */
	public static boolean missesRequiredDataForAdjustment(
			@Nullable BasicTokenElementInfo content, @Nullable Integer lineCount,
			ExternalAnalysisImportInfo<?> importInfo) {
		// Data is missing only when the subtype actually needs it, so for a plain import both
		// arguments may be null and this still returns false.
		return (content == null && importInfo instanceof IContentAdjustable)
				|| (lineCount == null && importInfo instanceof ILineAdjustable);
	}

	/**
	 * Produces an adjusted version of the final externally-provided data. Before it is persisted, the data has to be
	 * adjusted according to the final content of the source code file it references.
	 */
	public final ExternalAnalysisResult<?> createAdjustedAnalysisResult(@Nullable BasicTokenElementInfo content,
			@Nullable Integer lineCount, String uniformPath, CodeScopeName codeScopeName,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// Content adjustment is checked before line adjustment, so a subtype implementing both
		// interfaces only ever gets the content-based path.
		if (this instanceof IContentAdjustable contentAdjustable) {
			Preconditions.checkNotNull(content, "Content was expected to be non-null for %s", uniformPath);
			return contentAdjustable.createAdjustedAnalysisResult(
					content, uniformPath, codeScopeName, findingsAdjusterFactory, dependencyAdjusterFactory);
		}
		if (this instanceof ILineAdjustable lineAdjustable) {
			Preconditions.checkNotNull(lineCount, "Line count was expected to be non-null for %s", uniformPath);
			return lineAdjustable.createAdjustedAnalysisResult(lineCount, uniformPath);
		}
		// Imports that implement neither interface ignore the content and line count entirely and
		// return the unadjusted result.
		return createAnalysisResult();
	}

	/** Sets the {@link #partition} for partitioned imports. */
	public void setPartition(String partition) {
		// The partition may be set once; a second call throws even when it passes the same value.
		Preconditions.checkState(this.partition == null, "Can't set partition twice.");
		this.partition = partition;
	}

	/**
	 * Gets the partition for partitioned imports.
	 */
	public String getPartition() {
		// Throws instead of returning null, so callers must set the partition before asking for
		// it.
		Preconditions.checkState(partition != null, "May only get report partition if it was previously set.");
		return partition;
	}

	/** Gets the {@link #reportUniformPaths}. */
	public Set<String> getReportUniformPaths() {
		// Returns the live mutable set, so a caller that adds to it directly skips the duplicate
		// check and changes this object's hashCode.
		return reportUniformPaths;
	}

	/**
	 * Adds to the {@link #reportUniformPaths}.
	 */
	public void addReportUniformPath(String reportUniformPath) {
		// A repeated report path throws IllegalStateException rather than being silently ignored
		// by the set.
		Preconditions.checkState(!reportUniformPaths.contains(reportUniformPath), "Can't set report uniform path twice.");
		reportUniformPaths.add(reportUniformPath);
	}

	/** Sets the {@link #repositoryId} of the repository this import belongs to. */
	public void setRepositoryId(@Nullable String repositoryId) {
		this.repositoryId = repositoryId;
	}

	/** Returns the {@link #repositoryId} of the repository this import belongs to. */
	public @Nullable String getRepositoryId() {
		return repositoryId;
	}

	/** Gets whether a partial report is part of the import info. */
	public boolean isPartOfPartialReport() {
		return false;
	}

	/**
	 * Compares only the base fields; each subclass adds its payload, and two different subclasses
	 * with equal base fields are still equal at this level.
	 */
	@Override
	public boolean equals(@Nullable Object o) {
		if (o instanceof ExternalAnalysisImportInfo<?>that) {
			return Objects.equals(this.uniformPath, that.getUniformPath())
					&& Objects.equals(this.partition, that.partition)
					&& Objects.equals(this.repositoryId, that.repositoryId)
					&& Objects.equals(this.reportUniformPaths, that.getReportUniformPaths());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition, repositoryId, reportUniformPaths);
	}

	/**
	 * Moves findings from the imported file content onto the stored content and turns them into
	 * index findings.
	 */
	public interface IFindingAdjuster {
		List<IndexFinding> adjust(List<DetachedFinding> findings) throws SolmeRioException;

		interface IFactory {
			IFindingAdjuster produce(String content, CodeScopeName codeScopeName, LocationAdjuster locationAdjuster);
		}
	}

	/**
	 * Rewrites dependency information so it matches the content of the stored file.
	 */
	public interface IDependencyAdjuster {
		ExternalDependencyInfo adjust(ExternalDependencyInfo dependencyInfo) throws SolmeRioException;

		interface Factory {
			IDependencyAdjuster produce(String content);
		}
	}

}
