package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** A field of an analysis step annotated with {@link GlobalIndexAccess}, which receives a global index. */
public final class AnalysisStepGlobalIndexAccess extends AnalysisStepIndexAccessBase<IGlobalIndex> {

	/** How the index is accessed. */
	private final EIndexAccessMode accessMode;

	/**
	 * Constructor.
	 *
	 * @throws TriggerCompilationException if the field is no global index with fixed name
	 */
	public AnalysisStepGlobalIndexAccess(Field field, List<Field> fieldStack, GlobalIndexAccess globalIndexAccess)
			throws TriggerCompilationException {
		super(field, fieldStack, indexNameOfClass(field.getType(), field), checkGlobalIndex(field));
		this.accessMode = globalIndexAccess.value();
	}

	/** Returns the type of the field as global index type. */
	private static Class<? extends IGlobalIndex> checkGlobalIndex(Field field) throws TriggerCompilationException {
		if (!IGlobalIndex.class.isAssignableFrom(field.getType())) {
			throw new TriggerCompilationException(
					"May use global index access annotation only for global indexes, not for "
							+ field.getType().getSimpleName() + " (field " + field + ")");
		}
		return field.getType().asSubclass(IGlobalIndex.class);
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return accessMode;
	}

	@Override
	protected String getToStringPrefix() {
		return "global index access: " + getIndexName();
	}
}
