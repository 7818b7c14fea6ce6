package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * An analysis profile: the languages and tools it analyzes, the global options and the settings of its quality
 * indicators and their analysis groups.
 */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The description, or null. */
	@JsonProperty("description")
	private @Nullable String description;

	/** The analyzed languages. */
	@JsonProperty("languages")
	private final Set<ELanguage> languages;

	/** The analysis tools used. */
	@JsonProperty("tools")
	private final Set<EAnalysisTool> tools;

	/** The quality indicators. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name, @JsonProperty("languages") Set<ELanguage> languages,
			@JsonProperty("tools") Set<EAnalysisTool> tools) {
		super(name);
		this.languages = copy(languages, ELanguage.class);
		this.tools = copy(tools, EAnalysisTool.class);
	}

	private static <E extends Enum<E>> Set<E> copy(@Nullable Set<E> values, Class<E> type) {
		if (values == null || values.isEmpty()) {
			return EnumSet.noneOf(type);
		}
		return EnumSet.copyOf(values);
	}

	/** Returns the description, or null. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	/** Returns the analyzed languages. */
	public Set<ELanguage> getLanguages() {
		return Collections.unmodifiableSet(languages);
	}

	/** Returns the analysis tools used. */
	public Set<EAnalysisTool> getTools() {
		return Collections.unmodifiableSet(tools);
	}

	/**
	 * Returns the analysis group with the given name from the profile's quality indicators (the first one if
	 * several indicators contain a group of that name), or null if there is none.
	 */
	public @Nullable AnalysisGroup getGroup(String groupName) {
		for (QualityIndicator qualityIndicator : getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				if (group.getName().equals(groupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/** Returns the quality indicators. */
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Adds a quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && other instanceof AnalysisProfile that
				&& Objects.equals(description, that.description) && languages.equals(that.languages)
				&& tools.equals(that.tools) && qualityIndicators.equals(that.qualityIndicators)
				&& indicatorNamesAndGroups(qualityIndicators).equals(indicatorNamesAndGroups(that.qualityIndicators));
	}

	/** The names and groups of the indicators, which their equals (options only) leaves out. */
	private static List<List<Object>> indicatorNamesAndGroups(List<QualityIndicator> indicators) {
		return indicators.stream().map(indicator -> Arrays.<Object>asList(indicator.getName(), indicator.getGroups()))
				.toList();
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), languages, tools);
	}
}
