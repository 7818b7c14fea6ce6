package com.melnevo.index.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

/**
 * The context in which the {@link CheckProcessor} runs checks on a file: besides the file's data (see
 * {@link TokenElementContextBase}) it gives the checks access to the phase results, collects the findings of all
 * files analyzed with it and records which phase results the checks queried (see
 * {@link CheckPhaseResultDependencyIndex}).
 */
public class CheckContext extends TokenElementContextBase implements ICheckContext {

	/** The results of the extraction phases. */
	private final CheckPhaseResultIndex resultIndex;

	/** The inverted results of the extraction phases. */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The phase instances by phase class. */
	private final Map<Class<?>, IGlobalExtractionPhase<?, ?>> phases = new HashMap<>();

	/** The queries of phase results made for the current file (see {@link CheckPhaseResultDependencyIndex}). */
	private final Set<String> phaseQueries = new HashSet<>();

	/** The findings created since the last {@link #getUniformPathToFindings()}, by uniform path. */
	private ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** The check currently executed. */
	private @Nullable CheckInfo checkInfo;

	/** Whether the current file is test code. */
	private boolean testCode;

	/** Constructor. */
	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/** Sets the given element as the current file. */
	public void reset(TokenElementInfo element) {
		reset(this, element);
		testCode = element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	/** Sets the given element as the current file of the context. */
	static void reset(TokenElementContextBase context, TokenElementInfo element) {
		context.reset(element.getUniformPath(), element.getLanguage(),
				CollectionUtils.asUnmodifiable(element.getFilterDeletions()), element.getText(),
				element.getPreprocessedTokens(), element.getShallowEntitiesWithPreprocessorTokens());
	}

	/** Sets the check executed next. */
	public void setCheckInfo(CheckInfo checkInfo) {
		this.checkInfo = checkInfo;
	}

	@Override
	public String getCheckId() {
		if (checkInfo == null) {
			return super.getCheckId();
		}
		return checkInfo.getId();
	}

	@Override
	public boolean isTestCode() {
		return testCode;
	}

	@Override
	public <T> Optional<T> getWorkItemForId(MelnevoIssueId id, Class<T> type) throws CheckException {
		for (EWorkItemType workItemType : EWorkItemType.values()) {
			Optional<MelnevoIssue> workItem = getWorkItemForUniformPath(id.computeUniformPath(workItemType));
			if (workItem.isPresent() && type.isInstance(workItem.get())) {
				return Optional.of(type.cast(workItem.get()));
			}
		}
		return Optional.empty();
	}

	@Override
	public CheckFindingBuilderBase buildFinding(String message, @Nullable ElementLocation mainLocation) {
		CheckInfo currentCheck = getCurrentCheck();
		CheckFindingBuilderBase builder = new CheckFindingBuilderBase(currentCheck.getId(), currentCheck.getGroupName(),
				message, mainLocation) {
			@Override
			protected void storeFinding(IndexFinding finding) {
				uniformPathToFindings.add(finding.getLocation().getUniformPath(), finding);
			}
		};
		builder.setGuidelineMapping(currentCheck.getGuidelineMappingForLanguage(getLanguage()));
		return builder;
	}

	private CheckInfo getCurrentCheck() {
		if (checkInfo == null) {
			throw new IllegalStateException("No check is executed in the context.");
		}
		return checkInfo;
	}

	@Override
	public LocationBuilderBase buildLocation() {
		return new LocationBuilderBase(getUniformPath(), offsetTransformer, unfilteredLineOffsetConverter,
				filteredLineOffsetConverter, getLanguage());
	}

	@Deprecated
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset, ETextViewOption firstTextView)
			throws CheckException {
		buildFinding(message, buildLocation().betweenOffsets(startOffset, endOffset, firstTextView).orElse(null))
				.createAndStore();
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phase) {
		IGlobalExtractionPhase<T, D> phaseInstance = getPhase(phase);
		String phaseName = phase.getName();
		return uniformPath -> {
			phaseQueries.add(CheckPhaseResultDependencyIndex.pathQuery(phaseName, uniformPath));
			try {
				return createValues(phaseInstance, resultIndex.getResults(phaseName, uniformPath),
						storedValue -> uniformPath, storedValue -> storedValue);
			} catch (StorageException e) {
				throw new IllegalStateException("Could not read the results of phase " + phaseName, e);
			}
		};
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phase) {
		IGlobalExtractionPhase<T, D> phaseInstance = getPhase(phase);
		if (!phaseInstance.needsAccessByValue()) {
			throw new IllegalArgumentException("Phase " + phase.getName() + " is not invertable.");
		}
		String phaseName = phase.getName();
		return value -> {
			phaseQueries.add(CheckPhaseResultDependencyIndex.valueQuery(phaseName, value));
			try {
				return createValues(phaseInstance, invertedResultIndex.getOccurrences(phaseName, value),
						path -> path, path -> value);
			} catch (StorageException e) {
				throw new IllegalStateException("Could not read the inverted results of phase " + phaseName, e);
			}
		};
	}

	/**
	 * Recreates the values of the phase from stored pairs (of value and additional information, or of uniform path
	 * and additional information), given how to get the uniform path and the value from the first element of a pair.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IExtractedValue<D>, D extends Serializable> List<T> createValues(
			IGlobalExtractionPhase<T, D> phase, PairList<String, Serializable> entries,
			Function<String, String> uniformPathOf, Function<String, String> valueOf) {
		List<T> values = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			String first = entries.getFirst(i);
			values.add(phase.createValue(uniformPathOf.apply(first), valueOf.apply(first), (D) entries.getSecond(i)));
		}
		return values;
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		getPhase(phaseClass);
		phaseQueries.add(CheckPhaseResultDependencyIndex.allValuesQuery(phaseClass.getName()));
		try {
			return resultIndex.getAllValues(phaseClass.getName());
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read the results of phase " + phaseClass.getName(), e);
		}
	}

	/**
	 * Returns the instance of the phase, which the current check must declare.
	 *
	 * @throws IllegalArgumentException
	 *             if the check does not declare the phase or it cannot be instantiated.
	 */
	@SuppressWarnings("unchecked")
	private <T extends IExtractedValue<D>, D extends Serializable> IGlobalExtractionPhase<T, D> getPhase(
			Class<? extends IGlobalExtractionPhase<T, D>> phase) {
		if (!getCurrentCheck().getRequiredPhases().contains(phase)) {
			throw new IllegalArgumentException(
					"Phase " + phase.getName() + " is not declared by check " + getCurrentCheck().getId());
		}
		return (IGlobalExtractionPhase<T, D>) phases.computeIfAbsent(phase, CheckContext::instantiatePhase);
	}

	/** Creates an instance of the phase class. */
	static IGlobalExtractionPhase<?, ?> instantiatePhase(Class<?> phaseClass) {
		try {
			return (IGlobalExtractionPhase<?, ?>) phaseClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("Cannot instantiate phase " + phaseClass.getName(), e);
		}
	}

	/** Returns the findings created since the last call, by uniform path, and forgets them. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		ListMap<String, IndexFinding> findings = uniformPathToFindings;
		uniformPathToFindings = new ListMap<>();
		return findings;
	}

	/** Stores the phase results queried for the current file as its dependencies and forgets them. */
	public void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex dependencyIndex)
			throws StorageException {
		dependencyIndex.setDependencies(getUniformPath(), phaseQueries);
		phaseQueries.clear();
	}
}
