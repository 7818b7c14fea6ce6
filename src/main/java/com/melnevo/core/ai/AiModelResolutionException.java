package com.melnevo.core.ai;

/** Thrown if no usable AI model can be created for a request (e.g. misconfigured provider or failed authentication). */
public class AiModelResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AiModelResolutionException(String message) {
		super(message);
	}

	/** Constructor. */
	public AiModelResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
