package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstraction in the way the parameters of an analysis step are handled
 * internally. Instances of this class represent the usage of a
 * {@link BranchingLayerAccess} annotated field.
 */
public class AnalysisStepBranchingLayerAccess extends AnalysisStepFieldAccessorBase {

	/**
	 * Name of the index to which this parameter is bound.
	 */
	private final String indexName;

	/** The index class given in the annotation. */
	private final Class<?> indexClass;

	/** Constructor. See class documentation. */
	AnalysisStepBranchingLayerAccess(Field field, List<Field> fieldStack,
			BranchingLayerAccess branchingLayerAccess) throws TriggerCompilationException {
		super(field, fieldStack);
		indexClass = branchingLayerAccess.value();

		// An empty indexName means the name comes from the Index annotation of the referenced
		// class. That fails for indexes with dynamic names.
		if (StringUtils.isEmpty(branchingLayerAccess.indexName())) {
			indexName = resolveIndexNameFromIndexClass(branchingLayerAccess.value(), field);
		} else {
			indexName = branchingLayerAccess.indexName();
		}

		// Name resolution runs first, so a bad index class is reported before a wrong field type.
		// The type must be exactly IBranchingLayer, not a subtype.
		if (!IBranchingLayer.class.equals(field.getType())) {
			throw new TriggerCompilationException(
					"May use branching layer access annotation only for fields of type "
							+ IBranchingLayer.class.getSimpleName() + ", not for "
							+ field.getType().getSimpleName());
		}
	}

	/** The index class that this index access is referencing. */
	public Class<?> getIndexClass() {
		// Returns the class given in the annotation, not the field type.
		return indexClass;
	}

	/** See {@link #indexName}. */
	public String getIndexName() {
		return indexName;
	}

	@Override
	protected String getToStringPrefix() {
		return "branching layer access: " + getIndexName();
	}

	/** Sets the value of the field in the given instance of the analysis step. */
	public void setValue(AnalysisStepBase instance, IBranchingLayer value) {
		set(instance, value);
	}
}
