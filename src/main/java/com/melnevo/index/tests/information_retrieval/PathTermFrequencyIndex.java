/*
 * Persists, per path, a bag of words whose terms are stored as abbreviation-backed Term ids rather
 * than strings. The constructor takes one abbreviator from the store's abbreviation capability and
 * uses it both for the abbreviating key serializer and, through Term, for the values of a
 * SimpleCrudIndex. Callers turn string bags into Term bags with abbreviateToBagOfWords, store them
 * with putTermFrequency, and read them back whole through the delegate index.
 * getBagsOfWordsRestrictedTo and getAverageTermInstanceCount instead read raw bytes from the store
 * and decode only what they need. unabbreviateBagOfWords maps Terms back to strings through the
 * same abbreviator.
 */
package com.melnevo.index.tests.information_retrieval;

import com.google.common.collect.Lists;
import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntPredicate;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.collections.CounterSetSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Stores for each {@link UniformPath} stores the bag of words as a {@link CounterSet<Term>}, e.g.:
 * <p/>
 * (f1, [(t1, 1), (t2, 2), (t3, 1)])
 * <p/>
 * (f2, [(t1, 3), (t5, 1), (t3, 5)])
 */
@Index(name = PathTermFrequencyIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS})
public class PathTermFrequencyIndex extends IndexBase implements IProjectIndex, IAbbreviationStoreCapability {

	// Paths are read from the store in chunks of at most this many keys; for example, 2500 paths
	// are fetched as batches of 1000, 1000 and 500.
	@VisibleForTesting
	public static final int PATH_PROCESSING_BATCH_SIZE = 1000;

	// Name under which the @Index annotation registers this index.
	public static final String INDEX_NAME = "path-term-frequency-index";

	// Values go through a CounterSetSerializer that writes each Term as its abbreviation and
	// rebuilds Terms with Term::new when reading.
	private final SimpleCrudIndex<UniformPath, CounterSet<Term>> delegateIndex;
	// Kept as a field because the raw-byte readers serialize keys themselves, and they must
	// produce exactly the keys delegateIndex writes.
	private final UniformPathSerializer keySerializer;
	private final IStorageAbbreviator storageAbbreviator;

	public PathTermFrequencyIndex(IStore store) throws StorageException {
		super(store);
		// The store must offer the abbreviation capability; otherwise orElseThrow fails and the
		// index cannot be built.
		storageAbbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
		keySerializer = UniformPathSerializer.fullAbbreviatingSerializer(store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator());
		delegateIndex = new SimpleCrudIndex<>(store, keySerializer,
				new CounterSetSerializer<>(PathTermFrequencyIndex::toAbbreviationList, PathTermFrequencyIndex::toTermList)
		);
	}

	/** Returns the bag of words of the given path or {@link CounterSet#empty()} if there is no entry for this path. */
	@TestOnly
	public CounterSet<Term> getTermFrequency(UniformPath uniformPath) throws StorageException {
		// A path with no entry yields an empty counter set, not null.
		return delegateIndex.get(uniformPath).orElse(CounterSet.empty());
	}

	@TestOnly
	public void putTermFrequency(UniformPath uniformPath, CounterSet<String> termsWithFrequencyInPath) throws StorageException {
		// String terms are converted to Terms first, so the stored value only holds Term ids.
		delegateIndex.put(uniformPath, abbreviateToBagOfWords(termsWithFrequencyInPath));
	}

	// The Terms must come from this index's abbreviator, for example via abbreviateToBagOfWords,
	// because only their abbreviations are written.
	public void putTermFrequency(PairList<UniformPath, CounterSet<Term>> termsWithFrequencyInPaths) throws StorageException {
		delegateIndex.put(termsWithFrequencyInPaths);
	}

	/** Fetches the bags of words from the index for the given paths. Preserves the order of the input, and inserts values as {@code null} for paths that are not present in the index. */
	public List<@Nullable CounterSet<Term>> getBagsOfWords(List<UniformPath> forUniformPaths) throws StorageException {
		// The result is aligned by position with the input list.
		return delegateIndex.get(forUniformPaths);
	}

	/** Same as {@link #getBagsOfWords(List)}, but keeps the bag of words restricted to {@code selectedTerms}. */
	public List<@Nullable RestrictedBagOfWords> getBagsOfWordsRestrictedTo(
			List<UniformPath> forUniformPaths, Set<Term> selectedTerms) throws StorageException {
		// Sorting is required for the binary search below; for example, ids {42, 7, 19} become [7,
		// 19, 42], so id 19 is selected and id 20 is not.
		int[] selectedTermIds = selectedTerms.stream().mapToInt(Term::getTermId).sorted().toArray();
		IntPredicate isTermSelected = termId -> Arrays.binarySearch(selectedTermIds, termId) >= 0;

		List<@Nullable RestrictedBagOfWords> bagsOfWords = new ArrayList<>(forUniformPaths.size());
		// Batches are processed in input order and their results appended, so entry i of the
		// result belongs to input path i; a missing path comes back as null bytes.
		for (List<UniformPath> batch : Lists.partition(forUniformPaths, PATH_PROCESSING_BATCH_SIZE)) {
			for (byte[] storedBagOfWords : store.get(keySerializer.serializeAll(batch))) {
				bagsOfWords.add(restrictedBagOfWordsOf(storedBagOfWords, isTermSelected));
			}
		}
		return bagsOfWords;
	}

