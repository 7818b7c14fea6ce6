package com.melnevo.index.gitbridge.abap;

import static com.melnevo.index.gitbridge.abap.AbapGitImporterUtils.buildParsedAbapElementPath;
import static com.melnevo.index.testgap.abap.structure.EBwDtpFields.RSBKDTP;
import static com.melnevo.index.testgap.abap.structure.EBwQueryFields.RSRREPDIR;
import static com.melnevo.index.testgap.abap.structure.EBwTransformationFields.RSTRAN;
import static eu.galriro.check.framework.abap.EAbapObjectType.CLAS;
import static eu.galriro.check.framework.abap.EAbapObjectType.FUGR;
import static eu.galriro.check.framework.abap.EAbapObjectType.INTF;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporter.IntroducedGitChanges;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;
import com.melnevo.index.testgap.abap.BwPathTransformation;
import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;
import com.melnevo.index.testgap.abap.traces.AbapTraceUtils;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This reads a given zip file, extracts it to a working tree and commits sub-groups ({@link CommitCluster}) of said
 * file to a Git repository.
 */
public class AbapGitImporter implements AutoCloseable {

	/**
	 * Pattern to match transport origin system information in commit strings such as
	 * "<Commit Message> (transport from SYS)".
	 */
	public static final Pattern DIFFERENT_SOURCE_SYSTEM_PATTERN = Pattern
			.compile(".* \\(transport from [a-zA-Z0-9]{3}\\).*", Pattern.DOTALL);

	/** Table dump files describing BW objects, used for file renaming. */
	private static final String BW_QUERIES_XML = "bw_queries.xml";
	private static final String BW_DTPS_XML = "bw_dtps.xml";
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";

	private static final String SCOV_COLLECTION_XML = "scov_collection.xml";

	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";

	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Synchronization after full ABAP export";

	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");

	/**
	 * Match Coverage XMLs are always in this format: procedure_covs_&lt;partition&gt;.xml. The partition may be
	 * empty.
	 */
	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");
	/** The name for the coverage partition in case there is no partition in the file name. */
	private static final String COVERAGE_DEFAULT_PARTITION = "default";

	// All coverage entries are written into coverage/partitionname
	private static final String COVERAGE_FOLDER_NAME = "coverage";
	private static final String COVERAGE_EXTENSION = "scov";

	/** Separates the method key from its execution count in a coverage file line. */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";

	/** Prefix of option lines in a coverage file. */
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";

	/** Option line stating whether the coverage file stems from an all-delta export. */
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	/**
	 * Lines starting with this in the export log should be logged on info level. Must start with "INFO : "
	 */
	private static final String CODE_INSPECTOR_VARIANT_PREFIX = "INFO : Code Inspector variant:";

	/**
	 * Lines starting with this in the export log are used for version tracking. Must start with "INFO : "
	 */
	private static final String MELNEVO_CONNECTOR_VERSION_PREFIX = "INFO : Melnevo Connec";

	/**
	 * Lines starting with this in the export log are used for version tracking. Must start with "INFO : "
	 */
	private static final String SAP_SYSTEM_VERSION_PREFIX = "INFO : SAP ABAP Software Component";

	/**
	 * Lines starting with this in the export log are used for version tracking. Must start with "INFO : "
	 */
	private static final String SAP_BASIS_VERSION_PREFIX = "INFO : SAP_BASIS Software Component";

	/** A line in the export log starting with a severity, followed by ':' and the rest of the message. */
	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	/**
	 * Matches all_object_paths_[object type][index].xml files, containing paths of third-party modules not represented
	 * in ABAP source code. Only the object type is captured.
	 */
	private static final Pattern OBJECT_PATHS_FILENAME_PATTERN = Pattern
			.compile("all_object_paths_([^/_]*)(_\\d+)?.xml");

	/** Pattern for files containing package namespaces. */
	private static final Pattern TRNSPACE_FILENAME_PATTERN = Pattern.compile("trnspace(_\\d+)?\\.xml");

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String GENERIC_USER_NAME = "ABAP Importer";

	private static final Pattern OBJECT_META_DATA_FILE_PATTERN = Pattern.compile("object_meta_data(_\\d+)?.xml");

	/**
	 * Melnevo identifies the committing user based on email.
	 */
	private final String emailDomain;

	private final ZipToGitImporter zipImporter;

	private ZipFile zipFile;

	/**
	 * Manages ABAP specific work tree operations including checking consistency of content, extracting zip files and
	 * refreshing the paths that a specific {@link UniqueAbapElementName} refers to.
	 */
	private AbapWorkTreeManager workTreeManager;

	/**
	 * Element containing zip file metadata, which contains object types to pass to {@link ObjectMetaData} for
	 * splitting commits.
	 */
	private ExportMetaData exportMetaData;

	/**
	 * The current zip export actually contains ABAP sources.
	 */
	private boolean zipContainsSources;
	/**
	 * Metadata contain the username and timestamp per commit cluster.
	 */
	private ObjectMetaData objectMetaData;

	/** The commit interval for the {@link ObjectMetaData} instance */
	private final int maxCommitGapSeconds;

	/** Whether the given export zip is an all-delta export */
	private final boolean isAllDelta;

	/**
	 * Manages file metadata of ABAP objects (ABAP files or Code Inspector result files).
	 */
	private final AbapFileMetadataManager abapFileMetadataManager;

	/**
	 * Write methods for Code Inspector results.
	 */
	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * The Connector version is tracked for analytics.
	 */
	private String connectorVersion;

	/**
	 * The Application Server Version is tracked for analytics.
	 */
	private String applicationServerVersion;

	/**
	 * The SAP Basis Version is tracked for analytics.
	 */
	private String basisVersion;

