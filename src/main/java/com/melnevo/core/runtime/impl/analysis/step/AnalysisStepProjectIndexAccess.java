package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexBase;

/**
 * A field of an analysis step annotated with {@link IndexAccess}, {@link IndexAccess.Named} or {@link
 * IndexAccess.Dynamic}, which receives a project index. Fields in mode
 * {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY} are lists and receive the index of each parent revision.
 *
 * @param <T> the type of the index
 */
public final class AnalysisStepProjectIndexAccess<T extends IProjectIndexBase> extends AnalysisStepIndexAccessBase<T> {

	/** How the index is accessed. */
	private final EIndexAccessMode accessMode;

	/** Whether writes create no delta (see {@link IndexAccess#skipDeltaCreation()}). */
	private final boolean skipDeltaCreation;

	private AnalysisStepProjectIndexAccess(Field field, List<Field> fieldStack, IIndexName indexName,
			Class<? extends T> indexClass, EIndexAccessMode accessMode) {
		this(field, fieldStack, indexName, indexClass, accessMode, false);
	}

	private AnalysisStepProjectIndexAccess(Field field, List<Field> fieldStack, IIndexName indexName,
			Class<? extends T> indexClass, EIndexAccessMode accessMode, boolean skipDeltaCreation) {
		super(field, fieldStack, indexName, indexClass);
		this.accessMode = accessMode;
		this.skipDeltaCreation = skipDeltaCreation;
	}

	/** Creates the access of a field annotated with {@link IndexAccess} (the index has a fixed name). */
	public static AnalysisStepProjectIndexAccess<?> ofIndexAccess(Field field, List<Field> fieldStack,
			IndexAccess indexAccess) throws TriggerCompilationException {
		Class<? extends IProjectIndexBase> indexClass = resolveIndexClass(field, indexAccess.value());
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack,
				explicitOrClassIndexName(indexAccess.indexName(), indexClass, field), indexClass,
				indexAccess.value(), indexAccess.skipDeltaCreation());
	}

	/** Creates the access of a field annotated with {@link IndexAccess.Named} (the index has the given name). */
	public static AnalysisStepProjectIndexAccess<?> ofNamedIndexAccess(Field field, List<Field> fieldStack,
			IndexAccess.Named namedIndexAccess) throws TriggerCompilationException {
		Class<? extends IProjectIndexBase> indexClass = resolveIndexClass(field, namedIndexAccess.mode());
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack, IIndexName.fixed(namedIndexAccess.name()),
				indexClass, namedIndexAccess.mode());
	}

	/**
	 * Creates the access of a field annotated with {@link IndexAccess.Dynamic} (the trigger resolves the placeholder
	 * name of the index).
	 */
	public static AnalysisStepProjectIndexAccess<?> ofDynamicIndexAccess(Field field, List<Field> fieldStack,
			IndexAccess.Dynamic dynamicIndexAccess) throws TriggerCompilationException {
		Class<? extends IProjectIndexBase> indexClass = resolveIndexClass(field, dynamicIndexAccess.value());
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack,
				placeholderIndexName(dynamicIndexAccess.placeholder(), indexClass, field), indexClass,
				dynamicIndexAccess.value());
	}

	/**
	 * Returns the index class of the field: its type, or for {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY}
	 * the element type of the list it must be.
	 *
	 * @throws TriggerCompilationException if the field is no (list of) project index
	 */
	private static Class<? extends IProjectIndexBase> resolveIndexClass(Field field, EIndexAccessMode accessMode)
			throws TriggerCompilationException {
		Class<?> indexClass = field.getType();
		if (accessMode == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			if (!List.class.equals(field.getType())) {
				throw new TriggerCompilationException("Field " + field + " annotated with mode "
						+ EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY + " must be of type List");
			}
			indexClass = AnalysisStepParameter.getNthGenericTypeArgument(field, 0);
		}
		if (!IProjectIndexBase.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException(
					"May use index access annotation only for project indexes, not for " + indexClass.getSimpleName()
							+ " (field " + field + ")");
		}
		return indexClass.asSubclass(IProjectIndexBase.class);
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return accessMode;
	}

	/**
	 * Returns whether writes to the index produce a delta for downstream steps: only read-write accesses write, so
	 * only they create deltas, unless they skip the delta creation.
	 */
	public boolean shouldCreateDelta() {
		return accessMode == EIndexAccessMode.READ_WRITE && !skipDeltaCreation;
	}

	@Override
	protected String getToStringPrefix() {
		return "index access: " + getIndexName();
	}
}
