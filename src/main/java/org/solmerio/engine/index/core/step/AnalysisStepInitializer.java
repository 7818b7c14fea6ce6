/*
 * Scans an analysis step class by reflection and turns each annotated field into an accessor
 * object held in one of five lists. It then rejects the class with a TriggerCompilationException
 * if the collected entries conflict. The constructor does all the work in a fixed order: it
 * collects first, then validates global index accesses, plain index accesses, delta sources and
 * step parameters. Fields marked as parameter objects are descended into recursively, carrying the
 * chain of enclosing fields and an accumulated name prefix. The getters return the internal lists
 * themselves, so callers see the same mutable lists the validation ran on.
 */
package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Collects the annotated fields of an analysis step class and validates them.
 */
public class AnalysisStepInitializer {

	/** The analysis step class */
	private final Class<? extends AnalysisStepBase> analysisStepClass;

	/** Index accesses of this step */
	private final List<AnalysisStepIndexAccess> indexAccesses = new ArrayList<>();

	/** Global index accesses of this step */
	private final List<AnalysisStepGlobalIndexAccess> globalIndexAccesses = new ArrayList<>();

	/** Branching layer accesses of this step */
	private final List<AnalysisStepBranchingLayerAccess> branchingLayerAccesses = new ArrayList<>();

	/** Delta sources of this step */
	private final List<AnalysisStepDeltaSource> deltaSources = new ArrayList<>();

	/** Block parameters of this step */
	private final List<AnalysisStepParameter> analysisStepParameters = new ArrayList<>();

	/** Constructor. */
	public AnalysisStepInitializer(
			Class<? extends AnalysisStepBase> analysisStepClass)
			throws TriggerCompilationException {
		// Assigned before any validation runs because every error message includes the step class.
		this.analysisStepClass = analysisStepClass;

		// Starts at the step class with an empty field stack and an empty prefix, so a top-level
		// parameter's name is just its annotation value.
		initializeFromFields(analysisStepClass, Collections.emptyList(), "");
		// Global and plain index accesses are validated as separate lists, so the same index name
		// and mode in both lists is not reported as a conflict. Branching layer accesses are not
		// checked here.
		validateIndexAccesses(globalIndexAccesses);
		validateIndexAccesses(indexAccesses);
		validateDeltaSources();
		validateBlockParameters();
	}

	/**
	 * Initializes index accesses and block parameters from an analysis step
	 * class.
	 */
	private void initializeFromFields(Class<?> fieldHolder,
			List<Field> fieldStack, String namePrefix)
			throws TriggerCompilationException {

		// The annotation checks below are independent rather than else-if, so a field carrying
		// several annotations is added to every matching list.
		for (Field field : ReflectionUtils.getAllFields(fieldHolder)) {
			IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
			if (indexAccess != null) {
				indexAccesses.add(new AnalysisStepIndexAccess(field, fieldStack,
						indexAccess));
			}
			GlobalIndexAccess globalIndexAccess = field
					.getAnnotation(GlobalIndexAccess.class);
			if (globalIndexAccess != null) {
				globalIndexAccesses.add(new AnalysisStepGlobalIndexAccess(field,
						fieldStack, globalIndexAccess));
			}
			BranchingLayerAccess branchingLayerAccess = field
					.getAnnotation(BranchingLayerAccess.class);
			if (branchingLayerAccess != null) {
				branchingLayerAccesses
						.add(new AnalysisStepBranchingLayerAccess(field,
								fieldStack, branchingLayerAccess));
			}
			DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
			if (deltaSource != null) {
				deltaSources.add(new AnalysisStepDeltaSource(field, fieldStack,
						deltaSource));
			}

			StepParameter blockParameter = field
					.getAnnotation(StepParameter.class);
			if (blockParameter != null) {
				analysisStepParameters.add(new AnalysisStepParameter(field,
						fieldStack, namePrefix, blockParameter));
			}
			StepParameterObject parameterObject = field
					.getAnnotation(StepParameterObject.class);
			if (parameterObject != null) {
				// Copies the stack so that sibling fields at the same level never share entries;
				// the copy plus this field is the path from the step instance down to the nested
				// fields.
				List<Field> newFieldStack = new ArrayList<>(fieldStack);
				newFieldStack.add(field);
				// Prefixes concatenate with nesting: an outer object with prefix "a." holding an
				// inner one with prefix "b." gives a parameter annotated "x" the name "a.b.x".
				initializeFromFields(field.getType(), newFieldStack, namePrefix
						+ parameterObject.namePrefix());
			}
		}
	}

