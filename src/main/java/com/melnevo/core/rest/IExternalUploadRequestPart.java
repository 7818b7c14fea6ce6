package com.melnevo.core.rest;

import org.jspecify.annotations.Nullable;

/**
 * A part of a request that uploads external data (e.g. a report file or parsed findings). Parts that carry the raw
 * uploaded text return it with {@link #getBodyPart()}.
 */
public interface IExternalUploadRequestPart {

	/** Returns the raw text of the part, or null if the part is parsed data. */
	default @Nullable String getBodyPart() {
		return null;
	}

	/** Returns the name of the uploaded file, or null if unknown. */
	default @Nullable String getFileName() {
		return null;
	}
}
