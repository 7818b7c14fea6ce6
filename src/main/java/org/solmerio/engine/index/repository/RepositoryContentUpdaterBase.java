package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.RepositoryChangesProcessorBase;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.RepositoryChangeInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex.EReportDeletionBehavior;
import com.melnevo.index.resource.ReportPartitionOriginIndex.ReportPartitionOrigin;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.report.AnalysisReportIntegrator;

import com.melnevo.index.repository.RepositoryChangeEntry;

import com.melnevo.index.repository.ProjectRepositoryChangeIndex;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.repository.base.RepositoryContentCacheIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.report.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

import com.melnevo.index.repository.history.EChangeEntryOrigin;

/**
 * Base class for repository content updaters, which update the contained indices based on incoming
 * repository changes.
 */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/** Name of the encoding parameter. */
	public static final String ENCODING_PARAMETER = "encoding";

	/** Name of the partition pattern parameter. */
	public static final String PARTITION_PATTERN_PARAMETER = "partition-pattern";

	/** Name of the author transformation pattern parameter. */
	public static final String AUTHOR_TRANSFORMATION_PARAMETER = "author-transformation";

	/** logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** List storing binary content values. */
	private final PairList<String, byte[]> binaryElementValues = new PairList<>();
	/** List storing report content values. */
	private final PairList<String, ReportContent> reportContentValues = new PairList<>();
	/** List storing token element infos. */
	private final PairList<String, BasicTokenElementInfo> tokenElementValues = new PairList<>();
	/** Code files that no code scope covers, which are removed from the content. */
	private final List<String> pathsOutsideCodeScopes = new ArrayList<>();

	/** The index to store commits in (needed for history enhancement). */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Textual transformation for branch names. This may improve {@link BranchRenamingCommitTreeFacade}, but this is
	 * optional.
	 */
	@StepParameter(value = "branch-rename-pattern", optional = true)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** Repository connection. */
	protected IRepositoryConnection repositoryConnection;

	/** The index for binary elements. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	/** The index for report contents. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private GeneralReportContentIndex reportContentIndex;

	/** The index for basic token elements. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The index of the connector each report partition is read from. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/** The type of the connector whose content is updated. */
	@StepParameter(value = "connector-type", optional = true)
	private @Nullable ERepositoryConnector connectorType;

	/**
	 * Whether elements should be marked as hidden. If set, the repository log file
	 * index and the project repository change index are not updated.
	 */
	@StepParameter(value = "hidden-element-connector", optional = true)
	protected boolean hiddenElementConnector = false;

	/** The index for repository log file entries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	/** The ProjectRepositoryChangeIndex. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectChangeIndex;

	/** Repository log index for the global index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex globalLogIndex;

	/** Commit descriptor index, needed for keeping branch names consistent. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** Repository content cache index, may be unused. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryContentCacheIndex contentCache;

	/** The projects meta index giving access to the repository cutoff if configured */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** The index of the processed revisions of the connectors. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex revisionIndex;

	/** Support for mapping files to report formats, handed on to the connectors. */
	@StepParameterObject
	protected final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * Optional encoding name for pages where encoding is not specified in the
	 * content's header itself. If there is no meta info with encoding in the file
	 * (e.g. see HTML files), we cannot reliable determine the file encoding so we
	 * need a user provided hint. This parameter defines the default encoding name;
	 * typically {@code Windows-1252} or {@code UTF8}; this is used fur all files of
	 * the repository. If this property is omitted, we use the runtime environments
	 * default encoding.
	 */
	@StepParameter(value = ENCODING_PARAMETER, optional = true)
	private String encoding = null;

	/**
	 * Optional regular expression which can be used to map repository content into
	 * partitions. The first matching capturing group of the pattern is assumed to be
	 * the partition name; without such a group the whole match is used. It is not an
	 * error if a pattern for some paths does not match, in this case there are no
	 * default assumptions and the partition remains undefined. The following
	 * exemplifies the concept: <br>
	 * <br>
	 * Assume we have a repository with paths <i>trunk/module1/src/com/foo/Foo.java</i>
	 * and <i>trunk/module2/src/com/bar/Bar.java</i>. Specifying a regular
	 * expression like <b>.*trunk/([^/]+)/.*</b> would result in two partitions:
	 * <i>module1</i> and <i>module2</i>.
	 */
	@StepParameter(value = PARTITION_PATTERN_PARAMETER, optional = true)
	private String partitionPattern = null;

	/**
	 * Optional transformation for authors in VCS (service accounts may be used that
	 * shouldn't be reflected in Melnevo)
	 */
	@StepParameter(value = AUTHOR_TRANSFORMATION_PARAMETER, optional = true)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** The author transformation patterns compiled to a StringTransformation. */
	private StringTransformation compiledAuthorTransformation;

	/** Support for filtering files */
	@StepParameterObject
	private final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Support for mapping files */
	@StepParameterObject
	private final RepositoryContentUpdaterMappingSupport mappingSupport = new RepositoryContentUpdaterMappingSupport();

	/** Support for resolving path names */
	@StepParameterObject
	@VisibleForTesting
	/* package */ final RepositoryPathTransformationSupport pathTransformationSupport = new RepositoryPathTransformationSupport(
			this::getConnectionIdentifier);

	/**
	 * Extractors that convert files to token element info. The structured text extractors of the PC WORX and Bachmann
	 * exports are not part of this build (their export formats are not known here), so all files take the generic
	 * text path.
	 */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = List.of();

	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, boolean firstRunOfDelta)
			throws RepositoryException, SolmeRioException {

		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
				StringTransformation.fromStringPairs(branchTransformation), commitTreeIndex);

		ICommitTreeNode commitTreeNode = getCurrentCommitTreeNode(branchRenamingFacade);
		this.repositoryConnection = null;
		binaryElementValues.clear();
		reportContentValues.clear();
		tokenElementValues.clear();
		pathsOutsideCodeScopes.clear();
		try {
			// The connection is stored in a field because nearly every later step, including the
			// path transformation supplier set up at construction, reads it from there. The
			// finally block closes it even when loading or persisting fails, and a close failure
			// is only logged so it cannot hide an earlier exception.
			this.repositoryConnection = createRepositoryConnection();

			if (firstRunOfDelta) {
				// Extending must happen before patching, so that entries pulled in from merged or
				// intermediary commits get their change types corrected too. It runs only on the
				// first run of a delta, which keeps the same additional entries from being added
				// again on later runs.
				extendEntries(entries, allEntries, branchRenamingFacade, commitTreeNode);

				// Important: we patch allEntries BEFORE we process individual entries. Do not
				// be tempted to exchange these two blocks to make them more compact (!)
				patchEntries(allEntries, commitTreeNode);
				storeGlobalLogEntry(allEntries, commitTreeNode);
			}

			// Individual entries are patched after allEntries so that the global log counts, built
			// from allEntries, reflect the patched change types as well. Entries dropped here,
			// such as a DELETE of a path that no index holds, never reach content loading or the
			// log file index.
			patchEntries(entries, commitTreeNode);

			// With nothing left after patching, content loading, persisting and index updates are
			// skipped entirely. The connection is still closed by the finally block.
			if (entries.isEmpty()) {
				return;
			}
			loadAndProcessRepositoryContent(entries, branchRenamingFacade);
			persistContent();
			removeDeletedElements(entries);

			// For a hidden element connector, content is still stored, but the log file index and
			// project change index are left untouched.
			if (!hiddenElementConnector) {
				updateRepositoryLogFileIndex(entries);
				updateProjectRepositoryChangeIndex(entries);
			}
			registerProcessedRevision(commitTreeNode);
		} finally {
			if (repositoryConnection != null) {
				try {
					repositoryConnection.close();
				} catch (RepositoryException e) {
					LOGGER.error("Error while closing repository connection: " + e.getMessage(), e);
				}
			}
		}
	}

	/** Returns the commit tree node for the current commit. */
	private ICommitTreeNode getCurrentCommitTreeNode(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		String unrenamedBranchName = branchRenamingFacade.unrenameBranch(getSchedulingCommit().getBranchName());
		return branchRenamingFacade.getNodeByBranchAndAdjustedTimestamp(unrenamedBranchName,
				getSchedulingCommit().getTimestamp());
	}

	/**
	 * Extends the entries of the current commit such that they also contain entries
	 * from any commits that were merged into this commit (since we usually don't
	 * scan intermediary commits).
	 */
	private void extendEntries(List<RepositoryChangeEntry> entries, List<RepositoryChangeEntry> allEntries,
			BranchRenamingCommitTreeFacade commitTreeFacade, ICommitTreeNode currentCommitNode)
			throws SolmeRioException {
		List<ICommitTreeNode> requiredNodes = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
				getParentedSchedulingCommit(), currentCommitNode, commitTreeFacade,
				commitDescriptorIndex, true);
		try {
			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(allEntries,
					requiredNodes);

			entries.addAll(additionalEntries);
			allEntries.addAll(additionalEntries);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * If the first parent of the current commit descriptor is not in the commit
	 * tree or we have a non-linear merge with more than one parent, the change
	 * types we get from the repository may be inconsistent. Hence, we need to patch
	 * the entries based on information in the token element and report content
	 * indices directly.
	 */
	private void patchEntries(List<RepositoryChangeEntry> entries, ICommitTreeNode commitTreeNode)
			throws SolmeRioException {
		CommitDescriptor firstParent = getParentedSchedulingCommit().getFirstParentCommit();
		// A commit without a first parent has nothing to be inconsistent against, so the entries
		// are kept as reported.
		if (firstParent == null) {
			return;
		}

		List<? extends ICommitTreeNode> parentNodes = commitTreeNode.getNonEmptyParents();
		// Patching is needed when the tree has no non-empty parent, or when its first parent is
		// not the commit the scheduler names as first parent. In those cases the change types
		// reported by the repository may not match what the indices already hold.
		if (parentNodes.isEmpty() || !isSameCommit(parentNodes.get(0), firstParent)) {
			patchChangeTypes(entries, basicTokenElementIndex, reportContentIndex);
		}
	}

	/**
	 * Returns whether the tree nodes describes the same commit as the
	 * {@link CommitDescriptor}.
	 */
	private static boolean isSameCommit(ICommitTreeNode commitTreeNode, CommitDescriptor commitDesriptor) {
		// Commits are compared by adjusted timestamp and branch name only, not by revision string.
		return commitTreeNode.getAdjustedTimestamp().getAsLong() == commitDesriptor.getTimestamp()
				&& commitTreeNode.getRevision().getBranchName().equals(commitDesriptor.getBranchName());
	}

	/**
	 * Determine, which additional entries have to be scanned from the repository.
	 */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(List<RepositoryChangeEntry> entries,
			List<ICommitTreeNode> requiredNodes) throws RepositoryException {

		// The set starts with every path already present in allEntries. Because add returns false
		// for a path already seen, each path appears at most once across all required nodes, and
		// the first node that reports it wins.
		Set<String> seenPaths = new HashSet<>(CollectionUtils.map(entries, entry -> entry.getRepositoryPath().toString()));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (ICommitTreeNode requiredNode : requiredNodes) {
			determineAdditionalRepositoryLogEntries(requiredNode, result, seenPaths);
		}

		return result;
	}

	/**
	 * Determine, which additional entries have to be scanned for the required node.
	 */
	private void determineAdditionalRepositoryLogEntries(ICommitTreeNode requiredNode,
			List<RepositoryChangeEntry> result, Set<String> seenPaths) throws RepositoryException {
		List<? extends ICommitTreeNode> nonEmptyParents = requiredNode.getNonEmptyParents();
		// A node without non-empty parents has no base to diff against, so every crawled path is
		// reported as ADD. Later patching turns these into EDIT where the element is already
		// indexed.
		if (nonEmptyParents.isEmpty()) {
			// We ran into the special case of a completely new branch. We must crawl its
			// entire content to have all paths available.
			Set<String> paths = this.repositoryConnection.crawl(requiredNode.getRevision());
			// Additional entries carry the revision of the node they came from, but the current
			// scheduling commit as their commit, so they are stored as part of this commit.
			paths.stream().filter(seenPaths::add)
					.forEach(path -> result.add(new RepositoryChangeEntry(UniformPath.parse(path),
							requiredNode.getRevision().getRevision(), ERepositoryChangeType.ADD, getSchedulingCommit(),
							EChangeEntryOrigin.REPOSITORY_COMMIT)));
		} else {
			RepositoryChangeSet changeSet = this.repositoryConnection.getChangeSet(requiredNode.getRevision(),
					requiredNode.getOriginalTimestamp(), nonEmptyParents.get(0).getRevision());
			// A null change set contributes no entries for this node; the remaining required nodes
			// are still processed.
			if (changeSet == null) {
				return;
			}
			List<String> paths = changeSet.getChangePaths().stream().filter(seenPaths::add).collect(Collectors.toList());
			for (String path : paths) {
				addChangeEntry(result, requiredNode.getRevision().getRevision(), changeSet, path);
			}
		}
	}

	/** Adds a patched change entry to the result list. */
	private void addChangeEntry(List<RepositoryChangeEntry> result, String revision, RepositoryChangeSet changeSet,
			String path) {
		RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);

		result.add(new RepositoryChangeEntry(UniformPath.parse(path), revision, getSchedulingCommit(), changeInfo,
				EChangeEntryOrigin.REPOSITORY_COMMIT));

	}

	/**
	 * Tries to patch the change types based on the information in the token element
	 * index and the report content index. This may mitigate the effects of
	 * intermediary commits and branch point scans.
	 */
	/* package */ void patchChangeTypes(List<RepositoryChangeEntry> repositoryChangeEntries,
			BasicTokenElementIndex tokenElementIndex, GeneralReportContentIndex reportContentIndex) throws SolmeRioException {
		// The three lists are parallel: index i of uniformPaths, tokenElements and reports all
		// belong to entry i. This relies on getValues returning one slot per requested path, with
		// null for absent ones.
		List<String> uniformPaths = CollectionUtils.mapWithException(repositoryChangeEntries,
				pathTransformationSupport::getUniformPath);
		List<BasicTokenElementInfo> tokenElements = tokenElementIndex.getValues(uniformPaths);
		List<ReportContent> reports = reportContentIndex.getValues(uniformPaths);

		List<RepositoryChangeEntry> entriesToRemove = new ArrayList<>();
		for (int i = 0; i < repositoryChangeEntries.size(); i++) {
			RepositoryChangeEntry repositoryChangeEntry = repositoryChangeEntries.get(i);

			boolean isElementPresent = tokenElements.get(i) != null;

			// reports are checked against the report content index instead of the token
			// element index
			if (mappingSupport.isReportPath(repositoryChangeEntry)) {
				isElementPresent = reports.get(i) != null;
			}

			ERepositoryChangeType patchedChangeType = patchChangeType(repositoryChangeEntry, isElementPresent);
			if (patchedChangeType == null) {
				entriesToRemove.add(repositoryChangeEntry);
			} else {
				repositoryChangeEntry.setChangeType(patchedChangeType);
			}
		}

		// Removal happens after the loop so the index-based access above stays aligned with the
		// looked-up lists.
		repositoryChangeEntries.removeAll(entriesToRemove);
	}

	/**
	 * Patches the {@link ERepositoryChangeType} of the
	 * {@link RepositoryChangeInfo} based on whether the corresponding file is contained in the
	 * indices. If the change type is {@link ERepositoryChangeType#DELETE} but the file is not found in the
	 * database, this method return {@code null}, indicating an entry that should be omitted. If the change type is
	 * {@link ERepositoryChangeType#EDIT} but the file is not in the database yet, this method patches the change type
	 * to {@link ERepositoryChangeType#ADD}. If the change type is {@link ERepositoryChangeType#ADD} but the file is
	 * already in the database, this method patches the change type to
	 * {@link ERepositoryChangeType#EDIT}; this is probably due to a new intermediary commit between the committed file
	 * and this one.
	 */
	private static ERepositoryChangeType patchChangeType(RepositoryChangeInfo repositoryChangeInfo,
			boolean isElementPresent) {
		ERepositoryChangeType changeType = repositoryChangeInfo.getChangeType();
		// A DELETE of something never indexed has nothing to remove and is dropped; the caller
		// treats null as "remove the entry". ADD and EDIT are swapped to match what the indices
		// actually hold; all other cases keep their type.
		if (!isElementPresent && changeType == ERepositoryChangeType.DELETE) {
			return null;
		}
		if (!isElementPresent && changeType == ERepositoryChangeType.EDIT) {
			return ERepositoryChangeType.ADD;
		}
		if (isElementPresent && changeType == ERepositoryChangeType.ADD) {
			return ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	/**
	 * Stores the global log entry for the current commit, counting added, changed
	 * and deleted files.
	 */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> entries, ICommitTreeNode commitTreeNode)
			throws RepositoryException, SolmeRioException {
		int numAdded = 0, numChanged = 0, numDeleted = 0;

		// If we don't have any entries, we don't know the type of this commit. Assume it is a
		// code commit.
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		// An empty entry list still yields one commit type, so the stored log entry never has an
		// empty type set.
		if (entries.isEmpty()) {
			commitTypes.add(ECommitType.CODE_COMMIT);
		}

		for (RepositoryChangeEntry entry : entries) {
			// We don't want to count report changes in the diff view
			if (mappingSupport.isReportPath(entry)) {
				commitTypes.add(ECommitType.EXTERNAL_ANALYSIS);
				continue;
			}
			// A commit may collect several types at once, for example a code change together with
			// an architecture file.
			commitTypes.add(getCommitType(entry.getRepositoryPath().toString()));

			switch (entry.getChangeType()) {
			case ADD:
				numAdded++;
				break;
			case EDIT:
				numChanged++;
				break;
			case DELETE:
				numDeleted++;
				break;
			default:
				throw new AssertionError("Unknown repository change type: " + entry.getChangeType());
			}
		}

		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted, commitTypes);
	}

	/** Returns the commit type implied by a change of the given path. */
	private static ECommitType getCommitType(String uniformPath) {
		if (ArchitectureDefinition.isArchitectureFile(uniformPath)) {
			return ECommitType.ARCHITECTURE_CHANGE;
		}
		return ECommitType.CODE_COMMIT;
	}

	/** Add a single entry to the global repository log. */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode,
			int numAdded, int numChanged, int numDeleted, EnumSet<ECommitType> commitTypes)
			throws RepositoryException, SolmeRioException {
		// Compiled lazily on first use and reused for later commits handled by this instance.
		if (compiledAuthorTransformation == null) {
			compiledAuthorTransformation = StringTransformation.fromStringPairs(authorTransformation);
		}

		String message = "Melnevo import";
		if (!StringUtils.isEmpty(getConnectionIdentifier())) {
			message += " (" + getConnectionIdentifier() + ")";
		}
		String author = "Melnevo import";
		String mail = null;

		// A node without parent revisions keeps the generic import message and author. Otherwise
		// author, mail and message come from the repository, and only the author goes through the
		// configured transformation.
		if (!commitTreeNode.getParentRevisions().isEmpty()) {
			CommitInformation commitInformation = this.repositoryConnection
					.getCommitInformation(commitTreeNode.getRevision());
			message = commitInformation.message();
			author = this.compiledAuthorTransformation.apply(commitInformation.author());
			mail = commitInformation.email();
		}

		globalLogIndex
				.setEntry(new RepositoryLogEntry(commitTreeNode.getRevision().getRevision(), getSchedulingCommit(),
						RepositoryContentUpdaterUtils.getPrefixedCommitMessage(message, hiddenElementConnector),
						author, mail, numAdded, numChanged, numDeleted, getConnectionIdentifier(),
						commitTypes, null));
	}

	/** Creates the IRepositoryConnection to use for this update. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/** Returns the identifier of the connector whose content is updated. */
	protected abstract String getConnectionIdentifier();

	/** Records the revision of the given node as processed by this connector. */
	protected void registerProcessedRevision(ICommitTreeNode schedulingCommitTreeNode) throws StorageException {
		revisionIndex.setProcessedCommit(new RepositoryRevisionIndex.RevisionAndRepository(
				schedulingCommitTreeNode.getRevision().getRevision(), getConnectionIdentifier()), getSchedulingCommit());
	}

	/** Returns how deletions of reports in the partitions of this connector are handled. */
	protected EReportDeletionBehavior determineReportDeletionBehavior() {
		return EReportDeletionBehavior.REMOVE_ALL_DELETED_REPORTS;
	}

	/**
	 * Loads the repository content, processes it and stores the processed content in
	 * the respective indices.
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> entries,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException {
		// Only entries kept by the filter are loaded. filteredEntries and paths stay
		// index-aligned, and contents is expected to follow the same order.
		List<RepositoryChangeEntry> filteredEntries = RepositoryContentUpdaterUtils.filterModifiedEntries(entries,
				repositoryConnection);
		List<String> paths = CollectionUtils.map(filteredEntries, entry -> entry.getRepositoryPath().toString());

		if (paths.isEmpty()) {
			return;
		}

		Charset encoding = determineEncoding();
		Pattern partitionPattern = determinePartitionPattern();

		try {
			// All content is read at the revision of the first entry, after mapping the renamed
			// branch name back to its repository name. This assumes every entry in the list shares
			// one revision.
			List<byte[]> contents = getContentForPaths(paths, branchRenamingFacade.unrenameBranch(
					RepositoryContentUpdaterUtils.createCommitTreeRevision(entries.get(0))));

			for (int i = 0; i < paths.size(); i++) {
				RepositoryChangeEntry changeEntry = filteredEntries.get(i);
				byte[] content = contents.get(i);
				loadAndProcessRepositoryContent(changeEntry, content, encoding, partitionPattern);
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Loads and processes the given repository content single file. */
	private void loadAndProcessRepositoryContent(RepositoryChangeEntry changeEntry, byte[] content, Charset encoding,
			Pattern partitionPattern) throws SolmeRioException {
		String uniformPath = pathTransformationSupport.recordPathTransformation(changeEntry);

		String textContent = getTextContent(content, encoding);
		ELanguage language = mappingSupport.determineLanguage(uniformPath, textContent);

		EReportFormat format = mappingSupport.determineReportFormat(changeEntry);
		// A report format takes precedence over language. Simulink content is kept as raw bytes
		// (the models are read from there) and also becomes a token element like every other
		// recognised language, so it is a file of the content; files with no language and no
		// report format are not stored, nor are code files that no code scope covers.
		if (format != null) {
			reportContentValues.add(uniformPath, new ReportContent(format, getSchedulingCommit().getTimestamp(),
					textContent, determinePartition(uniformPath, partitionPattern),
					getConnectionIdentifier()));
		} else if (language != null) {
			CodeScopeName codeScope = filteringSupport.determineCodeScope(uniformPath, textContent);
			if (codeScope == null) {
				pathsOutsideCodeScopes.add(uniformPath);
				return;
			}
			if (language == ELanguage.SIMULINK) {
				binaryElementValues.add(uniformPath, content);
			}
			insertTokenElement(uniformPath, content, language, encoding, codeScope);
		}
	}

	/**
	 * Determine the encoding that should be used for reading.
	 * 
	 * @throws SolmeRioException
	 */
	private Charset determineEncoding() throws SolmeRioException {
		if (StringUtils.isEmpty(encoding)) {
			return Charset.defaultCharset();
		}
		return CommonUtils.obtainEncoding(encoding);
	}

	/** Determine the pattern used for marking partitions of a file */
	private Pattern determinePartitionPattern() {
		if (StringUtils.isEmpty(partitionPattern)) {
			return null;
		}
		return Pattern.compile(partitionPattern);
	}

	/** Convert the given content into a string using the given encoding. */
	private static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		return RepositoryContentUpdaterUtils.getTextContent(content, encoding);
	}

	/** Returns the content for the provided paths at the given revision. */
	private List<byte[]> getContentForPaths(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		if (!this.repositoryConnection.shouldCacheContent()) {
			return getContentFromRepository(paths, revision);
		}

		// Cached and freshly read content are merged through a map keyed by path, so the result is
		// rebuilt in the caller's order. With duplicate paths in the request, each occurrence
		// receives the same content.
		Map<String, byte[]> repositoryPathToContentMapping = new HashMap<>();
		List<String> nonCachedPaths = new ArrayList<>();
		try {
			List<byte[]> values = contentCache
					.getContent(repositoryConnection.getRevisionIdentifier(revision), paths);
			// A null cache value means the path is not cached. Only those paths are fetched from
			// the repository, in one call.
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) != null) {
					repositoryPathToContentMapping.put(paths.get(i), values.get(i));
				} else {
					nonCachedPaths.add(paths.get(i));
				}
			}

			if (!nonCachedPaths.isEmpty()) {
				retrieveAndCacheContent(nonCachedPaths, revision, repositoryPathToContentMapping);
			}

			List<byte[]> results = new ArrayList<>(paths.size());
			for (String path : paths) {
				results.add(repositoryPathToContentMapping.get(path));
			}
			return results;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Reads the content of the paths at the given revision from the repository. */
	private List<byte[]> getContentFromRepository(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		return this.repositoryConnection.getContent(paths, revision, getSchedulingCommit())
				.collect(Collectors.toList());
	}

	/**
	 * Retrieves and caches content for uncached paths.
	 * 
	 * @param nonCachedPaths
	 *            paths for which no content exists in the cache
	 * @param result
	 *            mapping from repository paths to the associated content
	 */
	private void retrieveAndCacheContent(List<String> nonCachedPaths, CommitTreeRevision revision,
			Map<String, byte[]> result) throws RepositoryException, StorageException {
		// Fetched content is both returned and written to the cache under the revision identifier,
		// so a later request for the same revision can use it.
		List<byte[]> resultsToCache = getContentFromRepository(nonCachedPaths, revision);
		PairList<String, byte[]> contentToCache = new PairList<>(nonCachedPaths.size());
		for (int i = 0; i < nonCachedPaths.size(); i++) {
			result.put(nonCachedPaths.get(i), resultsToCache.get(i));
			contentToCache.add(nonCachedPaths.get(i), resultsToCache.get(i));
		}
		this.contentCache.cacheContent(contentToCache, repositoryConnection.getRevisionIdentifier(revision));
	}

	/**
	 * Determines the appropriate partition that the given file resides in based on
	 * a partition pattern. Returns the first non-null capturing group, or the whole
	 * match if there is none, and {@code null} if the path does not match the
	 * pattern.
	 */
	private static String determinePartition(String uniformPath, Pattern partitionPattern) {
		if (partitionPattern == null) {
			return null;
		}

		Matcher matcher = partitionPattern.matcher(uniformPath);
		// find is used rather than matches, so the pattern may match any part of the path. A miss
		// is logged and leaves the partition undefined instead of failing.
		if (!matcher.find()) {
			LOGGER.warn("Could not match " + uniformPath + " against pattern " + partitionPattern.pattern());
			return null;
		}

		// The first capturing group that took part in the match wins. For the pattern
		// .*trunk/([^/]+)/.* and the path trunk/module1/src/Foo.java, this gives module1. A
		// pattern without groups yields the whole match.
		for (int i = 1; i <= matcher.groupCount(); ++i) {
			String group = matcher.group(i);
			if (group != null) {
				return group;
			}
		}
		return matcher.group();
	}

	/**
	 * Processes and stores the content as {@link BasicTokenElementInfo}.
	 */
	private void insertTokenElement(String uniformPath, byte[] content, ELanguage language, Charset encoding,
			CodeScopeName codeScope) throws SolmeRioException {

		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		// The first extractor that accepts the file is used, so list order decides between them.
		// Files no extractor claims take the generic text path below.
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content, uniformPath)) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}

		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo info = tokenElementInfoExtractor.getElementInfo(language, content, uniformPath);
			tokenElementValues.add(uniformPath, info);
		} else {
			String textContent = getTextContent(content, encoding);
			List<Deletion> deletions = new ArrayList<>(
					filteringSupport.determineDeletions(uniformPath, textContent, language));
			deletions.addAll(determineAdditionalDeletions(UniformPath.parse(uniformPath), language, textContent));
			deletions = Deletion.compactDeletions(deletions);
			BasicTokenElementInfo info = new BasicTokenElementInfo(uniformPath, language, textContent, deletions,
					determineDetails(uniformPath,
							this.hiddenElementConnector || mustHideFile(language, uniformPath, content), codeScope));
			tokenElementValues.add(uniformPath, info);
		}
	}

	/** Returns the deletions of the text content beyond the configured filters; none by default. */
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath, ELanguage language,
			String textContent) {
		return List.of();
	}

	/** This method stores logic to permanently hide some files. */
	protected static boolean mustHideFile(ELanguage language, String uniformPath, byte[] content) {
		return AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content);
	}

	/**
	 * Determines specific details for the given uniform path.
	 * 
	 * @param hiddenElementConnector
	 *            is true if all elements handled by this connector should be hidden
	 */
	private List<TokenElementDetailBase> determineDetails(String uniformPath, boolean hiddenElementConnector,
			CodeScopeName codeScope) throws StorageException {
		List<TokenElementDetailBase> details = new ArrayList<>();
		details.add(new CodeScopeDetail(codeScope));
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}

		if (DependencyAnalysisFactory.isProjectModule(uniformPath)) {
			details.add(new ProjectModuleTokenElementDetail());
		}

		// Test code is both recorded as a detail on the element and registered in the resource
		// type index.
		if (this.repositoryConnection.isTestCode(uniformPath)) {
			details.add(new PartOfTestCodeDetail());
			filteringSupport.resourceTypeIndex.setTestCode(uniformPath);
		}

		return details;
	}

	/**
	 * Persists all collected content in the respective indices.
	 */
	private void persistContent() throws StorageException {
		// Empty lists are skipped so no index is written without values. Recorded path
		// transformations are persisted after the content that uses them.
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setValues(binaryElementValues);
		}

		if (!reportContentValues.isEmpty()) {
			reportContentIndex.setValues(reportContentValues);
			storePartitionOrigins();
		}
		if (!tokenElementValues.isEmpty()) {
			basicTokenElementIndex.setValues(tokenElementValues);
		}
		if (!pathsOutsideCodeScopes.isEmpty()) {
			basicTokenElementIndex.removeValues(pathsOutsideCodeScopes);
			binaryElementIndex.removeValues(pathsOutsideCodeScopes);
		}
		pathTransformationSupport.persistRecordedPathTransformations();
	}

	/** Stores this connector as the origin of each partition of the collected reports. */
	private void storePartitionOrigins() throws StorageException {
		Set<ReportPartitionOrigin> origins = new HashSet<>();
		for (ReportContent reportContent : reportContentValues.getSecondList()) {
			origins.add(new ReportPartitionOrigin(reportContent.getPartitionOrElse(
					AnalysisReportIntegrator.DEFAULT_PARTITION), getConnectionIdentifier(), connectorType,
					determineReportDeletionBehavior()));
		}
		reportPartitionOriginIndex.storePartitionOrigins(origins);
	}

	/** Removes deleted elements from the content indices. */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<String> deletedPaths = new ArrayList<>();
		for (RepositoryChangeEntry change : entries) {
			// Only deletions of paths that the connection includes are removed, because excluded
			// paths were never stored. Uniform paths are used, since that is how the indices are
			// keyed.
			if (change.getChangeType() == ERepositoryChangeType.DELETE
					&& this.repositoryConnection.isIncluded(change.getRepositoryPath().toString())) {
				deletedPaths.add(pathTransformationSupport.getUniformPath(change));
			}
		}

		if (!deletedPaths.isEmpty()) {
			// The path is removed from all three content indices, since the type it was stored
			// under is not known here.
			basicTokenElementIndex.removeValues(deletedPaths);
			binaryElementIndex.removeValues(deletedPaths);
			reportContentIndex.removeValues(deletedPaths);
			pathTransformationSupport.removeStoredPathTransformations(deletedPaths);
		}
	}

	/** Updates the {@link RepositoryLogFileIndex}. */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = pathTransformationSupport.getUniformPath(entry);
			// Report files are left out of the file log and change index, matching their exclusion
			// from the counts in the global log.
			if (this.mappingSupport.isReportPath(entry)) {
				continue;
			}

			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry.getCommit(), uniformPath, deleted));
		}

		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/** Updates the {@link ProjectRepositoryChangeIndex}. */
	private void updateProjectRepositoryChangeIndex(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<RepositoryChangeEntry> newEntries = new ArrayList<>();

		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = pathTransformationSupport.getUniformPath(entry);

			if (this.mappingSupport.isReportPath(entry)) {
				continue;
			}

			String originPath = pathTransformationSupport.getUniformOriginPath(entry);
			newEntries.add(new RepositoryChangeEntry(UniformPath.parse(uniformPath),
					originPath == null ? null : UniformPath.parse(originPath), entry));
		}

		projectChangeIndex.addChangedFiles(newEntries);

		// The commit tree is loaded after the changed files are added, so the merge sees the tree
		// as it currently stands.
		CommitTree commitTree = commitTreeIndex.loadTree();
		projectChangeIndex.mergeCommitTree(commitTree, projectMetaIndex.getDefaultBranchName(),
				getConnectionIdentifier());
	}

}
