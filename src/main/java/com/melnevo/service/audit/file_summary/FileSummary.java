/*
 * Tallies, per lowercased file extension, how many files a directory tree holds and how many lines
 * of code they contain. The constructor builds an include/exclude pattern matcher, walks the
 * directory once and fills two counter sets keyed by the same extensions.
 * getLinesOfCodeAndNumberOfFiles then joins them into pairs sorted by lines of code, largest
 * first. An I/O failure during the walk surfaces from the constructor as the original IOException.
 */
package com.melnevo.service.audit.file_summary;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.analysis.structure.LOCAnalyzer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class FileSummary {
	private final CounterSet<String> linesOfCodeMap;
	private final CounterSet<String> numberOfFiles;
	protected IncludeExcludeAntPatternSupport patternMatcher;

	/** Inner class to record line of code and number of files data entry */
	public record FileSummaryInfoRecord(@JsonProperty int numberOfFiles, @JsonProperty int linesOfCode) {
	}

	public FileSummary(String path, List<String> includes, List<String> excludes) throws IOException {
		patternMatcher = new IncludeExcludeAntPatternSupport(false, includes, excludes);
		linesOfCodeMap = new CounterSet<>();
		numberOfFiles = new CounterSet<>();
		// Counting happens eagerly in the constructor, so a path that is not an existing directory
		// makes construction fail.
		createFileSummary(path);
	}

	/**
	 * Converts Map to PairList and returns it. The record FileSummaryInfoRecord is used to propagate the number of
	 * files and lines of code information using the first entry (number of files) and the second entry (line of code).
	 */
    @SuppressWarnings("java:S5959")
	public PairList<String, FileSummaryInfoRecord> getLinesOfCodeAndNumberOfFiles() {
		// Sized to the number of extensions, which is exactly how many pairs the loop adds.
		PairList<String, FileSummaryInfoRecord> linesOfCodeAndNumberOfFiles = new PairList<>(
				linesOfCodeMap.getKeys().size());

		for (String fileType : linesOfCodeMap.getKeys()) {
			// Both counters are incremented together for each file, so every extension key here
			// also has a file count.
			FileSummaryInfoRecord fileSummaryInfo = new FileSummaryInfoRecord(numberOfFiles.getValue(fileType),
					linesOfCodeMap.getValue(fileType));
			linesOfCodeAndNumberOfFiles.add(fileType, fileSummaryInfo);
		}

		// Sort as Map is unsorted - sort with second value of record in descending order
		linesOfCodeAndNumberOfFiles.sort(
				Comparator.comparing(entry -> entry.getSecond().linesOfCode, Comparator.reverseOrder()));
		return linesOfCodeAndNumberOfFiles;
	}

	private void createFileSummary(String directoryName) throws IOException {
		Path directory = Paths.get(directoryName);
		if (!Files.isDirectory(directory)) {
			throw new IOException("The path " + directory + " does not denote an existing directory!");
		}

		try (Stream<Path> paths = Files.walk(directory).filter(Files::isRegularFile)
				.filter(path -> isIncludedInSummary(directory.relativize(path)))) {
			paths.forEach(path -> {
				try {
					String fileExtension = FileSystemUtils.getFileExtension(path.toFile());
					// Files without an extension fall under the empty key, and lowercasing merges
					// JAVA with java.
					String fileType = StringUtils.emptyIfNull(fileExtension).toLowerCase();
					int loc = calculateLinesOfCode(path);
					linesOfCodeMap.inc(fileType, loc);
					numberOfFiles.inc(fileType);
				} catch (IOException e) {
					// The lambda cannot throw a checked exception, so the IOException is wrapped
					// here and unwrapped by the outer catch.
					throw new UncheckedIOException(e);
				}
			});
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	private boolean isIncludedInSummary(Path relativePath) {
		return patternMatcher.isIncluded(relativePath.toString());
	}

	private static int calculateLinesOfCode(Path path) throws IOException {
		// ISO-8859-1 maps every byte to a character, so reading never fails on bytes that are
		// invalid in the file's real encoding.
		Charset charset = StandardCharsets.ISO_8859_1;
		try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
			return LOCAnalyzer.countLoc(reader);
		}
	}
}
