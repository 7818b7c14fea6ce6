package com.melnevo.index.simulink.signal_type;

import org.solmerio.engine.index.run.worker.RecordingStore;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.jspecify.annotations.Nullable;

///
/// Indexes library-rooted data type contexts for subsystem reference blocks. Each record is a
/// single entry of a library's context cache describing resolved data types for that
/// (library, signature) combination. Pointers map a concrete usage (parent model + containing
/// reference block signature + reference block id) to the cached signature hash used by that
/// usage.
///
/// Layout inside the compressed branched store:
/// - `R##libraryPath##signatureHash` -> SimulinkResolvedDataTypes (per-library record)
/// - `P##parentPath##containingSignature##blockId` -> signatureHash (per-usage pointer)
@Index(name = SimulinkLibraryContextDataTypeIndex.INDEX_NAME,
	options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SimulinkLibraryContextDataTypeIndex implements IProjectIndex {

	public static final String INDEX_NAME = "simulink-library-context-data-type";

	private static final String SEPARATOR = "##";
	private static final String RECORD_PREFIX = "R" + SEPARATOR;
	private static final String POINTER_PREFIX = "P" + SEPARATOR;

	private final ValueIndex<SimulinkResolvedDataTypes> recordDelegate;
	private final ValueIndex<String> pointerDelegate;

	// Both delegates share one recording store, so records and pointers live in the same key space
	// and are told apart only by the "R##" and "P##" prefixes.
	public SimulinkLibraryContextDataTypeIndex(IStore store) {
		RecordingStore recordingStore = new RecordingStore(store);
		this.recordDelegate = ValueIndex.forSerializable(recordingStore);
		this.pointerDelegate = ValueIndex.forString(recordingStore);
	}

	/// Returns the cached record for the given library and signature, or `null` if missing.
	public @Nullable SimulinkResolvedDataTypes getRecord(String libraryPath, String signatureHash)
			throws StorageException {
		// A pointer's signature hash combined with a library path looks up the record here.
		// Nothing checks that the record still exists, so a caller must handle null.
		return recordDelegate.getValue(recordKey(libraryPath, signatureHash));
	}

	/// Returns the signature hash cached for the given usage, or `null` if missing.
	public @Nullable String getSignature(String parentPath, String containingSignature, String referenceBlockId)
			throws StorageException {
		return pointerDelegate.getValue(pointerKey(parentPath, containingSignature, referenceBlockId));
	}

	/// Removes all records keyed under any of the given library paths.
	public void removeRecordsForLibraries(Collection<String> libraryPaths) throws StorageException {
		for (String libraryPath : libraryPaths) {
			// The trailing separator stops a prefix of one library path from matching another,
			// e.g. "lib/a" must not remove keys of "lib/ab". Paths that themselves contain "##"
			// can still collide.
			recordDelegate.removeValues(recordDelegate.getKeysStartingWith(RECORD_PREFIX + libraryPath + SEPARATOR));
		}
	}

	/// Removes all pointers keyed under any of the given parent paths.
	public void removePointersForParents(Collection<String> parentPaths) throws StorageException {
		for (String parentPath : parentPaths) {
			// As with records, the trailing separator keeps parent "m/x" from also clearing
			// pointers of parent "m/xy".
			pointerDelegate.removeValues(pointerDelegate.getKeysStartingWith(POINTER_PREFIX + parentPath + SEPARATOR));
		}
	}

	/// Adds the given records to this index.
	public void addRecords(List<LibrarySignatureRecord> records) throws StorageException {
		PairList<String, SimulinkResolvedDataTypes> keysAndValues = new PairList<>();
		for (LibrarySignatureRecord record : records) {
			keysAndValues.add(
					recordKey(record.libraryPath(), record.signatureHash()),
					record.resolvedDataTypes());
		}
		// All keys are written in one batch call. An empty list yields an empty batch.
		recordDelegate.setValues(keysAndValues);
	}

	/// Adds the given pointers to this index.
	public void addPointers(List<UsagePointer> pointers) throws StorageException {
		PairList<String, String> keysAndValues = new PairList<>();
		for (UsagePointer pointer : pointers) {
			keysAndValues.add(
					pointerKey(pointer.parentPath(), pointer.containingSignature(), pointer.referenceBlockId()),
					pointer.signatureHash());
		}
		pointerDelegate.setValues(keysAndValues);
	}

	private static String recordKey(String libraryPath, String signatureHash) {
		// Example: library "lib" and signature "abc" give "R##lib##abc". Adding the same pair
		// again overwrites the earlier record.
		return RECORD_PREFIX + libraryPath + SEPARATOR + signatureHash;
	}

	private static String pointerKey(String parentPath, String containingSignature, String referenceBlockId) {
		// Example: parent "m", containing signature "s1", block "b7" gives "P##m##s1##b7". The key
		// holds no signature hash, so adding a pointer for an existing usage replaces its old
		// hash.
		return POINTER_PREFIX + parentPath + SEPARATOR + containingSignature + SEPARATOR + referenceBlockId;
	}

	/// A single library-rooted context record.
	public record LibrarySignatureRecord(String libraryPath, String signatureHash,
										 SimulinkResolvedDataTypes resolvedDataTypes) {
	}

	/// A pointer from a concrete usage to the cached signature hash it uses.
	public record UsagePointer(String parentPath, String containingSignature, String referenceBlockId,
							   String signatureHash) {
	}

}
