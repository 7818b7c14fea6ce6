package com.melnevo.service.framework.util;

import com.melnevo.core.rest.IExternalUploadRequestPart;

/**
 * A wrapped body part that was received by a RESTful service when handing external data upload. Simply wraps a body
 * part and an associated file name (if present) in this helper class.
 */
public class BodyPartWrapper implements IExternalUploadRequestPart {

	/** The raw body part text. */
	private final String bodyPart;

	/**
	 * The file name associated to this body part. Maybe {@code null}.
	 */
	private final String fileName;

	/** Constructor. */
	public BodyPartWrapper(String fileName, String bodyPart) {
		this.bodyPart = bodyPart;
		this.fileName = fileName;
	}

	/** Returns the body part. */
	@Override
	public String getBodyPart() {
		return bodyPart;
	}

	/** Returns the filename of the body part. May be {@code null}. */
	@Override
	public String getFileName() {
		return fileName;
	}

}
