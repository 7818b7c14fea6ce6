package com.melnevo.index.search;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.Nullable;

/**
 * Central index for code search tokens. Insertion is done by providing the tokens for entire source elements at a time.
 *
 * Retrieving tokens is possible by querying the source element and always returns all tokens for a source.
 */
@Index(name = CodeSearchIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
        EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {SearchToken.class})
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "code-search-base";

	/** Suffix for locks that is specific to this index. */
	private static final String LOCK_SUFFIX = "update";

	/**
	 * Maximum length of tokens that we store. Longer tokens will be ignored.
	 */
	private static final int MAX_TOKEN_LENGTH = 128;

	public CodeSearchIndex(IStore store) {
		super(store);
	}

	/**
	 * Runs the supplied code with the same lock that is acquired during
	 * {@link #storeTokens(List)} and {@link #removeSources(ESearchTokenSourceType, List)}. This is useful to perform
	 * changes that are related to {@link #storeTokens(List)} and
	 * {@link #removeSources(ESearchTokenSourceType, List)} atomically (e.g. {@link #getTokensBySource(Collection)}
	 * followed by a call to the inverted index).
	 */
	public <E extends Exception> void runLocked(RunnableWithException<E> operation) throws E {
		runLocked(LOCK_SUFFIX, operation);
	}

	/**
	 * Stores a list of <code>SearchTokens</code>, replacing the stored tokens of the sources of the new tokens.
	 */
	public void storeTokens(List<SearchToken> tokens) throws StorageException {
		// Abbreviations for all source names are built in one call before grouping, so each
		// distinct name is looked up only once.
		Map<String, Integer> sourceAbbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(CollectionUtils.mapToSet(tokens, SearchToken::getSourceName));

		ListMap<ByteArrayWrapper, SearchToken> groupedByKey = new ListMap<>();
		for (SearchToken token : tokens) {
			// Tokens longer than MAX_TOKEN_LENGTH are dropped silently. A source whose tokens are
			// all too long gets no key, and its old value is not replaced.
			if (token.getText().length() > MAX_TOKEN_LENGTH) {
				continue;
			}

			byte[] key = makeKey(token.getSourceType(),
					sourceAbbreviationMap.get(token.getSourceName()));
			groupedByKey.add(new ByteArrayWrapper(key), token);
		}

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (ByteArrayWrapper key : groupedByKey.getKeys()) {
			// Values in this index are written without per-token source data, because the key
			// already identifies the source. The cast picks the abbreviator overload with a null
			// abbreviator, which makes the source writer write nothing.
			keysValues.add(key.getBytes(),
					serializeTokens(groupedByKey.getCollection(key), (StorageStringAbbreviator) null));
		}
		// The put is skipped when no token survives filtering, so an empty or fully filtered list
		// leaves stored tokens untouched rather than clearing them.
		if (!keysValues.isEmpty()) {
			runLocked(() -> store.put(keysValues));
		}
	}

	/**
	 * Removes all tokens of the sources with the given type and names from the index.
	 */
	public void removeSources(ESearchTokenSourceType sourceType, List<String> sourceNames) throws StorageException {
		// Duplicate names collapse in the set but still produce one key each in the list, so a
		// repeated name is removed twice.
		Map<String, Integer> sourceAbbreviationMap = store.getAbbreviator().buildAbbreviationMap(new HashSet<>(sourceNames));
		List<byte[]> keys = CollectionUtils.map(sourceNames,
				name -> makeKey(sourceType, sourceAbbreviationMap.get(name)));
		runLocked(() -> store.remove(keys));
	}

	/**
	 * Creates the storage key from the source type and the abbreviated source name.
	 */
	private static byte[] makeKey(ESearchTokenSourceType sourceType, int abbreviatedSourceName) {
		// Key layout is one byte for the source type followed by the four-byte abbreviated source
		// name, so every key is exactly five bytes. parseKeys reads the name back from offset 1
		// and getTokensBySource may prepend a prefix, so the layout must stay in sync with both.
		byte[] key = new byte[1 + 4];
		key[0] = sourceType.getEncodingByte();
		ByteArrayUtils.storeIntInArray(abbreviatedSourceName, key, 1);
		return key;
	}

	/**
	 * Reverse operation for the key creation done within {@link #storeTokens(List)}
	 */
	/* package */ List<SearchSource> parseKeys(List<StorageKey> keys) throws StorageException {
		List<byte[]> raw = CollectionUtils.map(keys, StorageKey::getKey);

		// The name ID starts after the one-byte type prefix. Keys carrying an extra prefix, as
		// used by getTokensBySource, would be read at the wrong offset here.
		List<Integer> sourceNameParts = CollectionUtils.map(raw, array -> ByteArrayUtils.getIntFromByteArray(array, 1));
		Map<Integer, String> sourceUnabbreviationMap = store.getAbbreviator().buildUnabbreviationMap(
				new HashSet<>(sourceNameParts));

		List<SearchSource> result = new ArrayList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			result.add(new SearchSource(ESearchTokenSourceType.fromEncodingByte(raw.get(i)[0]),
					sourceUnabbreviationMap.get(sourceNameParts.get(i))));
		}
		return result;
	}

	public List<SearchToken> getTokensBySource(Collection<SearchSource> sources) throws StorageException {
		return getTokensBySource(sources, store, null, store.getAbbreviator());
	}

	/**
	 * Allows the retrieval of all tokens for the given sources and allows one to adhere to some dynamic prefix of the
	 * key.
	 * <p>
	 * <b>This method is package private to allow reusing it from the {@link InvertedCodeSearchIndex}.</b>
	 */
	/* package */ static List<SearchToken> getTokensBySource(Collection<SearchSource> sources, IStore store, byte[] prefix,
														   StorageStringAbbreviator abbreviator) throws StorageException {
		List<SearchSource> sourcesList = new ArrayList<>(sources);
		Map<String, Integer> sourceAbbreviationMap = abbreviator
				.buildAbbreviationMap(CollectionUtils.mapToSet(sources, SearchSource::getSourceName));
		List<byte[]> keys = CollectionUtils.map(sourcesList,
				source -> makeKey(source.getSourceType(),
						sourceAbbreviationMap.get(source.getSourceName())));
		if (prefix != null) {
			keys = CollectionUtils.map(keys,
					key -> ByteArrayUtils.concat(prefix, key));
		}
		// Values come back in key order, and a missing key yields null, which deserializeTokens
		// turns into an empty list.
		List<byte[]> values = store.get(keys);

		List<SearchToken> result = new ArrayList<>();
		for (int i = 0; i < sourcesList.size(); i++) {
			// The source is passed, so each token takes that source's type and name and no
			// per-token source fields are read, matching values written by storeTokens.
			result.addAll(deserializeTokens(values.get(i), sourcesList.get(i), null));
		}
		return result;
	}

	/**
	 * Allows to fetch raw data from the index. <b>This method is package private to allow reusing it from the
	 * {@link InvertedCodeSearchIndex}.</b>
	 */
	/* package */ List<byte[]> getRawData(List<byte[]> rawKeys) throws StorageException {
		return store.get(rawKeys);
	}

	/**
	 * Serializes tokens. <b>This method is package private only to allow usage in the
	 * {@link InvertedCodeSearchIndex}.</b>
	 *
	 * @param sourceStringAbbreviator is used to abbreviate the {@link SearchToken#getSourceName()} strings. All
	 *                                tokens <b>must</b> have the same source name if you plan to unabbreviate it
	 *                                later.
	 */
	/* package */ static byte[] serializeTokens(List<SearchToken> tokens,
											   @Nullable StorageStringAbbreviator sourceStringAbbreviator) throws StorageException {
		Map<String, Integer> sourceAbbreviationMap;
		if (sourceStringAbbreviator == null) {
			sourceAbbreviationMap = null;
		} else {
			sourceAbbreviationMap = sourceStringAbbreviator.buildAbbreviationMap(
					CollectionUtils.mapToSet(tokens, SearchToken::getSourceName));
		}

		ISourceWriter sourceWriter = (dos, token) -> {
			if (sourceAbbreviationMap != null) {
				dos.writeByte(token.getSourceType().getEncodingByte());
				// Type byte then int ID; deserializeTokensInternal reads these only when no source
				// is given, so writer and reader must agree on whether source data is present.
				dos.writeInt(sourceAbbreviationMap.get(token.getSourceName()));
			}
		};

		return serializeTokensInternal(tokens, sourceWriter);
	}

	/**
	 * Serializes tokens with a pre-built abbreviation map. This variant avoids rebuilding the abbreviation map
	 * if the same abbreviation map is used for multiple tokens. <b>This method is package private only to allow
	 * usage in the {@link InvertedCodeSearchIndex}.</b>
	 *
	 * @param prebuiltAbbreviationMap a pre-built map from source names to abbreviated IDs. All source names in
	 *                                the tokens must be present in this map.
	 */
	/* package */ static byte[] serializeTokens(List<SearchToken> tokens,
											   Map<String, Integer> prebuiltAbbreviationMap) throws StorageException {
		ISourceWriter sourceWriter = (dos, token) -> {
			// A null map writes no source data, giving the same layout as storeTokens uses.
			if (prebuiltAbbreviationMap == null) {
				return;
			}
			dos.writeByte(token.getSourceType().getEncodingByte());
			Integer abbreviatedId = prebuiltAbbreviationMap.get(token.getSourceName());
			// A missing name raises an IOException here rather than unboxing a null, so the
			// failure names the source.
			if (abbreviatedId == null) {
				throw new IOException("Source name '" + token.getSourceName() + "' not found in prebuilt abbreviation map");
			}
			dos.writeInt(abbreviatedId);
		};

		return serializeTokensInternal(tokens, sourceWriter);
	}

	/**
	 * Internal method for serializing tokens with a configurable source writer strategy.
	 */
	private static byte[] serializeTokensInternal(List<SearchToken> tokens, ISourceWriter sourceWriter)
			throws StorageException {
		// Sorting by offset, then text, makes the serialized value depend only on the token set
		// and not on input order. The list passed in is sorted in place, so callers see their list
		// reordered.
		tokens.sort(Comparator.comparingLong(SearchToken::getOffset).thenComparing(SearchToken::getText));

		StringPoolSerializer serializer = new StringPoolSerializer() {

			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(tokens.size());
				for (SearchToken token : tokens) {
					writeToken(dos, token);
				}
			}

			private void writeToken(DataOutputStream dos, SearchToken token) throws IOException {
				writeString(token.getText(), dos);
				dos.writeInt(token.getOffset());
				dos.writeByte(token.getSignificance());
				sourceWriter.writeSource(dos, token);
			}
		};

		// The pool must hold every text before serialize() runs, since writeToken writes texts
		// through writeString against this pool.
		fillStringPool(tokens, serializer);
		return serializer.serialize();
	}

	/**
	 * Fills the prepared {@link StringPoolSerializer} with all strings that should occur in the token values. This must
	 * exactly match the order in which those strings are read in the subsequent deserialization.
	 */
	private static void fillStringPool(List<SearchToken> tokens, StringPoolSerializer serializer) {
		for (SearchToken token : tokens) {
			serializer.addString(token.getText());
		}
	}

	/**
	 * Deserializes tokens. <b>This method is package private only to allow usage in the
	 * {@link InvertedCodeSearchIndex}.</b>
	 * <p>
	 * Every token that is returned by this method will use the source type and source name of <code>source</code>.
	 * In case that can't be guaranteed, the <code>sourceStringAbbreviator</code> can be provided instead to
	 * un-abbreviate the {@link SearchToken#getSourceName()} for every token in the array. This essentially rehydrates
	 * all source name strings as part of the deserialization.
	 *
	 * @param source                  is used to determine the source of the tokens. If not given, (source type, source
	 *                                name) pairs are read for every token!
	 * @param sourceStringAbbreviator If defined, is used for unabbreviating the {@link SearchToken#getSourceName()}
	 *                                strings.
	 */
	/* package */ static List<SearchToken> deserializeTokens(byte[] value, @Nullable SearchSource source,
																		   @Nullable StorageStringAbbreviator sourceStringAbbreviator) {
		if (value == null) {
			return new ArrayList<>();
		}

		// With neither argument set, per-token source IDs could not be resolved.
		if (source == null && sourceStringAbbreviator == null) {
			throw new AssertionError("Either source or sourceStringAbbreviator must be non-null!");
		}

		ISourceResolver sourceResolver = (sourceType, sourceNameId) -> {
			if (source != null) {
				return source.getSourceName();
			} else {
				try {
					return sourceStringAbbreviator.unabbreviate(sourceNameId);
				} catch (StorageException e) {
					throw new IOException("Unabbreviation failed, which should actually never happen: " + e.getMessage(), e);
				}
			}
		};

		// Passing source means the resolver is never called and no source fields are read.
		return deserializeTokensInternal(value, source, sourceResolver);
	}

	/**
	 * Extracts all source name abbreviation IDs from serialized tokens without full deserialization.
	 * This is more efficient than {@link #deserializeTokens} when only source name IDs are needed.
	 * <p>
	 * This method manually parses the binary format to avoid creating SearchToken objects.
	 */
	/* package */ static void extractSourceNameIds(byte[] value, Set<Integer> sourceNameIds) {
		if (value == null) {
			return;
		}

		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(value))) {
			// Read and skip string pool
			int stringPoolSize = din.readInt();
			for (int i = 0; i < stringPoolSize; i++) {
				din.readUTF();
			}

			// Read number of tokens and extract source name IDs
			int numberOfTokens = din.readInt();
			for (int i = 0; i < numberOfTokens; i++) {
				// This skip sequence mirrors writeToken: text reference, int offset, significance
				// byte, then the source type byte and int name ID. It is only valid for values
				// written with a source writer that emits source data; values stored without it
				// have no source fields, and reading would run past the token.
				din.readInt();  // text ID
				din.readInt();  // offset
				din.readByte(); // significance
				din.readByte(); // source type

				int sourceNameId = din.readInt();
				sourceNameIds.add(sourceNameId);
			}
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/**
	 * Deserializes tokens using a pre-built unabbreviation map for source names.
	 */
	/* package */ static List<SearchToken> deserializeTokens(byte[] value,
															Map<Integer, String> prebuiltUnabbreviationMap) {
		if (value == null) {
			return new ArrayList<>();
		}

		// This overload always reads per-token source fields, so the map is required.
		CCSMAssert.isNotNull(prebuiltUnabbreviationMap);

		ISourceResolver sourceResolver = (sourceType, sourceNameId) -> {
			String sourceName = prebuiltUnabbreviationMap.get(sourceNameId);
			if (sourceName == null) {
				throw new IOException("Source name ID " + sourceNameId + " not found in prebuilt unabbreviation map");
			}
			return sourceName;
		};

		return deserializeTokensInternal(value, null, sourceResolver);
	}

	/**
	 * Internal method for deserializing tokens with a configurable source resolution strategy.
	 */
	private static List<SearchToken> deserializeTokensInternal(byte[] value, @Nullable SearchSource source,
			ISourceResolver sourceResolver) {
		return new StringPoolDeserializer<List<SearchToken>>() {

			@Override
			protected List<SearchToken> deserializeData(DataInputStream din) throws IOException {
				int numberOfTokens = din.readInt();
				List<SearchToken> result = new ArrayList<>(numberOfTokens);
				for (int i = 0; i < numberOfTokens; i++) {
					result.add(readSearchToken(din));
				}
				return result;
			}

			private SearchToken readSearchToken(DataInputStream din) throws IOException {
				String text = readString(din);
				int offset = din.readInt();
				byte significance = din.readByte();

				ESearchTokenSourceType sourceType;
				String sourceName;
				// Source fields are present in the value only when no fixed source is known; this
				// branch must match the writer used.
				if (source == null) {
					sourceType = ESearchTokenSourceType.fromEncodingByte(din.readByte());
					int sourceNameId = din.readInt();
					sourceName = sourceResolver.resolveSourceName(sourceType, sourceNameId);
				} else {
					sourceType = source.getSourceType();
					sourceName = source.getSourceName();
				}

				return new SearchToken(text, sourceType, sourceName, offset, significance);
			}

		}.deserialize(value);
	}

	/**
	 * Functional interface for writing source information during serialization.
	 */
	@FunctionalInterface
	private interface ISourceWriter {
		void writeSource(DataOutputStream dos, SearchToken token) throws IOException;
	}

	/**
	 * Functional interface for resolving source names during deserialization.
	 */
	@FunctionalInterface
	private interface ISourceResolver {
		String resolveSourceName(ESearchTokenSourceType sourceType, int sourceNameId) throws IOException;
	}

}
