package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * The option type is kept next to the path so the original compiler argument can be rebuilt.
 */
@IndexValueClass(containedInBackup = true)
public record IncludeSearchPathEntry(
		@JsonProperty EIncludePathSearchType searchPathType,
		@JsonProperty String searchPath
) implements Serializable {

	/**
	 * Relative on purpose, since it is appended to the sysroot after a slash is ensured.
	 */
	private static final String SYSROOT_DEFAULT_DIRECTORY = "usr/include";

	@Override
	public @NonNull String toString() {
		// Example: an I_MSVC entry for C:\inc prints as -I "C:\inc", not with /I.
		return searchPathType.getExternalToolOptionString() + " \"" + searchPath + "\"";
	}

	/**
	 * Returns this entry as the pair of argument elements in which it appears on
	 * the command line, with the option first and the search path as the
	 * following argument. The option is emitted verbatim as returned by
	 * {@link EIncludePathSearchType#getOptionString()}; note that
	 * {@link #toString()} uses the quoted external-tool form instead, which is
	 * not a usable compiler argument.
	 */
	public List<String> toArgumentElements() {
		return List.of(searchPathType.getOptionString(), searchPath);
	}

	/**
	 * Returns {@link #searchPath} modified to be used as an argument for commands for external tools like Clang. In
	 * most cases, that's the raw path, but for {@link EIncludePathSearchType#ISYSROOT} and 
	 * {@link EIncludePathSearchType#MINUS_MINUS_SYSROOT}, we need to add {@link #SYSROOT_DEFAULT_DIRECTORY} to the 
	 * path.
	 */
	public @NonNull String resolvedSearchPath() {
		return switch (searchPathType) {
			// Example: sysroot "/opt/sdk" and "/opt/sdk/" both resolve to "/opt/sdk/usr/include".
			case MINUS_MINUS_SYSROOT, ISYSROOT -> StringUtils.ensureEndsWith(searchPath, "/") + SYSROOT_DEFAULT_DIRECTORY;
			default -> searchPath;
		};
	}
}
