package com.melnevo.index.quality_report.slides;

import java.util.List;

/** A slide that shows images uploaded to (or referenced by) its report. */
public interface IImageUsingSlide {

	/** Returns the ids (or URLs) of the images the slide shows; entries may be <code>null</code> or empty. */
	List<String> getUsedImageIds();
}
