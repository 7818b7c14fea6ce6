package com.melnevo.core.runtime.impl.analysis.step;

import org.solmerio.engine.index.core.step.AnalysisStepFieldAccessorBase;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Describes the access to the branching layer of an index from a field of a trigger.
 */
public class AnalysisStepBranchingLayerAccess extends AnalysisStepFieldAccessorBase {

	/** The name of the accessed index. */
	private final String indexName;

	/** Constructor. */
	/* package */ AnalysisStepBranchingLayerAccess(Field field, List<java.lang.reflect.Field> fieldStack,
												   BranchingLayerAccess branchingLayerAccess) throws TriggerCompilationException {
		super(field, fieldStack);
		// An empty annotation index name means the name is taken from the index class given as the
		// annotation value.
		if (StringUtils.isEmpty(branchingLayerAccess.indexName())) {
			indexName = resolveIndexNameFromIndexClass(branchingLayerAccess.value(), field);
		} else {
			this.indexName = branchingLayerAccess.indexName();
		}

		// The type check runs after the name is resolved, so a failure in name resolution is
		// reported before a type mismatch.
		if (!IBranchingLayer.class.equals(field.getType())) {
			throw new TriggerCompilationException(
					"May use branching layer access annotation only for fields of type " + IBranchingLayer.class
							.getSimpleName() + ", not for " + field.getType().getSimpleName());
		}
	}

	/**
	 * The name of the index that is accessed by this index access.
	 */
	public String getIndexName() {
		return indexName;
	}

	@Override
	protected String getToStringPrefix() {
		return "branching layer access: " + getIndexName();
	}

	/**
	 * Injects the branching layer into the annotated field of the given step instance.
	 */
	@java.lang.SuppressWarnings("javadoc")
	public void setValue(AnalysisStepBase instance, IBranchingLayer value) {
		set(instance, value);
	}
}
