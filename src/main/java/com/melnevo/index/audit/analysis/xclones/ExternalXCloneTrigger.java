/*
 * Runs as a privileged job. execute reads the JSON parameter and detect loads normalized statement
 * units: for project files from the content index at the head of the default branch, for external
 * files from disk. Every window of minLength consecutive external units is indexed. Each internal
 * file is then scanned from left to right, every hit is extended against each external occurrence,
 * and the internal range plus all external ranges become one clone class. The status in
 * ExternalXCloneIndex is written as running before detection and marked completed after success or
 * one of the four caught exception types.
 */
package com.melnevo.index.audit.analysis.xclones;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Detects clones between the files of the project (below a uniform path) and an external code base on the local file
 * system (e.g. a third-party library), as configured by the {@link ExternalXClonesParameter}s given as job parameter.
 * Sequences of at least the minimal number of equal normalized units (statements) that occur in both are reported as
 * clone classes of internal and external clones. The progress and results are stored in the
 * {@link ExternalXCloneIndex}.
 */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/** The minimal clone length if none is given. */
	private static final int DEFAULT_MIN_LENGTH = 10;

	@Override
	public void execute() throws Exception {
		ExternalXCloneIndex index = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId())
				.openProjectIndex(ExternalXCloneIndex.class, null);
		// Written before detection, so readers of the index see the job as running while it works.
		ExternalXCloneStatus status = new ExternalXCloneStatus("Running external clone detection...");
		index.updateStatus(status);
		try {
			ExternalXClonesParameter parameter = JsonUtils.deserializeFromJson(jobDescriptor.getParameter(),
					ExternalXClonesParameter.class);
			List<ExternalXCloneClass> cloneClasses = detect(parameter);
			index.setCloneClasses(cloneClasses);
			status.setMessage("Found " + cloneClasses.size() + " clone classes.");
		} catch (SolmeRioException | IOException | PatternSyntaxException | InvalidPathException e) {
			status.setMessage("External clone detection failed.");
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			status.addDetails(String.valueOf(e.getMessage()));
		}
		status.setCompleted();
		index.updateStatus(status);
	}

	private List<ExternalXCloneClass> detect(ExternalXClonesParameter parameter)
			throws StorageException, IOException, SolmeRioException {
		// A zero or negative minLength, including an unset field, falls back to 10 units.
		int minLength = parameter.minLength > 0 ? parameter.minLength : DEFAULT_MIN_LENGTH;
		// An empty include admits every external file; an empty exclude removes none.
		Pattern include = StringUtils.isEmpty(parameter.include) ? null : Pattern.compile(parameter.include);
		Pattern exclude = StringUtils.isEmpty(parameter.exclude) ? null : Pattern.compile(parameter.exclude);

		Map<String, FileUnits> internalFiles = loadInternalFiles(parameter.uniformPath);
		Map<String, FileUnits> externalFiles = loadExternalFiles(Path.of(parameter.externalPath), include, exclude);

		// index the windows of minimal length of the external files
		Map<String, List<int[]>> externalWindows = new HashMap<>();
		// The list gives each external file a numeric index, so a window entry is stored as a
		// compact pair of file index and start unit.
		List<String> externalPaths = new ArrayList<>(externalFiles.keySet());
		for (int file = 0; file < externalPaths.size(); file++) {
			List<String> contents = externalFiles.get(externalPaths.get(file)).contents();
			// A file shorter than minLength has no windows and never matches; with 12 units and
			// minLength 10, windows start at units 0, 1 and 2.
			for (int start = 0; start + minLength <= contents.size(); start++) {
				// The key is the window's unit contents joined by newlines; equal keys group every
				// external position holding the same sequence.
				externalWindows.computeIfAbsent(windowKey(contents, start, minLength), key -> new ArrayList<>())
						.add(new int[] { file, start });
			}
		}

		Map<String, ExternalXCloneClass> cloneClasses = new LinkedHashMap<>();
		for (Map.Entry<String, FileUnits> internal : internalFiles.entrySet()) {
			List<String> contents = internal.getValue().contents();
			int start = 0;
			// A miss advances by one unit; a hit jumps past the matched length, so overlapping
			// windows of the same internal region are not reported twice.
			while (start + minLength <= contents.size()) {
				List<int[]> matches = externalWindows.get(windowKey(contents, start, minLength));
				if (matches == null) {
					start++;
					continue;
				}
				int length = minLength;
				List<ExternalXClone> externalClones = new ArrayList<>();
				for (int[] match : matches) {
					FileUnits external = externalFiles.get(externalPaths.get(match[0]));
					// Each external occurrence is extended on its own. The internal clone takes
					// the longest length, while each external clone keeps its own: matches of 10
					// and 14 units give an internal clone of 14 units and external clones of 10
					// and 14.
					int matchLength = extend(contents, start, external.contents(), match[1], minLength);
					length = Math.max(length, matchLength);
					externalClones.add(external.toClone(externalPaths.get(match[0]), match[1], matchLength));
				}
				ExternalXClone internalClone = internal.getValue().toClone(internal.getKey(), start, length);
				// Classes are keyed by the internal clone's text form; putIfAbsent keeps the first
				// class for a key, and the current map size gives sequential ids 0, 1, 2.
				String key = internalClone.toString();
				cloneClasses.putIfAbsent(key, new ExternalXCloneClass(cloneClasses.size(), length,
						new ArrayList<>(List.of(internalClone)), externalClones));
				start += length;
			}
		}
		return new ArrayList<>(cloneClasses.values());
	}

	/** Returns how many units are equal from the start positions on (at least the minimal length). */
	private static int extend(List<String> first, int firstStart, List<String> second, int secondStart, int minLength) {
		// Starts at minLength because the window already matched those units. With 15 and 20
		// units, both started at 0 and all equal, it stops at 15.
		int length = minLength;
		while (firstStart + length < first.size() && secondStart + length < second.size()
				&& first.get(firstStart + length).equals(second.get(secondStart + length))) {
			length++;
		}
		return length;
	}

	private static String windowKey(List<String> contents, int start, int length) {
		// The subList end is exclusive; callers only pass starts where start plus length fits the
		// list.
		return String.join("\n", contents.subList(start, start + length));
	}

	private Map<String, FileUnits> loadInternalFiles(String uniformPath) throws StorageException {
		// Reads the head of the default branch, so only that branch's current files are compared.
		TokenElementIndex contentIndex = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId())
				.openProjectIndex(TokenElementIndex.class, "content",
						HistoryAccessOption.readHead(getDefaultBranchName()));
		// A null or empty uniformPath selects every path; otherwise the text is passed as a
		// prefix.
		String prefix = StringUtils.isEmpty(uniformPath) ? "" : uniformPath;
		Map<String, FileUnits> files = new LinkedHashMap<>();
		List<String> paths = prefix.isEmpty() ? contentIndex.getAllUniformPaths()
				: contentIndex.getUniformPathsStartingWith(prefix);
		for (TokenElementInfo element : contentIndex.getTokenElements(paths)) {
			// Paths without a token element are skipped.
			if (element != null) {
				files.put(element.getUniformPath(), FileUnits.of(element));
			}
		}
		return files;
	}

	private static Map<String, FileUnits> loadExternalFiles(Path directory, Pattern include, Pattern exclude)
			throws IOException, SolmeRioException {
		// A missing directory throws SolmeRioException, which execute records in the status.
		if (!Files.isDirectory(directory)) {
			throw new SolmeRioException("The external directory does not exist: " + directory);
		}
		Map<String, FileUnits> files = new LinkedHashMap<>();
		// try-with-resources closes the walk stream, which holds open directory handles.
		try (Stream<Path> paths = Files.walk(directory)) {
			for (Path file : paths.filter(Files::isRegularFile).toList()) {
				// Backslashes become slashes, so patterns and language detection see the same
				// relative paths on every platform.
				String relativePath = directory.relativize(file).toString().replace('\\', '/');
				// Both patterns must match the whole relative path, and exclude wins when both
				// match.
				if ((include != null && !include.matcher(relativePath).matches())
						|| (exclude != null && exclude.matcher(relativePath).matches())) {
					continue;
				}
				ELanguage language = ELanguage.fromPath(relativePath);
				// Files of no known language, or of plain text, are skipped.
				if (language == null || language == ELanguage.TEXT) {
					continue;
				}
				// Read as UTF-8 and tokenized with local preprocessing, so external files go
				// through the same unit normalization as project files.
				String content = FileSystemUtils.readFileUTF8(file);
				files.put(relativePath, FileUnits.of(
						TokenElementInfo.createWithLocalPreprocessing(relativePath, language, content)));
			}
		}
		return files;
	}

	/** The normalized units of a file with their lines. */
	private record FileUnits(List<String> contents, List<int[]> lines) {

		/**
		 * Unit offsets refer to the filtered text; they are mapped back to unfiltered offsets and
		 * then to lines, so reported lines point into the original file.
		 */
		private static FileUnits of(TokenElementInfo element) {
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			List<String> contents = new ArrayList<>();
			List<int[]> lines = new ArrayList<>();
			for (Unit unit : FastUnifiedNormalization.getNormalizedUnits(element)) {
				// Synthetic units are skipped for both lists, which keeps contents and lines
				// aligned index by index.
				if (unit.isSynthetic()) {
					continue;
				}
				contents.add(unit.getContent());
				lines.add(new int[] {
						converter.getLine(offsetTransformer.getUnfilteredOffset(unit.getFilteredStartOffset())),
						converter.getLine(offsetTransformer.getUnfilteredOffset(unit.getFilteredEndOffset())) });
			}
			return new FileUnits(contents, lines);
		}

		private ExternalXClone toClone(String path, int start, int length) {
			// Spans from the start line of the first unit to the end line of the last unit; start
			// 5 and length 10 cover units 5 to 14.
			return new ExternalXClone(path, lines.get(start)[0], lines.get(start + length - 1)[1]);
		}
	}
}
