package com.melnevo.service.base;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.util.BodyPartWrapper;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the REST services. Gives access to the {@link IMelnevoServiceInfo} of the current request, and
 * through it to the user, the permissions and the storage of the global and the requested project.
 */
public abstract class ApiBase {

	/** The pool of threads shared by all services for running tasks in parallel. */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR = createParallelTaskExecutor();

	/** The first bytes of executable programs: Windows (PE), Linux (ELF) and macOS (Mach-O, both byte orders). */
	private static final List<byte[]> EXECUTABLE_HEADERS = List.of(new byte[] { 'M', 'Z' },
			new byte[] { 0x7F, 'E', 'L', 'F' }, new byte[] { (byte) 0xFE, (byte) 0xED, (byte) 0xFA, (byte) 0xCE },
			new byte[] { (byte) 0xFE, (byte) 0xED, (byte) 0xFA, (byte) 0xCF },
			new byte[] { (byte) 0xCE, (byte) 0xFA, (byte) 0xED, (byte) 0xFE },
			new byte[] { (byte) 0xCF, (byte) 0xFA, (byte) 0xED, (byte) 0xFE });

	/** Information and storage access for the current request. */
	@Context
	protected IMelnevoServiceInfo serviceInfo;

	/** Returns the service info of the current request. */
	public IMelnevoServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	/** Returns the internal id of the requested project. */
	protected InternalProjectId getInternalProjectId() {
		return serviceInfo.getInternalId();
	}

	/** Returns the logger of the concrete service class. */
	protected Logger getLogger() {
		return LogManager.getLogger(getClass());
	}

	/** Returns the executor for running tasks of the service in parallel, shared by all services. */
	protected IParallelTaskExecutor getParallelTaskExecutor() {
		return PARALLEL_TASK_EXECUTOR;
	}

