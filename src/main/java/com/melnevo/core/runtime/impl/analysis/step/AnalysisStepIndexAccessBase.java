package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;

/**
 * An annotated field of an analysis step that receives an index: a project index ({@link
 * AnalysisStepProjectIndexAccess}) or a global index ({@link AnalysisStepGlobalIndexAccess}).
 *
 * @param <T> the type of the index
 */
public abstract class AnalysisStepIndexAccessBase<T> extends AnalysisStepMemberAccessorBase {

	/** The name of the accessed index. */
	private final IIndexName indexName;

	/** The type of the accessed index. */
	private final Class<? extends T> indexClass;

	/** Constructor. */
	protected AnalysisStepIndexAccessBase(Field field, List<Field> fieldStack, IIndexName indexName,
			Class<? extends T> indexClass) {
		super(field, fieldStack);
		this.indexName = indexName;
		this.indexClass = indexClass;
	}

	/** Returns the name of the accessed index. */
	public IIndexName getIndexName() {
		return indexName;
	}

	/** Returns the type of the accessed index (the element type for list fields). */
	public Class<? extends T> getIndexClass() {
		return indexClass;
	}

	/** Returns how the index is accessed. */
	public abstract EIndexAccessMode getAccessMode();

	/** Sets the field in the given analysis step to the given index (or list of indexes). */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}
}
