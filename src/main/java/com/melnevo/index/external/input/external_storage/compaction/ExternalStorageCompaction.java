package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.ArchiveMetadataExtractionUtils;
import com.melnevo.index.external.input.external_storage.BranchAndTimestamp;
import com.melnevo.index.external.input.external_storage.ICommitIdentifier;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.OutgoingExternalStorageArchive;
import com.melnevo.index.external.input.external_storage.Revision;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compacts all report archives of a project from its external storage. That storage is the artifact store the project
 * uploads its reports to, which may be an S3 bucket or a file system.
 * <p>
 * The archives are combined into one aggregate archive per {@link ICommitIdentifier commit} and partition. The
 * compacted archives are written to the artifact store under a separate target mapping id.
 * <p>
 * The archive entries are routed through a {@link CompactionPipeline}. Each entry path has to be prefixed with its
 * {@link EReportFormat}; otherwise reading the archive fails.
 */
class ExternalStorageCompaction {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Username recorded on every session this compaction creates.
	 */
	private static final String COMPACTION_USER = "external-storage-compaction";
	private static final Pattern PARTITION_PATTERN = Pattern
			.compile(ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN);

	private final IExternalStorageConfiguration externalStorage;
	private final SimpleArtifactStoreClientBase<?> client;
	private final Set<ArtifactStoreItemData> sourceArchives;

	public ExternalStorageCompaction(IExternalStorageConfiguration externalStorage,
			SimpleArtifactStoreClientBase<?> client, Set<ArtifactStoreItemData> sourceArchives) {
		this.externalStorage = externalStorage;
		this.client = client;
		this.sourceArchives = sourceArchives;
	}

	/**
	 * Compacts the source archives and writes the aggregate archives to the artifact store.
	 */
	public void runCompaction(ExternalStorageProjectMappingId targetMappingId)
			throws RepositoryException, StorageException, ProjectConfigurationException, IOException {
		// Each group produces one archive for its commit and partition.
		for (CommitGroup commitGroup : groupByCommit(sourceArchives)) {
			Collection<ExternalAnalysisImportInfoReport> reports = buildReports(commitGroup);
			// A group whose reports all failed or vanished writes no archive at all.
			if (reports.isEmpty()) {
				continue;
			}
			putArchive(client, externalStorage, targetMappingId, reports, commitGroup.commit(),
					commitGroup.partition());
		}
	}

	/**
	 * Groups all upload archives by their targeted commit and partition, so each commit of a branch yields its own
	 * aggregate archive. Entries that are no upload archives or whose partition or commit cannot be determined are
	 * skipped.
	 */
	private static Collection<CommitGroup> groupByCommit(Collection<ArtifactStoreItemData> items) {
		// Linked map, so groups and their archive paths keep the order in which the items were
		// listed.
		Map<String, CommitGroup> commitGroups = new LinkedHashMap<>();
		for (ArtifactStoreItemData item : items) {
			String path = item.getFullPath();
			if (item.isMetadata() || !path.endsWith(".zip")) {
				// Only the zip upload archives (not their metadata) are read.
				continue;
			}
			// Archives are grouped per partition, so an archive without a recognizable partition
			// cannot be placed.
			Optional<String> partition = ArchiveMetadataExtractionUtils.extractFirstGroup(PARTITION_PATTERN, path);
			if (partition.isEmpty()) {
				LOGGER.warn("Failed to extract partition from path '{}'", path);
				continue;
			}
			Optional<CommitGroup> groupTemplate = parseCommitGroup(path, partition.get());
			if (groupTemplate.isEmpty()) {
				LOGGER.warn("Could not determine commit for external storage archive '{}'. Skipping it.", path);
				continue;
			}
			// The first archive of a key supplies the group's commit and partition; later archives
			// with the same key are only added to its path list.
			commitGroups.computeIfAbsent(groupTemplate.get().key(), s -> groupTemplate.get()).archivePaths()
					.add(path);
		}
		return commitGroups.values();
	}

