package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstraction in the way the parameters of an analysis step are handled
 * internally. Instances of this class represent the usage of a
 * {@link IndexAccess} annotated field.
 */
public class AnalysisStepIndexAccess extends AnalysisStepIndexAccessBase {

	/** See {@link #getAccessMode()}. */
	private final IndexAccess indexAccess;

	/** Constructor. See class documentation. */
	AnalysisStepIndexAccess(Field field, List<Field> fieldStack, IndexAccess indexAccess)
			throws TriggerCompilationException {

		super(field, fieldStack, resolveIndexName(field, indexAccess));
		this.indexAccess = indexAccess;

		// In ALL_PARENT_REVISIONS_READ_ONLY mode the field is a List. Its element type was already
		// checked during name resolution, so it is skipped here.
		if (indexAccess.value() != EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY
				&& !IProjectIndexBase.class.isAssignableFrom(field.getType())) {
			throw new TriggerCompilationException(
					"May use index access annotation only for project indexes, not for "
							+ field.getType().getSimpleName());
		}
	}

	/**
	 * Returns the index name for the concrete index field. In special case this
	 * can differ like in {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY}.
	 */
	private static String resolveIndexName(Field field, IndexAccess indexAccess)
			throws TriggerCompilationException {
		// This mode must be handled first, because the field type is List and not an index class.
		if (indexAccess.value() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			return resolveIndexNameForAllParentRevisionsMode(field, indexAccess);
		}

		if (StringUtils.isEmpty(indexAccess.indexName())) {
			return resolveIndexNameFromIndexClass(field.getType(), field);
		} else {
			return indexAccess.indexName();
		}
	}

	/**
	 * Resolves the index name to be accessible for the given field.
	 */
	private static String resolveIndexNameForAllParentRevisionsMode(Field field,
			IndexAccess indexAccess) throws TriggerCompilationException {
		// This is an exact equality check, so ArrayList or any other List subtype is rejected.
		if (!field.getType().equals(List.class)) {
			throw new TriggerCompilationException(
					"Field " + field + " annotated with mode "
							+ EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY
							+ " must be of type List");
		}

		// The index class is the list element type. For example, List<FooIndex> gives FooIndex.
		Class<?> indexClass = AnalysisStepParameter.getNthGenericTypeArgument(field, 0);
		if (!IProjectIndexBase.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException(
					"May use index access annotation only for project indexes, not for "
							+ indexClass.getSimpleName());
		}

		// The explicit name is checked only after the type checks, so a named access still needs a
		// project index element type.
		if (!StringUtils.isEmpty(indexAccess.indexName())) {
			return indexAccess.indexName();
		}

		return resolveIndexNameFromIndexClass(indexClass, field);
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/**
	 * Analysis steps may opt-out from collecting deltas (for these indexes) by
	 * setting the access mode to something different than
	 * {@link EIndexAccessMode#READ_WRITE} or by {@link IndexAccess#skipDeltaCreation()}.
	 */
	public boolean isSkipDeltaCreation() {
		// Every mode except READ_WRITE skips delta creation, including
		// PREVIOUS_REVISION_READ_ONLY.
		return getAccessMode() != EIndexAccessMode.READ_WRITE || indexAccess.skipDeltaCreation();
	}

	/**
	 * The index class that this index access is referencing. By default this is
	 * the field type. In special cases the index class is parsed from generic
	 * parameters like {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY}.
	 */
	@Override
	public Class<?> getIndexClass() {
		// The class is re-derived from the generic argument on every call. The constructor already
		// proved that this resolves.
		if (getAccessMode() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			try {
				return AnalysisStepParameter.getNthGenericTypeArgument(getField(), 0);
			} catch (TriggerCompilationException e) {
				// This already checked during construction so this state is
				// impossible and construction time checks get updated, if more
				// checks are added here.
				throw new AssertionError("Failed to determine generic parameter for " + getField()
						+ ": " + e.getMessage(), e);
			}
		}

		return super.getIndexClass();
	}

	@Override
	protected String getToStringPrefix() {
		return "index access: " + getIndexName();
	}
}
