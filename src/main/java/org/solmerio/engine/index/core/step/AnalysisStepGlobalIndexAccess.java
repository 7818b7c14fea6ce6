package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/**
 * Abstraction in the way the parameters of an analysis step are handled
 * internally. Instances of this class represent the usage of a
 * {@link GlobalIndexAccess} annotated field.
 */
public class AnalysisStepGlobalIndexAccess extends AnalysisStepIndexAccessBase {

	/** See {@link #getAccessMode()}. */
	private final GlobalIndexAccess indexAccess;

	/** Constructor. See class documentation. */
	AnalysisStepGlobalIndexAccess(Field field, List<Field> fieldStack,
			GlobalIndexAccess indexAccess) throws TriggerCompilationException {

		// The name always comes from the field type, because GlobalIndexAccess has no indexName
		// attribute. This resolution runs before the IGlobalIndex check, so a missing Index
		// annotation is reported first.
		super(field, fieldStack, resolveIndexNameFromIndexClass(field.getType(), field));
		this.indexAccess = indexAccess;

		if (!IGlobalIndex.class.isAssignableFrom(field.getType())) {
			throw new TriggerCompilationException(
					"May use global index access annotation only for global indexes, not for "
							+ field.getType().getSimpleName());
		}
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/** The index class that this index access is referencing. */
	@Override
	public Class<?> getIndexClass() {
		return getField().getType();
	}

	@Override
	protected String getToStringPrefix() {
		return "global index access: " + getIndexName();
	}
}
