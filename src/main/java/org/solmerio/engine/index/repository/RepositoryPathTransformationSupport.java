package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.RepositoryChangeEntry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.PatternTransformationList;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.RegexReplacement;

/**
 * A utility class allowing custom path transformations in repository scan
 * blocks. The used parameters must be present in the scanner block using this
 * class. This transforms paths and stores the original path values (prior to
 * the transformation).
 */
public class RepositoryPathTransformationSupport {

	/** parameter name of {@link #prependRepositoryIdentifier}. */
	public static final String PREPEND_REPOSITORY_IDENTIFIER = "prepended-repository-identifier";

	/** parameter name of {@link #pathTransformation}. */
	public static final String PATH_TRANSFORMATION_PARAMETER = "path-transformation";

	/** Supplier used to retrieve repository identifier when necessary. */
	private final Supplier<String> repositoryIdentifier;

	/** Index for storing the original path values */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryOriginalPathIndex originalPathIndex;

	/**
	 * Collected original path values, stored by
	 * {@link #persistRecordedPathTransformations}.
	 */
	private final Map<String, String> originalPathValues = new HashMap<>();

	/** Add repository identifier to resource path. */
	@StepParameter(value = PREPEND_REPOSITORY_IDENTIFIER, optional = true)
	private boolean prependRepositoryIdentifier = false;

	/** List of transformations to apply to paths. */
	@StepParameter(value = PATH_TRANSFORMATION_PARAMETER, optional = true)
	@VisibleForTesting
	final PairList<String, String> pathTransformation = new PairList<>();

	/**
	 * Lazily creates the transformation list from {@link #pathTransformation}.
	 */
	private final Supplier<PatternTransformationList> pathTransformationList = Suppliers
			.memoize(() -> pathTransformation.stream()
					.map(pathTransformation -> new RegexReplacement(pathTransformation.getFirst(),
							pathTransformation.getSecond()))
					.collect(Collectors.toCollection(PatternTransformationList::new)));

	/** Constructor. */
	public RepositoryPathTransformationSupport(Supplier<String> repositoryIdentifier) {
		// The identifier is read only when it is needed: when prepending, persisting or removing.
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * Extracts uniform path from {@link RepositoryChangeEntry} and records the
	 * association for later storage using
	 * {@link #persistRecordedPathTransformations()}.
	 */
	public String recordPathTransformation(RepositoryChangeEntry changeEntry) {
		String uniformPath = getUniformPath(changeEntry);
		// A later change with the same uniform path overwrites the earlier original path. Only the
		// last one is kept.
		originalPathValues.put(uniformPath, changeEntry.getRepositoryPath().toString());
		return uniformPath;
	}

	/** Persists all recorded path transformations. */
	public void persistRecordedPathTransformations() throws StorageException {
		// Nothing is written and the identifier supplier is not called when nothing was recorded.
		if (!originalPathValues.isEmpty()) {
			// The recorded map is not cleared, so calling this again writes all entries again.
			originalPathIndex.addAll(repositoryIdentifier.get(), originalPathValues);
		}
	}

	/** Removes the stored original paths of the given deleted paths from the index. */
	public void removeStoredPathTransformations(List<String> deletedPaths) throws StorageException {
		originalPathIndex.removeAll(repositoryIdentifier.get(), deletedPaths);
	}

	/**
	 * Get transformed uniform repository path from {@link RepositoryChangeEntry}'s
	 * repository path.
	 */
	protected String getUniformPath(RepositoryChangeEntry change) {
		return transformPath(change.getRepositoryPath().toString());
	}

	/**
	 * Get transformed uniform repository path from {@link RepositoryChangeEntry}'s
	 * origin path.
	 */
	protected String getUniformOriginPath(RepositoryChangeEntry change) {
		return transformPath(Objects.toString(change.getOriginPath(), null));
	}

	/**
	 * Transforms the path according to the configured parameters of this scanner
	 * block invocation.
	 * 
	 * Changes made are: apply transformation list and prepend repository
	 * identifier.
	 */
	private String transformPath(String path) {
		// A null path, for example a missing origin path, stays null.
		if (path == null) {
			return null;
		}

		// The first call builds the memoized list from pathTransformation. Changes to that
		// parameter after the first call have no effect.
		if (!pathTransformationList.get().isEmpty()) {
			path = pathTransformationList.get().applyTransformation(path);
		}
		// The identifier is prepended after the regexes run, so the patterns never see it.
		if (prependRepositoryIdentifier) {
			path = UniformPathUtils.concatenate(repositoryIdentifier.get(), path);
		}
		// The path is cleaned last, so output from both steps above is normalized.
		return UniformPathUtils.cleanPath(path);
	}
}
