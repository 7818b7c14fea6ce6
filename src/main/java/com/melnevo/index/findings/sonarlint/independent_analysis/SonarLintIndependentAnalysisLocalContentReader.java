package com.melnevo.index.findings.sonarlint.independent_analysis;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Reads content from a local store, checked against {@link SonarLintFileInfo SonarLintFileInfos} of incoming request.
 */
public final class SonarLintIndependentAnalysisLocalContentReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Tries to read content from a local store. This also checks that both parameters are present or both parameters are
	 * null. If both are null, an empty map is returned. If only one of them is present, an exception is thrown. Content
	 * is only returned for files whose hash matches the hash of the stored content.
	 *
	 * @return Returns a map of content hashes to the matching token element infos.
	 * @throws StorageException Thrown if only one of project and commit was provided, or if the project could not be
	 *                          opened.
	 */
	public static Map<String, TokenElementInfo> readLocalContentByHash(IndexLayer indexLayer,
																	   @Nullable IProjectId projectId,
																	   @Nullable CommitDescriptor commit,
																	   List<SonarLintFileInfo> fileInfos) throws StorageException {
		// Both absent means the analysis runs without server-side content, which is not an error.
		if (projectId == null && commit == null) {
			LOGGER.debug(
					"External SonarLint analysis request without project id and commit descriptor. Continuing without local file contents.");
			return CollectionUtils.emptyMap();
		}
		// Exactly one present is rejected, since content can only be read for a specific project
		// at a specific commit.
		if (projectId == null || commit == null) {
			throw new StorageException("Provided project id '" + projectId + "' and commit descriptor '" + commit +
					"'. Please provide both to enable reading content from server storage or none to disable reading content.");
		}

		ProjectStorageSystem projectStorage = tryOpenProjectStorage(indexLayer, projectId);
		// Null here means the schema was not found, which gets reported with the project id.
		if (projectStorage == null) {
			throw new StorageException("External SonarLint analysis request referenced unknown project id '" +
					projectId + "'.");
		}


		LOGGER.debug("Continuing independent SonarLint analysis with local file content from project id '{}'.",
				projectId);

		return getTokensByHash(fileInfos, projectStorage, commit);
	}

	private static @Nullable ProjectStorageSystem tryOpenProjectStorage(IndexLayer indexLayer,
																		IProjectId projectId) throws StorageException {
		try {
			return indexLayer.openNonCommitResolvingProjectStorageSystem(projectId);
		} catch (SchemaNotFoundException e) {
			// We intentionally swallow this exception, so that the caller sees that the projectStorage was null, and can
			// throw a more enriched exception.
			return null;
		}
	}

	private static Map<String, TokenElementInfo> getTokensByHash(List<SonarLintFileInfo> fileInfos,
																 ProjectStorageSystem projectStorage,
																 CommitDescriptor commit) throws StorageException {
		var tokenElementIndex = projectStorage.openProjectIndex(TokenElementIndex.class,
				"content", HistoryAccessOption.readCommit(commit));

		Map<String, TokenElementInfo> tokensByHash = new HashMap<>();
		// Pairs each file info with the token element at the same index, so the index result must
		// follow the input path order.
		CollectionUtils.forEach(
				fileInfos,
				tokenElementIndex.getTokenElements(CollectionUtils.map(fileInfos, SonarLintFileInfo::uniformPath)),
				(fileInfo, tokenElementInfo) -> addTokenInfoIfAvailable(tokensByHash, commit, fileInfo,
						tokenElementInfo)
		);

		if (!tokensByHash.isEmpty()) {
			LOGGER.debug("Found local content for {} file(s) by {}.", tokensByHash::size,
					() -> HistoryAccessOption.readCommit(commit));
		}

		// Counts by map size, and the map is keyed by hash, so two files with the same hash count
		// once and make the missing count too high.
		var missingFiles = fileInfos.size() - tokensByHash.size();
		if (missingFiles > 0) {
			LOGGER.error("Missing local content at {} for file(s): {}",
					() -> HistoryAccessOption.readCommit(commit),
					() -> fileInfos.stream()
							.filter(Predicate.not(fileInfo -> tokensByHash.containsKey(fileInfo.hash())))
							.map(SonarLintFileInfo::uniformPath)
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}

		return tokensByHash;
	}

	private static void addTokenInfoIfAvailable(Map<String, TokenElementInfo> tokensByHash, CommitDescriptor commit,
												SonarLintFileInfo fileInfo, TokenElementInfo contentInfo) {
		// Null marks a path with no content at this commit; such files end up in the missing-files
		// log.
		if (contentInfo == null) {
			// No content found for this file.
			return;
		}

		// The stored text is used only if rehashing its path and text reproduces the client's
		// hash, so outdated content is never analysed.
		if (fileInfo.hash()
				.equals(SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(contentInfo.getUniformPath(),
						contentInfo.getText()))) {
			tokensByHash.put(fileInfo.hash(), contentInfo);
		} else {
			LOGGER.debug("Content will not be used for analysis: Found '{}' reading from {}, but hashes did not match.",
					fileInfo.uniformPath(), HistoryAccessOption.readCommit(commit));
		}
	}
}
