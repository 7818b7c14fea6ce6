package eu.galriro.check.framework.core;

import static eu.galriro.check.framework.core.phase.ECodeViewOption.FILTERED;
import static eu.galriro.check.framework.core.phase.ECodeViewOption.FILTERED_PREPROCESSED;
import static eu.galriro.check.framework.core.phase.ECodeViewOption.UNFILTERED;
import static eu.galriro.check.framework.core.phase.ECodeViewOption.UNFILTERED_PREPROCESSED;
import static eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption.FILTERED_CONTENT;
import static eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT;
import static eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity.wrapWithRoot;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangAst;
import eu.galriro.check.util.clang.ClangAstUtils;
import eu.galriro.check.util.clang.ClangWrapperCrashException;
import eu.galriro.check.util.clang.ClangWrapperLoadException;
import eu.galriro.check.util.clang.ClangWrapperLoader;
import eu.galriro.check.util.clang.ClangWrapperProcess;
import eu.galriro.check.util.clang.ClangWrapperProtocolException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Context of the currently processed element.
 * <p>
 * This class is used to cache certain analysis results (e.g. tokens,
 * AST,...), so they can be reused in several places. Data is computed lazily,
 * i.e. only data requested for the current file is cached.
 */
public class TokenElementContextBase implements ITokenElementContext, AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * After this many parses with the same clang-wrapper process, the process is
	 * restarted.
	 */
	private static final int MAX_CLANG_PARSES_BEFORE_RECYCLE = 1000;

	/**
	 * Caches tokens per code view.
	 */
	private final Map<ECodeViewOption, UnmodifiableList<IToken>> tokenCache = new HashMap<>();

	/**
	 * Caches the shallow entity root per code view.
	 */
	private final Map<ECodeViewOption, DocumentRootShallowEntity> rootEntityCache = new HashMap<>();

	/**
	 * Caches type resolutions per code view.
	 */
	private final Map<ECodeViewOption, ITypeResolution> typeResolutionCache = new HashMap<>();

	/** Unique (-mappable) name of the current resource */
	private String uniformPath;

	/** Language of the current resource */
	private ELanguage language;

	/** The preprocessor expansions of the current file */
	private List<PreprocessorTokenReplacement> preprocessorExpansions;

	private final SimulinkElementContext simulinkContext = new SimulinkElementContext();

	/** File metadata of the current resource */
	private List<IFileMetadata> fileMetadata;

	/** Work-item accessor in case the current resource is a zipped alm attachment */
	private FunctionWithException<UniformPath, MelnevoIssue, CheckException> workItemAccessor;

	/** Caches the textual content per text view. */
	private final Map<ETextViewOption, String> textCache = new HashMap<>();

	/**
	 * Maps offsets between unfiltered and filtered text; built from the filter deletions in reset.
	 */
	protected StringOffsetTransformer offsetTransformer;

	protected LineOffsetConverter unfilteredLineOffsetConverter;

	protected LineOffsetConverter filteredLineOffsetConverter;
	/**
	 * Clang AST of the current file; null until ensureClangAstInitialized succeeds.
	 */
	private ClangAst clangAst;

	/**
	 * The current {@link ClangWrapperProcess}. Started lazily for the first file
	 * that needs a clang AST and then kept alive until it crashes, is recycled or
	 * the context is closed.
	 */
	private ClangWrapperProcess clangWrapperProcess;

	/**
	 * Number of parses since the current {@link #clangWrapperProcess} was spawned.
	 * Used to recycle the process after {@link #MAX_CLANG_PARSES_BEFORE_RECYCLE}
	 * parses, see {@link #parseFileWithClangWrapper(String)}.
	 */
	private int clangParsesSinceSpawn;

	/**
	 * Whether we already failed to bring up the clang-wrapper process for this
	 * analysis run. In that case it is not retried within this run.
	 */
	private boolean clangWrapperUnavailableForRun;

	/** Whether this context was closed already and should not spawn new resources. */
	private volatile boolean closed;

	public void reset(
			String uniformPath,
			ELanguage language,
			UnmodifiableList<Deletion> filterDeletions,
			String unfilteredText,
			List<IToken> filteredPreprocessedTokens,
			UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens
	) {
		CCSMAssert.isNotNull(uniformPath);
		CCSMAssert.isNotNull(language);
		CCSMAssert.isNotNull(filterDeletions);
		CCSMAssert.isNotNull(unfilteredText);

		// Remove all previously cached data.
		clear();

		this.uniformPath = uniformPath;
		this.language = language;
		this.offsetTransformer = new StringOffsetTransformer(filterDeletions);
		this.textCache.put(ETextViewOption.UNFILTERED_CONTENT, unfilteredText);
		// The transformer must exist before the filtered text is built. The filtered line
		// converter below reads that text back from the cache.
		this.textCache.put(ETextViewOption.FILTERED_CONTENT, this.offsetTransformer.filterString(unfilteredText));
		this.unfilteredLineOffsetConverter = new LineOffsetConverter(unfilteredText);
		this.filteredLineOffsetConverter = new LineOffsetConverter(this.textCache.get(ETextViewOption.FILTERED_CONTENT));
		// FILTERED_PREPROCESSED tokens can only come in through here; computeTokens cannot derive
		// them.
		this.tokenCache.put(FILTERED_PREPROCESSED, UnmodifiableList.of(filteredPreprocessedTokens));
		// Without these entities no FILTERED_PREPROCESSED AST is cached. getRootEntity then fails
		// its assertion for both FILTERED_PREPROCESSED and FILTERED, since FILTERED is derived
		// from it.
		if (entitiesWithPreprocessorTokens != null) {
			this.rootEntityCache.put(FILTERED_PREPROCESSED, wrapWithRoot(this.uniformPath, entitiesWithPreprocessorTokens));
		}
	}

	public void setSimulinkModel(SimulinkModel simulinkModel) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink model in non-simulink files");
		// Set once per file; clear resets the slot for the next file.
		CCSMAssert.isTrue(this.simulinkContext.simulinkModel == null, "Can't set simulink model twice");
		CCSMAssert.isNotNull(simulinkModel, "Can't store null as simulink model in the context.");

		this.simulinkContext.simulinkModel = simulinkModel;
	}

	public void setSimulinkDataDictionary(SimulinkDataDictionary simulinkDataDictionary) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink data dictionary in non-simulink files");
		CCSMAssert.isTrue(this.simulinkContext.simulinkDataDictionary == null, "Can't set simulink data dictionary twice");
		CCSMAssert.isNotNull(simulinkDataDictionary, "Can't store null as simulink data dictionary in the context.");

		this.simulinkContext.simulinkDataDictionary = simulinkDataDictionary;
	}

	public void setSimulinkOutputDataTypes(SimulinkResolvedDataTypes resolvedDataTypes) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink output data types in non-simulink files");
		// Null is accepted here, unlike for the model, and then leaves the slot open for a later
		// set.
		CCSMAssert.isTrue(this.simulinkContext.simulinkDataTypes == null, "Can't set simulink output data types twice");

		this.simulinkContext.simulinkDataTypes = resolvedDataTypes;
	}

	public void setSimulinkDimensions(SimulinkResolvedDimensions dimensions) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink dimensions in non-simulink files");
		CCSMAssert.isTrue(this.simulinkContext.simulinkDimensions == null, "Can't set simulink dimensions twice");

		this.simulinkContext.simulinkDimensions = dimensions;
	}

	public void setSimulinkSignalLabels(SimulinkPropagatedSignalLabels signalLabels) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink signal labels in non-simulink files");
		CCSMAssert.isTrue(this.simulinkContext.simulinkSignalLabels == null, "Can't set simulink signal labels twice");

		this.simulinkContext.simulinkSignalLabels = signalLabels;
	}

	public void setReferencedSimulinkDataDictionaries(List<SimulinkDataDictionary> dictionaries) {
		CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set referenced simulink data dictionary in non-simulink files");
		// The check relies on emptiness, so setting an empty list does not block a later call.
		CCSMAssert.isTrue(this.simulinkContext.referencedSimulinkDataDictionaries.isEmpty(), "Can't set referenced simulink data dictionaries twice");

		this.simulinkContext.referencedSimulinkDataDictionaries.addAll(dictionaries);
	}

	public void setFileMetadata(List<IFileMetadata> fileMetadata) {
		this.fileMetadata = fileMetadata;
	}

	public void setWorkItemAccessor(FunctionWithException<UniformPath, MelnevoIssue, CheckException> workItemAccessor) {
		CCSMAssert.isTrue(WiaUtils.isWiaEnabledLanguage(this.language), "Can't set work item accessor in non-work-item analysis");
		// Set once per file; clear resets it.
		CCSMAssert.isTrue(this.workItemAccessor == null, "Can't set work item accessor twice");
		CCSMAssert.isNotNull(workItemAccessor, () -> String.format("Expected \"%s\" to be not null", "workItemAccessor"));

		this.workItemAccessor = workItemAccessor;
	}

	public boolean hasWorkItemAccessor() {
		return this.workItemAccessor != null;
	}

	@Override
	public void close() {
		// The flag is set before the caches and the process are released, so a later
		// ensureClangAstInitialized returns without spawning a new process.
		this.closed = true;
		this.clear();
		this.closeClangWrapperProcess();
	}

	/**
	 * Clears only per-file data. The clang process, its parse count and
	 * clangWrapperUnavailableForRun are kept, so one process and one failure decision span all
	 * files of a run. The Simulink fields and the work-item accessor must be nulled here, because
	 * their setters refuse to overwrite a value.
	 */
	public void clear() {
		this.textCache.clear();
		this.tokenCache.clear();
		this.rootEntityCache.clear();
		this.typeResolutionCache.clear();
		this.simulinkContext.referencedSimulinkDataDictionaries.clear();
		this.simulinkContext.simulinkModel = null;
		this.simulinkContext.simulinkDataDictionary = null;
		this.simulinkContext.simulinkDataTypes = null;
		this.simulinkContext.simulinkDimensions = null;
		this.simulinkContext.simulinkSignalLabels = null;
		this.clangAst = null;
		this.workItemAccessor = null;
	}

	/**
	 * Returns the programming language of the current file.
	 */
	@Override
	public ELanguage getLanguage() {
		return this.language;
	}

	/**
	 * Returns the uniform path of the current file.
	 */
	@Override
	public String getUniformPath() {
		return this.uniformPath;
	}

	/**
	 * Returns the ID of the initializing check.
	 */
	public String getCheckId() {
		// Used only to name the check in the missing-AST assertion message.
		return "phase";
	}

	/**
	 * Returns the context specific for Simulink.
	 */
	@Override
	public SimulinkElementContext getSimulinkContext() {
		return this.simulinkContext;
	}

	/**
	 * Returns the token sequence according to the given view selection.
	 * <p>
	 * This is cached globally, so if computed once stays in memory as long as the context is in use.
	 */
	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption view) {
		// computeTokens stores its result in tokenCache, so each view is scanned at most once per
		// file.
		UnmodifiableList<IToken> tokens = this.tokenCache.get(view);
		if (tokens == null) {
			tokens = this.computeTokens(view);
		}
		CCSMAssert.isNotNull(tokens, "Could not compute " + view + " tokens for file " + this.uniformPath);
		return tokens;
	}

	private UnmodifiableList<IToken> computeTokens(ECodeViewOption view) {
		switch (view) {

			case UNFILTERED:
				this.tokenCache.put(UNFILTERED, UnmodifiableList.of(
								ScannerUtils.getTokens(this.getTextContent(UNFILTERED_CONTENT), this.language, this.getUniformPath()))
				);
				return this.tokenCache.get(UNFILTERED);

			case FILTERED:
				if (PreprocessorUtils.hasPreprocessor(this.language)) {
					// For preprocessor languages the filtered text is rescanned, which yields
					// tokens without macro expansion.
					this.tokenCache.put(
							FILTERED,
							UnmodifiableList.of(
									ScannerUtils.getTokens(this.getTextContent(FILTERED_CONTENT), this.language, this.uniformPath)
							)
					);
				} else {
					// Without a preprocessor there is nothing to expand, so FILTERED and
					// FILTERED_PREPROCESSED share the same list.
					this.tokenCache.put(FILTERED, this.tokenCache.get(FILTERED_PREPROCESSED));
				}
				return this.tokenCache.get(FILTERED);

			case FILTERED_PREPROCESSED:
				// Filtered/Preprocessed tokens must be set on class initialization
				CCSMAssert.fail("Filtered/Preprocessed tokens must be set on class initialization");
				return null;

			case UNFILTERED_PREPROCESSED:
				// Built from the UNFILTERED tokens, which are scanned and cached first if needed.
				this.tokenCache.put(
						UNFILTERED_PREPROCESSED,
						UnmodifiableList.of(calculateLocalPreprocessedTokens(getTokens(UNFILTERED)))
				);
				return this.tokenCache.get(UNFILTERED_PREPROCESSED);

			default:
				throw new AssertionError("Missing case for " + view);
		}
	}

	/**
	 * Preprocesses the tokens with the local preprocessor of the language (see
	 * {@link PreprocessorFactory#createLocalPreprocessor(ELanguage)}), i.e. only with what the file itself defines.
	 * Without a local preprocessor, the tokens are returned unchanged.
	 */
	private List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		return PreprocessorFactory.createLocalPreprocessor(this.language)
				.map(preprocessor -> preprocessor.preprocess(this.uniformPath, tokens)).orElse(tokens);
	}

	/**
	 * Returns the textual file content according to the given view selection.
	 */
	@Override
	public String getTextContent(ETextViewOption view) {
		String text = this.textCache.get(view);
		CCSMAssert.isNotNull(text, "Could not get " + view + " text for file " + this.uniformPath);

		return text;
	}

	/**
	 * Returns the abstract syntax tree (AST) of the current file according to the given view selection.
	 * <p>
	 * This is cached globally, so if computed once stays in memory as long as the context is in use.
	 */
	@Override
	public DocumentRootShallowEntity getRootEntity(ECodeViewOption view) {
		DocumentRootShallowEntity rootEntity = this.rootEntityCache.get(view);
		if (rootEntity != null) {
			return rootEntity;
		}

		// Only these three views are built here. UNFILTERED has no AST and ends in the
		// AssertionError.
		switch (view) {
			case FILTERED:
				this.initializeFilteredRootEntityWithoutPreprocessorTokens();
				break;
			case FILTERED_PREPROCESSED:
				// Filtered/Preprocessed AST must be set on class initialization, not supporting AST acquisition.
				break;
			case UNFILTERED_PREPROCESSED:
				this.initializeUnfilteredPreprocessedRootEntity();
				break;
			default:
				throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}

		rootEntity = this.rootEntityCache.get(view);
		CCSMAssert.isNotNull(rootEntity, "Could not load AST " + view + " for file " + this.uniformPath
				+ ". Check that  ECheckParameter.ABSTRACT_SYNTAX_TREE  has been set as parameter for the check " + this.getCheckId());

		return rootEntity;
	}

	/**
	 * Initializes a shallow entity tree for the filtered preprocessed content with preprocessor tokens removed.
	 * A new set of entities is created, so the results of this method can be modified later on.
	 */
	private void initializeFilteredRootEntityWithoutPreprocessorTokens() {
		UnmodifiableList<ShallowEntity> filteredPreprocessedEntities = this.getRootEntity(FILTERED_PREPROCESSED)
				.getChildren();
		List<ShallowEntity> filteredEntitiesWithoutPreprocessorTokens;
		if (PreprocessorUtils.hasPreprocessor(this.language)) {
			filteredEntitiesWithoutPreprocessorTokens = ShallowEntityUtils.filterCPreprocessorTokens(
					filteredPreprocessedEntities);
		} else {
			// The entities are cloned even when nothing is filtered, so changes to the FILTERED
			// tree leave the FILTERED_PREPROCESSED tree untouched.
			filteredEntitiesWithoutPreprocessorTokens = ShallowEntityUtils.cloneShallowEntities(
					filteredPreprocessedEntities);
		}
		this.rootEntityCache.put(FILTERED, wrapWithRoot(this.uniformPath, filteredEntitiesWithoutPreprocessorTokens));
	}

	private void initializeUnfilteredPreprocessedRootEntity() {
		List<IToken> unfilteredPreprocessedTokens = this.getTokens(UNFILTERED_PREPROCESSED);
		// For unsupported languages nothing is cached, and the assertion in getRootEntity fails.
		if (ShallowParserFactory.supportsLanguage(this.language)) {
			try {
				this.rootEntityCache.put(
						UNFILTERED_PREPROCESSED,
						wrapWithRoot(
								this.uniformPath,
								ShallowParserFactory.createParser(this.language).parseTopLevel(unfilteredPreprocessedTokens)
						)
				);
			} catch (ShallowParserException e) {
				// Can not happen as we checked for the language before!
				throw new AssertionError("Can not happen as we checked for the language before!", e);
			}
		}
	}

	/**
	 * Returns the top level abstract syntax tree (AST) of the current file according to the given view selection.
	 * <p>
	 * Top-level entities are the direct children of the document root shallow entity. Use the return result of {@link #getRootEntity(ECodeViewOption)} when the entire AST is needed.
	 */
	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
		DocumentRootShallowEntity rootEntity = getRootEntity(view);
		CCSMAssert.isNotNull(rootEntity);

		return rootEntity.getChildren();
	}

	/**
	 * Returns the typed structure resulting from a type resolution according to the given view selection.
	 * <p>
	 * This is cached globally, so if computed once stays in memory as long as the context is in use.
	 */
	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) {
		// The language is checked on every call, including cache hits.
		CCSMAssert.isTrue(TypeTrackerFactory.supportsLanguage(this.language),
				"Can't generate type resolution for language " + this.language + " in file " + this.uniformPath);

		// Resolutions are cached per view and reused until the next reset.
		ITypeResolution typeResolution = this.typeResolutionCache.get(view);
		if (typeResolution == null) {
			ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(this.language);
			typeResolution = tracker.createTypeResolution(this.getAbstractSyntaxTree(view));
			this.typeResolutionCache.put(view, typeResolution);
		}
		return typeResolution;
	}

	/**
	 * Ensures that a clang AST is created for the current file/context.
	 * <p>
	 * This can be slow or error-prone, and should be just used when the check actually needs it.
	 */
	public void ensureClangAstInitialized() throws SolmeRioException {
		if (this.clangAst != null) {
			return;
		}
		// Unsupported languages are a caller error and fail the assertion instead of returning.
		if (!ClangAstUtils.CLANG_ENABLED_LANGUAGES.contains(this.language)) {
			CCSMAssert.fail("Clang parser is not supported for language " + this.language + " of " + this.uniformPath);
		}
		String filteredText = this.getTextContent(FILTERED_CONTENT);
		// Empty files get an empty AST without touching the process, even when the wrapper is
		// unavailable or the context is closed.
		if (filteredText.isEmpty()) {
			// no need for starting the clang wrapper for an empty file
			this.clangAst = ClangAst.empty();
			return;
		}

		// On each of these early returns, and after either catch below, clangAst stays null.
		// getClangAst then fails its assertion, so clangAstIsInitialized is what tells these cases
		// apart. Only the empty-file shortcut above runs regardless of these flags.
		if (this.clangWrapperUnavailableForRun) {
			// a previous file already failed to bring up the wrapper
			return;
		}
		if (this.closed) {
			// the context is already closed; do not (re)spawn a process that might outlive it
			return;
		}

		try {
			this.clangAst = this.parseFileWithClangWrapper(filteredText);
		} catch (ClangWrapperCrashException e) {
			// the next file gets a fresh process
			LOGGER.error("The clang-wrapper tool crashed while parsing {}; skipping clang checks for it.",
					this.uniformPath, e);
			this.closeClangWrapperProcess();
		} catch (ClangWrapperLoadException e) {
			// a defunct tool does not get healthier within this run, so do not retry
			LOGGER.error("Could not load or execute the clang-wrapper tool; skipping clang checks for the rest of "
					+ "this analysis run. First affected file: {}.", this.uniformPath, e);
			this.clangWrapperUnavailableForRun = true;
			this.closeClangWrapperProcess();
		}
	}

	/**
	 * Sends the file to the {@link ClangWrapperProcess}, spawning one if needed. The process is recycled after
	 * {@link #MAX_CLANG_PARSES_BEFORE_RECYCLE} parses.
	 *
	 * @throws ClangWrapperLoadException if the wrapper process could not be started at all
	 * @throws ClangWrapperCrashException if the wrapper process crashed (or timed out) for this file
	 */
	private ClangAst parseFileWithClangWrapper(String filteredText) {
		// Each process serves at most MAX_CLANG_PARSES_BEFORE_RECYCLE parses. The counter is
		// checked before the increment: after 1000 parses it reads 1000, so the 1001st call closes
		// the process, spawns a new one and leaves the counter at 1.
		if (this.clangParsesSinceSpawn >= MAX_CLANG_PARSES_BEFORE_RECYCLE) {
			this.closeClangWrapperProcess();
		}
		if (this.clangWrapperProcess == null) {
			// Both startup failures become ClangWrapperLoadException, which disables clang for the
			// rest of the run.
			try {
				this.clangWrapperProcess = new ClangWrapperProcess(ClangWrapperLoader.getExecutablePath());
			} catch (IOException e) {
				throw new ClangWrapperLoadException("Failed to start the clang wrapper process.", e);
			} catch (ClangWrapperProtocolException e) {
				throw new ClangWrapperLoadException("The clang wrapper does not speak this client's protocol.", e);
			}
			// The counter is reset only when a process is spawned. A crash also resets it through
			// closeClangWrapperProcess.
			this.clangParsesSinceSpawn = 0;
		}
		this.clangParsesSinceSpawn++;
		// The text is sent as UTF-8 bytes.
		return this.clangWrapperProcess.parse(this.uniformPath, this.language,
				filteredText.getBytes(StandardCharsets.UTF_8));
	}

	/** Whether this context currently holds a running clang-wrapper process. For testing purposes only. */
	@VisibleForTesting
	public boolean hasRunningClangWrapperProcess() {
		return this.clangWrapperProcess != null && this.clangWrapperProcess.isAlive();
	}

	private void closeClangWrapperProcess() {
		if (this.clangWrapperProcess != null) {
			this.clangWrapperProcess.close();
			this.clangWrapperProcess = null;
		}
		// Reset even when no process exists, so a fresh process always starts counting from zero.
		this.clangParsesSinceSpawn = 0;
	}

	/**
	 * Returns the clang AST for the current file.
	 *
	 * @see #ensureClangAstInitialized() in case it's being used for the first time!
	 */
	@Override
	public ClangAst getClangAst() {
		if (this.clangAst == null) {
			CCSMAssert.fail("Clang not initialized for this instance.");
		}
		return this.clangAst;
	}

	/**
	 * Returns whether the clang AST is initialized already.
	 */
	public boolean clangAstIsInitialized() {
		return this.clangAst != null;
	}

	/** Returns the file metadata of the current file. */
	@Override
	public List<IFileMetadata> getAllMetadataForCurrentFile() {
		// A null list is reported as an empty list.
		if (this.fileMetadata != null) {
			return this.fileMetadata;
		}
		return CollectionUtils.emptyList();
	}

	/** Returns the metadata of a specific metadata type. */
	@Override
	public <T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataClass) {
		if (this.fileMetadata == null || this.fileMetadata.isEmpty()) {
			return Optional.empty();
		}
		// With several matching entries, the first in list order wins.
		return this.fileMetadata.stream()
				.filter(metadataClass::isInstance)
				.map(metadataClass::cast)
				.findFirst();
	}

	@Override
	public Optional<MelnevoIssue> getWorkItemForUniformPath(UniformPath uniformPath) throws CheckException {
		if (this.workItemAccessor == null) {
			return Optional.empty();
		}
		// A null from the accessor is returned as an empty Optional.
		return Optional.ofNullable(this.workItemAccessor.apply(uniformPath));
	}

	/**
	 * Sets the preprocessor expansions of the current file.
	 *
	 * @param expansions The preprocessor expansions of the current file.
	 */
	public void setPreprocessorExpansions(List<PreprocessorTokenReplacement> expansions) {
		this.preprocessorExpansions = expansions;
	}

	/**
	 * Gets the preprocessor expansions.
	 *
	 * @return The expansions of this {@link ITokenElementContext}.
	 */
	@Override
	public List<PreprocessorTokenReplacement> getPreprocessorExpansions() {
		return this.preprocessorExpansions;
	}
}
