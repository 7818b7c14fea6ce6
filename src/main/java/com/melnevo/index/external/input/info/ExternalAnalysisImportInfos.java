package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Container for {@link ExternalAnalysisImportInfo} objects. Additional methods provided for easier handling.
 */
@NullMarked
public class ExternalAnalysisImportInfos implements Iterable<ExternalAnalysisImportInfo<?>> {

	@JsonProperty
	private final List<ExternalAnalysisImportInfo<?>> infos;

	/**
	 * Used for Json deserialization.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfos() {
		this(new ArrayList<>());
	}

	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo<?>> infos) {
		// Null entries are dropped here, so the list never holds null; addInfo keeps this by
		// ignoring null.
		this.infos = CollectionUtils.filterNullEntries(infos);
	}

	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.asList(infos));
	}

	public UnmodifiableList<ExternalAnalysisImportInfo<?>> getInfos() {
		// Callers get a read-only view; changes go through the synchronized methods.
		return CollectionUtils.asUnmodifiable(this.infos);
	}

	/**
	 * Remove all infos matching a predicate. See {@link List#removeIf(Predicate)}.
	 */
	public synchronized void removeIf(Predicate<? super ExternalAnalysisImportInfo<?>> removalPredicate) {
		// Synchronized like the other mutators so concurrent removal and adding do not interleave.
		infos.removeIf(removalPredicate);
	}

	/**
	 * Adds a single {@link ExternalAnalysisImportInfo}.
	 */
	public synchronized void addInfo(@Nullable ExternalAnalysisImportInfo<?> info) {
		if (info == null) {
			return;
		}

		infos.add(info);
	}

	/**
	 * Add all information contained in the provided {@link ExternalAnalysisImportInfos}.
	 */
	public synchronized void addAll(ExternalAnalysisImportInfos importInfos) {
		// The other container is read through its unmodifiable view without holding its lock.
		infos.addAll(importInfos.getInfos());
	}

	public ExternalAnalysisImportInfo<?> getInfo(int index) {
		return this.infos.get(index);
	}

	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		// Keeps only infos that are instances of the class, including subclasses, already cast to
		// it.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		// Not synchronized; iterating while another thread adds or removes may fail.
		return this.infos.iterator();
	}

	/**
	 * Returns the set of uniform paths for all contained {@link ExternalAnalysisImportInfo}. See
	 * {@link ExternalAnalysisImportInfo#getUniformPath()}
	 */
	public synchronized Set<String> getContainedPaths() {
		return CollectionUtils.mapToSet(this.infos, ExternalAnalysisImportInfo::getUniformPath);
	}

	/**
	 * Returns true if the object does not contain any {@link ExternalAnalysisImportInfo}
	 */
	public boolean isEmpty() {
		return this.infos.isEmpty();
	}

	public synchronized boolean containsInstancesOf(Class<?> clazz) {
		// Matches subclasses too, since the check uses isAssignableFrom on the runtime class.
		return this.infos.stream().anyMatch(info -> clazz.isAssignableFrom(info.getClass()));
	}

	@Override
	public String toString() {
		return infos.toString();
	}

}
