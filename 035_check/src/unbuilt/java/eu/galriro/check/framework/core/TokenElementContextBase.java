package eu.galriro.check.framework.core;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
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
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;
import eu.galriro.check.util.clang.ClangUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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

/**
 * Implementation of {@link ITokenElementContext}. The class provides many getter
 * methods whose results are cached.
 * <p>
 * The methods in this class fail with an {@link AssertionError} if dependent
 * data structures are not available. This state should never be reached when
 * running within token element analysis, as the {@link CheckCoordinator}
 * takes care of running all required analysis steps before executing a check.
 * <p>
 * However certain tests actually run a check only method (e.g.
 * {@link ILexicalCheck#checkFile(ITokenElementContext)}) without running any
 * coordinator. In these situations the content must be manually setup, using
 * the methods visible in this class. The test should then try only fetch data
 * that has been put into the content manually.
 * <p>
 * Clients must ensure to call {@link #dispose()} once the object is no longer
 * needed.
 */
public class TokenElementContextBase implements ITokenElementContext, AutoCloseable {

  /** Cached text content depending on the view. */
  private final Map<ETextViewOption, String> textCache = new HashMap<>();

  /** Cached token stream depending on the view. */
  private final Map<ECodeViewOption, List<IToken>> tokenCache = new HashMap<>();

  /** Cached ASTs depending on the view. */
  private final Map<ECodeViewOption, DocumentRootShallowEntity> rootEntityCache = new HashMap<>();

  /** Cached {@link ITypeResolution} depending on the view. */
  private final Map<ECodeViewOption, ITypeResolution> typeResolutionCache = new HashMap<>();

  /** See {@link #getOffsetTransformer()}. */
  protected StringOffsetTransformer offsetTransformer;

  /** See {@link #getUnfilteredLineOffsetConverter()}. */
  protected LineOffsetConverter unfilteredLineOffsetConverter;

  /** See {@link #getFilteredLineOffsetConverter()}. */
  protected LineOffsetConverter filteredLineOffsetConverter;

  /** See {@link #getClangTranslationUnitWrapper()}. */
  private ClangTranslationUnitWrapper clangTranslationUnitWrapper;

  /**
   * All Simulink related elements. All elements are <code>null</code> when the
   * element has not a Simulink language.
   */
  private final SimulinkElementContext simulinkContext = new SimulinkElementContext();

  /** See {@link #getAllMetadataForCurrentFile()}. */
  private List<IFileMetadata> fileMetadata;

  /** See {@link #getWorkItemForUniformPath(UniformPath)}. */
  private FunctionWithException<UniformPath, MelnevoIssue, CheckException> workItemAccessor;

  /** See {@link #getUniformPath()}. */
  private String uniformPath;

  /**
   * See {@link #getLanguage()}.
   */
  private ELanguage language;

  /**
   * See {@link #getPreprocessorExpansions()}.
   */
  private List<PreprocessorTokenReplacement> preprocessorExpansions;

  /**
   * Resets this object to contain new content. Implicitly also calls
   * {@link #dispose()} in order to free caches from previous analysis runs.
   */
  public void reset(String uniformPath, ELanguage language, UnmodifiableList<Deletion> filterDeletions,
      String unfilteredText, List<IToken> filteredPreprocessedTokens,
      UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens) {
    CCSMAssert.isNotNull(uniformPath);
    CCSMAssert.isNotNull(language);
    CCSMAssert.isNotNull(filterDeletions);
    CCSMAssert.isNotNull(unfilteredText);

    // Runs before any field is assigned, so caches, Simulink data, the Clang wrapper and the work
    // item accessor left from the previous file are all discarded first. File metadata and
    // preprocessor expansions are not touched by dispose and carry over unless set again.
    dispose();

    this.uniformPath = uniformPath;
    this.language = language;

    this.offsetTransformer = new StringOffsetTransformer(filterDeletions);

    this.textCache.put(ETextViewOption.UNFILTERED_CONTENT, unfilteredText);
    // The filtered text is derived by applying the deletions to the unfiltered text, so both
    // entries describe the same file and offsets move between them through offsetTransformer.
    this.textCache.put(ETextViewOption.FILTERED_CONTENT, offsetTransformer.filterString(unfilteredText));
    this.unfilteredLineOffsetConverter = new LineOffsetConverter(unfilteredText);
    // Line offsets are kept per view: a line number in filtered text differs from the unfiltered
    // one wherever the deletions removed line breaks.
    this.filteredLineOffsetConverter = new LineOffsetConverter(this.textCache.get(ETextViewOption.FILTERED_CONTENT));

    // FILTERED_PREPROCESSED tokens are only ever supplied here; computeTokens refuses to compute
    // them. A null argument is stored as is, and getTokens then fails its assertion for this view.
    this.tokenCache.put(ECodeViewOption.FILTERED_PREPROCESSED, filteredPreprocessedTokens);

    // Without entities the FILTERED_PREPROCESSED root entity stays absent, and getRootEntity for
    // FILTERED_PREPROCESSED and for FILTERED will then fail its assertion.
    if (entitiesWithPreprocessorTokens != null) {
      // The root is named with the full uniform path, like the roots of the other views.
      rootEntityCache.put(ECodeViewOption.FILTERED_PREPROCESSED, DocumentRootShallowEntity
          .wrapWithRoot(this.uniformPath, entitiesWithPreprocessorTokens));
    }

  }

