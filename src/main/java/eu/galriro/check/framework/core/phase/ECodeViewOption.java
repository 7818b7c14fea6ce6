package eu.galriro.check.framework.core.phase;

/**
 * The views of a file's code a check may work on: with or without the text filtered (e.g. generated code
 * removed), and with or without preprocessing.
 */
public enum ECodeViewOption {

	/** The unfiltered, unpreprocessed code. */
	UNFILTERED(ETextViewOption.UNFILTERED_CONTENT),

	/** The filtered, unpreprocessed code. */
	FILTERED(ETextViewOption.FILTERED_CONTENT),

	/** The unfiltered, preprocessed code. */
	UNFILTERED_PREPROCESSED(ETextViewOption.UNFILTERED_CONTENT),

	/** The filtered, preprocessed code. */
	FILTERED_PREPROCESSED(ETextViewOption.FILTERED_CONTENT);

	/** The view of the text whose offsets the tokens of this view refer to. */
	public final ETextViewOption textView;

	ECodeViewOption(ETextViewOption textView) {
		this.textView = textView;
	}

	/** The views of a file's text. */
	public enum ETextViewOption {

		/** The text as stored. */
		UNFILTERED_CONTENT,

		/** The text with filtered regions removed. */
		FILTERED_CONTENT
	}
}
