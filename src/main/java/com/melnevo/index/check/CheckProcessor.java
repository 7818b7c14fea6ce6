package com.melnevo.index.check;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Runs checks on all {@link TokenElementInfo}s and stores the findings in a project-specific index.
 * <p>
 * Findings and metrics determined for code scopes from specific languages are not necessarily cleared for the affected
 * project when one of the checks is not applicable to a file's language. For example, if a project contains Java and
 * HTML, with prior findings for a file foo.html, then all HTML-specific checks might be turned off, so foo.html is
 * never considered as an "element to analyze" and its (old) findings dont get removed!
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class CheckProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	/** Read by the {@link CheckPhaseInverter} of later runs; its changes trigger nothing. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	@DeltaSource(TokenElementMetadataIndex.class)
	protected KeyDelta metadataDelta;

	/** Findings partition in the findings index that contains all findings of this step. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	public static final String OPTIONS_PARAMETER = "options.value";

	/** Identifiers of the enabled checks. */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> enabledChecks = CodeScopeAware.empty();

	/** Options property file (base64 encoded) for all checks. Can be empty. */
	@StepParameter(OPTIONS_PARAMETER)
	private CodeScopeAware<String> options;

	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDeltaFromCheckPhases;

	// Check instances and contexts are kept per thread, so batches running in parallel never share
	// a context.
	private final ThreadLocal<CodeScopeAware<ChecksAndContext>> checksAndContextPerThread = new ThreadLocal<>();
	// Concurrent because worker threads register their contexts while batches run.
	private final Collection<CheckContext> createdContexts = new ConcurrentLinkedQueue<>();

	public void execute() throws StorageException, ExecutionException {
		// Parameters are merged across all code scopes, so a file may be reprocessed because of a
		// check enabled only in another scope.
		EnumSet<ECheckParameter> parameters = collectParametersOfEnabledChecks();
		Set<String> pathsToProcess = determineTokenElementsToAnalyze(parameters);
		try {
			// Contexts are closed even if a batch fails, because each worker thread creates its
			// own.
			executeInParallelBatches(pathsToProcess.stream().toList(), this::processBatch);
		} finally {
			closeCheckContexts();
		}

		List<String> filesDeletedFromContentIndex = determineDeletedElements();
		// Runs after the batches so findings of deleted files are dropped regardless of which
		// elements were analyzed.
		findingsIndex.removeFindingsForPartitionsAndPaths(CHECK_FINDING_PARTITION, filesDeletedFromContentIndex);
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());
	}

	@Override
	protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> parameters)
			throws StorageException {
		Set<String> tokenElementsToAnalyze = super.determineTokenElementsToAnalyze(parameters);

		// Files invalidated by results of other check phases must be re-analyzed even if their
		// content did not change.
		tokenElementsToAnalyze.addAll(additionalInvalidationDeltaFromCheckPhases.getAddedOrChangedKeysAsStrings());

		// "metadata changed" set -> include added or changed files
		List<String> filesWhoseMetadataChanged = tokenElementMetadataIndex
				.unabbreviateKeys(metadataDelta.getAddedOrChangedKeys());
		tokenElementsToAnalyze.addAll(filesWhoseMetadataChanged);

		// "metadata changed" set -> files whose metadata was deleted but whose content still exists
		List<String> filesWhoseMetadataWasDeleted = tokenElementMetadataIndex
				.unabbreviateKeys(metadataDelta.getDeletedKeys());
		// Files whose content was deleted are removed below with their findings, so they must not
		// be analyzed again.
		filesWhoseMetadataWasDeleted.removeAll(contentDelta.getDeletedKeysAsStrings());
		tokenElementsToAnalyze.addAll(filesWhoseMetadataWasDeleted);

		return tokenElementsToAnalyze;
	}

	/**
	 * Determines the {@link ECheckParameter}s of all {@link CheckInstance}s that will be executed. This set is
	 * used in {@link #determineTokenElementsToAnalyze(EnumSet)} to evaluate which files to process. The {@link ECheckParameter}s
	 * at this point represent the requirements of the complete analyzed project (i.e. the "difference" between the
	 * last and the current execution of this step shall reflect the impact of the project-wide set of parameters).
	 * Therefore we aggregate all {@link ECheckParameter}s, even from different scopes, resulting in a potential overhead.
	 */
	private @NonNull EnumSet<ECheckParameter> collectParametersOfEnabledChecks() {
		EnumSet<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			for (String checkName : enabledChecks.getValue(codeScopeName)) {
				parameters.addAll(CheckRegistry.getInstance()
						.getCheckInfo(checkName)
						.getParameters());
			}
		}
		return parameters;
	}

	private void processBatch(List<String> processedPaths) throws StorageException {
		Optional<CodeScopeAware<ChecksAndContext>> checksAndContext = ensureChecksAndContextInitialized();
		// The optional is never empty with the code shown, so this guard does not skip batches in
		// practice.
		if (checksAndContext.isEmpty()) {
			return;
		}

		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);
		List<List<IFileMetadata>> metadata = tokenElementMetadataIndex
				.getMetadataForFiles(elements.stream().map(TokenElementInfo::getUniformPath).toList());
		Map<String, CodeScopeName> uniformPathToCodeScopeMapping = new HashMap<>();
		// Metadata is looked up by index i, so this relies on elements and metadata lining up.
		// Metadata is fetched for the paths of the returned elements, since getTokenElementInfos drops missing files.
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo tokenElementInfo = elements.get(i);
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
			// Filled before the skip below, so filtered files still get a scope when their
			// findings are rewritten.
			uniformPathToCodeScopeMapping.put(tokenElementInfo.getUniformPath(), codeScopeName);

			if (tokenElementInfo.isFilteredCompletely() || !elementIsHandledByCheckFramework(tokenElementInfo)) {
				continue;
			}
			analyzeElement(tokenElementInfo, metadata.get(i), checksAndContext.get().getValue(codeScopeName));
		}

		ListMap<String, IndexFinding> pathToFindingsMapping = new ListMap<>();
		// Findings of every scope's context are merged; each context holds only findings of files
		// analyzed in this batch.
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			// For every context / code scope: Extract the findings from the context
			ListMap<String, IndexFinding> uniformPathToFindings = checksAndContext.get().getValue(codeScopeName).context
					.getUniformPathToFindings();
			pathToFindingsMapping.addAll(uniformPathToFindings);
		}
		// Every processed path is written, including those without findings, so stale findings are
		// replaced by an empty list.
		updateFindingsInIndex(processedPaths, pathToFindingsMapping, uniformPathToCodeScopeMapping);
	}

	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getTokenElements(processedPaths);

		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files: {}", StringUtils.concat(unknownPaths, ", "));
			// Missing files are logged and dropped instead of failing the whole batch.
			elements = CollectionUtils.returnListWithoutGivenIndices(elements, new HashSet<>(nullIndices));
		}
		return elements;
	}

	private Optional<CodeScopeAware<ChecksAndContext>> ensureChecksAndContextInitialized() {
		CodeScopeAware<ChecksAndContext> scopedChecksAndContext = checksAndContextPerThread.get();
		if (scopedChecksAndContext != null) {
			return Optional.of(scopedChecksAndContext);
		}

		getProfilingMonitor().startProfiling("Initialization");
		try {

			scopedChecksAndContext = CodeScopeAware.empty();
			// Each code scope gets its own option store, context and check instances, because
			// options and enabled checks differ per scope.
			for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
				CheckRegistry checkRegistry = CheckRegistry.getInstance();
				CheckOptionStore optionStore = CheckOptionStore
						.deserializeFromBase64String(options.getValue(codeScopeName));

				CheckContext context = new CheckContext(resultIndex, invertedResultIndex);
				// Recorded so execute can close it after all batches, since the thread-local is
				// never cleared.
				createdContexts.add(context);
				List<CheckInstance> checks = enabledChecks.getValue(codeScopeName).stream().map(
						checkId -> instantiateAndInitializeCheck(checkRegistry, optionStore, context, checkId)).filter(
						Objects::nonNull).toList();

				scopedChecksAndContext.setValue(codeScopeName, new ChecksAndContext(checks, context));
			}
			checksAndContextPerThread.set(scopedChecksAndContext);

			return Optional.of(scopedChecksAndContext);
		} finally {
			getProfilingMonitor().stopProfiling("Initialization");
		}
	}

	private void closeCheckContexts() {
		for (CheckContext context : createdContexts) {
			context.close();
		}
		createdContexts.clear();
	}

	private static CheckInstance instantiateAndInitializeCheck(CheckRegistry checkRegistry,
			CheckOptionStore optionStore, CheckContext context, String checkIdentifier) {
		try {
			CheckInstance checkInstance = checkRegistry.instantiateCheck(checkIdentifier);
			optionStore.applyCheckOptions(checkInstance);
			checkInstance.initializeAndSetContext(context);
			return checkInstance;
		} catch (CheckException e) {
			LOGGER.error("Could not initialize check '{}': {}", checkIdentifier, e.getMessage(), e);
			// A check that fails to initialize is left out by the filter below, so the remaining
			// checks still run.
			return null;
		}
	}

	/**
	 * Updates findings in findings index. If findings exist already, they are overwritten.
	 * <p>
	 * Necessity to add findings for all elements, not just elements with findings. Necessary because findings that now no
	 * longer exist must be removed, too. Therefore we must iterate through all elements and override the findings in the
	 * index or put an empty list!
	 *
	 * @param processedPaths
	 *            uniform paths which are processed in this execution. The provided list is a subset of all modified paths
	 *            of the changed content index.
	 */
	private void updateFindingsInIndex(List<String> processedPaths, ListMap<String, IndexFinding> pathToFindingsMapping,
			Map<String, CodeScopeName> uniformPathToCodeScopeMapping) throws StorageException {

		// FindingsIndex.setFindings needs the exact type parameter to be non-abstract -> use of ArrayList.
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();

		for (String path : processedPaths) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			// A missing entry means the file had no findings; an empty list still overwrites older
			// findings.
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			codeScopeToFindingsSchemaMapping.setValue(codeScopeName, schemaIndex.getFindingsSchema(codeScopeName));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, codeScopeToFindingsSchemaMapping,
				uniformPathToCodeScopeMapping);
	}

	/**
	 * Executes all checks of the given {@link ChecksAndContext} that apply to the given element and persists the phase
	 * query information of the context. The context is cleared afterwards.
	 */
	private void analyzeElement(TokenElementInfo element, List<IFileMetadata> metadata,
			ChecksAndContext checksAndContext) throws StorageException {
		CheckContext context = checksAndContext.context();
		try {
			context.reset(element);
			context.setFileMetadata(metadata);

			for (CheckInstance check : checksAndContext.checks()) {
				if (!shouldRunCheckOnElement(element, context, check)) {
					continue;
				}
				getProfilingMonitor().startProfiling(check.getCheckInfo().getCheckClassName());
				runCheckOnElement(element, check, context);
				getProfilingMonitor().stopProfiling(check.getCheckInfo().getCheckClassName());
			}
			// Dependencies on other phase results are stored per element before the context is
			// cleared for the next file.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		} finally {
			// Cleared in finally so a failure on one element does not leak state into the next
			// element in this thread's context.
			context.clear();
		}
	}

	private static boolean shouldRunCheckOnElement(TokenElementInfo element, CheckContext context,
			CheckInstance check) {
		if (check.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
			// A check that targets all kinds of code runs without asking whether the file is test
			// code.
			if (check.getCheckInfo().getTargets().size() == ECheckTarget.values().length) {
				return true;
			}
			if (context.isTestCode()) {
				return check.getCheckInfo().getTargets().contains(ECheckTarget.TEST_CODE);
			} else {
				return check.getCheckInfo().getTargets().contains(ECheckTarget.PRODUCTION_CODE);
			}
		}
		return false;
	}

	private void runCheckOnElement(TokenElementInfo element, CheckInstance check, CheckContext context) {
		try {
			LOGGER.debug("Preparing context for '{}' (commit: {})", element, getSchedulingCommit());
			prepareContext(context, check);
			if (!checkContextIsPrepared(check, context, element)) {
				return;
			}
			LOGGER.debug("Executing check '{}' on '{}' (commit: {})", check.getCheckInfo().getId(), element,
					getSchedulingCommit());
			check.execute();
		} catch (CheckException e) {
			// Failures are logged and swallowed so one faulty check cannot stop the others or the batch.
			LOGGER.error("Error executing custom check '{}' on '{}'. Skipping check.", check.getCheckInfo().getId(),
					element, e);
		} catch (Throwable e) {
			LOGGER.error("Critical error executing custom check '{}' on '{}'. Skipping check.",
					check.getCheckInfo().getId(),
					element, e);
		}
	}

	private static boolean checkContextIsPrepared(CheckInstance check, CheckContext context,
			TokenElementInfo element) {
		// Checks that need Clang are only run once the context has the Clang data they need.
		return isClangReadyForChecks(check.getCheckInfo().getParameters(), context,
				check.getCheckImplementation().getClass(), element);
	}

	/**
	 * Prepares the context for the given {@link CheckInstance} on the context's currently set {@link TokenElementInfo}.
	 *
	 * @throws SolmeRioException if the context preparation fails.
	 */
	private void prepareContext(CheckContext context, CheckInstance executedCheck) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		context.setCheckInfo(checkInfo);
		prepareContext(context, parameters);
	}

	private record ChecksAndContext(Collection<CheckInstance> checks, CheckContext context) {
	}
}
