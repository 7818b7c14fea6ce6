package org.solmerio.engine.index.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The licensed features of one kind (e.g. languages), kept as set and as the comma separated string they are written
 * as in the license file.
 */
public class LicensedFeatureCollection<E extends Enum<?>> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separator of the features in the string form. */
	private static final String SEPARATOR = ",";

	/** The licensed features. */
	@JsonProperty("features")
	private final Set<E> features = new LinkedHashSet<>();

	/** The features as written in the license. */
	@JsonProperty("featuresAsString")
	private final String featuresAsString;

	/** Creates a collection of the given features. */
	public LicensedFeatureCollection(Collection<E> features) {
		this.features.addAll(features);
		this.featuresAsString = features.stream().map(Enum::name).collect(Collectors.joining(SEPARATOR));
	}

	/**
	 * Reads the features from the comma separated string of the license. Names that are no constant of the given enum
	 * are left out, and an error naming the kind of feature is added to the given list for each.
	 */
	public LicensedFeatureCollection(String featureName, String featuresAsString, Class<E> featureType,
			Collection<String> errors) {
		this.featuresAsString = featuresAsString;
		for (String name : featuresAsString.split(SEPARATOR)) {
			String trimmedName = name.trim();
			if (trimmedName.isEmpty()) {
				continue;
			}
			Optional<E> feature = Arrays.stream(featureType.getEnumConstants())
					.filter(constant -> constant.name().equals(trimmedName)).findFirst();
			if (feature.isPresent()) {
				features.add(feature.get());
			} else {
				errors.add(featureName + " '" + trimmedName + "' is unknown.");
			}
		}
	}

	/** Returns the licensed features. */
	public Set<E> getFeatures() {
		return features;
	}

	/** Returns the features as written in the license. */
	public String getFeaturesAsString() {
		return featuresAsString;
	}
}
