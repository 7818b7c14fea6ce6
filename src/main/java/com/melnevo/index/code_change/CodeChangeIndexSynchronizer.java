package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppMethodRefactoringDetectorStrategy;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfo.MethodPredecessor;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

/**
 * Tracks the changes of code files. For each added or changed file it updates the {@link ChangeRegions} in the
 * {@link CodeChangeIndex} (which parts of the text changed when) and the {@link MethodInfo}s in the
 * {@link MethodInfoIndex}: the methods are matched with those of the file in each parent commit (at its origin path if
 * the commit moved or copied it there), and a method counts as changed only if it is not semantically equivalent to
 * its predecessor (equal code or, for C/C++, only refactorings). Its creation and last change timestamps are carried
 * over from the predecessors.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeChangeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How many files are written to the method info index at once. */
	private static final int BATCH_SIZE = 500;

	/** The name used for methods without a name. */
	private static final String UNNAMED = "<unnamed>";

	/**
	 * A method entity with its raw offsets (end exclusive) and, for lambdas, its position in the enclosing entity.
	 */
	/* package */ record ShallowEntityWithRawOffsets(ShallowEntity entity, int rawStartOffset, int rawEndOffset,
			LambdaUtils.@Nullable LambdaPosition lambdaPosition) {
	}

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> parentContentIndexes;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CodeChangeIndex> parentCodeChangeIndexes;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndexes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex lineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeChangeIndex codeChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodInfoIndex methodInfoIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		codeChangeIndex.removeChangeRegions(deletedPaths);
		methodInfoIndex.removeMethodInfos(CollectionUtils.map(deletedPaths, UniformPath::parse));

		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		for (int start = 0; start < changedPaths.size(); start += BATCH_SIZE) {
			List<String> batch = changedPaths.subList(start, Math.min(changedPaths.size(), start + BATCH_SIZE));
			PairList<UniformPath, List<AssociatedMethodInfo>> methodInfos = new PairList<>();
			List<UniformPath> pathsWithoutMethods = new ArrayList<>();
			List<TokenElementInfo> elements = contentIndex.getTokenElements(new ArrayList<>(batch));
			List<@Nullable String> originPaths = elementHistoryIndex.getOriginPaths(batch, getSchedulingCommit());
			for (int i = 0; i < batch.size(); i++) {
				TokenElementInfo element = elements.get(i);
				if (element == null) {
					codeChangeIndex.removeChangeRegions(List.of(batch.get(i)));
					pathsWithoutMethods.add(UniformPath.parse(batch.get(i)));
					continue;
				}
				updateChangeRegions(element, originPaths.get(i));
				Optional<List<AssociatedMethodInfo>> infos = computeMethodInfos(element, originPaths.get(i));
				if (infos.isPresent()) {
					methodInfos.add(UniformPath.parse(element.getUniformPath()), infos.get());
				} else {
					pathsWithoutMethods.add(UniformPath.parse(element.getUniformPath()));
				}
			}
			methodInfoIndex.setMethodInfos(methodInfos);
			methodInfoIndex.removeMethodInfos(pathsWithoutMethods);
		}
	}

	/**
	 * Updates the change regions of the file based on its version in the first parent commit (at the origin path if
	 * the parent has no file at its own path).
	 */
	private void updateChangeRegions(TokenElementInfo element, @Nullable String originPath) throws StorageException {
		String path = element.getUniformPath();
		TokenElementInfo oldElement = getParentElement(0, path);
		if (oldElement == null && originPath != null) {
			oldElement = getParentElement(0, originPath);
		}
		ChangeRegions oldRegions = null;
		if (oldElement != null && !parentCodeChangeIndexes.isEmpty() && parentCodeChangeIndexes.get(0) != null) {
			oldRegions = parentCodeChangeIndexes.get(0).getChangeRegion(oldElement.getUniformPath());
		}
		codeChangeIndex.setChangeRegions(path, ChangeRegions.update(oldRegions,
				oldElement == null ? null : oldElement.getText(), element.getText(),
				getSchedulingCommit().getTimestamp()));
	}

	/** Returns the file in the parent commit with the given index, or {@code null}. */
	private @Nullable TokenElementInfo getParentElement(int parentIndex, String path) throws StorageException {
		if (parentIndex >= parentContentIndexes.size() || parentContentIndexes.get(parentIndex) == null) {
			return null;
		}
		return parentContentIndexes.get(parentIndex).getTokenElement(path);
	}

	/**
	 * Computes the method infos of the file, or returns empty if its language has no methods to track. A parent
	 * without the file gives the predecessors at the origin path (if the commit moved or copied the file).
	 */
	private Optional<List<AssociatedMethodInfo>> computeMethodInfos(TokenElementInfo element,
			@Nullable String originPath) throws StorageException {
		if (element.getRawShallowEntities() == null) {
			return Optional.empty();
		}
		ParentedCommitDescriptor commit = getParentedSchedulingCommit();
		long timestamp = commit.getTimestamp();
		List<MethodMatchRegion> methods = createMethodRegions(element, timestamp);
		List<List<MethodPredecessor>> predecessors = new ArrayList<>();
		List<@Nullable MethodInfo> firstParentInfos = new ArrayList<>();
		methods.forEach(method -> {
			predecessors.add(new ArrayList<>());
			firstParentInfos.add(null);
		});

		List<CommitDescriptor> parents = commit.getParentCommits();
		for (int parentIndex = 0; parentIndex < parents.size(); parentIndex++) {
			TokenElementInfo parentElement = getParentElement(parentIndex, element.getUniformPath());
			if (parentElement == null && originPath != null) {
				parentElement = getParentElement(parentIndex, originPath);
			}
			if (parentElement == null || parentElement.getLanguage() != element.getLanguage()) {
				continue;
			}
			List<MethodMatchRegion> oldMethods = createMethodRegions(parentElement, timestamp);
			methods.forEach(method -> method.setMatch(null));
			CodeChangeUtils.matchMethodRegions(oldMethods, methods);
			CLikeMethodRefactoringDetectorStrategyBase refactoringStrategy = createRefactoringStrategy(element);
			if (refactoringStrategy != null) {
				refactoringStrategy.addAllMatchedMethods(methods);
			}
			Map<String, AssociatedMethodInfo> parentInfos = loadParentMethodInfos(parentIndex,
					parentElement.getUniformPath());
			for (int i = 0; i < methods.size(); i++) {
				MethodMatchRegion method = methods.get(i);
				MethodMatchRegion match = method.getMatch();
				if (match == null) {
					continue;
				}
				AssociatedMethodInfo parentInfo = parentInfos.get(getKey(match));
				long lastChange = parentInfo == null ? timestamp : parentInfo.getLastChangedTimestamp();
				boolean equivalent = match.getContent().hasSameContent(method.getContent())
						&& (refactoringStrategy == null
								|| CLikeMethodRefactoringDetectorStrategyBase.haveSameInitializers(match, method))
						|| refactoringStrategy != null && refactoringStrategy.isRefactoring(match, method);
				predecessors.get(i).add(
						new MethodPredecessor(parents.get(parentIndex), getKey(match), lastChange, equivalent));
				if (parentIndex == 0) {
					firstParentInfos.set(i, parentInfo);
				}
			}
		}

		List<AssociatedMethodInfo> infos = new ArrayList<>();
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		for (int i = 0; i < methods.size(); i++) {
			MethodMatchRegion method = methods.get(i);
			MethodInfo firstParentInfo = firstParentInfos.get(i);
			long creation = firstParentInfo == null ? timestamp : firstParentInfo.getCreationTimestamp();
			Optional<MethodPredecessor> equivalentPredecessor = predecessors.get(i).stream()
					.filter(MethodPredecessor::semanticallyEquivalent).findFirst();
			long lastChange = equivalentPredecessor.map(MethodPredecessor::lastChangeTimestamp).orElse(timestamp);
			MethodInfo info = new MethodInfo(Objects.requireNonNullElse(method.getSimpleName(), UNNAMED),
					new LineBasedRegion(converter.getLine(method.getStart()),
							converter.getLine(Math.max(method.getStart(), method.getEnd() - 1))),
					Math.min(creation, lastChange), lastChange, method.getContent().isTrivial(),
					equivalentPredecessor.isEmpty(), commit.getCommit(), predecessors.get(i));
			infos.add(new AssociatedMethodInfo(new MethodLocation(UniformPath.parse(element.getUniformPath()),
					new OffsetBasedRegion(method.getStart(), method.getEnd())), info));
		}
		return Optional.of(infos);
	}

	/** Returns the method infos of the file in the parent commit with the given index by their key. */
	private Map<String, AssociatedMethodInfo> loadParentMethodInfos(int parentIndex, String path)
			throws StorageException {
		Map<String, AssociatedMethodInfo> infos = new HashMap<>();
		if (parentIndex < parentMethodInfoIndexes.size() && parentMethodInfoIndexes.get(parentIndex) != null) {
			for (AssociatedMethodInfo info : parentMethodInfoIndexes.get(parentIndex)
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(List.of(UniformPath.parse(path)))) {
				infos.put(info.getKey(), info);
			}
		}
		return infos;
	}

	private static String getKey(MethodMatchRegion method) {
		return MethodLocation.toIndexKey(method.getUniformPath(),
				new OffsetBasedRegion(method.getStart(), method.getEnd()));
	}

	/** Returns the refactoring detection for the language of the element, or {@code null} if there is none. */
	private static @Nullable CLikeMethodRefactoringDetectorStrategyBase createRefactoringStrategy(
			TokenElementInfo element) {
		if (!element.getLanguage().isCppOrC()) {
			return null;
		}
		ISolmeRioLogger logger = (level, message) -> LOGGER.log(level.getLog4JLevel(), message);
		return new CppMethodRefactoringDetectorStrategy(new RenameDetector(), logger);
	}

	/**
	 * Creates the method regions of the file: all methods with a body, and the lambdas that have a place of their own
	 * (see {@link LambdaUtils#hasPlaceOfItsOwn}).
	 */
	private List<MethodMatchRegion> createMethodRegions(TokenElementInfo element, long timestamp)
			throws StorageException {
		List<ShallowEntity> entities = element.getRawShallowEntities();
		List<MethodMatchRegion> regions = new ArrayList<>();
		if (entities == null) {
			return regions;
		}
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		CompactLines coverableLines = lineInfoIndex.getCoverageAdjustmentData(element.getUniformPath())
				.map(CoverageAdjustmentData::rawCoverableLines).orElseGet(() -> computeStatementLines(entities));
		Map<String, List<IToken>> aliases = element.getLanguage().isCppOrC()
				? CppLanguageFeatureParser.getAliasMapping(element.getRawTokens())
				: Map.of();
		CounterSet<String> idCounters = new CounterSet<>();
		LambdaUtils.LambdaPositions positions = new LambdaUtils.LambdaPositions();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (!entity.hasChildren()) {
				continue;
			}
			LambdaUtils.LambdaPosition position = positions.of(entity);
			if (!LambdaUtils.hasPlaceOfItsOwn(position)) {
				continue;
			}
			regions.add(new MethodMatchRegion(timestamp, element,
					new ShallowEntityWithRawOffsets(entity, entity.getStartOffset(), entity.getEndOffset() + 1,
							position),
					element.getUniformPath(), idCounters, aliases, coverableLines, converter));
		}
		return regions;
	}

	/** Returns the lines of the statements of the entities, used as coverable lines if none are known. */
	private static CompactLines computeStatementLines(List<ShallowEntity> entities) {
		CompactLines lines = new CompactLines();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			lines.addRange(statement.getStartLine(), statement.getEndLine());
		}
		return lines;
	}
}
