package com.melnevo.index.tracking.index;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.RemoteTrackingCircuitBreaker;

/**
 * Holds the state of remote finding tracking for a project: the URL of the remote finding lookup, the cached Bloom
 * filter of the remote's finding IDs, whether remote tracking was enabled since the start of the analysis and the
 * state of the {@link RemoteTrackingCircuitBreaker}.
 */
@Index(name = "remote-tracking-state", options = { EStorageOption.NO_ROLLBACK })
public class RemoteTrackingStateIndex extends IndexBase implements IProjectIndex {

	private static final String URL_KEY = "finding-lookup-url";
	private static final String BLOOM_FILTER_KEY = "bloom-filter";
	private static final String ENABLED_SINCE_ANALYSIS_START_KEY = "enabled-since-analysis-start";
	private static final String BREAKER_OPENED_AT_KEY = "circuit-breaker-opened-at";

	/** Constructor. */
	public RemoteTrackingStateIndex(IStore store) {
		super(store);
	}

	/** Returns the URL of the remote finding lookup, if one is configured. */
	public Optional<URI> getFindingLookupURL() throws StorageException {
		byte[] value = store.getWithString(URL_KEY);
		if (value == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(new URI(StringUtils.bytesToString(value)));
		} catch (URISyntaxException e) {
			throw new StorageException("Stored finding lookup URL is invalid", e);
		}
	}

	/** Sets the URL of the remote finding lookup. The cached Bloom filter belongs to the old URL and is dropped. */
	public void setFindingLookupURL(URI url) throws StorageException {
		store.putWithString(URL_KEY, StringUtils.stringToBytes(url.toASCIIString()));
		removeBloomFilter();
	}

	/** Returns the cached Bloom filter of the remote's finding IDs. */
	public Optional<ByteArrayBloomFilter> getBloomFilter() throws StorageException {
		byte[] value = store.getWithString(BLOOM_FILTER_KEY);
		if (value == null) {
			return Optional.empty();
		}
		ByteBuffer buffer = ByteBuffer.wrap(value);
		int version = buffer.getInt();
		int hashFunctionCount = buffer.getInt();
		long[] data = new long[buffer.remaining() / Long.BYTES];
		buffer.asLongBuffer().get(data);
		return Optional.of(new BloomFilterDto(version, hashFunctionCount, data).toFilter());
	}

	/** Caches the Bloom filter of the remote's finding IDs. */
	public void setBloomFilter(ByteArrayBloomFilter filter) throws StorageException {
		BloomFilterDto dto = BloomFilterDto.fromFilter(filter);
		ByteBuffer buffer = ByteBuffer.allocate(2 * Integer.BYTES + dto.data().length * Long.BYTES);
		buffer.putInt(dto.version()).putInt(dto.hashFunctionCount());
		buffer.asLongBuffer().put(dto.data());
		store.putWithString(BLOOM_FILTER_KEY, buffer.array());
	}

	/** Removes the cached Bloom filter. */
	public void removeBloomFilter() throws StorageException {
		store.removeWithString(BLOOM_FILTER_KEY);
	}

	/** Returns whether remote tracking was enabled when the current analysis started. */
	public boolean isEnabledSinceAnalysisStart() throws StorageException {
		byte[] value = store.getWithString(ENABLED_SINCE_ANALYSIS_START_KEY);
		return value != null && value.length > 0 && value[0] != 0;
	}

	/** Sets whether remote tracking was enabled when the current analysis started. */
	public void setEnabledSinceAnalysisStart(boolean enabled) throws StorageException {
		store.putWithString(ENABLED_SINCE_ANALYSIS_START_KEY, new byte[] { (byte) (enabled ? 1 : 0) });
	}

	/** Returns the time the circuit breaker was opened, or nothing if it is closed. */
	public OptionalLong getCircuitBreakerOpenedAt() throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(BREAKER_OPENED_AT_KEY));
	}

	/** Records the given opening time unless the breaker is open already. Returns whether it was recorded. */
	public boolean setCircuitBreakerOpenedAtIfAbsent(long openedAt) throws StorageException {
		return computeLocked(BREAKER_OPENED_AT_KEY, () -> {
			if (getCircuitBreakerOpenedAt().isPresent()) {
				return false;
			}
			store.putWithString(BREAKER_OPENED_AT_KEY, ByteArrayUtils.longToByteArray(openedAt));
			return true;
		});
	}

	/** Closes the circuit breaker. */
	public void removeCircuitBreakerOpenedAt() throws StorageException {
		store.removeWithString(BREAKER_OPENED_AT_KEY);
	}
}
