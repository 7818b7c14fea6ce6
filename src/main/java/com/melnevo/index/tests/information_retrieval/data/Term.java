package com.melnevo.index.tests.information_retrieval.data;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;

/**
 * A term (word) of a bag of words used for information retrieval on tests. To save space, the term is not kept as a
 * string but as the {@link StorageAbbreviation} of the string in the abbreviation table of the storage.
 */
public final class Term implements Serializable, Comparable<Term> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The abbreviation of the term's string. */
	private final StorageAbbreviation abbreviation;

	/** Constructor. */
	public Term(StorageAbbreviation abbreviation) {
		this.abbreviation = abbreviation;
	}

	/** Returns the abbreviation of the term's string. */
	public StorageAbbreviation getAbbreviation() {
		return abbreviation;
	}

	/** Returns the number of the abbreviation, which identifies the term. */
	public int getTermId() {
		return abbreviation.getId();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Term term && term.abbreviation.equals(abbreviation);
	}

	@Override
	public int hashCode() {
		return abbreviation.hashCode();
	}

	@Override
	public int compareTo(Term other) {
		return abbreviation.compareTo(other.abbreviation);
	}

	@Override
	public String toString() {
		return "Term" + abbreviation;
	}

	/**
	 * Serializes a term as the {@value StorageAbbreviation#SERIALIZED_LENGTH} bytes of its abbreviation, e.g. for use
	 * as index key.
	 */
	public static class Serializer implements ISerializer<Term, byte[]> {

		@Override
		public byte[] serialize(Term term) {
			return term.abbreviation.toByteArray();
		}

		@Override
		public Term deserialize(byte[] serialized) throws StorageException {
			if (serialized.length != StorageAbbreviation.SERIALIZED_LENGTH) {
				throw new StorageException("Serialized term must have " + StorageAbbreviation.SERIALIZED_LENGTH
						+ " bytes but has " + serialized.length);
			}
			return new Term(StorageAbbreviation.readFromStart(serialized));
		}
	}
}
