package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * A {@link QualityReport} is a quality report persisted in the index.
 */
@IndexValueClass(containedInBackup = true)
public class QualityReport extends QualityArtifactDescriptor {

	private static final long serialVersionUID = 1L;

	/** The slides of the report. */
	@JsonProperty
	private List<ReportSlideBase> slides;

	/** Indicates whether the slides' captions/slide numbers should be displayed */
	@JsonProperty
	private boolean showSlideNumbers;

	/** The id of the retrospective if this report is attached to one, else <code>null</code> */
	@JsonProperty
	private @Nullable String retrospectiveId;

	/** A string describing the entity that generated the report. */
	@JsonProperty
	private @Nullable String generatedBy;

	/** Constructor of the {@link QualityReport}. */
	@JsonCreator
	public QualityReport(
			@JsonProperty QualityArtifactMetaInfo metaInfo,
			@JsonProperty QualityArtifactProfile qualityArtifactProfile,
			@JsonProperty @Nullable String retrospectiveId,
			@JsonProperty List<ReportSlideBase> slides,
			@JsonProperty boolean showSlideNumbers,
			@JsonProperty @Nullable String generatedBy) {
		// The profile and meta-info are held by the base class; this class adds only the slides,
		// the display flag and the two optional strings.
		super(metaInfo, qualityArtifactProfile);
		this.retrospectiveId = retrospectiveId;
		// A null slides argument fails here. The list is first wrapped in an ArrayList, which is
		// Serializable, before it is cloned.
		this.slides = SerializationUtils
				.cloneBySerialization((new ArrayList<ReportSlideBase>(slides)));
		this.showSlideNumbers = showSlideNumbers;
		this.generatedBy = generatedBy;
	}

	/** Convenience constructor meant for testing. */
	@TestOnly
	public QualityReport(QualityArtifactMetaInfo metaInfo, QualityArtifactProfile profile) {
		// Starts with an empty mutable slide list, no retrospective and no generator.
		this(metaInfo, profile, null, new ArrayList<>(), false, null);
	}

	/** @return the {@link #retrospectiveId} */
	public @Nullable String getRetrospectiveId() {
		return retrospectiveId;
	}

	/** Sets the {@link #retrospectiveId} */
	public void setRetrospectiveId(@Nullable String retrospectiveId) {
		this.retrospectiveId = retrospectiveId;
	}

	/**
	 * @return the {@link #generatedBy}
	 */
	public @Nullable String getGeneratedBy() {
		return generatedBy;
	}

	/**
	 * Sets the {@link #generatedBy}
	 */
	public void setGeneratedBy(@Nullable String generatedBy) {
		this.generatedBy = generatedBy;
	}

	/**
	 * Adds a slide to the list.
	 */
	public void addSlide(ReportSlideBase<?, ?> slide) {
		slides.add(slide);
	}

	/**
	 * Inserts a slide before the slide at index.
	 */
	public void insertSlide(int index, ReportSlideBase<?, ?> slide) {
		// The index must lie between 0 and the current slide count, or List.add throws.
		slides.add(index, slide);
	}

	/**
	 * Sets the {@link #showSlideNumbers}
	 */
	public void setShowSlideNumbers(boolean showSlideNumbers) {
		this.showSlideNumbers = showSlideNumbers;
	}

	/**
	 * Gets the {@link #showSlideNumbers}
	 */
	public boolean getShowSlideNumbers() {
		return showSlideNumbers;
	}

	/**
	 * Replaces the slide with the given id by the new slide.
	 */
	public void setReportSlide(String targetSlideId, ReportSlideBase<?, ?> newSlide) {
		int slideIndex = getSlideIndex(targetSlideId);
		// An unknown id fails the assertion instead of adding the slide.
		CCSMAssert.isFalse(slideIndex == -1, "Could not find slide with id '" + targetSlideId + "'");
		slides.set(slideIndex, newSlide);
	}

	/** Remove the slide with the given id from the report */
	public void removeSlide(String slideId) {
		// Removes only the first slide with this id; an unknown id leaves the report unchanged.
		int slideIndex = getSlideIndex(slideId);
		if (slideIndex > -1) {
			slides.remove(slideIndex);
		}
	}

	/** Returns the index of the slide with the given id or -1 if no slide can be found */
	public int getSlideIndex(String targetSlideId) {
		// The target id must not be null, while slides with a null id simply never match.
		return CollectionUtils.indexOfFirstMatch(slides, slide -> targetSlideId.equals(slide.getId()));
	}

	/**
	 * Finds a slide of the report by its id. If no slide with the given id can be found, <code>null</code> is
	 * returned.
	 */
	public @Nullable ReportSlideBase findSlideById(String targetSlideId) {
		int slideIndex = getSlideIndex(targetSlideId);
		if (slideIndex == -1) {
			return null;
		}

		return slides.get(slideIndex);
	}

	@Override
	public int hashCode() {
		// Only the slide count enters the hash and equality, so reports differing only in slide
		// contents are equal.
		return Objects.hash(getQualityArtifactProfile(), getMetaInfo(), slides.size());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Exact class comparison keeps a QualityReport from ever being equal to a subclass
		// instance.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		QualityReport other = (QualityReport) obj;

		return Objects.equals(getMetaInfo(), other.getMetaInfo()) &&
				Objects.equals(getQualityArtifactProfile(), other.getQualityArtifactProfile()) &&
				Objects.equals(slides.size(), other.slides.size());
	}

	/**
	 * Remove all slides of the report whose slide parameters mark them as hidden.
	 */
	public void removeHiddenSlidesFromReport() {
		// We cannot remove elements from the slides list while iterating over it.
		// Therefore, we first gather all slides to be removed and remove
		// them in another loop.
		List<String> idsToRemove = new ArrayList<>();

		slides.forEach(reportSlide -> {
			if (reportSlide.getSlideParameters().slideIsHidden()) {
				idsToRemove.add(reportSlide.getId());
			}
		});
		// Each collected id removes the first slide still carrying it, so two hidden slides
		// sharing an id cause two removals.
		idsToRemove.forEach(this::removeSlide);
	}

	/**
	 * @return the {@link #slides}
	 */
	public List<ReportSlideBase> getSlides() {
		// This returns the live list, so changes by the caller change the report directly.
		return slides;
	}
}
