package com.melnevo.index.report;

import com.google.common.hash.Hashing;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Identifies parsed import infos by a fingerprint of their serialized form, so that the same data parsed from several
 * reports, or from the same report at several commits, is stored only once.
 */
public final class ExternalAnalysisImportInfoFingerprint {

	private ExternalAnalysisImportInfoFingerprint() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Serializes the import info (whose partition must be set) and computes its fingerprint. */
	public static SerializedExternalAnalysisImportInfo serializeImportInfo(ExternalAnalysisImportInfo<?> importInfo) {
		byte[] data = StorageUtils.serialize(importInfo);
		String fingerprint = Hashing.murmur3_128().hashBytes(data).toString();
		return new SerializedExternalAnalysisImportInfo(fingerprint, importInfo.getPartition(),
				importInfo.getUniformPath(), data);
	}

	/**
	 * An import info in serialized form.
	 *
	 * @param fingerprint the fingerprint of the serialized data
	 * @param partition   the partition of the import info
	 * @param uniformPath the uniform path the import info is for
	 * @param data        the serialized import info
	 */
	public record SerializedExternalAnalysisImportInfo(String fingerprint, String partition, String uniformPath,
			byte[] data) implements Serializable {

		/** Deserializes the import info. */
		public ExternalAnalysisImportInfo<?> deserialize() throws StorageException {
			return StorageUtils.deserialize(data);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof SerializedExternalAnalysisImportInfo that && fingerprint.equals(that.fingerprint)
					&& partition.equals(that.partition) && uniformPath.equals(that.uniformPath)
					&& Arrays.equals(data, that.data);
		}

		@Override
		public int hashCode() {
			return Objects.hash(fingerprint, partition, uniformPath);
		}

		@Override
		public String toString() {
			return "SerializedExternalAnalysisImportInfo[" + partition + ":" + uniformPath + "@" + fingerprint + "]";
		}
	}
}
