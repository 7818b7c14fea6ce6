/*
 * Persists, per Term, how often it occurs in each path, so lookups by term give the paths that
 * contain it. Two SimpleCrudIndex views share the store and the Term key serializer: one converts
 * paths to and from UniformPaths through the store's abbreviator, the other reads and writes the
 * stored path abbreviations as they are. updateWith adds per-path frequency deltas onto existing
 * entries through the abbreviation view, so only the paths named in the deltas are abbreviated and
 * stored paths are never converted back. Both views rely on the same CounterSetSerializer byte
 * layout.
 */
package com.melnevo.index.tests.information_retrieval;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.collections.CounterSetSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Stores for each Term the paths that contain it, together with the term's frequency in each path.
 * <p/>
 * Example content:<br/>
 * (t2, [(f1, 5), (f2, 2), (f3, 7)])<br/>
 * (t3, [(f1, 3), (f2, 8), (f3, 6)])
 */
@Index(name = TermPathFrequencyIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS})
public class TermPathFrequencyIndex extends IndexBase implements IProjectIndex, IAbbreviationStoreCapability {

	// Name under which the @Index annotation registers this index.
	public static final String INDEX_NAME = "term-path-frequency-index";

	// Reading through this view resolves every stored path abbreviation back to a UniformPath.
	private final SimpleCrudIndex<Term, CounterSet<UniformPath>> delegateIndex;
	/** Paths are abbreviated as {@link StorageAbbreviation StorageAbbreviations} instead of {@link UniformPath UniformPaths}. */
	private final SimpleCrudIndex<Term, CounterSet<StorageAbbreviation>> delegateIndexWithPathIds;
	private final IStorageAbbreviator storageAbbreviator;

	// The store must offer the abbreviation capability; otherwise orElseThrow fails and the index
	// cannot be built.
	public TermPathFrequencyIndex(IStore store) {
		super(store);
		storageAbbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
		// The lambdas call back into this instance when values are written or read.
		CounterSetSerializer<UniformPath> counterSetSerializer = new CounterSetSerializer<>(
				paths -> abbreviateUniformPaths(paths),
				pathIds -> unabbreviateUniformPaths(pathIds));
		delegateIndex = new SimpleCrudIndex<>(store, new Term.Serializer(), counterSetSerializer);

		// Identity conversion keeps the bytes identical to what delegateIndex writes, while
		// avoiding any abbreviator call.
		CounterSetSerializer<StorageAbbreviation> pathIdSerializer = new CounterSetSerializer<>(ids -> ids, ids -> ids);
		delegateIndexWithPathIds = new SimpleCrudIndex<>(store, new Term.Serializer(), pathIdSerializer);
	}

	// abbreviateDistinctDeltaPaths pairs the returned ids with the input paths by position.
	private List<StorageAbbreviation> abbreviateUniformPaths(List<UniformPath> paths) throws StorageException {
		return storageAbbreviator.abbreviateAll(UniformPathCompatibilityUtil.asUniformPathStrings(paths));
	}

	private List<UniformPath> unabbreviateUniformPaths(List<StorageAbbreviation> pathIds) throws StorageException {
		return UniformPathCompatibilityUtil.convertCollection(storageAbbreviator.unabbreviateAll(pathIds));
	}

	// Replaces the stored counts for the term rather than adding to them.
	@VisibleForTesting
	public void put(Term term, CounterSet<UniformPath> pathsWithFrequencyOfTerm) throws StorageException {
		delegateIndex.put(term, pathsWithFrequencyOfTerm);
	}