	// Only selected terms are decoded into the counter set, while the size passed to
	// RestrictedBagOfWords is read from the same bytes for the whole stored bag.
	private static @Nullable RestrictedBagOfWords restrictedBagOfWordsOf(
			byte@Nullable []storedBagOfWords, IntPredicate isTermSelected) {
		if (storedBagOfWords == null) {
			return null;
		}
		CounterSet<Term> frequencies =
				CounterSetSerializer.deserializeCounterSetRestrictedTo(
						storedBagOfWords, isTermSelected, Term::new);
		return new RestrictedBagOfWords(frequencies, CounterSetSerializer.deserializeCounterSetSize(storedBagOfWords));
	}

	/** Replaces the string terms with {@link Term} 32-bit integers by using abbreviations to save disk space. */
	public CounterSet<Term> abbreviateToBagOfWords(CounterSet<String> bagOfWords) throws StorageException {
		// All keys are abbreviated in one call instead of once per term.
		Map<String, StorageAbbreviation> termAbbreviations = storageAbbreviator.abbreviateAsMap(bagOfWords.getKeys());

		// The insertion-ordered map keeps the input bag's iteration order.
		Map<Term, Integer> termToFrequency = LinkedHashMap.newLinkedHashMap(termAbbreviations.size());
		for (Pair<String, Integer> entry : bagOfWords) {
			StorageAbbreviation abbreviated = termAbbreviations.get(entry.getFirst());
			termToFrequency.put(new Term(abbreviated), entry.getSecond());
		}
		// The total is taken from the input bag instead of being recomputed from the copied
		// counts.
		return CounterSet.fromMapAndTotal(termToFrequency, bagOfWords.getTotal());
	}

	/** Computes the average number of term instances per stored path, optionally restricted to the given paths. */
	@TestOnly
	public double getAverageTermInstanceCount(@Nullable Set<UniformPath> testImplementationPaths) throws StorageException {
		// Atomic holders give the lambdas below mutable counters, since captured locals must be
		// effectively final.
		AtomicInteger pathCount = new AtomicInteger(0);
		AtomicLong totalTermCount = new AtomicLong(0);
		if (testImplementationPaths == null) {
			// An empty prefix scans every entry of this index.
			store.scan(ByteArrayUtils.EMPTY_ARRAY, (key, value) -> {
				pathCount.incrementAndGet();
				totalTermCount.addAndGet(CounterSetSerializer.deserializeCounterSetSize(value));
			});
		} else {
			// Each batch reads raw values; for example, two stored paths with sizes 3 and 5 give 8
			// / 2 = 4.0.
			CollectionUtils.processInBatches(testImplementationPaths, PATH_PROCESSING_BATCH_SIZE, batch -> {
				List<byte[]> batchValues = store.get(keySerializer.serializeAll(batch));
				List<Integer> pathCounts = CollectionUtils.map(CollectionUtils.filter(batchValues, Objects::nonNull),
						CounterSetSerializer::deserializeCounterSetSize);
				for (Integer count : pathCounts) {
					pathCount.incrementAndGet();
					totalTermCount.addAndGet(count);
				}
			});
		}

		// If no path is counted, this is 0/0 and returns NaN. Null entries for paths missing
		// from the index are skipped and not counted.
		return (double)totalTermCount.get() / pathCount.get();
	}

	/** Decodes the abbreviations towards String tokens. */
	public CounterSet<String> unabbreviateBagOfWords(CounterSet<Term> bagOfWords) throws StorageException {
		// All abbreviations are collected so they can be resolved in a single abbreviator call.
		List<StorageAbbreviation> abbreviations = bagOfWords.getKeys().stream().map(Term::getAbbreviation).toList();
		Map<StorageAbbreviation, String> unabbreviated = storageAbbreviator.unabbreviateAsMap(abbreviations);

		Map<String, Integer> termStringToFrequency = LinkedHashMap.newLinkedHashMap(abbreviations.size());
		for (Pair<Term, Integer> entry : bagOfWords) {
			String termString = unabbreviated.get(entry.getFirst().getAbbreviation());
			termStringToFrequency.put(termString, entry.getSecond());
		}
		return CounterSet.fromMapAndTotal(termStringToFrequency, bagOfWords.getTotal());
	}

	// Used by the value serializer on write.
	private static List<StorageAbbreviation> toAbbreviationList(List<Term> terms) {
		return CollectionUtils.map(terms, Term::getAbbreviation);
	}

	// Used by the value serializer on read.
	private static List<Term> toTermList(List<StorageAbbreviation> abbreviations) {
		return CollectionUtils.map(abbreviations, Term::new);
	}

	// Exposes the same abbreviator that encodes this index's keys and terms.
	@Override
	public IStorageAbbreviator abbreviator() {
		return storageAbbreviator;
	}
}
