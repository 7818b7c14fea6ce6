package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store mappings from a repository URL to trigger names. No
 * meaningful values are stored; the content of the keys is sufficient to
 * identify which repository and trigger are mapped.
 */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class RepositoryToTriggerMappingIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	/** separates the keys */
	private static final String SEPARATOR = "#-#";

	/** Placeholder value stored for each mapping */
	private static final byte[] VALUE = new byte[] { 1 };

	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts a new mapping.
	 */
	public void insertMapping(String url, String triggerName) throws StorageException {
		// The key carries the whole mapping; the stored value is only a marker.
		store.putWithString(constructKey(url, triggerName), VALUE);
	}

	/**
	 * Removes a mapping if it exists.
	 */
	public void removeMapping(String url, String triggerName) throws StorageException {
		store.removeWithString(constructKey(url, triggerName));
	}

	/**
	 * Returns the list of trigger names for a url. The url is sanitized so that
	 * 'https://', 'http://' or any other ://-scheme is removed. All remaining
	 * \ backslashes are replaced by /.
	 * 
	 * @throws StorageException The saved mappings cannot be read.
	 */
	public List<String> getTriggerNamesForURL(String url) throws StorageException {
		final List<String> result = new ArrayList<>();
		// The trailing separator keeps a URL from matching longer URLs that start with it, such as
		// "host/repo" versus "host/repo2".
		store.scanKeys(StringUtils.stringToBytes(sanitizeURL(url) + SEPARATOR), new IKeyValueCallback() {

			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// Limit 2 keeps trigger names that contain the separator in one piece. The
				// separator has no regex metacharacters.
				String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 2);
				result.add(parts[1]);
			}
		});
		return result;
	}

	/** Constructs the key. */
	@Nonnull
	private String constructKey(String url, String triggerName) {
		return StringUtils.surroundWith(SEPARATOR, sanitizeURL(url), triggerName);
	}

	/** Sanitizes the url. */
	@Nonnull
	private String sanitizeURL(String url) {
		String protocolIndicator = "://";
		// Only the first "://" is stripped, so "http" and "https" URLs of the same host and path
		// share one key.
		int protocolIndex = url.indexOf(protocolIndicator);
		if (protocolIndex >= 0) {
			url = url.substring(protocolIndex + protocolIndicator.length());
		}
		return url.replace("\\", "/");
	}
}