	@TestOnly
	public CounterSet<Term> getNumberOfPathsIncludingTerms(
			Set<Term> termSet, @Nullable Set<UniformPath> withIntersectionToPaths) throws StorageException {
		// Copying fixes an order, so fetched value i belongs to term i.
		List<Term> terms = List.copyOf(termSet);
		List<@Nullable CounterSet<UniformPath>> frequencyOfTermsInPaths = delegateIndex.get(terms);

		CounterSet<Term> result = CounterSet.withExpectedSize(terms.size());
		for (int i = 0; i < terms.size(); i++) {
			Term term = terms.get(i);
			CounterSet<UniformPath> frequencyOfTermInPaths = frequencyOfTermsInPaths.get(i);
			// Terms with no or empty stored counts get no entry in the result at all.
			if (frequencyOfTermInPaths == null || frequencyOfTermInPaths.isEmpty()) {
				// the term does not appear in any path
			} else {
				if (withIntersectionToPaths != null) {
					// This filters a freshly read value in place; for example, a term found in f1,
					// f2 and f3, restricted to {f1, f3, f9}, counts 2.
					frequencyOfTermInPaths.removeIf((path, count) -> !withIntersectionToPaths.contains(path));
				}
				// Counts distinct paths, not how often the term occurs in them.
				result.inc(term, frequencyOfTermInPaths.getKeys().size());
			}
		}
		return result;
	}

	// Deltas are added to the stored counts: stored (t, [(p1, 2)]) plus delta (t, [(p1, 1), (p2,
	// 3)]) gives (t, [(p1, 3), (p2, 3)]). Terms absent from the map are left untouched.
	public void updateWith(Map<Term, CounterSet<UniformPath>> termPathDeltas) throws StorageException {
		Collection<Term> termsToUpdate = termPathDeltas.keySet();

		// Each distinct path is abbreviated once, even if several terms mention it.
		Map<UniformPath, StorageAbbreviation> deltaPathIds = abbreviateDistinctDeltaPaths(termPathDeltas);

		// Terms without a stored entry are missing from this map and start from an empty counter
		// set below.
		Map<Term, CounterSet<StorageAbbreviation>> oldFrequenciesInPaths =
				delegateIndexWithPathIds.getValuesByKeys(termsToUpdate);

		PairList<Term, CounterSet<StorageAbbreviation>> termsWithNewFrequencies = new PairList<>(oldFrequenciesInPaths.size());
		for (Map.Entry<Term, CounterSet<UniformPath>> termPathDeltasEntry : termPathDeltas.entrySet()) {
			Term term = termPathDeltasEntry.getKey();
			CounterSet<UniformPath> termDelta = termPathDeltasEntry.getValue();
			CounterSet<StorageAbbreviation> newPathTermCount = oldFrequenciesInPaths.get(term);
			if (newPathTermCount == null) {
				newPathTermCount = CounterSet.withExpectedSize(termDelta.getKeys().size());
			}
			for (Pair<UniformPath, Integer> deltaEntry : termDelta) {
				newPathTermCount.inc(deltaPathIds.get(deltaEntry.getFirst()), deltaEntry.getSecond());
			}
			termsWithNewFrequencies.add(term, newPathTermCount);
		}

		// All updated entries are written in one batch, replacing the previous values.
		delegateIndexWithPathIds.put(termsWithNewFrequencies);
	}

	private Map<UniformPath, StorageAbbreviation> abbreviateDistinctDeltaPaths(
			Map<Term, CounterSet<UniformPath>> termPathDeltas) throws StorageException {
		// The set removes duplicate paths and keeps a stable order, so ids can be matched to paths
		// by position.
		Set<UniformPath> distinctPaths = new LinkedHashSet<>();
		for (CounterSet<UniformPath> delta : termPathDeltas.values()) {
			distinctPaths.addAll(delta.getKeys());
		}
		List<UniformPath> paths = List.copyOf(distinctPaths);
		List<StorageAbbreviation> ids = abbreviateUniformPaths(paths);
		Map<UniformPath, StorageAbbreviation> pathToId = HashMap.newHashMap(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			pathToId.put(paths.get(i), ids.get(i));
		}
		return pathToId;
	}

	@VisibleForTesting
	public Map<Term, CounterSet<UniformPath>> getAll() throws StorageException {
		// Reads every entry and resolves all stored paths, so cost grows with the whole index.
		return delegateIndex.getEntries().toMap();
	}

	// Exposes the same abbreviator that encodes this index's paths.
	@Override
	public IStorageAbbreviator abbreviator() {
		return storageAbbreviator;
	}
}