	/** Ensures that there are no duplicates and no simultaneous read/write access. */
	private void validateIndexAccesses(
			List<? extends AnalysisStepIndexAccessBase> indexAccesses)
			throws TriggerCompilationException {

		// Keyed first by index name and then by access mode, so it holds at most one access per
		// name and mode pair.
		TwoDimHashMap<String, EIndexAccessMode, AnalysisStepIndexAccessBase> seenAccesses = new TwoDimHashMap<>();

		for (AnalysisStepIndexAccessBase access : indexAccesses) {
			// For example, two READ_ONLY accesses to the same index throw on the second one, and
			// the message names both fields.
			if (seenAccesses.containsKey(access.getIndexName(),
					access.getAccessMode())) {
				AnalysisStepIndexAccessBase otherAccess = seenAccesses
						.getValue(access.getIndexName(), access.getAccessMode());
				throw new TriggerCompilationException(
						"Had duplicate index access for index " + access.getIndexName() + " in class "
								+ analysisStepClass + ": " + otherAccess
								+ " and " + access);
			}
			seenAccesses.putValue(access.getIndexName(),
					access.getAccessMode(), access);
		}

		// After the first pass an index name can hold at most one READ_ONLY and one READ_WRITE
		// entry; the second pass rejects any name that has both.
		for (String indexName : seenAccesses.getFirstKeys()) {
			AnalysisStepIndexAccessBase readAccess = seenAccesses.getValue(indexName,
					EIndexAccessMode.READ_ONLY);
			AnalysisStepIndexAccessBase writeAccess = seenAccesses.getValue(indexName,
					EIndexAccessMode.READ_WRITE);
			if (readAccess != null && writeAccess != null) {
				throw new TriggerCompilationException(
						"Had read and write index access at the same time for index " + readAccess.getIndexName() + " in class "
								+ analysisStepClass + ": " + readAccess
								+ " and " + writeAccess);
			}
		}
	}

	/** Ensures that there are no two delta sources for the same index. */
	private void validateDeltaSources() throws TriggerCompilationException {
		// Keyed by index name only, so two delta sources for one index conflict whatever else
		// differs between them.
		Map<String, AnalysisStepDeltaSource> seenSources = new HashMap<>();

		for (AnalysisStepDeltaSource source : deltaSources) {
			if (seenSources.containsKey(source.getIndexName())) {
				throw new TriggerCompilationException(
						"Had duplicate delta source for index "
								+ source.getIndexName() + " in class "
								+ analysisStepClass + ": "
								+ seenSources.get(source.getIndexName()) + " and "
								+ source);
			}
			seenSources.put(source.getIndexName(), source);
		}
	}

	/** Ensures that there are no two block parameters with the same name */
	private void validateBlockParameters() throws TriggerCompilationException {
		Map<String, AnalysisStepParameter> seenParameters = new HashMap<>();

		// Names already include the nesting prefix, so identical annotation values clash only when
		// their prefixes also match.
		for (AnalysisStepParameter parameter : analysisStepParameters) {
			if (seenParameters.containsKey(parameter.getName())) {
				throw new TriggerCompilationException(
						"Had duplicate block parameter with name "
								+ parameter.getName() + " in class "
								+ analysisStepClass + ": "
								+ seenParameters.get(parameter.getName())
								+ " and " + parameter);
			}
			seenParameters.put(parameter.getName(), parameter);
		}
	}

	/** Returns the index accesses. */
	public List<AnalysisStepIndexAccess> getIndexAccesses() {
		return indexAccesses;
	}

	/** Returns the global index accesses. */
	public List<AnalysisStepGlobalIndexAccess> getGlobalIndexAccesses() {
		return globalIndexAccesses;
	}

	/** Returns the branching layer accesses. */
	public List<AnalysisStepBranchingLayerAccess> getBranchingLayerAccesses() {
		return branchingLayerAccesses;
	}

	/** Returns the delta sources. */
	public List<AnalysisStepDeltaSource> getDeltaSources() {
		return deltaSources;
	}

	/** Returns the block parameters. */
	public List<AnalysisStepParameter> getAnalysisStepParameters() {
		return analysisStepParameters;
	}

}
