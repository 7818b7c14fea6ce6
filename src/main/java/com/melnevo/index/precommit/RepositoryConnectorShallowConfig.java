package com.melnevo.index.precommit;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;

/**
 * The parts of a repository connector's configuration that decide which uploaded pre-commit files the connector takes:
 * its type, whether it is a source library connector, its code include/exclude (Ant) patterns and its content exclude
 * (regex) patterns.
 */
public class RepositoryConnectorShallowConfig {

	/** Whether the connector only provides source library code (which is never part of a pre-commit). */
	public final boolean sourceLibraryConnector;

	/** The type of the connector, or {@code null} if unknown. */
	private final @Nullable ERepositoryConnector repositoryType;

	/**
	 * The connector identifier that is prepended to the uniform paths of the connector's files, or {@code null} if none
	 * is prepended.
	 */
	private final @Nullable String prependedConnectorIdentifier;

	/** The code include and exclude patterns, matched against the connector-relative path. */
	private final IncludeExcludeAntPatternSupport codePatterns;

	/** The content exclude patterns: a file whose content contains a match is excluded. */
	private final PatternList contentExcludePatterns = new PatternList();

	/** Constructor. */
	public RepositoryConnectorShallowConfig(boolean sourceLibraryConnector, @Nullable ERepositoryConnector repositoryType,
			@Nullable String prependedConnectorIdentifier, List<String> codeIncludePatterns,
			List<String> codeExcludePatterns, List<String> contentExcludePatterns) {
		this.sourceLibraryConnector = sourceLibraryConnector;
		this.repositoryType = repositoryType;
		this.prependedConnectorIdentifier = prependedConnectorIdentifier;
		this.codePatterns = new IncludeExcludeAntPatternSupport(codeIncludePatterns, codeExcludePatterns);
		contentExcludePatterns.forEach(pattern -> this.contentExcludePatterns.add(Pattern.compile(pattern)));
	}

	/** Returns the type of the connector, if known. */
	public Optional<ERepositoryConnector> getRepositoryType() {
		return Optional.ofNullable(repositoryType);
	}

	/**
	 * Whether the file at the given uniform path belongs to the connector (below its prepended identifier, if any) and
	 * is included by its code patterns.
	 */
	public boolean isPathIncluded(String uniformPath) {
		String path = uniformPath;
		if (prependedConnectorIdentifier != null) {
			String prefix = prependedConnectorIdentifier + "/";
			if (!uniformPath.startsWith(prefix)) {
				return false;
			}
			path = uniformPath.substring(prefix.length());
		}
		return codePatterns.isIncluded(path);
	}

	/** Whether any content exclude pattern is found in the given content. */
	public boolean isContentExcluded(String content) {
		return contentExcludePatterns.findsAnyIn(content);
	}
}
