package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.Nullable;

/**
 * Metadata around the result of the computation as well as the input options that were used for the computation to
 * provide all information necessary to understand context and relevant results.
 * <p>
 * This is mutable and is updated while the comparison is computed. This should be taken into account for example
 * when using this object as database index value.
 */
@SuppressWarnings("SameParameterValue")
@IndexValueClass
public class InstanceComparisonComputationMetadata implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	@JsonProperty
	private final String id;

	@JsonProperty
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty
	private final InstanceComparisonComputationOptions options;

	@JsonProperty
	private String remoteInstanceName = "";

	/**
	 * Project names are kept sorted and compared case-insensitively, so "Foo" and "foo" count as
	 * one processed project.
	 */
	@JsonProperty
	private final Set<String> processedProjects = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Concurrent maps and sets let results be registered from several threads; processedProjects
	 * is a plain TreeSet and is not guarded the same way.
	 */
	@JsonProperty
	private final ConcurrentMap<String, Set<String>> contributorsByProject = new ConcurrentHashMap<>();

	@JsonProperty
	private final long createdOn;

	@JsonProperty
	private @Nullable String error = null;

	@JsonProperty
	private @Nullable Version remoteInstanceMelnevoVersion;

	/**
	 * Held in an AtomicReference so concurrent registrations can raise the summary without losing
	 * an update.
	 */
	@JsonProperty
	private AtomicReference<EInstanceComparisonSummary> summary = new AtomicReference<>(
			EInstanceComparisonSummary.NO_DIFFERENCES);

	@JsonCreator
	public InstanceComparisonComputationMetadata(@JsonProperty String id,
												 @JsonProperty InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
		// The creation time is taken when the object is built, so a deserialized instance gets the
		// time of deserialization rather than a stored one unless the JSON sets the field.
		this.createdOn = System.currentTimeMillis();
	}

	/**
	 * The options that were used to configure this computation, like credentials for the remote instance and the
	 * snapshot ids to compare.
	 */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/**
	 * The current status of the computation.
	 */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/**
	 * Timestamp in milliseconds since epoch of when this computation was created
	 */
	public long getCreatedOn() {
		return createdOn;
	}

	/**
	 * Optional error message if the computation failed.
	 */
	public @Nullable String getError() {
		return error;
	}

	/**
	 * The id of this instance comparison computation.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The name of the remote instance, or empty if none was available.
	 */
	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	/**
	 * The version of the Melnevo server being compared against, or null if no version was available.
	 */
	public @Nullable Version getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	void setRemoteInstanceMelnevoVersion(@Nullable Version remoteInstanceMelnevoVersion) {
		this.remoteInstanceMelnevoVersion = remoteInstanceMelnevoVersion;
	}

	/**
	 * The identifiers of all projects that were already processed by this computation.
	 */
	public UnmodifiableSet<String> getProcessedProjects() {
		return CollectionUtils.asUnmodifiable(processedProjects);
	}

	/**
	 * Returns the summary of the condition of the overall instance comparison. It is the highest summary of all
	 * registered results, or {@link EInstanceComparisonSummary#NO_DIFFERENCES} if there are none. While the
	 * computation is in progress, it reflects the results registered up to this point.
	 */
	public EInstanceComparisonSummary getSummary() {
		return summary.get();
	}

	/**
	 * Adds the given project names to the set of already processed projects.
	 *
	 * @param projects project names that have been processed during the comparison (regardless of the comparison
	 *                 result)
	 */
	void addProcessedProjects(Set<String> projects) {
		processedProjects.addAll(projects);
	}

	/**
	 * Returns a map of project names and contributors that were compared during the instance comparison.
	 */
	public UnmodifiableMap<String, UnmodifiableSet<String>> getContributorsByProject() {
		// Builds a snapshot map, but the inner sets wrap the live concurrent sets and can still
		// grow as results arrive.
		Map<String, UnmodifiableSet<String>> projects =
				contributorsByProject.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, contributors -> CollectionUtils
						.asUnmodifiable(contributors.getValue())));
		return CollectionUtils.asUnmodifiable(projects);
	}

	/**
	 * Registers the contributor of the given result for its project and updates the overall {@link #summary}.
	 */
	void registerResult(InstanceComparisonResultBase result) {
		// The per-project set is created lazily and atomically, so the first result of a project
		// never loses its contributor.
		contributorsByProject.computeIfAbsent(result.getProject(), __ -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
				.add(result.getContributor());
		// Keeps the highest summary seen so far; it never falls back to a lower one.
		summary.getAndUpdate(current -> EInstanceComparisonSummary.max(current, result.getSummary()));
	}

	/**
	 * Marks this computation as failed and adds the error message
	 */
	void setFailed(Throwable error) {
		LOGGER.error("Failure during comparison computation", error);
		// Only the message is stored, which may be null; the full stack trace goes only to the
		// log.
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	/**
	 * Marks this computation as completed
	 */
	void setCompleted() {
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

}
