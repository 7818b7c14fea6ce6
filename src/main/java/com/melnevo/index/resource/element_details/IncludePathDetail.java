package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This token stores the paths used to find include files.
 */
@IndexValueClass(containedInBackup = true)
public class IncludePathDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	@JsonProperty
	private List<IncludeSearchPathEntry> includeSearchPaths = new ArrayList<>();

	/**
	 * Entries are appended in call order, and that order is kept as the search order; duplicates
	 * are not removed.
	 */
	public void addToPath(EIncludePathSearchType searchType, String pathElement) {
		includeSearchPaths.add(new IncludeSearchPathEntry(searchType, pathElement));
	}

	/**
	 * Appends the other detail's entries by reference without copying; passing this detail itself
	 * would add its entries a second time.
	 */
	public void addToPath(IncludePathDetail includePathDetail) {
		includeSearchPaths.addAll(includePathDetail.includeSearchPaths);
	}

	/** Adds all path elements to the include paths with {@link EIncludePathSearchType#I_GCC}. */
	public void addToPath(Collection<String> pathElements) {
		pathElements.forEach(
				path -> includeSearchPaths.add(new IncludeSearchPathEntry(EIncludePathSearchType.I_GCC, path)));
	}

	/**
	 * Removes include search paths where {@link IncludeSearchPathEntry#searchPath()} matches the given pattern as
	 * a whole. To search for a substring, pad the pattern with <code>.*</code> on each side.
	 */
	public void removeSearchPathsWithMatching(Pattern searchPattern) {
		// Uses matches(), not find(), so a pattern like "usr" removes only the exact path "usr"
		// and not "/usr/include".
		includeSearchPaths.removeIf(searchPath -> searchPattern.matcher(searchPath.searchPath()).matches());
	}

	/**
	 * Returns the search paths which may have to be reformatted, like 
	 * {@link EIncludePathSearchType#ISYSROOT} entries.
	 */
	public List<String> getResolvedIncludeSearchPaths() {
		// Returns a new unmodifiable list; sysroot entries come back with "usr/include" appended,
		// so it does not mirror the raw paths.
		return includeSearchPaths.stream().map(IncludeSearchPathEntry::resolvedSearchPath).toList();
	}

	/**
	 * Returns the raw include-search-path entries, each retaining its
	 * {@link EIncludePathSearchType}. Consumers that re-inject these into a tool
	 * (e.g. Clang) can rebuild the original compiler arguments from them.
	 */
	public List<IncludeSearchPathEntry> getIncludeSearchPathEntries() {
		// Returns the live backing list, so a caller's changes alter this detail.
		return includeSearchPaths;
	}
}
