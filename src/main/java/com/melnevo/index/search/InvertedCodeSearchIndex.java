package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The inverted form of the {@link CodeSearchIndex}: for each (lower case) token text the tokens of all sources with
 * that text. It also keeps a copy of the {@link CodeSearchIndex}'s entries as of its last update, so the tokens a
 * changed source had before can be removed (see {@link CodeSearchIndexInverter}).
 */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { SearchToken.class })
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-search-inverted";

	/** The key prefix of the inverted entries (followed by the token text). */
	private static final byte[] INVERTED_PREFIX = { 'i' };

	/** The key prefix of the copied entries of the {@link CodeSearchIndex} (followed by its key). */
	private static final byte[] OLD_TOKENS_PREFIX = { 'o' };

	/** The suffix of the lock of this index. */
	private static final String LOCK_SUFFIX = "update";

	/** Constructor. */
	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/** Runs the operation while holding the lock of this index. */
	public <E extends Exception> void runLocked(RunnableWithException<E> operation) throws E {
		runLocked(LOCK_SUFFIX, operation);
	}

	private static byte[] makeInvertedKey(String text) {
		return ByteArrayUtils.concat(INVERTED_PREFIX, StringUtils.stringToBytes(text));
	}

	/** Returns the tokens the sources had at the last update of this index. */
	public List<SearchToken> getOldTokensBySource(Collection<SearchSource> sources) throws StorageException {
		return CodeSearchIndex.getTokensBySource(sources, store, OLD_TOKENS_PREFIX, store.getAbbreviator());
	}

	/** Copies the entries of the code search index changed by the delta, so they become the old tokens. */
	public void updateOldTokens(CodeSearchIndex codeSearchIndex, KeyDelta codeSearchDelta) throws StorageException {
		List<byte[]> changedKeys = new ArrayList<>();
		for (StorageKey key : codeSearchDelta.getAddedOrChangedKeys()) {
			changedKeys.add(key.getKey());
		}
		List<byte[]> values = codeSearchIndex.getRawData(changedKeys);
		PairList<byte[], byte[]> entries = new PairList<>();
		List<byte[]> removedKeys = new ArrayList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			byte[] key = ByteArrayUtils.concat(OLD_TOKENS_PREFIX, changedKeys.get(i));
			if (values.get(i) == null) {
				removedKeys.add(key);
			} else {
				entries.add(key, values.get(i));
			}
		}
		for (StorageKey key : codeSearchDelta.getDeletedKeys()) {
			removedKeys.add(ByteArrayUtils.concat(OLD_TOKENS_PREFIX, key.getKey()));
		}
		store.put(entries);
		store.remove(removedKeys);
	}

	/** Returns (modifiable) lists of the tokens with the given lower case texts, in the order of the texts. */
	public List<List<SearchToken>> getTokensByText(List<String> texts) throws StorageException {
		List<byte[]> keys = new ArrayList<>(texts.size());
		for (String text : texts) {
			keys.add(makeInvertedKey(text));
		}
		List<List<SearchToken>> result = new ArrayList<>(texts.size());
		for (byte[] value : store.get(keys)) {
			result.add(new ArrayList<>(CodeSearchIndex.deserializeTokens(value, null, store.getAbbreviator())));
		}
		return result;
	}

	/** Replaces the tokens of the texts by the given ones (removing texts without tokens). */
	public void updateInvertedTokens(List<String> texts, List<List<SearchToken>> tokensByText)
			throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		List<byte[]> removedKeys = new ArrayList<>();
		for (int i = 0; i < texts.size(); i++) {
			byte[] key = makeInvertedKey(texts.get(i));
			List<SearchToken> tokens = tokensByText.get(i);
			if (tokens.isEmpty()) {
				removedKeys.add(key);
			} else {
				entries.add(key, CodeSearchIndex.serializeTokens(tokens, store.getAbbreviator()));
			}
		}
		store.put(entries);
		store.remove(removedKeys);
	}

	/**
	 * Returns, for at most the given number of (lower case) token texts starting with the prefix, one token whose text
	 * is the lower case text.
	 */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxTexts) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		store.scan(makeInvertedKey(prefix), (key, value) -> {
			if (entries.size() < maxTexts) {
				entries.add(StringUtils.bytesToString(ByteArrayUtils.removePrefix(INVERTED_PREFIX, key)), value);
			}
		});
		List<SearchToken> result = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			List<SearchToken> tokens = CodeSearchIndex.deserializeTokens(entries.getSecond(i), null,
					store.getAbbreviator());
			if (!tokens.isEmpty()) {
				SearchToken token = tokens.getFirst();
				result.add(new SearchToken(entries.getFirst(i), token.getSourceType(), token.getSourceName(),
						token.getOffset(), token.getSignificance()));
			}
		}
		return result;
	}
}
