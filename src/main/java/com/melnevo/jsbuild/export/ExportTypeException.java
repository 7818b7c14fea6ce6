package com.melnevo.jsbuild.export;

/**
 * Errors during the export of a JavaScript type.
 *
 */
public class ExportTypeException extends RuntimeException {
    /** Serial Version UID */
    private static final long serialVersionUID = -2247305814250469502L;

    /**
     * Constructor
     */
    public ExportTypeException(String message) {
        // Unchecked, so it can pass through lambdas and reflection code without declarations.
        super(message);
    }

    /**
     * Constructor
     */
    public ExportTypeException(String message, Exception innerException) {
        super(message, innerException);
    }
}
