package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;

/**
 * A field of an analysis step annotated with {@link DeltaSource}, {@link DeltaSource.Named} or
 * {@link DeltaSource.Dynamic}, which receives the input delta of an index.
 *
 * @param <T> the type of the index whose delta the field receives
 */
public final class AnalysisStepDeltaSource<T extends IStorageIndex> extends AnalysisStepMemberAccessorBase {

	/** The name of the index. */
	private final IIndexName indexName;

	/** The type of the index. */
	private final Class<? extends T> indexClass;

	private AnalysisStepDeltaSource(Field field, List<Field> fieldStack, IIndexName indexName,
			Class<? extends T> indexClass) throws TriggerCompilationException {
		super(field, fieldStack);
		if (!IIndexDelta.class.isAssignableFrom(field.getType())) {
			throw new TriggerCompilationException("Field " + field + " is annotated as delta source and thus must be"
					+ " an index delta (" + IIndexDelta.class.getSimpleName() + "), not "
					+ field.getType().getSimpleName());
		}
		this.indexName = indexName;
		this.indexClass = indexClass;
	}

	/** Creates the delta source of a field annotated with {@link DeltaSource}. */
	public static AnalysisStepDeltaSource<?> ofDeltaSource(Field field, List<Field> fieldStack,
			DeltaSource deltaSource) throws TriggerCompilationException {
		return new AnalysisStepDeltaSource<>(field, fieldStack,
				explicitOrClassIndexName(deltaSource.indexName(), deltaSource.value(), field), deltaSource.value());
	}

	/** Creates the delta source of a field annotated with {@link DeltaSource.Named} (index with the given name). */
	public static AnalysisStepDeltaSource<?> ofNamedDeltaSource(Field field, List<Field> fieldStack,
			DeltaSource.Named namedDeltaSource) throws TriggerCompilationException {
		return new AnalysisStepDeltaSource<>(field, fieldStack, IIndexName.fixed(namedDeltaSource.name()),
				namedDeltaSource.index());
	}

	/**
	 * Creates the delta source of a field annotated with {@link DeltaSource.Dynamic} (the trigger resolves the
	 * placeholder name of the index).
	 */
	public static AnalysisStepDeltaSource<?> ofDynamicDeltaSource(Field field, List<Field> fieldStack,
			DeltaSource.Dynamic dynamicDeltaSource) throws TriggerCompilationException {
		return new AnalysisStepDeltaSource<>(field, fieldStack,
				placeholderIndexName("", dynamicDeltaSource.value(), field), dynamicDeltaSource.value());
	}

	/** Returns the name of the index. */
	public IIndexName getIndexName() {
		return indexName;
	}

	/** Returns the type of the index. */
	public Class<? extends T> getIndexClass() {
		return indexClass;
	}

	/**
	 * Sets the field in the given analysis step to the given delta; the changed store keys of an index that translates
	 * its deltas ({@link IDeltaTranslatingIndex}) are translated by it first; a field of type {@link IndexDelta}
	 * receives the keys as strings.
	 */
	public void setDelta(AnalysisStepBase instance, IIndexDelta delta) {
		if (delta instanceof KeyDelta keyDelta && IDeltaTranslatingIndex.class.isAssignableFrom(indexClass)) {
			try {
				delta = (IIndexDelta) ((IDeltaTranslatingIndex<?>) indexClass.getConstructor(IStore.class)
						.newInstance(new InMemoryStore())).resolveDelta(keyDelta);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot translate the delta of " + indexClass.getName(), e);
			}
		} else if (delta instanceof KeyDelta keyDelta && getField().getType() == IndexDelta.class) {
			delta = keyDelta.asLogDelta();
		}
		set(instance, delta);
	}

	@Override
	protected String getToStringPrefix() {
		return "delta source: " + indexName;
	}
}
