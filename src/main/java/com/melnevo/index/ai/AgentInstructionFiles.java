package com.melnevo.index.ai;

import java.util.Set;

/**
 * Provides file patterns and file names for AI agent instruction files.
 */
public final class AgentInstructionFiles {

	/** Claude instruction file name. */
	public static final String CLAUDE_FILE_NAME = "CLAUDE.md";

	/** AGENTS.md-style instruction file name. */
	public static final String AGENTS_FILE_NAME = "AGENTS.md";

	/** GitHub metadata directory containing GitHub Copilot files. */
	public static final String GITHUB_DIRECTORY = ".github/";

	/** Path to the GitHub Copilot repository instructions file. */
	public static final String COPILOT_INSTRUCTIONS_PATH = GITHUB_DIRECTORY + "copilot-instructions.md";

	/** Directory containing GitHub Copilot path-specific instruction files. */
	public static final String COPILOT_INSTRUCTIONS_DIRECTORY = GITHUB_DIRECTORY + "instructions/";

	/** File suffix used by GitHub Copilot path-specific instruction files. */
	public static final String COPILOT_INSTRUCTIONS_FILE_SUFFIX = ".instructions.md";

	/**
	 * Holds only constants and static helpers, so it is never instantiated.
	 */
	private AgentInstructionFiles() {
	}

	/** Returns the include patterns matching agent instruction files. */
	public static Set<String> getIncludePatterns() {
		// The leading wildcard matches these files in any directory; the last pattern covers
		// suffixed files nested anywhere below the instructions directory.
		return Set.of(
				"**/" + CLAUDE_FILE_NAME,
				"**/" + AGENTS_FILE_NAME,
				"**/" + COPILOT_INSTRUCTIONS_PATH,
				"**/" + COPILOT_INSTRUCTIONS_DIRECTORY + "**" + COPILOT_INSTRUCTIONS_FILE_SUFFIX);
	}

}
