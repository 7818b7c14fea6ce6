/*
 * Stores, for each artifact path, the ParsedRevision that was worked out for it, in its own
 * partition of the given store. A ParsedRevision pairs an optional revision result with an
 * optional branch name, and the name is only allowed together with a result.
 * ParsedRevisionSerializer turns each value into bytes using a presence flag in front of every
 * optional part. getParsedRevisions and storeParsedRevisions read and write whole batches keyed by
 * path through the delegate.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Keeps track of the already parsed revisions of the items in the artifact store.
 */
@Index(name = ArtifactStoreParsedRevisionIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class ArtifactStoreParsedRevisionIndex implements IProjectIndexWithDynamicName {

	/**
	 * Serves as the index name in the annotation and, together with a connector id in
	 * createIndexName, yields a per-connector name.
	 */
	public static final String PLACEHOLDER = "artifact-store-parsed-revision-placeholder";

	private final SimpleCrudIndex<String, ParsedRevision> parsedRevisionDelegate;
	private String name;

	public ArtifactStoreParsedRevisionIndex(IStore store) {
		parsedRevisionDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "parsed-revision"),
				ISerializer.forString(), new ParsedRevisionSerializer());
	}

	public static @NonNull String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

	public Map<String, ParsedRevision> getParsedRevisions(Collection<String> artifactPaths) throws StorageException {
		return parsedRevisionDelegate.getValuesByKeys(artifactPaths);
	}

	/**
	 * Writes every entry of the map through a single put on the delegate.
	 */
	public void storeParsedRevisions(Map<String, ParsedRevision> parsedRevisions) throws StorageException {
		parsedRevisionDelegate.put(parsedRevisions);
	}

	@IndexValueClass
	public record ParsedRevision(IArtifactStoreCommitResolver.@Nullable ResolveRevisionResult revisionResult,
								 @Nullable String branchName) {
		/**
		 * Used for a path whose revision could not be determined; the deserializer returns this
		 * same instance whenever the first presence flag is false.
		 */
		public static final ParsedRevision EMPTY = new ParsedRevision(null, null);

		/**
		 * Allows three shapes: both parts null, a result without a branch, or both; a branch
		 * without a result throws IllegalArgumentException.
		 */
		public ParsedRevision {
			if (revisionResult == null && branchName != null) {
				throw new IllegalArgumentException("If branchName is provided, revisionResult must be as well");
			}
		}

		/**
		 * Checks only the result, because the constructor guarantees the branch is null whenever
		 * the result is.
		 */
		public boolean isEmpty() {
			return revisionResult == null;
		}

		public @Nullable String revision() {
			return revisionResult == null ? null : revisionResult.revision();
		}

		public @Nullable ERevisionType revisionType() {
			return revisionResult == null ? null : revisionResult.revisionType();
		}
	}

	private static final class ParsedRevisionSerializer implements ISerializer<ParsedRevision, byte[]> {
		/**
		 * Decoding looks up stored ordinals in this array, so reordering or inserting
		 * ERevisionType constants changes how existing stored bytes are read.
		 */
		private static final ERevisionType[] REVISION_TYPES = ERevisionType.values();

		@Override
		public byte @NonNull [] serialize(@NonNull ParsedRevision parsedRevision) {
			return SerializationUtils.serializeWith(out -> writeParsedRevision(out, parsedRevision));
		}

		/**
		 * Byte layout: a flag for the result; if it is set, the revision as UTF, the type ordinal
		 * as an int, then a flag for the branch followed by its UTF text when present. EMPTY
		 * therefore encodes to a single false flag.
		 */
		private static void writeParsedRevision(ByteArrayDataOutput out, ParsedRevision parsedRevision) {
			writeOptional(out, parsedRevision.revisionResult(), (output, result) -> {
				writeRevisionResult(out, result);
				writeOptional(out, parsedRevision.branchName(), ByteArrayDataOutput::writeUTF);
			});
		}

		private static void writeRevisionResult(ByteArrayDataOutput out, IArtifactStoreCommitResolver.ResolveRevisionResult revisionResult) {
			out.writeUTF(revisionResult.revision());
			out.writeInt(revisionResult.revisionType().ordinal());
		}

		/**
		 * Writes a boolean presence flag and, only if the value is non-null, lets the writer
		 * append the value.
		 */
		private static <T> void writeOptional(ByteArrayDataOutput out, @Nullable T obj, BiConsumer<? super ByteArrayDataOutput, ? super @NonNull T> writer) {
			if (obj == null) {
				out.writeBoolean(false);
			} else {
				out.writeBoolean(true);
				writer.accept(out, obj);
			}
		}

		@Override
		public @NonNull ParsedRevision deserialize(byte @NonNull [] value) {
			return SerializationUtils.deserializeWith(value, ParsedRevisionSerializer::readParsedRevision);
		}

		/**
		 * Reads fields in exactly the order writeParsedRevision wrote them and stops after the
		 * first flag when no result is present, because no branch flag was written in that case.
		 */
		private static ParsedRevision readParsedRevision(ByteArrayDataInput in) {
			IArtifactStoreCommitResolver.ResolveRevisionResult revisionResult = readOptional(in, input -> readRevisionResult(in));
			if (revisionResult == null) {
				return ParsedRevision.EMPTY;
			}
			String branchName = readOptional(in, ByteArrayDataInput::readUTF);
			return new ParsedRevision(revisionResult, branchName);
		}

		private static IArtifactStoreCommitResolver.ResolveRevisionResult readRevisionResult(ByteArrayDataInput in) {
			String revision = in.readUTF();
			// An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException.
			ERevisionType revisionType = REVISION_TYPES[in.readInt()];
			return new IArtifactStoreCommitResolver.ResolveRevisionResult(revision, revisionType);
		}

		/**
		 * Consumes one boolean flag and calls the reader only when the flag is true; otherwise it
		 * returns null and reads nothing more.
		 */
		private static <T> @Nullable T readOptional(ByteArrayDataInput in, Function<? super ByteArrayDataInput, ? extends @NonNull T> reader) {
			if (in.readBoolean()) {
				return reader.apply(in);
			}
			return null;
		}
	}
}
