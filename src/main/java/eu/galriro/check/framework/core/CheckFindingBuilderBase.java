package eu.galriro.check.framework.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Abstract builder for IndexFindings for Checks. Allows for the adding of
 * properties like sibling or secondary locations.
 */
public abstract class CheckFindingBuilderBase {

	/** The formal unique id of the check. */
	private final String checkId;

	/** The formal unique id of the category of the check. */
	private final String category;

	/** The ElementLocation at which the finding is created. */
	private final @Nullable ElementLocation mainLocation;

	/** Detailed description of the finding. */
	private final String message;

	/* Optional fields */

	private @Nullable Map<String, Object> findingProperties = null;

	/* Guideline -> rule names in that guideline */
	private @Nullable SetMap<String, String> guidelineMapping = null;

	/** set of related locations that are at least as important to the finding. */
	private @Nullable List<ElementLocation> siblingLocations = null;

	/** set of related locations that have lesser importance to the finding. */
	private @Nullable List<ElementLocation> secondaryLocations = null;

	protected CheckFindingBuilderBase(String id, String category, String message, ElementLocation location) {
		CCSMAssert.isNotNull(id);
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(message);

		this.checkId = id;
		this.category = category;
		this.message = message;
		this.mainLocation = location;
	}


	/**
	 * Creates a finding from the given data in the builder using
	 * {@link IndexFinding#IndexFinding(String, String, String, ElementLocation)}.
	 * <b>Note: </b> This method assumes the builder is fully set up, if not, it will
	 * assert.
	 * <p>
	 * This method will call {@link #createFinding()} as well as
	 * {@link #storeFinding(IndexFinding)} if a main location is present.
	 */
	public void createAndStore() {

		// A finding without a main location is silently dropped, not stored and not asserted.
		if (mainLocation == null) {
			// i.e. all lines ignored or not in actual input
			return;
		}

		IndexFinding finding = createFinding();
		storeFinding(finding);
	}

	/**
	 * Handle the resulting {@link IndexFinding} in subclass.
	 */
	abstract protected void storeFinding(IndexFinding finding);

	/**
	 * Creates the IndexFinding from the Builder's input including additional
	 * attributes that were set. Asserts that all necessary data have been
	 * transmitted to the builder.
	 */
	private @NonNull IndexFinding createFinding() {
		// With the constructor's asserts and the null return above, this only guards against
		// subclasses or later changes that break those guarantees.
		if (checkId == null || category == null || mainLocation == null || message == null) {
			CCSMAssert.fail("Can't create finding. Missing mandatory properties.");
		}

		IndexFinding finding = new IndexFinding(checkId, category, message, mainLocation);
		if (findingProperties != null) {
			finding.addProperties(findingProperties);
		}
		if (siblingLocations != null) {
			finding.addSiblingLocations(siblingLocations);
		}
		if (secondaryLocations != null) {
			finding.addSecondaryLocations(secondaryLocations);
		}
		// Set unconditionally, so a builder without a mapping passes null through to the finding.
		finding.setGuidelineMapping(guidelineMapping);
		return finding;
	}

	/**
	 * Set the guideline mapping
	 * 
	 * @param guidelineMapping guideline -> rule names in that guideline
	 */
	public void setGuidelineMapping(SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
	}

	/**
	 * Adds custom properties that are also displayed in the web interface
	 */
	public CheckFindingBuilderBase addFindingProperties(FindingPropertyList findingProperties) {
		// A null list leaves the builder unchanged, so callers may pass optional properties
		// directly.
		if (findingProperties == null) {
			return this;
		}
		if (this.findingProperties == null) {
			this.findingProperties = new HashMap<>();
		}
		// Later calls overwrite earlier values stored under the same key.
		this.findingProperties.putAll(findingProperties.getPropertyList());
		return this;
	}

	/**
	 * Adds sibling locations, i.e. related locations that are at least as
	 * important to the finding.
	 */
	@SuppressWarnings("hiding")
	public CheckFindingBuilderBase addSiblingLocations(List<? extends ElementLocation> siblingLocations) {
		if (this.siblingLocations == null) {
			this.siblingLocations = new ArrayList<>();
		}
		// Repeated calls accumulate; duplicate locations are kept.
		this.siblingLocations.addAll(siblingLocations);
		return this;
	}

	/**
	 * Adds secondary locations, i.e. related locations that have lesser importance
	 * to the finding.
	 */
	@SuppressWarnings("hiding")
	public CheckFindingBuilderBase addSecondaryLocations(List<? extends ElementLocation> secondaryLocations) {
		if (this.secondaryLocations == null) {
			this.secondaryLocations = new ArrayList<>();
		}
		this.secondaryLocations.addAll(secondaryLocations);
		return this;
	}

}