	private static IParallelTaskExecutor createParallelTaskExecutor() {
		AtomicInteger threadIndex = new AtomicInteger(1);
		return IParallelTaskExecutor.forExecutorService(
				WrappedExecutorServiceProducer.wrap(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
						runnable -> {
							Thread thread = new Thread(runnable,
									"Melnevo Service Worker " + threadIndex.getAndIncrement());
							thread.setDaemon(true);
							return thread;
						})));
	}

	/** Returns the user who sent the current request. */
	protected User getUser() {
		return serviceInfo.getUser();
	}

	/** Returns the permissions of the current user. */
	protected ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	/** Returns the index layer. */
	protected IndexLayer getIndexLayer() {
		return serviceInfo.getIndexLayer();
	}

	/** Returns the global storage system. */
	protected GlobalStorageSystem getGlobalStorageSystem() {
		return serviceInfo.getGlobalStorageSystem();
	}

	/** Returns the storage system of the requested project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return serviceInfo.getProjectStorageSystem();
	}

	/** Returns the storage system of the given project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(IProjectId project) throws StorageException {
		return serviceInfo.getProjectStorageSystem(project);
	}

	/** Returns the storage system of the given project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		return serviceInfo.getProjectStorageSystem(project);
	}

	/** Opens the given index of the requested project. */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the index of the requested project that is stored under the given name. */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Opens the given global index. */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/**
	 * Opens the given global index. Global indexes have no history, so they are always read without a history access
	 * option.
	 */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openGlobalIndex(indexClass);
	}

	/** Returns whether the requested project has the index stored under the given name. */
	protected boolean projectIndexExists(String storeName) throws StorageException {
		return getProjectStorageSystem().hasIndex(storeName);
	}

	/** Opens the branching layer of the given store of the requested project, which holds an index of the class. */
	protected IBranchingLayer openBranchingLayerInProject(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		return getProjectStorageSystem().openBranchingLayer(storeName, indexClass);
	}

	/**
	 * Opens the given store of the requested project, which holds an index of the class, with its storage options but
	 * without choosing a branch or commit of its history.
	 */
	protected IStore openStoreInProject(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		CommitResolvingStorageSystem storageSystem = getProjectStorageSystem();
		SchemaEntry entry = storageSystem.getSchema().getEntry(storeName);
		if (entry == null) {
			entry = new SchemaEntry(indexClass);
		}
		return IndexSchema.applyStoreOptions(entry, storageSystem.openStore(storeName), false, null, storageSystem,
				null);
	}

	/** Opens the commit descriptor index of the requested project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the name of the default branch of the requested project. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/**
	 * Returns the name of the default branch of the project of the given storage system, as the project creation
	 * stores it in the commit descriptor index.
	 */
	public static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Returns the history access option for reading the head of the default branch. */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		return HistoryAccessOption.readHead(getDefaultBranchName());
	}

	/** Parses the given commit (as sent in a request) and resolves it to an actual commit of the project. */
	protected CommitDescriptor parseCommit(String commit) throws StorageException {
		return resolve(UnresolvedCommitDescriptorUtils.parseCommit(commit));
	}

	/**
	 * Resolves the given commit to the latest actual commit of the project at or before it. A {@code null} commit
	 * stands for the head of the default branch.
	 */
	protected CommitDescriptor resolve(@Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(commit, this::openCommitDescriptorIndex);
	}

	/** Returns the first parent of the given commit of the requested project, or null if it has none. */
	protected @Nullable CommitDescriptor resolveParent(CommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commit, openCommitDescriptorIndex());
	}

	/** Resolves the given commit to exactly this commit of the project, which must exist. */
	protected CommitDescriptor resolveExact(UnresolvedCommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveExact(commit, getProjectStorageSystem());
	}

	/**
	 * Throws {@code 412 Precondition Failed} if the request asks to ensure that the given commit is processed, but the
	 * analysis of its branch has not reached it yet.
	 */
	protected void ensureCommitIsProcessed(boolean ensureProcessed, @Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (!ensureProcessed) {
			return;
		}
		CommitDescriptor resolvedCommit = resolve(commit);
		if (!openProjectIndex(BranchAnalysisStateIndex.class, null)
				.isCommitProcessed(new UnresolvedCommitDescriptor(resolvedCommit))) {
			throw new WebApplicationException("The requested commit " + resolvedCommit + " has not been processed yet!",
					Response.Status.PRECONDITION_FAILED);
		}
	}

	/**
	 * Returns the history access option for reading the given commit, resolved to an actual commit. A {@code null}
	 * commit stands for the head of the default branch.
	 */
	protected HistoryAccessOption determineHistoryOption(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (commit == null) {
			return readDefaultBranchHead();
		}
		return HistoryAccessOption.readCommit(resolve(commit));
	}

	/**
	 * Returns the history access option for reading the given commit as {@link #determineHistoryOption} does, except
	 * that the head of a branch (HEAD without parent index) reads the newest state of the branch, which also holds what
	 * was imported after its last commit (e.g. changes of issues).
	 */
	protected HistoryAccessOption determineHistoryOptionReadingHead(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		if (commit != null && commit.isHead() && commit.getParentIndex() == 0) {
			return HistoryAccessOption.readHead(historyAccessOption.getBranchName());
		}
		return historyAccessOption;
	}

	/**
	 * Returns the history access option for reading the given commit of the given project, resolved to an actual commit
	 * of it. A {@code null} commit stands for the head of its default branch.
	 */
	protected HistoryAccessOption determineHistoryOption(@Nullable UnresolvedCommitDescriptor commit,
			IProjectId project) throws StorageException {
		CommitResolvingStorageSystem storageSystem = getProjectStorageSystem(project);
		if (commit == null) {
			return HistoryAccessOption.readHead(getDefaultBranchName(storageSystem));
		}
		return HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils.resolve(commit, () -> storageSystem));
	}

	/**
	 * Returns the history access option for reading exactly the given commit, which must exist in the project. A
	 * {@code null} commit stands for the head of the default branch.
	 */
	protected HistoryAccessOption determineHistoryOptionExact(@Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		if (commit == null) {
			return readDefaultBranchHead();
		}
		return HistoryAccessOption.readCommit(resolveExact(commit));
	}

	/** Returns the URI of the given target (a path relative to the services) for redirecting the client to it. */
	protected URI createRedirectUri(String target) {
		return serviceInfo.getRequestBaseUri().resolve(target);
	}

	/**
	 * Returns the URI of the given target below the given URL prefix of the server, for redirecting the client to it.
	 */
	protected URI createRedirectUri(String target, String urlPrefix) {
		String prefix = StringUtils.stripPrefix(StringUtils.ensureEndsWith(urlPrefix, "/"), "/");
		return serviceInfo.getRequestBaseUri().resolve("/" + prefix + StringUtils.stripPrefix(target, "/"));
	}

	/** Returns a response builder that redirects the client to the given target ({@code 303 See Other}). */
	protected Response.ResponseBuilder createRedirectResponseBuilder(String target) {
		return Response.seeOther(createRedirectUri(target));
	}

	/**
	 * Returns the IP address of the client of the given request. Behind a proxy, this is the first address of the
	 * {@code X-Forwarded-For} header.
	 */
	protected static String extractUserIp(HttpServletRequest request) {
		String forwardedFor = request.getHeader("X-Forwarded-For");
		if (!StringUtils.isEmpty(forwardedFor)) {
			return forwardedFor.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * Reads the contents of the given uploaded body parts as UTF-8 text.
	 *
	 * @throws ExecutableFileException if one of them is an executable program
	 */
	protected static List<BodyPartWrapper> readFormDataBodyParts(List<FormDataBodyPart> bodyParts)
			throws IOException {
		List<BodyPartWrapper> result = new ArrayList<>();
		for (FormDataBodyPart bodyPart : bodyParts) {
			byte[] content;
			try (InputStream stream = bodyPart.getValueAs(InputStream.class)) {
				content = stream.readAllBytes();
			}
			String fileName = bodyPart.getContentDisposition().getFileName();
			if (isExecutable(content)) {
				throw new ExecutableFileException("The uploaded file " + fileName + " is an executable program");
			}
			result.add(new BodyPartWrapper(fileName, new String(content, StandardCharsets.UTF_8)));
		}
		return result;
	}

	/** Reads the content of the given uploaded body part as UTF-8 text. */
	protected static String readBodyPart(BodyPart bodyPart) throws IOException {
		try (InputStream stream = bodyPart.getEntityAs(InputStream.class)) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the credentials for accessing the other instance at the given URL as the given user with the given
	 * access token.
	 */
	protected InstanceCredentials getRemoteInstanceCredentials(String remoteUrl,
			@Nullable String remoteUserName, @Nullable String remoteAccessToken) throws StorageException {
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	/** Returns whether the given content starts with the header of a Windows, Linux or macOS executable. */
	private static boolean isExecutable(byte[] content) {
		for (byte[] header : EXECUTABLE_HEADERS) {
			if (content.length >= header.length && Arrays.equals(content, 0, header.length, header, 0, header.length)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the body parts of the given multi-part request that have the given name. */
	protected static List<FormDataBodyPart> filterBodyParts(FormDataMultiPart multiPart, String name) {
		List<FormDataBodyPart> bodyParts = multiPart.getFields(name);
		if (bodyParts == null) {
			return List.of();
		}
		return bodyParts;
	}
}
