/*
 * For each configured critical change badge, every changed file is tested against the badge's path
 * patterns, and the matching files are turned into locations. Origin paths of renamed files come
 * from the merge request's affected code files between the merge base and the source commit.
 * Method line ranges are computed from the file content at the source commit. All inputs are fixed
 * at construction, and findCriticalChanges reads them without changing them.
 */
package com.melnevo.index.merge_request.critical_changes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Matches the files and methods a merge request changed against the path patterns of the configured critical change
 * badges. A changed method in a matching file is a method location; a matching file without changed methods is a
 * file location.
 */
public class MergeRequestCriticalChangeMatcher {

	private final List<CriticalChangeBadgesConfigurationEntry> configuredBadges;

	/**
	 * Compared as strings against each badge's patterns, and parsed into uniform paths only once a
	 * file matches.
	 */
	private final List<String> changedFiles;

	/**
	 * Matched to a file by comparing the uniform path of each method's location.
	 */
	private final List<MergeRequestChangedMethod> changedMethods;

	private final RepositoryLogIndex repositoryLogIndex;

	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * The file content at this commit is used to turn method offsets into line ranges.
	 */
	private final CommitDescriptor sourceCommit;

	/**
	 * Used to find the affected code files and, from them, the origin paths of renamed files.
	 */
	private final MergeBaseInfo mergeBase;

	/** Constructor. */
	public MergeRequestCriticalChangeMatcher(List<CriticalChangeBadgesConfigurationEntry> configuredBadges,
			List<String> changedFiles, List<MergeRequestChangedMethod> changedMethods,
			RepositoryLogIndex repositoryLogIndex, ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase) {
		this.configuredBadges = configuredBadges;
		this.changedFiles = changedFiles;
		this.changedMethods = changedMethods;
		this.repositoryLogIndex = repositoryLogIndex;
		this.projectStorageSystem = projectStorageSystem;
		this.sourceCommit = sourceCommit;
		this.mergeBase = mergeBase;
	}

	/** Returns the critical changes, one per badge with at least one matching location. */
	public MergeRequestCriticalChangeInfo findCriticalChanges() throws StorageException {
		// Maps a uniform path to its origin path. A file missing from this map also yields null
		// below, and is then treated like a file without an origin.
		Map<String, @Nullable String> originPaths = new HashMap<>();
		for (TokenElementChurnWithOriginInfo file : MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBase,
				repositoryLogIndex, projectStorageSystem)) {
			originPaths.put(file.getUniformPath(), file.getOriginPath());
		}
		// Opened once and shared by all badges and files.
		TokenElementIndex contentIndex = TokenElementIndex.open(projectStorageSystem,
				HistoryAccessOption.readCommit(sourceCommit));
		// Keeps the configured badge order and drops equal entries.
		Set<MergeRequestCriticalChange> criticalChanges = new LinkedHashSet<>();
		for (CriticalChangeBadgesConfigurationEntry badge : configuredBadges) {
			// No exclude patterns are given, so the include patterns alone decide whether a file
			// matches.
			IncludeExcludeAntPatternSupport patterns = new IncludeExcludeAntPatternSupport(badge.pathPatterns(),
					List.of());
			List<MergeRequestCriticalChangeLocation> locations = new ArrayList<>();
			for (String file : changedFiles) {
				// A file matching several badges yields its locations again under each of them.
				if (patterns.isIncluded(file)) {
					locations.addAll(createLocations(file, originPaths.get(file), contentIndex));
				}
			}
			// Badges without any matching file are left out of the result.
			if (!locations.isEmpty()) {
				criticalChanges.add(new MergeRequestCriticalChange(badge, locations));
			}
		}
		return new MergeRequestCriticalChangeInfo(criticalChanges);
	}

	/** Returns the locations of the changed methods of the file, or the file location if none of them changed. */
	private List<MergeRequestCriticalChangeLocation> createLocations(String file, @Nullable String originPath,
			TokenElementIndex contentIndex) throws StorageException {
		UniformPath path = UniformPath.parse(file);
		UniformPath origin = originPath == null ? null : UniformPath.parse(originPath);
		List<MergeRequestCriticalChangeLocation> locations = new ArrayList<>();
		// Built lazily, so the content of a file is read only if at least one changed method lies
		// in it; missing content counts as empty text.
		LineOffsetConverter lineOffsetConverter = null;
		for (MergeRequestChangedMethod method : changedMethods) {
			if (!method.location().getUniformPath().equals(path)) {
				continue;
			}
			if (lineOffsetConverter == null) {
				TokenElementInfo content = contentIndex.getTokenElement(path);
				lineOffsetConverter = new LineOffsetConverter(content == null ? "" : content.getText());
			}
			MergeRequestCriticalChangeLocation location = MergeRequestCriticalChangeLocation.forChangedMethod(method,
					origin);
			// Converts the method's position into a line range using the content at the source
			// commit.
			location.setMethodLineRange(lineOffsetConverter);
			locations.add(location);
		}
		// For example, a matching file with two changed methods yields two method locations, while
		// a matching file with none yields one file location.
		if (locations.isEmpty()) {
			locations.add(MergeRequestCriticalChangeLocation.forChangedFile(path, origin));
		}
		return locations;
	}
}