  /**
   * Sets the Simulink model for the given element context. This is only allowed for Simulink elements.
   *
   * @param simulinkModel The input simulink model from which the data is resolved.
   * @throws {@link AssertionError} In case that the element context is not Simulink, the simulink model is
   *                                <code>null</code> or it has been already set.
   */
  public void setSimulinkModel(SimulinkModel simulinkModel) {
    CCSMAssert.isTrue(this.language == ELanguage.SIMULINK,
        "Can't set simulink model in non-simulink files");
    // The Simulink setters are one-shot per reset; dispose nulls these fields so the next file may
    // set them again.
    CCSMAssert.isTrue(this.simulinkContext.simulinkModel == null, "Can't set simulink model twice");
    CCSMAssert.isNotNull(simulinkModel, "Can't store null as simulink model in the context.");
    this.simulinkContext.simulinkModel = simulinkModel;
  }

  /**
   * Sets the Simulink data dictionary for the given element context. This is only allowed for Simulink elements.
   *
   * @param simulinkDataDictionary The input simulink data dictionary from which the data is resolved.
   * @throws {@link AssertionError} In case that the element context is not Simulink, the simulink data dictionary is
   *                                <code>null</code> or it has been already set.
   */
  public void setSimulinkDataDictionary(SimulinkDataDictionary simulinkDataDictionary) {
    CCSMAssert.isTrue(this.language == ELanguage.SIMULINK,
        "Can't set simulink data dictionary in non-simulink files");
    CCSMAssert.isTrue(this.simulinkContext.simulinkDataDictionary == null,
        "Can't set simulink data dictionary twice");
    CCSMAssert.isNotNull(simulinkDataDictionary, "Can't store null as simulink data dictionary in the context.");
    this.simulinkContext.simulinkDataDictionary = simulinkDataDictionary;
  }

  /**
   * Sets the Simulink data types for the given element context. This is only allowed for Simulink elements.
   *
   * @param resolvedDataTypes The resolved Simulink data types.
   * @throws {@link AssertionError} In case that the element context is not Simulink or the resolved data types
   *                                have been already set.
   */
  public void setSimulinkOutputDataTypes(SimulinkResolvedDataTypes resolvedDataTypes) {
    CCSMAssert.isTrue(this.language == ELanguage.SIMULINK,
        "Can't set simulink output data types in non-simulink files");
    CCSMAssert.isTrue(this.simulinkContext.simulinkDataTypes == null,
        "Can't set simulink output data types twice");
    // Unlike the model and dictionary setters, null is accepted here, which leaves the field open
    // to be set once more.
    this.simulinkContext.simulinkDataTypes = resolvedDataTypes;
  }

  /**
   * Sets the Simulink dimensions for the given element context. This is only allowed for Simulink elements.
   *
   * @param dimensions The resolved dimensions.
   * @throws {@link AssertionError} In case that the element context is not Simulink or the dimensions have been
   *                                already set.
   */
  public void setSimulinkDimensions(SimulinkResolvedDimensions dimensions) {
    CCSMAssert.isTrue(this.language == ELanguage.SIMULINK,
        "Can't set simulink dimensions in non-simulink files");
    CCSMAssert.isTrue(this.simulinkContext.simulinkDimensions == null, "Can't set simulink dimensions twice");
    this.simulinkContext.simulinkDimensions = dimensions;
  }

  /**
   * Sets the Simulink signal data object labels for the given element context. This is only allowed for Simulink
   * elements.
   *
   * @param signalLabels The resolved signal data object labels.
   * @throws {@link AssertionError} In case that the element context is not Simulink or the signal labels have been
   *                                already set.
   */
  public void setSimulinkSignalLabels(SimulinkPropagatedSignalLabels signalLabels) {
    CCSMAssert.isTrue(this.language == ELanguage.SIMULINK, "Can't set simulink signal labels in non-simulink files");
    CCSMAssert.isTrue(this.simulinkContext.simulinkSignalLabels == null,
        "Can't set simulink signal labels twice");
    this.simulinkContext.simulinkSignalLabels = signalLabels;

  }