	private static Optional<CommitGroup> parseCommitGroup(String path, String partition) {
		// A revision in the path takes precedence; branch and timestamp are only used when no
		// revision is found.
		return Revision.extractFrom(path).or(() -> BranchAndTimestamp.extractFrom(path))
				.map(commitIdentifier -> new CommitGroup(commitIdentifier, partition, new ArrayList<>()));
	}

	/**
	 * Builds the new compacted reports of all files contained in the archives of one commit.
	 */
	private Collection<ExternalAnalysisImportInfoReport> buildReports(CommitGroup commitGroup)
			throws RepositoryException, StorageException, ProjectConfigurationException, IOException {
		// A fresh pipeline for each group, because buildReports may run only once per pipeline.
		CompactionPipeline pipeline = new CompactionPipeline();
		for (String archivePath : commitGroup.archivePaths()) {
			// Every entry is read fully into memory as a string before it is routed.
			client.forEachEntryInArchive(externalStorage.repositoryOrBucketName(), archivePath,
					(archiveInputStream, entry) -> collectEntry(pipeline, entry.getName(), StringUtils.bytesToString(
							FileSystemUtils.readStreamBinary((ArchiveInputStream<?>) archiveInputStream))));
		}
		return pipeline.buildReports();
	}

	private static void collectEntry(CompactionPipeline pipeline, String entryName, String content) throws IOException {
		// An entry without a parsable format prefix throws an IOException, which aborts the whole
		// compaction run.
		pipeline.accept(getReportFormat(entryName)
				.orElseThrow(() -> new IOException("Failed to extract report format from path '%s'."
						.formatted(entryName))), reportFileName(entryName), content);
	}

	private static void putArchive(SimpleArtifactStoreClientBase<?> client,
			IExternalStorageConfiguration externalStorage, ExternalStorageProjectMappingId targetMappingId,
			Collection<ExternalAnalysisImportInfoReport> reports, ICommitIdentifier commitIdentifier, String partition)
			throws RepositoryException, IOException {
		client.putFile(externalStorage.repositoryOrBucketName(), new OutgoingExternalStorageArchive(
				buildSession(externalStorage, commitIdentifier, partition), targetMappingId, reports));
	}

	/** Extracts the file name from the archive path, which is prefixed with the report format. */
	private static String reportFileName(String archiveEntryPath) {
		// If there is no '/', indexOf returns -1 and the whole path is returned. For
		// "FORMAT/a/b.xml" the result is "a/b.xml".
		return archiveEntryPath.substring(archiveEntryPath.indexOf('/') + 1);
	}

	private static Optional<EReportFormat> getReportFormat(String archiveEntryPath) {
		// Only the part before the first '/' is taken as the format, so nested paths still work.
		int separatorIndex = archiveEntryPath.indexOf('/');
		if (separatorIndex < 0) {
			return Optional.empty();
		}
		return EReportFormat.tryParse(archiveEntryPath.substring(0, separatorIndex));
	}

	private static ExternalAnalysisSessionInfo buildSession(IExternalStorageConfiguration externalStorage,
			ICommitIdentifier commitIdentifier, String partition) {
		// The identifier puts its own commit data on the builder, after the defaults set here.
		return commitIdentifier.configureSession(ExternalAnalysisSessionInfo.builder()
				.withSessionId(UUID.randomUUID())
				.withUsername(COMPACTION_USER)
				.withMessage("Compacted reports")
				.withCommit(new CommitDescriptor("dummy", 0L))
				.withPartition(partition)
				.withUploadTimestamp(DateTimeUtils.millisNow())
				.withTargetStorage(externalStorage))
				.build();
	}

	private record CommitGroup(ICommitIdentifier commit, String partition, List<String> archivePaths) {

		private String key() {
			// Example: partition "p1" with branch "main" at 1700 gives "p1|main@1700".
			return partition + "|" + asKeySubstring(commit);
		}

		private static String asKeySubstring(ICommitIdentifier commit) {
			// Exhaustive switch over the identifier types; adding another ICommitIdentifier type
			// breaks compilation here.
			return switch (commit) {
			case BranchAndTimestamp(String branch, long timestamp) -> "%s@%s".formatted(branch, timestamp);
			case Revision revision -> revision.revision();
			};
		}
	}
}