	/**
	 * Create the necessary resources for importing to the git repository at the given location.
	 */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds,
			boolean isAllDelta) throws GitBridgeException {
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		abapFileMetadataManager = new AbapFileMetadataManager(zipImporter);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
	}

	/**
	 * Update the git repository using the zip at hand.
	 */
	public UpdateResult updateRepository(String sapSystemId, CanonicalFile file,
			SapConnectionStatusPersister connectionStatusPersister) throws GitBridgeException {
		// The zip is closed when this block ends, but its handle stays in the zipFile field so
		// later helpers can read it. close() closes it again.
		try (ZipFile zip = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING)) {
			LOGGER.info(sapSystemId + ": processing file " + file);
			// Every helper below reads from this field, so it must be set before any of them runs.
			zipFile = zip;

			List<String> exporterLogMessages = StringUtils
					.splitLinesAsList(AbapGitImporterUtils.readTextContent(zipFile, "export_log.txt"));

			List<SAPExportLog> sapExportLogs = collectSAPExportLogs(exporterLogMessages);

			SAPExportLog recentErrorLog = null;
			// Every severity group is logged, but only the first ERROR group is kept. It later
			// replaces the status message with a truncated error text.
			for (SAPExportLog workerLog : sapExportLogs) {
				logAbapExportMessage(workerLog.severity, workerLog.detailedMessages);
				// Only the first error group is kept, so later error groups in the same log never
				// reach the connection status.
				if ((recentErrorLog == null) && workerLog.hasErrorSeverity()) {
					recentErrorLog = workerLog;
				}
			}

			// This must run before logInfosAndExtractVersions and the commit step. It creates
			// exportMetaData, workTreeManager, objectMetaData and codeInspectorImporter, which
			// those steps read.
			prepareToImport(file);
			logInfosAndExtractVersions(exporterLogMessages);
			return performImportAndCommitResults(sapSystemId, file, exporterLogMessages, connectionStatusPersister,
					recentErrorLog);
		} catch (GitBridgeException e) {
			// Only Git failures reset the repository to the revision set by
			// useHeadAsResetRevision. A zip read failure (IOException) leaves the repository as it
			// is.
			zipImporter.resetGit();
			String message = sapSystemId + ": Error during update of repository when importing " + file
					+ ". Repository reset: " + e.getMessage();
			connectionStatusPersister.setStatus(ESapConnectionState.ERROR, message);
			throw new GitBridgeException(message, e);
		} catch (IOException e) {
			String message = sapSystemId + ": Can't read zip file " + file + ": " + e.getMessage();
			connectionStatusPersister.setStatus(ESapConnectionState.ERROR, message);
			throw new GitBridgeException(message, e);
		}
	}

	private UpdateResult performImportAndCommitResults(String sapSystemId, CanonicalFile file,
			List<String> exporterLogMessages, SapConnectionStatusPersister connectionStatusPersister,
			SAPExportLog recentErrorLog) throws GitBridgeException {
		UpdateResult result;
		// The initial-repository check comes first. An empty repository is always imported in
		// full, even from a delta export; performInitialImport only warns about that.
		if (zipImporter.isInitialRepository()) {
			result = performInitialImport(sapSystemId);
		} else if (exportMetaData.isFullExport()) {
			result = performSynchronisationCommit(connectionStatusPersister, exporterLogMessages);
		} else {
			result = performIncrementalCommits();
		}

		// A full export counts as processed only if the zip really held ABAP sources. A full
		// export without sources is rejected in performSynchronisationCommit.
		if ((zipImporter.isInitialRepository() || exportMetaData.isFullExport()) && zipContainsSources) {
			result = result.withFullExportProcessed();
		}

		// Every path leaves the work tree fully committed, so this check runs after the commit
		// step.
		zipImporter.checkCleanWorkTree(file.getName());
		if (result.isAnyCommitPerformed()) {
			LOGGER.info(sapSystemId + ": " + file + " successfully committed to "
					+ zipImporter.getWorkTree().getAbsolutePath());
			reportUpdateProcessStatus(connectionStatusPersister, "", recentErrorLog);
		} else {
			String message = sapSystemId
					+ ": No export was committed to local ABAP-Git repository because there was no "
					+ "change in code and coverage files. The export zip was archived.";
			reportUpdateProcessStatus(connectionStatusPersister, message, recentErrorLog);
		}
		// The versions are filled in by logInfosAndExtractVersions. Each one stays null if its log
		// line was missing.
		return result.withSapVersion(new SapVersion(applicationServerVersion, basisVersion, connectorVersion));
	}

	private static void reportUpdateProcessStatus(SapConnectionStatusPersister connectionStatusPersister,
			String commitStatusMessage, SAPExportLog recentErrorLog) {
		// An ERROR entry in the export log wins over a successful commit. The status becomes ERROR
		// even though the import itself worked.
		if (recentErrorLog == null) {
			// The file was checked out and committed successfully.
			connectionStatusPersister.setStatus(ESapConnectionState.HEALTHY, commitStatusMessage);
		} else {
			// Only the first 200 characters of the grouped error text are kept. "..." is always
			// appended, even when the text was shorter.
			connectionStatusPersister.setStatus(ESapConnectionState.ERROR,
					StringUtils.truncate(recentErrorLog.detailedMessages, 200) + "...");
		}
	}

	/**
	 * Reads the connector, application server and basis versions from the export log and logs the
	 * Code Inspector variant line.
	 */
	private void logInfosAndExtractVersions(List<String> exporterLogMessages) {
		// We search for the first 4 messages and then quit.
		int foundMessageCount = 0;
		// Each matching line raises the counter, so a prefix that appears twice can end the scan
		// before another prefix is seen. If one prefix is missing, the whole log is scanned.
		for (String message : exporterLogMessages) {
			if (message.startsWith(MELNEVO_CONNECTOR_VERSION_PREFIX)) {
				foundMessageCount++;
				// The exporter prefixes each line with its log level, which is stripped here.
				logWithoutLogLevel(message);
				// Extract version number which is followed by a ( (same prefix for all export log versions)
				int netweaverIndex = message.indexOf("Netweaver");
				// Example: "INFO : Melnevo Connector for Netweaver 7.5 (build)" gives "7.5", the
				// text between "Netweaver" and the next '('.
				int netweaverEndIndex = netweaverIndex + "Netweaver".length();
				int parenthesisIndex = message.indexOf('(', netweaverEndIndex);
				// Ensure no index is out of bound
				if (netweaverIndex >= 0 && parenthesisIndex >= 0 && parenthesisIndex <= message.length()) {
					connectorVersion = message.substring(netweaverEndIndex, parenthesisIndex).trim();
				} else {
					connectorVersion = "unknown melnevo connector version";
					LOGGER.error("Could not parse melnevo connector version from message " + message);
				}
			} else if (message.startsWith(SAP_SYSTEM_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				applicationServerVersion = StringUtils.stripPrefix(message, SAP_SYSTEM_VERSION_PREFIX).trim();
			} else if (message.startsWith(SAP_BASIS_VERSION_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
				basisVersion = StringUtils.stripPrefix(message, SAP_BASIS_VERSION_PREFIX).trim();
			} else if (message.startsWith(CODE_INSPECTOR_VARIANT_PREFIX)) {
				foundMessageCount++;
				logWithoutLogLevel(message);
			}
			// once all found quit loop.
			if (foundMessageCount == 4) {
				break;
			}
		}
	}

	private static void logWithoutLogLevel(String message) {
		// Splits at the first " : " only, so colons inside the message survive. All callers pass
		// lines that start with "INFO : ", so index 1 always exists.
		String messageWithoutLogLevelPrefix = message.split(" : ", 2)[1];
		LOGGER.info(messageWithoutLogLevelPrefix);
	}

	private void prepareToImport(CanonicalFile file) throws GitBridgeException {
		exportMetaData = new ExportMetaData(zipFile, file);
		// Only delta exports (not full exports) make the work tree manager check consistency per
		// record.
		workTreeManager = new AbapWorkTreeManager(zipImporter, !exportMetaData.isFullExport());
		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);

		// Don't check file changes per record on initial import.
		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		}

		if (zipContainsSources) {
			// Read the object metadata from all metadata files of the export
			Set<String> metadataFiles = ZipToGitImporterUtils.findMatchingFilesInExport(OBJECT_META_DATA_FILE_PATTERN,
					zipFile);

			// Records are grouped into commit clusters by user and time. Records within
			// maxCommitGapSeconds of each other can share a cluster.
			objectMetaData = new ObjectMetaData(GENERIC_USER_NAME, exportMetaData.getToTime(), lastCommitTime,
					exportMetaData.getTimeZone(), maxCommitGapSeconds);
			ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, metadataFiles, objectMetaData::readRecords,
					"object metadata file");
		}

		// The BW path transformation must be set before any extraction, because it renames BW
		// files as they are written into the work tree.
		zipImporter.setPathTransformation(createBwPathTransformation());
		// Failures after this point reset to the current HEAD, which discards partially applied
		// changes of this zip.
		zipImporter.useHeadAsResetRevision();
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile, exportMetaData.getToTime());
	}

	private UpdateResult commitFullSyncFilesAndCoverage(String message, Instant commitTime) throws GitBridgeException {
		boolean codeCommitPerformed = commit(GENERIC_USER_NAME, commitTime, message);
		// Short-circuit evaluation means coverage is written and committed only when the zip holds
		// at least one procedure_covs file.
		boolean coverageCommitPerformed = containsCoverage() && commitCoverageData(commitTime);
		boolean isCoverageOutdated = containsCoverageMetaData()
				&& isCoverageOutdatedOrMissing(exportMetaData.getToTime());
		boolean thirdPartyPathsUpdated = exportMetaData.containsObjectPaths() && commitObjectPathsUpdate(commitTime);
		// This always runs, but it returns false without a commit when the zip holds no trnspace
		// files.
		boolean sapNamespacesUpdated = commitSapNamespacesUpdate(commitTime);

		// Without any commit no time is recorded in the result, but the coverage-outdated flag is
		// still reported.
		if (!codeCommitPerformed && !coverageCommitPerformed && !thirdPartyPathsUpdated && !sapNamespacesUpdated) {
			return UpdateResult.create(isCoverageOutdated);
		}
		return UpdateResult.create(isCoverageOutdated, commitTime);
	}

	/**
	 * Logs of the same severity are concatenated in the detailed message.
	 * 
	 * @param severity
	 *            log level prefix used by the Exporter
	 * @param detailedMessages
	 *            messages from the export log with the same severity
	 */
	private record SAPExportLog(String severity, String detailedMessages) {

		private static final String ERROR = "ERROR";
		private static final String WARNING = "WARN";

		private boolean hasErrorSeverity() {
			return ERROR.equals(severity);
		}
	}

	/**
	 * Collects Exporter log messages with the same severity as {@link SAPExportLog} instances, if the severities
	 * follow each other immediately. For example, the following log:
	 * 
	 * <pre>
	 *      WARN : message 1.1
	 *      WARN : message 1..2
	 *      WARN: message 2
	 * </pre>
	 * 
	 * results in 2 {@link SAPExportLog} instances. Therefore, each SAPExportLog instance may contain many detailed
	 * messages or even none (such as for log file headers) and can be processed as a whole.
	 */
	private static List<SAPExportLog> collectSAPExportLogs(List<String> exporterLogMessages) {
		// Groups consecutive log lines that have the same severity.
		List<SAPExportLog> sapExportLogs = new ArrayList<>();
		String lastSeverity = null;
		StringBuilder collectedMessages = new StringBuilder();
		for (String logMessage : exporterLogMessages) {
			Matcher m = EXPORTER_LOG_PATTERN.matcher(logMessage);
			// Lines without "SEVERITY : " are skipped entirely and do not end the current group.
			if (m.matches()) {
				String currentSeverity = m.group(1);
				String currentMessage = m.group(2);
				if (!currentSeverity.equals(lastSeverity)) {
					// The first matching line always adds an entry with a null severity and empty
					// text. logAbapExportMessage returns early on empty text before its switch, so
					// this entry is never logged.
					sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));
					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}
				// Each message is preceded by a newline, so the grouped text starts with "\n". The
				// log prefix " ... SAP system" relies on that.
				collectedMessages.append("\n").append(currentMessage);
			}
		}

		// The last group is added after the loop, because no later severity change flushes it.
		sapExportLogs.add(new SAPExportLog(lastSeverity, collectedMessages.toString()));
		return sapExportLogs;
	}

	private static void logAbapExportMessage(String severity, String exporterMessage) {
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}
		String message = " occurred during ABAP export in SAP system" + exporterMessage;
		switch (severity) {
		case SAPExportLog.ERROR:
			LOGGER.error("Error " + message);
			break;
		case SAPExportLog.WARNING:
			LOGGER.warn("Warning " + message);
			break;
		default:
			break;
		}
	}

	private UpdateResult performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}

		// Deletions and moves are committed 1 ms before the first cluster's time (see
		// updateDeletionsAndMoves), so they come before the clustered commits in history.
		boolean codeCommitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTime(commitClusters,
				true /* we want the first commit, to make space for subsequent commits */));

		// Extraction must follow the deletions and moves so that extracted files land at their new
		// paths and are not removed again.
		extractZip();
		boolean clusteredCodeCommitPerformed = addAndCommitByCommitClusters(commitClusters);

		// Coverage uses the last cluster's time so that it follows all code commits of this
		// export.
		Instant commitTime = getFirstOrLastCommitTime(commitClusters, false);
		boolean containsCoverage = containsCoverage();
		boolean coverageCommitPerformed = containsCoverage && commitCoverageData(commitTime);
		// Unlike the full sync path, this only checks for outdated coverage when coverage files
		// are present.
		boolean isCoverageOutdated = containsCoverage && isCoverageOutdatedOrMissing(exportMetaData.getToTime());

		if (!codeCommitPerformed && !clusteredCodeCommitPerformed && !coverageCommitPerformed) {
			return UpdateResult.create(isCoverageOutdated);
		}
		return UpdateResult.create(isCoverageOutdated, commitTime);
	}

	private UpdateResult performSynchronisationCommit(SapConnectionStatusPersister connectionStatusPersister,
			List<String> exporterLogMessages) throws GitBridgeException {
		if (!zipContainsSources) {
			String message = "Full synchronisation could not proceed because no ABAP source files in " + zipFile
					+ ". Aborting.";
			LOGGER.error(message);
			connectionStatusPersister.setStatus(ESapConnectionState.ERROR, message);
			return UpdateResult.nothingUpdated();
		}

		LOGGER.info("Synchronizing repository with full export.");

		// Files changed since the end of the export interval are kept in their HEAD state.
		Set<String> filesToKeep = identifyFilesToKeep();

		// The content of these folders is rewritten from the export
		zipImporter.deleteWorkTreeContent(Arrays.asList(COVERAGE_FOLDER_NAME, "objectPaths/"));

		return extractArchiveAndPerformCommit(exporterLogMessages, filesToKeep);
	}

	private UpdateResult extractArchiveAndPerformCommit(List<String> exporterLogMessages, Set<String> filesToKeep)
			throws GitBridgeException {
		List<String> filesInZip = extractZip();
		// Files changed after the export interval are restored from HEAD after extraction, so
		// newer local content beats the older full export.
		zipImporter.replaceWithHead(new ArrayList<>(filesToKeep));
		addFilesFromFullSynchronizationToGit(filesInZip, filesToKeep);
		// Metadata is created for all extracted files, including kept ones.
		abapFileMetadataManager.createAndAddMetadataFilesToGit(filesInZip, objectMetaData);
		try {
			// The work tree map is rebuilt after restoring kept files and deleting moved copies,
			// so it matches the real file layout.
			workTreeManager.reset();
		} catch (InconsistentAbapRepositoryException e) {
			throw new GitBridgeException("Inconsistent ABAP repository detected after refreshing work tree "
					+ "with full synchronisation from " + zipFile.getName(), e);
		}
		// This must run after the reset, because SCI paths are matched against the rebuilt map of
		// ABAP file paths.
		alignCodeInspectorFilesWithAbapFiles(filesToKeep);
		zipImporter.update();

		Instant exportFinishedTime = readExportFinishedTime(exporterLogMessages);
		UpdateResult gitOperationResult = commitFullSyncFilesAndCoverage(COMMIT_MESSAGE_SYNCHRONIZATION,
				exportFinishedTime);
		// Garbage collection runs only after the full sync commits, which rewrite many files at
		// once.
		zipImporter.runAutoGarbageCollection();
		return gitOperationResult;
	}

	private Set<String> identifyFilesToKeep() throws GitBridgeException {
		// These are files that changed in Git after the export interval ended. Each one is newer
		// than its content in this export.
		Set<String> filesToKeep = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		Set<String> sciFiles;
		if (codeInspectorImporter.containsCodeInspectorResults()) {
			// All SCI files are replaced with the full export.
			// Additionally, we keep all potentially existing SCI files belonging to moved files.
			sciFiles = filesToKeep.stream().filter(AbapUtils::isAbapRepositoryObjectFile)
					.map(CodeInspectorGitUtils::buildCodeInspectorFileName)
					.filter(sciFile -> new File(zipImporter.getWorkTree(), sciFile).isFile()).collect(Collectors.toSet());
		} else {
			// If the full export does not contain SCI results, all existing SCI files are kept.
			sciFiles = CollectionUtils.asHashSet(zipImporter.findPathsInWorkTree("**.sci"));
		}

		filesToKeep.addAll(sciFiles);
		return filesToKeep;
	}

	private void addFilesFromFullSynchronizationToGit(List<String> filesInZip, Set<String> filesToKeep)
			throws GitBridgeException {
		// Collectors.toMap throws IllegalStateException if two kept paths map to the same element
		// name.
		Map<UniqueAbapElementName, String> keepFilesToAbapElementMap = filesToKeep.stream()
				.filter(AbapUtils::isAbapRepositoryObjectFile)
				.collect(Collectors.toMap(AbapUtils::createElementNameFromPath, Function.identity()));
		List<String> filesToAdd = new ArrayList<>();
		for (String fileInZip : filesInZip) {
			// Do not add files to git that were changed locally during runtime (not part of full synchronisation).
			// If such a file was moved meanwhile, its copy from the export is deleted from the work tree.
			String fileToKeep = keepFilesToAbapElementMap.get(AbapUtils.createElementNameFromPath(fileInZip));
			if (fileToKeep == null) {
				filesToAdd.add(fileInZip);
			} else if (!fileToKeep.equals(fileInZip)) {
				try {
					FileSystemUtils.deleteFile(new File(zipImporter.getWorkTree(), fileInZip));
				} catch (IOException e) {
					throw new GitBridgeException(
							"Unable to delete file " + fileInZip + " form work tree. The file is included in full "
									+ "update from " + zipFile.getName() + " but was meanwhile moved to " + fileToKeep,
							e);
				}
			}
		}

		// Only the files from the full sync that are not kept are added to git.
		add(filesToAdd);
	}

	private void alignCodeInspectorFilesWithAbapFiles(Set<String> sciFiles) throws GitBridgeException {
		for (String sciFile : sciFiles) {
			// The given set holds kept files of all kinds. Only the SCI files are aligned here.
			if (!sciFile.endsWith(".sci")) {
				continue;
			}

			String expectedAbapPath = CodeInspectorGitUtils.buildAbapFileName(sciFile);
			String actualAbapPath = workTreeManager.getWorkTreePathOfAbapFile(expectedAbapPath);

			if (expectedAbapPath.equals(actualAbapPath)) {
				// SCI and ABAP file paths align, so all is good
				continue;
			}

			// ABAP and SCI file path don't align, therefore we have to either delete or move the SCI file
			if (actualAbapPath == null) {
				// No ABAP file that matches the SCI file was found, therefore the SCI file can be deleted
				zipImporter.delete(Collections.singletonList(sciFile), false);
			} else {
				// The ABAP file is at another path, therefore the SCI file has to be moved too
				String newSciFile = CodeInspectorGitUtils.buildCodeInspectorFileName(actualAbapPath);
				zipImporter.move(sciFile, newSciFile, false);
			}
		}
	}

	/**
	 * Determines the export finished time from the export metadata or, if not present, from the last line of the
	 * export log. Falls back to the export date.
	 */
	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		// The export metadata time is preferred over parsing the log.
		if (exportMetaData.getExportFinishedTime() != null) {
			return exportMetaData.getExportFinishedTime();
		}
		// When the metadata has no finish time, the log must contain at least one line, because
		// getLast throws on an empty list.
		String lastLogLine = exporterLogMessages.getLast();
		Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
		if (m.matches()) {
			// The captured date has the form "dd/dd/dddd dd:dd:dd". It is read in the export's
			// time zone.
			return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone()).toInstant();
		}
		LOGGER.warn("Unable to retrieve finish time for export, using export date to instead.");
		return exportMetaData.getToTime();
	}

	// returns if changes were discovered.
	private boolean add(List<String> elementPaths) throws GitBridgeException {
		// Returns true if staged ABAP sources or Code Inspector result files changed.
		Set<String> changedSourcePaths = zipImporter.addAndReportStagedPaths(elementPaths);
		// SCI results are updated after staging, because they use the set of source paths that
		// actually changed.
		boolean sciFilesChanged = codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths,
				exportMetaData.isFullExport(), changedSourcePaths);

		return !changedSourcePaths.isEmpty() || sciFilesChanged;
	}

	/**
	 * Commit all elements from the given zip file as the initial commit of the repository.
	 */
	private UpdateResult performInitialImport(String sapSystemId) throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			LOGGER.warn(sapSystemId + ": Initial commit to Git repository does not seem to be a " + "full export.");
		}
		LOGGER.info(sapSystemId + ": Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());
		List<String> elementPaths = extractZip();
		// On initial import every file counts as added, with no deletions or moves.
		add(elementPaths);
		abapFileMetadataManager.updateMetadataFilesInGitRepo(
				new IntroducedGitChanges(elementPaths.stream().toList(), List.of(), Map.of(), false), objectMetaData);

		return commitFullSyncFilesAndCoverage(COMMIT_MESSAGE_INITIAL_IMPORT, exportMetaData.getToTime());
	}

	/**
	 * Extract the current zip file into the working tree.
	 */
	private List<String> extractZip() throws GitBridgeException {
		// An export without sources extracts nothing, and callers then get an empty path list.
		if (!zipContainsSources) {
			return Collections.emptyList();
		}

		return workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);
	}

	/**
	 * Turns the bw_x.xml files in this zip into records for file renaming.
	 */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, RSTRAN.name());
		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				RSBKDTP.name());
		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				RSRREPDIR.name());
		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// A missing dump file yields no records, so no BW renaming of that kind happens.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		List<Map<E, String>> records = new ArrayList<>();
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag, records::add);
		try (Reader content = AbapGitImporterUtils.openXmlContent(zipFile, xmlFileName)) {
			XMLUtils.parseSAX(new InputSource(content), handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}
		return records;
	}

	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first)
			throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			// With no clusters the export end is used. If the last commit is later, 1 ms is added
			// to it so new commits never predate HEAD. Example: HEAD at 12:00:00.000 and export
			// end at 11:00 gives 12:00:00.001.
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				return zipImporter.getLastCommitTime().plusMillis(1);
			} else {
				return exportMetaData.getToTime();
			}
		}
		if (first) {
			return commitClusters.first().getCommitTime();
		} else {
			return commitClusters.last().getCommitTime();
		}
	}

	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;
		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			boolean sourceOrFindingsChanged = add(paths);
			boolean metadataChanged = abapFileMetadataManager.createAndAddMetadataFilesToGit(paths, objectMetaData);

			// Clusters whose files and metadata are unchanged are skipped, so no empty commits are
			// created.
			if (!sourceOrFindingsChanged && !metadataChanged) {
				continue;
			}

			commitPerformed |= commit(commit.getCommitInfo(), commit.getCommitTime());
		}
		return commitPerformed;
	}

	/**
	 * Applies deletions, package moves and element moves from the export and commits them.
	 * 
	 * @param commitBefore
	 *            The deletions and moves are committed just before this date, so that they precede the following
	 *            commits.
	 * @return whether a commit has been performed.
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		Map<String, String> movedElementsFromZipArchive = moveElements();

		// A commit happens if files were removed, elements moved or packages moved.
		if (!filesRemoved && movedElementsFromZipArchive.isEmpty()) {
			if (!packagesMoved) {
				return false;
			}
		}

		IntroducedGitChanges gitChanges = zipImporter.getGitChangesFromSync();
		// The element moves from moved.xml are passed separately, so metadata files follow the
		// moved elements.
		IntroducedGitChanges gitChangesWithMoves = new IntroducedGitChanges(gitChanges.addedAndChangedFiles(),
				gitChanges.deletedFiles(), movedElementsFromZipArchive, false);
		abapFileMetadataManager.updateMetadataFilesInGitRepo(gitChangesWithMoves, objectMetaData);
		// 1 ms before the reference time. Example: a first cluster at 10:00:00.000 gives
		// 09:59:59.999.
		return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
	}

	private boolean containsCoverage() {
		// Uses the same name pattern as commitCoverageData, so this is true exactly when that
		// method finds entries.
		return Collections.list(zipFile.getEntries()).stream().map(ZipArchiveEntry::getName)
				.anyMatch(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches());
	}

	private boolean containsCoverageMetaData() {
		return zipFile.getEntry(SCOV_COLLECTION_XML) != null;
	}

	/**
	 * Looks up files matching the pattern {@link #OBJECT_PATHS_FILENAME_PATTERN} in the ZIP export, and adds them to
	 * Git. Any previously-existing object path files are removed from Git.
	 *
	 * @return true if a commit has been performed.
	 */
	private boolean commitObjectPathsUpdate(Instant commitTime) throws GitBridgeException {
		ListMap<String, String> objectPathFileEntryNames = new ListMap<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			Matcher matcher = OBJECT_PATHS_FILENAME_PATTERN.matcher(zipEntryName);
			if (matcher.matches()) {
				objectPathFileEntryNames.add(matcher.group(1), zipEntryName);
			}
		}

		// We'll only put files that we ourselves write into the objectPaths folder. Delete the files we know about
		// before writing the new ones.
		File targetDir = new File(zipImporter.getWorkTree(), "objectPaths/");
		// Only files ending in ".objectpaths" are removed before rewriting. An object type missing
		// from this export therefore loses its file.
		if (targetDir.exists()) {
			List<String> existingFiles = CollectionUtils
					.map(targetDir.listFiles((file) -> file.getName().endsWith(".objectpaths")),
							(file) -> "objectPaths/" + file.getName());
			zipImporter.delete(existingFiles, true);
		}

		Set<String> objectTypeNames = objectPathFileEntryNames.getKeys();
		if (objectTypeNames != null) {
			for (String objectTypeName : objectPathFileEntryNames.getKeys()) {
				String targetFilename = concatAndPrepareThirdPartyPathFiles(
						Objects.requireNonNull(objectPathFileEntryNames.getCollection(objectTypeName)),
						"objectPaths/" + objectTypeName + ".objectpaths");
				// One file is written per object type. Numbered parts such as
				// all_object_paths_X_1.xml and all_object_paths_X_2.xml are concatenated into
				// objectPaths/X.objectpaths.
				zipImporter.add(Collections.singletonList(targetFilename));
			}
		}

		// This is called only when the export metadata reports object paths. The commit still runs
		// when no file matched.
		return commit(GENERIC_USER_NAME, commitTime, "Third-party object paths");
	}

	/**
	 * Concatenates the third-party paths in the {@code filenames} and writes a new object paths file to
	 * {@code targetFilename}. The new written path is returned.
	 */
	private String concatAndPrepareThirdPartyPathFiles(List<String> filenames, String targetFilename)
			throws GitBridgeException {
		StringWriter csvBody = new StringWriter();
		try (PrintWriter bodyWriter = new PrintWriter(csvBody)) {
			for (String filename : filenames) {
				ThirdPartyPathsReader.readFromZipAndWriteCsv(filename, zipFile, bodyWriter);
			}
		}
		return writeMetadataFile(targetFilename, "Melnevo object name to path format v1.", "OBJTYPE;OBJNAME;PATH",
				csvBody.toString());
	}

	/**
	 * @return true if a commit has been performed.
	 */
	private boolean commitSapNamespacesUpdate(Instant commitTime) throws GitBridgeException {
		List<String> trnspaceEntryNames = new ArrayList<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (TRNSPACE_FILENAME_PATTERN.matcher(zipEntryName).matches()) {
				trnspaceEntryNames.add(zipEntryName);
			}
		}

		// Without trnspace files the existing sap.namespaces file is left untouched.
		if (trnspaceEntryNames.isEmpty()) {
			return false;
		}

		String targetFilename = writeSapNamespacesFile(trnspaceEntryNames);
		zipImporter.add(Collections.singletonList(targetFilename));

		return commit(GENERIC_USER_NAME, commitTime, "SAP namespaces");
	}

	private String writeSapNamespacesFile(List<String> filenames) throws GitBridgeException {
		StringWriter csvBody = new StringWriter();
		try (PrintWriter bodyWriter = new PrintWriter(csvBody)) {
			for (String filename : filenames) {
				SapNamespaceReader.readFromZipAndWriteCsv(filename, zipFile, bodyWriter);
			}
		}
		return writeMetadataFile("sap.namespaces", "Melnevo SAP namespaces format v1.", "NAMESPACE",
				csvBody.toString());
	}

	/**
	 * Writes a metadata file with the given path. It starts with a title line and a header line followed by the CSV
	 * entries in {@code csvBody}.
	 */
	private String writeMetadataFile(String targetFilename, String titleLine, String header, String csvBody)
			throws GitBridgeException {
		File targetFile = new File(zipImporter.getWorkTree(), targetFilename);
		try {
			FileSystemUtils.ensureParentDirectoryExists(targetFile);
			try (PrintWriter writer = new PrintWriter(targetFile, StandardCharsets.UTF_8)) {
				// Write version line
				writer.print(titleLine + "\n");
				writer.print(header + "\n");
				writer.print(csvBody);
			}
		} catch (IOException e) {
			// A partially written file is removed before the error is raised.
			cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e),
					targetFile.toPath());
		}
		return targetFilename;
	}

	/**
	 * Writes the coverage files of the export to the work tree and commits them.
	 * 
	 * @return whether anything to commit was found and a commit has been performed.
	 */
	private boolean commitCoverageData(Instant commitTime) throws GitBridgeException {
		List<String> coverageEntryNames = new ArrayList<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (COVERAGE_FILE_NAME_PATTERN.matcher(zipEntryName).matches()) {
				coverageEntryNames.add(zipEntryName);
			}
		}

		List<String> pathsToAdd = prepareCoverageFiles(coverageEntryNames);
		zipImporter.add(pathsToAdd);
		return commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_COVERAGE);
	}

	/** Prepares coverage files, and returns written or updated path names in the repository. */
	private List<String> prepareCoverageFiles(List<String> coverageEntryNames) throws GitBridgeException {
		List<String> pathsToAdd = new ArrayList<>();
		for (String coverageEntryName : coverageEntryNames) {
			String partitionName = getPartitionName(coverageEntryName);
			// Example: procedure_covs_.xml becomes coverage/default.scov, and
			// procedure_covs_Q1.xml becomes coverage/Q1.scov.
			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);
			try (Reader coverageContent = AbapGitImporterUtils.openXmlContent(zipFile, coverageEntryName)) {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);
				try (PrintWriter writer = new PrintWriter(targetFile, AbapUtils.ABAP_ENCODING)) {
					// The first line is an option such as "#all-delta=true". Entry lines follow
					// it.
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);
					// Entries are sorted by method key, so repeated exports of unchanged counts
					// give identical files and no Git change.
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> entry.getKey().getMethodKey()))
							.forEach(entry -> writer.println(entry.getKey().getMethodKey()
									+ COVERAGE_FILE_COUNT_SEPARATOR + entry.getValue()));
					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to write file " + targetFile, e),
						targetFile.toPath());
			} catch (SolmeRioException e) {
				cleanUpAndThrowException(new GitBridgeException("Failed to parse file " + coverageEntryName, e),
						targetFile.toPath());
			}
		}
		return pathsToAdd;
	}

	private static void cleanUpAndThrowException(GitBridgeException gitBridgeException, Path path)
			throws GitBridgeException {
		try {
			// If deletion fails, only a warning is logged. The original exception is still thrown.
			Files.delete(path);
		} catch (IOException e) {
			LOGGER.warn("Could not delete file: " + path);
		}
		throw gitBridgeException;
	}

	/**
	 * Note: The matcher is used on the coverage file names, not on the full repository paths.
	 */
	private static String getPartitionName(String coverageEntryName) {
		// Since we're filtering for matching entries beforehand, there's no need for further sanity checks here.
		Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
		CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");
		// An empty partition group falls back to "default".
		return StringUtils.isEmptyOrElse(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
	}

	/**
	 * @return <code>true</code> if the last SCOV collection is outdated or no collection date is present
	 */
	private boolean isCoverageOutdatedOrMissing(Instant exportIntervalEndTime) throws GitBridgeException {
		if (!containsCoverageMetaData()) {
			LOGGER.warn("No file with coverage metadata was found, "
					+ "therefore it cannot be checked whether the coverage is outdated.");
			return false;
		}
		ZoneOffset timeZone = exportMetaData.getTimeZone();
		ScovCollectionReader reader = new ScovCollectionReader(timeZone);
		reader.readRecords(zipFile, SCOV_COLLECTION_XML);
		// No collection date counts as outdated.
		Optional<Instant> newestCollectionDate = getLatest(reader.getCollectionDates().stream());
		if (newestCollectionDate.isEmpty()
				|| newestCollectionDate.get().plus(DurationUtils.ONE_HOUR).isBefore(exportIntervalEndTime)) {
			LOGGER.error("Last SCOV collection happened more than one hour ago, SCOV likely became inactive.");
			return true;
		}
		return false;
	}

	private static Optional<Instant> getLatest(Stream<Instant> instants) {
		// After sorting, the reduction keeps the last element, which is the maximum. An empty
		// stream gives an empty Optional.
		return instants.sorted().reduce((older, newer) -> newer);
	}

	/**
	 * Commit staged changes.
	 */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		// Example: "Coverage", a line break, then "(import from SYS by export.zip)." The "import
		// from" part is left out when the system ID is unknown.
		String message = comment + StringUtils.LINE_SEPARATOR + "("
				+ exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("") + "by " + zipFileName
				+ ").";
		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime,
				message, false);
	}

	private boolean commit(CommitInfo commitInfo, Instant commitTime) throws GitBridgeException {
		String message = commitInfo.getCommitMessage();

		// we also add the originating system to the commit message if it is different from the export target
		String sourceSapSystemId = commitInfo.getSapSourceSystem().orElse(null);
		String targetSapSystemId = exportMetaData.getSapSystemId().orElse(null);
		if (sourceSapSystemId != null && targetSapSystemId != null
				&& !Objects.equals(sourceSapSystemId, targetSapSystemId)) {
			// This suffix is what DIFFERENT_SOURCE_SYSTEM_PATTERN matches, but only when the
			// source system ID is three letters or digits.
			message = String.format("%s (transport from %s)", message, sourceSapSystemId);
		}

		return commit(commitInfo.getUserName(), commitTime, message);
	}

	/**
	 * Deletes the given element and possibly child elements from the work tree and the relative path map. Note: This
	 * does not stage the deletion in Git!
	 * 
	 * @return whether any files or directories were deleted from the work tree.
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();
		// A main function group name expands to its includes, and the group entry itself is not
		// added separately.
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		if (!functionGroupIncludesForElement.isEmpty()) {
			// A deleted function group is removed together with all its includes
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// Classes and interfaces are removed together with their child elements
		if ((element.getObjectType() == CLAS) || (element.getObjectType() == INTF)) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		return workTreeManager.removeElementsFromWorkTree(elementsToDelete);
	}

	/**
	 * Returns all function group includes for the given function group identifier.
	 */
	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (!isFunctionGroupName(functionGroup)) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != FUGR) {
				return false;
			}

			ParsedAbapElementPath parsedPath = buildParsedAbapElementPath(path);
			// Matches every FUGR element whose path names this function group, including the
			// includes.
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	private static boolean isFunctionGroupName(UniqueAbapElementName elementName) {
		if (elementName.getObjectType() != FUGR) {
			return false;
		}

		String objectNameWithoutNamespace = StringUtils.getLastPart(elementName.getObjectName(), '/');
		// Object names starting with "L" or "SAPL" (after the namespace) are not treated as
		// function group names, so they are not expanded to includes.
		return !objectNameWithoutNamespace.startsWith("L") && !objectNameWithoutNamespace.startsWith("SAPL");
	}

	/**
	 * @return whether files were deleted from the work tree.
	 */
	private boolean removeDeletedObjects() throws GitBridgeException {
		if (zipFile.getEntry("deleted.xml") == null) {
			return false;
		}

		DeletedElementsReader reader = new DeletedElementsReader();
		reader.readRecords(zipFile, "deleted.xml");

		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();
		boolean wereFilesDeleted = false;
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			// Every deletion runs even after one has succeeded, because |= does not short-circuit.
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}

		return wereFilesDeleted;
	}

	/**
	 * @return the moved elements and their new path in the work tree.
	 */
	private Map<String, String> moveElements() throws GitBridgeException {
		if (zipFile.getEntry("moved.xml") == null) {
			return Map.of();
		}

		Map<String, String> movedElements = new HashMap<>();
		MovedElementsReader reader = new MovedElementsReader();
		reader.readRecords(zipFile, "moved.xml");

		for (ElementMove move : reader.getMoves()) {
			moveElement(movedElements, move);
		}
		return movedElements;
	}

	/**
	 * Moves the element in the work tree and map, including all child items if applicable. The result is put into
	 * {@code movedElements}.
	 */
	private void moveElement(Map<String, String> movedElements, ElementMove move) throws GitBridgeException {
		UniqueAbapElementName element = move.getElement();

		// As with deletions, a function group is moved via its includes
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);

		if (!functionGroupIncludesForElement.isEmpty()) {
			for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
				Pair<String, String> movedElement = workTreeManager.moveElement(move, includeElement);
				// A null pair means workTreeManager.moveElement reported no move for that element.
				if (movedElement != null) {
					movedElements.put(movedElement.getFirst(), movedElement.getSecond());
				}
			}
		} else {
			Pair<String, String> movedElement = workTreeManager.moveElement(move, element);
			if (movedElement != null) {
				movedElements.put(movedElement.getFirst(), movedElement.getSecond());
			}

			// Function groups take the other branch, so only non-group elements get their class
			// children moved too.
			movedElements.putAll(moveClassAdditions(move, element));
		}
	}

	private Map<String, String> moveClassAdditions(ElementMove move, UniqueAbapElementName element)
			throws GitBridgeException {
		Map<String, String> movedElements = new HashMap<>();
		if ((element.getObjectType() == CLAS) || (element.getObjectType() == INTF)) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				Pair<String, String> movedElement = workTreeManager.moveElement(move, classAddition);
				if (movedElement != null) {
					movedElements.put(movedElement.getFirst(), movedElement.getSecond());
				}
			}
		}
		return movedElements;
	}

	/**
	 * Moves paths in the work tree and map based on the contents of changed_packages.xml in the zip file.
	 * @return whether the file lists changes, or {@code false} if no file was present in the export.
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}

		ChangedPackagePathsReader reader = new ChangedPackagePathsReader();
		reader.readRecords(zipFile, "changed_packages.xml");

		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Entries with an empty source or destination are skipped.
			if (StringUtils.isEmpty(sourcePath) || StringUtils.isEmpty(destinationPath)) {
				continue;
			}
			workTreeManager.movePath(sourcePath, destinationPath);
		}
		// The result comes from the reader's change flag, not from whether any path was actually
		// moved.
		return reader.hasChanges();
	}

	/**
	 * Return all class or interface elements in the work tree, other than the given one, whose path refers to the
	 * given class.
	 */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			// The class itself is excluded so it is not counted as its own child.
			if (((element.getObjectType() != CLAS) && (element.getObjectType() != INTF))
					|| element.equals(classElement)) {
				return false;
			}

			ParsedAbapElementPath parsedPath = buildParsedAbapElementPath(path);
			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	@Override
	public void close() {
		// The zip is closed before the Git importer.
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}
}
