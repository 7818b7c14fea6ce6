package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the metadata of an external analysis session.
 */
public record ExternalAnalysisSessionMetadata(@JsonProperty String archivePath,
											  @JsonProperty String message) {
	/**
	 * Serializes this metadata to a byte array.
	 *
	 * @return the byte array.
	 * @throws IOException if anything goes wrong during the serialization.
	 */
	public byte[] serialize() throws IOException {
		// The JSON text is turned into bytes here, so the byte form only round-trips through
		// deserialize, which decodes with the matching bytesToString.
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(this));
	}

	/**
	 * Deserializes a byte array into an {@link ExternalAnalysisSessionMetadata}.
	 *
	 * @param bytes the byte array containing the serialized metadata.
	 * @return the deserialized metadata.
	 * @throws JsonSerializationException if the byte array could not be deserialized.
	 */
	public static ExternalAnalysisSessionMetadata deserialize(byte[] bytes)
			throws JsonSerializationException {
		// Field names come from the record components, so renaming a component breaks reading
		// metadata files written before the rename.
		return JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes), ExternalAnalysisSessionMetadata.class);
	}
}
