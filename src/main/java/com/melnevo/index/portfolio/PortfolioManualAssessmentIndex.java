package com.melnevo.index.portfolio;

import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * An Index for managing, storing, and retrieving portfolio quality goal
 * assessments.
 */
@Index(name = PortfolioManualAssessmentIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class PortfolioManualAssessmentIndex implements IProjectIndex {

	public static final String INDEX_NAME = "portfolio-manual-assessments";

	/**
	 * The key to store a manual assessment as the selected (current active) assessment.
	 */
	private static final String SELECTED_MANUAL_ASSESSMENT_KEY = "selected-manual-assessment-key";

	/**
	 * The delegate that handles the key-value storage.
	 */
	private final ValueIndex<QualityGoalManualAssessment> delegate;

	/**
	 * Creates a new PortfolioManualAssessmentIndex instance using the given
	 * store.
	 */
	public PortfolioManualAssessmentIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Retrieves the currently selected quality goal assessment. If no
	 * assessment has been selected yet, this method will return null.
	 */
	public @Nullable QualityGoalManualAssessment getSelectedManualAssessment() throws StorageException {
		return delegate.getValue(SELECTED_MANUAL_ASSESSMENT_KEY);
	}

	/**
	 * Retrieves the quality goal assessment selected for the project of the given portfolio entry, or null if none has
	 * been selected. The selection is stored once per project (see {@link #setSelectedManualAssessment}), so every
	 * entry of the project shows the same one.
	 */
	public @Nullable QualityGoalManualAssessment getSelectedManualAssessment(UUID entryId) throws StorageException {
		return getSelectedManualAssessment();
	}

	/**
	 * Sets a specified quality goal assessment as the selected one.
	 */
	public void setSelectedManualAssessment(@Nullable QualityGoalManualAssessment selected) throws StorageException {
		if (selected == null) {
			delegate.removeValue(SELECTED_MANUAL_ASSESSMENT_KEY);
		} else {
			delegate.setValue(SELECTED_MANUAL_ASSESSMENT_KEY, selected);
		}
	}

	/**
	 * Retrieves all quality goal assessments stored in the index, excluding the
	 * entry under the selected-assessment key.
	 */
	public @Nullable List<QualityGoalManualAssessment> getAllAssessments() throws StorageException {
		// The selected assessment is a copy stored under its own key, so it must be filtered out
		// here or it would appear twice in the list.
		List<String> keys = delegate.getAllKeys().stream()
				.filter(key -> !key.startsWith(SELECTED_MANUAL_ASSESSMENT_KEY))
				.toList();

		return delegate.getValues(keys);
	}

	/**
	 * Adds a new quality goal assessment to the index and sets it as the
	 * selected assessment.
	 */
	public void addAssessment(QualityGoalManualAssessment manualAssessment) throws StorageException {
		// Assessments are keyed by their creation timestamp, so two assessments with the same
		// createdAt overwrite each other.
		delegate.setValue(String.valueOf(manualAssessment.createdAt()), manualAssessment);
		setSelectedManualAssessment(manualAssessment);
	}

	/**
	 * Removes an existing quality goal assessment from the index.
	 */
	public void removeAssessment(QualityGoalManualAssessment manualAssessment) throws StorageException {
		delegate.removeValue(String.valueOf(manualAssessment.createdAt()));
		QualityGoalManualAssessment selectedAssessment = getSelectedManualAssessment();
		// Assessments are matched by creation timestamp, not by identity, because the selected
		// entry is stored as a separate copy.
		if (selectedAssessment != null && selectedAssessment.createdAt() == manualAssessment.createdAt()) {
			// Clearing the selection keeps it from pointing to an assessment that no longer exists
			// in the list.
			delegate.removeValue(SELECTED_MANUAL_ASSESSMENT_KEY);
		}
	}
}
