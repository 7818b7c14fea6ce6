package com.melnevo.ide.commons.vcs;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The files that were created, modified and removed by some changes. Each file is in at most one of the sets. */
public final class ChangeSet {

	/** The change set without changes. */
	public static final ChangeSet EMPTY = new ChangeSet(Set.of(), Set.of(), Set.of());

	private final ImmutableSet<ResourceReference> createdFiles;
	private final ImmutableSet<ResourceReference> modifiedFiles;
	private final ImmutableSet<ResourceReference> removedFiles;

	/** Constructor. */
	public ChangeSet(Set<ResourceReference> createdFiles, Set<ResourceReference> modifiedFiles,
			Set<ResourceReference> removedFiles) {
		this.createdFiles = ImmutableSet.copyOf(createdFiles);
		this.modifiedFiles = ImmutableSet.copyOf(modifiedFiles);
		this.removedFiles = ImmutableSet.copyOf(removedFiles);
	}

	/** Returns the created files. */
	public Set<ResourceReference> getCreatedFiles() {
		return createdFiles;
	}

	/** Returns the modified files. */
	public Set<ResourceReference> getModifiedFiles() {
		return modifiedFiles;
	}

	/** Returns the removed files. */
	public Set<ResourceReference> getRemovedFiles() {
		return removedFiles;
	}

	/**
	 * Returns the changes of this set followed by the given later ones. A file created here and removed later is
	 * dropped, one created here and modified later stays created, and one removed here and created again later counts
	 * as modified.
	 */
	public ChangeSet andThen(ChangeSet later) {
		Set<ResourceReference> created = new HashSet<>(createdFiles);
		Set<ResourceReference> modified = new HashSet<>(modifiedFiles);
		Set<ResourceReference> removed = new HashSet<>(removedFiles);
		for (ResourceReference file : later.createdFiles) {
			if (removed.remove(file)) {
				modified.add(file);
			} else if (!modified.contains(file)) {
				created.add(file);
			}
		}
		for (ResourceReference file : later.modifiedFiles) {
			if (!created.contains(file)) {
				removed.remove(file);
				modified.add(file);
			}
		}
		for (ResourceReference file : later.removedFiles) {
			modified.remove(file);
			if (!created.remove(file)) {
				removed.add(file);
			}
		}
		return new ChangeSet(created, modified, removed);
	}

	/** Returns the changes of files that lie in one of the given resources. */
	public ChangeSet filter(Set<ResourceReference> containingResources) {
		return filter(file -> containingResources.stream().anyMatch(resource -> resource.contains(file)));
	}

	/** Returns the changes of files with one of the given extensions (with or without dot, in any case). */
	public ChangeSet filterByFileExtensions(Set<String> fileExtensions) {
		Set<String> normalized = fileExtensions.stream().map(ChangeSet::normalizeExtension)
				.collect(Collectors.toSet());
		return filter(file -> normalized.contains(normalizeExtension(file.getFileExtension())));
	}

	private static String normalizeExtension(String extension) {
		String lowerCase = extension.toLowerCase(Locale.ROOT);
		return lowerCase.startsWith(".") ? lowerCase.substring(1) : lowerCase;
	}

	private ChangeSet filter(Predicate<ResourceReference> keep) {
		return new ChangeSet(createdFiles.stream().filter(keep).collect(Collectors.toSet()),
				modifiedFiles.stream().filter(keep).collect(Collectors.toSet()),
				removedFiles.stream().filter(keep).collect(Collectors.toSet()));
	}

	@Override
	public String toString() {
		return "created " + createdFiles + ", modified " + modifiedFiles + ", removed " + removedFiles;
	}
}
