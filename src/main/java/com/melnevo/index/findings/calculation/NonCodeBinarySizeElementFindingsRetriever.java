package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Shim implementation to resolve non code files (e.g. yaml, json) to the file with which they were contained. */
public class NonCodeBinarySizeElementFindingsRetriever extends CodeFindingsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	public static NonCodeBinarySizeElementFindingsRetriever create(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return new NonCodeBinarySizeElementFindingsRetriever(projectStorageSystem);
	}

	private NonCodeBinarySizeElementFindingsRetriever(
			ProjectStorageSystem projectStorageSystem) {
		super(projectStorageSystem);
	}

	@Override
	public List<TrackedFinding> getFindings(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TokenElementIndex tokenElementIndex =
				ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption, projectStorageSystem);
		PathLookupIndex pathLookupIndex =
				projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccessOption);

		Set<UniformPath> paths = lookupRelevantPathsFromElements(uniformPath, tokenElementIndex, pathLookupIndex);

		// With no resolvable referenced file the finding index is not opened at all.
		if (paths.isEmpty()) {
			// short-circuit
			return new ArrayList<>();
		}

		TrackedFindingsIndex trackedFindingIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);

		// The finding index is queried for the referenced files, not for the non-code file itself.
		return trackedFindingIndex.getFindings(new ArrayList<>(paths))
				.stream()
				// there may be findings for files that don't exist at this version
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.filter(finding -> {
					List<ElementLocation> siblingLocations = finding.getSiblingLocations();
					// A finding without sibling locations is kept for every resolved path.
					if (siblingLocations.isEmpty()) {
						// tokenless finding, we consider it matching
						return true;
					} else {
						// A finding is kept if any sibling location lies in one of the resolved
						// files.
						return siblingLocations.stream().anyMatch(elementLocation -> {
							UniformPath findingPath =
									UniformPathCompatibilityUtil.convert(
											elementLocation.getUniformPath());
							return paths.contains(findingPath);
						});
					}
				})
				.toList();
	}

	/**
	 * Looks up the files from within path to map them into the files the were contained with.
	 *
	 * @return the paths of the files mentioned from the elements contained in the given path. The result will be empty
	 * if none of the references where resolvable.
	 */
	private static @NonNull Set<UniformPath> lookupRelevantPathsFromElements(UniformPath uniformPath,
																			 TokenElementIndex tokenElementIndex,
																			 PathLookupIndex pathLookupIndex)
			throws StorageException {

		// a set as we dont care about the order and multiple references may lead to the same file
		Set<UniformPath> paths = new HashSet<>();

		Map<String, UniformPath> lookupCache = new HashMap<>();

		// The prefix lookup can return elements of other paths that share the string prefix, which
		// the ancestor check below discards.
		PairList<String, TokenElementInfo> allElements =
				tokenElementIndex.getEntriesByPathPrefix(uniformPath.toStringAsMigrationFrontier());

		for (Pair<String, TokenElementInfo> element : allElements) {
			String elementPath = element.getFirst();
			UniformPath elementUniformPath = UniformPathCompatibilityUtil.convert(elementPath);
			// Only elements below the given path are used, e.g. "a/b" also matches the prefix of
			// "a/bc", which is no descendant.
			if (!elementUniformPath.hasAncestor(uniformPath)) {
				continue;
			}

			TokenElementInfo info = element.getSecond();
			try {
				NonCodeLinkContent link =
						JsonUtils.deserializeFromJson(info.getText(), NonCodeLinkContent.class);

				// Elements that parse but name no file are skipped without logging.
				if (link == null || link.file() == null) {
					continue;
				}

				// Each referenced file name is looked up once; the cache also holds unresolved
				// names as null so they are not retried.
				if (lookupCache.containsKey(link.file())) {
					continue;
				}

				Optional<String> lookupResultOptional = pathLookupIndex.lookupBestPath(link.file(),
						PathLookupOptions.defaults());
				UniformPath lookupResult =
						lookupResultOptional.map(
								UniformPathCompatibilityUtil::convert).orElse(null);

				// Stored before the null check so failed lookups are remembered too.
				lookupCache.put(link.file(), lookupResult);

				if (lookupResult != null) {
					paths.add(lookupResult);
				}
			} catch (JsonSerializationException e) {
				// Could not parse as a link. Found a non-link element, ignore.
				LOGGER.debug("Failed to parse content of {}", uniformPath, e);
			}
		}

		return paths;
	}

	/**
	 * JSON shape of a non-code element that links to a file; only the file is used for lookup, the
	 * line is read but not used here.
	 */
	public record NonCodeLinkContent(@JsonProperty @Nullable String file, @JsonProperty int line
	) {

		@JsonProperty
		@Override
		public @Nullable String file() {
			return file;
		}

		@JsonProperty
		@Override
		public int line() {
			return line;
		}
	}

}
