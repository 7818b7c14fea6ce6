package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;

/**
 * Abstraction in the way the parameters of an analysis step are handled
 * internally. Instances of this class represent the usage of a
 * {@link IndexAccess} annotated field or a {@link GlobalIndexAccess} annotated
 * field.
 */
public abstract class AnalysisStepIndexAccessBase extends AnalysisStepFieldAccessorBase {

	/**
	 * Name of the index to which this parameter is bound.
	 */
	private final String indexName;

	/** Constructor. See class documentation. */
	protected AnalysisStepIndexAccessBase(Field field, List<Field> fieldStack, String indexName) {
		super(field, fieldStack);

		// The name is resolved by subclasses before this constructor runs, so it is stored here as
		// given.
		this.indexName = indexName;
	}

	/** See {@link #indexName}. */
	public String getIndexName() {
		return indexName;
	}

	/** See {@link IndexAccess#value()}. */
	public abstract EIndexAccessMode getAccessMode();

	/** The index class that this index access is referencing. */
	public Class<?> getIndexClass() {
		// By default this is the declared field type. AnalysisStepIndexAccess overrides it for
		// List fields.
		return getField().getType();
	}

	/** Sets the value of the field in the given instance of the analysis step. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}
}
