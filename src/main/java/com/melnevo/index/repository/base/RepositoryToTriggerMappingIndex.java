/*
 * Keeps, for each repository URL or path, the set of trigger IDs registered for it, persisted
 * through a SimpleCrudIndex built with a key serializer that canonicalizes the URL before encoding
 * it. Inserting and removing both update the set inside a single compute call. Dropping the last
 * trigger ID of a URL replaces its set with null instead of storing an empty set. Readers get an
 * empty set for unknown URLs.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** This index maps URLs from repositories to their corresponding trigger IDs. */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryToTriggerMappingIndex implements IProjectIndex {

	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	private final SimpleCrudIndex<String, Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>>> delegate;

	/**
	 * Each trigger ID is turned into its string form and then into bytes; the constructor wraps
	 * this in a set serializer for the stored values.
	 */
	private static final ISerializer<TriggerId<? extends ChangeSynchronizerAnalysisStep>, byte[]> TRIGGER_ID_SERIALIZER =
			TriggerId.stringSerializer(ChangeSynchronizerAnalysisStep.class).andThen(ISerializer.forString());

	public RepositoryToTriggerMappingIndex(IStore store) {
		// Decoding a key is the identity, so keys read back, as in getAllMappings, are the
		// canonical form and not the spelling the caller inserted.
		this.delegate = new SimpleCrudIndex<>(store,
				// keys are canonicalized before being stored
				ISerializer.<String, String>of(
						url -> canonicalizeUrlOrRepositoryPath(url),
						FunctionWithException.identity()
				).andThen(ISerializer.forString()),
				ISerializer.forSet(TRIGGER_ID_SERIALIZER)
		);

	}

	public void insertMapping(String url, TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId)
			throws StorageException {
		Objects.requireNonNull(url, "url");
		Objects.requireNonNull(triggerId, "triggerId");
		// The callback gets null when the URL has no entry yet, so a fresh set is created; adding
		// an ID already present leaves the HashSet unchanged.
		delegate.compute(url, (existingUrl, existingTriggerIds) -> {
			if (existingTriggerIds == null) {
				existingTriggerIds = new HashSet<>();
			}
			existingTriggerIds.add(triggerId);
			return existingTriggerIds;
		});
	}

	public void removeMapping(String url, TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId)
			throws StorageException {
		delegate.compute(url, (existingUrl, existingTriggerIds) -> {
			// An unknown URL stays null, and removing an ID that is not in the set changes
			// nothing.
			if (existingTriggerIds != null) {
				existingTriggerIds.remove(triggerId);
				if (existingTriggerIds.isEmpty()) {
					return null;
				}
			}
			return existingTriggerIds;
		});
	}

	public Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>> getTriggerIdsForURL(String url)
			throws StorageException {
		// A URL with no stored entry yields an empty set instead of an empty Optional.
		return delegate.get(url).orElse(CollectionUtils.emptySet());
	}

	public Map<String, Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>>> getAllMappings()
			throws StorageException {
		return delegate.getEntries().toMap();
	}

	private static String canonicalizeUrlOrRepositoryPath(String url) {
		String protocolIndicator = "://";
		int protocolIndex = url.indexOf(protocolIndicator);
		if (protocolIndex >= 0) {
			url = url.substring(protocolIndex + protocolIndicator.length());
		}

		return StringUtils.stripSuffix(url.replace("\\", "/"), "/");
	}

}
