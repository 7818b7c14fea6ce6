package com.melnevo.index.tests.information_retrieval.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;

/** Mapping of terms to frequencies */
public class TermFrequencies {

	/**
	 * Held as given, not copied, so later changes to the passed map show through this object.
	 */
	private final Map<Term, Double> termFrequencies;

	public TermFrequencies(Map<Term, Double> termFrequencies) {
		this.termFrequencies = termFrequencies;
	}

	/** Gets the frequency of the given term */
	public double getTermFrequency(Term term) {
		// Terms not in the map count as frequency 0.0 rather than failing.
		return termFrequencies.getOrDefault(term, 0.0);
	}

	/** Gets the set of terms */
	public Set<Term> getTermSet() {
		return termFrequencies.keySet();
	}

	@Override
	public String toString() {
		return termFrequencies.toString();
	}

	/**
	 * For each of the given term frequencies, return a new map of frequencies where
	 * each term is the expansion of the abbreviation in the original term
	 * frequencies.
	 */
	public static List<Map<String, Double>> getExpansionsOf(List<Map<Term, Double>> termFrequencies,
			IStorageAbbreviator abbreviator) throws StorageException {
		// Collect all abbreviations once, without duplicates and in encounter order
		Set<StorageAbbreviation> abbreviations = termFrequencies.stream()
				.flatMap(frequencies -> frequencies.keySet().stream()).map(Term::getAbbreviation)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// One bulk lookup for all abbreviations across every map instead of one call per map.
		Map<StorageAbbreviation, String> unabbreviated = abbreviator.unabbreviateAsMap(abbreviations);
		List<Map<String, Double>> expansions = new ArrayList<>(termFrequencies.size());
		for (Map<Term, Double> frequencies : termFrequencies) {
			Map<String, Double> expansion = new LinkedHashMap<>();
			for (Map.Entry<Term, Double> entry : frequencies.entrySet()) {
				// Terms whose abbreviations expand to the same string overwrite each other, with
				// the last entry in iteration order winning.
				expansion.put(unabbreviated.get(entry.getKey().getAbbreviation()), entry.getValue());
			}
			expansions.add(expansion);
		}
		// The result has one map per input map, in the same order, and each keeps its input's
		// entry order.
		return expansions;
	}
}
