package com.melnevo.index.resource.element_details;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for the include search paths of C/C++ translation units.
 */
public final class IncludeSearchPathUtils {

	/**
	 * The order in which a compiler searches the directories of the different option kinds: quote directories
	 * first, then the {@code -I} directories, then the system directories and the sysroot, and the
	 * {@code -idirafter} directories last.
	 */
	private static final List<List<EIncludePathSearchType>> SEARCH_ORDER = List.of(
			List.of(EIncludePathSearchType.IQUOTE),
			List.of(EIncludePathSearchType.I_GCC, EIncludePathSearchType.I_MSVC),
			List.of(EIncludePathSearchType.ISYSTEM, EIncludePathSearchType.ISYSROOT,
					EIncludePathSearchType.MINUS_MINUS_SYSROOT),
			List.of(EIncludePathSearchType.IDIRAFTER));

	private IncludeSearchPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the directories to search for included files, in the order a compiler searches them. Within one
	 * option kind the order of the entries is kept; a directory that occurs more than once is only searched at its
	 * first position (as compilers ignore duplicate search directories). Sysroot entries resolve to their include
	 * directory.
	 */
	public static List<String> resolveIncludeSearchPaths(List<IncludeSearchPathEntry> entries) {
		Set<String> result = new LinkedHashSet<>();
		for (List<EIncludePathSearchType> searchTypes : SEARCH_ORDER) {
			for (IncludeSearchPathEntry entry : entries) {
				if (searchTypes.contains(entry.searchPathType())) {
					result.add(entry.resolvedSearchPath());
				}
			}
		}
		return new ArrayList<>(result);
	}
}
