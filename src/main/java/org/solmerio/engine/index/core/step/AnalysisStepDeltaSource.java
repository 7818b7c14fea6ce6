package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstraction in the way the parameters of an analysis step are handled
 * internally. Instances of this class represent the usage of a
 * {@link DeltaSource} annotated field.
 */
public class AnalysisStepDeltaSource extends AnalysisStepFieldAccessorBase {

	/**
	 * Name of the index to which this parameter is bound.
	 */
	private final String indexName;

	/** Constructor. See class documentation. */
	AnalysisStepDeltaSource(Field field, List<Field> fieldStack, DeltaSource deltaSource)
			throws TriggerCompilationException {

		super(field, fieldStack);

		// This is an exact class comparison, so subclasses of KeyDelta are rejected. It runs
		// before name resolution, so a wrong field type is reported first.
		if (KeyDelta.class != field.getType()) {
			throw new TriggerCompilationException("Field " + field + " is annotated with "
					+ DeltaSource.class.getSimpleName() + " and thus should be of type "
					+ KeyDelta.class.getSimpleName());
		}

		// An empty indexName means the name is derived from the annotated index class.
		// Dynamic-name indexes need it set explicitly.
		if (StringUtils.isEmpty(deltaSource.indexName())) {
			indexName = resolveIndexNameFromIndexClass(deltaSource.value(), field);
		} else {
			indexName = deltaSource.indexName();
		}
	}

	/** See {@link #indexName}. */
	public String getIndexName() {
		return indexName;
	}

	@Override
	protected String getToStringPrefix() {
		return "delta source: " + getIndexName();
	}

	/** Sets the value of the field in the given instance of the analysis step. */
	public void setDelta(AnalysisStepBase instance, KeyDelta delta) {
		set(instance, delta);
	}
}
