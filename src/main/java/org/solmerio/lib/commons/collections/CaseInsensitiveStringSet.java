package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Collection;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/** A set of strings that compares them ignoring case. */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Creates a set of the given strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		addAll(strings);
	}

	/** Returns the contained string that equals the given one ignoring case, or {@code null}. */
	public @Nullable String get(String string) {
		String candidate = ceiling(string);
		if (candidate != null && candidate.equalsIgnoreCase(string)) {
			return candidate;
		}
		return null;
	}
}
