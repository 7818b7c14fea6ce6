package org.solmerio.engine.core.pattern;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Include/exclude support with Ant patterns (e.g. {@code src/**}{@code /*.java}) for paths. */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	private static final long serialVersionUID = 1L;

	/** Whether patterns match case-sensitively. */
	private final boolean caseSensitive;

	/** Creates the support without patterns (including everything). */
	public IncludeExcludeAntPatternSupport() {
		this(List.of(), List.of());
	}

	/** Creates the case-sensitive support. */
	public IncludeExcludeAntPatternSupport(List<String> includePatterns, List<String> excludePatterns) {
		this(true, includePatterns, excludePatterns);
	}

	/** Constructor. */
	public IncludeExcludeAntPatternSupport(boolean caseSensitive, List<String> includePatterns,
			List<String> excludePatterns) {
		super(List.of(), List.of());
		this.caseSensitive = caseSensitive;
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	@Override
	protected Pattern compile(String pattern) {
		return AntPatternUtils.convertPattern(pattern, caseSensitive);
	}

	/**
	 * Whether paths below the directory may be included: the directory is not excluded as a whole, and there are no
	 * include patterns or one whose fixed beginning is compatible with the directory.
	 */
	public boolean canSubPathsBeIncluded(String directory) {
		String prefix = directory.endsWith("/") ? directory : directory + "/";
		if (isExplicitlyExcluded(prefix + "x") && isExplicitlyExcluded(prefix + "x/y")) {
			return false;
		}
		if (getIncludePatterns().isEmpty()) {
			return true;
		}
		for (String include : getIncludePatterns()) {
			String fixedPart = include.split("[*?]", 2)[0];
			if (fixedPart.startsWith(prefix) || prefix.startsWith(fixedPart)
					|| (!caseSensitive && (fixedPart.toLowerCase().startsWith(prefix.toLowerCase())
							|| prefix.toLowerCase().startsWith(fixedPart.toLowerCase())))) {
				return true;
			}
		}
		return false;
	}
}
