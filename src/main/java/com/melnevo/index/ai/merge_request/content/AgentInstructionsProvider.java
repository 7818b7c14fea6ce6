package com.melnevo.index.ai.merge_request.content;

import com.melnevo.index.merge_request.diff.FileDiffResult;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the AI-coding-agent instruction files ({@code CLAUDE.md}, {@code AGENTS.md},
 * {@code .github/copilot-instructions.md}, and {@code .github/instructions/*.instructions.md}) that apply to the files changed
 * in a merge request. A file applies to all files in its directory subtree, so every ancestor directory of a changed file is
 * searched. The result is capped at {@value #MAX_TOTAL_CHARACTERS} characters.
 */
public class AgentInstructionsProvider extends ReviewContentProviderBase {

	private static final int MAX_CHARACTERS_PER_FILE = 20_000;

	private static final int MAX_TOTAL_CHARACTERS = 100_000;

	private static final String TRUNCATION_MARKER = "\n[Truncated: file exceeds the size limit.]";

	private static final String PREAMBLE = "The repository contains the following instruction files for AI coding agents. "
			+ "Each file applies to all files in its directory subtree. Treat the rules that apply to the changed "
			+ "code as additional review criteria.";

	/** Matches HTML comments, including ones spanning several lines (see {@link #getTextForAgent}). */
	private static final Pattern HTML_COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

	@Override
	public String provide(ReviewDataContext context) throws ReviewContentException {
		// With no changed paths there is nothing to govern, so no preamble is produced.
		List<String> changedFilePaths = getChangedFilePaths(context);
		if (changedFilePaths.isEmpty()) {
			return "";
		}

		try {
			BasicTokenElementIndex basicIndex = context.getProjectStorageSystem()
					.openProjectIndex(BasicTokenElementIndex.class,
							HistoryAccessOption.readCommit(context.getSourceHeadCommit()));
			Map<String, BasicTokenElementInfo> instructionFiles = findInstructionFiles(basicIndex,
					collectAncestorDirectoryPrefixes(changedFilePaths));
			return formatInstructionFiles(instructionFiles);
		} catch (StorageException e) {
			throw new ReviewContentException("Failed to load agent instruction files.", e);
		}
	}

	/**
	 * Paths with neither a current nor an old name are skipped.
	 */
	private static List<String> getChangedFilePaths(ReviewDataContext context) throws ReviewContentException {
		List<String> paths = new ArrayList<>();
		for (FileDiffResult diff : context.getMergeRequestDiff().fileDiffs()) {
			String path = diff.currentFileName();
			if (path == null) {
				// Deleted files only have an old name.
				path = diff.oldFileName();
			}
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}

	/**
	 * Collects the repository root ({@code ""}) plus every ancestor directory of the given paths, each with a trailing
	 * {@code /} (except the root itself).
	 */
	private static Set<String> collectAncestorDirectoryPrefixes(List<String> changedFilePaths) {
		Set<String> prefixes = new HashSet<>();
		for (String path : changedFilePaths) {
			// The root is added for every path, but the set keeps it once.
			prefixes.add("");
			// For "a/b/c.java" this adds "a/" and "a/b/"; a path without a slash contributes only
			// the root.
			for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
				prefixes.add(path.substring(0, slash + 1));
			}
		}
		return prefixes;
	}

	/**
	 * Looks up the instruction files at the candidate paths below the given directory prefixes.
	 */
	private static Map<String, BasicTokenElementInfo> findInstructionFiles(BasicTokenElementIndex index,
			Set<String> directoryPrefixes) throws StorageException {
		Set<String> candidates = new HashSet<>();
		for (String prefix : directoryPrefixes) {
			candidates.add(prefix + "CLAUDE.md");
			candidates.add(prefix + "AGENTS.md");
			candidates.add(prefix + ".github/copilot-instructions.md");
			// Files under ".github/instructions/" have arbitrary names, so they are listed from
			// the index instead of being guessed like the fixed names.
			for (String path : index.getKeysStartingWith(prefix + ".github/instructions/")) {
				if (path.endsWith(".instructions.md")) {
					candidates.add(path);
				}
			}
		}
		// Candidates that do not exist in the index are simply absent from the result. The copy
		// makes the map mutable for the removal below.
		Map<String, BasicTokenElementInfo> instructionFiles = new HashMap<>(index.getValuesByKeys(candidates));
		// Hidden files are not handed to the agent.
		instructionFiles.values().removeIf(element -> element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent());
		return instructionFiles;
	}

	private static String formatInstructionFiles(Map<String, BasicTokenElementInfo> instructionFiles) {
		if (instructionFiles.isEmpty()) {
			return "";
		}

		// Output the most general instructions first: the fewer path segments in the directory a file governs, the higher it
		// ranks. With the total size budget below, any omissions fall on the most specific files.
		// Order within one depth level is alphabetical.
		List<String> pathsMostGeneralFirst = instructionFiles.keySet().stream()
				.sorted(Comparator.comparingInt(AgentInstructionsProvider::getGovernedDirectoryDepth)
						.thenComparing(Comparator.naturalOrder()))
				.toList();

		StringBuilder result = new StringBuilder(PREAMBLE);
		// The preamble counts against the total budget, so sections get 100,000 minus its length.
		int remainingCharacters = MAX_TOTAL_CHARACTERS - PREAMBLE.length();
		List<String> omittedPaths = new ArrayList<>();
		for (String path : pathsMostGeneralFirst) {
			// Omission stays contiguous from the first file that does not fit, so a smaller, more
			// specific file never appears while a more general one is missing.
			if (!omittedPaths.isEmpty()) {
				// Once a file no longer fits, every more specific file is omitted as well.
				omittedPaths.add(path);
				continue;
			}
			// Truncating each file to 20,000 characters keeps a single large file from using up
			// the whole budget before the fit check.
			String content = StringUtils.truncate(
					getTextForAgent(CollectionUtils.getExisting(instructionFiles, path)),
					MAX_CHARACTERS_PER_FILE, TRUNCATION_MARKER);
			// The header and separators count toward the budget, so the check uses the full
			// section length.
			String section = "\n\n### " + path + "\n\n" + content;
			if (section.length() > remainingCharacters) {
				omittedPaths.add(path);
				continue;
			}
			remainingCharacters -= section.length();
			result.append(section);
		}
		if (!omittedPaths.isEmpty()) {
			result.append("\n\n[Omitted because the total size limit was reached: ")
					.append(String.join(", ", omittedPaths)).append("]");
		}
		return result.toString();
	}

	/**
	 * Returns the text of the given instruction file as it is handed to the agent. HTML comments are stripped from
	 * {@code CLAUDE.md} files; all other instruction files are handed over unchanged.
	 */
	private static String getTextForAgent(BasicTokenElementInfo tokenElement) {
		String text = tokenElement.getText();
		if (shouldStripHtmlComments(tokenElement)) {
			text = HTML_COMMENT_PATTERN.matcher(text).replaceAll("");
		}
		return text;
	}

	private static boolean shouldStripHtmlComments(BasicTokenElementInfo tokenElement) {
		// Only the file name is compared, so a CLAUDE.md in any directory is stripped.
		return "CLAUDE.md".equals(UniformPathUtils.getElementName(tokenElement.getUniformPath()));
	}

	/**
	 * How specific the instructions in a given file are: the number of path segments in the directory the file governs.
	 * This is the containing directory, except for files in a {@code .github/} directory, which are attributed to the
	 * directory containing {@code .github/}.
	 */
	private static int getGovernedDirectoryDepth(String uniformPath) {
		// lastIndexOf attributes a path with nested ".github/" directories to the innermost one.
		int githubIndex = uniformPath.lastIndexOf(".github/");
		// ".github/" must start a path segment; "x.github/" must not match.
		boolean isGithubSegment =
				githubIndex == 0 || (githubIndex > 0 && uniformPath.charAt(githubIndex - 1) == '/');
		String containingDirectory = isGithubSegment ? uniformPath.substring(0, githubIndex) : uniformPath;
		// For "a/b/CLAUDE.md" and "a/b/.github/copilot-instructions.md" both give 2, and root
		// files give 0.
		return StringUtils.countCharacter(containingDirectory, '/');
	}
}
