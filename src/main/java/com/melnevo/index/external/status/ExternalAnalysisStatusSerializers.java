/*
 * Converts external analysis status objects to and from byte arrays for storage. The detailed
 * writer emits the commit, two flags, the upload timestamp, the message, the partitions, the
 * recorded partition metadata, the types and the steps in a fixed order, and the reader consumes
 * the same sequence to rebuild the status through its constructor and package-private restore
 * methods. Byte blocks and strings carry an int length prefix, and collections carry an int count.
 * Enums are stored as one-byte ordinals and are range-checked on read. The short status has its
 * own compact layout that ends with an optional status byte.
 */
package com.melnevo.index.external.status;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Binary serializers for {@link ExternalAnalysisStatusInfo} and {@link ExternalAnalysisShortStatusInfo}.
 * <p>
 * Field order and primitive type of the binary format are part of the stored data: Reordering or resizing fields
 * requires a redesign of the format. Adding a <em>new</em> field at the end of a format is safe, since the data has been
 * exhaustively read up to that point; removing a field or deriving a value from existing fields is not.
 */
final class ExternalAnalysisStatusSerializers {

	/**
	 * Marker for an absent external analysis processing status.
	 */
	private static final int NO_STATUS = -1;

	/**
	 * The commit's encoded form varies in size, so it is written as a length-prefixed byte block.
	 */
	private static final ICommitDescriptorSerializer COMMIT_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	/**
	 * These arrays are cached because values() allocates a new array on every call. An array index
	 * equals the constant's ordinal, so reordering or inserting enum constants changes what stored
	 * bytes decode to.
	 */
	private static final EExternalAnalysisProcessingStatus[] PROCESSING_STATUSES = EExternalAnalysisProcessingStatus.values();
	private static final EExternalAnalysisResultType[] RESULT_TYPES = EExternalAnalysisResultType.values();

	static final ISerializer<ExternalAnalysisStatusInfo, byte[]> DETAILED_STATUS = ISerializer.of(
			ExternalAnalysisStatusSerializers::serializeDetailedStatus,
			ExternalAnalysisStatusSerializers::deserializeDetailedStatus
	);

	static final ISerializer<ExternalAnalysisShortStatusInfo, byte[]> SHORT_STATUS = ISerializer.of(
			ExternalAnalysisStatusSerializers::serializeShortStatus,
			ExternalAnalysisStatusSerializers::deserializeShortStatus
	);

	private ExternalAnalysisStatusSerializers() {
	}

	/**
	 * Deserializes the given persisted value via the given serializer, or returns {@code null} for a missing value.
	 */
	static <T> @Nullable T deserialize(ISerializer<T, byte[]> serializer, byte @Nullable [] value) throws StorageException {
		// A missing stored value yields null without calling the serializer.
		if (value == null) {
			return null;
		}
		return serializer.deserialize(value);
	}

	static <T> List<@Nullable T> deserializeAll(ISerializer<T, byte[]> serializer, List<byte[]> values) throws StorageException {
		// The output keeps the position of each input value, with null where the stored value was
		// null, so callers can match results back to their keys.
		return CollectionUtils.mapWithException(values, value -> deserialize(serializer, value));
	}

