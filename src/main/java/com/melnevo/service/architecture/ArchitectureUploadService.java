/*
 * Accepts architecture files through REST uploads (multipart form data, JSON, or a patch of an
 * existing file) and stores them as upload records in the external architecture upload index,
 * keyed by an adjusted commit per branch. Upload and update requests resolve the upload commit,
 * hold a lock shared by this service's internal id, and turn the request into path/XML pairs.
 * processUpload then picks the target branches and drops files whose content matches the current
 * state, which is rebuilt from the content index plus later uploads. It validates the files once
 * across branches and writes all branches in one call. Each write or delete is mirrored into the
 * analysis state index, and the change synchronizer is then scheduled.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import com.melnevo.index.architecture.ArchitectureEditorComponentInfo;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ArchitectureInfoUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.repository.retrievers.BranchesRetrieverFactory;
import com.melnevo.index.repository.retrievers.IBranchRetriever;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jspecify.annotations.NullMarked;

/**
 * Service that receives architecture files from external systems and stores them for analysis. Architectures can be
 * uploaded as multipart form data or as JSON, and existing architectures can be patched or deleted.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadService
		extends ExternalUploadServiceBase<ExternalUploadServiceQueryOptions>
		implements IArchitectureUploadServiceApi {

	/**
	 * When set to {@code true} an architecture will be saved to the current branch, the default branch and important
	 * branches.
	 */
	public static final String SAVE_TO_ALL_IMPORTANT_PARAMETER = "save-to-all-important-branches";
	static final String COMMIT_MESSAGE_PARAMETER = "message";
	static final String COMMIT_MESSAGE_PARAMETER_DESCRIPTION = "The commit message describing the changes made by the upload.";
	static final String SAVE_TO_ALL_IMPORTANT_PARAMETER_DESCRIPTION = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch";
	static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";
	static final String SKIP_COMMIT_IF_UNCHANGED_PARAMETER = "skip-commit-if-unchanged";

	/** Matches an XML comment (including multiline comments). */
	private static final Pattern XML_COMMENT_PATTERN = Pattern.compile("(?s)<!--.*?-->");
	/** Matches the creation-date attribute. */
	private static final Pattern CREATION_DATE_ATTRIBUTE_PATTERN = Pattern.compile("creation-date=\"\\d*\"");
	/**
	 * The lock key is this prefix plus the service's internal id, so the JSON upload, multipart
	 * upload and update paths of one service contend for the same lock.
	 */
	private static final String LOCK_PREFIX = "architecture-upload-lock-";

	/**
	 * Accepts only non-empty paths with the architecture extension, then trims the path and strips
	 * one leading slash, e.g. "/arch/a.architecture" becomes "arch/a.architecture". An empty path
	 * fails the Preconditions check with an IllegalArgumentException rather than a
	 * BadRequestException. The extension check runs on the untrimmed input.
	 */
	private static String sanitizeArchitecturePath(String uniformPath) throws BadRequestException {
		Preconditions.checkArgument(!uniformPath.isEmpty(), "Architecture file must have a name.");

		if (!UniformPathUtils.isArchitectureFile(uniformPath)) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}

		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	/**
	 * Compares two architecture XML documents for equality, ignoring XML comments and the creation-date attribute.
	 */
	private static boolean areArchitecturesEqual(String architecture1, String architecture2) {
		// A null first argument would fail here, because normalization returns null for it. In
		// processUpload the second argument is null when the path does not exist yet, and equals
		// then returns false, so a new file always counts as changed.
		return normalizeArchitectureXml(architecture1).equals(normalizeArchitectureXml(architecture2));
	}

	private static String normalizeArchitectureXml(String architectureXml) {
		if (architectureXml == null) {
			return null;
		}
		// Comments are removed first. The DOTALL, non-greedy pattern lets one comment span several
		// lines but stop at the first "-->". The creation-date attribute is removed next, with its
		// digits, possibly none. For example `<a creation-date="123" x="1"/>` becomes `<a
		// x="1"/>`, and the surrounding spaces stay.
		return CREATION_DATE_ATTRIBUTE_PATTERN.matcher(XML_COMMENT_PATTERN.matcher(architectureXml).replaceAll("")).replaceAll("");
	}

	@Override
	protected CommitDescriptor getUploadCommit(ExternalUploadServiceQueryOptions parameters) throws BadRequestException, StorageException {
		// The base class decides the commit from the query parameters. The architecture upload
		// index may map that commit to an original commit, and if so the original is returned
		// instead.
		CommitDescriptor uploadCommit = super.getUploadCommit(parameters);
		ExternalArchitectureUploadIndex externalArchitectureUploadIndex =
				ExternalArchitectureUploadIndex.valueRetriever(getProjectStorageSystem());

		// for architectures, a commit can refer to an original commit, which is used instead if present
		return externalArchitectureUploadIndex.getOriginalCommit(uploadCommit).orElse(uploadCommit);
	}

	@Override
	public void uploadArchitectureAsJson(
			ExternalUploadServiceQueryOptions parameters,
			String commitMessage,
			ArchitectureInfoWithUniformPath architectureInfo,
			boolean saveToAllImportantBranches
	) throws SolmeRioException {
		// Validation runs before the lock is taken, so invalid JSON is rejected without waiting
		// for other uploads. A RepositoryException from the branch lookup is rethrown wrapped in a
		// SolmeRioException.
		ArchitectureInfoUtils.validate(architectureInfo.architecture);
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			// Here the upload commit is resolved while the lock is held; updateArchitecture
			// resolves it before locking.
			processRequestContent(architectureInfo, commitMessage, getUploadCommit(parameters), saveToAllImportantBranches);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void uploadArchitecture(ExternalUploadServiceQueryOptions parameters, String commitMessage,
								   FormDataMultiPart multiPart, boolean saveToAllImportantBranches)
			throws StorageException, BadRequestException {
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			CommitDescriptor commit = getUploadCommit(parameters);
			// A RepositoryException raised while collecting important branches is rethrown as a
			// StorageException on this path.
			processMultiPartData(multiPart, commitMessage, commit, saveToAllImportantBranches);
		} catch (RepositoryException e) {
			throw new StorageException(e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void updateArchitecture(ExternalUploadServiceQueryOptions parameters,
								   UniformPath uniformPath, String commitMessage,
								   boolean skipCommitIfUnchanged, String architecturePatch) throws SolmeRioException {
		CommitDescriptor uploadCommit = getUploadCommit(parameters);
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			processArchitectureUpdate(uniformPath, architecturePatch, commitMessage, uploadCommit, skipCommitIfUnchanged);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		} finally {
			lock.unlock();
		}
	}

	private void processArchitectureUpdate(UniformPath uniformPath, String architecturePatch, String commitMessage,
										   CommitDescriptor uploadCommit,
										   boolean skipCommitIfUnchanged) throws SolmeRioException, RepositoryException {
		// The commit is adjusted against the upload index. That adjusted commit is used both to
		// read the current XML and as the proposed commit passed to processUpload, which adjusts
		// it once more for its branch.
		CommitDescriptor artificialUploadCommit = ExternalUploadUtils.getAdjustedCommit(uploadCommit, openUploadIndex(), false);
		String path = uniformPath.toString();

		// Throws NotFoundException when the path has no current architecture, so a patch can only
		// change an existing file and never create one.
		PathWithArchitectureXml currentArchitectureXml = readCurrentArchitectureXml(path, artificialUploadCommit);

		// The patch is parsed without validation. Only its sub-components are used, each turned
		// into an editor component info and merged into the current XML.
		ArchitectureDefinition requestArchitecture =
				ArchitectureDefinitionReader.readWithoutValidation(path, architecturePatch);

		List<ArchitectureEditorComponentInfo> patches =
				requestArchitecture.getSubComponents()
						.stream()
						.map(ArchitecturePatchUtils::toEditorComponentInfo)
						.toList();

		PathWithArchitectureXml mergedXml =
				ArchitecturePatchUtils.applyComponentInfoPatches(path, currentArchitectureXml.xml(), patches,
						serviceInfo.getPrimaryPublicId());

		// isImport is false, so no creation info is written, and saveToAllImportantBranches is
		// false, so only the branch of the upload commit is written. The caller's flag decides
		// whether an unchanged merge result is skipped.
		processUpload(List.of(mergedXml), commitMessage, artificialUploadCommit, false, false,
				skipCommitIfUnchanged);
	}

	private PathWithArchitectureXml readCurrentArchitectureXml(String path, CommitDescriptor commit) throws StorageException {
		// Only upload commits on the same branch as the given commit contribute to the
		// reconstructed state.
		Set<CommitDescriptor> architectureCommitsOnBranch =
				openUploadIndex().getCommits().stream().filter(
						existingCommit -> commit.getBranchName().equals(existingCommit.getBranchName())).collect(Collectors.toSet());

		Map<String, String> pathToArchitecture =
				buildCurrentPathToArchitectureMapping(List.of(path), commit, architectureCommitsOnBranch);

		// The value is null when the path exists neither in the content index nor in a later
		// upload, or when a later upload deleted it.
		String currentArchitectureXml = pathToArchitecture.get(path);
		if (currentArchitectureXml == null) {
			throw new NotFoundException("Architecture file " + path + " does not exist.");
		}

		return new PathWithArchitectureXml(path, currentArchitectureXml);
	}

	@Override
	public void deleteAllArchitectureCommits(UniformPath uniformPath,
											 String commitMessage) throws StorageException {
		// Load all available upload commits and delete the architecture at each commit that contains it
		ArchitectureExternalUploadInfoService.getArchitectureUploadCommits(openUploadIndex()).filter(commitInfo ->
						commitInfo.architectureUploadInfo.containsArchitecture(uniformPath.toStringAsMigrationFrontier()))
				.forEach(commitInfo -> deleteArchitecture(uniformPath, commitMessage, commitInfo.commit));

		scheduleArchitectureChangeRetriever();
	}

	private ExternalArchitectureUploadIndex openUploadIndex() throws StorageException {
		return openProjectIndex(ExternalArchitectureUploadIndex.class, null);
	}

	@Override
	public void deleteArchitecture(ExternalUploadServiceQueryOptions parameters,
								   UniformPath uniformPath, String commitMessage) throws StorageException {
		// A single delete targets the commit derived from the query parameters. Unlike the upload
		// paths, it is not adjusted further per branch here.
		CommitDescriptor artificialUploadCommit = getUploadCommit(parameters);
		deleteArchitecture(uniformPath, commitMessage, artificialUploadCommit);

		scheduleArchitectureChangeRetriever();
	}

	private void processMultiPartData(FormDataMultiPart multiPart, String commitMessage,
									  CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches) throws BadRequestException, StorageException, RepositoryException {
		List<BodyPart> bodyParts = multiPart.getBodyParts();

		List<PathWithArchitectureXml> uploads = new ArrayList<>(bodyParts.size());

		try {
			// filter multi-part body for octet stream or plain text
			for (BodyPart part : bodyParts.stream().filter(candidate ->
					candidate.getMediaType().isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE) ||
							candidate.getMediaType().isCompatible(MediaType.TEXT_PLAIN_TYPE)).toList()) {
				FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
				String inputArchitecturePath = contentDisposition.getName();
				// The form field name is taken as the path, unless the field is called "file", in
				// which case the submitted file name is used. For example, field
				// "arch/a.architecture" gives that path, and field "file" with file name
				// "a.architecture" gives "a.architecture".
				if (inputArchitecturePath.equals("file")) {
					inputArchitecturePath = contentDisposition.getFileName();
				}
				String architecturePath = sanitizeArchitecturePath(inputArchitecturePath);
				uploads.add(new PathWithArchitectureXml(architecturePath, readBodyPart(part)));
			}
		} catch (IOException e) {
			// Failures while reading a part body are reported as a server error rather than a bad
			// request.
			throw new InternalServerErrorException(e);
		}

		// isImport is true, so each file gets creation info built from the uploading user and the
		// adjusted commit timestamp. Unchanged files are always skipped on this path.
		processUpload(uploads, commitMessage, proposedUploadCommit, true,
				saveToAllImportantBranches, true);
	}

	private void deleteArchitecture(UniformPath uniformPath, String commitMessage,
									CommitDescriptor artificialUploadCommit) throws StorageException, BadRequestException {
		List<String> deletedPaths = Collections.singletonList(uniformPath.toString());
		ArchitectureUploadInfo uploadInfo;
		Optional<ArchitectureUploadInfo> existingUpload = openUploadIndex().tryGetExternalUpload(artificialUploadCommit);

		// The architecture is removed from an upload already existing at exactly this commit rather
		// than turned into a delete; the upload's other architectures stay. Only when no upload
		// exists is a delete-only upload recorded.
		if (existingUpload.isPresent()) {
			uploadInfo = existingUpload.get();
			// The uniform paths and the architectures are parallel lists: the entry at index i of
			// one belongs to index i of the other. For example, with paths [a, b] and
			// architectures [xa, xb], deleting b removes index 1 from both.
			int index = uploadInfo.getUniformPaths().indexOf(uniformPath.toString());
			if (index >= 0) {
				uploadInfo.getUniformPaths().remove(index);
				uploadInfo.getArchitectures().remove(index);
			}
			// If the existing upload had recorded a delete of this path, that delete is dropped as
			// well, so the upload no longer mentions the path at all.
			uploadInfo.getDeletedArchitectures().remove(uniformPath.toString());
			// A null upload info makes insertArchitectureUpload delete the upload at this commit,
			// which is left with no architecture, instead of writing it back.
			if (uploadInfo.getUniformPaths().isEmpty() && uploadInfo.getDeletedArchitectures().isEmpty()) {
				uploadInfo = null;
			}
		} else {
			// If there was no upload at the adjusted commit timestamp, we initialize the upload info with the
			// relevant information
			uploadInfo = new ArchitectureUploadInfo(serviceInfo.getUser().getUsername(), commitMessage,
					CollectionUtils.emptyList(),
					CollectionUtils.emptyList(), deletedPaths);
		}

		// The analysis state index is marked DELETE for the path only when an upload info remains.
		// When the info is null, insertArchitectureUpload just deletes the record.
		insertArchitectureUpload(artificialUploadCommit, EArchitectureUploadType.DELETE, uploadInfo, deletedPaths);
	}

	private void processRequestContent(ArchitectureInfoWithUniformPath architectureInfo,
									   String commitMessage, CommitDescriptor proposedUploadCommit,
									   boolean saveToAllImportantBranches) throws SolmeRioException, RepositoryException {

		ArchitectureDefinition architecture =
				ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo.architecture);
		// JSON input is first turned into an architecture definition and then serialized as XML
		// under the primary public id, so later steps handle only XML.
		String xml = ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
		List<PathWithArchitectureXml> uploads = List.of(
				new PathWithArchitectureXml(sanitizeArchitecturePath(architectureInfo.uniformPath), xml));
		processUpload(uploads, commitMessage, proposedUploadCommit, false, saveToAllImportantBranches, true);
	}

	private void processUpload(List<PathWithArchitectureXml> uploads, String commitMessage,
							   CommitDescriptor proposedUploadCommit,
							   boolean isImport, boolean saveToAllImportantBranches,
							   boolean skipCommitIfUnchanged) throws StorageException, RepositoryException {
		// The target branches are resolved once, before any per-branch work.
		Set<String> branchesToUpdate = findBranchesToUpdate(proposedUploadCommit, saveToAllImportantBranches);
		// The existing upload commits are loaded once for all branches
		ExternalArchitectureUploadIndex uploadIndex = openUploadIndex();
		Set<CommitDescriptor> existingArchitectureUploadCommits = uploadIndex.getCommits();
		// The cache is shared across all branches of this call, so each distinct file is validated
		// only once, not once per branch.
		HashMap<PathWithArchitectureXml, String> processedArchitectureXmlCache = new HashMap<>();

		List<String> paths = uploads.stream().map(PathWithArchitectureXml::path).toList();

		PairList<CommitDescriptor, ArchitectureUploadInfo> collectedUploads = new PairList<>();

		for (String branchName : branchesToUpdate) {
			Set<CommitDescriptor> architectureCommitsOnBranch =
					existingArchitectureUploadCommits.stream()
							.filter(commit -> branchName.equals(commit.getBranchName()))
							.collect(Collectors.toSet());
			// Each branch gets its own commit with the proposed timestamp, adjusted only against
			// upload commits already on that branch.
			CommitDescriptor artificialUploadCommit =
					ExternalUploadUtils.getAdjustedCommit(
							new CommitDescriptor(branchName, proposedUploadCommit.getTimestamp()),
							architectureCommitsOnBranch,
							false
					);

			List<PathWithArchitectureXml> uploadsToCommit = uploads;
			// Each file is compared with that branch's current state. For example, if files a and
			// b are uploaded and a is identical, only b is committed and a warning is logged. If
			// both are identical, the branch is skipped entirely and no record is written for it.
			if (skipCommitIfUnchanged) {
				Map<String, String> pathToArchitecture =
						buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit,
								architectureCommitsOnBranch);
				uploadsToCommit = uploads.stream()
						.filter(upload -> !areArchitecturesEqual(upload.xml(), pathToArchitecture.get(upload.path())))
						.toList();
				if (uploadsToCommit.size() < uploads.size()) {
					LOGGER.warn("Ignoring architecture upload with identical content as already existing architecture");
				}
				if (uploadsToCommit.isEmpty()) {
					continue;
				}
			}

			List<PathWithArchitectureXml> processedUploads =
					resolveArchitecturesFromCache(uploadsToCommit, isImport, artificialUploadCommit,
							processedArchitectureXmlCache);

			List<String> uploadPaths = processedUploads.stream().map(PathWithArchitectureXml::path).toList();
			List<String> architecturesAsXml =
					processedUploads.stream().map(PathWithArchitectureXml::xml).toList();
			ArchitectureUploadInfo uploadInfo =
					new ArchitectureUploadInfo(serviceInfo.getUser().getUsername(), commitMessage,
							uploadPaths, architecturesAsXml, CollectionUtils.emptyList());
			collectedUploads.add(artificialUploadCommit, uploadInfo);
		}

		// store the uploads of all branches in a single call
		if (!collectedUploads.isEmpty()) {
			// All branch records are written in one call, and the analysis state index marks every
			// uploaded path as ADD. The scheduler below runs even when every branch was skipped.
			uploadIndex.setExternalUploads(collectedUploads);
			storeUploadsInAnalysisStateIndex(collectedUploads);
		}

		scheduleArchitectureChangeRetriever();
	}

	private Set<String> findBranchesToUpdate(CommitDescriptor proposedUploadCommit, boolean saveToAllImportantBranches)
			throws StorageException, RepositoryException {
		String originalBranch = proposedUploadCommit.getBranchName();
		if (!saveToAllImportantBranches) {
			// Without the flag only the upload commit's branch is written.
			return Set.of(originalBranch);
		}

		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(metaIndex, true);
		// Reading the project configuration is required to find the important branches; without it
		// the whole upload fails.
		if (config == null) {
			throw new StorageException("Could not retrieve project config");
		}

		Set<String> importantBranches = collectImportantBranches(config);
		String defaultBranch = openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		// The union removes duplicates, so if the upload branch is also the default branch it is
		// written only once.
		return CollectionUtils.unionSet(Set.of(originalBranch), Set.of(defaultBranch), importantBranches);
	}

	@NullMarked
	private Set<String> collectImportantBranches(ProjectConfiguration config) throws RepositoryException {
		// The important branches of all connectors are merged into one set.
		return config.streamConnectorsWithException(RepositoryException.class)
				.flatMap(this::getImportantBranchesFromConnector)
				.collect(Collectors.toSet());
	}

	@NullMarked
	private IStreamWithException<String, RepositoryException> getImportantBranchesFromConnector(
			ConnectorConfiguration connector) throws RepositoryException {
		String importantBranchesOptionValue = connector.getOptionValue("Important Branches");
		// A connector without a value for this option contributes no branches.
		if (StringUtils.isEmpty(importantBranchesOptionValue)) {
			return IStreamWithException.<String>empty().withException(RepositoryException.class);
		}

		try {
			List<String> patternStrings = CollectionUtils.parseMultiValueStringToList(importantBranchesOptionValue, true);
			PatternList importantBranchPatterns = new PatternList(ConnectorUtils.validateAndReturnPatterns(patternStrings, "Important Branches"));
			// The connector's branches are renamed before the filter runs, so the important-branch
			// patterns are matched against the transformed names. For example, a branch renamed to
			// "release/1" matches the pattern "release/.*".
			return new BranchCollector(connector).getBranches().filter(importantBranchPatterns::matchesAny);
		} catch (ConnectorValidationException e) {
			// the important branches patterns are expected to be valid at this point
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A cache is passed as additional parameter to avoid repeated architecture validations across the branches of a
	 * single upload.
	 */
	private List<PathWithArchitectureXml> resolveArchitecturesFromCache(List<PathWithArchitectureXml> uploads,
																	  boolean isImport,
																	  CommitDescriptor artificialUploadCommit,
																	  HashMap<PathWithArchitectureXml, String> processedArchitectureXmlCache) {
		// The cache key is the path plus the normalized XML, so content that differs only in
		// comments or creation-date shares an entry. On a cache hit the XML prepared for the first
		// branch is reused, including, for imports, the creation info built from that branch's
		// timestamp.
		List<PathWithArchitectureXml> result = new ArrayList<>(uploads.size());
		// cache lookup by an explicit key that normalizes the architecture XML to avoid redundant
		// processing
		for (PathWithArchitectureXml upload : uploads) {
			// JSON content in a multipart body is converted here. The skip-unchanged comparison in
			// processUpload ran on the unconverted content.
			String xml = ensureArchitectureInXMLFormat(upload.xml());
			PathWithArchitectureXml cacheKey =
					new PathWithArchitectureXml(upload.path(), normalizeArchitectureXml(xml));
			String cachedXml = processedArchitectureXmlCache.get(cacheKey);
			if (cachedXml != null) {
				result.add(new PathWithArchitectureXml(upload.path(), cachedXml));
				continue;
			}

			try {
				xml = validateAndPrepareArchitecture(upload.path(), xml, isImport, artificialUploadCommit);
			} catch (SolmeRioException e) {
				LOGGER.error(e);
				// A file that fails reading or preparation aborts the whole upload with status
				// 400, and the exception message is sent as the response body.
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build(), e);
			}

			processedArchitectureXmlCache.put(cacheKey, xml);
			result.add(new PathWithArchitectureXml(upload.path(), xml));
		}
		return result;
	}

	private String validateAndPrepareArchitecture(String path, String xml, boolean isImport,
												  CommitDescriptor artificialUploadCommit) throws SolmeRioException {
		// Unlike the patch parsing, this read validates the definition, so a merged patch result
		// is also validated here before storage.
		ArchitectureDefinition definition = ArchitectureDefinitionReader.read(path, xml);

		if (isImport) {
			// the commit timestamp is used as creation date
			definition.setCreationAndModificationInfo(ArchitectureCreationModificationInfo
					.created(serviceInfo.getUser().getUsername(), artificialUploadCommit.getTimestamp()));
		}

		return ArchitectureEditorUtils.architectureDefinitionToXML(definition, serviceInfo.getPrimaryPublicId());
	}

	/**
	 * Converts architecture data given in JSON format to XML. Returns the data unchanged if it cannot be converted.
	 */
	private String ensureArchitectureInXMLFormat(String architectureData) {
		// A SolmeRioException from JSON deserialization or conversion returns the input unchanged.
		// validateAndPrepareArchitecture then reads it as XML.
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData, ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			return architectureData;
		}
	}

	/**
	 * Builds the mapping from path to architecture XML as it is before the given upload commit, based on the content
	 * index and the newer architecture uploads.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
																	  CommitDescriptor artificialUploadCommit,
																	  Set<CommitDescriptor> existingArchitectureUploadCommits) throws StorageException {
		// The content index state serves as the baseline. Uploads newer than that state and
		// strictly older than the target commit are then replayed in sorted order. For example,
		// with content at t=100 holding a=X, an upload at 90 is ignored, 150 sets a=Y and 200
		// deletes a: a target at 180 yields a=Y, and a target at 250 yields no a. An upload at
		// exactly the target timestamp is excluded.
		Map<String, String> pathToArchitecture = new HashMap<>();
		long newestTimestampInContentIndex =
				loadArchitecturesFromContentIndex(paths, artificialUploadCommit, pathToArchitecture);

		ExternalArchitectureUploadIndex uploadIndex = openUploadIndex();
		for (CommitDescriptor commit : CollectionUtils.sort(existingArchitectureUploadCommits)) {
			if (commit.getTimestamp() > newestTimestampInContentIndex
					&& commit.getTimestamp() < artificialUploadCommit.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = uploadIndex.getExternalUpload(commit);
				// Within one commit, deletions are applied before additions, so a path that the
				// same upload both deletes and adds ends up present.
				commitInfo.getDeletedArchitectures().forEach(pathToArchitecture::remove);
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads the architectures for the given paths from the newest content index commit before or at the upload commit
	 * and returns the timestamp of that commit, or 0 if there is none.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor uploadCommit,
												   Map<String, String> pathToArchitecture) throws StorageException {
		// The content index is read through its branching layer, at the newest commit before or at
		// the upload commit on the same branch.
		IBranchingLayer branchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		CommitDescriptor newestCommitInContentIndex = branchingLayer.getNewestCommitBeforeOrAt(uploadCommit)
				.orElse(null);
		if (newestCommitInContentIndex == null) {
			// With no content index commit, the baseline timestamp 0 makes every earlier upload on
			// the branch count in the replay.
			return 0L;
		}

		TokenElementIndex contentIndex =
				new TokenElementIndex(branchingLayer.openStore(HistoryAccessOption.readCommit(newestCommitInContentIndex)));
		// Paths without a token element come back as null and are dropped, so files absent from
		// the content index have no map entry.
		pathToArchitecture.putAll(contentIndex.getTokenElements(paths).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));
		return newestCommitInContentIndex.getTimestamp();
	}

	@NullMarked
	private class BranchCollector {

		private final ConnectorConfiguration connector;
		private final SupplierWithException<StringTransformation, RepositoryException> branchRenamer;

		private BranchCollector(ConnectorConfiguration connector) {
			this.connector = connector;
			this.branchRenamer = SupplierWithException.memoize(() -> createBranchRenamer(connector));
		}

		private IStreamWithException<String, RepositoryException> getBranches() throws RepositoryException {
			return streamBranchesWithException()
					.map(branch -> branchRenamer.get().applyWithoutMatchingEmptyString(branch));
		}

		private IStreamWithException<String, RepositoryException> streamBranchesWithException() throws RepositoryException {
			return IStreamWithException.wrap(streamBranches()).withException(RepositoryException.class);
		}

		private Stream<String> streamBranches() throws RepositoryException {
			// A connector with no repository type, or one for which the factory returns no
			// retriever, yields an empty stream rather than an error.
			return OptionalWithException.ofOptional(this.connector.getRepositoryType())
					.flatMapWithException(this::createBranchRetriever)
					.map(retriever -> streamBranches(retriever))
					.orElseGet(Stream::empty);
		}

		private static Stream<String> streamBranches(IBranchRetriever branchRetriever) throws RepositoryException {
			try {
				return branchRetriever.fetchBranches().stream();
			} catch (ProjectConfigurationException e) {
				throw new RepositoryException("Failed to retrieve branches", e);
			}
		}

		private Optional<IBranchRetriever> createBranchRetriever(ERepositoryConnector repositoryType)
				throws RepositoryException {
			try {
				// Credentials are passed as a callback, so the account is looked up only if the
				// factory calls it.
				return BranchesRetrieverFactory.getBranchRetriever(
						this.connector, repositoryType, getGlobalStorageSystem(), this::readCredentials);
			} catch (ProjectConfigurationException | StorageException e) {
				throw new RepositoryException(e);
			}
		}

		private static StringTransformation createBranchRenamer(ConnectorConfiguration connector)
				throws RepositoryException {
			try {
				String branchTransformationOptionValue = connector.getOptionValue("Branch transformation");
				PairList<String, String> branchTransformationPatterns =
						StringValuePairListOptionDescriptor.parseFromString(branchTransformationOptionValue);
				return StringTransformation.fromStringPairs(branchTransformationPatterns);
			} catch (SolmeRioException | ProjectConfigurationException e) {
				throw new RepositoryException("Failed to transform branch names", e);
			}
		}

		private ExternalAccount readCredentials() throws StorageException {
			String accountIdentifier = connector.getOptionValue("Account");
			ExternalAccountIndex index = ArchitectureUploadService.this.openGlobalIndex(ExternalAccountIndex.class);
			// A missing "Account" option and an unknown account name both end in a
			// StorageException naming the account and the connector.
			return OptionalWithException.ofNullable(accountIdentifier)
					.flatMap(accountName -> index.getExternalAccount(accountName))
					.orElseThrow(() -> new StorageException("No external account named %s for connector %s"
							.formatted(accountIdentifier, this.connector.getIdentifier())));
		}
	}

	private void insertArchitectureUpload(CommitDescriptor artificialUploadCommit, EArchitectureUploadType uploadType, ArchitectureUploadInfo uploadInfo, List<String> paths) throws StorageException {
		ExternalArchitectureUploadIndex externalUploadIndex = openUploadIndex();
		// A null info deletes the upload record at this commit, and the analysis state index is
		// then left untouched.
		if (uploadInfo != null) {
			externalUploadIndex.setExternalUpload(artificialUploadCommit, uploadInfo);
			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		} else {
			externalUploadIndex.deleteExternalUploads(List.of(artificialUploadCommit));
		}
	}

	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths, EArchitectureUploadType changeInfo, CommitDescriptor uploadCommit) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex =
				openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		// One analysis state entry is written per path, all with the same commit and change type.
		for (String path : uniformPaths) {
			analysisStateIndex.setArchitectureUpload(path, uploadCommit, changeInfo);
		}
	}

	private void storeUploadsInAnalysisStateIndex(PairList<CommitDescriptor, ArchitectureUploadInfo> uploads)
			throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex =
				openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		PairList<CommitDescriptor, List<String>> architectureUploads =
				uploads.mapSecond(upload -> upload.getUniformPaths()).stream().collect(PairList.toPairList());
		analysisStateIndex.setArchitectureUploads(architectureUploads, EArchitectureUploadType.ADD);
	}

	private void scheduleArchitectureChangeRetriever() throws StorageException {
		ISchedulerCommunicator schedulerCommunicator = ISchedulerCommunicator.getInstance();
		// Triggers the external upload change synchronizer for the architecture connector of this
		// service's internal id, so the stored uploads are picked up for analysis.
		schedulerCommunicator.scheduleChangeSynchronizer(getIndexLayer(), serviceInfo.getInternalId(),
				TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
						EExternalUploadType.ARCHITECTURE.getConnectorId()),
				SchedulingReason.of("Architecture uploaded"));
	}

	/**
	 * Wraps an architecture with its uniform path.
	 */
	public record ArchitectureInfoWithUniformPath(
			@JsonProperty String uniformPath,
			@JsonProperty ArchitectureInfo architecture
	) {
		/**
		 * Jackson builds the record through the compact constructor. The annotated accessors keep
		 * the JSON property names uniformPath and architecture for both reading and writing.
		 */
		@JsonCreator
		public ArchitectureInfoWithUniformPath {
		}

		@JsonProperty
		@Override
		public String uniformPath() {
			return uniformPath;
		}

		@JsonProperty
		@Override
		public ArchitectureInfo architecture() {
			return architecture;
		}
	}
}
