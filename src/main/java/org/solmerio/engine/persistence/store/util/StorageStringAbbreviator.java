package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** View of an {@link IStorageAbbreviator} that represents abbreviations as plain numbers. */
public class StorageStringAbbreviator {

	/** The abbreviator. */
	private final IStorageAbbreviator abbreviator;

	/** Constructor. */
	public StorageStringAbbreviator(IStorageAbbreviator abbreviator) {
		this.abbreviator = abbreviator;
	}

	/** Returns the number abbreviating the string. */
	public int abbreviate(String string) throws StorageException {
		return abbreviator.abbreviate(string).getId();
	}

	/** Returns the numbers abbreviating the strings, in their order. */
	public List<Integer> abbreviate(List<String> strings) throws StorageException {
		List<Integer> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(abbreviate(string));
		}
		return result;
	}

	/** Returns the string abbreviated by the number. */
	public String unabbreviate(int abbreviation) throws StorageException {
		return abbreviator.unabbreviate(StorageAbbreviation.of(abbreviation));
	}

	/** Returns the numbers abbreviating the strings by string. */
	public Map<String, Integer> buildAbbreviationMap(Collection<String> strings) throws StorageException {
		Map<String, Integer> result = new HashMap<>();
		for (String string : strings) {
			result.put(string, abbreviate(string));
		}
		return result;
	}

	/** Returns the strings abbreviated by the numbers by number. */
	public Map<Integer, String> buildUnabbreviationMap(Collection<Integer> abbreviations) throws StorageException {
		Map<Integer, String> result = new HashMap<>();
		for (int abbreviation : abbreviations) {
			result.put(abbreviation, unabbreviate(abbreviation));
		}
		return result;
	}
}