  /**
   * Sets the referenced simulink data dictionaries for the given element context. This is only allowed for Simulink
   * elements.
   *
   * @param dictionaries The referenced Simulink data dictionaries.
   * @throws {@link AssertionError} In case that the element context is not Simulink or the dictionaries have been
   *                                already set.
   */
  public void setReferencedSimulinkDataDictionaries(List<SimulinkDataDictionary> dictionaries) {
    CCSMAssert.isTrue(language == ELanguage.SIMULINK,
        "Can't set referenced simulink data dictionary in non-simulink files");
    // An empty list counts as "not set", so a first call with an empty list does not block a
    // second call.
    CCSMAssert.isTrue(this.simulinkContext.referencedSimulinkDataDictionaries.isEmpty(),
        "Can't set referenced simulink data dictionaries twice");
    this.simulinkContext.referencedSimulinkDataDictionaries.addAll(dictionaries);
  }

  /** Sets the metadata of the current file. */
  public void setFileMetadata(List<IFileMetadata> fileMetadata) {
    this.fileMetadata = fileMetadata;
  }

  /** Sets the accessor used by {@link #getWorkItemForUniformPath(UniformPath)}. */
  public void setWorkItemAccessor(
      FunctionWithException<UniformPath, MelnevoIssue, CheckException> workItemAccessor) {
    // Requires reset to have run first, since language is read here.
    CCSMAssert.isTrue(WiaUtils.isWiaEnabledLanguage(language),
        "Can't set work item accessor in non-work-item analysis");
    // Only one accessor per reset; dispose clears it.
    CCSMAssert.isTrue(this.workItemAccessor == null, "Can't set work item accessor twice");
    CCSMAssert.isNotNull(workItemAccessor, () -> String.format("Expected \"%s\" to be not null", "workItemAccessor"));

    this.workItemAccessor = workItemAccessor;
  }

  /** Returns whether a work item accessor has been set. */
  public boolean hasWorkItemAccessor() {
    return workItemAccessor != null;
  }

  /** See {@link #dispose()} */
  @Override
  public void close() {
    dispose();
  }

  /**
   * Disposes all cached content. Calling this method is optional, and instead
   * clients may let this object be garbage collected automatically. If anyone
   * still holds references to the objects, the memory will not be freed.
   */
  protected void dispose() {
    // Only the caches are cleared, not the text-derived converters or offset transformer; those
    // are replaced on the next reset.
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

    if (clangTranslationUnitWrapper != null) {
      // The Clang wrapper is the one member disposed explicitly, since it is created lazily and
      // owned by this context.
      clangTranslationUnitWrapper.dispose();
      clangTranslationUnitWrapper = null;
    }

    workItemAccessor = null;

  }

  /** {@inheritDoc} */
  @Override
  public ELanguage getLanguage() {
    return language;
  }

  /** {@inheritDoc} */
  @Override
  public String getUniformPath() {
    return uniformPath;
  }

  /** Returns the check id named in error messages of this context. */
  public String getCheckId() {
    // Used in the AST failure message of getRootEntity so the check to configure can be named.
    return "phase";
  }

  /** {@inheritDoc} */
  @Override
  public SimulinkElementContext getSimulinkContext() {
    return simulinkContext;
  }

  /** {@inheritDoc} */
  @Override
  public List<IToken> getTokens(ECodeViewOption view) {
    List<IToken> tokens = tokenCache.get(view);
    if (tokens == null) {
      // computeTokens stores the result into the cache itself, so this caller does not put it
      // again.
      tokens = computeTokens(view);
    }
    CCSMAssert.isNotNull(tokens, "Could not compute " + view + " tokens for file " + uniformPath);
    return tokens;
  }

