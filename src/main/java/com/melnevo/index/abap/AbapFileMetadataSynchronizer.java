package com.melnevo.index.abap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.gitbridge.abap.AbapFileMetadataManager;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapLanguageVersion;
import com.melnevo.index.metadata.abap.EAbapProgramType;
import com.melnevo.index.metadata.abap.ECompatibilityContract;
import com.melnevo.index.metadata.abap.EReleaseState;
import com.melnevo.index.metadata.abap.ReleaseContract;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;

/**
 * Reads the metadata files that the ABAP import writes next to each ABAP file ({@code <file>.metadata}, one
 * {@code key:value} line per field, see {@link AbapFileMetadataManager}) and stores their content as
 * {@link AbapFileMetadata} of the ABAP file in the {@link TokenElementMetadataIndex}. The metadata file of each
 * changed ABAP file, and of each ABAP file whose metadata file alone changed, is read from the Git repository of the
 * project's SAP connections at the analyzed commit (at the file's repository path, without the connector's prefix), so
 * it need not be (and does not count as) a file of the project.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AbapFileMetadataSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The suffix of the metadata files. */
	private static final String METADATA_FILE_SUFFIX = ".metadata";

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/** Runs the step at each analyzed commit, also at one that changes only metadata files. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta logDelta;

	/** Maps the uniform paths of the ABAP files to their paths in the connector's repository. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryOriginalPathIndex originalPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementMetadataIndex metadataIndex;

	/** Names the project's connectors, of which those of SAP connections give the Git repositories. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Gives the revisions of the analyzed commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	public void execute() throws StorageException {
		List<String> removedFiles = CollectionUtils.filter(delta.getDeletedKeysAsStrings(),
				AbapFileMetadataManager::hasMetadataRelevance);
		Set<String> changedFiles = new LinkedHashSet<>(CollectionUtils.filter(delta.getAddedOrChangedKeysAsStrings(),
				AbapFileMetadataManager::hasMetadataRelevance));
		Map<String, String> metadataFiles = readMetadataFiles(changedFiles);
		List<AbapFileMetadata> metadata = new ArrayList<>();
		for (String file : changedFiles) {
			if (metadataFiles.containsKey(file)) {
				metadata.add(parseMetadata(file, metadataFiles.get(file)));
			} else {
				removedFiles.add(file);
			}
		}
		if (!removedFiles.isEmpty()) {
			metadataIndex.removeMetadata(removedFiles, AbapFileMetadata.class);
		}
		if (!metadata.isEmpty()) {
			metadataIndex.setMetadata(metadata);
		}
	}

	/**
	 * Returns the content of the metadata files of the given ABAP files (by ABAP file) that the Git repositories of the
	 * project's SAP connections hold at a revision of the analyzed commit; first adds to the given files those whose
	 * metadata file the revision changed.
	 */
	private Map<String, String> readMetadataFiles(Set<String> abapFiles) throws StorageException {
		Map<String, String> contents = new HashMap<>();
		RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(getSchedulingCommit());
		if (logEntry == null) {
			return contents;
		}
		for (String configurationId : AbapProjectUtils.resolveSapConfigurationIdsForProject(externalAccountIndex,
				projectMetaIndex)) {
			try (Repository repository = GitUtils.getExistingLocalRepository(
					AbapRepositoryConnectorDescriptor.getGitDirPath(configurationId, serverOptionIndex))) {
				for (RepositoryLogEntry entry : logEntry.getAllEntries()) {
					if (!ObjectId.isId(entry.getRevision())
							|| !repository.getObjectDatabase().has(ObjectId.fromString(entry.getRevision()))) {
						continue;
					}
					RevCommit commit = GitUtils.getCommit(repository, entry.getRevision());
					abapFiles.addAll(getFilesWithChangedMetadata(repository, commit, entry.getConnectorIdentifier()));
					Map<String, String> repositoryPaths = originalPathIndex
							.getRepositoryPaths(entry.getConnectorIdentifier(), List.copyOf(abapFiles));
					for (String abapFile : abapFiles) {
						String path = repositoryPaths.get(abapFile);
						Optional<ObjectId> file = path == null ? Optional.empty()
								: GitUtils.getId(repository, commit, path + METADATA_FILE_SUFFIX);
						if (file.isPresent()) {
							contents.put(abapFile, new String(repository.open(file.get()).getBytes(),
									StandardCharsets.UTF_8));
						}
					}
				}
			} catch (RepositoryException | IOException e) {
				LOGGER.warn("Unable to read the ABAP file metadata of SAP connection {}: {}", configurationId,
						e.getMessage(), e);
			}
		}
		return contents;
	}

	/**
	 * Returns the project's ABAP files of the connector (uniform paths, with or without the connector's identifier as
	 * prefix) whose metadata file the commit changed against its previously analyzed ancestor (commits that change no
	 * file of the project may be left out).
	 */
	private List<String> getFilesWithChangedMetadata(Repository repository, RevCommit commit, String connector)
			throws IOException, StorageException {
		Set<String> repositoryPaths = new HashSet<>();
		try (DiffFormatter formatter = GitUtils.createDiffFormatter(repository)) {
			for (DiffEntry diff : formatter.scan(getPreviousAnalyzedCommit(repository, commit), commit)) {
				for (String path : List.of(diff.getOldPath(), diff.getNewPath())) {
					if (path.endsWith(METADATA_FILE_SUFFIX)) {
						repositoryPaths.add(StringUtils.stripSuffix(path, METADATA_FILE_SUFFIX));
					}
				}
			}
		}
		List<String> files = new ArrayList<>();
		for (String path : repositoryPaths) {
			files.add(path);
			files.add(UniformPathUtils.concatenate(connector, path));
		}
		Map<String, String> filePaths = originalPathIndex.getRepositoryPaths(connector, files);
		return CollectionUtils.filter(files, file -> repositoryPaths.contains(filePaths.get(file)));
	}

	/**
	 * Returns the nearest first-parent ancestor of the commit that the project analyzed (whose revision the repository
	 * log holds at the ancestor's time on the analyzed branch), or null for none.
	 */
	private @Nullable RevCommit getPreviousAnalyzedCommit(Repository repository, RevCommit commit)
			throws IOException, StorageException {
		RevCommit previous = commit;
		while (previous.getParentCount() > 0) {
			previous = repository.parseCommit(previous.getParent(0));
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(
					new CommitDescriptor(getSchedulingCommit().getBranchName(), previous.getCommitTime() * 1000L));
			if (logEntry != null && CollectionUtils.map(logEntry.getAllEntries(), RepositoryLogEntry::getRevision)
					.contains(previous.name())) {
				return previous;
			}
		}
		return null;
	}

	/** Parses the content of a metadata file. Unknown keys and malformed lines are skipped. */
	@VisibleForTesting
	static AbapFileMetadata parseMetadata(String abapFilePath, String content) {
		AbapFileMetadata metadata = new AbapFileMetadata(abapFilePath);
		String subObjectName = null;
		String subObjectType = null;
		ECompatibilityContract compatibilityContract = null;
		EReleaseState releaseState = null;
		boolean useInKeyUserApps = false;
		boolean useInSapCloudPlatform = false;
		boolean hasReleaseContract = false;
		for (String line : StringUtils.splitLinesAsList(content)) {
			int separator = line.indexOf(':');
			if (separator <= 0) {
				continue;
			}
			String key = line.substring(0, separator).strip();
			String value = line.substring(separator + 1).strip();
			try {
				switch (key) {
				case "creationDate" -> metadata.setCreationDate(Long.parseLong(value));
				case "lastUpdateDateTime" -> metadata.setLastUpdateDateTime(Long.parseLong(value));
				case "originatingSystem" -> metadata.setOriginatingSystem(value);
				case "programType" -> metadata.setProgramType(EAbapProgramType.valueOf(value));
				case "languageVersion" -> metadata.setLanguageVersion(EAbapLanguageVersion.valueOf(value));
				case "authorizationGroup" -> metadata.setAuthorizationGroup(value);
				case "classCategory" -> metadata.setClassCategory(value);
				case "isRfcEnabled" -> metadata.setRfcEnabled(Boolean.parseBoolean(value));
				case "isGeneratedCode" -> metadata.setCodeIsGenerated(Boolean.parseBoolean(value));
				case "compatibilityContract" -> {
					compatibilityContract = ECompatibilityContract.getCompatibilityContract(value);
					hasReleaseContract = true;
				}
				case "subObjectName" -> {
					subObjectName = value;
					hasReleaseContract = true;
				}
				case "subObjectType" -> {
					subObjectType = value;
					hasReleaseContract = true;
				}
				case "releaseState" -> {
					releaseState = EReleaseState.getReleaseStateFromName(value);
					hasReleaseContract = true;
				}
				case "useInKeyUserApps" -> {
					useInKeyUserApps = Boolean.parseBoolean(value);
					hasReleaseContract = true;
				}
				case "useInSapCloudPlatform" -> {
					useInSapCloudPlatform = Boolean.parseBoolean(value);
					hasReleaseContract = true;
				}
				default -> LOGGER.debug("Ignoring unknown key {} in metadata of {}", key, abapFilePath);
				}
			} catch (IllegalArgumentException e) {
				LOGGER.warn("Ignoring invalid value '{}' of {} in metadata of {}", value, key, abapFilePath);
			}
		}
		if (hasReleaseContract) {
			metadata.setReleaseContract(new ReleaseContract(subObjectName, subObjectType, compatibilityContract,
					releaseState, useInKeyUserApps, useInSapCloudPlatform));
		}
		return metadata;
	}
}
