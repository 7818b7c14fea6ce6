package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;

/**
 * Describes the access to the branching layer of an index from a field of a trigger.
 */
public class AnalysisStepBranchingLayerAccess extends AnalysisStepMemberAccessorBase {

	/** The name of the accessed index. */
	private final IIndexName indexName;

	/** The type of the accessed index. */
	private final Class<?> indexClass;

	/** Constructor. */
	private AnalysisStepBranchingLayerAccess(Field field, List<Field> fieldStack, IIndexName indexName,
			Class<?> indexClass) throws TriggerCompilationException {
		super(field, fieldStack);
		// The type check runs after the name is resolved, so a failure in name resolution is
		// reported before a type mismatch.
		if (!IBranchingLayer.class.equals(field.getType())) {
			throw new TriggerCompilationException(
					"May use branching layer access annotation only for fields of type " + IBranchingLayer.class
							.getSimpleName() + ", not for " + field.getType().getSimpleName());
		}
		this.indexName = indexName;
		this.indexClass = indexClass;
	}

	/**
	 * Creates the access of a field annotated with {@link BranchingLayerAccess}: an empty annotation index name means
	 * the name is taken from the index class given as the annotation value.
	 */
	public static AnalysisStepBranchingLayerAccess ofBranchingLayer(Field field, List<Field> fieldStack,
			BranchingLayerAccess branchingLayerAccess) throws TriggerCompilationException {
		return new AnalysisStepBranchingLayerAccess(field, fieldStack,
				explicitOrClassIndexName(branchingLayerAccess.indexName(), branchingLayerAccess.value(), field),
				branchingLayerAccess.value());
	}

	/** Creates the access of a field annotated with {@link BranchingLayerAccess.Named} (index with given name). */
	public static AnalysisStepBranchingLayerAccess ofNamedBranchingLayer(Field field, List<Field> fieldStack,
			BranchingLayerAccess.Named namedBranchingLayerAccess) throws TriggerCompilationException {
		return new AnalysisStepBranchingLayerAccess(field, fieldStack,
				IIndexName.fixed(namedBranchingLayerAccess.name()), namedBranchingLayerAccess.index());
	}

	/**
	 * Creates the access of a field annotated with {@link BranchingLayerAccess.Dynamic} (the trigger resolves the
	 * placeholder name of the index).
	 */
	public static AnalysisStepBranchingLayerAccess ofDynamicBranchingLayer(Field field, List<Field> fieldStack,
			BranchingLayerAccess.Dynamic dynamicBranchingLayerAccess) throws TriggerCompilationException {
		return new AnalysisStepBranchingLayerAccess(field, fieldStack,
				placeholderIndexName("", dynamicBranchingLayerAccess.value(), field),
				dynamicBranchingLayerAccess.value());
	}

	/**
	 * The name of the index that is accessed by this index access.
	 */
	public IIndexName getIndexName() {
		return indexName;
	}

	/** Returns the type of the accessed index. */
	public Class<?> getIndexClass() {
		return indexClass;
	}

	@Override
	protected String getToStringPrefix() {
		return "branching layer access: " + getIndexName();
	}

	/**
	 * Injects the branching layer into the annotated field of the given step instance.
	 */
	public void setValue(AnalysisStepBase instance, IBranchingLayer value) {
		set(instance, value);
	}
}