  /** Computes all tokens for the given view and stores them into the cache. */
  private List<IToken> computeTokens(ECodeViewOption view) {
    switch (view) {
    case UNFILTERED:
      tokenCache.put(ECodeViewOption.UNFILTERED, ScannerUtils
          .getTokens(getTextContent(ETextViewOption.UNFILTERED_CONTENT), language, getUniformPath()));
      return tokenCache.get(ECodeViewOption.UNFILTERED);
    case FILTERED:
      // For preprocessor languages the filtered text is rescanned, because the preprocessed tokens
      // contain expansions absent from the source. For others the preprocessed tokens are shared
      // by reference as the filtered view.
      if (PreprocessorUtils.hasPreprocessor(language)) {
        tokenCache.put(ECodeViewOption.FILTERED,
            ScannerUtils.getTokens(getTextContent(ETextViewOption.FILTERED_CONTENT), language, uniformPath));
      } else {
        tokenCache.put(ECodeViewOption.FILTERED, tokenCache.get(ECodeViewOption.FILTERED_PREPROCESSED));
      }
      return tokenCache.get(ECodeViewOption.FILTERED);
    case FILTERED_PREPROCESSED:
      // CCSMAssert.fail is expected to throw; the return only satisfies the compiler.
      CCSMAssert.fail("Filtered/Preprocessed tokens must be set on class initialization");
      return null;
    case UNFILTERED_PREPROCESSED:
      tokenCache.put(ECodeViewOption.UNFILTERED_PREPROCESSED,
          calculateLocalPreprocessedTokens(getTokens(ECodeViewOption.UNFILTERED)));
      return tokenCache.get(ECodeViewOption.UNFILTERED_PREPROCESSED);
    default:
      throw new AssertionError("Missing case for " + view);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String getTextContent(ETextViewOption view) {
    String text = textCache.get(view);
    CCSMAssert.isNotNull(text, "Could not get " + view + " text for file " + uniformPath);
    return text;
  }

  /** {@inheritDoc} */
  @Override
  public DocumentRootShallowEntity getRootEntity(ECodeViewOption view) {
    DocumentRootShallowEntity rootEntity = rootEntityCache.get(view);
    if (rootEntity != null) {
      return rootEntity;
    }
    switch (view) {
    // Derived from the FILTERED_PREPROCESSED root, so it requires the entities given to reset.
    case FILTERED:
      initializeFilteredRootEntityWithoutPreprocessorTokens();
      break;
    case FILTERED_PREPROCESSED:
      // Nothing to compute; if reset received no entities the assertion below fails.
      break; // The filtered preprocessed root entity has been initialized in
             // this class
             // when the ECodeViewOption.FILTERED_PREPROCESSED tokens are set.
    case UNFILTERED_PREPROCESSED:
      // For languages without a shallow parser nothing is cached, so the assertion below reports
      // the view as unavailable.
      initializeUnfilteredPreprocessedRootEntity();
      break;
    default:
      throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
    }

    rootEntity = rootEntityCache.get(view);
    CCSMAssert.isNotNull(rootEntity,
        "Could not load AST " + view + " for file " + uniformPath
            + ". Check that  ECheckParameter.ABSTRACT_SYNTAX_TREE  has been set as parameter for the check "
            + getCheckId());
    return rootEntity;
  }

  /**
   * This method initializes the filtered root entity without Preprocessor tokens if the
   * language does not support a preprocessor. Otherwise it creates a filtered entity based
   * on the ShallowEntities of the filtered preprocessed tokens until preprocessor tokens
   * are encountered.
   */
  private void initializeFilteredRootEntityWithoutPreprocessorTokens() {
    // Recursive call; fails if the FILTERED_PREPROCESSED AST was not supplied on reset.
    UnmodifiableList<ShallowEntity> filteredPreprocessedEntities = getRootEntity(
        ECodeViewOption.FILTERED_PREPROCESSED).getChildren();

    List<ShallowEntity> filteredEntitiesWithoutPreprocessorTokens;

    if (PreprocessorUtils.hasPreprocessor(language)) {
      // filter out preprocessor entities from the filteredPreprocessed entities
      filteredEntitiesWithoutPreprocessorTokens = ShallowEntityUtils
          .filterCPreprocessorTokens(filteredPreprocessedEntities);
    } else {
      // if there are no preprocessor tokens in the language the filtered AST
      // should be equal to the filteredPreprocessed AST.
      filteredEntitiesWithoutPreprocessorTokens = ShallowEntityUtils
          .cloneShallowEntities(filteredPreprocessedEntities);
    }

    rootEntityCache.put(ECodeViewOption.FILTERED,
        DocumentRootShallowEntity.wrapWithRoot(uniformPath, filteredEntitiesWithoutPreprocessorTokens));
  }

  /**
   * This method tries to initialize the unfilteredPreprocessed root entity
   * directly from the {@link ECodeViewOption#UNFILTERED_PREPROCESSED} tokens
   * if the language supports a shallow parser. If this is not the case it
   * returns without initializing the unfilteredPreprocessed root entity.
   */
  private void initializeUnfilteredPreprocessedRootEntity() {
    List<IToken> unfilteredPreprocessedTokens = getTokens(ECodeViewOption.UNFILTERED_PREPROCESSED);
    // only supported if language can be shallow parsed
    if (ShallowParserFactory.supportsLanguage(language)) {
      try {
        rootEntityCache.put(ECodeViewOption.UNFILTERED_PREPROCESSED, DocumentRootShallowEntity.wrapWithRoot(
            uniformPath,
            ShallowParserFactory.createParser(language).parseTopLevel(unfilteredPreprocessedTokens)));
      } catch (ShallowParserException e) {
        throw new AssertionError("Can not happen as we checked for the language before!", e);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
    DocumentRootShallowEntity rootEntity = getRootEntity(view);

    CCSMAssert.isNotNull(rootEntity);
    return rootEntity.getChildren();
  }

  /** {@inheritDoc} */
  @Override
  public ITypeResolution getTypeResolution(ECodeViewOption view) {
    // Asserted before the cache lookup, so unsupported languages fail even when a resolution was
    // stored.
    CCSMAssert.isTrue(TypeTrackerFactory.supportsLanguage(language),
        "Can't generate type resolution for language " + language + " in file " + uniformPath);

    ITypeResolution typeResolution = typeResolutionCache.get(view);
    if (typeResolution == null) {
      ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(language);
      // The resolution is built from the AST of the same view, which must therefore be loadable
      // for that view.
      typeResolution = tracker.createTypeResolution(getAbstractSyntaxTree(view));
      typeResolutionCache.put(view, typeResolution);
    }
    return typeResolution;
  }

  /**
   * Makes sure that the {@link ClangTranslationUnitWrapper} is initialized for this
   * element context if it has not already been initialized.
   * 
   * @throws SolmeRioException If the {@link ClangTranslationUnitWrapper} could not be initialized.
   */
  public void ensureClangTranslationUnitWrapperInitialized() throws SolmeRioException {
    // Creation happens at most once per reset; repeated calls for a supported language do nothing
    // once the wrapper exists.
    if (clangTranslationUnitWrapper == null && ClangUtils.CLANG_ENABLED_LANGUAGES.contains(language)) {
      clangTranslationUnitWrapper = ClangTranslationUnitWrapper.createForContext(this);
    } else if (!ClangUtils.CLANG_ENABLED_LANGUAGES.contains(language)) {
      CCSMAssert.fail("Clang parser is not supported for language " + language + " of " + uniformPath);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
    if (clangTranslationUnitWrapper == null) {
      // Callers must call ensureClangTranslationUnitWrapperInitialized first; nothing is created
      // lazily here.
      CCSMAssert.fail("Clang not initialized for this instance.");
    }
    return clangTranslationUnitWrapper;
  }

  /**
   * Clang is an external dependency that may take longer to run for large
   * codebases. We only initialize it when it should be used by the framework.
   * 
   * @return <code>true</code> if Clang is initialized, <code>false</code>
   *         otherwise.
   */
  public boolean clangTranslationUnitWrapperIsInitialized() {
    return clangTranslationUnitWrapper != null;
  }

  /** {@inheritDoc} */
  @Override
  public List<IFileMetadata> getAllMetadataForCurrentFile() {
    if (fileMetadata != null) {
      return fileMetadata;
    }
    // Never returns null, so callers can iterate without a check even when no metadata was set.
    return CollectionUtils.emptyList();
  }

  /** {@inheritDoc} */
  @Override
  public <T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataClass) {
    if (fileMetadata == null || fileMetadata.isEmpty()) {
      return Optional.empty();
    }

    // Returns the first entry assignable to the type, so a subtype instance earlier in the list
    // wins over an exact match later.
    return fileMetadata
        .stream()
        .filter(metadataClass::isInstance)
        .map(metadataClass::cast)
        .findFirst();
  }

  /** {@inheritDoc} */
  @Override
  public Optional<MelnevoIssue> getWorkItemForUniformPath(UniformPath uniformPath)
      throws CheckException {
    // Without an accessor every lookup yields empty instead of failing, matching contexts outside
    // work item analysis.
    if (workItemAccessor == null) {
      return Optional.empty();
    }
    // An accessor returning null for a path is mapped to empty rather than treated as an error.
    return Optional.ofNullable(workItemAccessor.apply(uniformPath));
  }

  /**
   * Sets the list of preprocessor expansions that can be retrieved using
   * {@link #getPreprocessorExpansions()} later.
   */
  public void setPreprocessorExpansions(List<PreprocessorTokenReplacement> expansions) {
    this.preprocessorExpansions = expansions;
  }

  /** {@inheritDoc} */
  @Override
  public List<PreprocessorTokenReplacement> getPreprocessorExpansions() {
    // Returns null if no expansions were set; reset and dispose do not clear this field.
    return preprocessorExpansions;
  }
}