	private static byte[] serializeDetailedStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		return SerializationUtils.serializeWith(out -> {
			writeBytes(out, COMMIT_SERIALIZER.serialize(status.getCommit()));
			out.writeBoolean(status.isUpload());
			out.writeBoolean(status.isStoredExternally());
			out.writeLong(status.getUploadTimestamp());
			writeString(out, status.getMessage());
			writeStrings(out, status.getPartitions());
			// This writes only the metadata that was actually recorded, not the status-wide
			// fallback that getPartitionMetadata would return, so a legacy status with no entries
			// writes a count of 0 and reads back empty.
			writePartitionMetadata(out, status.getRecordedPartitionMetadata());
			writeTypes(out, status.getTypes());
			// Steps are written in insertion order, not the sorted order, so that after reading,
			// replaceMostRecentStep still targets the step that was added last.
			writeSteps(out, status.getProcessingStepsInInsertionOrder());
		});
	}

	private static ExternalAnalysisStatusInfo deserializeDetailedStatus(byte[] value) throws StorageException {
		return SerializationUtils.deserializeWith(value, in -> {
			// Reads must mirror the write order exactly. For example, swapping the two readBoolean
			// calls would silently exchange isUpload and storedExternally.
			CommitDescriptor commit = COMMIT_SERIALIZER.deserialize(readBytes(in));
			boolean isUpload = in.readBoolean();
			boolean storedExternally = in.readBoolean();
			long uploadTimestamp = in.readLong();
			ExternalAnalysisStatusInfo status = new ExternalAnalysisStatusInfo(
					commit, isUpload, uploadTimestamp, storedExternally);
			status.setMessage(readString(in));
			// restorePartitionMetadata only copies entries in, with no backfill, so the status
			// after reading keeps what was stored.
			status.addPartitions(readStrings(in));
			status.restorePartitionMetadata(readPartitionMetadata(in));
			readTypes(in).forEach(status::addType);
			// Steps are re-added in their stored order, which restores the insertion order that
			// was written.
			readSteps(in).forEach(status::addProcessingStep);
			return status;
		});
	}

	/**
	 * The bytes are, in order: hasErrors, isUpload, storedExternally, the timestamp, the message,
	 * and a one-byte status, where NO_STATUS means absent.
	 */
	private static byte[] serializeShortStatus(ExternalAnalysisShortStatusInfo shortStatus) {
		return SerializationUtils.serializeWith(out -> {
			out.writeBoolean(shortStatus.hasErrors());
			out.writeBoolean(shortStatus.isUpload());
			out.writeBoolean(shortStatus.isStoredExternally());
			out.writeLong(shortStatus.getUploadTimestamp());
			writeString(out, shortStatus.getMessage());
			writeProcessingStatus(out, shortStatus.getLatestStatus());
		});
	}

	private static ExternalAnalysisShortStatusInfo deserializeShortStatus(byte[] value) throws StorageException {
		return SerializationUtils.deserializeWith(value, in -> {
			boolean hasErrors = in.readBoolean();
			boolean isUpload = in.readBoolean();
			boolean storedExternally = in.readBoolean();
			long uploadTimestamp = in.readLong();
			String message = readString(in);
			// The message is read into a local before the status byte to match the write order,
			// because the constructor's parameter order differs from the byte order.
			return new ExternalAnalysisShortStatusInfo(
					hasErrors, message, readProcessingStatus(in), isUpload, uploadTimestamp, storedExternally);
		});
	}

	private static void writeSteps(ByteArrayDataOutput out, List<ExternalAnalysisProcessingStepInfo> steps) {
		out.writeInt(steps.size());
		for (ExternalAnalysisProcessingStepInfo step : steps) {
			// The ordinal is stored in one byte and readByte returns a signed value, so only
			// ordinals from 0 to 127 round-trip.
			out.writeByte(step.getStatus().ordinal());
			out.writeBoolean(step.isSuccessful());
			out.writeLong(step.getTimestamp());
			writeStrings(out, step.getMessages());
		}
	}

	private static List<ExternalAnalysisProcessingStepInfo> readSteps(ByteArrayDataInput in) throws StorageException {
		int count = in.readInt();
		// The stored count is used directly as the initial capacity.
		List<ExternalAnalysisProcessingStepInfo> steps = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			EExternalAnalysisProcessingStatus status = toProcessingStatus(in.readByte());
			boolean successful = in.readBoolean();
			long timestamp = in.readLong();
			ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
					status, successful, timestamp);
			step.addMessages(readStrings(in));
			steps.add(step);
		}
		return steps;
	}

	private static void writePartitionMetadata(
			ByteArrayDataOutput out, Map<String, PartitionUploadMetadata> partitionMetadata) {
		out.writeInt(partitionMetadata.size());
		for (Map.Entry<String, PartitionUploadMetadata> entry : partitionMetadata.entrySet()) {
			writeString(out, entry.getKey());
			out.writeLong(entry.getValue().uploadTimestamp());
			writeString(out, entry.getValue().message());
		}
	}

	private static Map<String, PartitionUploadMetadata> readPartitionMetadata(ByteArrayDataInput in) {
		int count = in.readInt();
		// A LinkedHashMap keeps the stored entry order, which matches the status's own
		// insertion-ordered map.
		Map<String, PartitionUploadMetadata> partitionMetadata = LinkedHashMap.newLinkedHashMap(count);
		for (int i = 0; i < count; i++) {
			String partition = readString(in);
			long uploadTimestamp = in.readLong();
			// The timestamp is read before the message, because the message's readString only runs
			// once the constructor arguments are evaluated, after the long has been read.
			partitionMetadata.put(partition, new PartitionUploadMetadata(uploadTimestamp, readString(in)));
		}
		return partitionMetadata;
	}

	private static void writeTypes(ByteArrayDataOutput out, Set<EExternalAnalysisResultType> types) {
		out.writeInt(types.size());
		for (EExternalAnalysisResultType type : types) {
			out.writeByte(type.ordinal());
		}
	}

	private static List<EExternalAnalysisResultType> readTypes(ByteArrayDataInput in) throws StorageException {
		int count = in.readInt();
		List<EExternalAnalysisResultType> types = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			types.add(toEnumConstant(RESULT_TYPES, in.readByte(), "external analysis result type"));
		}
		return types;
	}

	private static void writeProcessingStatus(ByteArrayDataOutput out, @Nullable EExternalAnalysisProcessingStatus status) {
		if (status == null) {
			// writeByte keeps the low 8 bits of -1, and readByte sign-extends them back to -1, so
			// the marker round-trips.
			out.writeByte(NO_STATUS);
		} else {
			out.writeByte(status.ordinal());
		}
	}

	private static @Nullable EExternalAnalysisProcessingStatus readProcessingStatus(ByteArrayDataInput in) throws StorageException {
		byte ordinal = in.readByte();
		if (ordinal == NO_STATUS) {
			return null;
		}
		return toProcessingStatus(ordinal);
	}

	private static EExternalAnalysisProcessingStatus toProcessingStatus(byte ordinal) throws StorageException {
		return toEnumConstant(PROCESSING_STATUSES, ordinal, "external analysis processing status");
	}

	private static <T> T toEnumConstant(T[] constants, byte ordinal, String description) throws StorageException {
		// This rejects negative bytes and bytes past the current enum size. For example, a stored
		// 5 against a 4-constant enum throws a StorageException instead of an index error.
		if (ordinal < 0 || ordinal >= constants.length) {
			throw new StorageException("Stored ordinal %d is not a known %s.".formatted(ordinal, description));
		}
		return constants[ordinal];
	}

	private static void writeStrings(ByteArrayDataOutput out, Collection<String> values) {
		out.writeInt(values.size());
		for (String value : values) {
			writeString(out, value);
		}
	}

	private static List<String> readStrings(ByteArrayDataInput in) {
		int count = in.readInt();
		List<String> values = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			values.add(readString(in));
		}
		return values;
	}

	private static void writeString(ByteArrayDataOutput out, String value) {
		writeBytes(out, StringUtils.stringToBytes(value));
	}

	private static String readString(ByteArrayDataInput in) {
		return StringUtils.bytesToString(readBytes(in));
	}

	private static void writeBytes(ByteArrayDataOutput out, byte[] value) {
		// The int length prefix lets readBytes allocate an exact array. An empty array writes 0
		// followed by no payload.
		out.writeInt(value.length);
		out.write(value);
	}

	private static byte[] readBytes(ByteArrayDataInput in) {
		// Guava's readFully throws an IllegalStateException if fewer bytes remain than the prefix
		// announces.
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		return value;
	}
}
