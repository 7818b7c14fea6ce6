package eu.galriro.check.framework.shallowparser;

/**
 * Thrown if a text cannot be shallow-parsed, e.g. because its language has no shallow parser.
 */
public class ShallowParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
