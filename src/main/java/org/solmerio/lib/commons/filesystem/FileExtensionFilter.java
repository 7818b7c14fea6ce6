package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Accepts files (not directories) with one of the given extensions, compared case-insensitively. */
public class FileExtensionFilter implements FileFilter {

	/** The accepted extensions (lower case, without dot). */
	private final Set<String> extensions;

	/** Creates a filter accepting the given extensions (without dot). */
	public FileExtensionFilter(String... extensions) {
		this.extensions = Stream.of(extensions).map(extension -> extension.toLowerCase(Locale.ROOT))
				.collect(Collectors.toSet());
	}

	@Override
	public boolean accept(File file) {
		String extension = FileSystemUtils.getFileExtension(file);
		return file.isFile() && extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
	}
}
